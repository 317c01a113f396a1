/*
 * Runs the plugin lifecycle for an item duplication detector: PacketEvents is built in onLoad,
 * then onEnable reads config, creates the trackers and detectors, registers listeners and the
 * command, and schedules repeating tasks. Components are held in fields and handed out through
 * getters, so listeners and commands built with this instance reach the same shared trackers.
 * scanPlayerInventory is the main check path; it ties persistent item IDs, the tracker, shulker
 * analysis, the detection engine, particles and quarantine together for one player. Background
 * tasks prune old tracking data, save storage and compare inventory snapshots, and reloadPlugin
 * rereads only part of the configuration.
 */
package IC.itemCheck;

import IC.itemCheck.commands.AntiDupeCommand;
import IC.itemCheck.core.ItemFingerprint;
import IC.itemCheck.core.ItemTracker;
import IC.itemCheck.detection.BookExploitDetector;
import IC.itemCheck.detection.ChunkTracker;
import IC.itemCheck.detection.ContainerTracker;
import IC.itemCheck.detection.DetectionResult;
import IC.itemCheck.detection.DetectionWeights;
import IC.itemCheck.detection.DupeDetectionConfig;
import IC.itemCheck.detection.DupeDetectionEngine;
import IC.itemCheck.detection.InventorySnapshot;
import IC.itemCheck.detection.PacketAnalyzer;
import IC.itemCheck.detection.ShulkerBoxDetector;
import IC.itemCheck.effects.ParticleEffectsManager;
import org.bstats.bukkit.Metrics;
import IC.itemCheck.libs.packetevents.PacketEvents;
import IC.itemCheck.libs.packetevents.io.factory.spigot.SpigotPacketEventsBuilder;
import IC.itemCheck.listeners.BlockMiningListener;
import IC.itemCheck.listeners.DeathTrackingListener;
import IC.itemCheck.listeners.InventoryListener;
import IC.itemCheck.notifications.DiscordWebhook;
import IC.itemCheck.quarantine.QuarantineManager;
import IC.itemCheck.registration.CustomItemRegistry;
import IC.itemCheck.scanner.AsyncBatchScanner;
import IC.itemCheck.source.ItemSourceTracker;
import IC.itemCheck.storage.DataStorage;
import IC.itemCheck.transaction.TransactionLogger;
import IC.itemCheck.utils.InventoryStatistics;
import IC.itemCheck.utils.ItemIDManager;
import IC.itemCheck.utils.LanguageManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ItemCheck extends JavaPlugin {

    private ItemTracker itemTracker;
    private TransactionLogger transactionLogger;
    private DupeDetectionEngine detectionEngine;
    private CustomItemRegistry itemRegistry;
    private ContainerTracker containerTracker;
    private ShulkerBoxDetector shulkerDetector;
    private ItemSourceTracker sourceTracker;
    private ChunkTracker chunkTracker;
    private InventorySnapshot inventorySnapshot;
    private DataStorage dataStorage;
    private ItemIDManager itemIDManager;
    private PacketAnalyzer packetAnalyzer;
    private BookExploitDetector bookExploitDetector;
    private DiscordWebhook discordWebhook;
    private QuarantineManager quarantineManager;
    private AsyncBatchScanner batchScanner;
    private InventoryStatistics inventoryStats;
    private BlockMiningListener blockMiningListener;
    private DeathTrackingListener deathTrackingListener;
    private LanguageManager languageManager;
    private ParticleEffectsManager particleEffectsManager;
    private DetectionWeights detectionWeights;
    /**
     * Read from "debug-mode" by loadConfiguration and checked by the scan, the tasks and saveData
     * before they print extra console output.
     */
    private boolean debugMode;
    /**
     * Wall-clock milliseconds taken at the start of onEnable.
     */
    private long startTime;

    @Override
    public void onEnable() {
        // Set first so the recorded start covers all the enable work below.
        startTime = System.currentTimeMillis();

        // Must run before any getConfig read so that a first start gets the bundled default config
        // file.
        saveDefaultConfig();
        languageManager = new LanguageManager(this);

        // Only sets debugMode; the component settings are read later in initializeComponents.
        loadConfiguration();

        // The API object is created in onLoad, and init here completes the PacketEvents startup
        // sequence; the null check keeps enable going if it was never set.
        if (PacketEvents.getAPI() != null) {
            PacketEvents.getAPI().init();
        }

        // Identifier given to the bStats Metrics constructor on the next line.
        int pluginId = 27447;
        new Metrics(this, pluginId);

        // Order matters: registerEventListeners needs bookExploitDetector and packetAnalyzer from
        // initializeComponents, and the tasks use trackers and deathTrackingListener set by those
        // two steps.
        initializeComponents();
        registerEventListeners();
        registerCommands();
        startTasks();

        Bukkit.getConsoleSender().sendMessage("§7[ItemCheck] §aPlugin enabled - Version " + getDescription().getVersion());
    }

    @Override
    public void onLoad() {
        // Bukkit calls onLoad before onEnable, so PacketEvents is built and loaded here and only
        // initialized in onEnable.
        PacketEvents.setAPI(SpigotPacketEventsBuilder.build(this));
        // Packets are not re-encoded by default and the PacketEvents update check is off.
        PacketEvents.getAPI().getSettings()
                .reEncodeByDefault(false)
                .checkForUpdates(false)
                .bStats(true);
        PacketEvents.getAPI().load();
    }

    @Override
    public void onDisable() {
        // Each component is null-checked because onDisable can run after an onEnable that stopped
        // partway.
        if (itemTracker != null) {
            // Pruned before saveData so expired entries are dropped before anything is written.
            itemTracker.cleanupExpiredItems();
        }

        // Runs before dataStorage.close, since saveData writes through that storage.
        saveData();

        if (dataStorage != null) {
            dataStorage.close();
        }

        if (detectionEngine != null) {
            detectionEngine.shutdown();
        }

        if (packetAnalyzer != null) {
            packetAnalyzer.cleanup();
        }

        if (bookExploitDetector != null) {
            bookExploitDetector.cleanup();
        }

        if (batchScanner != null) {
            batchScanner.shutdown();
        }

        // Matches the init in onEnable; terminate is the last PacketEvents call of the lifecycle.
        if (PacketEvents.getAPI() != null) {
            PacketEvents.getAPI().terminate();
        }

        Bukkit.getConsoleSender().sendMessage("§7[ItemCheck] §cPlugin disabled");
    }

    private void initializeComponents() {
        // Any value other than "MYSQL", compared without case, gives FILE: "mysql" picks MYSQL,
        // while "sqlite" or a missing key picks FILE.
        String storageType = getConfig().getString("storage.type", "FILE");
        DataStorage.StorageType type = storageType.equalsIgnoreCase("MYSQL")
                ? DataStorage.StorageType.MYSQL
                : DataStorage.StorageType.FILE;
        dataStorage = new DataStorage(this, type);

        itemIDManager = new ItemIDManager(this);

        // Hours become milliseconds for the cleanup task: the default 24 gives 24 × 3,600,000 =
        // 86,400,000.
        long timeWindowHours = getConfig().getLong("tracking.time-window-hours", 24);
        timeWindowMillis = timeWindowHours * 3600000L;
        int expectedInsertions = getConfig().getInt("tracking.expected-insertions", 100000);
        // The tracker is created before the engine because the engine takes it and the transaction
        // logger as constructor arguments.
        itemTracker = new ItemTracker(timeWindowHours, expectedInsertions);

        // Capacity given to the TransactionLogger constructor; like the other values read here, it
        // is not reread by reloadPlugin.
        int maxHistorySize = getConfig().getInt("transactions.max-history-size", 10000);
        transactionLogger = new TransactionLogger(maxHistorySize);

        DupeDetectionConfig detectionConfig = loadDetectionConfig();
        detectionEngine = new DupeDetectionEngine(itemTracker, transactionLogger, detectionConfig);

        itemRegistry = new CustomItemRegistry();
        containerTracker = new ContainerTracker();
        shulkerDetector = new ShulkerBoxDetector();
        sourceTracker = new ItemSourceTracker();
        chunkTracker = new ChunkTracker();
        // The snapshot store is built with the argument 100.
        inventorySnapshot = new InventorySnapshot(100);

        packetAnalyzer = new PacketAnalyzer(this);
        bookExploitDetector = new BookExploitDetector(this);
        discordWebhook = new DiscordWebhook(this);
        quarantineManager = new QuarantineManager(this);
        batchScanner = new AsyncBatchScanner(this);
        inventoryStats = new InventoryStatistics(this);

        particleEffectsManager = new ParticleEffectsManager(this);

        detectionWeights = new DetectionWeights(this);

        // Runs last because it fills the itemTracker created above.
        loadValuableItems();
    }

    /**
     * Builds a fresh engine config from the current file, with defaults in milliseconds for each
     * window and 5 for the cluster threshold; used at enable and again by reloadPlugin.
     */
    private DupeDetectionConfig loadDetectionConfig() {
        DupeDetectionConfig config = new DupeDetectionConfig();

        config.setVelocityTimeWindow(getConfig().getLong("velocity.time-window-ms", 10000L));
        config.setLossEventTimeWindow(getConfig().getLong("cross-validation.loss-event-window-ms", 5000L));
        config.setClusterTimeWindow(getConfig().getLong("cluster.time-window-ms", 3000L));
        config.setClusterThreshold(getConfig().getInt("cluster.threshold", 5));

        // Each direct child key of "velocity.max-rates" is a material name and its value the
        // allowed rate, so "DIAMOND: 64" calls setMaxItemRate("DIAMOND", 64.0); with no such
        // section no rates are set.
        if (getConfig().contains("velocity.max-rates")) {
            for (String material : getConfig().getConfigurationSection("velocity.max-rates").getKeys(false)) {
                double rate = getConfig().getDouble("velocity.max-rates." + material);
                config.setMaxItemRate(material, rate);
            }
        }

        return config;
    }

    private void loadValuableItems() {
        // Clearing first makes a reload replace the list rather than add to it; a missing
        // "valuable-items" key leaves the list empty.
        itemTracker.clearValuableItems();
        List<String> valuableItems = getConfig().getStringList("valuable-items");
        for (String item : valuableItems) {
            itemTracker.addValuableItem(item);
        }
    }

    private void registerEventListeners() {
        getServer().getPluginManager().registerEvents(new InventoryListener(this), this);

        // Kept in fields because reloadPlugin and the cleanup task call these two listeners later.
        blockMiningListener = new BlockMiningListener(this);
        getServer().getPluginManager().registerEvents(blockMiningListener, this);

        deathTrackingListener = new DeathTrackingListener(this);
        getServer().getPluginManager().registerEvents(deathTrackingListener, this);

        getServer().getPluginManager().registerEvents(bookExploitDetector, this);
        // Packet events go through PacketEvents' own event manager instead of the Bukkit plugin
        // manager.
        PacketEvents.getAPI().getEventManager().registerListener(packetAnalyzer);
    }

    private void registerCommands() {
        AntiDupeCommand commandExecutor = new AntiDupeCommand(this);
        // "antidupe" must be declared in plugin.yml, because getCommand returns null for a command
        // that isn't declared.
        getCommand("antidupe").setExecutor(commandExecutor);
        getCommand("antidupe").setTabCompleter(commandExecutor);
    }

    private void startTasks() {
        // Config values are seconds and Bukkit timers count ticks at 20 per second, so the default
        // 600 gives 12,000 ticks, ten minutes, as both first delay and period.
        long cleanupInterval = getConfig().getLong("performance.cleanup-interval", 600) * 20L;
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, () -> {
            itemTracker.cleanupExpiredItems();
            // Each tracker prunes data older than the shared timeWindowMillis window set from
            // tracking.time-window-hours.
            containerTracker.clearOldData(timeWindowMillis);
            shulkerDetector.cleanupOldProfiles(timeWindowMillis);
            sourceTracker.cleanupOldData(timeWindowMillis);
            chunkTracker.cleanupOldData(timeWindowMillis);
            deathTrackingListener.cleanup();

            if (debugMode) {
                Bukkit.getConsoleSender().sendMessage("§7[ItemCheck] §e[DEBUG] §fCleaned up expired data");
            }
        }, cleanupInterval, cleanupInterval);

        // Default 300 seconds gives 6,000 ticks; saveData runs off the main thread on this timer.
        long saveInterval = getConfig().getLong("save-interval", 300) * 20L;
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, this::saveData, saveInterval, saveInterval);

        // Unlike the two tasks above, this one runs on the main server thread, every 40 ticks (two
        // seconds).
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                InventorySnapshot.InventoryComparison comparison = inventorySnapshot.compareWithLastSnapshot(player);
                if (comparison != null && comparison.hasChanges()) {
                    // Only a net change above 100 items counts, and even then it only logs in
                    // debug mode.
                    if (comparison.getNetItemChange() > 100) {
                        if (debugMode) {
                            getLogger().warning("[Debug] Large inventory change detected for " + player.getName());
                        }
                    }
                }
            }
        }, 40L, 40L);
    }

    /**
     * Defaults to 24 hours in milliseconds until initializeComponents replaces it from config; the
     * cleanup task reads it each run.
     */
    private long timeWindowMillis = 86400000L;

    private void saveData() {
        // Turning "storage.save-registered-items" off skips every save, the one during shutdown
        // included.
        if (!getConfig().getBoolean("storage.save-registered-items", true)) {
            return;
        }

        if (dataStorage != null) {
            dataStorage.saveAll();
        }

        if (debugMode) {
            Bukkit.getConsoleSender().sendMessage("§7[ItemCheck] §e[DEBUG] §fSaving data...");
        }
    }

    public void loadConfiguration() {
        debugMode = getConfig().getBoolean("debug-mode", false);
    }

    /**
     * Rereads the file and pushes new values into components that already exist; settings read
     * only in initializeComponents, such as storage type, tracking window and history size, take
     * effect only at the next enable.
     */
    public void reloadPlugin() {
        // Runs first so every getConfig read below sees the file as it is now.
        reloadConfig();

        languageManager.reload();

        loadConfiguration();

        DupeDetectionConfig detectionConfig = loadDetectionConfig();
        // The existing engine gets the new config in place, so it keeps its tracker and logger.
        detectionEngine.updateConfig(detectionConfig);

        loadValuableItems();

        if (blockMiningListener != null) {
            blockMiningListener.reloadTrackedBlocks();
        }

        if (discordWebhook != null) {
            // A new webhook object replaces the old one so it reads the current settings; it is
            // only rebuilt if one existed before.
            discordWebhook = new DiscordWebhook(this);
        }

        if (particleEffectsManager != null) {
            particleEffectsManager.loadConfiguration();
        }

        if (detectionWeights != null) {
            detectionWeights.reload();
        }

        Bukkit.getConsoleSender().sendMessage("§7[ItemCheck] §aConfiguration reloaded successfully");
    }

    /**
     * Returns how many valuable items were flagged, plus one if a rollback is detected; the book
     * exploit scan at the end does not add to the count.
     */
    public int scanPlayerInventory(Player player) {
        int suspiciousItems = 0;
        int totalScanned = 0;

        Set<String> alreadyChecked = new HashSet<>();

        // Captured before the loop, ahead of the rollback check after it.
        inventorySnapshot.captureSnapshot(player);

        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            // Only materials on the valuable-items list are scanned or counted.
            if (!itemTracker.isValuableItem(item.getType().name())) {
                continue;
            }

            totalScanned++;

            // An item with no persistent ID gets one here, tagged with this player as creator and
            // "SCAN_DETECTED" as its source.
            String persistentId = itemIDManager.getItemId(item);
            if (persistentId == null) {
                persistentId = itemIDManager.getOrCreateItemId(item);

                itemIDManager.setItemCreator(item, player.getUniqueId());
                itemIDManager.setItemSource(item, "SCAN_DETECTED");
            }

            // Stacks sharing a persistent ID are checked once per scan, so two stacks with one ID
            // add at most one to the count.
            if (alreadyChecked.contains(persistentId)) {
                continue;
            }
            alreadyChecked.add(persistentId);

            boolean isShulkerSuspicious = false;
            if (shulkerDetector.isShulkerBox(item)) {
                ShulkerBoxDetector.ShulkerBoxProfile profile = shulkerDetector.analyzeShulkerBox(item);

                // A shulker box is counted once if its profile is a duplicate, holds overstacked
                // items or holds a nested shulker; a null profile is never counted.
                if (profile != null && (profile.isDuplicate() ||
                        shulkerDetector.hasOverstackedItems(item) ||
                        shulkerDetector.isNestedShulker(item))) {

                    suspiciousItems++;
                    isShulkerSuspicious = true;

                    if (debugMode) {
                        Bukkit.getConsoleSender().sendMessage(
                                "§7[ItemCheck] §e[DEBUG] §fSuspicious shulker box: §c" + player.getName()
                        );
                    }
                }
            }

            // A shulker already flagged skips the engine check, so one item is never counted
            // twice.
            if (!isShulkerSuspicious) {
                ItemFingerprint fingerprint = itemTracker.getFingerprint(persistentId);
                // An ID the tracker doesn't know yet is registered before the engine checks it.
                if (fingerprint == null) {
                    fingerprint = itemTracker.trackItem(item, player, persistentId);
                }

                // In creative mode the item's source is recorded as CREATIVE at the player's
                // current location.
                if (player.getGameMode() == GameMode.CREATIVE) {
                    sourceTracker.trackItemSource(item, player,
                            ItemSourceTracker.SourceType.CREATIVE, player.getLocation());
                }

                DetectionResult result = detectionEngine.checkItem(player, item, persistentId);

                if (!result.isSafe()) {
                    suspiciousItems++;

                    if (debugMode) {
                        Bukkit.getConsoleSender().sendMessage(
                                String.format("§7[ItemCheck] §e[DEBUG] §fFlagged: §c%s §fwith flags: §c%s",
                                        item.getType(), result.getFlags())
                        );
                    }

                    if (particleEffectsManager != null && particleEffectsManager.isEnabled()) {
                        particleEffectsManager.showParticlesForItem(player, item, result);
                    }

                    // Quarantine is left to the manager's rule on the result, so a flagged item is
                    // not always removed.
                    if (quarantineManager.shouldAutoQuarantine(result)) {
                        quarantineManager.quarantineItem(player, item, result);
                    }
                }
            }
        }

        // Adds one to the count, whatever number of items took part in the rollback.
        if (inventorySnapshot.detectRollback(player)) {
            if (debugMode) {
                Bukkit.getConsoleSender().sendMessage(
                        "§7[ItemCheck] §e[DEBUG] §fRollback detected: §c" + player.getName()
                );
            }
            suspiciousItems++;
        }

        bookExploitDetector.scanPlayerInventory(player);

        if (debugMode) {
            Bukkit.getConsoleSender().sendMessage(
                    String.format("§7[ItemCheck] §e[DEBUG] §fScan complete: §c%s §f- Scanned: §c%d §f- Suspicious: §c%d",
                            player.getName(), totalScanned, suspiciousItems)
            );
        }

        return suspiciousItems;
    }

    public ItemTracker getItemTracker() {
        return itemTracker;
    }

    public TransactionLogger getTransactionLogger() {
        return transactionLogger;
    }

    public DupeDetectionEngine getDetectionEngine() {
        return detectionEngine;
    }

    public CustomItemRegistry getItemRegistry() {
        return itemRegistry;
    }

    public ContainerTracker getContainerTracker() {
        return containerTracker;
    }

    public ShulkerBoxDetector getShulkerDetector() {
        return shulkerDetector;
    }

    public ItemSourceTracker getSourceTracker() {
        return sourceTracker;
    }

    public ChunkTracker getChunkTracker() {
        return chunkTracker;
    }

    public InventorySnapshot getInventorySnapshot() {
        return inventorySnapshot;
    }

    public DataStorage getDataStorage() {
        return dataStorage;
    }

    public ItemIDManager getItemIDManager() {
        return itemIDManager;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Changes only the running value; the next reloadPlugin resets it from "debug-mode".
     */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public PacketAnalyzer getPacketAnalyzer() {
        return packetAnalyzer;
    }

    public BookExploitDetector getBookExploitDetector() {
        return bookExploitDetector;
    }

    public DiscordWebhook getDiscordWebhook() {
        return discordWebhook;
    }

    public QuarantineManager getQuarantineManager() {
        return quarantineManager;
    }

    public AsyncBatchScanner getBatchScanner() {
        return batchScanner;
    }

    public InventoryStatistics getInventoryStats() {
        return inventoryStats;
    }

    public long getStartTime() {
        return startTime;
    }

    public BlockMiningListener getBlockMiningListener() {
        return blockMiningListener;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ParticleEffectsManager getParticleEffectsManager() {
        return particleEffectsManager;
    }

    public DetectionWeights getDetectionWeights() {
        return detectionWeights;
    }
}
