/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A crafting grid: slot 0 is the result, then the matrix. */
public class StandInCraftingInventory extends StandInInventory implements CraftingInventory {

    public StandInCraftingInventory(InventoryHolder holder, InventoryType type) {
        super(holder, type, type.getDefaultSize(), type.getDefaultTitle());
    }

    @Override
    public ItemStack getResult() {
        return getItem(0);
    }
}
