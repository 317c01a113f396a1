/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

/** The state of a placed chest, barrel or shulker box: its inventory is the block's own. */
public class StandInContainerState implements Container {
    private final StandInBlock block;
    private final Inventory inventory;

    StandInContainerState(StandInBlock block) {
        this.block = block;
        InventoryType type = block.getType().name().endsWith("SHULKER_BOX") ? InventoryType.SHULKER_BOX
                : InventoryType.valueOf(block.getType().name());
        this.inventory = new StandInInventory(this, type, type.getDefaultSize(), type.getDefaultTitle());
    }

    @Override public Location getLocation() { return block.getLocation(); }
    @Override public Inventory getInventory() { return inventory; }

    /** The state of any other block. */
    record Plain(StandInBlock block) implements BlockState {
        @Override public Location getLocation() { return block.getLocation(); }
    }
}
