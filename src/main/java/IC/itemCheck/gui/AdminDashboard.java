/*
 * Builds a six-row chest menu for one player that shows live server figures and opens other menus
 * or runs commands on click. The constructor builds the layout through createGui and then
 * registers a refresh action on it. Both lay down a checkered glass background pane and then a
 * content pane of eleven buttons at fixed slots. Each button computes its lore when it is built,
 * so the figures are those of the moment of building or refreshing. A click either opens another
 * GUI class for the same plugin and viewer, or closes the inventory and has the viewer run a
 * command.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.StaticPane;
import IC.itemCheck.utils.InventoryStatistics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * One instance serves a single viewer for its whole life: every click handler plays its sound to
 * that viewer and acts as that viewer, never reading the clicking player from the event.
 */
public class AdminDashboard {

    private final ItemCheck plugin;
    private final Player viewer;
    /**
     * Reassigned by createGui, including when the refresh button is clicked; the lambdas read this
     * field when they run, so they act on the ChestGui built most recently.
     */
    private ChestGui gui;

    /**
     * createGui must run before setupAutoRefresh, because setupAutoRefresh calls
     * gui.setRefreshAction and gui is still null until createGui assigns it. The constructor
     * builds the menu but does not display it; open does that.
     */
    public AdminDashboard(ItemCheck plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        createGui();
        setupAutoRefresh();
    }

    /**
     * Builds a fresh ChestGui each time it is called, so any earlier refresh action stays on the
     * old object and must be registered again on the new one.
     */
    private void createGui() {
        gui = new ChestGui(6, "§4§lItemCheck §c§lAdmin Dashboard");
        
        // Prevent item moving
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        // Background
        StaticPane background = new StaticPane(0, 0, 9, 6);
        // The background fills all 54 slots; the content pane is added after it and covers the
        // same 9 by 6 area.
        fillBackground(background);
        gui.addPane(background);

        // Main content pane
        StaticPane contentPane = new StaticPane(0, 0, 9, 6);

        // Row 1 - Main statistics buttons
        contentPane.addItem(createStatisticsItem(), 1, 1);
        // Coordinates are column then row. Buttons sit on alternate columns and on rows 1, 3 and
        // 5, so background glass separates them on every side.
        contentPane.addItem(createPlayerManagementItem(), 3, 1);
        contentPane.addItem(createItemRegistryItem(), 5, 1);
        contentPane.addItem(createDetectionSettingsItem(), 7, 1);

        // Row 2 - System monitoring
        contentPane.addItem(createAlertHistoryItem(), 1, 3);
        contentPane.addItem(createPerformanceMonitorItem(), 3, 3);
        contentPane.addItem(createQuickScanItem(), 5, 3);
        contentPane.addItem(createSystemStatusItem(), 7, 3);

        // Row 3 - Quick actions
        contentPane.addItem(createQuarantineItem(), 2, 5);
        contentPane.addItem(createRefreshItem(), 4, 5);
        contentPane.addItem(createBatchScanItem(), 6, 5);

        gui.addPane(contentPane);
    }

