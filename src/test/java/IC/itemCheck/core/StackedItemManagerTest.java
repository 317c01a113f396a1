/*
 * Checks that StackedItemManager keeps one ID per item on a stack and keeps that list in step with
 * the stack's amount. Before each test a new TestServer starts in a temporary folder, and the
 * manager is taken from the plugin's ItemIDManager. After each test the server is closed, so no
 * IDs or server state carry over between tests. The tests cover giving out IDs, splitting off the
 * first IDs, merging two stacks up to the material's maximum, and fitting the ID list to a changed
 * amount.
 */
package IC.itemCheck.core;

import IC.itemCheck.TestServer;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** What ItemIDManager, InventoryListener, BlockMiningListener and StackUtils need of the per-item IDs of a stack. */
class StackedItemManagerTest {

    /**
     * JUnit makes a new empty directory for each test, and the server uses it as its folder.
     */
    @TempDir
    Path folder;
    private TestServer test;
    private StackedItemManager stacks;

    @BeforeEach
    void start() throws Exception {
        // Runs before every test so each one gets its own server, plugin and manager.
        test = TestServer.start(folder);
        stacks = test.plugin.getItemIDManager().getStackedItemManager();
    }

    @AfterEach
    void stop() {
        test.close();
    }

    @Test
    void assignGivesEachItemItsOwnIdAndKeepsThoseAlreadyThere() {
        ItemStack diamonds = new ItemStack(Material.DIAMOND, 5);
        // Five diamonds get five IDs. The set size of 5 proves they are distinct, and the primary
        // ID is the first in the list.
        stacks.assignIndividualIds(diamonds);
        List<String> ids = stacks.getIndividualIds(diamonds);
        assertEquals(5, new HashSet<>(ids).size());
        assertEquals(ids.get(0), stacks.getPrimaryId(diamonds));

        // When the amount rises from 5 to 7, a second assign keeps the five existing IDs in their
        // order and appends two new ones, giving 7 distinct IDs.
        diamonds.setAmount(7);
        stacks.assignIndividualIds(diamonds);
        List<String> more = stacks.getIndividualIds(diamonds);
        assertEquals(ids, more.subList(0, 5));
        assertEquals(7, new HashSet<>(more).size());
    }

    @Test
    void splitHandsTheFirstIdsToTheNewStackAndLeavesTheRest() {
        ItemStack source = stackWithIds(Material.DIAMOND, 5);
        List<String> ids = stacks.getIndividualIds(source);

        // Taking 2 from 5 gives the new stack IDs 0 and 1. The source keeps IDs 2 to 4, and its
        // amount drops to 3.
        ItemStack taken = stacks.splitStack(source, 2);
        assertEquals(2, taken.getAmount());
        assertEquals(ids.subList(0, 2), stacks.getIndividualIds(taken));
        assertEquals(3, source.getAmount());
        assertEquals(ids.subList(2, 5), stacks.getIndividualIds(source));

        // Asking for the whole amount (3 of 3) or for zero returns null and leaves the source's
        // amount and IDs as they were.
        assertNull(stacks.splitStack(source, 3), "the whole stack is no split");
        assertNull(stacks.splitStack(source, 0));
        assertEquals(3, source.getAmount());
        assertEquals(ids.subList(2, 5), stacks.getIndividualIds(source));
    }

    @Test
    void stacksDifferingOnlyInTheirIdsMergeUpToTheMaxStackSize() {
        ItemStack base = stackWithIds(Material.DIAMOND, 60);
        ItemStack toMerge = stackWithIds(Material.DIAMOND, 10);
        ItemStack named = new ItemStack(Material.DIAMOND, 3);
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Shiny");
        named.setItemMeta(meta);
        assertTrue(stacks.canMerge(base, toMerge));
        // Stacks that differ only in IDs can merge, including a stack that has none. A display
        // name or another material stops the merge.
        assertTrue(stacks.canMerge(base, new ItemStack(Material.DIAMOND, 3)), "a stack without IDs");
        assertFalse(stacks.canMerge(base, named));
        assertFalse(stacks.canMerge(base, stackWithIds(Material.EMERALD, 2)));

        List<String> baseIds = stacks.getIndividualIds(base);
        List<String> mergeIds = stacks.getIndividualIds(toMerge);
        // Diamonds stack to 64, so 4 of the 10 move onto the 60: base becomes 64 and toMerge keeps
        // 6. mergeStacks returns the base stack itself.
        assertSame(base, stacks.mergeStacks(base, toMerge));
        List<String> expected = new ArrayList<>(baseIds);
        expected.addAll(mergeIds.subList(0, 4));
        assertEquals(64, base.getAmount());
        assertEquals(expected, stacks.getIndividualIds(base));
        assertEquals(6, toMerge.getAmount());
        assertEquals(mergeIds.subList(4, 10), stacks.getIndividualIds(toMerge));

        // The named stack cannot merge, so neither stack's amount changes.
        stacks.mergeStacks(toMerge, named);
        assertEquals(6, toMerge.getAmount(), "what cannot merge is left alone");
        assertEquals(3, named.getAmount());
    }

    @Test
    void duplicateIdsAreSeenAndIntegrityFitsTheIdsToTheAmount() {
        ItemStack stack = new ItemStack(Material.DIAMOND, 3);
        // The list is written as given, with the repeat, so hasDuplicateIds has something to find.
        stacks.setIndividualIds(stack, List.of("a", "b", "a"));
        assertTrue(stacks.hasDuplicateIds(stack));
        stacks.setIndividualIds(stack, List.of("a", "b", "c"));
        assertFalse(stacks.hasDuplicateIds(stack));

        stack.setAmount(2);
        // Shrinking the amount to 2 cuts the list to its first two IDs. Raising it to 4 keeps "a"
        // and "b" first and fills up to four distinct IDs.
        stacks.validateStackIntegrity(stack);
        assertEquals(List.of("a", "b"), stacks.getIndividualIds(stack));
        stack.setAmount(4);
        stacks.validateStackIntegrity(stack);
        List<String> ids = stacks.getIndividualIds(stack);
        assertEquals(List.of("a", "b"), ids.subList(0, 2));
        assertEquals(4, new HashSet<>(ids).size());
    }

    /**
     * A stack of the given material and amount that already carries its IDs.
     */
    private ItemStack stackWithIds(Material material, int amount) {
        ItemStack stack = new ItemStack(material, amount);
        stacks.assignIndividualIds(stack);
        return stack;
    }
}
