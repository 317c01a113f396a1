/*
 * Checks ShulkerBoxDetector's duplicate, nesting and overstack checks on shulker box items built
 * by a helper. The detector remembers the profiles it has analysed. A second box with the same
 * count of each material is a duplicate, and the box is no longer reported once cleanup has
 * dropped the old profiles.
 */
package IC.itemCheck.detection;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ShulkerBoxDetectorTest {

    @Test
    void anotherBoxWithTheSameContentsIsADuplicateUntilForgotten() throws Exception {
        ShulkerBoxDetector detector = new ShulkerBoxDetector();
        ItemStack original = box(new ItemStack(Material.DIAMOND, 64), new ItemStack(Material.ELYTRA));
        ShulkerBoxDetector.ShulkerBoxProfile first = detector.analyzeShulkerBox(original);
        // The first look only records the box's profile.
        assertFalse(first.isDuplicate());
        Thread.sleep(2);
        assertFalse(detector.analyzeShulkerBox(original).isDuplicate(), "the same box looked at again");

        // the same count of each material, in other slots and stacks
        ItemStack copy = box(null, new ItemStack(Material.ELYTRA), new ItemStack(Material.DIAMOND, 32), new ItemStack(Material.DIAMOND, 32));
        assertTrue(detector.analyzeShulkerBox(copy).isDuplicate());
        // The flagged set holds the content hash computed for the first box.
        assertEquals(Set.of(first.getContentHash()), detector.getFlaggedShulkers());
        // With 63 diamonds instead of 64 the contents differ, so this box is no duplicate.
        assertFalse(detector.analyzeShulkerBox(box(new ItemStack(Material.DIAMOND, 63), new ItemStack(Material.ELYTRA))).isDuplicate());

        Thread.sleep(2);
        // After the 2 ms sleep an age limit of 1 removes the stored profiles, and the flagged hash
        // goes with them.
        detector.cleanupOldProfiles(1);
        assertEquals(Set.of(), detector.getFlaggedShulkers());
        assertFalse(detector.analyzeShulkerBox(copy).isDuplicate());
    }

    @Test
    void nestingAndOverstackedContentsAreSeen() {
        ShulkerBoxDetector detector = new ShulkerBoxDetector();
        ItemStack plain = box(new ItemStack(Material.DIAMOND, 64));
        ItemStack nested = box(plain);
        ItemStack twoDeep = box(new ItemStack(Material.DIAMOND), nested);

        assertFalse(detector.isNestedShulker(plain));
        assertTrue(detector.isNestedShulker(nested));
        assertEquals(1, detector.countNestedLevels(plain));
        // The outer box, the nested box and the plain box inside it make 3 levels. A box with no
        // box inside counts 1.
        assertEquals(3, detector.countNestedLevels(twoDeep));

        assertFalse(detector.hasOverstackedItems(plain));
        // An elytra stacks to 1, so two in one slot are overstacked.
        assertTrue(detector.hasOverstackedItems(box(new ItemStack(Material.ELYTRA, 2))));
    }

    /** A shulker box item holding the items in its first slots (null: an empty slot). */
    private static ItemStack box(ItemStack... contents) {
        ItemStack box = new ItemStack(Material.SHULKER_BOX);
        BlockStateMeta meta = (BlockStateMeta) box.getItemMeta();
        ShulkerBox state = (ShulkerBox) meta.getBlockState();
        for (int i = 0; i < contents.length; i++) {
            state.getInventory().setItem(i, contents[i]);
        }
        // The changed block state is written back into the meta, and then the meta into the item.
        // Without this the contents would not be stored on the item.
        meta.setBlockState(state);
        box.setItemMeta(meta);
        return box;
    }
}
