/*
 * Keeps one stored inventory state per player and a bounded history of changes between successive
 * states. captureSnapshot replaces the stored state; compareWithLastSnapshot builds a fresh state
 * from the live inventory, diffs it against the stored one, appends to the history only when
 * per-kind item totals changed, and then stores the fresh state. detectRollback checks whether the
 * live inventory resembles an older history entry. Item kinds are compared by ItemStack equality
 * with amounts set aside, and slot contents are compared separately.
 */
package IC.itemCheck.detection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Takes and compares inventory snapshots for change detection
 */
public class InventorySnapshot {
    
    // Snapshot storage
    private final Map<UUID, PlayerInventoryState> snapshots = new ConcurrentHashMap<>();
    /**
     * Per-player list, oldest first, capped at maxHistorySize by recordChange.
     */
    private final Map<UUID, List<InventoryChange>> changeHistory = new ConcurrentHashMap<>();
    /**
     * A value of 0 leaves every history empty, since each added entry is removed at once.
     */
    private final int maxHistorySize;
    
    public InventorySnapshot(int maxHistorySize) {
        this.maxHistorySize = maxHistorySize;
    }
    
    /**
     * Complete inventory state at a point in time
     */
    public static class PlayerInventoryState {
        private final UUID playerId;
        private final long timestamp;
        /**
         * Copies of each non-air stack keyed by slot index; empty slots are absent rather than
         * mapped to null.
         */
        private final Map<Integer, ItemStack> items;
        /**
         * Sum of stack amounts, not the number of occupied slots.
         */
        private final int totalItems;
        private final String hash;
        
        public PlayerInventoryState(Player player) {
            this.playerId = player.getUniqueId();
            this.timestamp = System.currentTimeMillis();
            this.items = new HashMap<>();
            
            PlayerInventory inv = player.getInventory();
            int count = 0;
            
            for (int i = 0; i < inv.getSize(); i++) {
                ItemStack item = inv.getItem(i);
                if (item != null && !item.getType().isAir()) {
                    items.put(i, item.clone());
                    count += item.getAmount();
                }
            }
            
            this.totalItems = count;
            this.hash = generateHash();
        }
        
        /**
         * Sums amounts per type plus whether the stack has meta, in sorted key order, then
         * hex-encodes the string's hashCode. Slot positions and meta contents don't affect it, so
         * rearranged inventories hash alike, and as a 32-bit value distinct contents can collide.
         */
        private String generateHash() {
            TreeMap<String, Integer> sorted = new TreeMap<>();
            
            for (ItemStack item : items.values()) {
                String key = item.getType().name() + ":" + item.hasItemMeta();
                sorted.merge(key, item.getAmount(), Integer::sum);
            }
            
            return Integer.toHexString(sorted.toString().hashCode());
        }
        
        /**
         * Rejects at once when totals differ by more than 5; otherwise checks only this state's
         * occupied slots against the same slot in other, using isSimilar so amounts are ignored.
         * Example: 10 occupied slots with 9 matches give 0.9 and pass; 8 give exactly 0.8 and
         * fail. An empty state is never similar.
         */
        public boolean isSimilarTo(PlayerInventoryState other) {
            if (Math.abs(this.totalItems - other.totalItems) > 5) {
                return false;
            }
            
            int matches = 0;
            int total = 0;
            
            for (Map.Entry<Integer, ItemStack> entry : items.entrySet()) {
                ItemStack otherItem = other.items.get(entry.getKey());
                if (otherItem != null && otherItem.isSimilar(entry.getValue())) {
                    matches++;
                }
                total++;
            }
            
            return total > 0 && (double) matches / total > 0.8;
        }
        
        // Getters
        public UUID getPlayerId() { return playerId; }
        public long getTimestamp() { return timestamp; }
        /**
         * A fresh map each call; the ItemStacks inside are the stored ones.
         */
        public Map<Integer, ItemStack> getItems() { return new HashMap<>(items); }
        public int getTotalItems() { return totalItems; }
        public String getHash() { return hash; }
    }
    
