/* Stand-in for the Bukkit API (org.bukkit.inventory.meta.FireworkMeta): written for this project, not Bukkit's code. */
package org.bukkit.inventory.meta;

/** Meta of a firework rocket: flight power and number of effects. */
public interface FireworkMeta extends ItemMeta {
    int getPower();

    int getEffectsSize();
}
