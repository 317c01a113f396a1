/*
 * Builds and shows a five-row chest menu profiling one target player for a viewing player. The
 * constructor calls createGui once, which lays a full grid of dark glass and then a content pane
 * of summary and action items. Each item's lore is read at that moment from DataStorage, the
 * inventory statistics, the item tracker, the transaction logger and the quarantine manager, so
 * the menu is a snapshot. Click handlers play a sound and then open other menus or run a scan;
 * every click is cancelled first at the menu level.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.StaticPane;
import IC.itemCheck.storage.DataStorage;
import IC.itemCheck.transaction.Transaction;
import IC.itemCheck.utils.InventoryStatistics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * GUI showing detailed player profile and statistics
 */
public class PlayerProfileGUI {

    private final ItemCheck plugin;
    private final Player viewer;
    private final OfflinePlayer target;
    /**
     * Assigned only by createGui during construction; open shows this same instance, so reopening
     * it does not refresh any counts.
     */
    private ChestGui gui;

    public PlayerProfileGUI(ItemCheck plugin, Player viewer, OfflinePlayer target) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.target = target;
        createGui();
    }

    private void createGui() {
        // Five rows of nine slots; both panes below span this whole 9x5 grid, so every coordinate
        // used later must stay within x 0..8 and y 0..4.
        gui = new ChestGui(5, "§4§lProfile: §c" + target.getName());
        // Cancelling every click keeps the display items from being taken or moved; the per-item
        // handlers still run their own actions.
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        StaticPane background = new StaticPane(0, 0, 9, 5);
        fillBackground(background);
        gui.addPane(background);

        // Added after the full-grid background pane, so its items occupy the slots that would
        // otherwise show glass.
        StaticPane contentPane = new StaticPane(0, 0, 9, 5);

        // Player head
        contentPane.addItem(createPlayerHeadItem(), 4, 0);

        // Statistics
        contentPane.addItem(createStatsItem(), 1, 2);
        // Summary items sit on row index 2 at every other column (1, 3, 5, 7), leaving glass
        // between them.
        contentPane.addItem(createTransactionItem(), 3, 2);
        contentPane.addItem(createItemsItem(), 5, 2);
        contentPane.addItem(createActionsItem(), 7, 2);

        // Row 5 - Quick actions
        contentPane.addItem(createBackItem(), 0, 4);
        contentPane.addItem(createQuarantineItem(), 2, 4);
        contentPane.addItem(createScanItem(), 4, 4);
        contentPane.addItem(createInventoryItem(), 6, 4);
        contentPane.addItem(createManageItem(), 8, 4);

        gui.addPane(contentPane);
    }

    /**
     * Fills all 45 slots with one shared glass stack whose name is only a colour code, so its
     * tooltip shows no visible text.
     */
    private void fillBackground(StaticPane pane) {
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
     * The head shows the target's skin plus identity, presence, trust and risk lines; it has no
     * click handler.
     */
    private GuiItem createPlayerHeadItem() {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(target);
        meta.setDisplayName("§c§l" + target.getName());

        DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(target.getUniqueId());
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");

        // An online target wins over any timestamp; otherwise a lastPlayed of 0 or less is shown
        // as "Never" rather than as a formatted epoch date.
        String lastSeen = target.isOnline() ? "§aOnline Now" :
                "§7" + (target.getLastPlayed() > 0 ? sdf.format(new Date(target.getLastPlayed())) : "Never");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        // Only the first eight characters of the UUID string are shown, followed by an ellipsis.
        lore.add("§fUUID: §c" + target.getUniqueId().toString().substring(0, 8) + "...");
        lore.add("§fLast Seen: " + lastSeen);
        lore.add("§fTrust Status: " + (playerData.isTrusted() ? "§aTrusted" : "§cNot Trusted"));
        // The colour code and the label come from two methods that must use the same thresholds to
        // stay consistent.
        lore.add("§fRisk Level: " + getRiskLevelColor(playerData) + getRiskLevel(playerData));
        lore.add("§7");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return new GuiItem(item);
    }

    /**
     * Live numbers need an online Player for calculateStats; offline targets fall back to the
     * tracker's stored ID count.
     */
    private GuiItem createStatsItem() {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lStatistics");

        DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(target.getUniqueId());

        List<String> lore = new ArrayList<>();
        lore.add("§7");

        // If player is online, show live stats
        if (target.isOnline()) {
            InventoryStatistics.PlayerInventoryStats stats = plugin.getInventoryStats().calculateStats(target.getPlayer());
            lore.add("§fTotal Items: §c" + stats.getFormattedTotal());
            lore.add("§fValuable Items: §c" + stats.getFormattedValuable());
            lore.add("§fUnique Types: §c" + stats.uniqueTypes);
            lore.add("§fTracked IDs: §c" + stats.trackedItems);
        } else {
            Set<String> trackedItems = plugin.getItemTracker().getPlayerItems(target.getUniqueId());
            lore.add("§fTracked IDs: §c" + trackedItems.size());
            lore.add("§7(Player offline for full stats)");
        }

        lore.add("§fTotal Flags: §c" + playerData.getTotalFlags());
        // Counts the full transaction list; the same list is fetched again by the transaction
        // item.
        lore.add("§fTransactions: §c" + plugin.getTransactionLogger().getPlayerTransactions(target.getUniqueId()).size());
        lore.add("§fGrace Period: " + (playerData.isInGracePeriod() ? "§aActive" : "§cInactive"));
        lore.add("§7");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        });
    }

    private GuiItem createTransactionItem() {
        ItemStack item = new ItemStack(Material.WRITABLE_BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lRecent Transactions");

        List<Transaction> transactions = plugin.getTransactionLogger().getPlayerTransactions(target.getUniqueId());
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fTotal: §c" + transactions.size());
        lore.add("§7");

        // Show last 5 transactions
        int shown = 0;
        // Walks backwards from the last index and advances both counters each pass, stopping after
        // five entries; with 12 transactions it lists indices 11 down to 7, and with 3 it lists 2,
        // 1 and 0.
        for (int i = transactions.size() - 1; i >= 0 && shown < 5; i--, shown++) {
            Transaction txn = transactions.get(i);
            String time = sdf.format(new Date(txn.getTimestamp()));
            lore.add("§c▸ §f" + time + " - " + formatTransactionType(txn.getType()));
        }

        // The loop above adds nothing for an empty list, so this line fills the gap.
        if (transactions.isEmpty()) {
            lore.add("§7No transactions recorded");
        }

        lore.add("§7");
        lore.add("§c▸ §fClick for full history");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Opens a separate history menu for the same viewer and target.
            new TransactionHistoryGUI(plugin, viewer, target).open();
        });
    }

    private GuiItem createItemsItem() {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lInventory Overview");

        List<String> lore = new ArrayList<>();
        lore.add("§7");

        // If player is online, show detailed stats
        if (target.isOnline()) {
            InventoryStatistics.PlayerInventoryStats stats = plugin.getInventoryStats().calculateStats(target.getPlayer());
            lore.add("§fTotal Items: §c" + stats.totalItems);
            lore.add("§fTotal Stacks: §c" + stats.totalStacks);
            lore.add("§fValuable: §c" + stats.valuableItems);
            lore.add("§fWith IDs: §c" + stats.itemsWithIds);
            lore.add("§fWithout IDs: §c" + stats.itemsWithoutIds);
            lore.add("§7");

            // Top materials
            Map<Material, Integer> topItems = plugin.getInventoryStats().getTopItems(target.getPlayer(), 3);
            // getTopItems is asked for up to three materials; the header is skipped when the
            // inventory yields none.
            if (!topItems.isEmpty()) {
                lore.add("§fTop Items:");
                topItems.forEach((mat, count) -> {
                    // Turns an enum name into readable text with only the first letter
                    // capitalised, e.g. DIAMOND_SWORD becomes "Diamond sword".
                    String name = mat.name().replace("_", " ").toLowerCase();
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                    lore.add("  §c▸ §f" + name + ": §c" + count);
                });
            }
        } else {
            Set<String> trackedItems = plugin.getItemTracker().getPlayerItems(target.getUniqueId());
            lore.add("§fTracked IDs: §c" + trackedItems.size());
            lore.add("§7(Player offline for full inventory stats)");
        }

        lore.add("§7");
        lore.add("§c▸ §fClick to view inventory");
        meta.setLore(lore);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // An online target is passed as the live Player, otherwise as the OfflinePlayer.
            new PlayerInventoryGUI(plugin, viewer, target.isOnline() ? target.getPlayer() : target).open();
        });
    }

    /**
     * The lore lists actions, but clicking only plays the button sound.
     */
    private GuiItem createActionsItem() {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lQuick Actions");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§c▸ §fScan inventory");
        lore.add("§c▸ §fClear flags");
        lore.add("§c▸ §fTrust/Untrust");
        lore.add("§c▸ §fView alerts");
        lore.add("§7");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        });
    }

    private GuiItem createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Back");
        meta.setLore(List.of("§7", "§fReturn to player management"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new PlayerManagementGUI(plugin, viewer).open();
        });
    }

    /**
     * Scanning needs a live Player, so offline targets get a refusal sound and message instead.
     */
    private GuiItem createScanItem() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lScan Player");
        meta.setLore(List.of("§7", "§fPerform deep scan", "§7", "§c▸ §fClick to scan"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            if (target.isOnline()) {
                viewer.playSound(viewer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.0f);
                // The returned count of suspicious items is reported to the viewer in chat.
                int suspicious = plugin.scanPlayerInventory(target.getPlayer());
                viewer.sendMessage("§c§lItemCheck §f§l→ §fScan complete: §c" + suspicious + " §fsuspicious items");
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                viewer.sendMessage("§c§lItemCheck §f§l→ §cPlayer is offline!");
            }
        });
    }

    private GuiItem createQuarantineItem() {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lQuarantine");

        // The count is read once when the menu is built, not when the item is clicked.
        int quarantinedCount = plugin.getQuarantineManager().getQuarantinedItems(target.getUniqueId()).size();

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fQuarantined Items: §c" + quarantinedCount);
        lore.add("§7");
        lore.add("§c▸ §fClick to manage");

        meta.setLore(lore);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Passes the target's UUID and the literal "profile" into the quarantine menu for this
            // viewer.
            new QuarantineGUI(plugin).openQuarantineMenu(viewer, target.getUniqueId(), "profile");
        });
    }

    private GuiItem createInventoryItem() {
        ItemStack item = new ItemStack(Material.ENDER_CHEST);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lView Inventory");
        meta.setLore(List.of("§7", "§fView player's inventory", "§7", "§c▸ §fClick to view"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // Unlike the overview item, this button refuses offline targets rather than passing
            // the OfflinePlayer along.
            if (target.isOnline()) {
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                new PlayerInventoryGUI(plugin, viewer, target.getPlayer()).open();
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                viewer.sendMessage("§c§lItemCheck §f§l→ §cPlayer is offline!");
            }
        });
    }

    /**
     * Hands off to the trust menu for the same target.
     */
    private GuiItem createManageItem() {
        ItemStack item = new ItemStack(Material.COMPARATOR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lManage Trust");
        meta.setLore(List.of("§7", "§fManage trust settings", "§7", "§c▸ §fClick to manage"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            new PlayerTrustGUI(plugin, viewer, target).open();
        });
    }

    /**
     * Trust overrides any flag count; otherwise 0 flags is Clean, 1 to 5 is Low, 6 to 15 is Medium
     * and above 15 is High, so 6 flags gives "Medium Risk".
     */
    private String getRiskLevel(DataStorage.PlayerData data) {
        if (data.isTrusted()) return "Trusted";
        if (data.getTotalFlags() == 0) return "Clean";
        if (data.getTotalFlags() <= 5) return "Low Risk";
        if (data.getTotalFlags() <= 15) return "Medium Risk";
        return "High Risk";
    }

    /**
     * Mirrors the thresholds of getRiskLevel; for example 16 flags gives the dark red code "§4".
     */
    private String getRiskLevelColor(DataStorage.PlayerData data) {
        if (data.isTrusted()) return "§a";
        if (data.getTotalFlags() == 0) return "§a";
        if (data.getTotalFlags() <= 5) return "§e";
        if (data.getTotalFlags() <= 15) return "§c";
        return "§4";
    }

    private String formatTransactionType(Transaction.TransactionType type) {
        return switch (type) {
            case PICKUP -> "Picked up";
            case DROP -> "Dropped";
            case CRAFT -> "Crafted";
            case CHEST_DEPOSIT -> "Stored";
            case CHEST_WITHDRAW -> "Retrieved";
            case TRADE -> "Traded";
            // Any type without a phrase above is shown by its enum constant name.
            default -> type.name();
        };
    }

    /**
     * Shows the menu built at construction; call this after the constructor has returned.
     */
    public void open() {
        gui.show(viewer);
    }
}
