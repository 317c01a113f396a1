/*
 * Tracks each player's inventory clicks in three per-player records and turns them into a
 * pass/fail judgement with a suspicion score. recordMovement feeds every click into a
 * MovementSession (timing and slot-pattern metrics), a TransactionBuffer (counts of
 * action/item/slot keys over recent clicks) and an InventoryState (per-slot contents and change
 * times). validateMovement reads all three, adds their signals onto the session's own score, caps
 * the total at 1.0 and calls the result valid below 0.5, with determineReason naming which checks
 * fired. cleanup drops players idle for five minutes, pruning each of the three maps by its own
 * rule.
 */
package IC.itemCheck.detection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.ItemStack;

/**
 * Advanced item movement tracking system with pattern detection
 */
public class InventoryMovementTracker {
    
    // Movement tracking sessions
    private final Map<UUID, MovementSession> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID like sessions; each buffer keeps the last MAX_TRANSACTION_BUFFER
     * transactions and a count per transaction key.
     */
    private final Map<UUID, TransactionBuffer> transactionBuffers = new ConcurrentHashMap<>();
    /**
     * Per-player slot contents as reported through recordMovement, not read from the live
     * inventory.
     */
    private final Map<UUID, InventoryState> inventoryStates = new ConcurrentHashMap<>();
    
    // Configuration constants
    private static final long SESSION_TIMEOUT = TimeUnit.MINUTES.toMillis(5);
    /**
     * When the 101st transaction arrives the oldest is evicted, so hasAnomalousPattern judges at
     * most 100 entries.
     */
    private static final int MAX_TRANSACTION_BUFFER = 100;
    private static final double NORMAL_MOVEMENT_RATE = 10.0;
    
    /**
     * Movement session for tracking a player's actions
     */
    public class MovementSession {
        private final UUID playerId;
        /**
         * Holds only movements from about the last minute (trimmed on each add), while
         * totalMovements and itemsMoved keep counting for the whole session.
         */
        private final List<Movement> movements = Collections.synchronizedList(new ArrayList<>());
        /**
         * Set at construction; movementVelocity divides by the time since this point, so a
         * long-running session reports a lower rate.
         */
        private long sessionStart;
        private long lastMovement;
        private int totalMovements;
        /**
         * Cumulative amount per material across the whole session; nothing removes entries, so
         * getSuspicionScore's more-than-64 check counts everything moved since the session began.
         */
        private Map<Material, Integer> itemsMoved = new HashMap<>();
        /**
         * Mean gap in ms between consecutive retained movements; stays 0 until two movements
         * exist.
         */
        private double averageInterval;
        /**
         * Movements per second since sessionStart, counting all movements including ones already
         * trimmed from the list.
         */
        private double movementVelocity;
        
        public MovementSession(UUID playerId) {
            this.playerId = playerId;
            this.sessionStart = System.currentTimeMillis();
            this.lastMovement = sessionStart;
        }
        
        /**
         * Metrics are computed before trimming, so a movement just past the one-minute window
         * still counts toward averageInterval on this call. A movement created just before the
         * call survives the trim, so the list is not empty after an add.
         */
        public void addMovement(Movement movement) {
            movements.add(movement);
            totalMovements++;
            lastMovement = movement.timestamp;
            
            // Update item tracking
            if (movement.item != null) {
                // A null item adds nothing; the amount taken is the stack size at the time the
                // Movement was built.
                itemsMoved.merge(movement.item.getType(), movement.amount, Integer::sum);
            }
            
            // Calculate metrics
            calculateMetrics();
            
            // Keep only recent movements
            trimOldMovements();
        }
        
        private void calculateMetrics() {
            if (movements.size() < 2) return;
            
            // Calculate average interval
            List<Long> intervals = new ArrayList<>();
            for (int i = 1; i < movements.size(); i++) {
                intervals.add(movements.get(i).timestamp - movements.get(i-1).timestamp);
            }
            
            averageInterval = intervals.stream().mapToLong(Long::longValue).average().orElse(0);
            
            // Calculate movement velocity
            long timeWindow = lastMovement - sessionStart;
            // Example: totalMovements 40 with the last one 2000 ms after sessionStart gives 40 /
            // 2.0 = 20 per second; a zero window gives 0 instead of dividing by zero.
            movementVelocity = timeWindow > 0 ? 
                (double) totalMovements / (timeWindow / 1000.0) : 0;
        }
        
        private void trimOldMovements() {
            long cutoff = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1);
            movements.removeIf(m -> m.timestamp < cutoff);
        }
        
