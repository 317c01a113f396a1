/* Stand-in for the Bukkit API (org.bukkit.block.BlockState): written for this project, not Bukkit's code. */
package org.bukkit.block;

import org.bukkit.Location;

/** A snapshot of a block's state. */
public interface BlockState {
    /** Where the block is; null for a state that belongs to an item rather than a placed block. */
    Location getLocation();
}
