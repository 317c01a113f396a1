/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
    Entity[] getEntities();
}