    /**
     * Comparison between two states
     */
    public static class InventoryComparison {
        private final PlayerInventoryState before;
        private final PlayerInventoryState after;
        /**
         * Keyed by a one-item copy of the stack, so stacks of the same kind across slots share one
         * count.
         */
        private final Map<ItemStack, Integer> addedItems;
        private final Map<ItemStack, Integer> removedItems;
        private final Map<Integer, SlotChange> slotChanges;
        
        public InventoryComparison(PlayerInventoryState before, PlayerInventoryState after) {
            this.before = before;
            this.after = after;
            this.addedItems = new HashMap<>();
            this.removedItems = new HashMap<>();
            this.slotChanges = new HashMap<>();
            
            analyze();
        }
        
        /**
         * Added and removed come from per-kind totals, so moving a stack between slots changes
         * neither and shows only in slotChanges. Example: 10 diamonds before and 7 after records 3
         * removed.
         */
        private void analyze() {
            // Compare items
            Map<ItemStack, Integer> beforeCounts = countItems(before.getItems());
            Map<ItemStack, Integer> afterCounts = countItems(after.getItems());
            
            // Find removed items
            for (Map.Entry<ItemStack, Integer> entry : beforeCounts.entrySet()) {
                ItemStack item = entry.getKey();
                int beforeCount = entry.getValue();
                int afterCount = afterCounts.getOrDefault(item, 0);
                
                if (afterCount < beforeCount) {
                    removedItems.put(item, beforeCount - afterCount);
                }
            }
            
            // Find added items
            for (Map.Entry<ItemStack, Integer> entry : afterCounts.entrySet()) {
                ItemStack item = entry.getKey();
                int afterCount = entry.getValue();
                int beforeCount = beforeCounts.getOrDefault(item, 0);
                
                if (afterCount > beforeCount) {
                    addedItems.put(item, afterCount - beforeCount);
                }
            }
            
            // Compare slots
            for (int slot = 0; slot < 41; slot++) { // Player inventory has 41 slots
                ItemStack beforeItem = before.getItems().get(slot);
                ItemStack afterItem = after.getItems().get(slot);
                
                if (!Objects.equals(beforeItem, afterItem)) {
                    slotChanges.put(slot, new SlotChange(slot, beforeItem, afterItem));
                }
            }
        }
        
        private Map<ItemStack, Integer> countItems(Map<Integer, ItemStack> items) {
            Map<ItemStack, Integer> counts = new HashMap<>();
            
            for (ItemStack item : items.values()) {
                // Cloning before setAmount(1) keeps the state's stored stack at its real amount.
                ItemStack key = item.clone();
                key.setAmount(1);
                counts.merge(key, item.getAmount(), Integer::sum);
            }
            
            return counts;
        }
        
        /**
         * Looks only at per-kind totals; a pure rearrangement returns false even when slotChanges
         * is not empty.
         */
        public boolean hasChanges() {
            return !addedItems.isEmpty() || !removedItems.isEmpty();
        }
        
        /**
         * Example: 3 diamonds added and 2 iron ingots removed give +1; kinds can cancel, so 0 does
         * not mean nothing changed.
         */
        public int getNetItemChange() {
            int added = addedItems.values().stream().mapToInt(Integer::intValue).sum();
            int removed = removedItems.values().stream().mapToInt(Integer::intValue).sum();
            return added - removed;
        }
        
        // Getters
        public PlayerInventoryState getBefore() { return before; }
        public PlayerInventoryState getAfter() { return after; }
        public Map<ItemStack, Integer> getAddedItems() { return new HashMap<>(addedItems); }
        public Map<ItemStack, Integer> getRemovedItems() { return new HashMap<>(removedItems); }
        public Map<Integer, SlotChange> getSlotChanges() { return new HashMap<>(slotChanges); }
    }
    
