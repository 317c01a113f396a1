/*
 * Immutable record of one item movement by a player. The constructor snapshots the player's id and
 * name, a clone of the stack, its amount and the current time, and every field is then only read
 * through the getters or the formatted toString.
 */
package IC.itemCheck.transaction;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class Transaction {
    private final UUID transactionId;
    private final UUID playerId;
    private final String playerName;
    private final TransactionType type;
    private final String itemId;
    private final ItemStack itemStack;
    private final long timestamp;
    private final String source;
    private final String destination;
    private final int amount;

    public enum TransactionType {
        PICKUP,
        DROP,
        CRAFT,
        TRADE,
        CHEST_DEPOSIT,
        CHEST_WITHDRAW,
        HOPPER_TRANSFER,
        INVENTORY_MOVE,
        ANVIL_RENAME,
        ENCHANT,
        UNKNOWN
    }

    public Transaction(Player player, TransactionType type, String itemId, ItemStack itemStack,
                       String source, String destination) {
        // Each record gets a fresh random id, so two otherwise identical movements stay distinct
        // entries.
        this.transactionId = UUID.randomUUID();
        this.playerId = player.getUniqueId();
        this.playerName = player.getName();
        this.type = type;
        this.itemId = itemId;
        // Cloning keeps later changes to the caller's stack from altering the recorded snapshot,
        // and amount is read from the same stack in the same call, so it matches the clone.
        this.itemStack = itemStack.clone();
        this.timestamp = System.currentTimeMillis();
        this.source = source;
        this.destination = destination;
        this.amount = itemStack.getAmount();
    }

    public UUID getTransactionId() { return transactionId; }
    public UUID getPlayerId() { return playerId; }
    public String getPlayerName() { return playerName; }
    public TransactionType getType() { return type; }
    public String getItemId() { return itemId; }
    /**
     * Returns the stored clone itself, so a caller that modifies it changes this record's
     * snapshot.
     */
    public ItemStack getItemStack() { return itemStack; }
    public long getTimestamp() { return timestamp; }
    public String getSource() { return source; }
    public String getDestination() { return destination; }
    public int getAmount() { return amount; }

    @Override
    public String toString() {
        // Example output: "[name] DROP: DIAMOND x3 (src -> dst) [ID: id]", with the material taken
        // from the cloned stack.
        return String.format("[%s] %s: %s x%d (%s -> %s) [ID: %s]",
                playerName, type, itemStack.getType(), amount, source, destination, itemId);
    }
}
