/*
 * Tests TransactionLogger on its own, built with a capacity and fed through a helper that logs a
 * diamond with fixed FROM and TO values; the server only supplies the players. One test checks
 * lookups by player, by item and by recency, and that passing the capacity removes the oldest
 * entry from every index. The other checks which logged transactions count as a loss matching
 * another player's gain.
 */
package IC.itemCheck.transaction;

import IC.itemCheck.TestServer;
import IC.itemCheck.transaction.Transaction.TransactionType;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class TransactionLoggerTest {

    @TempDir
    Path folder;

    @Test
    void transactionsAreFoundByPlayerAndItemNewestFirstAndTheOldestLeavesEveryIndex() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve");
            Player alex = test.join("Alex");
            // The capacity is 3, so the fourth entry below pushes out the first one, Steve's
            // pickup of a.
            TransactionLogger log = new TransactionLogger(3);
            log(log, steve, TransactionType.PICKUP, "a");
            log(log, alex, TransactionType.PICKUP, "b");
            log(log, steve, TransactionType.DROP, "a");

            assertEquals(List.of(TransactionType.PICKUP, TransactionType.DROP), types(log.getPlayerTransactions(steve.getUniqueId())));
            assertEquals(2, log.getItemTransactions("a").size());
            // getRecentTransactions(1) yields the last entry logged, Steve's drop.
            assertEquals(TransactionType.DROP, log.getRecentTransactions(1).get(0).getType());

            log(log, alex, TransactionType.CRAFT, "c");
            assertEquals(3, log.getTotalTransactions());
            // After the fourth entry, Steve's pickup of a is gone from his list and from a's list
            // as well, not only from the total.
            assertEquals(List.of(TransactionType.DROP), types(log.getPlayerTransactions(steve.getUniqueId())));
            assertEquals(List.of(TransactionType.DROP), types(log.getItemTransactions("a")));
        }
    }

    @Test
    void aLossIsAnotherPlayersDropOrMoveOfTheItemWithinTheWindow() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            Player steve = test.join("Steve");
            Player alex = test.join("Alex");
            UUID gainer = steve.getUniqueId();
            TransactionLogger log = new TransactionLogger(100);
            // Nothing is logged for a yet, so there is no loss.
            assertFalse(log.hasCorrespondingLoss("a", gainer, 5000));

            log(log, steve, TransactionType.DROP, "a");
            assertFalse(log.hasCorrespondingLoss("a", gainer, 5000), "one's own drop");
            log(log, alex, TransactionType.PICKUP, "a");
            assertFalse(log.hasCorrespondingLoss("a", gainer, 5000), "a pickup is no loss");
            log(log, alex, TransactionType.DROP, "a");
            // Alex is not the gainer and DROP is a loss, so this drop counts.
            assertTrue(log.hasCorrespondingLoss("a", gainer, 5000));
            log(log, alex, TransactionType.INVENTORY_MOVE, "b");
            // An INVENTORY_MOVE by another player counts as a loss too.
            assertTrue(log.hasCorrespondingLoss("b", gainer, 5000));

            // After a 5 ms sleep, a window of 1 ms leaves every entry outside it.
            Thread.sleep(5);
            assertFalse(log.hasCorrespondingLoss("a", gainer, 1), "outside the window");
        }
    }

    private static void log(TransactionLogger log, Player player, TransactionType type, String itemId) {
        log.logTransaction(player, type, itemId, new ItemStack(Material.DIAMOND), "FROM", "TO");
    }

    private static List<TransactionType> types(List<Transaction> transactions) {
        return transactions.stream().map(Transaction::getType).toList();
    }
}
