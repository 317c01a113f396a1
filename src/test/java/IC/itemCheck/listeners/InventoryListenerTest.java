/*
 * Tests the inventory listener end to end. Each test starts a server in a temporary folder, often
 * with config overrides passed to TestServer.start as key-value pairs, and drives players through
 * console commands and simulated clicks. It then checks the IDs held by ItemIDManager, the logged
 * history, the tracked items, the stored records, the messages sent and the detection results. Two
 * helpers close the file: drop reproduces a player's drop and undoes it when cancelled, and
 * transactions reads one item's logged history, which the tests index with the earliest entry
 * first.
 */
package IC.itemCheck.listeners;

import IC.itemCheck.TestServer;
import IC.itemCheck.detection.DetectionResult;
import IC.itemCheck.transaction.Transaction;
import IC.itemCheck.utils.ItemIDManager;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** InventoryListener's jobs, with the events fired as the stand-in server (or a real one) fires them. */
class InventoryListenerTest {

    /**
     * JUnit gives each test a fresh directory, which that test's server works in.
     */
    @TempDir
    Path folder;

    @Test
    void joinTagsValuableItemsAfterThreeSecondsAndQuitClearsTracking() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.server.join("Steve");
            test.console("give Steve DIAMOND 5");
            test.console("give Steve ELYTRA");
            test.console("give Steve DIRT 3");
            ItemIDManager ids = test.plugin.getItemIDManager();
            ItemStack diamonds = steve.getInventory().getItem(0);
            ItemStack elytra = steve.getInventory().getItem(1);

            // 59 ticks is just short of 3 s at 20 ticks per second; the two further ticks cross
            // that delay.
            test.server.tick(59);
            assertTrue(ids.getStackedIds(diamonds).isEmpty(), "nothing before 3 s");
            test.server.tick(2);

            List<String> stackIds = ids.getStackedIds(diamonds);
            // Five distinct IDs prove that each diamond got an ID of its own rather than one
            // shared by the stack.
            assertEquals(5, new HashSet<>(stackIds).size(), "one ID per diamond");
            String elytraId = ids.getItemId(elytra);
            assertNotNull(elytraId);
            assertNull(ids.getItemId(steve.getInventory().getItem(2)), "dirt is not valuable");
            // The last of the five IDs is checked, and tagging at join stored its record with the
            // source EXISTING_INVENTORY.
            assertEquals("EXISTING_INVENTORY", test.plugin.getDataStorage().getItemRecord(stackIds.get(4)).getSource());
            // Six tracked items are five diamonds plus one elytra; the three dirt add nothing.
            assertEquals(6, test.plugin.getItemTracker().getPlayerItems(steve.getUniqueId()).size());

