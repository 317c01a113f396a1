/*
 * Tests ItemTracker built directly, not the plugin's own instance, with players from a running
 * server. An ID must record each holder once, in first-tracked order, and be forgotten when its
 * last holder lets go. Clearing a player must keep IDs that others still hold, and items named
 * like the plugin's GUI buttons must be refused. A time window of 0 must expire everything, and an
 * empty valuable list must count every item as valuable.
 */
package IC.itemCheck.core;

import IC.itemCheck.TestServer;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ItemTrackerTest {

    @TempDir
    Path folder;

    @Test
    void anIdKeepsItsHoldersUntilTheLastLetsGo() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve");
            Player alex = test.join("Alex");
            ItemTracker tracker = new ItemTracker(24, 1000);
            ItemStack diamond = new ItemStack(Material.DIAMOND);

            tracker.trackItem(diamond, steve, "a");
            tracker.trackItem(diamond, alex, "a");
            // Tracking Steve again neither adds him twice nor moves him behind Alex.
            tracker.trackItem(diamond, steve, "a");
            assertEquals(List.of(steve.getUniqueId(), alex.getUniqueId()), tracker.getItemLocations("a"));

            tracker.removePlayerItem(alex.getUniqueId(), "a");
            assertEquals(List.of(steve.getUniqueId()), tracker.getItemLocations("a"));
            assertNotNull(tracker.getFingerprint("a"));
            tracker.removePlayerItem(steve.getUniqueId(), "a");
            // With no holder left, the fingerprint goes too.
            assertNull(tracker.getFingerprint("a"), "no holder left: forgotten");

            // a player's items are cleared (on quit); those others still hold stay
            tracker.trackItem(diamond, steve, "b");
            tracker.trackItem(diamond, steve, "c");
            tracker.trackItem(diamond, alex, "c");
            // b was held only by Steve, so it is forgotten; c stays with Alex.
            tracker.clearPlayerItems(steve.getUniqueId());
            assertEquals(Set.of(), tracker.getPlayerItems(steve.getUniqueId()));
            assertNull(tracker.getFingerprint("b"));
            assertEquals(List.of(alex.getUniqueId()), tracker.getItemLocations("c"));

            ItemStack button = new ItemStack(Material.DIAMOND);
            ItemMeta meta = button.getItemMeta();
            meta.setDisplayName("§c§lNext Page →");
            button.setItemMeta(meta);
            // The name given above makes the item count as a GUI item, so tracking returns null
            // and no location is stored.
            assertNull(tracker.trackItem(button, steve, "gui"), "the plugin's GUI items are not tracked");
            assertEquals(List.of(), tracker.getItemLocations("gui"));
            meta.setDisplayName("Back page");
            button.setItemMeta(meta);
            // Only that name is refused; the same diamond under another name is tracked.
            assertNotNull(tracker.trackItem(button, steve, "renamed"), "a diamond a player renamed in an anvil is");
        }
    }

    @Test
    void itemsUnseenForTheTimeWindowAreForgottenEverywhere() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve");
            ItemTracker kept = new ItemTracker(24, 1000);
            // With a window of 0, anything tracked is expired once any time has passed, and the 5
            // ms sleep makes sure it has.
            ItemTracker expiring = new ItemTracker(0, 1000);
            kept.trackItem(new ItemStack(Material.DIAMOND), steve, "a");
            expiring.trackItem(new ItemStack(Material.DIAMOND), steve, "a");
            Thread.sleep(5);

            kept.cleanupExpiredItems();
            expiring.cleanupExpiredItems();
            assertNotNull(kept.getFingerprint("a"));
            assertNull(expiring.getFingerprint("a"));
            assertEquals(List.of(), expiring.getItemLocations("a"));
            // Expiry removes the ID from Steve's item set as well.
            assertEquals(Set.of(), expiring.getPlayerItems(steve.getUniqueId()));
        }
    }

    @Test
    void withNoValuableItemsListedEveryItemIsValuable() {
        ItemTracker tracker = new ItemTracker(24, 1000);
        // With nothing listed, any material counts.
        assertTrue(tracker.isValuableItem("DIRT"));
        tracker.addValuableItem("diamond");
        // Lookup ignores case, and DIRT drops out as soon as the list is non-empty.
        assertTrue(tracker.isValuableItem("DIAMOND"));
        assertFalse(tracker.isValuableItem("DIRT"));
    }
}
