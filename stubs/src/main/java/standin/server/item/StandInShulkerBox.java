/* Stand-in host for the Bukkit API: a shulker box state written for this project, not CraftBukkit's code. */
package standin.server.item;

import org.bukkit.Location;
import org.bukkit.block.ShulkerBox;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

import standin.server.StandInInventory;

/** The state a shulker box item carries: 27 slots, not placed in any world. */
public class StandInShulkerBox implements ShulkerBox {
    private final Inventory inventory = new StandInInventory(this, InventoryType.SHULKER_BOX, 27, "Shulker Box");

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Location getLocation() {
        return null;
    }
}
