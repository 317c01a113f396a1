/*
 * Checks ChunkTracker's view of one chunk holding a single tracked drop of 64 diamonds. The chunk
 * is analysed several times, and the test expects no flags and no high drop rate.
 */
package IC.itemCheck.detection;

import IC.itemCheck.TestServer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ChunkTrackerTest {

    @TempDir
    Path folder;

    @Test
    void dropsStillLyingInTheChunkAreCountedOnceAndADropIsNoHighRate() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            Location spot = steve.getLocation();
            ChunkTracker tracker = new ChunkTracker();

            // 64 diamonds dropped and tracked, still on the ground: under the limit of 98 diamonds a chunk
            ItemStack diamonds = new ItemStack(Material.DIAMOND, 64);
            // The stack is tracked for Steve at his location before it is dropped into the world
            // at the same spot.
            tracker.trackItemInChunk(diamonds, spot, steve);
            test.server.getWorld().dropItem(spot, diamonds);

            // Three analyses in a row must each find no flags, so the same drop is not added up
            // again on each look.
            for (int i = 0; i < 3; i++) {
                assertEquals(0, tracker.analyzeChunk(spot.getChunk()).getFlags().size(), "analysis " + i);
            }

            // one drop a few milliseconds ago is no high drop rate
            Thread.sleep(5);
            // After a 5 ms pause, one tracked drop still gives neither a high drop rate nor an
            // unsafe result.
            ChunkTracker.ChunkAnalysisResult result = tracker.analyzeChunk(spot.getChunk());
            assertFalse(result.isHighDropRate());
            assertTrue(result.isSafe());
        }
    }
}
