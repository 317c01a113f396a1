/*
 * Covers the item registry, detection settings and detection weights screens. Each test opens a
 * screen through openFromDashboard: Steve joins as an op, /antidupe gui runs as him from the
 * console, and he clicks a dashboard slot. The test then clicks and checks plugin state, and reads
 * config.yml back from disk through configOnDisk, so each setting assertion shows the value was
 * saved, not only held in memory. The static title, name and lore helpers strip colour codes and
 * are shared with QuarantineAndMonitorScreensTest.
 */
package IC.itemCheck.gui;

import IC.itemCheck.TestServer;
import IC.itemCheck.registration.RegisteredItem;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Item registry, detection settings and detection weights, opened and clicked by an admin in the stand-in server. */
class RegistryAndSettingsScreensTest {

    @TempDir
    Path folder;

    /** An op types /antidupe gui and clicks the dashboard button at the given slot. */
    static StandInPlayer openFromDashboard(TestServer test, int slot) {
        StandInPlayer steve = test.join("Steve");
        steve.setOp(true);
        test.console("as Steve antidupe gui");
        test.server.click(steve, slot, "left");
        return steve;
    }

    static String title(StandInPlayer player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    static String name(StandInPlayer player, int slot) {
        return ChatColor.stripColor(player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName());
    }

    static String lore(StandInPlayer player, int slot) {
        // Strips the colour codes from the whole joined text, so assertions match plain words.
        return ChatColor.stripColor(String.join("\n", player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore()));
    }

    /**
     * Loads the file anew on each call, so every read reflects the latest save.
     */
    private YamlConfiguration configOnDisk() {
        return YamlConfiguration.loadConfiguration(new File(folder.toFile(), "plugins/ItemCheck/config.yml"));
    }

    @Test
    void itemRegistryTakesAPlacedItemRegistersTheHeldOnePagesAndUnregisters() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = openFromDashboard(test, 14);
            assertEquals("ItemCheck Item Registry", title(steve));
            assertEquals("No Registered Items", name(steve, 10));

            // an item carried on the cursor (the registry's own handler stops a pickup in it) and put in a free slot
            steve.getOpenInventory().setCursor(new ItemStack(Material.NETHERITE_INGOT));
            // A left click on the free slot 11 drops the cursor item into the registry. After one
            // tick it must be registered with source "GUI_DROP_Steve" and handed back, leaving the
            // cursor empty.
            test.server.click(steve, 11, "left");
            test.server.tick(1);
            RegisteredItem placed = test.plugin.getItemRegistry().getAllRegisteredItems().get(0);
            assertEquals(Material.NETHERITE_INGOT, placed.getMaterial());
            assertEquals("GUI_DROP_Steve", placed.getSource());
            assertTrue(steve.getMessages().contains("§c§lItemCheck §f§l→ §fItem registered successfully!"));
            assertNull(steve.getOpenInventory().getCursor());
            assertTrue(steve.getInventory().contains(Material.NETHERITE_INGOT), "the placed item is given back");
            assertEquals("NETHERITE_INGOT", name(steve, 10));

            test.console("give Steve DIAMOND 5");
            test.server.click(steve, 52, "left"); // Register Item: the held diamonds, through /antidupe register
            assertEquals(2, test.plugin.getItemRegistry().getTotalRegisteredItems());

            // Twenty emeralds plus the two earlier items make 22. Page 1 holds 21 and page 2 holds
            // one item, at slot 10, with slot 11 empty.
            for (int i = 0; i < 20; i++) {
                test.plugin.getItemRegistry().registerItem(new ItemStack(Material.EMERALD), "TEST");
            }
            // Reopens the registry because the screen was drawn before the emeralds were added.
            test.console("as Steve antidupe gui");
            test.server.click(steve, 14, "left");
            assertEquals("Page 1/2", name(steve, 49));
            test.server.click(steve, 50, "left");
            assertTrue(lore(steve, 10).contains("Right-click to unregister"));
            assertNull(steve.getOpenInventory().getTopInventory().getItem(11));
            test.server.click(steve, 48, "left");
            assertTrue(lore(steve, 11).contains("Right-click to unregister"));

            // Unregistering one item leaves 21, which fits on one page, so the label becomes "Page
            // 1/1".
            test.server.click(steve, 10, "right");
            assertEquals(21, test.plugin.getItemRegistry().getTotalRegisteredItems());
            assertTrue(steve.getMessages().contains("§c§lItemCheck §f§l→ §fItem unregistered successfully"));
            assertEquals("Page 1/1", name(steve, 49));
        }
    }

    @Test
    void detectionSettingsWriteEachToggleAndValueToConfigYmlReloadItAndResetIt() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = openFromDashboard(test, 16);
            assertEquals("ItemCheck Detection Settings", title(steve));

            // Each row is {slot, click type, config key, value expected on disk}. Clicks run in
            // order on one open screen, and one slot can change different keys depending on the
            // click.
            Object[][] clicks = {
                    {10, "left", "detection.sensitivity", "HIGH"},
                    {12, "left", "velocity.enabled", false},
                    {12, "right", "velocity.time-window-ms", 15000},
                    {14, "left", "cluster.enabled", false},
                    {14, "right", "cluster.threshold", 7},
                    {16, "left", "grace-period.join", 60000},
                    {28, "left", "punishment.mode", "instant"},
                    {28, "right", "punishment.auto-ban", true},
                    {30, "left", "whitelist.bypass-permissions", false},
                    {30, "right", "whitelist.ops-exempt", false},
                    {32, "left", "alerts.admin-alerts", false},
                    {32, "right", "alerts.sound-effects", false},
                    {32, "shift", "alerts.discord-webhook", true},
                    {42, "left", "particle-effects.enabled", false},
            };
            for (Object[] click : clicks) {
                test.server.click(steve, (Integer) click[0], (String) click[1]);
                // The key doubles as the failure message, which names the setting that did not
                // save.
                assertEquals(click[3], configOnDisk().get((String) click[2]), (String) click[2]);
            }
            // The 60000 ms written above is shown in seconds: 60000 / 1000 = 60.
            assertTrue(lore(steve, 16).contains("Join Grace: 60 seconds"));
            test.server.click(steve, 34, "left");
            assertTrue(test.plugin.isDebugMode());

            // Edits config.yml directly, so only Reload Config can bring the value 9 into the
            // screen.
            YamlConfiguration edited = configOnDisk();
            edited.set("cluster.threshold", 9);
            edited.save(new File(folder.toFile(), "plugins/ItemCheck/config.yml"));
            test.server.click(steve, 49, "left"); // Reload Config
            assertTrue(lore(steve, 14).contains("Threshold: 9 similar items"));

            // A plain click on slot 53 changes nothing, and the threshold stays 9.
            test.server.click(steve, 53, "left");
            assertEquals(9, configOnDisk().getInt("cluster.threshold"), "a plain click only asks for a shift-click");
            test.server.click(steve, 53, "shift"); // Reset to Defaults
            YamlConfiguration reset = configOnDisk();
            // The reset writes MEDIUM sensitivity, velocity on, a threshold of 5, a 30000 ms join
            // grace and the webhook off.
            assertEquals("MEDIUM", reset.getString("detection.sensitivity"));
            assertTrue(reset.getBoolean("velocity.enabled"));
            assertEquals(5, reset.getInt("cluster.threshold"));
            assertEquals(30000, reset.getInt("grace-period.join"));
            assertFalse(reset.getBoolean("alerts.discord-webhook"));
        }
    }

    @Test
    void detectionWeightsChangeAWeightInConfigYmlAndResetToTheDefaults() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = openFromDashboard(test, 16);
            // Slot 38 on detection settings opens the weights screen, where slot 10 shows
            // DUPLICATE_ID as "Duplicate Id".
            test.server.click(steve, 38, "left");
            assertEquals("ItemCheck Detection Weights", title(steve));
            assertEquals("Duplicate Id", name(steve, 10));

            // A right-click lowers the weight from its default 0.95 by 0.05, giving 0.90 in config
            // and in the lore.
            test.server.click(steve, 10, "right");
            assertEquals(0.90, configOnDisk().getDouble("detection-weights.DUPLICATE_ID"), 1e-9);
            assertTrue(lore(steve, 10).contains("Current Weight: 0.90"));

            // A shift-click on slot 52 removes the key from config.yml, and the weight falls back
            // to 0.95.
            test.server.click(steve, 52, "shift");
            assertFalse(configOnDisk().contains("detection-weights.DUPLICATE_ID"));
            assertEquals(0.95, test.plugin.getDetectionWeights().getWeight(IC.itemCheck.detection.DetectionFlag.DUPLICATE_ID), 1e-9);
            assertTrue(lore(steve, 10).contains("Current Weight: 0.95"));

            // Slot 45 returns to detection settings.
            test.server.click(steve, 45, "left");
            assertEquals("ItemCheck Detection Settings", title(steve));
        }
    }
}
