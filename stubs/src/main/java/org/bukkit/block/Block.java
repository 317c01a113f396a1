/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

import java.util.Collection;

public interface Block {
    Material getType();
    void setType(Material type);
    Location getLocation();
    World getWorld();
    Chunk getChunk();
    int getX();
    int getY();
    int getZ();
    BlockState getState();
    Collection<ItemStack> getDrops();
    Collection<ItemStack> getDrops(ItemStack tool);
}