        /**
         * Fails on velocity above 30/s, on mean intervals under 50 ms after more than 50
         * movements, or when 70% or fewer of retained movements fall into distinct 10 ms buckets.
         * Example: 10 movements spread over 8 buckets give 0.8 and pass; 7 buckets give exactly
         * 0.7, which fails the strict comparison.
         */
        public boolean isNormalBehavior() {
            // Check various normal behavior indicators
            if (movementVelocity > 30) return false; // Too fast
            if (averageInterval < 50 && totalMovements > 50) return false; // Inhuman speed
            
            // Check for distribution patterns
            long uniqueTimestamps = movements.stream()
                .map(m -> m.timestamp / 10) // Group by 10ms windows
                .distinct()
                .count();
            
            double uniqueRatio = (double) uniqueTimestamps / movements.size();
            return uniqueRatio > 0.7; // At least 70% natural variation
        }
        
        /**
         * Sums fixed weights: 0.3 for velocity above 20/s, 0.2 for a mean interval under 100 ms,
         * 0.2 for each valuable material with more than 64 moved, 0.3 for a repeating slot
         * pattern. Example: velocity 25 and 70 diamonds moved give 0.5; three valuable materials
         * alone reach 0.6.
         */
        public double getSuspicionScore() {
            double score = 0;
            
            // Movement velocity factor
            if (movementVelocity > 20) score += 0.3;
            
            // Interval factor  
            if (totalMovements > 1 && averageInterval < 100) score += 0.2;
            
            // Item distribution factor
            for (Map.Entry<Material, Integer> entry : itemsMoved.entrySet()) {
                if (isValuableItem(entry.getKey()) && entry.getValue() > 64) {
                    score += 0.2;
                }
            }
            
            // Pattern detection
            if (hasRepeatingPattern()) score += 0.3;
            
            return Math.min(score, 1.0);
        }
        
        /**
         * Builds one "from-to" key per retained movement and tries block lengths 2 to 5, needing
         * at least 10 movements; items and click types play no part.
         */
        private boolean hasRepeatingPattern() {
            if (movements.size() < 10) return false;
            
            // Check for exact repeating patterns
            List<String> positions = movements.stream()
                .map(m -> m.fromSlot + "-" + m.toSlot)
                .collect(Collectors.toList());
            
            // Look for patterns of length 2-5
            for (int patternLength = 2; patternLength <= 5; patternLength++) {
                if (detectPattern(positions, patternLength)) {
                    return true;
                }
            }
            
            return false;
        }
        
