/*
 * Clicks the admin dashboard's buttons as an operator player and checks which screen opens or
 * which chat reply appears. The test also checks that the refreshed dashboard keeps updating with
 * the server ticks, and that the statistics screen shows the tracked items, exports them to a file
 * and goes back to the dashboard. Each click starts from a freshly opened dashboard, so one
 * button's screen does not affect the next.
 */
package IC.itemCheck.gui;

import IC.itemCheck.TestServer;
import org.bukkit.ChatColor;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The admin dashboard and the statistics screen, clicked as a player clicks them in the stand-in server. */
class DashboardScreensTest {

    @TempDir
    Path folder;

    @Test
    void dashboardButtonsOpenTheirScreensOrRunTheirCommandsAndRefreshKeepsItUpdating() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            steve.setOp(true);

            // Each slot is mapped to text expected in the title of the screen it opens.
            Map.of(10, "Statistics", 12, "Player Management", 14, "Item Registry", 16, "Detection Settings",
                    28, "Alert History", 30, "Performance Monitor", 47, "Quarantine Manager").forEach((slot, screen) -> {
                steve.performCommand("antidupe gui");
                test.server.click(steve, slot, "left");
                assertTrue(title(steve).contains(screen), slot + " opened " + title(steve));
            });
            Map.of(32, "Scan complete", 34, "System Status", 51, "Starting async batch scan").forEach((slot, reply) -> {
                steve.performCommand("antidupe gui");
                // Messages are cleared before the click, so the reply checked comes from this
                // button alone.
                steve.getMessages().clear();
                test.server.click(steve, slot, "left");
                // CRAFTING is the type of the player's own inventory view, which is open once the
                // dashboard has closed.
                assertEquals(InventoryType.CRAFTING, steve.getOpenInventory().getType(), slot + " closes the dashboard");
                assertTrue(String.join("\n", steve.getMessages()).contains(reply), slot + ": " + steve.getMessages());
            });

            // Refresh draws a new dashboard, which goes on refreshing itself every second
            steve.performCommand("antidupe gui");
            // Slot 49 is Refresh.
            test.server.click(steve, 49, "left");
            test.console("give Steve DIRT 7");
            // At 20 ticks a second, one second passes, so the dashboard redraws and shows the 7
            // dirt.
            test.server.tick(20);
            assertTrue(lore(steve, 10).contains("Total Server Items: §c7"), lore(steve, 10));
        }
    }

    @Test
    void statisticsShowsTheTrackedItemsExportsThemAndGoesBack() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.server.join("Steve");
            test.console("give Steve DIAMOND 5");
            test.server.tick(61);
            steve.setOp(true);
            steve.performCommand("antidupe gui");
            test.server.click(steve, 10, "left");
            // Slot 11 of the statistics screen reports the 5 diamonds given earlier.
            assertTrue(lore(steve, 11).contains("Total Items Tracked: §c5"), lore(steve, 11));

            test.server.click(steve, 44, "left");
            // Slot 44 writes exactly one file into the plugin's exports folder.
            File[] exports = new File(folder.toFile(), "plugins/ItemCheck/exports").listFiles();
            assertEquals(1, exports.length);
            String export = Files.readString(exports[0].toPath());
            assertTrue(export.contains("General Overview") && export.contains("Total Items Tracked: 5")
                    && export.contains("Top Detected Items"), export);

            // Slot 36 leads back to the admin dashboard.
            test.server.click(steve, 36, "left");
            assertTrue(title(steve).contains("Admin Dashboard"), title(steve));
        }
    }

    private static String title(StandInPlayer player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    private static String lore(StandInPlayer player, int slot) {
        ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
        // An empty slot gives an empty string; otherwise the lore lines are joined with newlines.
        return item == null ? "" : String.join("\n", item.getItemMeta().getLore());
    }
}
