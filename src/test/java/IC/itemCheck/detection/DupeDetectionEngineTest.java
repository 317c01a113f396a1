/*
 * Runs DupeDetectionEngine.checkItem for Steve against the plugin's own ItemTracker, DataStorage
 * and TransactionLogger. Each test sets up the state it needs, such as who holds which ID, grace
 * end time, last-seen time, stored records and logged transactions, and then reads the flags and
 * confidence. Tests that call checkItem more than once reuse the same diamond and ID. They clear
 * cached results with reloadConfig, or by backdating a cached result's timestamp by a second, so
 * each check sees the state just set.
 */
package IC.itemCheck.detection;

import IC.itemCheck.TestServer;
import IC.itemCheck.core.ItemTracker;
import IC.itemCheck.storage.DataStorage;
import IC.itemCheck.transaction.Transaction.TransactionType;
import IC.itemCheck.transaction.TransactionLogger;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;
import java.util.Set;

import static IC.itemCheck.detection.DetectionFlag.*;
import static org.junit.jupiter.api.Assertions.*;

/** The plugin's own engine, tracker and logger; Steve and Alex have just joined (grace period running). */
class DupeDetectionEngineTest {

    @TempDir
    Path folder;
    private TestServer test;
    private DupeDetectionEngine engine;
    private ItemTracker tracker;
    private StandInPlayer steve, alex;
    private DataStorage.PlayerData steveData;
    /**
     * One diamond stack is reused throughout; the string ID passed alongside it decides which
     * tracked item is checked.
     */
    private final ItemStack diamond = new ItemStack(Material.DIAMOND);

    @BeforeEach
    void start() throws Exception {
        test = TestServer.start(folder);
        engine = test.plugin.getDetectionEngine();
        tracker = test.plugin.getItemTracker();
        steve = test.join("Steve");
        alex = test.join("Alex");
        steveData = test.plugin.getDataStorage().getPlayerData(steve.getUniqueId());
    }

    @AfterEach
    void stop() {
        test.close();
    }

    @Test
    void anIdHeldByTwoPlayersIsFlaggedWithItsWeightAndTheResultIsKeptForASecond() {
        alex.grantPermission("itemcheck.notify");
        // A grace end time of 0 ends Steve's grace period, so checks are no longer skipped for
        // him.
        steveData.setGraceEndTime(0);
        heldByBoth(diamond, "dupe");

        DetectionResult first = engine.checkItem(steve, diamond, "dupe");
        assertEquals(Set.of(DUPLICATE_ID), first.getFlags());
        // With DUPLICATE_ID as the only flag, the confidence equals its weight, 0.95.
        assertEquals(0.95, first.getConfidenceScore(), 1e-9);
        assertFalse(first.isSafe());
        assertTrue(engine.getFlaggedItems().contains("dupe"));
        assertTrue(alex.getMessages().stream().anyMatch(m -> m.contains("Duplicate Item ID")), "staff are told");

        // within a second the same result comes back, though Alex has let go of the item meanwhile
        tracker.removePlayerItem(alex.getUniqueId(), "dupe");
        // This call comes within a second of the first, so the cached object is returned
        // unchanged.
        assertSame(first, engine.checkItem(steve, diamond, "dupe"));
        // Backdating the cached result by 1000 ms makes it stale. The next check runs afresh and
        // no longer sees Alex holding the ID.
        first.setTimestamp(first.getTimestamp() - 1000);
        DetectionResult fresh = engine.checkItem(steve, diamond, "dupe");
        assertNotSame(first, fresh);
        assertFalse(fresh.getFlags().contains(DUPLICATE_ID));

        // the weight comes from detection-weights; a flagged item under 0.9 counts as safe
        tracker.trackItem(diamond, alex, "dupe");
        // The new weight takes effect only after reloadConfig.
        test.plugin.getDetectionWeights().setWeight(DUPLICATE_ID, 0.8);
        engine.reloadConfig();
        DetectionResult lighter = engine.checkItem(steve, diamond, "dupe");
        assertEquals(Set.of(DUPLICATE_ID), lighter.getFlags());
        assertEquals(0.8, lighter.getConfidenceScore(), 1e-9);
        // 0.8 is below 0.9, so the result counts as safe even though it carries a flag.
        assertTrue(lighter.isSafe());
    }

