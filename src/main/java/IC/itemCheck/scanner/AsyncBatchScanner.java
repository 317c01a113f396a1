/*
 * Scans player inventories for suspicious valuable items, either one player at a time or in
 * batches, and reports counts and detections through CompletableFutures. Each per-player scan runs
 * as a Bukkit main-thread task. A batch's fan-out and wait run on a fixed pool of daemon threads,
 * which block until those main-thread tasks finish. Two concurrent maps track in-flight single
 * scans by player and batches by an eight-character id. Atomic counters feed a debug log that a
 * single scheduler thread writes every five minutes, and shutdown() stops both pools the
 * constructor starts.
 */
package IC.itemCheck.scanner;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.detection.DetectionResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Asynchronous batch scanner for item scanning.
 * Processes player inventories in batches: each player's inventory is scanned in a main-thread task,
 * and the batches are gathered off the main thread.
 */
public class AsyncBatchScanner {
    
    private final ItemCheck plugin;
    private final ExecutorService executorService;
    private final ScheduledExecutorService scheduledExecutor;
    
    // Active scans
    private final Map<UUID, ScanProgress> activeScansByPlayer;
    /**
     * Batches in flight, keyed by the id made in scanPlayersInBatch; the finally block there
     * removes the entry whether the batch returns or throws.
     */
    private final Map<String, BatchScanTask> activeBatchScans;
    
    // Metrics
    private final AtomicInteger totalScansCompleted;
    /**
     * Incremented for each valuable stack examined, including those in batch scans, while
     * totalScansCompleted and totalScanTimeMs change only for scanPlayerAsync, so the metrics line
     * can show items growing while the scan total stays put.
     */
    private final AtomicInteger totalItemsScanned;
    private final AtomicLong totalScanTimeMs;
    
    // Configuration
    private final int batchSize;
    private final int maxConcurrentScans;
    private final long scanTimeoutMs;
    
