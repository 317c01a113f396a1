/*
 * Checks InventorySnapshot by changing Steve's inventory step by step and comparing it with the
 * last snapshot each time. The diamonds come back at the end, and the test expects a rollback.
 */
package IC.itemCheck.detection;

import IC.itemCheck.TestServer;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class InventorySnapshotTest {

    @TempDir
    Path folder;

    @Test
    void aReturnToAStateAtLeastThreeChangesBackIsARollback() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve");
            PlayerInventory inventory = steve.getInventory();
            InventorySnapshot snapshots = new InventorySnapshot(10);
            // No earlier snapshot exists, so the first call returns null.
            assertNull(snapshots.compareWithLastSnapshot(steve), "the first look only takes a snapshot");

            inventory.setItem(0, new ItemStack(Material.DIAMOND, 10));
            // Ten diamonds added since the last snapshot give a net change of +10. An immediate
            // second compare finds no change.
            assertEquals(10, snapshots.compareWithLastSnapshot(steve).getNetItemChange());
            assertFalse(snapshots.compareWithLastSnapshot(steve).hasChanges());
            inventory.setItem(0, null);
            inventory.setItem(1, new ItemStack(Material.EMERALD, 10));
            snapshots.compareWithLastSnapshot(steve);
            // The compare that found no change added no entry to Steve's history.
            assertEquals(2, snapshots.getPlayerHistory(steve.getUniqueId()).size(), "only changes are kept");

            inventory.setItem(1, null);
            inventory.setItem(2, new ItemStack(Material.GOLD_INGOT, 10));
            snapshots.compareWithLastSnapshot(steve);
            // The gold ingots match the earlier item count but not the earlier items, so this is
            // no rollback.
            assertFalse(snapshots.detectRollback(steve), "as many items as three changes back, but other ones");

            inventory.setItem(2, null);
            inventory.setItem(0, new ItemStack(Material.DIAMOND, 10));
            // detectRollback reads the live inventory, which now holds the 10 diamonds from an
            // earlier state. No compare call is needed first.
            assertTrue(snapshots.detectRollback(steve));
        }
    }
}
