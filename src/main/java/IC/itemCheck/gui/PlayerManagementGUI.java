/*
 * Builds and shows a six-row chest menu that lists players as heads, for an admin viewer to
 * browse, inspect and act on. createGui runs once from the constructor and stacks three panes: a
 * glass border, a paginated grid of player heads and a bottom control row. Each head's lore is
 * computed when the menu is built, from the item tracker, the inventory statistics and stored
 * player data, so it is a snapshot and is not refreshed while the menu stays open. The paging
 * buttons share the pane and the controlPane field, and they rebuild the page label after each
 * page change.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.PaginatedPane;
import IC.itemCheck.gui.framework.StaticPane;
import IC.itemCheck.storage.DataStorage;
import IC.itemCheck.utils.InventoryStatistics;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class PlayerManagementGUI {

    /**
     * Plugin services used to read tracked players, statistics and stored data, and to run
     * inventory scans.
     */
    private final ItemCheck plugin;
    /**
     * The admin who sees this menu; sounds, messages and follow-up menus all go to this player.
     */
    private final Player viewer;
    private ChestGui gui;
    /**
     * Kept as a field so the paging handlers can replace the page label at slot (4, 0) after the
     * page changes.
     */
    private StaticPane controlPane;
    private int currentPage = 0;

    public PlayerManagementGUI(ItemCheck plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        // Everything is built here, so the player list reflects the moment this object is created,
        // not the moment open is called.
        createGui();
    }

    private void createGui() {
        gui = new ChestGui(6, "§4§lItemCheck §c§lPlayer Management");
        // Cancels every click anywhere in the menu, so items can't be taken out; item handlers
        // still run their own actions.
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        // Background pane
        StaticPane background = new StaticPane(0, 0, 9, 6);
        fillBackground(background);
        gui.addPane(background);

        // Main content pane
        PaginatedPane playerPane = new PaginatedPane(1, 1, 7, 3);
        // Must run before the control items are made, because the page label reads the pane's page
        // count when it is built.
        fillPlayerPane(playerPane);
        gui.addPane(playerPane);

        // Control buttons
        controlPane = new StaticPane(0, 5, 9, 1);
        // The control pane covers the bottom row, which is also the background's bottom border
        // row.
        controlPane.addItem(createBackItem(), 0, 0);
        controlPane.addItem(createPreviousPageItem(playerPane), 3, 0);
        controlPane.addItem(createPageInfoItem(playerPane), 4, 0);
        controlPane.addItem(createNextPageItem(playerPane), 5, 0);
        controlPane.addItem(createSearchItem(), 8, 0);
        gui.addPane(controlPane);
    }

    /**
     * Places one shared named glass item on every border cell: top and bottom rows plus the left
     * and right columns, 9*2 + 4*2 = 26 cells.
     */
    private void fillBackground(StaticPane pane) {
        ItemStack darkGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = darkGlass.getItemMeta();
        // The display name is only a colour code, so hovering the pane shows no visible name.
        meta.setDisplayName("§c");
        darkGlass.setItemMeta(meta);

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 6; y++) {
                if (y == 0 || y == 5 || x == 0 || x == 8) {
                    pane.addItem(new GuiItem(darkGlass), x, y);
                }
            }
        }
    }

    /**
     * Lists tracked players first, in the tracked set's iteration order, then online players not
     * in that set; because of the contains check, an online tracked player appears once.
     */
    private void fillPlayerPane(PaginatedPane pane) {
        List<GuiItem> items = new ArrayList<>();
        Set<UUID> trackedPlayers = plugin.getItemTracker().getTrackedPlayers();
        
        // Add tracked players
        for (UUID playerId : trackedPlayers) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
            items.add(createPlayerItem(offlinePlayer));
        }

        // Add online players who aren't tracked yet
        for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
            if (!trackedPlayers.contains(onlinePlayer.getUniqueId())) {
                items.add(createPlayerItem(onlinePlayer));
            }
        }

        pane.populateWithGuiItems(items);
    }

    /**
     * Builds one head whose name colour and lore depend on whether the player is online. Online
     * players show live inventory statistics; offline players show only the count of tracked item
     * IDs. Flags, trust level and grace status come from stored player data in both cases.
     */
    private GuiItem createPlayerItem(OfflinePlayer player) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(player);
        meta.setDisplayName(player.isOnline() ? "§a§l" + player.getName() : "§7§l" + player.getName());
        
        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fStatus: " + (player.isOnline() ? "§aOnline" : "§7Offline"));
        
        if (player.isOnline()) {
            InventoryStatistics.PlayerInventoryStats stats = plugin.getInventoryStats().calculateStats((Player) player);
            lore.add("§fTotal Items: §c" + stats.getFormattedTotal());
            lore.add("§fValuable Items: §c" + stats.getFormattedValuable());
            lore.add("§fTracked IDs: §c" + stats.trackedItems);
        } else {
            Set<String> trackedItems = plugin.getItemTracker().getPlayerItems(player.getUniqueId());
            lore.add("§fTracked IDs: §c" + trackedItems.size());
        }
        
        DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(player.getUniqueId());
        lore.add("§fTotal Flags: §c" + playerData.getTotalFlags());
        lore.add("§fTrust Level: " + getTrustLevelColor(playerData) + getTrustLevel(playerData));
        
        if (playerData.isInGracePeriod()) {
            lore.add("§fGrace Period: §aActive");
        }
        
        lore.add("§7");
        lore.add("§c▸ §fLeft-click to view profile");
        lore.add("§c▸ §fRight-click to scan inventory");
        lore.add("§c▸ §fShift-click to manage trust");
        
        meta.setLore(lore);
        
        // Add glowing effect for flagged players
        if (playerData.getTotalFlags() > 0) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            event.setCancelled(true);
            // Shift is tested first, so a shift-right-click opens trust management and does not
            // scan. Any click that is neither shift nor right, such as a plain left-click, opens
            // the profile.
            if (event.isShiftClick()) {
                // Open trust management GUI
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
                new PlayerTrustGUI(plugin, viewer, player).open();
            } else if (event.isRightClick()) {
                // Online state is read when the click happens, not when the head was built, so a
                // player who logged off since then gets the offline message.
                if (player.isOnline()) {
                    // Perform instant scan
                    viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1, 1);
                    // The returned count is the number of suspicious items reported to the viewer.
                    int suspicious = plugin.scanPlayerInventory(player.getPlayer());
                    viewer.sendMessage(String.format("§c§lItemCheck §f§l→ §fScan complete: §c%d §fsuspicious items found", suspicious));
                } else {
                    viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
                    viewer.sendMessage("§c§lItemCheck §f§l→ §cPlayer is offline!");
                }
            } else {
                // Open player profile
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
                new PlayerProfileGUI(plugin, viewer, player).open();
            }
        });
    }

    /**
     * Trusted overrides the flag count. Otherwise 0 flags is Clean, 1 to 5 is Monitored, 6 to 15
     * is Suspicious and 16 or more is High Risk. For example, 7 untrusted flags gives Suspicious.
     */
    private String getTrustLevel(DataStorage.PlayerData data) {
        if (data.isTrusted()) {
            return "Trusted";
        }
        
        if (data.getTotalFlags() == 0) {
            return "Clean";
        } else if (data.getTotalFlags() <= 5) {
            return "Monitored";
        } else if (data.getTotalFlags() <= 15) {
            return "Suspicious";
        } else {
            return "High Risk";
        }
    }

    /**
     * Its branches must stay aligned with getTrustLevel so each label gets its colour; 7 untrusted
     * flags gives the red code, matching Suspicious.
     */
    private String getTrustLevelColor(DataStorage.PlayerData data) {
        if (data.isTrusted()) {
            return "§a";
        }
        
        if (data.getTotalFlags() == 0) {
            return "§a";  // Green for clean
        } else if (data.getTotalFlags() <= 5) {
            return "§e";  // Yellow for monitored
        } else if (data.getTotalFlags() <= 15) {
            return "§c";  // Red for suspicious
        } else {
            return "§4";  // Dark red for high risk
        }
    }

    private GuiItem createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Back");
        meta.setLore(List.of("§7", "§fReturn to dashboard"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
            new AdminDashboard(plugin, viewer).open();
        });
    }

    private GuiItem createPreviousPageItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Previous Page");
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // Page 0 is the lower bound; clicking there only plays a refusal sound.
            if (pane.getPage() > 0) {
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
                pane.setPage(pane.getPage() - 1);
                // The page label is built with its text fixed, so a new one replaces it after each
                // page change and the menu is redrawn.
                controlPane.addItem(createPageInfoItem(pane), 4, 0);
                gui.update();
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
            }
        });
    }

    private GuiItem createNextPageItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lNext Page →");
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // The last valid index is getPages() - 1. With zero pages the bound is -1, so page 0
            // never advances.
            if (pane.getPage() < pane.getPages() - 1) {
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
                pane.setPage(pane.getPage() + 1);
                controlPane.addItem(createPageInfoItem(pane), 4, 0);
                gui.update();
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
            }
        });
    }

    private GuiItem createPageInfoItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        // Pages are shown one-based, and the total is at least 1. On index 1 of 2 pages this reads
        // Page 2/2, and an empty list reads Page 1/1.
        meta.setDisplayName(String.format("§c§lPage %d/%d", pane.getPage() + 1, Math.max(1, pane.getPages())));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // Just play a click sound when clicking the page info
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
        });
    }

    private GuiItem createSearchItem() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lSearch Player");
        meta.setLore(List.of(
            "§7", 
            "§fSearch for specific player", 
            "§7", 
            "§c▸ §fClick to search"
        ));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1, 1);
            
            // Close GUI and prompt for chat input
            viewer.closeInventory();
            viewer.sendMessage("§c§lItemCheck §f§l→ §fType the player name in chat:");
        });
    }

    /**
     * Shows the menu that was already built; calling it again shows the same snapshot.
     */
    public void open() {
        gui.show(viewer);
    }
}
