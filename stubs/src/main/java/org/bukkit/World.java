/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

import java.util.List;

public interface World {
    String getName();
    Block getBlockAt(Location location);
    Block getBlockAt(int x, int y, int z);
    Chunk getChunkAt(int x, int z);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    List<Item> getEntitiesByClass(Class<Item> type);
    Location getSpawnLocation();
}