    /**
     * Individual slot change
     */
    public static class SlotChange {
        private final int slot;
        private final ItemStack before;
        private final ItemStack after;
        
        public SlotChange(int slot, ItemStack before, ItemStack after) {
            this.slot = slot;
            this.before = before != null ? before.clone() : null;
            this.after = after != null ? after.clone() : null;
        }
        
        public int getSlot() { return slot; }
        public ItemStack getBefore() { return before; }
        public ItemStack getAfter() { return after; }
    }
    
    /**
     * Inventory change event
     */
    public static class InventoryChange {
        private final long timestamp;
        private final PlayerInventoryState state;
        private final int netChange;
        
        public InventoryChange(InventoryComparison comparison) {
            this.timestamp = System.currentTimeMillis();
            // Keeps the after-state, which detectRollback later compares against the live
            // inventory.
            this.state = comparison.getAfter();
            this.netChange = comparison.getNetItemChange();
        }
        
        public long getTimestamp() { return timestamp; }
        public PlayerInventoryState getState() { return state; }
        public int getNetChange() { return netChange; }
    }
    
    /**
     * Take snapshot of player's current inventory
     */
    public PlayerInventoryState captureSnapshot(Player player) {
        PlayerInventoryState state = new PlayerInventoryState(player);
        // Replaces any earlier stored state for the player; the history is left as it is.
        snapshots.put(player.getUniqueId(), state);
        return state;
    }
    
    /**
     * Compare current inventory with last snapshot
     */
    public InventoryComparison compareWithLastSnapshot(Player player) {
        PlayerInventoryState current = new PlayerInventoryState(player);
        PlayerInventoryState previous = snapshots.get(player.getUniqueId());
        
        // The first call for a player stores the state and returns null, so callers must handle
        // null.
        if (previous == null) {
            // First snapshot
            snapshots.put(player.getUniqueId(), current);
            return null;
        }
        
        InventoryComparison comparison = new InventoryComparison(previous, current);
        
        if (comparison.hasChanges()) {
            // Record change in history
            recordChange(player.getUniqueId(), comparison);
        }
        
        // Update snapshot
        snapshots.put(player.getUniqueId(), current);
        
        return comparison;
    }
    
    /**
     * Record inventory change in history
     */
    private void recordChange(UUID playerId, InventoryComparison comparison) {
        List<InventoryChange> history = changeHistory.computeIfAbsent(playerId, 
            k -> new ArrayList<>());
        
        InventoryChange change = new InventoryChange(comparison);
        history.add(change);
        
        // Limit history size
        if (history.size() > maxHistorySize) {
            // One removal per add keeps the list at maxHistorySize, dropping the oldest entry.
            history.remove(0);
        }
    }
    
    /**
     * Detect rollback attempts
     */
    public boolean detectRollback(Player player) {
        List<InventoryChange> history = changeHistory.get(player.getUniqueId());
        
        if (history == null || history.size() < 3) {
            return false;
        }
        
        // Check if current state matches a previous state
        PlayerInventoryState current = new PlayerInventoryState(player);
        
        // Skips the two newest entries and scans older ones newest first, hence the minimum of
        // three. The history state is the receiver of isSimilarTo, so its occupied slots set the
        // match ratio.
        for (int i = history.size() - 3; i >= 0; i--) {
            if (history.get(i).getState().isSimilarTo(current)) {
                return true; // Potential rollback detected
            }
        }
        
        return false;
    }
    
    /**
     * Get player's change history
     */
    public List<InventoryChange> getPlayerHistory(UUID playerId) {
        // Returns the stored list itself when present, so changes made by callers alter the
        // history; an unknown player gets a new empty list that is not stored.
        return changeHistory.getOrDefault(playerId, new ArrayList<>());
    }
    
    /**
     * Clear player data
     */
    public void clearPlayerData(UUID playerId) {
        // With both removed, the next compareWithLastSnapshot for this player acts as a first call
        // and returns null.
        snapshots.remove(playerId);
        changeHistory.remove(playerId);
    }
}
