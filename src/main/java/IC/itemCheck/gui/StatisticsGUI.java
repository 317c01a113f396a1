/*
 * Builds a read-only, five-row chest menu that shows one viewer a snapshot of the plugin's item
 * tracking, detection, registry and JVM figures. The constructor builds the menu once, then
 * registers a refresh action that rebuilds the same two panes from fresh data: a black glass
 * filler and a content layer. Each panel factory reads its numbers from the plugin's tracker,
 * detection engine, registry or transaction logger when it is called, and turns them into item
 * lore. The export button copies the lore the six panels currently show into a timestamped text
 * file. The back button opens the admin dashboard.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.StaticPane;
import IC.itemCheck.registration.RegisteredItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * StatisticsGUI - Advanced statistics and metrics dashboard
 * Displays comprehensive server statistics with visual representations
 */
public class StatisticsGUI {

    /**
     * Source of every figure shown. Each panel factory queries its tracker, detection engine,
     * registry or logger again every time it runs.
     */
    private final ItemCheck plugin;
    /**
     * The one player this menu is built for. It receives the click sounds, the export messages and
     * the dashboard opened by the back button.
     */
    private final Player viewer;
    /**
     * Assigned once in createGui and kept across refreshes, which rebuild its contents rather than
     * replacing the menu object.
     */
    private ChestGui gui;

    /**
     * createGui must run before setupAutoRefresh, because the refresh action is set on gui, which
     * stays null until createGui assigns it. Building shows nothing; call open to display the
     * menu.
     */
    public StatisticsGUI(ItemCheck plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        createGui();
        setupAutoRefresh();
    }

    /**
     * Create the statistics GUI with multiple panels
     */
    private void createGui() {
        // Five rows of nine slots. Every pane below uses the same 9 by 5 grid, with x as the
        // column (0 to 8) and y as the row (0 to 4).
        gui = new ChestGui(5, "§4§lItemCheck §c§lStatistics");

        // Prevent item movement
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        // Background
        StaticPane background = new StaticPane(0, 0, 9, 5);
        fillBackground(background);
        gui.addPane(background);

        // Content panels
        StaticPane contentPane = new StaticPane(0, 0, 9, 5);

        // Overview stats (upper row, left)
        contentPane.addItem(createOverviewItem(), 2, 1);

        // Detection stats (upper row, center)
        contentPane.addItem(createDetectionStatsItem(), 4, 1);

        // Player stats (upper row, right)
        contentPane.addItem(createPlayerStatsItem(), 6, 1);

        // Item stats (lower row, left)
        contentPane.addItem(createItemStatsItem(), 2, 3);

        // Performance stats (lower row, center)
        contentPane.addItem(createPerformanceStatsItem(), 4, 3);

        // Top detected items (lower row, right)
        contentPane.addItem(createTopDetectedItem(), 6, 3);

        // Navigation
        contentPane.addItem(createBackItem(), 0, 4);
        contentPane.addItem(createExportItem(), 8, 4);

        // The content pane goes in after the background. The refresh action repeats this same
        // order and these same coordinates, so any layout change has to be made in both places.
        gui.addPane(contentPane);
    }

