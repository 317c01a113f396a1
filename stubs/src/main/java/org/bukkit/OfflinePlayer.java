/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit;

import org.bukkit.entity.Player;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    Player getPlayer();
    long getLastPlayed();
    boolean hasPlayedBefore();
}
