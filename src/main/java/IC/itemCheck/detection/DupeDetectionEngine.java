/*
 * Checks whether an item a player holds or receives looks duplicated, and returns a
 * DetectionResult with flags and a confidence score. checkItem exits early for exempt cases, then
 * runs four checks in parallel on a shared thread pool: duplicate ID, pickup velocity, behaviour
 * and amount statistics. It then runs transaction-based checks in sequence, weights the flags into
 * a score and, for unsafe results, records, alerts and caches them. Per-player state (velocity
 * trackers, behaviour profiles, cached statistics) is filled as checks run and is wiped by
 * clearPlayerData, reloadConfig or updateConfig. Background tasks refresh the TPS reading every
 * second and prune old detection history every five minutes until shutdown stops the pool.
 */
package IC.itemCheck.detection;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.core.ItemFingerprint;
import IC.itemCheck.core.ItemTracker;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import IC.itemCheck.registration.RegisteredItem;
import IC.itemCheck.storage.DataStorage;
import IC.itemCheck.transaction.Transaction;
import IC.itemCheck.transaction.TransactionLogger;
import IC.itemCheck.utils.MessageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DupeDetectionEngine {

    /**
     * Arithmetic mean shared by the nested trackers; an empty list yields 0.0 instead of dividing
     * by zero.
     */
    private static double calculateMean(List<Double> values) {
        if (values.isEmpty()) return 0.0;
        double sum = 0;
        for (double value : values) {
            sum += value;
        }
        return sum / values.size();
    }

    /**
     * Sample standard deviation, dividing by n - 1. Example: 2, 4, 6 with mean 4 gives squared
     * differences 4 + 0 + 4 = 8, then 8 / 2 = 4 and sqrt gives 2. Fewer than two values return
     * 0.0.
     */
    private static double calculateStdDev(List<Double> values, double mean) {
        if (values.size() < 2) return 0.0;
        double sumSquaredDiffs = 0;
        for (double value : values) {
            double diff = value - mean;
            sumSquaredDiffs += diff * diff;
        }
        return Math.sqrt(sumSquaredDiffs / (values.size() - 1));
    }
    
    private final ItemTracker itemTracker;
    private final TransactionLogger transactionLogger;
    /**
     * One tracker per player, created either by checkVelocity with the configured window or by
     * reportSuspiciousActivity with the 10 s default. Whichever call comes first fixes that
     * player's window until the map is cleared.
     */
    private final Map<UUID, VelocityTracker> velocityTrackers = new ConcurrentHashMap<>();
    private final Map<UUID, BehaviorProfile> behaviorProfiles = new ConcurrentHashMap<>();
    /**
     * Keyed by itemId + "_" + player UUID. Entries live five minutes, but checkItem reuses one
     * only while it is under one second old.
     */
    private final Cache<String, DetectionResult> detectionCache;
    /**
     * Statistics objects are mutated in place and never re-put, so expire-after-write drops each
     * one ten minutes after creation. The next lookup then starts an empty PlayerStatistics,
     * resetting its amount sample and detection counts.
     */
    private final Cache<UUID, PlayerStatistics> playerStatsCache;
    /**
     * Holds both item-ID keys from checkItem and playerId_timestamp keys from
     * reportSuspiciousActivity. cleanupOldData removes entries older than 24 hours.
     */
    private final Map<String, DetectionResult> detectionHistory = new ConcurrentHashMap<>();
    /**
     * checkItem adds every unsafe item ID here, and nothing in this class removes them.
     */
    private final Set<String> flaggedItems = Collections.synchronizedSet(new HashSet<>());
    private DupeDetectionConfig config;
    private final Map<String, Integer> itemCountMap = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastCheckTime = new ConcurrentHashMap<>();
    /**
     * The same four threads run the two scheduled tasks and the four parallel checks of every
     * checkItem call.
     */
    private final ScheduledExecutorService asyncExecutor = Executors.newScheduledThreadPool(4);
    /**
     * Volatile because the scheduled task and checkItem callers both read and write it. It starts
     * at 20 so the first velocity checks use a factor of 1.0.
     */
    private volatile double serverTPS = 20.0;
    private volatile long lastTPSUpdate = 0;
    
    public DupeDetectionEngine(ItemTracker itemTracker, TransactionLogger transactionLogger, DupeDetectionConfig config) {
        this.itemTracker = itemTracker;
        this.transactionLogger = transactionLogger;
        this.config = config;
        // Bounded to 10,000 results so the per-item, per-player keys cannot grow without limit.
        this.detectionCache = Caffeine.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();
        this.playerStatsCache = Caffeine.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build();
        // TPS is sampled every second and history is pruned every five minutes, both starting
        // immediately on construction.
        this.asyncExecutor.scheduleAtFixedRate(this::updateServerTPS, 0, 1, TimeUnit.SECONDS);
        this.asyncExecutor.scheduleAtFixedRate(this::cleanupOldData, 0, 5, TimeUnit.MINUTES);
    }
    
    /**
     * Order matters: cheap exemptions (GUI item, creative mode, fresh cache, non-valuable type,
     * bypass permission, legitimate record, registered item, grace period) return before any
     * profile or parallel work. Only items surviving all of them reach the flagging checks.
     */
    public DetectionResult checkItem(Player player, ItemStack itemStack, String itemId) {
        long startTime = System.nanoTime();
        // Counted before any exemption, so total checks include GUI and creative returns that add
        // no check time.
        incrementTotalChecks();
        

        // GUI-looking items return a new safe result that is neither cached nor timed.
        if (isGUIItem(itemStack)) {
            DetectionResult result = new DetectionResult();
            result.setPlayer(player);
            result.setItemStack(itemStack);
            result.setItemId(itemId);
            result.setTimestamp(System.currentTimeMillis());
            result.setSafe(true); // GUI items are always safe
            return result;
        }
        

        // Creative-mode results also skip the cache and the timing total.
        if (player.getGameMode() == org.bukkit.GameMode.CREATIVE) {
            DetectionResult result = new DetectionResult();
            result.setPlayer(player);
            result.setItemStack(itemStack);
            result.setItemId(itemId);
            result.setTimestamp(System.currentTimeMillis());
            result.setSafe(true); // Creative items are always safe
            result.setConfidenceScore(0.0); // No suspicion for creative items
            return result;
        }

        // A cached result counts as a hit only if created within the last 1000 ms. An older entry
        // falls through as a miss and is rebuilt.
        DetectionResult cached = detectionCache.getIfPresent(itemId + "_" + player.getUniqueId());
        if (cached != null && System.currentTimeMillis() - cached.getTimestamp() < 1000) {
            incrementCacheHit();
            long checkTime = (System.nanoTime() - startTime) / 1_000_000;
            addCheckTime(checkTime);
            return cached;
        }
        incrementCacheMiss();

        DetectionResult result = new DetectionResult();
        result.setPlayer(player);
        result.setItemStack(itemStack);
        result.setItemId(itemId);
        result.setTimestamp(System.currentTimeMillis());

        // Items whose material is not valuable to the tracker are cached as safe, so repeated
        // checks within a second hit the cache.
        if (!itemTracker.isValuableItem(itemStack.getType().name())) {
            result.setSafe(true);
            detectionCache.put(itemId + "_" + player.getUniqueId(), result);
            long checkTime = (System.nanoTime() - startTime) / 1_000_000;
            addCheckTime(checkTime);
            return result;
        }

        // Players with itemcheck.bypass are cached as safe before their profile or statistics are
        // updated.
        if (player.hasPermission("itemcheck.bypass")) {
            result.setSafe(true);
            detectionCache.put(itemId + "_" + player.getUniqueId(), result);
            long checkTime = (System.nanoTime() - startTime) / 1_000_000;
            addCheckTime(checkTime);
            return result;
        }
        
        // Both updates run before the parallel checks, so the current stack's amount is already in
        // the samples the behaviour and statistics checks score against.
        updateBehaviorProfile(player, itemStack);
        updatePlayerStatistics(player, itemStack);

        DataStorage.ItemRecord record = null;
        // A stored record marked legitimate ends the check with a safe result. This return and the
        // registry one below do not cache or add check time.
        if (ItemCheck.getPlugin(ItemCheck.class).getDataStorage() != null) {
            record = ItemCheck.getPlugin(ItemCheck.class).getDataStorage().getItemRecord(itemId);
            if (record != null && record.isLegitimate()) {
                result.setSafe(true);
                return result;
            }
        }

        // Items matching a registered item are treated as safe regardless of other signals.
        RegisteredItem registeredItem = ItemCheck.getPlugin(ItemCheck.class).getItemRegistry().findMatchingItem(itemStack);
        if (registeredItem != null) {
            result.setSafe(true);
            return result;
        }

        long currentTime = System.currentTimeMillis();
        getAdjustedGracePeriod();

        // A player still in the stored grace period gets a cached safe result.
        DataStorage.PlayerData playerData = ItemCheck.getPlugin(ItemCheck.class).getDataStorage().getPlayerData(player.getUniqueId());
        if (playerData.isInGracePeriod()) {
            result.setSafe(true);
            detectionCache.put(itemId + "_" + player.getUniqueId(), result);
            return result;
        }

        // The four checks are submitted together so they overlap; each reads and writes shared
        // per-player state through the thread-safe maps and synchronized trackers.
        CompletableFuture<Boolean> duplicateCheck = CompletableFuture.supplyAsync(
            () -> checkDuplicateId(itemId, player.getUniqueId()),
            asyncExecutor
        );

        CompletableFuture<Boolean> velocityCheck = CompletableFuture.supplyAsync(
            () -> checkVelocity(player, itemStack),
            asyncExecutor
        );

        CompletableFuture<Boolean> behaviorCheck = CompletableFuture.supplyAsync(
            () -> checkBehavioralAnomaly(player, itemStack),
            asyncExecutor
        );

        CompletableFuture<Boolean> statisticalCheck = CompletableFuture.supplyAsync(
            () -> checkStatisticalAnomaly(player, itemStack),
            asyncExecutor
        );

        // get() blocks in submission order until each check finishes. Any check's exception, or an
        // interrupt, is rethrown as IllegalStateException carrying the item ID.
        try {
            if (duplicateCheck.get()) {
                result.addFlag(DetectionFlag.DUPLICATE_ID);
            }
            if (velocityCheck.get()) {
                result.addFlag(DetectionFlag.VELOCITY_VIOLATION);
            }
            if (behaviorCheck.get()) {
                result.addFlag(DetectionFlag.BEHAVIORAL_ANOMALY);
            }
            if (statisticalCheck.get()) {
                result.addFlag(DetectionFlag.STATISTICAL_ANOMALY);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Detection check failed for " + itemId, e);
        }

        // Fails when the item's last logged transaction belongs to another player and was neither
        // a drop nor a chest withdrawal.
        boolean crossValidation = performCrossValidation(itemId, player);
        if (!crossValidation) {
            result.addFlag(DetectionFlag.CROSS_VALIDATION_FAILED);
        }

        boolean noLossEvent = false;
        // Loss and rollback checks run only when the player's last-seen time is more than 300,000
        // ms (five minutes) before this check started.
        if (!playerData.isInGracePeriod() && currentTime - playerData.getLastSeen() > 300000) {
            noLossEvent = checkNoCorrespondingLoss(itemId, player.getUniqueId());
            if (noLossEvent) {
                result.addFlag(DetectionFlag.NO_LOSS_EVENT);
            }
        }

        // Flags repeated similar stacks in the player's own recent transactions.
        boolean clusterPattern = detectClusterPattern(itemStack, player);
        if (clusterPattern) {
            result.addFlag(DetectionFlag.CLUSTER_PATTERN);
        }

        boolean rollbackMismatch = false;
        if (!playerData.isInGracePeriod() && currentTime - playerData.getLastSeen() > 300000) {
            rollbackMismatch = checkRollbackMismatch(player, itemId);
            if (rollbackMismatch) {
                result.addFlag(DetectionFlag.ROLLBACK_MISMATCH);
            }
        }

        // The score averages flag weights, so more flags do not push it higher by themselves.
        double confidenceScore = calculateConfidenceScore(result);
        result.setConfidenceScore(confidenceScore);

        // Unsafe needs at least one flag and a score of 0.9 or more. Example with default weights:
        // DUPLICATE_ID alone scores 0.95 and is unsafe, while DUPLICATE_ID plus VELOCITY_VIOLATION
        // averages (0.95 + 0.65) / 2 = 0.8 and stays safe.
        result.setSafe(result.getFlags().isEmpty() || confidenceScore < 0.9);

        if (!result.isSafe()) {
            // Only unsafe results enter the flagged set, history, admin notices, player statistics
            // and the detection timeline.
            flaggedItems.add(itemId);
            detectionHistory.put(itemId, result);
            
            notifyAdmins(result);
            
            recordDetection(player, result);
            recordDetectionTimestamp(System.currentTimeMillis());
            
            ItemCheck plugin = ItemCheck.getPlugin(ItemCheck.class);
            // The Discord alert also requires the score to reach
            // notifications.discord.minimum-severity (default 0.5) and a fingerprint to exist for
            // the item ID.
            if (plugin.getDiscordWebhook() != null && 
                result.getConfidenceScore() >= plugin.getConfig().getDouble("notifications.discord.minimum-severity", 0.5)) {
                
                ItemFingerprint fingerprint = itemTracker.getFingerprint(itemId);
                if (fingerprint != null) {
                    plugin.getDiscordWebhook().sendDetectionAlert(player, fingerprint, result);
                }
            }
            
            // Collapses flags into the metric categories: BEHAVIORAL_ANOMALY, STATISTICAL_ANOMALY,
            // CROSS_VALIDATION_FAILED and PACKET_MANIPULATION all count as OTHER.
            for (DetectionFlag flag : result.getFlags()) {
                String flagName = flag.name().equals("DUPLICATE_ID") ? "DUPLICATE_ID" : 
                    flag.name().equals("VELOCITY_VIOLATION") ? "VELOCITY" :
                    flag.name().equals("CLUSTER_PATTERN") ? "CLUSTER" :
                    flag.name().equals("NO_LOSS_EVENT") ? "NO_LOSS" :
                    flag.name().equals("ROLLBACK_MISMATCH") ? "ROLLBACK" : "OTHER";
                incrementDetectionType(flagName);
            }
        }

        // Safe and unsafe results are both cached, so a repeat check within one second returns the
        // same object.
        detectionCache.put(itemId + "_" + player.getUniqueId(), result);
        
        // Nanoseconds are truncated to whole milliseconds, so a sub-millisecond check adds 0.
        long checkTime = (System.nanoTime() - startTime) / 1_000_000;
        addCheckTime(checkTime);
        
        return result;
    }
    
    /**
     * Reports a duplicate when the item, or any ID in its stack group, is located with some holder
     * other than the checking player.
     */
    private boolean checkDuplicateId(String itemId, UUID playerId) {

        if (itemTracker.isPartOfStack(itemId)) {
            Set<String> stackGroup = itemTracker.getStackGroup(itemId);
            
            Set<UUID> allLocations = new HashSet<>();
            for (String stackedId : stackGroup) {
                List<UUID> locs = itemTracker.getItemLocations(stackedId);
                if (locs != null) {
                    allLocations.addAll(locs);
                }
            }
            
            // The set holds distinct UUIDs, so once it has more than one, at least one must differ
            // from playerId and the loop returns true.
            if (allLocations.size() > 1) {
                for (UUID loc : allLocations) {
                    if (!loc.equals(playerId)) {
                        return true;
                    }
                }
            }
            
            return false;
        }
        
        // A single item's locations form a list, so several entries that all equal playerId do not
        // count as a duplicate.
        List<UUID> locations = itemTracker.getItemLocations(itemId);
        if (locations != null && locations.size() > 1) {
            for (UUID loc : locations) {
                if (!loc.equals(playerId)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Records one unit of this material for the player and compares the resulting per-second rate
     * with the configured maximum, scaled by server lag.
     */
    private boolean checkVelocity(Player player, ItemStack itemStack) {
        
        DataStorage.PlayerData playerData = ItemCheck.getPlugin(ItemCheck.class).getDataStorage().getPlayerData(player.getUniqueId());
        // Players in their grace period skip tracking entirely, so their pickups do not enter the
        // rate window.
        if (playerData.isInGracePeriod()) {
            return false;
        }
        
        // The tracker's time window is fixed when it is created; a later config change reaches
        // existing trackers only after the map is cleared.
        VelocityTracker tracker = velocityTrackers.computeIfAbsent(
            player.getUniqueId(),
            k -> new VelocityTracker(config.getVelocityTimeWindow())
        );
        
        tracker.addItem(itemStack.getType().name(), 1);
        double rate = tracker.getItemRate(itemStack.getType().name());
        // Example: a maximum of 3 per second at TPS 16 gives factor 1.2, so 3.6. Rates above 5.4
        // count as spikes, and rates above 7.2 raise the flag.
        double adjustedMaxRate = config.getMaxItemRate(itemStack.getType().name()) * getTPSAdjustmentFactor();

        // Spikes are recorded at 1.5 times the allowance, below the 2.0 times needed to flag.
        if (rate > adjustedMaxRate * 1.5) {
            PlayerStatistics stats = getPlayerStatistics(player.getUniqueId());
            stats.recordVelocitySpike(rate);
        }
        
        return rate > adjustedMaxRate * 2.0;
    }
    
    /**
     * Compares only the last element of the item's transaction list. An item with no logged
     * transactions passes.
     */
    private boolean performCrossValidation(String itemId, Player player) {
        List<Transaction> transactions = transactionLogger.getItemTransactions(itemId);
        if (transactions.isEmpty()) return true;
        
        Transaction lastTransaction = transactions.get(transactions.size() - 1);
        
        return lastTransaction.getPlayerId().equals(player.getUniqueId()) ||
               lastTransaction.getType() == Transaction.TransactionType.DROP ||
               lastTransaction.getType() == Transaction.TransactionType.CHEST_WITHDRAW;
    }
    
    /**
     * Returns true, meaning a suspected missing loss, only if the player has no recent drop and
     * the logger reports no matching loss for this item.
     */
    private boolean checkNoCorrespondingLoss(String itemId, UUID playerId) {
        List<Transaction> recentTransactions = transactionLogger.getRecentTransactions(50);
        
        // Any drop by this player among the last 50 logged transactions, within the loss window,
        // clears the check for every item.
        for (Transaction txn : recentTransactions) {
            if (txn.getPlayerId().equals(playerId) &&
                txn.getType() == Transaction.TransactionType.DROP &&
                System.currentTimeMillis() - txn.getTimestamp() < config.getLossEventTimeWindow()) {
                return false;
            }
        }
        
        // The same loss window bounds the logger's per-item search.
        return !transactionLogger.hasCorrespondingLoss(itemId, playerId, config.getLossEventTimeWindow());
    }
    
    /**
     * Counts the player's transactions inside the cluster window whose stacks are similar to this
     * one.
     */
    private boolean detectClusterPattern(ItemStack itemStack, Player player) {
        List<Transaction> recentTransactions = transactionLogger.getPlayerTransactions(player.getUniqueId());
        long currentTime = System.currentTimeMillis();
        
        int identicalItems = 0;
        for (Transaction txn : recentTransactions) {
            if (currentTime - txn.getTimestamp() <= config.getClusterTimeWindow() &&
                txn.getItemStack().isSimilar(itemStack)) {
                identicalItems++;
            }
        }
        
        // Strictly greater: with a threshold of 5, six similar stacks flag and five do not.
        return identicalItems > config.getClusterThreshold();
    }
    
    /**
     * Builds a net amount per item ID from the player's logged gains (pickup, craft, chest
     * withdraw) and losses (drop, chest deposit).
     */
    private boolean checkRollbackMismatch(Player player, String itemId) {
        List<Transaction> playerTxns = transactionLogger.getPlayerTransactions(player.getUniqueId());
        
        Map<String, Integer> expectedInventory = new HashMap<>();
        
        for (Transaction txn : playerTxns) {
            if (txn.getType() == Transaction.TransactionType.PICKUP ||
                txn.getType() == Transaction.TransactionType.CRAFT ||
                txn.getType() == Transaction.TransactionType.CHEST_WITHDRAW) {
                // Gains add the amount and losses subtract it; other transaction types are
                // ignored.
                expectedInventory.merge(txn.getItemId(), txn.getAmount(), Integer::sum);
            } else if (txn.getType() == Transaction.TransactionType.DROP ||
                      txn.getType() == Transaction.TransactionType.CHEST_DEPOSIT) {
                expectedInventory.merge(txn.getItemId(), -txn.getAmount(), Integer::sum);
            }
        }
        
        Set<String> actualItems = itemTracker.getPlayerItems(player.getUniqueId());
        
        // Only whether the ID appears in the log matters, not its net amount. Example: a pickup of
        // 1 then a drop of 1 leaves a key with 0, so a held item with that ID is not a mismatch.
        return actualItems.contains(itemId) && !expectedInventory.containsKey(itemId);
    }
    
    /**
     * Every result passed here is broadcast through MessageManager with readable flag names.
     * Scores above 0.95 also send a critical alert to each online player holding itemcheck.notify.
     */
    private void notifyAdmins(DetectionResult result) {
        List<String> flagNames = new ArrayList<>();
        for (DetectionFlag flag : result.getFlags()) {
            flagNames.add(formatFlag(flag));
        }
        
        String itemType = "Unknown Item";
        if (result.getItemStack() != null) {
            itemType = result.getItemStack().getType().name();
        }
        
        MessageManager.sendDetectionNotification(result.getPlayer(), itemType, flagNames);
        
        // Example: a score of 0.973 is formatted as "97.3% confidence".
        if (result.getConfidenceScore() > 0.95) {
            for (Player admin : Bukkit.getOnlinePlayers()) {
                if (admin.hasPermission("itemcheck.notify")) {
                    MessageManager.sendCriticalAlert(admin,
                        String.format("High confidence detection: %s (%.1f%% confidence)",
                        result.getPlayer().getName(), result.getConfidenceScore() * 100));
                }
            }
        }
    }
    
    /**
     * Drops one player's in-memory tracking. Stored player data, detection history and flagged
     * items are kept.
     */
    public void clearPlayerData(UUID playerId) {
        velocityTrackers.remove(playerId);
        behaviorProfiles.remove(playerId);
        playerStatsCache.invalidate(playerId);
    }
    
    public DupeDetectionConfig getConfig() {
        return config;
    }
    
    /**
     * Clears caches and per-player tracking but keeps the current config object.
     */
    public void reloadConfig() {
        detectionCache.invalidateAll();
        playerStatsCache.invalidateAll();
        velocityTrackers.clear();
        behaviorProfiles.clear();
    }
    
    /**
     * Swapping the config and then clearing trackers means new velocity windows apply to trackers
     * created afterward.
     */
    public void updateConfig(DupeDetectionConfig newConfig) {
        this.config = newConfig;
        detectionCache.invalidateAll();
        playerStatsCache.invalidateAll();
        velocityTrackers.clear();
        behaviorProfiles.clear();
    }
    
    public DetectionResult getDetectionResult(String itemId) {
        return detectionHistory.get(itemId);
    }
    
    /**
     * Returns the live synchronized set, so callers see later additions and must hold its lock
     * while iterating it.
     */
    public Set<String> getFlaggedItems() {
        return flaggedItems;
    }
    
    /**
     * Uses the same profile that updateBehaviorProfile just recorded into, creating one if
     * clearing removed it in between.
     */
    private boolean checkBehavioralAnomaly(Player player, ItemStack itemStack) {
        BehaviorProfile profile = behaviorProfiles.computeIfAbsent(
            player.getUniqueId(),
            k -> new BehaviorProfile(player.getUniqueId())
        );
        
        return profile.isAnomalous(itemStack);
    }
    
    /**
     * Flags amounts more than three sample standard deviations from the player's mean stack size.
     */
    private boolean checkStatisticalAnomaly(Player player, ItemStack itemStack) {
        PlayerStatistics stats = getPlayerStatistics(player.getUniqueId());
        
        double zScore = stats.calculateZScore(itemStack.getAmount());
        
        return Math.abs(zScore) > 3.0;
    }
    
    /**
     * Weights come from the plugin's configured weights when present, or the defaults below
     * otherwise.
     */
    private double calculateConfidenceScore(DetectionResult result) {
        if (result.getFlags().isEmpty()) {
            return 0.0;
        }
        
        // Weight different flags based on importance
        double baseScore = 0.0;
        int flagCount = result.getFlags().size();
        
        for (DetectionFlag flag : result.getFlags()) {
            baseScore += getFlagWeight(flag);
        }

        PlayerStatistics stats = getPlayerStatistics(result.getPlayer().getUniqueId());
        // Reduce confidence for players with history of false positives
        double historicalFactor = 1.0 - (stats.getFalsePositiveRate() * 0.3);
        
        // The historical factor is 1 minus 0.3 times the false-positive rate. Since that rate is
        // at most 1, the factor stays between 0.7 and 1.0. Example: a rate of 0.5 gives 0.85, so a
        // lone DUPLICATE_ID scores 0.95 × 0.85 = 0.8075.
        return Math.min(1.0, (baseScore / flagCount) * Math.max(0.5, historicalFactor));
    }
    
    /**
     * Configured weights replace all of these defaults at once whenever the plugin exposes a
     * weights object.
     */
    private double getFlagWeight(DetectionFlag flag) {
        // Get weight from config if available
        ItemCheck plugin = ItemCheck.getPlugin(ItemCheck.class);
        if (plugin != null && plugin.getDetectionWeights() != null) {
            return plugin.getDetectionWeights().getWeight(flag);
        }
        
        // Default weights
        switch (flag) {
            case DUPLICATE_ID:
                return 0.95; // Very strong indicator
            case VELOCITY_VIOLATION:
                return 0.65; // Moderate indicator
            case CLUSTER_PATTERN:
                return 0.60;
            case NO_LOSS_EVENT:
                return 0.55;
            case ROLLBACK_MISMATCH:
                return 0.95; // Very strong indicator
            case BEHAVIORAL_ANOMALY:
                return 0.70;
            case STATISTICAL_ANOMALY:
                return 0.60;
            case CROSS_VALIDATION_FAILED:
                return 0.75;
            case PACKET_MANIPULATION:
                return 0.85; // Strong indicator of tampering
            default:
                return 0.40;
        }
    }
    
    /**
     * Loads or creates the player's statistics atomically through the cache, so concurrent checks
     * share one object.
     */
    private PlayerStatistics getPlayerStatistics(UUID playerId) {
        return playerStatsCache.get(playerId, k -> new PlayerStatistics(playerId));
    }

    /**
     * Refreshes TPS first, then maps it to a multiplier. Example: TPS 12 falls in the 10 to 15
     * band and returns 1.5.
     */
    private double getTPSAdjustmentFactor() {
        updateServerTPS();

        if (serverTPS >= 19.0) return 1.0;      // Normal operation
        if (serverTPS >= 15.0) return 1.2;      // Slight lag
        if (serverTPS >= 10.0) return 1.5;      // Significant lag
        return 2.0;                              // Heavy lag - be lenient
    }

    private double getAdjustedGracePeriod() {
        double basePeriod = 30000.0; // 30 seconds
        return basePeriod * getTPSAdjustmentFactor();
    }

    /**
     * Throttled to one refresh per second, since it is called from the scheduler and from every
     * velocity check.
     */
    private void updateServerTPS() {
        if (System.currentTimeMillis() - lastTPSUpdate > 1000) {
            try {
                Object server = Bukkit.getServer();
                // getTPS is looked up reflectively because it is not part of the Bukkit Server
                // interface; servers without it hit the fallback below.
                java.lang.reflect.Method getTPSMethod = server.getClass().getMethod("getTPS");
                double[] tps = (double[]) getTPSMethod.invoke(server);
                // Uses the first element of the returned array as the current reading.
                serverTPS = tps[0];
            } catch (Exception e) {

                // Any reflection failure is treated as full speed, giving an adjustment factor of
                // 1.0.
                serverTPS = 20.0;
            }
            lastTPSUpdate = System.currentTimeMillis();
        }
    }

    /**
     * Creates the player's profile if needed and records the current stack in it.
     */
    private void updateBehaviorProfile(Player player, ItemStack item) {
        BehaviorProfile profile = behaviorProfiles.computeIfAbsent(
            player.getUniqueId(),
            k -> new BehaviorProfile(player.getUniqueId())
        );
        profile.recordAction(item);
    }

    /**
     * Adds the stack amount to the player's cached statistics sample.
     */
    private void updatePlayerStatistics(Player player, ItemStack item) {
        PlayerStatistics stats = getPlayerStatistics(player.getUniqueId());
        stats.recordItem(item);
    }

    /**
     * Counts a flagged detection against the player for the false-positive rate and violation
     * count.
     */
    private void recordDetection(Player player, DetectionResult result) {
        PlayerStatistics stats = getPlayerStatistics(player.getUniqueId());
        stats.recordDetection(result);
    }

    /**
     * Runs every five minutes and removes history entries whose results are more than 24 hours
     * old. Flagged items and timestamps are left as they are.
     */
    private void cleanupOldData() {
        long cutoff = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24);

        detectionHistory.entrySet().removeIf(entry -> {
            DetectionResult result = entry.getValue();
            return result.getTimestamp() < cutoff;
        });
    }
    
    /**
     * PACKET_MANIPULATION and any other unlisted flag fall through to the enum's raw name.
     */
    private String formatFlag(DetectionFlag flag) {
        switch (flag) {
            case DUPLICATE_ID:
                return "Duplicate Item ID";
            case VELOCITY_VIOLATION:
                return "Rapid Item Generation";
            case CLUSTER_PATTERN:
                return "Suspicious Clustering";
            case NO_LOSS_EVENT:
                return "Missing Loss Event";
            case ROLLBACK_MISMATCH:
                return "Rollback Detected";
            case BEHAVIORAL_ANOMALY:
                return "Abnormal Behavior Pattern";
            case STATISTICAL_ANOMALY:
                return "Statistical Outlier";
            case CROSS_VALIDATION_FAILED:
                return "Transaction Mismatch";
            default:
                return flag.name();
        }
    }
    
    /**
     * Same as the four-argument form with no item attached.
     */
    public void reportSuspiciousActivity(Player player, String reason, double confidence) {
        reportSuspiciousActivity(player, reason, confidence, null);
    }
    
    public void reportSuspiciousActivity(Player player, String reason, double confidence, ItemStack item) {
        UUID playerId = player.getUniqueId();

        // Reports under 0.3 are ignored entirely and change no state.
        if (confidence < 0.3) return;

        // Creates a tracker with the 10 s default window if the player has none yet.
        VelocityTracker tracker = velocityTrackers.computeIfAbsent(
            playerId,
            k -> new VelocityTracker()
        );

        // Each report raises suspicion by a tenth of its confidence, capped at 1.0. Example: a
        // report at 0.8 adds 0.08.
        tracker.suspicionLevel = Math.min(1.0, tracker.suspicionLevel + (confidence * 0.1));

        // Above 0.5 a result is stored. At exactly 0.7 it is marked unsafe but gets no flag and
        // sends no admin notice, since those need strictly more than 0.7.
        if (confidence > 0.5) {
            DetectionResult result = new DetectionResult();
            result.setPlayer(player);
            result.setSafe(confidence < 0.7);
            result.setConfidenceScore(confidence);
            
            if (item != null) {
                result.setItemStack(item);
            }
            
            if (confidence > 0.7) {
                result.addFlag(DetectionFlag.PACKET_MANIPULATION);
            }
            
            // Keyed by player and time instead of item ID, so getDetectionResult(itemId) never
            // returns these entries.
            detectionHistory.put(playerId + "_" + System.currentTimeMillis(), result);
            
            if (confidence > 0.7) {
                notifyAdmins(result);
            }
        }

        // Above 0.9 the critical alert goes to the reported player passed in.
        if (confidence > 0.9) {
            MessageManager.sendCriticalAlert(player, reason);
        }
    }
    
    /**
     * Stops the scheduled tasks and waits up to five seconds for running checks before
     * interrupting them.
     */
    public void shutdown() {
        asyncExecutor.shutdown();
        try {
            if (!asyncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                asyncExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            asyncExecutor.shutdownNow();
        }
    }
    
    /**
     * Keeps timestamps per material inside a sliding window and derives per-second rates from
     * them.
     */
    public static class VelocityTracker {
        private final Map<String, List<Long>> itemTimestamps = new HashMap<>();
        private final long timeWindow;
        /**
         * A bounded history of the last 100 computed rates, used for the average and the
         * deviation.
         */
        private final List<Double> rateStats = Collections.synchronizedList(new ArrayList<>());
        private static final int MAX_STATS_SIZE = 100;
        /**
         * Public and written directly by reportSuspiciousActivity, outside the tracker's
         * synchronized methods.
         */
        public double suspicionLevel = 0.0;
        
        public VelocityTracker() {
            this(10000);
        }
        
        public VelocityTracker(long timeWindow) {
            this.timeWindow = timeWindow;
        }
        
        /**
         * Adds one timestamp per unit, then drops those older than the window.
         */
        public synchronized void addItem(String material, int amount) {
            List<Long> timestamps = itemTimestamps.computeIfAbsent(material, k -> new ArrayList<>());
            long currentTime = System.currentTimeMillis();
            
            for (int i = 0; i < amount; i++) {
                timestamps.add(currentTime);
            }
            
            timestamps.removeIf(time -> currentTime - time > timeWindow);
        }
        
        /**
         * The rate is the number of timestamps in the window divided by the seconds since the
         * oldest one, floored at one second. Example: 5 entries with the oldest 2500 ms ago give 5
         * / 2.5 = 2.0, and 5 entries within 400 ms give 5 / 1.0 = 5.0.
         */
        public synchronized double getItemRate(String material) {
            List<Long> timestamps = itemTimestamps.get(material);
            if (timestamps == null || timestamps.isEmpty()) return 0.0;
            
            long currentTime = System.currentTimeMillis();
            timestamps.removeIf(time -> currentTime - time > timeWindow);
            
            // A single timestamp cannot show a rate, so fewer than two return 0.0.
            if (timestamps.size() < 2) return 0.0;
            
            long timeSpan = currentTime - timestamps.get(0);
            if (timeSpan < 1000) timeSpan = 1000;
            
            double rate = timestamps.size() / (timeSpan / 1000.0);

            // Each call that reaches this point appends its rate and evicts the oldest once 100
            // are held.
            synchronized (rateStats) {
                if (rateStats.size() >= MAX_STATS_SIZE) {
                    rateStats.remove(0);
                }
                rateStats.add(rate);
            }
            
            return rate;
        }

        /**
         * Mean of the recorded rates; 0.0 before any rate has been computed.
         */
        public double getAverageRate() {
            return calculateMean(rateStats);
        }

        /**
         * Sample deviation of the recorded rates; 0.0 with fewer than two.
         */
        public double getStandardDeviation() {
            double mean = calculateMean(rateStats);
            return calculateStdDev(rateStats, mean);
        }
    }
    
    /**
     * Per-player behaviour history: the last 1000 stack amounts, counts per material and action
     * times within the last hour.
     */
    public static class BehaviorProfile {
        private final UUID playerId;
        private final List<Double> itemAmounts = Collections.synchronizedList(new ArrayList<>());
        private static final int MAX_AMOUNTS_SIZE = 1000;
        private final Map<String, Integer> itemFrequency = new HashMap<>();
        private final List<Long> actionTimestamps = new ArrayList<>();
        private long lastActionTime = 0;
        
        public BehaviorProfile(UUID playerId) {
            this.playerId = playerId;
        }
        
        /**
         * Appends the action time and amount, evicting the oldest amount at 1000, then prunes
         * actions older than one hour.
         */
        public synchronized void recordAction(ItemStack item) {
            long now = System.currentTimeMillis();
            actionTimestamps.add(now);

            lastActionTime = now;

            synchronized (itemAmounts) {
                if (itemAmounts.size() >= MAX_AMOUNTS_SIZE) {
                    itemAmounts.remove(0);
                }
                itemAmounts.add((double) item.getAmount());
            }

            itemFrequency.merge(item.getType().name(), 1, Integer::sum);

            actionTimestamps.removeIf(time -> now - time > TimeUnit.HOURS.toMillis(1));
        }
        
        /**
         * Needs at least 30 amounts before judging. A z-score beyond 3.5 flags, otherwise more
         * than ten actions in the last 5 s flags as a burst.
         */
        public synchronized boolean isAnomalous(ItemStack item) {
            if (itemAmounts.size() < 30) return false;
            
            double mean = calculateMean(itemAmounts);
            double stdDev = calculateStdDev(itemAmounts, mean);
            
            double zScore = (item.getAmount() - mean) / stdDev;

            if (Math.abs(zScore) > 3.5) return true;

            long now = System.currentTimeMillis();
            long recentActions = actionTimestamps.stream()
                .filter(time -> now - time < 5000)
                .count();
            
            return recentActions > 10;
        }
    }

    /**
     * Per-player amount sample (last 1000), detection totals and velocity spike times, all guarded
     * by the object's monitor.
     */
    public static class PlayerStatistics {
        private final UUID playerId;
        private final List<Double> itemStats = Collections.synchronizedList(new ArrayList<>());
        private static final int MAX_ITEM_STATS_SIZE = 1000;
        private int totalDetections = 0;
        private int falsePositives = 0;
        private final List<Long> velocitySpikes = new ArrayList<>();
        
        public PlayerStatistics(UUID playerId) {
            this.playerId = playerId;
        }
        
        public synchronized void recordItem(ItemStack item) {
            synchronized (itemStats) {
                if (itemStats.size() >= MAX_ITEM_STATS_SIZE) {
                    itemStats.remove(0);
                }
                itemStats.add((double) item.getAmount());
            }
        }
        
        /**
         * Detections scored under 0.5 count as false positives for the historical factor.
         */
        public synchronized void recordDetection(DetectionResult result) {
            totalDetections++;
            if (result.getConfidenceScore() < 0.5) {
                falsePositives++;
            }
        }
        
        /**
         * Stores the spike time only and prunes spikes older than ten minutes; the rate argument
         * is not kept.
         */
        public synchronized void recordVelocitySpike(double rate) {
            velocitySpikes.add(System.currentTimeMillis());

            long cutoff = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
            velocitySpikes.removeIf(time -> time < cutoff);
        }
        
        /**
         * Needs ten samples and a non-zero deviation, otherwise 0.0. Example: mean 16, deviation 4
         * and amount 64 give (64 - 16) / 4 = 12, beyond the threshold of 3.
         */
        public synchronized double calculateZScore(int amount) {
            if (itemStats.size() < 10) return 0.0;
            
            double mean = calculateMean(itemStats);
            double stdDev = calculateStdDev(itemStats, mean);
            
            if (stdDev == 0) return 0.0;
            
            return (amount - mean) / stdDev;
        }
        
        /**
         * 0.0 before any detection, otherwise false positives over total detections.
         */
        public synchronized double getFalsePositiveRate() {
            if (totalDetections == 0) return 0.0;
            return (double) falsePositives / totalDetections;
        }
        
        public synchronized int getRecentVelocitySpikes() {
            return velocitySpikes.size();
        }

        public synchronized int getTotalDetections() {
            return totalDetections;
        }
    }
    
    /**
     * Engine-wide metrics; the long counters are plain fields updated from whatever thread calls
     * checkItem.
     */
    private final Map<String, Integer> detectionTypeCounts = new ConcurrentHashMap<>();
    private final List<Long> detectionTimestamps = Collections.synchronizedList(new ArrayList<>());
    private long totalChecksPerformed = 0;
    private long totalCheckTime = 0;
    private long cacheHits = 0;
    private long cacheMisses = 0;
    

    /**
     * Returns a snapshot copy so callers cannot alter the live counts.
     */
    public Map<String, Integer> getDetectionTypeCounts() {
        synchronized (detectionTypeCounts) {
            return new java.util.HashMap<>(detectionTypeCounts);
        }
    }
    
    public void incrementDetectionType(String type) {
        detectionTypeCounts.merge(type, 1, Integer::sum);
    }
    
    /**
     * Creates empty statistics if the player has none cached, so an unknown player reports 0.
     */
    public int getPlayerViolations(UUID playerId) {
        PlayerStatistics stats = getPlayerStatistics(playerId);
        return stats.getTotalDetections();
    }
    
    public long getTotalChecksPerformed() {
        return totalChecksPerformed;
    }
    
    public void incrementTotalChecks() {
        totalChecksPerformed++;
    }

    /**
     * Integer division in milliseconds. Example: 25 ms over 10 checks gives 2.
     */
    public long getAverageCheckTime() {
        return totalChecksPerformed > 0 ? totalCheckTime / totalChecksPerformed : 0;
    }
    
    public void addCheckTime(long timeMs) {
        totalCheckTime += timeMs;
    }
    
    public int getCacheSize() {
        return (int) detectionCache.estimatedSize();
    }

    public void incrementCacheHit() {
        cacheHits++;
    }
    
    public void incrementCacheMiss() {
        cacheMisses++;
    }
    
    /**
     * Percentage from 0 to 100. Example: 30 hits and 10 misses give 75.0.
     */
    public double getCacheHitRate() {
        long total = cacheHits + cacheMisses;
        return total > 0 ? (double) cacheHits / total * 100 : 0;
    }

    /**
     * Both ends of the window are inclusive.
     */
    public long getDetectionsInTimeWindow(long startTime, long endTime) {
        synchronized (detectionTimestamps) {
            return detectionTimestamps.stream()
                .filter(timestamp -> timestamp >= startTime && timestamp <= endTime)
                .count();
        }
    }
    
    /**
     * Keeps at most 10,000 timestamps by dropping the oldest first.
     */
    public void recordDetectionTimestamp(long timestamp) {
        synchronized (detectionTimestamps) {
            detectionTimestamps.add(timestamp);
            while (detectionTimestamps.size() > 10000) {
                detectionTimestamps.remove(0);
            }
        }
    }
    
    /**
     * Heuristic checks in order: display name, lore, hidden enchantments, then common GUI
     * materials. An item without meta is never treated as GUI.
     */
    private boolean isGUIItem(ItemStack itemStack) {
        if (itemStack == null || !itemStack.hasItemMeta()) {
            return false;
        }
        
        org.bukkit.inventory.meta.ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return false;
        }
        
        // Check custom name for GUI indicators
        if (meta.hasDisplayName()) {
            String displayName = meta.getDisplayName();
            // Any section sign in the name marks the item as GUI.
            if (displayName.contains("§")) {
                return true;
            }
            
            // A menu button's name counts only with lore, which a player can't give an item
            String lowerName = displayName.toLowerCase();
            if (meta.hasLore() && (lowerName.contains("click") || lowerName.contains("close") || 
                lowerName.contains("back") || lowerName.contains("next") ||
                lowerName.contains("previous") || lowerName.contains("page") ||
                lowerName.contains("menu") || lowerName.contains("gui") ||
                lowerName.contains("settings") || lowerName.contains("option") ||
                lowerName.contains("refresh") || lowerName.contains("toggle"))) {
                return true;
            }
        }
        
        // Check lore for GUI indicators
        if (meta.hasLore()) {
            List<String> lore = meta.getLore();
            if (lore != null && !lore.isEmpty()) {
                for (String line : lore) {
                    if (line != null && line.contains("§")) {
                        return true;
                    }
                    
                    if (line != null) {
                        String lowerLine = line.toLowerCase();
                        if (lowerLine.contains("click to") || lowerLine.contains("right click") ||
                            lowerLine.contains("left click") || lowerLine.contains("shift click")) {
                            return true;
                        }
                    }
                }
            }
        }
        
        // Check enchantments - GUI items often have enchants but are hidden
        if (meta.hasEnchants() && meta.hasItemFlag(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS)) {
            return true;
        }
        
        // Check material-based indicators (common GUI items)
        if (itemStack.getType() == org.bukkit.Material.BARRIER ||
            itemStack.getType() == org.bukkit.Material.STRUCTURE_VOID ||
            itemStack.getType().name().contains("STAINED_GLASS_PANE") ||
            itemStack.getType() == org.bukkit.Material.GRAY_STAINED_GLASS_PANE ||
            itemStack.getType() == org.bukkit.Material.BLACK_STAINED_GLASS_PANE ||
            itemStack.getType() == org.bukkit.Material.RED_STAINED_GLASS_PANE ||
            itemStack.getType() == org.bukkit.Material.WHITE_STAINED_GLASS_PANE) {
            
            // These materials are common in GUIs but might also be legitimately obtained
            // Only flag as GUI if they have display names or lore (indicating they're part of a GUI)
            if (meta.hasDisplayName() || meta.hasLore()) {
                return true;
            }
        }
        
        return false;
    }
}