    public AsyncBatchScanner(ItemCheck plugin) {
        this.plugin = plugin;
        
        // Load configuration
        this.batchSize = plugin.getConfig().getInt("scanner.batch-size", 10);
        // Used as both core and maximum pool size below; with the unbounded queue, extra batch
        // tasks wait in line rather than adding threads.
        this.maxConcurrentScans = plugin.getConfig().getInt("scanner.max-concurrent", 4);
        // Applied only by scanPlayerAsync through orTimeout; batch scans have no time limit.
        this.scanTimeoutMs = plugin.getConfig().getLong("scanner.timeout-ms", 30000);
        
        // Create thread pools
        this.executorService = new ThreadPoolExecutor(
            maxConcurrentScans,
            maxConcurrentScans,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new ThreadFactory() {
                // Numbers threads from 1, giving names like ItemCheck-Scanner-1.
                private final AtomicInteger threadNumber = new AtomicInteger(1);
                
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "ItemCheck-Scanner-" + threadNumber.getAndIncrement());
                    // Daemon threads do not keep the JVM alive if shutdown() is never reached.
                    t.setDaemon(true);
                    return t;
                }
            }
        );
        
        // The single thread here only runs the metrics reporter.
        this.scheduledExecutor = Executors.newScheduledThreadPool(1, r -> {
            Thread t = new Thread(r, "ItemCheck-Scanner-Scheduler");
            t.setDaemon(true);
            return t;
        });
        
        this.activeScansByPlayer = new ConcurrentHashMap<>();
        this.activeBatchScans = new ConcurrentHashMap<>();
        this.totalScansCompleted = new AtomicInteger(0);
        this.totalItemsScanned = new AtomicInteger(0);
        this.totalScanTimeMs = new AtomicLong(0);
        
        // Start metrics reporter
        startMetricsReporter();
    }
    
    /**
     * Scan a single player's inventory asynchronously
     */
    public CompletableFuture<ScanResult> scanPlayerAsync(Player player) {
        UUID playerId = player.getUniqueId();
        
        // Check if already scanning
        if (activeScansByPlayer.containsKey(playerId)) {
            // A second request for a player whose scan is still queued or running gets an
            // immediate unsuccessful result instead of a second scan.
            return CompletableFuture.completedFuture(
                new ScanResult(false, "Scan already in progress for this player")
            );
        }
        
        // Create scan progress tracker
        ScanProgress progress = new ScanProgress(playerId);
        // Registered before submission so getScanProgress can see the scan while it waits for the
        // next tick.
        activeScansByPlayer.put(playerId, progress);
        
        // The executor hands the work to Bukkit's scheduler, so the scan runs on the server main
        // thread on a later tick while the caller gets the future at once.
        return CompletableFuture.supplyAsync(() -> {
            // Timing starts when the task actually runs, so the wait for the tick is not counted
            // in the average.
            long startTime = System.currentTimeMillis();
            
            try {
                return performPlayerScan(player, progress);
            } finally {
                // Records time and clears the player's entry whether the scan returns or throws.
                long scanTime = System.currentTimeMillis() - startTime;
                totalScanTimeMs.addAndGet(scanTime);
                totalScansCompleted.incrementAndGet();
                activeScansByPlayer.remove(playerId);
            }
        }, runnable -> Bukkit.getScheduler().runTask(plugin, runnable))
        .orTimeout(scanTimeoutMs, TimeUnit.MILLISECONDS)
        .exceptionally(throwable -> {
            // orTimeout completes the future with TimeoutException if the main-thread task has not
            // finished within scanTimeoutMs; the message uses whole seconds, so 30000 ms gives "30
            // seconds". The scan task is not cancelled, and its finally block still clears the
            // entry when it runs.
            if (throwable instanceof TimeoutException) {
                return new ScanResult(false, "Scan timed out after " + 
                    (scanTimeoutMs / 1000) + " seconds");
            }
            activeScansByPlayer.remove(playerId);
            return new ScanResult(false, "Scan failed: " + throwable.getMessage());
        });
    }
    
    /**
     * Scan a batch of players asynchronously
     */
    public CompletableFuture<BatchScanResult> scanPlayersInBatch(Collection<? extends Player> players) {
        // Keeps the first eight characters of a random UUID string; used as the map key and in the
        // debug log.
        String batchId = UUID.randomUUID().toString().substring(0, 8);
        // Copies the players so the task's list does not follow later changes to the caller's
        // collection, such as a subList view.
        BatchScanTask batchTask = new BatchScanTask(batchId, new ArrayList<>(players));
        activeBatchScans.put(batchId, batchTask);
        
        // Runs on the scanner pool, not the main thread, because performBatchScan blocks until all
        // its main-thread scans finish.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            
            try {
                return performBatchScan(batchTask);
            } finally {
                long scanTime = System.currentTimeMillis() - startTime;
                activeBatchScans.remove(batchId);
                
                // The logged player count is read from the caller's collection after the scan.
                if (plugin.isDebugMode()) {
                    plugin.getLogger().info(String.format(
                        "[Batch Scan] Completed batch %s: %d players in %dms",
                        batchId, players.size(), scanTime
                    ));
                }
            }
        }, executorService);
    }
    
    /**
     * Scan all online players in batches
     */
    public CompletableFuture<BatchScanResult> scanAllOnlinePlayersAsync() {
        // Copy of the online players taken on the calling thread.
        List<Player> allPlayers = new ArrayList<>(Bukkit.getOnlinePlayers());
        
        if (allPlayers.isEmpty()) {
            // With no players, completes at once with zero totals and an empty map, and no batches
            // are submitted.
            return CompletableFuture.completedFuture(new BatchScanResult(0, 0, 0, new HashMap<>()));
        }
        
        // Split into batches
        List<List<Player>> batches = new ArrayList<>();
        // Cuts the list into consecutive slices of batchSize; with 23 players and a size of 10 the
        // slices are 0–9, 10–19 and 20–22, giving three batches.
        for (int i = 0; i < allPlayers.size(); i += batchSize) {
            batches.add(allPlayers.subList(i, Math.min(i + batchSize, allPlayers.size())));
        }
        
        // Process all batches
        List<CompletableFuture<BatchScanResult>> futures = new ArrayList<>();
        for (List<Player> batch : batches) {
            // Every batch is submitted before any is awaited, so up to maxConcurrentScans batches
            // run on the pool together and the rest queue.
            futures.add(scanPlayersInBatch(batch));
        }
        
        // Combine results
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> {
                // Starts from a zero result so merge can fold in every batch.
                BatchScanResult combined = new BatchScanResult(0, 0, 0, new HashMap<>());
                
                for (CompletableFuture<BatchScanResult> future : futures) {
                    // join does not block here because allOf has completed; if any batch failed,
                    // allOf completes exceptionally and this function is skipped.
                    BatchScanResult result = future.join();
                    combined = combined.merge(result);
                }
                
                return combined;
            });
    }
    
    /**
     * Perform single player scan
     */
    private ScanResult performPlayerScan(Player player, ScanProgress progress) {
        int suspiciousItems = 0;
        int totalScanned = 0;
        // Persistent IDs seen in this scan, so two stacks sharing an ID are checked only once,
        // though both still count toward totalScanned.
        Set<String> alreadyChecked = new HashSet<>();
        List<DetectionResult> detections = new ArrayList<>();
        
        // Create snapshot
        plugin.getInventorySnapshot().captureSnapshot(player);
        
        ItemStack[] contents = player.getInventory().getContents();
        // The total is the array length including empty slots, so progress counts slots, not
        // items.
        progress.setTotalItems(contents.length);
        
        for (int i = 0; i < contents.length; i++) {
            ItemStack item = contents[i];
            // Stores the slot index, so on the last of 41 slots progress reads 40 / 41, about 97.6
            // percent.
            progress.setCurrentItem(i);
            
            // Null slots and air are skipped before any counting.
            if (item == null || item.getType().isAir()) {
                continue;
            }
            
            // Only scan valuable items
            if (!plugin.getItemTracker().isValuableItem(item.getType().name())) {
                continue;
            }
            
            totalScanned++;
            totalItemsScanned.incrementAndGet();
            
            // Check for persistent ID
            String persistentId = plugin.getItemIDManager().getItemId(item);
            if (persistentId == null) {
                // Items without an ID get one now and are tagged with the scanning player as
                // creator and ASYNC_SCAN as source.
                persistentId = plugin.getItemIDManager().getOrCreateItemId(item);
                plugin.getItemIDManager().setItemCreator(item, player.getUniqueId());
                plugin.getItemIDManager().setItemSource(item, "ASYNC_SCAN");
            }
            
            // Skip IDs already checked in this scan
            if (alreadyChecked.contains(persistentId)) {
                continue;
            }
            alreadyChecked.add(persistentId);
            
            // Run detection
            DetectionResult result = plugin.getDetectionEngine().checkItem(player, item, persistentId);
            // Only unsafe results are counted and kept; safe ones are dropped.
            if (!result.isSafe()) {
                suspiciousItems++;
                detections.add(result);
                
                // Auto-quarantine on the main thread if required
                if (plugin.getQuarantineManager().shouldAutoQuarantine(result)) {
                    // Quarantine is deferred to a later main-thread task, so it happens after this
                    // scan returns and the result reflects the inventory as it was scanned.
                    Bukkit.getScheduler().runTask(plugin, () -> 
                        plugin.getQuarantineManager().quarantineItem(player, item, result)
                    );
                }
            }
        }
        
        // Check for rollback
        if (plugin.getInventorySnapshot().detectRollback(player)) {
            // A detected rollback adds one to the suspicious count without adding a
            // DetectionResult, so getSuspiciousItems can exceed the size of getDetections.
            suspiciousItems++;
        }
        
        // Scan for book exploits
        plugin.getBookExploitDetector().scanPlayerInventory(player);
        
        // Success is true whenever the loop finishes; problems surface as exceptions instead.
        return new ScanResult(true, suspiciousItems, totalScanned, detections,
            "Scan completed: " + suspiciousItems + " suspicious items found");
    }
    
    /**
     * Perform batch scan
     */
    private BatchScanResult performBatchScan(BatchScanTask task) {
        // Concurrent map because main-thread tasks write to it while the pool thread later reads
        // it.
        Map<UUID, ScanResult> individualResults = new ConcurrentHashMap<>();
        List<CompletableFuture<Void>> scanFutures = new ArrayList<>();
        
        for (Player player : task.getPlayers()) {
            // Each player gets a separate main-thread task; these ScanProgress objects are not put
            // in activeScansByPlayer, so getScanProgress returns null for batch-scanned players,
            // and no check is made for an in-flight single scan.
            CompletableFuture<Void> scanFuture = CompletableFuture.runAsync(() -> {
                ScanProgress progress = new ScanProgress(player.getUniqueId());
                ScanResult result = performPlayerScan(player, progress);
                individualResults.put(player.getUniqueId(), result);
                // Feeds getProgressPercent for callers of getActiveBatchScans.
                task.incrementCompleted();
            }, runnable -> Bukkit.getScheduler().runTask(plugin, runnable));
            
            // The futures are kept so the join below waits for every player; an exception in any
            // one scan makes that join throw and fails the whole batch.
            scanFutures.add(scanFuture);
        }
        
        // Wait for all scans to complete
        CompletableFuture.allOf(scanFutures.toArray(new CompletableFuture[0])).join();
        
        // Calculate totals
        int totalPlayers = task.getPlayers().size();
        // Totals come from the collected results, while totalPlayers comes from the task's list,
        // so it counts every player submitted.
        int totalSuspicious = individualResults.values().stream()
            .mapToInt(ScanResult::getSuspiciousItems)
            .sum();
        int totalItems = individualResults.values().stream()
            .mapToInt(ScanResult::getTotalScanned)
            .sum();
        
        return new BatchScanResult(totalPlayers, totalSuspicious, totalItems, individualResults);
    }
    
    /**
     * Get scan progress for a player
     */
    public ScanProgress getScanProgress(UUID playerId) {
        // Returns null when no single-player scan is registered for that id, including after one
        // has completed.
        return activeScansByPlayer.get(playerId);
    }
    
    /**
     * Get all active batch scans
     */
    public Collection<BatchScanTask> getActiveBatchScans() {
        // A copy, so callers can iterate while batches finish and are removed.
        return new ArrayList<>(activeBatchScans.values());
    }
    
    /**
     * Shutdown the scanner
     */
    public void shutdown() {
        // The scheduler is stopped without waiting; the scanner pool then gets up to ten seconds
        // to drain queued batches before running tasks are interrupted.
        scheduledExecutor.shutdown();
        executorService.shutdown();
        
        try {
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Being interrupted while waiting also forces an immediate stop.
            executorService.shutdownNow();
        }
    }
    
    /**
     * Start metrics reporter
     */
    private void startMetricsReporter() {
        // Report metrics every 5 minutes
        scheduledExecutor.scheduleAtFixedRate(() -> {
            // Skips logging outside debug mode and before any single scan has finished, which also
            // keeps the division below from dividing by zero.
            if (plugin.isDebugMode() && totalScansCompleted.get() > 0) {
                // Mean duration per single-player scan; 4500 ms over 3 scans gives 1500.00 ms.
                double avgScanTime = (double) totalScanTimeMs.get() / totalScansCompleted.get();
                plugin.getLogger().info(String.format(
                    "[Scanner Metrics] Total: %d | Items: %d | Avg Time: %.2fms | Active: %d",
                    totalScansCompleted.get(),
                    totalItemsScanned.get(),
                    avgScanTime,
                    activeScansByPlayer.size()
                ));
            }
        }, 5, 5, TimeUnit.MINUTES);
    }
    
    /**
     * Scan result class
     */
    public static class ScanResult {
        private final boolean success;
        private final int suspiciousItems;
        private final int totalScanned;
        private final List<DetectionResult> detections;
        private final String message;
        
        /**
         * Shorthand for outcomes without a scan, such as rejections, timeouts and failures, with
         * zero counts and an empty detection list.
         */
        public ScanResult(boolean success, String message) {
            this(success, 0, 0, new ArrayList<>(), message);
        }
        
        public ScanResult(boolean success, int suspiciousItems, int totalScanned,
                         List<DetectionResult> detections, String message) {
            this.success = success;
            this.suspiciousItems = suspiciousItems;
            this.totalScanned = totalScanned;
            this.detections = detections;
            this.message = message;
        }
        
        public boolean isSuccess() { return success; }
        public int getSuspiciousItems() { return suspiciousItems; }
        public int getTotalScanned() { return totalScanned; }
        public List<DetectionResult> getDetections() { return detections; }
        public String getMessage() { return message; }
    }
    
    /**
     * Batch scan result
     */
    public static class BatchScanResult {
        private final int totalPlayers;
        private final int totalSuspiciousItems;
        private final int totalItemsScanned;
        private final Map<UUID, ScanResult> individualResults;
        
        public BatchScanResult(int totalPlayers, int totalSuspiciousItems, 
                              int totalItemsScanned, Map<UUID, ScanResult> individualResults) {
            this.totalPlayers = totalPlayers;
            this.totalSuspiciousItems = totalSuspiciousItems;
            this.totalItemsScanned = totalItemsScanned;
            this.individualResults = individualResults;
        }
        
        /**
         * Returns a new result and leaves both inputs unchanged; the totals are added, so results
         * for 2 and 3 players give 5. If both maps hold the same player, the other entry replaces
         * this one while the player counts are still summed.
         */
        public BatchScanResult merge(BatchScanResult other) {
            // Copies into a new HashMap so the merged result never writes into either input's map.
            Map<UUID, ScanResult> merged = new HashMap<>(this.individualResults);
            merged.putAll(other.individualResults);
            
            return new BatchScanResult(
                this.totalPlayers + other.totalPlayers,
                this.totalSuspiciousItems + other.totalSuspiciousItems,
                this.totalItemsScanned + other.totalItemsScanned,
                merged
            );
        }
        
        public int getTotalPlayers() { return totalPlayers; }
        public int getTotalSuspiciousItems() { return totalSuspiciousItems; }
        public int getTotalItemsScanned() { return totalItemsScanned; }
        public Map<UUID, ScanResult> getIndividualResults() { return individualResults; }
    }
    
    /**
     * Scan progress tracker
     */
    public static class ScanProgress {
        private final UUID playerId;
        /**
         * volatile so a reader on another thread sees the latest slot set by the main-thread scan.
         */
        private volatile int currentItem;
        private volatile int totalItems;
        private final long startTime;
        
        public ScanProgress(UUID playerId) {
            this.playerId = playerId;
            this.startTime = System.currentTimeMillis();
        }
        
        public UUID getPlayerId() { return playerId; }
        public int getCurrentItem() { return currentItem; }
        public void setCurrentItem(int currentItem) { this.currentItem = currentItem; }
        public int getTotalItems() { return totalItems; }
        public void setTotalItems(int totalItems) { this.totalItems = totalItems; }
        
        /**
         * Measured from construction, which for scanPlayerAsync is before the task waits for the
         * main thread.
         */
        public long getElapsedTime() {
            return System.currentTimeMillis() - startTime;
        }
        
        public double getProgressPercent() {
            // Guards the division before setTotalItems has been called.
            if (totalItems == 0) return 0.0;
            // currentItem 9 of 36 slots gives 25.0.
            return (double) currentItem / totalItems * 100.0;
        }
    }
    
    /**
     * Batch scan task
     */
    public static class BatchScanTask {
        private final String batchId;
        private final List<Player> players;
        /**
         * Atomic because incrementCompleted is called from main-thread tasks while progress may be
         * read from other threads.
         */
        private final AtomicInteger completed;
        private final long startTime;
        
        public BatchScanTask(String batchId, List<Player> players) {
            this.batchId = batchId;
            this.players = players;
            this.completed = new AtomicInteger(0);
            this.startTime = System.currentTimeMillis();
        }
        
        public String getBatchId() { return batchId; }
        public List<Player> getPlayers() { return players; }
        public int getCompleted() { return completed.get(); }
        public void incrementCompleted() { completed.incrementAndGet(); }
        
        public long getElapsedTime() {
            return System.currentTimeMillis() - startTime;
        }
        
        public double getProgressPercent() {
            // An empty batch reports complete rather than dividing by zero.
            if (players.isEmpty()) return 100.0;
            // Three of ten players done gives 30.0.
            return (double) completed.get() / players.size() * 100.0;
        }
    }
}