    @Test
    void graceCreativeRegisteredRecordedUnvaluedAndBypassingItemsPassUnflagged() {
        // every item below is held by both players, which alone gets it flagged (see the test above)
        assertPasses(heldByBoth(diamond, "grace"), "grace");
        steveData.setGraceEndTime(0);

        steve.setGameMode(GameMode.CREATIVE);
        assertPasses(heldByBoth(diamond, "creative"), "creative");
        steve.setGameMode(GameMode.SURVIVAL);

        ItemStack custom = diamond.clone();
        ItemMeta meta = custom.getItemMeta();
        // Custom model data 7 sets this item apart from a plain diamond, so only it is registered.
        meta.setCustomModelData(7);
        custom.setItemMeta(meta);
        test.plugin.getItemRegistry().registerItem(custom, "Test");
        assertPasses(heldByBoth(custom, "registered"), "registered");

        // A stored record marked legitimate clears the item.
        saveRecord("recorded", true);
        assertPasses(heldByBoth(diamond, "recorded"), "recorded");
        saveRecord("suspect", false);
        assertTrue(engine.checkItem(steve, heldByBoth(diamond, "suspect"), "suspect").getFlags().contains(DUPLICATE_ID),
                "a record not marked legitimate does not clear the item");

        // Dirt passes with no flags.
        assertPasses(heldByBoth(new ItemStack(Material.DIRT), "dirt"), "dirt");

        ItemStack renamed = diamond.clone();
        meta = renamed.getItemMeta();
        meta.setDisplayName("Back page");
        renamed.setItemMeta(meta);
        assertTrue(engine.checkItem(steve, heldByBoth(renamed, "renamed"), "renamed").getFlags().contains(DUPLICATE_ID),
                "a name given in an anvil does not make an item a GUI item");

        // The itemcheck.bypass permission makes Steve's items pass unflagged.
        steve.grantPermission("itemcheck.bypass");
        assertPasses(heldByBoth(diamond, "bypass"), "bypass");
    }

    @Test
    void transactionsAndHistoryRaiseTheirFlags() {
        TransactionLogger log = test.plugin.getTransactionLogger();
        steveData.setGraceEndTime(0);
        // Only Steve holds "x", so DUPLICATE_ID cannot appear in this test.
        tracker.trackItem(diamond, steve, "x");

        assertEquals(Set.of(), flags(), "history is only weighed for players seen over 5 min ago");
        // 600,000 ms is 10 minutes, past the 5-minute limit, so history checks now run.
        steveData.setLastSeen(System.currentTimeMillis() - 600_000);
        assertEquals(Set.of(NO_LOSS_EVENT, ROLLBACK_MISMATCH), flags());

        // The pickup of "x" removes ROLLBACK_MISMATCH and leaves NO_LOSS_EVENT.
        log.logTransaction(steve, TransactionType.PICKUP, "x", diamond, "GROUND", "INVENTORY");
        assertEquals(Set.of(NO_LOSS_EVENT), flags(), "the pickup explains the item");

        // Alex's drop of "x" supplies the loss event.
        log.logTransaction(alex, TransactionType.DROP, "x", diamond, "INVENTORY", "GROUND");
        assertEquals(Set.of(), flags(), "another player lost it just now");

        // Steve now has 5 alike items within 3 s: cluster.threshold, not more
        for (int i = 0; i < 4; i++) {
            log.logTransaction(steve, TransactionType.PICKUP, "c" + i, diamond, "GROUND", "INVENTORY");
        }
        // Alex picking "x" up makes him its last mover, so Steve's check fails cross-validation.
        log.logTransaction(alex, TransactionType.PICKUP, "x", diamond, "GROUND", "INVENTORY");
        assertEquals(Set.of(CROSS_VALIDATION_FAILED), flags(), "last moved by another player");

        // The sixth alike item goes past the threshold of 5, and CLUSTER_PATTERN appears.
        log.logTransaction(steve, TransactionType.PICKUP, "c4", diamond, "GROUND", "INVENTORY");
        assertEquals(Set.of(CROSS_VALIDATION_FAILED, CLUSTER_PATTERN), flags(), "more than 5 alike items within 3 s");
    }

    /** A fresh check of Steve's "x": reloadConfig empties the result cache and the acquisition rate trackers. */
    private Set<DetectionFlag> flags() {
        engine.reloadConfig();
        return engine.checkItem(steve, diamond, "x").getFlags();
    }

    /**
     * Tracks the same ID for both Steve and Alex and returns the item, so it can be passed on to
     * checkItem.
     */
    private ItemStack heldByBoth(ItemStack item, String id) {
        tracker.trackItem(item, steve, id);
        tracker.trackItem(item, alex, id);
        return item;
    }

    /**
     * Stores a record for the ID with Steve as owner, created and seen now, and with the given
     * legitimate flag.
     */
    private void saveRecord(String id, boolean legitimate) {
        long now = System.currentTimeMillis();
        test.plugin.getDataStorage().saveItemRecord(id,
                new DataStorage.ItemRecord("DIAMOND", "", now, now, steve.getUniqueId(), "MINED", legitimate, 0));
    }

    /**
     * Fails, naming the ID, unless Steve's check of the item is safe and carries no flags at all.
     */
    private void assertPasses(ItemStack item, String id) {
        DetectionResult result = engine.checkItem(steve, item, id);
        assertTrue(result.isSafe(), id);
        assertEquals(Set.of(), result.getFlags(), id);
    }
}
