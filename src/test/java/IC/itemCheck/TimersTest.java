/*
 * Drives the plugin's timed tasks by ticking the server by hand. With save-interval 5 and
 * cleanup-interval 6, the autosave and cleanup messages must appear at their ticks and not before.
 * A snapshot compare must also catch a 128-item jump. A second test shows flagged items send a
 * particle to the scanned player, and none once particle effects are off. printed polls the output
 * because async tasks may print after tick returns.
 */
package IC.itemCheck;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimersTest {

    @TempDir
    Path folder;

    /** Async tasks run on the scheduler's pool: wait a little for what they print. */
    private static boolean printed(TestServer test, String text) throws InterruptedException {
        // Up to 50 waits of 20 ms, about 1 s, before giving its answer.
        for (int i = 0; i < 50 && !test.output().contains(text); i++) {
            Thread.sleep(20);
        }
        return test.output().contains(text);
    }

    @Test
    void cleanupAutosaveAndSnapshotCompareRunOnTheirTimers() throws Exception {
        // At 20 ticks per second the intervals are 100 and 120 ticks, so the messages are looked
        // for just after ticks 100 and 120.
        try (TestServer test = TestServer.start(folder, "debug-mode", true, "save-interval", 5, "performance.cleanup-interval", 6)) {
            StandInPlayer steve = test.join("Steve"); // tick 61: the first snapshot was taken at tick 40
            test.console("give Steve COBBLESTONE 128");
            test.server.tick(20); // the compare at tick 80 sees 128 more items
            assertTrue(test.output().contains("Large inventory change detected for Steve"));
            // The compare also leaves a history entry for Steve.
            assertFalse(test.plugin.getInventorySnapshot().getPlayerHistory(steve.getUniqueId()).isEmpty());

            // Not yet printed at tick 81, before the 5 s mark.
            assertFalse(test.output().contains("Saving data"));
            test.server.tick(20); // tick 101
            assertTrue(printed(test, "Saving data..."), "autosave every 5 s");
            assertFalse(test.output().contains("Cleaned up expired data"));
            test.server.tick(20); // tick 121
            assertTrue(printed(test, "Cleaned up expired data"), "cleanup every 6 s");
        }
    }

    @Test
    void flaggedItemsShowParticlesWhenEnabled() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            StandInPlayer bob = test.join("Bob");
            // One fixed ID, so both elytras carry the same one.
            String id = "0b6f6a39-0000-4000-8000-000000000001";
            for (StandInPlayer player : new StandInPlayer[] {bob, steve}) {
                // the same tagged elytra, without an item record, tracked with both players; their join grace is over
                ItemStack elytra = new ItemStack(Material.ELYTRA);
                test.plugin.getItemIDManager().setItemId(elytra, id);
                player.getInventory().addItem(elytra);
                test.plugin.getItemTracker().trackItem(elytra, player, id);
                test.plugin.getDataStorage().getPlayerData(player.getUniqueId()).setGraceEndTime(0);
            }
            // Two holders of one ID make Steve's elytra suspicious, and the server logs the
            // particle sent to him.
            assertTrue(test.console("antidupe scan Steve").contains("[particle to Steve] 15 SOUL_FIRE_FLAME"));

            test.plugin.getParticleEffectsManager().setEnabled(false); // the settings GUI's toggle
            String again = test.console("antidupe scan Steve");
            // Detection is unchanged; only the particle is gone.
            assertTrue(again.contains("[DETECTED]"));
            assertFalse(again.contains("[particle"));
        }
    }
}
