/*
 * Exercises the alert history, performance monitor and quarantine manager screens. Each test
 * builds plugin state directly, through scans, detection results or quarantined items. It then
 * opens the screen from the dashboard with RegistryAndSettingsScreensTest.openFromDashboard and
 * clicks slots. The title, name and lore helpers come from that class, so lore here has its colour
 * codes stripped. elytras measures what quarantine takes from Steve and gives back.
 */
package IC.itemCheck.gui;

import IC.itemCheck.TestServer;
import IC.itemCheck.detection.DetectionFlag;
import IC.itemCheck.detection.DetectionResult;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static IC.itemCheck.gui.RegistryAndSettingsScreensTest.lore;
import static IC.itemCheck.gui.RegistryAndSettingsScreensTest.name;
import static IC.itemCheck.gui.RegistryAndSettingsScreensTest.openFromDashboard;
import static IC.itemCheck.gui.RegistryAndSettingsScreensTest.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Alert history, performance monitor and quarantine manager, opened and clicked by an admin in the stand-in server. */
class QuarantineAndMonitorScreensTest {

    @TempDir
    Path folder;

    /**
     * Counts slots holding an elytra. Elytras don't stack, so each one counts once.
     */
    private static long elytras(StandInPlayer player) {
        return Arrays.stream(player.getInventory().getContents()).filter(item -> item != null && item.getType() == Material.ELYTRA).count();
    }

    @Test
    void alertHistoryShowsTheFlaggedItemsAndClearsThemOnShiftClick() throws Exception {
        // six elytras checked at once break the velocity limit; at weight 1.0 that alone flags them
        try (TestServer test = TestServer.start(folder, "grace-period.join", 0, "detection-weights.VELOCITY_VIOLATION", 1.0)) {
            StandInPlayer steve = test.join("Steve");
            test.console("give Steve ELYTRA 6");
            test.console("antidupe scan Steve");
            for (String id : test.plugin.getDetectionEngine().getFlaggedItems()) { // detected an hour ago
                DetectionResult result = test.plugin.getDetectionEngine().getDetectionResult(id);
                // 3,600,000 ms is 60 × 60 × 1000, one hour. The Time line must therefore come from
                // the stored timestamp, not from the current clock.
                result.setTimestamp(result.getTimestamp() - 3_600_000L);
            }
            // Dashboard slot 28 opens alert history.
            steve = openFromDashboard(test, 28);
            assertEquals("ItemCheck Alert History", title(steve));
            assertTrue(name(steve, 10).endsWith("ALERT"));
            String alert = lore(steve, 10);
            assertTrue(alert.contains("Player: Steve") && alert.contains("Item: ELYTRA") && alert.contains("Velocity Violation"), alert);
            // The lore shows only the first eight characters of an item ID. The test picks the
            // flagged ID with that prefix and formats its timestamp as HH:mm:ss in the default
            // time zone to match the Time line.
            String id = test.plugin.getDetectionEngine().getFlaggedItems().stream()
                    .filter(flagged -> alert.contains("Item ID: " + flagged.substring(0, 8))).findFirst().orElseThrow();
            long detected = test.plugin.getDetectionEngine().getDetectionResult(id).getTimestamp();
            assertTrue(alert.contains("Time: " + new SimpleDateFormat("HH:mm:ss").format(new Date(detected))), alert);

            // A shift-click on slot 53 clears every flagged item, and the redraw puts the "No
            // Alerts" placeholder in slot 10.
            test.server.click(steve, 53, "shift");
            assertTrue(test.plugin.getDetectionEngine().getFlaggedItems().isEmpty());
            assertEquals("No Alerts", name(steve, 10));
        }
    }

    @Test
    void performanceMonitorShowsTheStorageOptimizesAndRefreshes() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = openFromDashboard(test, 30);
            assertEquals("ItemCheck Performance Monitor", title(steve));
            // Slot 31 reports the storage type, FILE here.
            assertTrue(lore(steve, 31).contains("Type: FILE"));

            test.server.click(steve, 44, "left");
            assertTrue(steve.getMessages().contains("§c§lItemCheck §f§l→ §fOptimization complete!"));

            // Keeps the current top inventory so the test can show that refresh on slot 40 opens a
            // new one under the same title.
            Object before = steve.getOpenInventory().getTopInventory();
            test.server.click(steve, 40, "left");
            assertNotSame(before, steve.getOpenInventory().getTopInventory(), "drawn anew");
            assertEquals("ItemCheck Performance Monitor", title(steve));
        }
    }

    @Test
    void quarantineManagerRestoresDestroysAndRestoresAll() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            test.console("give Steve ELYTRA 3");
            // One DetectionResult, DUPLICATE_ID at 0.95 confidence, is shared by all three elytras
            // in slots 0 to 2, and quarantining takes each one out of Steve's inventory.
            DetectionResult result = new DetectionResult();
            result.addFlag(DetectionFlag.DUPLICATE_ID);
            result.setConfidenceScore(0.95);
            for (int slot = 0; slot < 3; slot++) {
                ItemStack item = steve.getInventory().getItem(slot);
                test.plugin.getQuarantineManager().quarantineItem(steve, item, result);
            }
            assertEquals(0, elytras(steve));

            steve = openFromDashboard(test, 47);
            assertEquals("Quarantine Manager", title(steve));
            assertTrue(lore(steve, 0).contains("DUPLICATE_ID"));
            // Slot 49 shows the player's count against the 54-item limit: 3/54.
            assertTrue(lore(steve, 49).contains("Their Items: 3/54"));

            test.server.click(steve, 0, "shift"); // quick restore
            assertEquals(1, elytras(steve));
            // The screen is checked again after 20 ticks, one second, to show it stays on the
            // quarantine manager.
            test.server.tick(20);
            assertEquals("Quarantine Manager", title(steve));

            test.server.click(steve, 0, "right"); // details
            assertEquals("Item Analysis", title(steve));
            // Slot 31 on the analysis screen leads back to the list, where a left click on slot 0
            // opens the actions menu.
            test.server.click(steve, 31, "left");
            test.server.click(steve, 0, "left"); // actions menu
            test.server.click(steve, 24, "left"); // destroy
            assertEquals("Confirm Destruction", title(steve));
            test.server.click(steve, 20, "left");
            // 3 quarantined, minus 1 restored and 1 destroyed, leaves 1.
            assertEquals(1, test.plugin.getQuarantineManager().getQuarantinedItems(steve.getUniqueId()).size());
            test.server.tick(20);

            test.server.click(steve, 51, "left"); // restore all
            // Restore all gives back the last one, so Steve holds 1 + 1 = 2, and after a second
            // slot 0 of the list is empty.
            assertEquals(2, elytras(steve));
            test.server.tick(20);
            assertNull(steve.getOpenInventory().getTopInventory().getItem(0));
        }
    }
}
