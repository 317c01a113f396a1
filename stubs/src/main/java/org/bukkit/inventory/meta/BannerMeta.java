/* Stand-in for the Bukkit API (org.bukkit.inventory.meta.BannerMeta): written for this project, not Bukkit's code. */
package org.bukkit.inventory.meta;

/** Meta of a banner: its patterns. */
public interface BannerMeta extends ItemMeta {
    int numberOfPatterns();
}
