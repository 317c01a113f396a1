package IC.itemCheck.listeners;

import IC.itemCheck.TestServer;
import IC.itemCheck.transaction.Transaction;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeathTrackingListenerTest {

    @TempDir
    Path folder;

    /** A death as the server fires it: the inventory is the drops unless inventory is kept; then they fall. */
    private static void die(TestServer test, StandInPlayer player, boolean keepInventory) {
        List<ItemStack> drops = new ArrayList<>();
        if (!keepInventory) {
            Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).forEach(drops::add);
        }
        PlayerDeathEvent event = new PlayerDeathEvent(player, drops, 0, player.getName() + " died");
        event.setKeepInventory(keepInventory);
        test.server.getPluginManager().callEvent(event);
        if (!event.getKeepInventory()) {
            player.getInventory().clear();
        }
        event.getDrops().forEach(drop -> test.server.getWorld().dropItemNaturally(player.getLocation(), drop));
    }

    @Test
    void deathsAreLoggedRepeatedDeathsReportedAndRespawnGivesGrace() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer staff = test.join("Alex");
            staff.grantPermission("itemcheck.notify");
            StandInPlayer steve = test.server.join("Steve");
            test.console("give Steve DIAMOND 3");
            test.server.tick(61); // the join's ID assignment
            List<String> ids = test.plugin.getItemIDManager().getStackedIds(steve.getInventory().getItem(0));
            assertEquals(3, ids.size());

            die(test, steve, false);
            List<Transaction> logged = test.plugin.getTransactionLogger().getTransactionsByType(Transaction.TransactionType.DROP);
            assertEquals(Set.copyOf(ids), logged.stream().filter(t -> "DEATH".equals(t.getSource())).map(Transaction::getItemId).collect(Collectors.toSet()),
                    "each ID of the dropped stack is logged");
            assertEquals(1, test.server.getWorld().getEntitiesByClass(Item.class).size());

            assertFalse(staff.getMessages().stream().anyMatch(m -> m.contains("DETECTION")));
            for (int i = 0; i < 5; i++) {
                die(test, steve, true);
            }
            assertTrue(staff.getMessages().stream().anyMatch(m -> m.contains("DETECTION")), "six deaths in a row are reported");
            assertTrue(staff.getMessages().contains("§c[*] §fPlayer: §cSteve"));

            test.plugin.getDataStorage().getPlayerData(steve.getUniqueId()).setGraceEndTime(0); // the join's grace is over
            test.server.getPluginManager().callEvent(new PlayerRespawnEvent(steve, test.server.getWorld().getSpawnLocation(), false));
            assertTrue(test.plugin.getDataStorage().getPlayerData(steve.getUniqueId()).isInGracePeriod());
        }
    }
}