        /**
         * Takes each candidate block starting at i and counts later blocks, stepping by
         * patternLength from just after it, that equal it exactly; two copies anywhere later
         * suffice, adjacent or not. Example with length 2 and keys A B A B C D A B: the block at 0
         * matches at 2 and 6, so it returns true.
         */
        private boolean detectPattern(List<String> sequence, int patternLength) {
            if (sequence.size() < patternLength * 3) return false;
            
            // Try to find repeating subsequences
            for (int i = 0; i <= sequence.size() - patternLength * 3; i++) {
                List<String> pattern = sequence.subList(i, i + patternLength);
                
                // Check if this pattern repeats
                int matches = 0;
                // j stops where a full block still fits, so subList never runs past the end.
                for (int j = i + patternLength; j <= sequence.size() - patternLength; j += patternLength) {
                    List<String> testPattern = sequence.subList(j, j + patternLength);
                    if (pattern.equals(testPattern)) {
                        matches++;
                    }
                }
                
                if (matches >= 2) return true;
            }
            
            return false;
        }
    }
    
    /**
     * Individual movement record
     */
    public class Movement {
        /**
         * Taken when the Movement object is built, not from the click event itself.
         */
        final long timestamp;
        final int fromSlot;
        final int toSlot;
        final ItemStack item;
        final int amount;
        final ClickType clickType;
        final InventoryAction action;
        
        public Movement(int fromSlot, int toSlot, ItemStack item,
                       ClickType clickType, InventoryAction action) {
            this.timestamp = System.currentTimeMillis();
            this.fromSlot = fromSlot;
            this.toSlot = toSlot;
            this.item = item;
            this.amount = item != null ? item.getAmount() : 0;
            this.clickType = clickType;
            this.action = action;
        }
    }
    
    /**
     * Transaction buffer for anomaly detection
     */
    public class TransactionBuffer {
        private final Queue<Transaction> buffer = new LinkedList<>();
        /**
         * Count per getKey value over the buffered transactions; keys reaching zero are removed,
         * so the map holds only keys still present in the queue.
         */
        private final Map<String, Integer> transactionCounts = new HashMap<>();
        
        public void addTransaction(Transaction transaction) {
            buffer.offer(transaction);
            if (buffer.size() > MAX_TRANSACTION_BUFFER) {
                // Eviction runs before the new key is counted; returning null from
                // computeIfPresent deletes the key when its last copy leaves.
                Transaction evicted = buffer.poll();
                // Keep counts in line with what is still buffered
                transactionCounts.computeIfPresent(evicted.getKey(), (k, v) -> v > 1 ? v - 1 : null);
            }
            
            String key = transaction.getKey();
            transactionCounts.merge(key, 1, Integer::sum);
        }
        
        /**
         * Needs at least 10 buffered transactions and flags when one key makes up more than half.
         * Example: 11 of 20 sharing a key is anomalous, 10 of 20 is not.
         */
        public boolean hasAnomalousPattern() {
            if (buffer.size() < 10) return false;
            
            // Check for abnormal transaction distributions
            int maxCount = transactionCounts.values().stream()
                .mapToInt(Integer::intValue)
                .max()
                .orElse(0);
            
            // If any single transaction type dominates
            return maxCount > buffer.size() * 0.5;
        }
        
        /**
         * Keeps transactions strictly newer than now minus timeWindow, in insertion order; cleanup
         * treats an empty result as a stale buffer.
         */
        public List<Transaction> getRecentTransactions(long timeWindow) {
            long cutoff = System.currentTimeMillis() - timeWindow;
            return buffer.stream()
                .filter(t -> t.timestamp > cutoff)
                .collect(Collectors.toList());
        }
    }
    
    /**
     * Transaction record
     */
    public class Transaction {
        final long timestamp;
        final String action;
        final ItemStack item;
        final int slot;
        
        public Transaction(String action, ItemStack item, int slot) {
            this.timestamp = System.currentTimeMillis();
            this.action = action;
            this.item = item;
            this.slot = slot;
        }
        
        /**
         * Example: action PICKUP_ALL, a diamond stack and slot 5 give PICKUP_ALL_DIAMOND_5; a null
         * item puts the text null in the middle.
         */
        public String getKey() {
            return action + "_" + (item != null ? item.getType() : "null") + "_" + slot;
        }
    }
    
    /**
     * Inventory state tracking
     */
    public class InventoryState {
        private final Map<Integer, ItemStack> slots = new HashMap<>();
        /**
         * Only the latest change time per slot, so repeated changes to one slot count once in
         * hasRapidChanges.
         */
        private final Map<Integer, Long> lastModified = new HashMap<>();
        private int totalChanges = 0;
        private long lastSnapshot = System.currentTimeMillis();
        
        /**
         * Stores a clone and stamps the time only when the content differs by itemsEqual; clearing
         * a slot never seen before is no change, since the missing entry reads as null.
         */
        public void updateSlot(int slot, ItemStack item) {
            ItemStack previous = slots.get(slot);
            if (!itemsEqual(previous, item)) {
                slots.put(slot, item != null ? item.clone() : null);
                lastModified.put(slot, System.currentTimeMillis());
                totalChanges++;
            }
        }
        
        /**
         * Counts distinct slots changed within the last second, not individual changes, and needs
         * more than 10 of them.
         */
        public boolean hasRapidChanges() {
            long now = System.currentTimeMillis();
            long recentChanges = lastModified.values().stream()
                .filter(time -> now - time < 1000)
                .count();
            
            return recentChanges > 10;
        }
        
        public double getChangeRate() {
            long timeDiff = System.currentTimeMillis() - lastSnapshot;
            // Rate since this state was created. Example: 30 changes 15 s after creation give 2.0
            // per second.
            return timeDiff > 0 ? (double) totalChanges / (timeDiff / 1000.0) : 0;
        }
        
        /**
         * Equal when both are null, or when isSimilar (type and meta, ignoring amount) holds and
         * the amounts also match.
         */
        private boolean itemsEqual(ItemStack a, ItemStack b) {
            if (a == null && b == null) return true;
            if (a == null || b == null) return false;
            return a.isSimilar(b) && a.getAmount() == b.getAmount();
        }
    }
    
    /**
     * Record an inventory movement
     */
    public void recordMovement(Player player, int fromSlot, int toSlot, 
                              ItemStack item, ClickType clickType, InventoryAction action) {
        // player and action must be non-null, since methods are called on both directly.
        UUID playerId = player.getUniqueId();
        
        // Get or create session
        MovementSession session = sessions.computeIfAbsent(playerId, 
            id -> new MovementSession(id));
        
        // Record movement
        Movement movement = new Movement(fromSlot, toSlot, item, clickType, action);
        session.addMovement(movement);
        
        // Update transaction buffer
        TransactionBuffer buffer = transactionBuffers.computeIfAbsent(playerId,
            k -> new TransactionBuffer());
        
        // Keyed on the source slot only; toSlot does not enter the anomaly counts.
        buffer.addTransaction(new Transaction(action.toString(), item, fromSlot));
        
        // Update inventory state
        InventoryState state = inventoryStates.computeIfAbsent(playerId,
            k -> new InventoryState());
        
        // Clearing fromSlot before filling toSlot means a click whose source and target are the
        // same slot ends with the item in it.
        state.updateSlot(fromSlot, null);
        state.updateSlot(toSlot, item);
    }
    
    /**
     * Validate movement pattern
     */
    public ValidationResult validateMovement(Player player) {
        // Needs a session from an earlier recordMovement that cleanup has not removed; otherwise
        // reports valid with score 0.
        UUID playerId = player.getUniqueId();
        MovementSession session = sessions.get(playerId);
        
        if (session == null) {
            return new ValidationResult(true, 0, "No session data");
        }
        
        // Check if player is in creative
        if (player.getGameMode() == GameMode.CREATIVE) {
            return new ValidationResult(true, 0, "Creative mode player");
        }
        
        // Get suspicion score
        double suspicionScore = session.getSuspicionScore();
        
        // Check transaction patterns
        TransactionBuffer buffer = transactionBuffers.get(playerId);
        if (buffer != null && buffer.hasAnomalousPattern()) {
            suspicionScore += 0.2;
        }
        
        // Check inventory changes
        InventoryState state = inventoryStates.get(playerId);
        if (state != null && state.hasRapidChanges()) {
            suspicionScore += 0.1;
        }
        
        // Normal behavior check
        boolean isNormal = session.isNormalBehavior();
        
        if (!isNormal) {
            suspicionScore += 0.3;
        }
        
        // Example: session score 0.3 from velocity plus 0.2 for an anomalous buffer reaches 0.5,
        // which fails the strict below-0.5 test.
        suspicionScore = Math.min(suspicionScore, 1.0);
        
        // The reason text comes from separate checks, so isNormalBehavior and the valuable-item
        // weight raise the score without appearing in it.
        String reason = determineReason(session, buffer, state);
        
        return new ValidationResult(
            suspicionScore < 0.5,
            suspicionScore,
            reason
        );
    }
    
    /**
     * Determine reason for validation result
     */
    private String determineReason(MovementSession session, TransactionBuffer buffer, 
                                  InventoryState state) {
        List<String> reasons = new ArrayList<>();
        
        if (session.movementVelocity > 20) {
            reasons.add("High movement velocity");
        }
        
        if (session.hasRepeatingPattern()) {
            reasons.add("Repeating pattern detected");
        }
        
        if (buffer != null && buffer.hasAnomalousPattern()) {
            reasons.add("Anomalous transaction pattern");
        }
        
        if (state != null && state.hasRapidChanges()) {
            reasons.add("Rapid inventory changes");
        }
        
        return reasons.isEmpty() ? "Normal behavior" : String.join(", ", reasons);
    }
    
    /**
     * Clean up old sessions
     */
    public void cleanup() {
        // A player's buffer or state can outlive the session, and the reverse; validateMovement
        // tolerates a missing buffer or state.
        long cutoff = System.currentTimeMillis() - SESSION_TIMEOUT;
        
        sessions.entrySet().removeIf(entry -> 
            entry.getValue().lastMovement < cutoff);
        
        transactionBuffers.entrySet().removeIf(entry -> {
            List<Transaction> recent = entry.getValue().getRecentTransactions(SESSION_TIMEOUT);
            return recent.isEmpty();
        });
        
        // Needs both the creation time and every slot change older than the cutoff; a state with
        // no changes qualifies on creation time alone.
        inventoryStates.entrySet().removeIf(entry ->
            entry.getValue().lastSnapshot < cutoff &&
            entry.getValue().lastModified.values().stream().allMatch(time -> time < cutoff));
    }
    
    /**
     * Check if item is valuable
     */
    private boolean isValuableItem(Material material) {
        // A fixed set plus any material whose name contains SHULKER_BOX, matched by text.
        return material == Material.DIAMOND ||
               material == Material.NETHERITE_INGOT ||
               material == Material.ANCIENT_DEBRIS ||
               material == Material.ELYTRA ||
               material == Material.TOTEM_OF_UNDYING ||
               material == Material.ENCHANTED_GOLDEN_APPLE ||
               material.name().contains("SHULKER_BOX");
    }
    
    /**
     * Validation result
     */
    public static class ValidationResult {
        /**
         * True exactly when the capped suspicion score is below 0.5.
         */
        public final boolean isValid;
        /**
         * Holds the suspicion score, 0 to 1 with higher meaning more suspicious.
         */
        public final double confidence;
        public final String reason;
        
        public ValidationResult(boolean isValid, double confidence, String reason) {
            this.isValid = isValid;
            this.confidence = confidence;
            this.reason = reason;
        }
    }
}
