/* Stand-in for the Bukkit API (org.bukkit.inventory.meta.SkullMeta): written for this project, not Bukkit's code. */
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** Meta of a head: the player whose head it is. */
public interface SkullMeta extends ItemMeta {
    boolean hasOwner();

    @Deprecated
    String getOwner();

    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);
}
