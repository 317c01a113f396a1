/*
 * Tests death handling by driving a test server through console commands and by calling the death
 * listener directly. The first test follows one diamond stack through several steps: tagging at
 * join, a logged death drop, a report of repeated deaths to staff holding the notify permission,
 * grace after respawn and pickup of the dropped stack. The second test checks that recovering only
 * some of the dropped items of one material raises no detection. Each test starts its own server
 * and closes it through try-with-resources, so no plugin state carries over.
 */
package IC.itemCheck.listeners;

import IC.itemCheck.TestServer;
import IC.itemCheck.transaction.Transaction;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeathTrackingListenerTest {

    /**
     * JUnit injects a new empty directory for each test, and it is handed to TestServer.start so
     * that each server works in its own folder.
     */
    @TempDir
    Path folder;

    @Test
    void deathsAreLoggedRepeatedDeathsReportedAndRespawnGivesGraceAndTheDropsBack() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer staff = test.join("Alex");
            staff.grantPermission("itemcheck.notify");
            StandInPlayer steve = test.server.join("Steve");
            test.console("give Steve DIAMOND 3");
            test.server.tick(61); // the join's ID assignment
            // Three diamonds in one stack carry one ID per item, read from the stack in slot 0, so
            // three IDs are expected.
            List<String> ids = test.plugin.getItemIDManager().getStackedIds(steve.getInventory().getItem(0));
            assertEquals(3, ids.size());

            test.console("die Steve");
            List<Transaction> logged = test.plugin.getTransactionLogger().getTransactionsByType(Transaction.TransactionType.DROP);
            // Only DROP entries whose source is DEATH are kept, and they are compared as a set, so
            // their order does not matter; the set must equal the three stack IDs.
            assertEquals(Set.copyOf(ids), logged.stream().filter(t -> "DEATH".equals(t.getSource())).map(Transaction::getItemId).collect(Collectors.toSet()),
                    "each ID of the dropped stack is logged");
            // One item entity lies on the ground, because the three diamonds drop as a single
            // stack.
            assertEquals(1, test.server.getWorld().getEntitiesByClass(Item.class).size());

            // A single death is not reported.
            assertFalse(staff.getMessages().stream().anyMatch(m -> m.contains("DETECTION")));
            // With keepInventory set, the next five deaths leave the stack with Steve; together
            // with the first death they make six in a row, which the assertion below expects to be
            // reported.
            test.console("gamerule keepInventory true");
            for (int i = 0; i < 5; i++) {
                test.console("die Steve");
            }
            assertTrue(staff.getMessages().stream().anyMatch(m -> m.contains("DETECTION")), "six deaths in a row, keeping the inventory, are reported");
            // The report names the player in this exact colour-coded line, so any change to the
            // message format breaks this check.
            assertTrue(staff.getMessages().contains("§c[*] §fPlayer: §cSteve"));

            test.plugin.getDataStorage().getPlayerData(steve.getUniqueId()).setGraceEndTime(0); // the join's grace is over
            test.console("respawn Steve");
            // The grace end was forced to 0 just before, so a grace period seen now can only come
            // from the respawn.
            assertTrue(test.plugin.getDataStorage().getPlayerData(steve.getUniqueId()).isInGracePeriod());
            // The entity from the first death is still on the ground; assertEquals compares lists,
            // so the pickup must restore the same IDs in the same order.
            test.console("pickup Steve");
            assertEquals(ids, test.plugin.getItemIDManager().getStackedIds(steve.getInventory().getItem(0)),
                    "the dropped stack is picked up again with its IDs");
        }
    }

    @Test
    void recoveringOneOfTwoDroppedItemsOfAMaterialIsNoIdMismatch() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.server.join("Steve");
            test.console("give Steve ELYTRA 2");
            test.console("give Steve DIAMOND 70");
            test.server.tick(61); // the join's ID assignment: each elytra and each diamond stack gets its own IDs
            List<ItemStack> drops = new ArrayList<>();
            // The two elytras do not stack and fill slots 0 and 1, and the 70 diamonds split into
            // 64 in slot 2 and 6 in slot 3, so the cloned drop list has four entries, each with
            // its own IDs.
            for (int slot = 0; slot < 4; slot++) {
                drops.add(steve.getInventory().getItem(slot).clone());
            }
            // The listener is built here and called by hand, which fixes the order: the death
            // records all four drops before either recovery is checked.
            DeathTrackingListener listener = new DeathTrackingListener(test.plugin);
            // The times before and after bound the milliseconds in which a report could be stored;
            // the loop at the end probes each of them.
            long before = System.currentTimeMillis();
            listener.onPlayerDeath(new PlayerDeathEvent(steve, drops, 0, null));
            listener.checkDeathItemRecovery(steve, drops.get(1)); // the second elytra
            listener.checkDeathItemRecovery(steve, drops.get(3)); // the second diamond stack
            long after = System.currentTimeMillis();

            for (long time = before; time <= after; time++) { // the engine keeps reports under "uuid_millis"
                // The second item of each material is the case where another item of the same
                // material, with other IDs, was also dropped; no key in the window may hold a
                // report.
                assertNull(test.plugin.getDetectionEngine().getDetectionResult(steve.getUniqueId() + "_" + time),
                        "the items recovered carry the IDs recorded for them");
            }
        }
    }
}
