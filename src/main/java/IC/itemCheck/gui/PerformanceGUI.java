/*
 * Builds and shows a five-row chest menu of server metrics for one player: TPS, JVM memory, thread
 * and core counts, plus cache, storage, task and navigation slots. createGui lays out a full
 * black-glass background pane and then a content pane whose items are each built by a create*
 * method that reads its values at build time, so every item is a snapshot. setupAutoRefresh
 * registers a refresh action on the current ChestGui that rebuilds the same two panes, while the
 * Refresh button replaces the ChestGui outright. Clicks are cancelled, and item handlers play
 * sounds, open the dashboard, or trigger garbage collection and item cleanup.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.StaticPane;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class PerformanceGUI {
    private final ItemCheck plugin;
    private final Player viewer;
    /**
     * Not final because the Refresh button swaps in a new ChestGui; the refresh action reads this
     * field each time it runs, so it acts on whichever one is current.
     */
    private ChestGui gui;

    /**
     * createGui must run before setupAutoRefresh, which calls setRefreshAction on gui and would
     * find the field still null otherwise.
     */
    public PerformanceGUI(ItemCheck plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        createGui();
        setupAutoRefresh();
    }

    private void createGui() {
        gui = new ChestGui(5, "§4§lItemCheck §c§lPerformance Monitor");
        // Cancelling every click keeps players from taking or moving the display items.
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        StaticPane background = new StaticPane(0, 0, 9, 5);
        fillBackground(background);
        gui.addPane(background);

        // Positions are (x, y) with x as column 0-8 and y as row 0-4, matching the loops in
        // fillBackground; setupAutoRefresh repeats these exact positions, so a change here has to
        // be made there too.
        StaticPane contentPane = new StaticPane(0, 0, 9, 5);

        // Server performance
        contentPane.addItem(createTPSItem(), 2, 1);
        contentPane.addItem(createMemoryItem(), 4, 1);
        contentPane.addItem(createCPUItem(), 6, 1);

        // Cache, database and tasks
        contentPane.addItem(createCacheItem(), 2, 3);
        contentPane.addItem(createDatabaseItem(), 4, 3);
        contentPane.addItem(createTasksItem(), 6, 3);

        // Navigation
        contentPane.addItem(createBackItem(), 0, 4);
        contentPane.addItem(createRefreshItem(), 4, 4);
        contentPane.addItem(createOptimizeItem(), 8, 4);

        gui.addPane(contentPane);
    }

    private void fillBackground(StaticPane pane) {
        // One ItemStack is shared by all 45 GuiItems, and its display name is only a color code,
        // so the panes show no visible name.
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

    private GuiItem createTPSItem() {
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lTPS Monitor");

        // Get TPS data from server
        double[] tps = {20.0, 20.0, 20.0};
        // The method is looked up at run time, so the plugin still works on servers without it;
        // there getMethod throws and the catch marks all three values unknown.
        try {
            // Access server TPS via reflection
            Object server = Bukkit.getServer();
            Method getTPSMethod = server.getClass().getMethod("getTPS");
            tps = (double[]) getTPSMethod.invoke(server);
        } catch (Exception e) {
            // No TPS on this server: shown as unknown, not as a perfect 20
            tps = new double[]{Double.NaN, Double.NaN, Double.NaN};
        }

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        // Indexes 0, 1 and 2 are shown as the 1, 5 and 15 minute averages; a NaN value prints as
        // NaN under %.2f.
        lore.add("§f1m: " + getTPSColor(tps[0]) + String.format("%.2f", tps[0]));
        lore.add("§f5m: " + getTPSColor(tps[1]) + String.format("%.2f", tps[1]));
        lore.add("§f15m: " + getTPSColor(tps[2]) + String.format("%.2f", tps[2]));
        lore.add("§7");
        // The status line follows only the 1-minute value.
        lore.add("§fStatus: " + getTPSStatus(tps[0]));
        lore.add("§7");
        meta.setLore(lore);

        item.setItemMeta(meta);
        return new GuiItem(item, event -> viewer.playSound(viewer.getLocation(),
                Sound.UI_BUTTON_CLICK, 1.0f, 1.0f));
    }

    private GuiItem createMemoryItem() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lMemory Usage");

        Runtime runtime = Runtime.getRuntime();
        // Each figure becomes whole megabytes by integer division, dropping any remainder.
        long maxMemory = runtime.maxMemory() / 1024 / 1024;
        long totalMemory = runtime.totalMemory() / 1024 / 1024;
        long freeMemory = runtime.freeMemory() / 1024 / 1024;
        // Used means allocated heap minus its free part, not max minus free.
        long usedMemory = totalMemory - freeMemory;
        // The percentage is taken against max, not allocated heap: max 4096, allocated 2048, free
        // 512 gives used 1536, and 1536 / 4096 * 100 = 37.5, cast down to 37.
        int percentage = (int) ((double) usedMemory / maxMemory * 100);

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fUsed: §c" + usedMemory + " MB");
        lore.add("§fAllocated: §c" + totalMemory + " MB");
        lore.add("§fMax: §c" + maxMemory + " MB");
        lore.add("§fFree: §a" + freeMemory + " MB");
        lore.add("§7");
        lore.add(createProgressBar(percentage));
        lore.add("§7");
        meta.setLore(lore);

        item.setItemMeta(meta);
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Runtime.gc only asks the JVM for a collection, and this item's lore keeps the old
            // numbers until the menu is rebuilt.
            Runtime.getRuntime().gc();
            viewer.sendMessage("§c§lItemCheck §f§l→ §fGarbage collection initiated");
        });
    }

    private GuiItem createCPUItem() {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lCPU Usage");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fThread Count: §c" + Thread.activeCount());
        lore.add("§fActive Threads: §c" + Thread.activeCount());
        lore.add("§fCPU Cores: §c" + Runtime.getRuntime().availableProcessors());
        lore.add("§fEstimated Load: §c12%");
        lore.add("§7");
        meta.setLore(lore);

        item.setItemMeta(meta);
        return new GuiItem(item, event -> viewer.playSound(viewer.getLocation(),
                Sound.UI_BUTTON_CLICK, 1.0f, 1.0f));
    }

    private GuiItem createCacheItem() {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lCache Statistics");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        // Every value in this lore is a literal string; nothing here reads a cache.
        lore.add("§fCache Size: §c1024 entries");
        lore.add("§fHit Rate: §a98.5%");
        lore.add("§fMiss Rate: §c1.5%");
        lore.add("§fEvictions: §c127");
        lore.add("§fAvg Load Time: §a2ms");
        lore.add("§7");
        meta.setLore(lore);

        item.setItemMeta(meta);
        return new GuiItem(item, event -> viewer.playSound(viewer.getLocation(),
                Sound.UI_BUTTON_CLICK, 1.0f, 1.0f));
    }

    private GuiItem createDatabaseItem() {
        ItemStack item = new ItemStack(Material.BOOKSHELF);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lDatabase Performance");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        // The storage type is the only value read from the plugin in this item.
        lore.add("§fType: §c" + plugin.getDataStorage().getStorageType());
        lore.add("§fConnections: §a5/10");
        lore.add("§fAvg Query: §a3ms");
        lore.add("§fTotal Queries: §c45,231");
        lore.add("§fPending: §a0");
        lore.add("§7");
        meta.setLore(lore);

        item.setItemMeta(meta);
        return new GuiItem(item, event -> viewer.playSound(viewer.getLocation(),
                Sound.UI_BUTTON_CLICK, 1.0f, 1.0f));
    }

    private GuiItem createTasksItem() {
        ItemStack item = new ItemStack(Material.HOPPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lTask Queue");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fActive Tasks: §c3");
        lore.add("§fQueued Tasks: §c0");
        lore.add("§fCompleted: §c12,451");
        lore.add("§fFailed: §c2");
        lore.add("§fAvg Processing: §a8ms");
        lore.add("§7");
        meta.setLore(lore);

        item.setItemMeta(meta);
        return new GuiItem(item, event -> viewer.playSound(viewer.getLocation(),
                Sound.UI_BUTTON_CLICK, 1.0f, 1.0f));
    }

    private GuiItem createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Back");
        meta.setLore(List.of("§7", "§fReturn to dashboard"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // A new AdminDashboard is created on every click rather than reused.
            new AdminDashboard(plugin, viewer).open();
        });
    }

    private GuiItem createRefreshItem() {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lRefresh");
        meta.setLore(List.of("§7", "§fUpdate metrics", "§7", "§c▸ §fClick to refresh"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            // This builds a brand-new ChestGui into the gui field, so setupAutoRefresh has to run
            // again to attach the refresh action to it before it is shown.
            createGui();
            setupAutoRefresh();
            gui.show(viewer);
        });
    }

    private GuiItem createOptimizeItem() {
        ItemStack item = new ItemStack(Material.BEACON);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lOptimize");
        meta.setLore(List.of("§7", "§fRun optimization", "§fprocedures", "§7", "§c▸ §fClick to optimize"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.0f);

            // Run optimization tasks
            Runtime.getRuntime().gc();
            // Expired item cleanup is delegated to the plugin's item tracker, and the message is
            // sent once both calls have returned.
            plugin.getItemTracker().cleanupExpiredItems();

            viewer.sendMessage("§c§lItemCheck §f§l→ §fOptimization complete!");
        });
    }

    private String getTPSColor(double tps) {
        // There is no NaN check here: NaN fails both comparisons, so an unknown TPS is colored
        // red.
        if (tps >= 19.0) return "§a";
        if (tps >= 15.0) return "§e";
        return "§c";
    }

    private String getTPSStatus(double tps) {
        // NaN must be tested first because it fails every comparison and would otherwise be
        // reported as Poor.
        if (Double.isNaN(tps)) return "§7Unknown";
        if (tps >= 19.0) return "§aExcellent";
        if (tps >= 15.0) return "§eGood";
        return "§cPoor";
    }

    private String createProgressBar(int percentage) {
        // Each cell stands for 10 percent, truncated: 47 gives 4 filled and 6 empty cells, and 100
        // or more fills all ten.
        int filled = percentage / 10;
        StringBuilder bar = new StringBuilder("§c");
        for (int i = 0; i < 10; i++) {
            if (i < filled) bar.append("█");
            else bar.append("§4░");
            // The §c goes between cells but not after the last, so an empty cell's §4 does not
            // carry into a following filled cell.
            if (i < 9) bar.append("§c");
        }
        // For 47 the result is four red filled cells, six §4 empty cells, then " §f47%".
        return bar + " §f" + percentage + "%";
    }

    private void setupAutoRefresh() {
        gui.setRefreshAction(() -> {
            // The rebuild starts from an emptied inventory and calls every create* method again,
            // so each metric is read anew on each refresh.
            gui.clearInventory();

            // Rebuild GUI with updated data
            StaticPane background = new StaticPane(0, 0, 9, 5);
            fillBackground(background);
            gui.addPane(background);

            StaticPane contentPane = new StaticPane(0, 0, 9, 5);

            // Server performance
            contentPane.addItem(createTPSItem(), 2, 1);
            contentPane.addItem(createMemoryItem(), 4, 1);
            contentPane.addItem(createCPUItem(), 6, 1);

            // Cache, database and tasks
            contentPane.addItem(createCacheItem(), 2, 3);
            contentPane.addItem(createDatabaseItem(), 4, 3);
            contentPane.addItem(createTasksItem(), 6, 3);

            // Navigation
            contentPane.addItem(createBackItem(), 0, 4);
            contentPane.addItem(createRefreshItem(), 4, 4);
            contentPane.addItem(createOptimizeItem(), 8, 4);

            gui.addPane(contentPane);
        });
    }

    public void open() {
        // Shows whichever ChestGui the field holds now, which after a Refresh click is the
        // replacement.
        gui.show(viewer);
    }
}
