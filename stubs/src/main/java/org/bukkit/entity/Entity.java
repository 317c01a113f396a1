/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.util.Vector;

import java.util.UUID;

public interface Entity extends Metadatable, CommandSender {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    void setVelocity(Vector velocity);
    void remove();
    boolean isDead();
}
