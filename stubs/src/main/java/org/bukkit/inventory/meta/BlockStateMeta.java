/* Stand-in for the Bukkit API (org.bukkit.inventory.meta.BlockStateMeta): written for this project, not Bukkit's code. */
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** Meta of an item that carries a block's state, such as a filled shulker box. */
public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();

    /** A copy of the stored state (an empty one if none is stored); changes count after setBlockState. */
    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}
