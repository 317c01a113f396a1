package IC.itemCheck.gui;

import IC.itemCheck.TestServer;
import IC.itemCheck.storage.DataStorage;
import IC.itemCheck.transaction.Transaction;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Player management and the screens it leads to, clicked as a player clicks them in the stand-in server. */
class PlayerScreensTest {

    /**
     * JUnit gives each test method its own directory, so data.yml and exports written by one test
     * never reach another.
     */
    @TempDir
    Path folder;

    @Test
    void playerManagementPagesThePlayersAndAHeadsClicksScanManageTrustAndOpenTheProfile() throws Exception {
        // try-with-resources closes the server even when an assertion fails partway through.
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = admin(test);
            // The 21 extra players plus Steve make 22 heads. The first page holds 21 of them, so
            // exactly one lands on page 2.
            for (int i = 0; i < 21; i++) {
                test.server.join("Player" + i);
            }
            steve.performCommand("antidupe gui");
            // Slot 12 on the dashboard opens player management, the same route openProfile takes.
            test.server.click(steve, 12, "left");
            List<String> firstPage = heads(steve);
            assertEquals(21, firstPage.size());

            // Slot 50 turns to the next page and 48 to the previous one. Going back must give the
            // same 21 names in the same order, because assertEquals compares the lists element by
            // element.
            test.server.click(steve, 50, "left");
            List<String> secondPage = heads(steve);
            assertEquals(1, secondPage.size());
            assertFalse(firstPage.contains(secondPage.get(0)));
            test.server.click(steve, 48, "left");
            assertEquals(firstPage, heads(steve));

            // first is the head in slot 10, the first slot heads scans. The right, shift and left
            // clicks below all target that same head.
            String first = firstPage.get(0);
            // A right-click on a head scans that player and reports in chat, and a shift-click
            // opens trust management for them.
            test.server.click(steve, 10, "right");
            assertTrue(last(steve).contains("Scan complete"), last(steve));
            test.server.click(steve, 10, "shift");
            assertEquals("Manage Trust: " + first, title(steve));
            // Slot 18 on the trust screen returns to player management, so the left click on slot
            // 10 then opens the profile of the same head.
            test.server.click(steve, 18, "left");
            test.server.click(steve, 10, "left");
            assertEquals("Profile: " + first, title(steve));
            // Two back clicks, slot 36 on the profile and then slot 45, lead to the dashboard. The
            // dashboard title is only checked with contains.
            test.server.click(steve, 36, "left");
            test.server.click(steve, 45, "left");
            assertTrue(title(steve).contains("Admin Dashboard"), title(steve));
        }
    }

    @Test
    void profileShowsThePlayerAndEachButtonOpensItsScreenWhoseBackReturns() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = admin(test);
            openProfile(steve, test);
            // Steve's five diamonds from admin sit in one stack, which slot 19 sums as "5 items (1
            // stacks)".
            assertTrue(lore(steve, 19).contains("Total Items: §c5 items (1 stacks)"), lore(steve, 19));

            test.server.click(steve, 40, "left");
            // Slot 40 scans the profile's player, and Steve's own diamonds give zero suspicious
            // items.
            assertTrue(last(steve).contains("Scan complete: §c0 §fsuspicious items"), last(steve));
            // Each pair is {button on the profile, back button on the screen it opens}. Because
            // every pass ends back on "Profile: Steve", the next pair starts from the same screen.
            for (int[] buttonAndBack : new int[][]{{21, 45}, {23, 49}, {42, 49}, {38, 45}}) {
                test.server.click(steve, buttonAndBack[0], "left");
                assertFalse(title(steve).startsWith("Profile"), buttonAndBack[0] + " opened nothing");
                test.server.click(steve, buttonAndBack[1], "left");
                assertEquals("Profile: Steve", title(steve));
            }
            // Slot 44 opens trust management for the profile's player, not for the viewer.
            test.server.click(steve, 44, "left");
            assertEquals("Manage Trust: Steve", title(steve));
        }
    }

    @Test
    void inventoryViewRemovesAnItemOnRightClickAndClearsAllOnShiftClick() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = admin(test);
            // The gold lands in slot 1, after the diamonds in slot 0, which is the slot the
            // right-click below removes.
            test.console("give Steve GOLD_INGOT 3");
            openProfile(steve, test);
            test.server.click(steve, 42, "left");
            assertEquals("Inventory of Steve", title(steve));

            // A right-click removes the item from the target's real inventory. The second null
            // check shows the view was redrawn as well.
            test.server.click(steve, 1, "right");
            assertNull(steve.getInventory().getItem(1));
            assertNull(steve.getOpenInventory().getTopInventory().getItem(1), "redrawn");
            assertEquals(Material.DIAMOND, steve.getInventory().getItem(0).getType());

            // the target moves the diamonds on and another item into slot 0 before the admin's click
            steve.getInventory().setItem(2, steve.getInventory().getItem(0));
            steve.getInventory().setItem(0, new ItemStack(Material.EMERALD));
            test.server.click(steve, 0, "right");
            assertTrue(steve.getInventory().contains(Material.EMERALD), "only the item shown is removed");

            // A shift-click on slot 43 clears everything, including the moved diamonds and the
            // emerald.
            test.server.click(steve, 43, "shift");
            assertTrue(steve.getInventory().isEmpty());
        }
    }

    @Test
    void transactionHistoryPagesFiltersAndExports() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = admin(test);
            // Logs 40 drops and then one pickup, 41 entries in all. Newest first puts the pickup
            // at slot 0 with a gold-block icon.
            for (int i = 0; i < 40; i++) {
                test.plugin.getTransactionLogger().logTransaction(steve, Transaction.TransactionType.DROP, "drop" + i,
                        new ItemStack(Material.DIAMOND), "INVENTORY", "GROUND");
            }
            test.plugin.getTransactionLogger().logTransaction(steve, Transaction.TransactionType.PICKUP, "pickup1",
                    new ItemStack(Material.DIAMOND), "GROUND", "INVENTORY");
            openProfile(steve, test);
            test.server.click(steve, 21, "left");
            assertEquals("Transaction History - Steve", title(steve));
            assertEquals(Material.GOLD_BLOCK, steve.getOpenInventory().getTopInventory().getItem(0).getType(), "newest first");

            test.server.click(steve, 50, "left");
            assertEquals("Page 2 of 2", name(steve, 49));
            // Page 2 holds 5 drops, so page 1 holds 41 - 5 = 36 entries. The extra redstone block
            // counted on page 2 is the DROP filter button itself.
            assertEquals(5, countOf(steve, Material.REDSTONE_BLOCK) - 1, "5 drops left, besides the DROP filter");
            test.server.click(steve, 48, "left");
            assertEquals("Page 1 of 2", name(steve, 49));

            // With the PICKUP filter only the single pickup remains, so no drop icons are left.
            test.server.click(steve, 42, "left"); // filter PICKUP
            assertEquals(1, countOf(steve, Material.REDSTONE_BLOCK), "only the DROP filter button");
            assertEquals("PICKUP", name(steve, 0));
            // Slot 53 exports the filtered view. exports[0] works because the fresh temp folder
            // holds just this one export file, and its one line shows that only filtered entries
            // are written.
            test.server.click(steve, 53, "left");
            File[] exports = new File(folder.toFile(), "plugins/ItemCheck/exports").listFiles();
            List<String> lines = Files.readAllLines(exports[0].toPath());
            assertEquals(1, lines.size());
            assertTrue(lines.get(0).contains("[Steve] PICKUP: DIAMOND x1 (GROUND -> INVENTORY) [ID: pickup1]"), lines.get(0));
        }
    }

    @Test
    void trustScreenTrustsUntrustsAndResetsFlagsOnShiftClick() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = admin(test);
            // data is the live PlayerData object, so trust and flag changes can be read from it
            // directly. data.yml on disk is also checked to show that a trust click saves.
            DataStorage.PlayerData data = test.plugin.getDataStorage().getPlayerData(steve.getUniqueId());
            // Three flags give the reset on slot 15 something visible to clear.
            data.setTotalFlags(3);
            openProfile(steve, test);
            test.server.click(steve, 44, "left");

            // Slot 11 trusts, slot 13 untrusts, and slot 4's lore shows the current status.
            test.server.click(steve, 11, "left");
            assertTrue(data.isTrusted());
            assertTrue(YamlConfiguration.loadConfiguration(new File(folder.toFile(), "plugins/ItemCheck/data.yml"))
                    .getBoolean("players." + steve.getUniqueId() + ".trusted"), "saved");
            assertTrue(lore(steve, 4).contains("Current Status: §aTrusted"), lore(steve, 4));
            test.server.click(steve, 13, "left");
            assertFalse(data.isTrusted());

            test.server.click(steve, 15, "left");
            assertEquals(3, data.getTotalFlags(), "a plain click only asks for a shift-click");
            test.server.click(steve, 15, "shift");
            assertEquals(0, data.getTotalFlags());
            // Slot 18 goes back to player management.
            test.server.click(steve, 18, "left");
            assertEquals("ItemCheck Player Management", title(steve));
        }
    }

    /** Steve, an op, joins holding 5 diamonds (tagged 3 s later). */
    private static StandInPlayer admin(TestServer test) {
        StandInPlayer steve = test.server.join("Steve");
        steve.setOp(true);
        test.console("give Steve DIAMOND 5");
        // 61 ticks is just past three seconds at 20 ticks per second, so the tagging the Javadoc
        // mentions has run before any test goes on.
        test.server.tick(61);
        return steve;
    }

    /** Dashboard, player management, Steve's head (the only player). */
    private static void openProfile(StandInPlayer steve, TestServer test) {
        steve.performCommand("antidupe gui");
        test.server.click(steve, 12, "left");
        test.server.click(steve, 10, "left");
        // Fails here rather than later if the route to the profile breaks.
        assertEquals("Profile: Steve", title(steve));
    }

    private static List<String> heads(StandInPlayer player) {
        List<String> names = new ArrayList<>();
        // Scans slots 10 to 34 in slot order and keeps only player heads, so borders and buttons
        // of other materials are skipped.
        for (int slot = 10; slot < 35; slot++) {
            ItemStack item = player.getOpenInventory().getTopInventory().getItem(slot);
            if (item != null && item.getType() == Material.PLAYER_HEAD) {
                names.add(name(player, slot));
            }
        }
        return names;
    }

    /**
     * Counts slots, not amounts: a stack of 64 counts once.
     */
    private static int countOf(StandInPlayer player, Material material) {
        int count = 0;
        for (ItemStack item : player.getOpenInventory().getTopInventory().getContents()) {
            count += item != null && item.getType() == material ? 1 : 0;
        }
        return count;
    }

    private static String title(StandInPlayer player) {
        return ChatColor.stripColor(player.getOpenInventory().getTitle());
    }

    private static String name(StandInPlayer player, int slot) {
        return ChatColor.stripColor(player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getDisplayName());
    }

    private static String lore(StandInPlayer player, int slot) {
        return String.join("\n", player.getOpenInventory().getTopInventory().getItem(slot).getItemMeta().getLore());
    }

    /**
     * Returns "" when no message has arrived, so a contains assertion fails with its message
     * instead of throwing an index error.
     */
    private static String last(StandInPlayer player) {
        List<String> messages = player.getMessages();
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }
}
