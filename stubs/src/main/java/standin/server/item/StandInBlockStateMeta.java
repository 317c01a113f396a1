/* Stand-in host for the Bukkit API: block-state meta written for this project, not CraftBukkit's code. */
package standin.server.item;

import java.util.Arrays;
import java.util.Map;

import org.bukkit.block.BlockState;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

/** Meta of a shulker box item: the contents of its 27 slots, once a state has been set. */
public class StandInBlockStateMeta extends StandInItemMeta implements BlockStateMeta {
    /** The stored contents; null while no block state is stored. */
    private ItemStack[] contents;

    @Override
    public boolean hasBlockState() {
        return contents != null;
    }

    /**
     * Always a shulker box, whatever the item's material, unlike CraftBukkit, which builds the
     * state of the item's own block.
     */
    @Override
    public BlockState getBlockState() {
        StandInShulkerBox box = new StandInShulkerBox();
        if (contents != null) {
            for (int i = 0; i < contents.length; i++) {
                box.getInventory().setItem(i, copy(contents[i]));
            }
        }
        return box;
    }

    @Override
    public void setBlockState(BlockState blockState) {
        if (!(blockState instanceof ShulkerBox box)) {
            throw new IllegalArgumentException("Invalid blockState for a shulker box: " + blockState);
        }
        ItemStack[] items = box.getInventory().getContents();
        contents = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            contents[i] = copy(items[i]);
        }
    }

    private static ItemStack copy(ItemStack item) {
        return item == null ? null : item.clone();
    }

    @Override
    protected Map<String, Object> describe() {
        Map<String, Object> values = super.describe();
        if (contents != null) values.put("shulker-contents", Arrays.asList(contents));
        return values;
    }

    @Override
    public StandInBlockStateMeta clone() {
        StandInBlockStateMeta copy = (StandInBlockStateMeta) super.clone();
        if (contents != null) {
            copy.contents = new ItemStack[contents.length];
            for (int i = 0; i < contents.length; i++) {
                copy.contents[i] = copy(contents[i]);
            }
        }
        return copy;
    }
}
