/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
