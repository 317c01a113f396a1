/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.ItemStack;

import java.util.Collection;
import java.util.List;

/** One block of the world. Chests, barrels and shulker boxes keep an inventory. */
public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;
    private Material type = Material.AIR;
    private StandInContainerState state;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Material getType() { return type; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public World getWorld() { return world; }
    @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }

    @Override
    public void setType(Material type) {
        this.type = type;
        state = isContainer(type) ? new StandInContainerState(this) : null;
    }

    /** Chests, barrels and shulker boxes keep an inventory. */
    static boolean isContainer(Material type) {
        return type == Material.CHEST || type == Material.BARREL || type.name().endsWith("SHULKER_BOX");
    }

    @Override
    public BlockState getState() {
        return state != null ? state : new StandInContainerState.Plain(this);
    }

    @Override
    public Collection<ItemStack> getDrops() {
        return getDrops(null);
    }

    /** What breaking the block gives: an ore drops its item, any other block itself. */
    @Override
    public Collection<ItemStack> getDrops(ItemStack tool) {
        if (type.isAir()) {
            return List.of();
        }
        String name = type.name();
        if (name.endsWith("_ORE")) {
            String base = name.replace("DEEPSLATE_", "").replace("_ORE", "");
            String drop = switch (base) {
                case "GOLD", "IRON", "COPPER" -> "RAW_" + base;
                case "LAPIS" -> "LAPIS_LAZULI";
                case "NETHER_QUARTZ" -> "QUARTZ";
                case "NETHER_GOLD" -> "GOLD_NUGGET";
                default -> base;
            };
            Material material = Material.matchMaterial(drop);
            if (material != null) {
                return List.of(new ItemStack(material));
            }
        }
        return List.of(new ItemStack(type));
    }
}
