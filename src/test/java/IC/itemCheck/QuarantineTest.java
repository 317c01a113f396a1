/*
 * Runs the quarantine flow end to end. A player's items get IDs and are tagged by a scan, then
 * copies carrying the same IDs turn up with two other players. Scans of those players quarantine
 * the copies, up to a cap of 3 per player. Staff then destroy one held item and restore another,
 * which is refused while the owner is offline. They restore the rest into a full inventory, and
 * finally time passes so every remaining hold goes back to its holder. steveWithTaggedItems must
 * run before dupe, because dupe clones Steve's first slots only after they carry IDs.
 */
package IC.itemCheck;

import IC.itemCheck.quarantine.QuarantineManager;
import IC.itemCheck.quarantine.QuarantinedItem;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class QuarantineTest {

    @TempDir
    Path folder;

    /** Steve gets two of each material; at his next join the plugin gives the stacks IDs, and a scan tags them. */
    static StandInPlayer steveWithTaggedItems(TestServer test, String... materials) {
        // Items given in this first session get no ID yet; the rejoin below is what runs the ID
        // task on them.
        test.join("Steve");
        for (String material : materials) {
            test.console("give Steve " + material + " 2");
        }
        test.console("quit Steve");
        StandInPlayer steve = test.join("Steve");
        test.console("antidupe scan Steve");
        return steve;
    }

    /** Copies of Steve's first stacks, IDs and all, turn up with the holder (what a dupe leaves); past its 30 s join grace
     *  it moves each copy (picks it up and puts it back), and the plugin tracks it. */
    static void dupe(TestServer test, StandInPlayer steve, StandInPlayer holder, int stacks) {
        // A grace end of 0 lies in the past, so the holder's moves are judged as if the 30 s had
        // passed.
        test.plugin.getDataStorage().getPlayerData(holder.getUniqueId()).setGraceEndTime(0);
        for (int slot = 0; slot < stacks; slot++) {
            // The clone copies the stack's data, ID included; the holder starts empty, so copy n
            // lands in the holder's slot n.
            holder.getInventory().addItem(steve.getInventory().getItem(slot).clone());
            // In the player's own inventory view, raw slots 36 to 44 are hotbar slots 0 to 8. Two
            // clicks pick the stack up and put it back in the same place.
            test.console("click " + holder.getName() + " " + (36 + slot));
            test.console("click " + holder.getName() + " " + (36 + slot));
        }
    }

    /**
     * Empty slots come back as null and are skipped; amounts of all diamond stacks are summed.
     */
    static int diamonds(StandInPlayer player) {
        return Arrays.stream(player.getInventory().getContents())
                .filter(item -> item != null && item.getType() == Material.DIAMOND).mapToInt(ItemStack::getAmount).sum();
    }

    @Test
    void scanQuarantinesDuplicatesThenStaffDestroyRestoreOrTheyAreReleased() throws Exception {
        // A cap of 3 is what leaves Alex's fourth copy with him. An auto-release of 0 hours makes
        // every hold due at once, which the last part of the test relies on.
        try (TestServer test = TestServer.start(folder, "quarantine.auto-quarantine-suspicious", true,
                "quarantine.max-items-per-player", 3, "quarantine.auto-release-hours", 0)) {
            StandInPlayer admin = test.join("Admin");
            admin.setOp(true);
            StandInPlayer steve = steveWithTaggedItems(test, "DIAMOND", "EMERALD", "NETHERITE_INGOT", "NETHER_STAR");
            StandInPlayer alex = test.join("Alex");
            StandInPlayer bob = test.join("Bob");
            // Alex gets copies of all four of Steve's stacks, and Bob gets only the diamonds.
            dupe(test, steve, alex, 4);
            dupe(test, steve, bob, 1);
            // A second copy of Bob's diamond stack carries the same ID. With two stacks of 2 he
            // holds 4; one stack is held, which leaves the 2 counted below.
            bob.getInventory().setItem(1, bob.getInventory().getItem(0).clone());
            test.console("antidupe scan Alex");
            test.console("antidupe scan Bob");

            QuarantineManager quarantine = test.plugin.getQuarantineManager();
            UUID alexId = alex.getUniqueId();
            UUID adminId = admin.getUniqueId();
            List<QuarantinedItem> held = quarantine.getQuarantinedItems(alexId);
            // Held items follow scan order, which here is Steve's slots 0 to 2.
            assertEquals(List.of(Material.DIAMOND, Material.EMERALD, Material.NETHERITE_INGOT),
                    held.stream().map(item -> item.getItem().getType()).toList());
            assertEquals(Material.NETHER_STAR, alex.getInventory().getItem(3).getType(), "over the cap of 3: left with Alex");
            assertEquals(1, quarantine.getQuarantinedItems(bob.getUniqueId()).size());
            assertEquals(2, diamonds(bob), "one of Bob's two like stacks held, the other left with him");
            assertTrue(alex.getMessages().contains("§c§lItem Quarantined §7» §fYour item has been held for review"));
            assertTrue(admin.getMessages().stream().anyMatch(m -> m.startsWith("§6§l[QUARANTINE] §eAlex's §fDIAMOND")));

            // Index 1 is the emerald; its owner is told it was removed.
            quarantine.destroyItem(alexId, held.get(1).getItemId(), adminId);
            assertTrue(alex.getMessages().contains("§c§lNotice §7» §fA quarantined item has been permanently removed by staff"));

            String diamondId = held.get(0).getItemId();
            test.console("quit Alex");
            // Restoring needs the owner online; the result carries the reason as its message.
            assertEquals("Player is offline", quarantine.restoreItem(alexId, diamondId, adminId).getMessage());
            test.join("Alex");
            assertTrue(quarantine.restoreItem(alexId, diamondId, adminId).isSuccess());
            // The restored stack lands in Alex's slot 0 and keeps its ID.
            assertEquals(diamondId, test.plugin.getItemIDManager().getItemId(alex.getInventory().getItem(0)));
            assertEquals(List.of(held.get(2)), quarantine.getQuarantinedItems(alexId), "Alex's own copy left quarantine");
            // Restoring is per owner, so Bob's hold on the same ID is untouched.
            assertEquals(1, quarantine.getQuarantinedItems(bob.getUniqueId()).size(), "Bob's copy, same ID, still held");

            // 2304 dirt is 36 stacks of 64, which fills all 36 storage slots. The bulk restore
            // then has no room and drops the netherite as an item entity.
            test.console("give Alex DIRT 2304");
            assertTrue(quarantine.restoreAllItems(alexId, adminId).isSuccess());
            assertTrue(test.server.getWorld().getEntitiesByClass(Item.class).stream()
                    .anyMatch(item -> item.getItemStack().getType() == Material.NETHERITE_INGOT), "dropped: inventory full");
            // Only the netherite was still held for Alex, hence 1 item.
            assertTrue(admin.getMessages().contains("§a§lBulk Restoration §7» §fRestored 1 items to Alex"));

            // 36000 ticks is 30 minutes at 20 ticks per second. The loop then waits up to 5 s (50
            // waits of 100 ms) for the summary to empty.
            test.server.tick(36000);
            for (int i = 0; i < 50 && !quarantine.getQuarantineSummary().isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertTrue(quarantine.getQuarantineSummary().isEmpty(), "released after auto-release-hours (0 here)");
            // Bob's released stack of 2 joins the 2 he kept.
            assertEquals(4, diamonds(bob), "Bob's held stack given back to him");
        }
    }
}
