/* Stand-in for the Bukkit API (org.bukkit.inventory.ItemFlag): written for this project, not Bukkit's code. */
package org.bukkit.inventory;

/** Tooltip flags of an item; only the one the plugin sets. */
public enum ItemFlag {
    HIDE_ENCHANTS
}
