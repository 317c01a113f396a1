/*
 * Builds the chest menus staff use to browse, restore, inspect and destroy one player's
 * quarantined items. openQuarantineMenu fetches that player's items from the quarantine manager,
 * filters and sorts them using the instance fields currentFilter and currentSort, and lays them
 * out in a five-row paginated pane above a one-row navigation bar. The action, details and
 * confirm-destroy menus each lead back to the main menu. Restore and destroy actions close the
 * inventory, call the manager, then schedule the main menu to reopen 20 ticks later. The filter,
 * sort and returnTo fields live on the instance, so every menu opened through the same instance
 * shares them.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.PaginatedPane;
import IC.itemCheck.gui.framework.StaticPane;
import IC.itemCheck.quarantine.QuarantineManager;
import IC.itemCheck.quarantine.QuarantinedItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class QuarantineGUI {

    private final ItemCheck plugin;
    /**
     * Pattern has month, day, hour and minute but no year, and formats in the JVM's default time
     * zone; both the item lore and the details screen use this one formatter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd HH:mm");
    /**
     * Read by createBackButton and by every reopen from the sub-menus; any value other than the
     * four listed falls through to the dashboard branch.
     */
    private String returnTo; // Track where to return: "profile", "management", "command" or "dashboard"

    /**
     * Declaration order is the cycle order of the sort button, which steps by ordinal: NEWEST,
     * OLDEST, SEVERITY, PLAYER, then back to NEWEST.
     */
    public enum SortType {
        NEWEST("Newest First"),
        OLDEST("Oldest First"),
        SEVERITY("By Severity"),
        PLAYER("By Player");

        private final String display;
        SortType(String display) { this.display = display; }
        public String getDisplay() { return display; }
    }

    /**
     * Declaration order is the cycle order of the filter button, which steps by ordinal and wraps
     * from OLD back to ALL.
     */
    public enum FilterType {
        ALL("All Items"),
        HIGH_RISK("High Risk Only"),
        RECENT("Last 24 Hours"),
        OLD("Over 48 Hours");

        private final String display;
        FilterType(String display) { this.display = display; }
        public String getDisplay() { return display; }
    }

    /**
     * Start values for a new instance; they persist across every rebuild of the menu until a
     * button cycles them.
     */
    private SortType currentSort = SortType.NEWEST;
    private FilterType currentFilter = FilterType.ALL;

    public QuarantineGUI(ItemCheck plugin) {
        this.plugin = plugin;
        this.returnTo = "dashboard"; // Default to dashboard
    }

    /**
     * Any later openQuarantineMenu call overwrites this field from its own argument, so the value
     * set here only lasts until the next open.
     */
    public void setReturnTo(String returnTo) {
        this.returnTo = returnTo;
    }

    public void openQuarantineMenu(Player viewer, UUID targetPlayerId) {
        // Always passes "dashboard", so opening through this overload resets any return target set
        // earlier.
        openQuarantineMenu(viewer, targetPlayerId, "dashboard");
    }

    public void openQuarantineMenu(Player viewer, UUID targetPlayerId, String returnTo) {
        // Stores the target on the field for the sub-menus, which read it when clicked; lambdas
        // inside this method capture the parameter instead, because the parameter shadows the
        // field.
        this.returnTo = returnTo;

        // Six rows: rows 0 to 4 hold the item pane and row 5 holds the navigation bar added below.
        ChestGui gui = new ChestGui(6, "§c§lQuarantine Manager");
        // Cancels every click first, so nothing can be taken out of or placed into the menu even
        // where a slot has no handler.
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        // Items display pane with pagination
        PaginatedPane itemsPane = new PaginatedPane(0, 0, 9, 5);

        // Snapshot taken when the menu is built; items quarantined or released afterwards only
        // show after a rebuild, for example through Refresh or a filter or sort change.
        List<QuarantinedItem> items = getFilteredAndSortedItems(targetPlayerId);
        List<GuiItem> guiItems = new ArrayList<>();

        for (QuarantinedItem quarantinedItem : items) {
            ItemStack displayItem = createQuarantinedItemDisplay(quarantinedItem);

            // Each handler closes over its own quarantinedItem and the target ID. Clicks other
            // than plain or shift left or right, such as middle clicks or number keys, match no
            // branch and do nothing.
            GuiItem guiItem = new GuiItem(displayItem, event -> {
                event.setCancelled(true);
                Player clicker = (Player) event.getWhoClicked();

                if (event.isLeftClick() && !event.isShiftClick()) {
                    // Left click - open action menu
                    openItemActionMenu(clicker, targetPlayerId, quarantinedItem);
                } else if (event.isShiftClick() && event.isLeftClick()) {
                    // Shift left click - quick restore
                    clicker.closeInventory();
                    // Restores by item ID and passes the clicking staff member's UUID, so the
                    // manager gets both the owner and the actor.
                    QuarantineManager.RestoreResult result = plugin.getQuarantineManager()
                            .restoreItem(targetPlayerId, quarantinedItem.getItemId(), clicker.getUniqueId());

                    if (result.isSuccess()) {
                        clicker.playSound(clicker.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                        clicker.sendMessage("§a§lSuccess §7» §f" + result.getMessage());
                    } else {
                        clicker.playSound(clicker.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                        clicker.sendMessage("§c§lError §7» §f" + result.getMessage());
                    }

                    // Delay of 20 ticks, one second at the normal tick rate, lets the chat
                    // feedback show before the freshly rebuilt menu reopens.
                    Bukkit.getScheduler().runTaskLater(plugin,
                            () -> openQuarantineMenu(clicker, targetPlayerId, returnTo), 20L);
                } else if (event.isRightClick() && !event.isShiftClick()) {
                    // Right click - view details
                    openItemDetails(clicker, quarantinedItem);
                } else if (event.isShiftClick() && event.isRightClick()) {
                    // Shift right click - destroy item
                    clicker.closeInventory();
                    // Goes to a confirmation screen instead of destroying at once; only the
                    // confirm button there calls destroyItem.
                    openConfirmDestroy(clicker, targetPlayerId, quarantinedItem);
                }
            });

            guiItems.add(guiItem);
        }

        // The pane splits the list into pages of up to 45 slots (9 by 5), keeping the order from
        // getFilteredAndSortedItems.
        itemsPane.populateWithGuiItems(guiItems);

        // Navigation pane
        StaticPane navigationPane = new StaticPane(0, 5, 9, 1);

        // Back button
        navigationPane.addItem(createBackButton(viewer, targetPlayerId), 0, 0);

        // Filter button
        navigationPane.addItem(createFilterButton(viewer, targetPlayerId), 1, 0);

        // Sort button
        navigationPane.addItem(createSortButton(viewer, targetPlayerId), 2, 0);

        // Previous page
        navigationPane.addItem(createPreviousButton(itemsPane, gui), 3, 0);

        // Info button
        navigationPane.addItem(createInfoButton(targetPlayerId, items.size()), 4, 0);

        // Next page
        navigationPane.addItem(createNextButton(itemsPane, gui), 5, 0);

        // Restore all button
        navigationPane.addItem(createRestoreAllButton(viewer, targetPlayerId), 6, 0);

        // Destroy all button
        navigationPane.addItem(createDestroyAllButton(viewer, targetPlayerId), 7, 0);

        // Refresh button
        navigationPane.addItem(createRefreshButton(viewer, targetPlayerId), 8, 0);

        // Panes are added after both are filled, and show() is called last so the first render
        // already contains every button.
        gui.addPane(itemsPane);
        gui.addPane(navigationPane);

        gui.show(viewer);
    }

    /**
     * Copies the manager's list, filters it with the current filter and sorts the result with the
     * current sort; the sort acts on the new list from collect, not on the manager's own list.
     */
    private List<QuarantinedItem> getFilteredAndSortedItems(UUID targetPlayerId) {
        List<QuarantinedItem> items = new ArrayList<>(
                plugin.getQuarantineManager().getQuarantinedItems(targetPlayerId));

        // Read once so every item is compared against the same instant during this pass.
        long now = System.currentTimeMillis();

        // Apply filter
        items = items.stream()
                .filter(item -> {
                    switch (currentFilter) {
                        case HIGH_RISK:
                            // Inclusive 0.7 threshold, the same one used for the glow in
                            // createQuarantinedItemDisplay, so every item shown by this filter
                            // glows.
                            return item.getConfidenceScore() >= 0.7;
                        case RECENT:
                            // 86,400,000 ms is 24 x 60 x 60 x 1000. An item quarantined 30 hours
                            // ago fails this check and also fails OLD, since 30 hours is not over
                            // 48, so it only shows under ALL or HIGH_RISK.
                            return (now - item.getQuarantineTime()) <= 86400000L; // 24 hours
                        case OLD:
                            // 172,800,000 ms is 48 hours, and the check is strict: an item exactly
                            // 48 hours old is not yet OLD.
                            return (now - item.getQuarantineTime()) > 172800000L; // 48 hours
                        default:
                            return true;
                    }
                })
                .collect(Collectors.toList());

        // Apply sort
        items.sort((a, b) -> {
            // List.sort is stable, so items that compare equal, such as two from the same player
            // under PLAYER, keep their original order.
            switch (currentSort) {
                case OLDEST:
                    return Long.compare(a.getQuarantineTime(), b.getQuarantineTime());
                case SEVERITY:
                    // Arguments are swapped to sort descending: scores 0.9, 0.4 and 0.75 come out
                    // as 0.9, 0.75, 0.4.
                    return Double.compare(b.getConfidenceScore(), a.getConfidenceScore());
                case PLAYER:
                    return a.getPlayerName().compareToIgnoreCase(b.getPlayerName());
                case NEWEST:
                default:
                    // NEWEST and any unlisted value both sort by quarantine time, largest first.
                    return Long.compare(b.getQuarantineTime(), a.getQuarantineTime());
            }
        });

        return items;
    }

    private ItemStack createQuarantinedItemDisplay(QuarantinedItem quarantinedItem) {
        // Works on a clone, so the lore and glow below change only the icon and never the stored
        // item.
        ItemStack displayItem = quarantinedItem.getItem().clone();
        ItemMeta meta = displayItem.getItemMeta();

        if (meta != null) {
            // Keeps the item's own lore and appends the quarantine block after it.
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();

            lore.add("");
            lore.add("§8§m─────────────────────");
            lore.add("§c§lQuarantine Info:");
            // Shows only the first eight characters of the ID, so the ID must be at least eight
            // characters long.
            lore.add("§7Item ID: §f" + quarantinedItem.getItemId().substring(0, 8) + "...");
            lore.add("§7Time: §f" + quarantinedItem.getFormattedTime() + " ago");
            lore.add("§7Date: §f" + dateFormat.format(new Date(quarantinedItem.getQuarantineTime())));

            double confidence = quarantinedItem.getConfidenceScore();
            // Colour bands: at least 0.8 red, at least 0.5 yellow, below that green. For example
            // 0.75 is yellow and, being at least 0.7, also glows.
            String severityColor = confidence >= 0.8 ? "§c" : confidence >= 0.5 ? "§e" : "§a";
            // Scales to a percentage with one decimal: 0.856 becomes "85.6%".
            lore.add("§7Confidence: " + severityColor + String.format("%.1f%%", confidence * 100));

            lore.add("");
            lore.add("§c§lDetection Flags:");
            for (String flag : quarantinedItem.getFlags()) {
                lore.add("§7• §c" + flag);
            }

            lore.add("");
            lore.add("§7Location: §f" + formatLocation(quarantinedItem.getQuarantineLocation()));
            lore.add("§8§m─────────────────────");
            lore.add("");
            lore.add("§a§lLEFT CLICK §7» §aActions Menu");
            lore.add("§a§lSHIFT + LEFT §7» §aQuick Restore");
            lore.add("§e§lRIGHT CLICK §7» §eView Details");
            lore.add("§c§lSHIFT + RIGHT §7» §cDestroy Item");

            meta.setLore(lore);

            // Add glow for high-risk items
            if (confidence >= 0.7) {
                // The true flag lets the enchant apply regardless of level limits; with
                // HIDE_ENCHANTS the item shows only the glint, not the curse's name.
                meta.addEnchant(Enchantment.BINDING_CURSE, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            displayItem.setItemMeta(meta);
        }

        return displayItem;
    }

    private void openItemActionMenu(Player viewer, UUID targetPlayerId, QuarantinedItem item) {
        // Three-row layout: item preview top centre, with Back, Restore, Analyze and Destroy
        // spread along the bottom row.
        ChestGui gui = new ChestGui(3, "§c§lItem Actions");
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        StaticPane pane = new StaticPane(0, 0, 9, 3);

        // Item display
        ItemStack displayItem = item.getItem().clone();
        pane.addItem(new GuiItem(displayItem, event -> event.setCancelled(true)), 4, 0);

        // Restore button
        ItemStack restoreButton = createButton(Material.EMERALD_BLOCK, "§a§lRestore Item",
                "§7Return this item to the player",
                "",
                "§a§l» CLICK TO RESTORE"
        );

        pane.addItem(new GuiItem(restoreButton, event -> {
            event.setCancelled(true);
            Player clicker = (Player) event.getWhoClicked();
            clicker.closeInventory();

            // Same restore flow as the shift-left shortcut in the main menu: close, restore,
            // report, then reopen after one second.
            QuarantineManager.RestoreResult result = plugin.getQuarantineManager()
                    .restoreItem(targetPlayerId, item.getItemId(), clicker.getUniqueId());

            if (result.isSuccess()) {
                clicker.playSound(clicker.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1.0f, 1.0f);
                clicker.sendMessage("§a§lSuccess §7» §f" + result.getMessage());
            } else {
                clicker.playSound(clicker.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                clicker.sendMessage("§c§lError §7» §f" + result.getMessage());
            }

            // Unlike the main menu's handlers, this reads the returnTo field when the task runs,
            // so it uses whatever value the field holds at that moment.
            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> openQuarantineMenu(clicker, targetPlayerId, returnTo), 20L);
        }), 2, 2);

        // Details button
        ItemStack analyzeButton = createButton(Material.BOOK, "§e§lAnalyze Item",
                "§7View detailed analysis",
                "§7and detection history",
                "",
                "§e§l» CLICK TO ANALYZE"
        );

        pane.addItem(new GuiItem(analyzeButton, event -> {
            event.setCancelled(true);
            // Passes the viewer this menu was opened for rather than the clicking player.
            openItemDetails(viewer, item);
        }), 4, 2);

        // Destroy button
        ItemStack destroyButton = createButton(Material.TNT, "§c§lDestroy Item",
                "§7Permanently remove this item",
                "§c§lThis cannot be undone!",
                "",
                "§c§l» CLICK TO DESTROY"
        );

        pane.addItem(new GuiItem(destroyButton, event -> {
            event.setCancelled(true);
            // Opens the confirmation screen directly without closing first; the new chest replaces
            // this one.
            openConfirmDestroy(viewer, targetPlayerId, item);
        }), 6, 2);

        // Back button
        ItemStack backButton = createButton(Material.ARROW, "§c§lBack");
        pane.addItem(new GuiItem(backButton, event -> {
            event.setCancelled(true);
            // Rebuilds the main menu from scratch, so it reflects any restore or destroy done in
            // the meantime.
            openQuarantineMenu(viewer, targetPlayerId, returnTo);
        }), 0, 2);

        gui.addPane(pane);
        gui.show(viewer);
    }

    private void openItemDetails(Player viewer, QuarantinedItem item) {
        // Four rows: flags, item and stats across row 1, location in row 2, Back in row 3.
        ChestGui gui = new ChestGui(4, "§c§lItem Analysis");
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        StaticPane pane = new StaticPane(0, 0, 9, 4);

        // Item display
        ItemStack displayItem = item.getItem().clone();
        pane.addItem(new GuiItem(displayItem, event -> event.setCancelled(true)), 4, 1);

        // Flags display
        ItemStack flagsDisplay = new ItemStack(Material.BOOK);
        ItemMeta flagsMeta = flagsDisplay.getItemMeta();
        flagsMeta.setDisplayName("§c§lDetection Flags");

        List<String> flagLore = new ArrayList<>();
        flagLore.add("§7");
        for (String flag : item.getFlags()) {
            flagLore.add("§7• §c" + flag);
        }

        // Adds a placeholder line so the flags book has visible content when the item has no
        // flags.
        if (item.getFlags().isEmpty()) {
            flagLore.add("§7No specific flags");
        }

        flagsMeta.setLore(flagLore);
        flagsDisplay.setItemMeta(flagsMeta);
        pane.addItem(new GuiItem(flagsDisplay, event -> event.setCancelled(true)), 1, 1);

        // Statistics
        ItemStack statsDisplay = new ItemStack(Material.CLOCK);
        ItemMeta statsMeta = statsDisplay.getItemMeta();
        statsMeta.setDisplayName("§e§lQuarantine Stats");
        // Confidence is always red here, while the main menu icon colours it by severity band.
        statsMeta.setLore(Arrays.asList(
                "§7",
                "§7Time: §f" + item.getFormattedTime(),
                "§7Date: §f" + dateFormat.format(new Date(item.getQuarantineTime())),
                "§7Confidence: §c" + String.format("%.1f%%", item.getConfidenceScore() * 100),
                "§7Player: §f" + item.getPlayerName(),
                "§7Item ID: §f" + item.getItemId().substring(0, 8) + "..."
        ));
        statsDisplay.setItemMeta(statsMeta);
        pane.addItem(new GuiItem(statsDisplay, event -> event.setCancelled(true)), 7, 1);

        // Location
        ItemStack locationDisplay = new ItemStack(Material.COMPASS);
        ItemMeta locMeta = locationDisplay.getItemMeta();
        locMeta.setDisplayName("§6§lDetection Location");
        locMeta.setLore(Arrays.asList(
                "§7",
                "§7World: §f" + (item.getQuarantineLocation().getWorld() != null ?
                        item.getQuarantineLocation().getWorld().getName() : "Unknown"),
                "§7X: §f" + (int) item.getQuarantineLocation().getX(),
                "§7Y: §f" + (int) item.getQuarantineLocation().getY(),
                "§7Z: §f" + (int) item.getQuarantineLocation().getZ()
        ));
        locationDisplay.setItemMeta(locMeta);
        pane.addItem(new GuiItem(locationDisplay, event -> event.setCancelled(true)), 4, 2);

        // Back button
        ItemStack backButton = createButton(Material.ARROW, "§c§lBack");
        pane.addItem(new GuiItem(backButton, event -> {
            event.setCancelled(true);
            // Reopens for item.getPlayerId(), the owner stored on the item, since this method
            // receives no separate target ID.
            openQuarantineMenu(viewer, item.getPlayerId(), returnTo);
        }), 4, 3);

        gui.addPane(pane);
        gui.show(viewer);
    }

    private void openConfirmDestroy(Player viewer, UUID targetPlayerId, QuarantinedItem item) {
        // Three-row confirmation: red glass fills every slot except the item preview and the two
        // choice buttons.
        ChestGui gui = new ChestGui(3, "§4§lConfirm Destruction");
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        StaticPane pane = new StaticPane(0, 0, 9, 3);

        // Warning display
        ItemStack warningGlass = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta glassMeta = warningGlass.getItemMeta();
        glassMeta.setDisplayName("§c§l⚠ WARNING ⚠");
        warningGlass.setItemMeta(glassMeta);

        // Fills the 27 slots of a 9-by-3 grid and skips three: (4,0) for the item and (2,2) and
        // (6,2) for Confirm and Cancel, leaving 24 glass panes.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 3; y++) {
                if ((x == 4 && y == 0) || (x == 2 && y == 2) || (x == 6 && y == 2)) continue;
                // The same glass ItemStack is handed to every one of the 24 GuiItems.
                pane.addItem(new GuiItem(warningGlass, e -> e.setCancelled(true)), x, y);
            }
        }

        // Item display
        ItemStack displayItem = item.getItem().clone();
        pane.addItem(new GuiItem(displayItem, event -> event.setCancelled(true)), 4, 0);

        // Confirm button
        ItemStack confirmButton = createButton(Material.TNT, "§4§lDESTROY PERMANENTLY",
                "§cThis action CANNOT be undone!",
                "§cThe item will be lost forever!",
                "",
                "§4§l» CLICK TO CONFIRM DESTRUCTION"
        );

        pane.addItem(new GuiItem(confirmButton, event -> {
            event.setCancelled(true);
            Player clicker = (Player) event.getWhoClicked();

            // The manager's return value is not read, so the sounds and reopen below happen the
            // same way whatever destroyItem does.
            plugin.getQuarantineManager().destroyItem(targetPlayerId, item.getItemId(),
                    clicker.getUniqueId());

            clicker.playSound(clicker.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.8f);
            clicker.playSound(clicker.getLocation(), Sound.BLOCK_ANVIL_LAND, 0.5f, 1.2f);
            clicker.closeInventory();

            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> openQuarantineMenu(clicker, targetPlayerId, returnTo), 20L);
        }), 2, 2);

        // Cancel button
        ItemStack cancelButton = createButton(Material.EMERALD_BLOCK, "§a§lCANCEL",
                "§7Keep the item in quarantine",
                "§7Return to quarantine menu"
        );

        pane.addItem(new GuiItem(cancelButton, event -> {
            event.setCancelled(true);
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Goes straight back to the main menu with no delay, since there is no chat result to
            // read.
            openQuarantineMenu(viewer, targetPlayerId, returnTo);
        }), 6, 2);

        gui.addPane(pane);
        gui.show(viewer);
    }

    // Helper methods

    private GuiItem createBackButton(Player viewer, UUID targetPlayerId) {
        // Barrier icon in the first navigation slot; the lore names where the click will lead,
        // worked out from returnTo.
        ItemStack button = new ItemStack(Material.BARRIER);
        ItemMeta meta = button.getItemMeta();
        meta.setDisplayName("§c§lBack");

        // Label mapping: "profile" gives Player Profile, "management" gives Player Management,
        // "command" gives Command, anything else gives Admin Dashboard.
        String destination = returnTo.equals("profile") ? "Player Profile" :
                returnTo.equals("management") ? "Player Management" :
                    returnTo.equals("command") ? "Command" : "Admin Dashboard";
        meta.setLore(Arrays.asList("§7Return to " + destination));

        button.setItemMeta(meta);

        return new GuiItem(button, event -> {
            event.setCancelled(true);
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);

            // Return to appropriate GUI
            if (returnTo.equals("profile")) {
                // Uses getOfflinePlayer, so the profile can open for a target who is not online.
                new PlayerProfileGUI(plugin, viewer, Bukkit.getOfflinePlayer(targetPlayerId)).open();
            } else if (returnTo.equals("management")) {
                new PlayerManagementGUI(plugin, viewer).open();
            } else if (returnTo.equals("command")) {
                // When the menu came from a command there is no menu to return to, so Back just
                // closes the inventory.
                viewer.closeInventory();
            } else {
                // Default to dashboard
                new AdminDashboard(plugin, viewer).open();
            }
        });
    }

    private GuiItem createFilterButton(Player viewer, UUID targetPlayerId) {
        ItemStack button = new ItemStack(Material.HOPPER);
        ItemMeta meta = button.getItemMeta();
        meta.setDisplayName("§6§lFilter");
        meta.setLore(Arrays.asList(
                "§7Current: §f" + currentFilter.getDisplay(),
                "",
                "§e» Click to cycle filters"
        ));
        button.setItemMeta(meta);

        return new GuiItem(button, event -> {
            event.setCancelled(true);
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);

            FilterType[] values = FilterType.values();
            // Next ordinal, wrapping: from OLD (3), (3 + 1) % 4 = 0 gives ALL. A full rebuild
            // follows, so the item pane starts again from its first page.
            currentFilter = values[(currentFilter.ordinal() + 1) % values.length];

            openQuarantineMenu(viewer, targetPlayerId, returnTo);
        });
    }

    private GuiItem createSortButton(Player viewer, UUID targetPlayerId) {
        ItemStack button = new ItemStack(Material.COMPARATOR);
        ItemMeta meta = button.getItemMeta();
        meta.setDisplayName("§6§lSort");
        meta.setLore(Arrays.asList(
                "§7Current: §f" + currentSort.getDisplay(),
                "",
                "§e» Click to cycle sorting"
        ));
        button.setItemMeta(meta);

        return new GuiItem(button, event -> {
            event.setCancelled(true);
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);

            SortType[] values = SortType.values();
            // Same wrap-around step as the filter: from PLAYER (3), (3 + 1) % 4 = 0 gives NEWEST.
            currentSort = values[(currentSort.ordinal() + 1) % values.length];

            openQuarantineMenu(viewer, targetPlayerId, returnTo);
        });
    }

    private GuiItem createPreviousButton(PaginatedPane itemsPane, ChestGui gui) {
        ItemStack button = createButton(Material.ARROW, "§c« Previous Page");

        return new GuiItem(button, event -> {
            event.setCancelled(true);
            // On page 0 the click does nothing, not even the sound.
            if (itemsPane.getPage() > 0) {
                itemsPane.setPage(itemsPane.getPage() - 1);
                // Refreshes the open chest in place without rebuilding the list, so pagination
                // alone keeps the same snapshot of items.
                gui.update();
                ((Player)event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(),
                        Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
            }
        });
    }

    private GuiItem createNextButton(PaginatedPane itemsPane, ChestGui gui) {
        ItemStack button = createButton(Material.ARROW, "§aNext Page »");

        return new GuiItem(button, event -> {
            event.setCancelled(true);
            // Pages run 0 to getPages() - 1; with three pages, a click while on page 2 does
            // nothing.
            if (itemsPane.getPage() < itemsPane.getPages() - 1) {
                itemsPane.setPage(itemsPane.getPage() + 1);
                gui.update();
                ((Player)event.getWhoClicked()).playSound(event.getWhoClicked().getLocation(),
                        Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
            }
        });
    }

    private GuiItem createInfoButton(UUID playerId, int itemCount) {
        ItemStack info = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) info.getItemMeta();

        // getPlayer only finds online players, so for an offline target the head keeps its default
        // skin and the name reads "Unknown".
        Player target = Bukkit.getPlayer(playerId);
        if (target != null) {
            meta.setOwningPlayer(target);
        }

        String playerName = target != null ? target.getName() : "Unknown";
        Map<UUID, Integer> summary = plugin.getQuarantineManager().getQuarantineSummary();
        // Adds up the per-player counts in the manager's summary; summary.size() below is the
        // number of players with entries.
        int totalItems = summary.values().stream().mapToInt(Integer::intValue).sum();

        meta.setDisplayName("§6§lQuarantine Statistics");
        meta.setLore(Arrays.asList(
                "§7",
                "§7Player: §f" + playerName,
                "§7Their Items: §c" + itemCount + "/" +
                        plugin.getConfig().getInt("quarantine.max-items-per-player", 54),
                "§7Total Items: §c" + totalItems,
                "§7Total Players: §c" + summary.size(),
                "",
                "§7Filter: §f" + currentFilter.getDisplay(),
                "§7Sort: §f" + currentSort.getDisplay(),
                "",
                "§7Auto-release: §f" + plugin.getConfig().getLong("quarantine.auto-release-hours", 72) + " hours"
        ));

        info.setItemMeta(meta);
        return new GuiItem(info, event -> event.setCancelled(true));
    }

    private GuiItem createRestoreAllButton(Player viewer, UUID targetPlayerId) {
        ItemStack button = createButton(Material.EMERALD_BLOCK, "§a§lRestore All",
                "§7Restore all quarantined",
                "§7items to the player",
                "",
                "§a» CLICK TO RESTORE ALL"
        );

        return new GuiItem(button, event -> {
            event.setCancelled(true);
            Player clicker = (Player) event.getWhoClicked();

            clicker.closeInventory();

            // One manager call restores the whole set and returns a single result message for all
            // of it.
            QuarantineManager.RestoreResult result = plugin.getQuarantineManager()
                    .restoreAllItems(targetPlayerId, clicker.getUniqueId());

            if (result.isSuccess()) {
                // A different success sound from the single restore marks the bulk action.
                clicker.playSound(clicker.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
                clicker.sendMessage("§a§lSuccess §7» §f" + result.getMessage());
            } else {
                clicker.playSound(clicker.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                clicker.sendMessage("§c§lError §7» §f" + result.getMessage());
            }

            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> openQuarantineMenu(clicker, targetPlayerId, returnTo), 20L);
        });
    }

    private GuiItem createDestroyAllButton(Player viewer, UUID targetPlayerId) {
        ItemStack button = createButton(Material.REDSTONE_BLOCK, "§c§lDestroy All",
                "§cPermanently destroy all",
                "§cquarantined items",
                "§c§lCANNOT BE UNDONE!",
                "",
                "§c» SHIFT+CLICK TO DESTROY ALL"
        );

        return new GuiItem(button, event -> {
            event.setCancelled(true);

            // A plain click only warns and returns, leaving the menu open; shift-click is the
            // confirmation here instead of a separate screen.
            if (!event.isShiftClick()) {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                viewer.sendMessage("§c§lWarning §7» §fShift-click to destroy all items!");
                return;
            }

            Player clicker = (Player) event.getWhoClicked();
            clicker.closeInventory();

            // Destroys one item at a time by ID, passing the clicking staff member's UUID each
            // time.
            List<QuarantinedItem> items = plugin.getQuarantineManager().getQuarantinedItems(targetPlayerId);
            for (QuarantinedItem item : items) {
                plugin.getQuarantineManager().destroyItem(targetPlayerId, item.getItemId(),
                        clicker.getUniqueId());
            }

            clicker.playSound(clicker.getLocation(), Sound.ENTITY_WITHER_DEATH, 0.5f, 1.0f);
            clicker.sendMessage("§c§lDestroyed §7» §fAll " + items.size() + " quarantined items permanently removed");

            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> openQuarantineMenu(clicker, targetPlayerId, returnTo), 20L);
        });
    }

    private GuiItem createRefreshButton(Player viewer, UUID targetPlayerId) {
        ItemStack button = createButton(Material.NETHER_STAR, "§b§lRefresh",
                "§7Update the quarantine list"
        );

        return new GuiItem(button, event -> {
            event.setCancelled(true);
            // Rebuilds with the same filter, sort and return target, picking up any changes made
            // since the menu opened.
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.2f);
            openQuarantineMenu(viewer, targetPlayerId, returnTo);
        });
    }

    private ItemStack createButton(Material material, String name, String... lore) {
        ItemStack button = new ItemStack(material);
        ItemMeta meta = button.getItemMeta();
        meta.setDisplayName(name);
        // Lore is set only when at least one line is given, so buttons like Back keep the
        // material's default with no lore.
        if (lore.length > 0) {
            meta.setLore(Arrays.asList(lore));
        }
        button.setItemMeta(meta);
        return button;
    }

    private String formatLocation(Location loc) {
        // A null location shows as "Unknown"; a location with no world still shows its
        // coordinates.
        if (loc == null) return "Unknown";
        // %.0f rounds to whole blocks, so a location at 12.6, 64.0, -3.7 reads "12.6" as 13 and
        // "-3.7" as -4.
        return String.format("%s %.0f, %.0f, %.0f",
                loc.getWorld() != null ? loc.getWorld().getName() : "Unknown",
                loc.getX(), loc.getY(), loc.getZ());
    }
}