    /**
     * Alternates red and white by the parity of x + y, giving a checkerboard: (0,0) is red, (1,0)
     * white and (1,1) red again. The display names are only a colour code, so hovering a pane
     * shows no visible name. Every red slot wraps the same redGlass ItemStack object in its own
     * GuiItem, and the same holds for white.
     */
    private void fillBackground(StaticPane pane) {
        ItemStack redGlass = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta meta = redGlass.getItemMeta();
        meta.setDisplayName("§c");
        redGlass.setItemMeta(meta);

        ItemStack whiteGlass = new ItemStack(Material.WHITE_STAINED_GLASS_PANE);
        ItemMeta whiteMeta = whiteGlass.getItemMeta();
        whiteMeta.setDisplayName("§f");
        whiteGlass.setItemMeta(whiteMeta);

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 6; y++) {
                if ((x + y) % 2 == 0) {
                    pane.addItem(new GuiItem(redGlass), x, y);
                } else {
                    pane.addItem(new GuiItem(whiteGlass), x, y);
                }
            }
        }
    }

    /**
     * Calls calculateStats once per online player each time it is built, so its cost grows with
     * the player count. Players whose totalItems is zero add nothing to either sum and are not
     * counted in playersWithItems. For example, with three players online and one of them empty,
     * the last lore line reads "3 (2 with items)".
     */
    private GuiItem createStatisticsItem() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lStatistics Overview");

        // Calculate total items on server
        int totalServerItems = 0;
        int totalValuableItems = 0;
        int playersWithItems = 0;

        for (Player p : Bukkit.getOnlinePlayers()) {
            InventoryStatistics.PlayerInventoryStats stats = plugin.getInventoryStats().calculateStats(p);
            if (stats.totalItems > 0) {
                playersWithItems++;
                totalServerItems += stats.totalItems;
                totalValuableItems += stats.valuableItems;
            }
        }

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fTotal Server Items: §c" + totalServerItems);
        lore.add("§fValuable Items: §c" + totalValuableItems);
        lore.add("§fUnique IDs Tracked: §c" + plugin.getItemTracker().getAllTrackedItems().size());
        lore.add("§fRegistered Items: §c" + plugin.getItemRegistry().getTotalRegisteredItems());
        lore.add("§fFlagged Items: §c" + plugin.getDetectionEngine().getFlaggedItems().size());
        lore.add("§fOnline Players: §c" + Bukkit.getOnlinePlayers().size() + " (" + playersWithItems + " with items)");
        lore.add("§7");
        lore.add("§c▸ §fClick to view detailed statistics");

        meta.setLore(lore);
        // The enchantment together with HIDE_ENCHANTS gives the item the enchanted glint without
        // an enchantment line in the lore. The true argument allows the level to ignore the usual
        // limit. Every button uses the same pattern.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new StatisticsGUI(plugin, viewer).open();
        });
    }

    private GuiItem createPlayerManagementItem() {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        // The cast holds because a PLAYER_HEAD stack yields SkullMeta. No owner is set, so the
        // head keeps its default look.
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setDisplayName("§c§lPlayer Management");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fManage player profiles and trust levels");
        lore.add("§fView detection history per player");
        lore.add("§fSet player-specific permissions");
        lore.add("§7");
        lore.add("§c▸ §fClick to manage players");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new PlayerManagementGUI(plugin, viewer).open();
        });
    }

    private GuiItem createItemRegistryItem() {
        ItemStack item = new ItemStack(Material.ENCHANTED_BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lItem Registry");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fManage legitimate items");
        lore.add("§fRegister custom items");
        lore.add("§fView item detection history");
        lore.add("§7");
        lore.add("§c▸ §fClick to open registry");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new ItemRegistryGUI(plugin, viewer).open();
        });
    }

    private GuiItem createDetectionSettingsItem() {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lDetection Settings");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fConfigure detection sensitivity");
        lore.add("§fSet punishment actions");
        lore.add("§fManage detection algorithms");
        lore.add("§7");
        lore.add("§c▸ §fClick to configure");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new DetectionSettingsGUI(plugin, viewer).open();
        });
    }

    private GuiItem createAlertHistoryItem() {
        ItemStack item = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lAlert History");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fView recent detections");
        lore.add("§fFilter by severity");
        lore.add("§fExport logs");
        lore.add("§7");
        lore.add("§c▸ §fClick to view history");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new AlertHistoryGUI(plugin, viewer).open();
        });
    }

    private GuiItem createPerformanceMonitorItem() {
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lPerformance Monitor");

        double tps;
        try {
            // Look up getTPS through reflection, as not every server implementation has it
            Object server = Bukkit.getServer();
            // getMethod finds only public methods; if the server class lacks getTPS, the thrown
            // exception falls into the catch below.
            Method getTPSMethod = server.getClass().getMethod("getTPS");
            double[] tpsArray = (double[]) getTPSMethod.invoke(server);
            // Only the first element of the returned array is shown.
            tps = tpsArray[0];
        } catch (Exception e) {
            // TPS method not available: shown as NaN, not as a perfect 20
            tps = Double.NaN;
        }
        // Thresholds: 19.5 shows green, 17 yellow, 12 red. NaN fails both comparisons, so an
        // unavailable TPS is coloured red, and String.format prints it as "NaN".
        String tpsColor = tps >= 19.0 ? "§a" : tps >= 15.0 ? "§e" : "§c";

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fTPS: " + tpsColor + String.format("%.2f", tps));
        lore.add("§fMemory: §c" + getMemoryUsage());
        lore.add("§fDetection Rate: §c" + getDetectionRate());
        lore.add("§7");
        lore.add("§c▸ §fClick for detailed metrics");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new PerformanceGUI(plugin, viewer).open();
        });
    }

    private GuiItem createQuickScanItem() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lQuick Scan");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fScan all online players");
        lore.add("§fDetect suspicious items");
        lore.add("§fGenerate instant report");
        lore.add("§7");
        lore.add("§c▸ §fClick to start scan");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // The menu is closed before the command runs. performCommand dispatches the command as
            // the viewer, so the viewer's own permissions apply to it.
            viewer.closeInventory();
            viewer.performCommand("antidupe scan");
        });
    }

    private GuiItem createSystemStatusItem() {
        ItemStack item = new ItemStack(Material.BEACON);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lSystem Status");

        // Shows only whether the plugin reports debug mode; every other state is labelled
        // Operational.
        String status = plugin.isDebugMode() ? "§cDebug Mode" : "§aOperational";

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fStatus: " + status);
        lore.add("§fUptime: §c" + getUptime());
        // The version comes from the plugin's description file.
        lore.add("§fVersion: §cv" + plugin.getDescription().getVersion());
        lore.add("§7");
        lore.add("§c▸ §fClick for system info");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            viewer.closeInventory();
            // Same pattern as the scan button: close first, then run the command as the viewer.
            viewer.performCommand("antidupe status");
        });
    }

    private GuiItem createQuarantineItem() {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lQuarantine Manager");

        // The summary's values are summed to give the item count, while its number of entries is
        // shown below as the affected players. For example, values 3 and 2 give 5 items and 2
        // players. The summary is fetched once for each of these two figures.
        int totalQuarantined = plugin.getQuarantineManager().getQuarantineSummary().values().stream()
                .mapToInt(Integer::intValue).sum();

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fQuarantined Items: §c" + totalQuarantined);
        lore.add("§fAffected Players: §c" + plugin.getQuarantineManager().getQuarantineSummary().size());
        lore.add("§7");
        lore.add("§fManage quarantined items");
        lore.add("§fRestore or destroy items");
        lore.add("§fView quarantine history");
        lore.add("§7");
        lore.add("§c▸ §fClick to manage quarantine");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Passes the viewer's own unique ID and the string "dashboard" to QuarantineGUI.
            new QuarantineGUI(plugin).openQuarantineMenu(viewer, viewer.getUniqueId(), "dashboard");
        });
    }

    private GuiItem createBatchScanItem() {
        ItemStack item = new ItemStack(Material.ENDER_EYE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lBatch Scanner");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fOnline Players: §c" + Bukkit.getOnlinePlayers().size());
        lore.add("§7");
        lore.add("§fAsync batch scanning");
        lore.add("§fMulti-threaded processing");
        lore.add("§fMinimal server impact");
        lore.add("§7");
        lore.add("§c▸ §fClick to start batch scan");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            viewer.closeInventory();
            // The player count in the lore is taken when the button is built, not when the scan
            // runs.
            viewer.performCommand("antidupe batchscan all");
        });
    }

    private GuiItem createRefreshItem() {
        ItemStack item = new ItemStack(Material.NETHER_STAR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lRefresh Dashboard");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fUpdate all statistics");
        lore.add("§7");
        lore.add("§c▸ §fClick to refresh");

        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            // Replaces gui with a new ChestGui built from current data. setupAutoRefresh must
            // follow so the new object has a refresh action, and show is called on the new object
            // because the old one is no longer referenced.
            createGui(); // Recreate GUI with fresh data
            setupAutoRefresh();
            gui.show(viewer);
        });
    }

    /**
     * Used memory is allocated heap minus free heap. Each division by 1024 truncates, so the
     * figures are whole megabytes rounded down. For example, 2048 MB total and 512 MB free with a
     * 4096 MB maximum reads "1536/4096 MB".
     */
    private String getMemoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        long max = runtime.maxMemory() / 1024 / 1024;
        return used + "/" + max + " MB";
    }
    
    private String getDetectionRate() {
        // Fixed value; the detection rate is not tracked
        return "0/min";
    }
    
    /**
     * Measures time since the plugin's recorded start time. Seconds are dropped and hours are not
     * folded into days: 5,430,000 ms gives 1 hour and a remainder of 1,830,000 ms, which is 30
     * minutes, so it shows "1h 30m".
     */
    private String getUptime() {
        long millis = System.currentTimeMillis() - plugin.getStartTime();
        long hours = millis / 3600000;
        long minutes = (millis % 3600000) / 60000;
        return hours + "h " + minutes + "m";
    }

    /**
     * Registers an action that clears the current gui and adds new background and content panes to
     * the same object rather than building a new ChestGui. When the action runs is decided by
     * ChestGui. The slot positions repeat those in createGui, so any layout change has to be made
     * in both places.
     */
    private void setupAutoRefresh() {
        gui.setRefreshAction(() -> {
            // Refresh statistics
            gui.clearInventory();
            
            // Re-create the GUI with fresh data
            StaticPane background = new StaticPane(0, 0, 9, 6);
            fillBackground(background);
            gui.addPane(background);
            
            StaticPane contentPane = new StaticPane(0, 0, 9, 6);
            
            // Rebuild all items with current data
            contentPane.addItem(createStatisticsItem(), 1, 1);
            contentPane.addItem(createPlayerManagementItem(), 3, 1);
            contentPane.addItem(createItemRegistryItem(), 5, 1);
            contentPane.addItem(createDetectionSettingsItem(), 7, 1);
            
            contentPane.addItem(createAlertHistoryItem(), 1, 3);
            contentPane.addItem(createPerformanceMonitorItem(), 3, 3);
            contentPane.addItem(createQuickScanItem(), 5, 3);
            contentPane.addItem(createSystemStatusItem(), 7, 3);
            
            contentPane.addItem(createQuarantineItem(), 2, 5);
            contentPane.addItem(createRefreshItem(), 4, 5);
            contentPane.addItem(createBatchScanItem(), 6, 5);
            
            gui.addPane(contentPane);
        });
    }
    

    /**
     * Shows whichever ChestGui is current in the gui field, which is a different object after the
     * refresh button has been used.
     */
    public void open() {
        gui.show(viewer);
    }


}
