/* Stand-in for the Bukkit API (org.bukkit.block.Container): written for this project, not Bukkit's code. */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** The state of a block that holds an inventory (chest, barrel, shulker box ...). */
public interface Container extends BlockState, InventoryHolder {
    @Override
    Inventory getInventory();
}