    /**
     * Fill background
     */
    private void fillBackground(StaticPane pane) {
        // One pane whose display name holds only a color code, so hovering shows no visible title.
        // It is wrapped in a new GuiItem for each of the 45 slots (9 columns by 5 rows), and none
        // of them has a click handler.
        ItemStack darkGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = darkGlass.getItemMeta();
        meta.setDisplayName("§c");
        darkGlass.setItemMeta(meta);

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 5; y++) {
                pane.addItem(new GuiItem(darkGlass), x, y);
            }
        }
    }

    /**
     * Create overview stats
     */
    private GuiItem createOverviewItem() {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lGeneral Overview");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        // These counts are the tracker's collection sizes and the registry and logger totals. They
        // are read only while the panel is being built, so the shown values change only on a build
        // or refresh.
        lore.add("§fTotal Items Tracked: §c" + plugin.getItemTracker().getAllTrackedItems().size());
        lore.add("§fValuable Items: §c" + plugin.getItemTracker().getValuableItems().size());
        lore.add("§fRegistered Items: §c" + plugin.getItemRegistry().getTotalRegisteredItems());
        lore.add("§fTotal Transactions: §c" + plugin.getTransactionLogger().getTotalTransactions());
        lore.add("§fActive Monitoring: §a✓");
        lore.add("§7");

        meta.setLore(lore);
        // Unbreaking with the level restriction ignored gives the item the enchantment glint, and
        // HIDE_ENCHANTS keeps the enchantment line out of the tooltip. The other panels repeat
        // this pair.
        meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
        });
    }

    /**
     * Create detection statistics
     */
    private GuiItem createDetectionStatsItem() {
        ItemStack item = new ItemStack(Material.REDSTONE_TORCH);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lDetection Statistics");

        // Get detection statistics from the DetectionEngine
        int flaggedCount = plugin.getDetectionEngine().getFlaggedItems().size();

        // Get detection type counts
        Map<String, Integer> detectionCounts = plugin.getDetectionEngine().getDetectionTypeCounts();
        // Sum of all per-type counts, used as the denominator for the percentages below. An empty
        // map gives 0.
        int totalDetections = detectionCounts.values().stream().mapToInt(Integer::intValue).sum();

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fFlagged Items: §c" + flaggedCount);
        lore.add("§fTotal Detections: §c" + totalDetections);
        lore.add("§fActive Monitoring: §a✓");
        lore.add("§7");
        lore.add("§fDetection Types:");

        // Show breakdown by type if data is available
        if (!detectionCounts.isEmpty()) {
            // Sorted by count, highest first, and cut to four. Types below the top four are left
            // out of the lore but still count in the total. Percentages use integer division and
            // truncate: counts of 3, 2 and 1 give a total of 6 and lines of 50%, 33% and 16%,
            // which add up to 99.
            detectionCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(4) // Show top 4 detection types
                    .forEach(entry -> {
                        // The guard matters when the map has entries but every count is 0, which
                        // would otherwise divide by zero.
                        int percent = totalDetections > 0 ? (entry.getValue() * 100 / totalDetections) : 0;
                        lore.add("  §c▸ §f" + entry.getKey() + ": §c" + percent + "%");
                    });
        } else {
            lore.add("  §7No detections yet");
        }

        lore.add("§7");

        meta.setLore(lore);
        meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
        });
    }

    /**
     * Create player statistics
     */
    private GuiItem createPlayerStatsItem() {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lPlayer Statistics");

        // Get actual player statistics
        int trackedPlayers = plugin.getItemTracker().getTrackedPlayers().size();
        // Counts everyone on the server, not only tracked players, so it can be above or below the
        // tracked figure.
        int onlinePlayers = viewer.getServer().getOnlinePlayers().size();

        // Calculate player statistics
        int totalItems = plugin.getItemTracker().getAllTrackedItems().size();
        // Integer division rounds down: 25 tracked items over 4 tracked players shows 6. With no
        // tracked players it shows 0 instead of dividing by zero.
        int avgItemsPerPlayer = trackedPlayers > 0 ? totalItems / trackedPlayers : 0;

        // Players without violations count as trusted
        int trustedPlayers = (int) plugin.getItemTracker().getTrackedPlayers().stream()
                .filter(uuid -> plugin.getDetectionEngine().getPlayerViolations(uuid) == 0)
                .count();

        // Every tracked player whose violation count is not exactly 0 lands here, so trusted plus
        // suspicious equals the tracked total from the first call.
        int suspiciousPlayers = trackedPlayers - trustedPlayers;

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fTotal Players Tracked: §c" + trackedPlayers);
        lore.add("§fPlayers Online: §c" + onlinePlayers);
        lore.add("§fTrusted Players: §a" + trustedPlayers);
        lore.add("§fSuspicious Players: §c" + suspiciousPlayers);
        lore.add("§7");
        lore.add("§fAvg Items/Player: §c" + avgItemsPerPlayer);
        lore.add("§7");

        meta.setLore(lore);
        meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
        });
    }

    /**
     * Create item statistics
     */
    private GuiItem createItemStatsItem() {
        ItemStack item = new ItemStack(Material.DIAMOND);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lItem Statistics");

        // Get actual item statistics
        Map<String, Integer> itemTypeCounts = new HashMap<>();
        // Groups tracked entries by material name. Each entry adds 1 to its type regardless of
        // stack size, since only the type is read.
        plugin.getItemTracker().getAllTrackedItems().values().forEach(fingerprint -> {
            String type = fingerprint.getItemStack().getType().name();
            itemTypeCounts.put(type, itemTypeCounts.getOrDefault(type, 0) + 1);
        });

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fMost Tracked Items:");

        // Show top 5 most common items
        if (!itemTypeCounts.isEmpty()) {
            // The five materials with the most entries, highest first. When counts tie, their
            // relative order is whatever the stream sort leaves.
            itemTypeCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(5)
                    .forEach(entry -> {
                        String material = entry.getKey().replace("_", " ");
                        // Turns an enum-style name into sentence case: DIAMOND_SWORD becomes
                        // DIAMOND SWORD, then Diamond sword. Only the very first letter stays
                        // upper case.
                        String displayName = material.substring(0, 1).toUpperCase() + material.substring(1).toLowerCase();
                        lore.add("  §c▸ §f" + displayName + ": §c" + entry.getValue());
                    });
        } else {
            lore.add("  §7No items tracked yet");
        }

        lore.add("§7");
        // The size of the tracker's item map, the same figure the overview panel shows as Total
        // Items Tracked.
        lore.add("§fTotal Unique IDs: §c" + plugin.getItemTracker().getAllTrackedItems().size());
        lore.add("§7");

        meta.setLore(lore);
        meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
        });
    }

    /**
     * Create performance statistics
     */
    private GuiItem createPerformanceStatsItem() {
        ItemStack item = new ItemStack(Material.COMPARATOR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lPerformance Metrics");

        // Memory stats
        Runtime runtime = Runtime.getRuntime();
        // Used heap is the allocated heap minus its free part. Two divisions by 1024 convert bytes
        // to megabytes, and each division rounds down.
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        long maxMemory = runtime.maxMemory() / 1024 / 1024;
        // The percentage is computed from the rounded megabyte values. For example, 512 of 2048 MB
        // gives 25.0 and shows green. Above 60 it turns yellow, and above 80 red.
        double memoryPercent = (double) usedMemory / maxMemory * 100.0;

        // Get cache statistics from DetectionEngine
        long totalChecks = plugin.getDetectionEngine().getTotalChecksPerformed();
        long avgCheckTime = plugin.getDetectionEngine().getAverageCheckTime();

        int cacheSize = plugin.getDetectionEngine().getCacheSize();
        double cacheHitRate = plugin.getDetectionEngine().getCacheHitRate();

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fMemory: §c" + usedMemory + "/" + maxMemory + " MB " +
                (memoryPercent > 80 ? "§c" : memoryPercent > 60 ? "§e" : "§a") +
                String.format("(%.1f%%)", memoryPercent));
        lore.add("§fCache Size: §c" + cacheSize + " items");
        // The hit rate is treated as a value from 0 to 100. Above 90 shows green, above 70 yellow,
        // and anything else red. For example, 75.0 shows yellow as 75.0%, where %% in the format
        // prints a literal percent sign.
        lore.add("§fCache Hit Rate: " + (cacheHitRate > 90 ? "§a" : cacheHitRate > 70 ? "§e" : "§c") +
                String.format("%.1f%%", cacheHitRate));
        lore.add("§7");
        lore.add("§fProcessing Stats:");
        lore.add("  §c▸ §fTotal Checks: §c" + totalChecks);
        lore.add("  §c▸ §fAvg Check Time: §c" + avgCheckTime + "ms");
        lore.add("§7");

        meta.setLore(lore);
        meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
        });
    }

    /**
     * Create top detected items display
     */
    private GuiItem createTopDetectedItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lTop Detected Items");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fMost Flagged Items:");

        // Get top 5 most detected items
        List<RegisteredItem> topItems = plugin.getItemRegistry().getMostDetectedItems(5);

        // An empty list shows a placeholder instead of numbered lines.
        if (topItems.isEmpty()) {
            lore.add("  §7No detections yet");
        } else {
            // The bound is the smaller of 5 and the list size, so a shorter list prints only what
            // it has and a longer one is cut at five. Lines are numbered from 1, so the first
            // reads 1. name (count).
            for (int i = 0; i < Math.min(5, topItems.size()); i++) {
                RegisteredItem regItem = topItems.get(i);
                lore.add(String.format("  §c%d. §f%s §7(§c%d§7)",
                        i + 1,
                        regItem.getDisplayName(),
                        regItem.getDetectionCount()));
            }
        }

        lore.add("§7");
        lore.add("§c▸ §fClick for full list");

        meta.setLore(lore);
        meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
        });
    }

    /**
     * Create back button
     */
    private GuiItem createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Back");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fReturn to dashboard");
        meta.setLore(lore);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
            // Builds a new AdminDashboard for the same viewer on every click and opens it.
            new AdminDashboard(plugin, viewer).open();
        });
    }

    /**
     * Create export button
     */
    private GuiItem createExportItem() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lExport Stats");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fExport statistics to file");
        lore.add("§7");
        lore.add("§c▸ §fClick to export");

        meta.setLore(lore);
        meta.addEnchant(org.bukkit.enchantments.Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(org.bukkit.inventory.ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // Write the shown statistics (name and lore of the six panels) to a file
            List<String> lines = new ArrayList<>();
            // These slots are the six panel positions under row times nine plus column: (2,1)
            // gives 11, (4,1) 13, (6,1) 15, (2,3) 29, (4,3) 31 and (6,3) 33. Each panel
            // contributes its name and then its lore lines, with color codes stripped. The file
            // therefore holds what the last build or refresh displayed, not newly computed
            // figures.
            for (int slot : new int[]{11, 13, 15, 29, 31, 33}) {
                ItemMeta shown = gui.getInventory().getItem(slot).getItemMeta();
                lines.add(ChatColor.stripColor(shown.getDisplayName()));
                shown.getLore().forEach(line -> lines.add(ChatColor.stripColor(line)));
            }
            // The file name carries the local time to the second. Two exports in the same second
            // get the same name, and the later write replaces the earlier file.
            File file = new File(plugin.getDataFolder(), "exports/statistics-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".txt");
            try {
                // Creates the exports folder, and the data folder if needed, before the write. The
                // result of mkdirs is not checked, so a folder that could not be created surfaces
                // as an IOException from the write.
                file.getParentFile().mkdirs();
                // Writes one line per list entry, encoded as UTF-8.
                Files.write(file.toPath(), lines);
            } catch (IOException e) {
                viewer.sendMessage("§c§lItemCheck §f§l→ §cExport failed: " + e.getMessage());
                // On failure the viewer sees the exception message, and the success sound and
                // message are skipped.
                return;
            }
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
            viewer.sendMessage("§c§lItemCheck §f§l→ §fStatistics exported to §c/plugins/ItemCheck/exports/");
        });
    }

    /**
     * Calculate detection rate
     */
    private int getDetectionRate() {
        // Calculate detections in last hour
        long now = System.currentTimeMillis();
        // 3,600,000 ms is 60 minutes times 60 seconds times 1000. The window runs from one hour
        // before now up to now, and the engine's count is cast to int.
        long oneHourAgo = now - 3600000; // 1 hour in ms
        return (int) plugin.getDetectionEngine().getDetectionsInTimeWindow(oneHourAgo, now);
    }

    /**
     * Setup auto-refresh
     */
    private void setupAutoRefresh() {
        // Each refresh clears the inventory and rebuilds both panes from newly created items, so
        // every panel reads its figures again. The positions here mirror those in createGui, and
        // the export slot list depends on them.
        gui.setRefreshAction(() -> {
            gui.clearInventory();
            StaticPane background = new StaticPane(0, 0, 9, 5);
            fillBackground(background);
            gui.addPane(background);

            StaticPane contentPane = new StaticPane(0, 0, 9, 5);
            contentPane.addItem(createOverviewItem(), 2, 1);
            contentPane.addItem(createDetectionStatsItem(), 4, 1);
            contentPane.addItem(createPlayerStatsItem(), 6, 1);
            contentPane.addItem(createItemStatsItem(), 2, 3);
            contentPane.addItem(createPerformanceStatsItem(), 4, 3);
            contentPane.addItem(createTopDetectedItem(), 6, 3);
            contentPane.addItem(createBackItem(), 0, 4);
            contentPane.addItem(createExportItem(), 8, 4);
            gui.addPane(contentPane);
        });
    }

    /**
     * Open the GUI
     */
    public void open() {
        // Shows the menu built in the constructor. Opening it again shows the same menu object,
        // with whatever contents the last build or refresh produced.
        gui.show(viewer);
    }
}