            test.server.quit("Steve");
            // Quitting empties the player's tracked set.
            assertTrue(test.plugin.getItemTracker().getPlayerItems(steve.getUniqueId()).isEmpty());
        }
    }

    @Test
    void pickupSmartStacksIntoTheInventoryWithTheIdsTheItemsCarry() throws Exception {
        try (TestServer test = TestServer.start(folder, "grace-period.join", 0)) {
            StandInPlayer steve = test.server.join("Steve");
            test.console("give Steve DIAMOND 3");
            test.server.tick(61);
            ItemIDManager ids = test.plugin.getItemIDManager();
            // These are the three IDs tagged at join, in stack order.
            List<String> held = ids.getStackedIds(steve.getInventory().getItem(0));

            ItemStack ground = new ItemStack(Material.DIAMOND, 2);
            // The ground stack is given two IDs of its own, so the merge can be checked across all
            // five items.
            ids.getStackedItemManager().setIndividualIds(ground, List.of("mined-1", "mined-2"));
            Item entity = test.server.getWorld().dropItem(steve.getLocation(), ground);
            test.console("pickup Steve");

            ItemStack slot = steve.getInventory().getItem(0);
            assertEquals(5, slot.getAmount(), "the listener placed the stack itself, the server placed nothing more");
            List<String> expected = new ArrayList<>(held);
            expected.addAll(List.of("mined-1", "mined-2"));
            // The merged stack lists the held IDs followed by the picked-up ones, in that order,
            // because the comparison is ordered.
            assertEquals(expected, ids.getStackedIds(slot));
            // The entity is removed once its whole stack has been taken.
            assertTrue(entity.isDead());
            assertTrue(test.plugin.getItemTracker().getPlayerItems(steve.getUniqueId()).contains("mined-2"));
            // mined-1 had no history before, so its first logged entry is the pickup.
            assertEquals(Transaction.TransactionType.PICKUP, transactions(test, "mined-1").get(0).getType());

            // room for only part of the stack: what fits goes in with its IDs, the rest stays on the ground with the others
            steve.getInventory().setItem(1, new ItemStack(Material.EMERALD, 60));
            // Slot 0 holds 5 diamonds, slot 1 holds 60 emeralds and slots 2 to 35 hold full dirt
            // stacks, so all 36 storage slots are taken and only 4 more emeralds fit, in slot 1.
            for (int i = 2; i < 36; i++) {
                steve.getInventory().setItem(i, new ItemStack(Material.DIRT, 64));
            }
            Item emeralds = test.server.getWorld().dropItem(steve.getLocation(), new ItemStack(Material.EMERALD, 10));
            test.console("pickup Steve");
            // 60 + 4 = 64, so only four of the ten emeralds went in and six stay on the ground.
            assertEquals(64, steve.getInventory().getItem(1).getAmount());
            assertFalse(emeralds.isDead());
            assertEquals(6, emeralds.getItemStack().getAmount(), "no emerald is duplicated");
            List<String> emeraldIds = new ArrayList<>(ids.getStackedIds(steve.getInventory().getItem(1)));
            emeraldIds.addAll(ids.getStackedIds(emeralds.getItemStack()));
            // 64 emeralds in the slot plus 6 on the ground make 70, and 70 distinct IDs mean none
            // is missing or shared.
            assertEquals(70, new HashSet<>(emeraldIds).size(), "each emerald keeps an ID of its own");
        }
    }

    @Test
    void dropStoresTheIdOnTheEntityAndPickupReadsItBack() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.server.join("Steve");
            test.console("give Steve ELYTRA");
            test.server.tick(61);
            // Alex joins only after the elytra has been tagged, and he picks up what Steve
            // dropped.
            StandInPlayer alex = test.join("Alex");
            String id = test.plugin.getItemIDManager().getItemId(steve.getInventory().getItem(0));

            Item entity = drop(test, steve, 0);
            assertNotNull(entity, "the drop went through");
            // The drop stored the ID as entity metadata under itemcheck_id, and the first metadata
            // value is read back.
            assertEquals(id, entity.getMetadata("itemcheck_id").get(0).asString());
            assertEquals(Transaction.TransactionType.DROP, transactions(test, id).get(0).getType());

            test.console("pickup Alex");
            assertEquals(id, test.plugin.getItemIDManager().getItemId(alex.getInventory().getItem(0)));
            // The ID passes from the entity to Alex's stack, and the pickup is logged as the
            // second entry, after Steve's drop, with Alex as the player.
            Transaction pickup = transactions(test, id).get(1);
            assertEquals(Transaction.TransactionType.PICKUP, pickup.getType());
            assertEquals("Alex", pickup.getPlayerName());
        }
    }

    @Test
    void clickAndDragTrackTheMovedItem() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.console("give Steve DIAMOND 4");
            // Raw slot 36 of the player's own view is storage slot 0, so a left click lifts the
            // four diamonds onto the cursor.
            test.server.click(steve, 36, "left");
            InventoryView view = steve.getOpenInventory();
            ItemStack cursor = view.getCursor();
            String id = test.plugin.getItemIDManager().getItemId(cursor);
            assertNotNull(id, "the clicked stack got an ID");
            Transaction move = transactions(test, id).get(0);
            assertEquals(Transaction.TransactionType.INVENTORY_MOVE, move.getType());
            assertEquals("PLAYER_INVENTORY", move.getSource());

            // Dragging across raw slots 37 and 38 logs a second entry for the same ID, with DRAG
            // as its source.
            test.console("drag Steve 37 38");
            assertEquals("DRAG", transactions(test, id).get(1).getSource());
        }
    }

    @Test
    void craftTracksTheCraftedValuable() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.console("give Steve DIAMOND 9");
            test.console("craft Steve DIAMOND_BLOCK");

            List<Transaction> crafts = test.plugin.getTransactionLogger().getTransactionsByType(Transaction.TransactionType.CRAFT);
            // Exactly one CRAFT entry is expected, and it is for the diamond block made from the
            // nine diamonds.
            assertEquals(1, crafts.size());
            assertEquals(Material.DIAMOND_BLOCK, crafts.get(0).getItemStack().getType());
            assertEquals("CRAFTING", crafts.get(0).getSource());
            assertTrue(test.plugin.getItemTracker().getPlayerItems(steve.getUniqueId()).contains(crafts.get(0).getItemId()));
            ItemStack block = steve.getInventory().getItem(0);
            assertEquals(Material.DIAMOND_BLOCK, block.getType());
            ItemIDManager ids = test.plugin.getItemIDManager();
            // The block in slot 0 must carry the logged ID, Steve as its creator and CRAFTED as
            // its source.
            assertEquals(crafts.get(0).getItemId(), ids.getItemId(block), "the crafted block carries the logged ID");
            assertEquals(steve.getUniqueId(), ids.getItemCreator(block));
            assertEquals("CRAFTED", ids.getItemSource(block));
        }
    }

    @Test
    void emptyingAChestFastIsReportedAsRapidLooting() throws Exception {
        // debug-mode is set to true, and the test reads the container session line from the server
        // output.
        try (TestServer test = TestServer.start(folder, "debug-mode", true)) {
            StandInPlayer steve = test.join("Steve");
            Block block = test.server.getWorld().getBlockAt(3, 64, 3);
            block.setType(Material.CHEST);
            Inventory chest = ((Container) block.getState()).getInventory();
            // 21 single diamonds fill slots 0 to 20 of the chest.
            for (int slot = 0; slot < 21; slot++) {
                chest.setItem(slot, new ItemStack(Material.DIAMOND));
            }
            long before = System.currentTimeMillis();
            steve.openInventory(chest);
            for (int slot = 0; slot < 21; slot++) {
                // Shift-clicking each slot moves its diamond to the player, which empties the
                // chest.
                test.server.click(steve, slot, "shift");
            }
            // Closing the inventory ends the container session, after which the output reports 0
            // added and 21 removed.
            steve.closeInventory();
            long after = System.currentTimeMillis();

            assertTrue(chest.isEmpty());
            assertTrue(test.output().contains("Container session ended: Steve - Added:0 Removed:21"));
            List<Double> reported = new ArrayList<>(); // the engine keeps reports under "uuid_millis"
            // Each millisecond key from before to after is probed and the confidence of any report
            // found is kept; one of them must be 0.7.
            for (long time = before; time <= after; time++) {
                DetectionResult report = test.plugin.getDetectionEngine().getDetectionResult(steve.getUniqueId() + "_" + time);
                if (report != null) {
                    reported.add(report.getConfidenceScore());
                }
            }
            assertTrue(reported.contains(0.7), "the looting was reported to the detection engine (0.7)");
        }
    }

    @Test
    void rightClickingAPlayerIsNotedAsATrade() throws Exception {
        try (TestServer test = TestServer.start(folder, "debug-mode", true)) {
            StandInPlayer steve = test.join("Steve");
            test.join("Alex");
            // The interact command has Steve right-click Alex, and with debug mode on Steve
            // receives a debug line naming Alex.
            test.console("interact Steve Alex");
            assertTrue(steve.getMessages().contains("§7[Debug] Trade initiated with Alex"));
        }
    }

    @Test
    void theSameTaggedItemHeldByTwoPlayersIsFlaggedAndItsActionsPrevented() throws Exception {
        // prevent-move and prevent-pickup are both on, so both the click and the pickup of the
        // flagged item must be cancelled.
        try (TestServer test = TestServer.start(folder, "grace-period.join", 0,
                "detection.prevent-actions.prevent-move", true, "detection.prevent-actions.prevent-pickup", true)) {
            StandInPlayer staff = test.join("Staff");
            staff.grantPermission("itemcheck.notify");
            StandInPlayer steve = test.join("Steve");
            StandInPlayer alex = test.join("Alex");
            test.console("give Steve ELYTRA");
            test.server.click(steve, 36, "left");
            ItemStack elytra = steve.getOpenInventory().getCursor();
            String id = test.plugin.getItemIDManager().getItemId(elytra);
            assertNull(test.plugin.getDataStorage().getItemRecord(id), "tagged by the click, no item record");

            alex.getInventory().addItem(elytra.clone()); // a duplicated copy
            // Alex clicks a copy that carries Steve's ID; the result is stored under that ID with
            // a DUPLICATE_ID flag, Alex and the staff are told, and the click is cancelled.
            test.server.click(alex, 36, "left");
            assertNotNull(alex.getInventory().getItem(0), "prevent-move cancelled the click");
            assertTrue(alex.getMessages().contains("§c[AntiDupe] This item has been flagged as suspicious!"));
            assertTrue(test.plugin.getDetectionEngine().getDetectionResult(id).getFlags().toString().contains("DUPLICATE_ID"));
            assertTrue(staff.getMessages().contains("§c  [-] §fDuplicate Item ID"));
            assertTrue(staff.getMessages().contains("§c[*] §fPlayer: §cAlex"));
            // Steve, who holds the first copy, receives no message.
            assertTrue(steve.getMessages().isEmpty());

            // pickup writes a legitimate record before it checks: only the engine's result, kept 1 s, flags it there
            Item entity = drop(test, alex, 0);
            test.console("pickup Alex");
            assertFalse(entity.isDead(), "prevent-pickup cancelled the pickup");
            // After both the click and the pickup, Alex has one flag in all and Steve has none.
            assertEquals(1, test.plugin.getDataStorage().getPlayerData(alex.getUniqueId()).getTotalFlags());
            assertEquals(0, test.plugin.getDataStorage().getPlayerData(steve.getUniqueId()).getTotalFlags());
        }
    }

    /** The player drops the stack of a storage slot: the server spawns the entity, fires the event, undoes it if cancelled. */
    private static Item drop(TestServer test, StandInPlayer player, int slot) {
        // The stack leaves its slot before the entity is spawned, so the item exists only once,
        // either in the slot or on the ground.
        ItemStack stack = player.getInventory().getItem(slot);
        player.getInventory().setItem(slot, null);
        Item entity = test.server.getWorld().dropItem(player.getLocation(), stack);
        PlayerDropItemEvent event = new PlayerDropItemEvent(player, entity);
        test.server.getPluginManager().callEvent(event);
        // A cancelled drop is undone: the entity goes and the stack returns to its slot, and null
        // tells the caller that the drop did not happen.
        if (event.isCancelled()) {
            entity.remove();
            player.getInventory().setItem(slot, stack);
            return null;
        }
        return entity;
    }

    private static List<Transaction> transactions(TestServer test, String itemId) {
        // This returns the item's history as the logger keeps it; the tests expect the earliest
        // entry at index 0.
        return test.plugin.getTransactionLogger().getItemTransactions(itemId);
    }
}
