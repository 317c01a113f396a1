/*
 * Keeps an in-memory log of item transactions in three views: a newest-first deque capped at
 * maxHistorySize, plus per-player and per-item lists that index the same Transaction objects.
 * logTransaction adds each entry to all three. When the cap is exceeded, it evicts the oldest
 * entry from the deque and from both indexes. clearPlayerTransactions and clearAllTransactions
 * remove entries from the same three places. Queries read either the deque (recent entries, or
 * entries by type) or the indexes (by player, by item, loss matching and per-player counts within
 * a time window).
 */
package IC.itemCheck.transaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class TransactionLogger {
    private final Deque<Transaction> transactionHistory;
    private final Map<UUID, List<Transaction>> playerTransactions;
    private final Map<String, List<Transaction>> itemTransactions;
    private final int maxHistorySize;

    public TransactionLogger(int maxHistorySize) {
        this.transactionHistory = new ConcurrentLinkedDeque<>();
        this.playerTransactions = new ConcurrentHashMap<>();
        this.itemTransactions = new ConcurrentHashMap<>();
        this.maxHistorySize = maxHistorySize;
    }

    public void logTransaction(Player player, Transaction.TransactionType type,
                               String itemId, ItemStack itemStack, String source, String destination) {

        Transaction transaction = new Transaction(player, type, itemId, itemStack, source, destination);

        // New entries go to the front, so the tail holds the oldest entry and the limit in
        // getRecentTransactions keeps the newest. With maxHistorySize 2, a third call raises the
        // size to 3 and evicts the first-logged entry.
        transactionHistory.addFirst(transaction);
        if (transactionHistory.size() > maxHistorySize) {
            Transaction oldest = transactionHistory.removeLast();
            cleanupOldTransaction(oldest);
        }

        playerTransactions.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(transaction);
        itemTransactions.computeIfAbsent(itemId, k -> new ArrayList<>()).add(transaction);
    }

    /**
     * Transaction does not override equals, so these removals match the exact object by identity.
     * Emptied lists are dropped, so the maps only keep keys with at least one entry.
     */
    private void cleanupOldTransaction(Transaction transaction) {
        List<Transaction> playerTxns = playerTransactions.get(transaction.getPlayerId());
        if (playerTxns != null) {
            playerTxns.remove(transaction);
            if (playerTxns.isEmpty()) {
                playerTransactions.remove(transaction.getPlayerId());
            }
        }

        List<Transaction> itemTxns = itemTransactions.get(transaction.getItemId());
        if (itemTxns != null) {
            itemTxns.remove(transaction);
            if (itemTxns.isEmpty()) {
                itemTransactions.remove(transaction.getItemId());
            }
        }
    }

    /**
     * Returns the index's own list rather than a copy, or an immutable empty list when the player
     * has no entries.
     */
    public List<Transaction> getPlayerTransactions(UUID playerId) {
        return playerTransactions.getOrDefault(playerId, Collections.emptyList());
    }

    public List<Transaction> getItemTransactions(String itemId) {
        return itemTransactions.getOrDefault(itemId, Collections.emptyList());
    }

    public List<Transaction> getRecentTransactions(int limit) {
        return transactionHistory.stream()
                .limit(limit)
                .collect(Collectors.toList());
    }

    public List<Transaction> getTransactionsByType(Transaction.TransactionType type) {
        return transactionHistory.stream()
                .filter(t -> t.getType() == type)
                .collect(Collectors.toList());
    }

    /**
     * Reports whether a different player logged a DROP, CHEST_WITHDRAW or INVENTORY_MOVE for this
     * item id within timeWindow milliseconds of now; the gaining player's own entries are skipped.
     * Example: a drop by another player 3000 ms ago, checked with a 5000 ms window, returns true.
     */
    public boolean hasCorrespondingLoss(String itemId, UUID gainPlayer, long timeWindow) {
        List<Transaction> itemTxns = itemTransactions.get(itemId);
        if (itemTxns == null || itemTxns.isEmpty()) {
            return false;
        }

        long currentTime = System.currentTimeMillis();

        for (Transaction txn : itemTxns) {
            if (txn.getPlayerId().equals(gainPlayer)) {
                continue;
            }

            if (txn.getType() == Transaction.TransactionType.DROP ||
                    txn.getType() == Transaction.TransactionType.CHEST_WITHDRAW ||
                    txn.getType() == Transaction.TransactionType.INVENTORY_MOVE) {

                if (Math.abs(currentTime - txn.getTimestamp()) <= timeWindow) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Sums amounts per player across all transaction types for this item whose timestamp lies
     * within timeWindow ms of now. An unknown item id yields an empty mutable map.
     */
    public Map<UUID, Integer> getPlayerItemCounts(String itemId, long timeWindow) {
        Map<UUID, Integer> counts = new HashMap<>();
        List<Transaction> itemTxns = itemTransactions.get(itemId);

        if (itemTxns == null) {
            return counts;
        }

        long currentTime = System.currentTimeMillis();

        for (Transaction txn : itemTxns) {
            if (Math.abs(currentTime - txn.getTimestamp()) <= timeWindow) {
                counts.merge(txn.getPlayerId(), txn.getAmount(), Integer::sum);
            }
        }

        return counts;
    }

    /**
     * Removes the player's index entry first. It then deletes each of that player's entries from
     * the deque and from the item index, and drops any item key whose list becomes empty.
     */
    public void clearPlayerTransactions(UUID playerId) {
        List<Transaction> txns = playerTransactions.remove(playerId);
        if (txns != null) {
            for (Transaction txn : txns) {
                transactionHistory.remove(txn);

                List<Transaction> itemTxns = itemTransactions.get(txn.getItemId());
                if (itemTxns != null) {
                    itemTxns.remove(txn);
                    if (itemTxns.isEmpty()) {
                        itemTransactions.remove(txn.getItemId());
                    }
                }
            }
        }
    }

    public void clearAllTransactions() {
        transactionHistory.clear();
        playerTransactions.clear();
        itemTransactions.clear();
    }

    /**
     * Counts only the capped deque, not the per-player or per-item indexes.
     */
    public int getTotalTransactions() {
        return transactionHistory.size();
    }
}
