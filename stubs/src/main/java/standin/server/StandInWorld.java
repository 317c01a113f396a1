/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A world held in memory: the blocks that were set, and the items lying on the ground. */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<String, StandInBlock> blocks = new ConcurrentHashMap<>();
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();
    private final List<Item> items = new CopyOnWriteArrayList<>();

    public StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }
    /**
     * Always returns the same fixed point, unlike Bukkit, which returns the world's own spawn, and
     * that spawn can be changed.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(x + "," + y + "," + z, k -> new StandInBlock(this, x, y, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), k -> new Chunk() {
            @Override public int getX() { return x; }
            @Override public int getZ() { return z; }
            @Override public World getWorld() { return StandInWorld.this; }

            // Lists only dropped items and online players standing in this chunk, unlike Bukkit,
            // which returns every kind of entity in the chunk.
            @Override
            public Entity[] getEntities() {
                List<Entity> inChunk = new ArrayList<>();
                for (Item item : items) {
                    if (item.getLocation().getBlockX() >> 4 == x && item.getLocation().getBlockZ() >> 4 == z) {
                        inChunk.add(item);
                    }
                }
                for (Player player : server.getOnlinePlayers()) {
                    if (player.getWorld() == StandInWorld.this && player.getLocation().getBlockX() >> 4 == x
                            && player.getLocation().getBlockZ() >> 4 == z) {
                        inChunk.add(player);
                    }
                }
                return inChunk.toArray(new Entity[0]);
            }
        });
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandInItem entity = new StandInItem(server, location.clone(), item);
        items.add(entity);
        server.print("[world] " + item.getType() + " x" + item.getAmount() + " dropped at "
                + location.getBlockX() + "," + location.getBlockY() + "," + location.getBlockZ());
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // Uses a fixed half-block offset with no randomness, unlike Bukkit, which scatters a
        // naturally dropped item by a random offset within the block.
        return dropItem(location.clone().add(0.5, 0.5, 0.5), item);
    }

    @Override
    public List<Item> getEntitiesByClass(Class<Item> type) {
        return new ArrayList<>(items);
    }

    void removeItem(Item item) {
        items.remove(item);
    }
}
