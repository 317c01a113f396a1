/*
 * Builds a six-row chest view of flagged detection results for one viewing player, with a glass
 * border, a paginated alert area and a bottom row of controls. createGui assembles everything from
 * the detection engine's current flagged IDs and is run again after a history clear, replacing the
 * gui and controlPane fields. The page buttons share the PaginatedPane they were built with and,
 * through the controlPane field, replace the page-info book after every page change. Alert entries
 * are read-only apart from a click sound; the back button hands off to AdminDashboard.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.detection.DetectionFlag;
import IC.itemCheck.detection.DetectionResult;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.PaginatedPane;
import IC.itemCheck.gui.framework.StaticPane;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Alert history viewer showing past flagged items
 * Displays timeline of suspicious activity with detailed information
 */
public class AlertHistoryGUI {

    private final ItemCheck plugin;
    private final Player viewer;
    /**
     * Replaced with a new ChestGui each time createGui runs, so open() and the clear handler
     * always show the latest build.
     */
    private ChestGui gui;
    /**
     * Kept as a field so the page-button handlers can put a new page-info item in slot 4 after a
     * page change.
     */
    private StaticPane controlPane;

    public AlertHistoryGUI(ItemCheck plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        // Built here rather than in open(), so the view is ready as soon as it is constructed and
        // open() only has to show it.
        createGui();
    }

    /**
     * Create and setup the alert history GUI
     */
    private void createGui() {
        gui = new ChestGui(6, "§4§lItemCheck §c§lAlert History");

        // Cancels every click on this inventory, so no display item can be taken out; buttons act
        // only through their own handlers.
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        // Background
        StaticPane background = new StaticPane(0, 0, 9, 6);
        fillBackground(background);
        gui.addPane(background);

        // Paginated pane for alerts
        PaginatedPane alertPane = new PaginatedPane(1, 1, 7, 3);
        // The pane is filled before it is added; the page-info item built below reads its page
        // count, so this order matters.
        fillAlertPane(alertPane);
        gui.addPane(alertPane);

        // Control panel
        controlPane = new StaticPane(0, 5, 9, 1);
        controlPane.addItem(createBackItem(), 0, 0);
        controlPane.addItem(createPreviousPageItem(alertPane), 3, 0);
        controlPane.addItem(createPageInfoItem(alertPane), 4, 0);
        controlPane.addItem(createNextPageItem(alertPane), 5, 0);
        // Slots 1, 2, 6 and 7 of the control row hold no button.
        controlPane.addItem(createClearHistoryItem(), 8, 0);
        gui.addPane(controlPane);
    }

    /**
     * Fill background
     */
    private void fillBackground(StaticPane pane) {
        ItemStack darkGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = darkGlass.getItemMeta();
        meta.setDisplayName("§c");
        darkGlass.setItemMeta(meta);

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 6; y++) {
                // Marks only the outer ring: rows 0 and 5 plus columns 0 and 8; the inner 7x4
                // block is left free, and its top three rows are covered by the alert pane.
                if (y == 0 || y == 5 || x == 0 || x == 8) {
                    pane.addItem(new GuiItem(darkGlass), x, y);
                }
            }
        }
    }

    /**
     * Fill alert pane with flagged items
     */
    private void fillAlertPane(PaginatedPane pane) {
        List<GuiItem> items = new ArrayList<>();
        // Shows only hour, minute and second, so alerts from different days show no date to tell
        // them apart.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

        // Get flagged items from detection engine
        Set<String> flaggedItems = plugin.getDetectionEngine().getFlaggedItems();

        // Convert to list and reverse
        List<String> sortedItems = new ArrayList<>(flaggedItems);
        // The list follows the set's own iteration order, reversed; no sort by timestamp is done.
        Collections.reverse(sortedItems);

        for (String itemId : sortedItems) {
            DetectionResult result = plugin.getDetectionEngine().getDetectionResult(itemId);
            // IDs that still appear as flagged but have no stored result are skipped instead of
            // shown as blank entries.
            if (result != null) {
                items.add(createAlertItem(result, sdf));
            }
        }

        // Keeps the pane from being empty, so there is always one page and a visible "No Alerts"
        // tile.
        if (items.isEmpty()) {
            items.add(createEmptyItem());
        }

        pane.populateWithGuiItems(items);
    }

    /**
     * Create alert item
     */
    private GuiItem createAlertItem(DetectionResult result, SimpleDateFormat sdf) {
        // Material, label and colour all come from the flag count alone; for example 3 flags gives
        // ORANGE_CONCRETE, "HIGH" and "§c".
        Material material = getSeverityMaterial(result.getFlags().size());
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();

        String severity = getSeverity(result.getFlags().size());
        String severityColor = getSeverityColor(result.getFlags().size());

        meta.setDisplayName(severityColor + "§l" + severity + " ALERT");

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        // A result with no player shows "Unknown" instead of failing on getName().
        lore.add("§fPlayer: §c" + (result.getPlayer() != null ? result.getPlayer().getName() : "Unknown"));
        lore.add("§fItem: §c" + result.getItemStack().getType());
        lore.add("§fAmount: §c" + result.getItemStack().getAmount());
        lore.add("§fTime: §c" + sdf.format(new Date(result.getTimestamp())));
        lore.add("§7");
        lore.add("§fFlags Detected:");
        for (DetectionFlag flag : result.getFlags()) {
            lore.add("  §c▸ §f" + formatFlag(flag));
        }
        lore.add("§7");
        // Only the first eight characters of the item ID are shown, to keep the tooltip short.
        lore.add("§fItem ID: §c" + result.getItemId().substring(0, 8) + "...");
        lore.add("§7");
        lore.add("§c▸ §fClick for details");

        meta.setLore(lore);
        item.setItemMeta(meta);

        // Despite the "Click for details" line, the handler only plays a sound; it opens no
        // further view.
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        });
    }

    /**
     * Format flag name
     */
    private String formatFlag(DetectionFlag flag) {
        switch (flag) {
            case DUPLICATE_ID: return "Duplicate ID";
            case VELOCITY_VIOLATION: return "Velocity Violation";
            case CROSS_VALIDATION_FAILED: return "Cross-Validation Failed";
            case NO_LOSS_EVENT: return "No Loss Event";
            case CLUSTER_PATTERN: return "Cluster Pattern";
            case ROLLBACK_MISMATCH: return "Rollback Mismatch";
            // Constants with no label of their own fall back to their raw enum name.
            default: return flag.name();
        }
    }

    /**
     * Get severity material
     */
    private Material getSeverityMaterial(int flagCount) {
        // Four or more flags count as critical, two or three as high, and zero or one as medium;
        // getSeverity and getSeverityColor use the same cut points and must be kept in step with
        // this method.
        if (flagCount >= 4) {
            return Material.REDSTONE_BLOCK;    // Critical
        } else if (flagCount >= 2) {
            return Material.ORANGE_CONCRETE;   // High
        } else {
            return Material.YELLOW_CONCRETE;   // Medium
        }
    }

    /**
     * Get severity level
     */
    private String getSeverity(int flagCount) {
        if (flagCount >= 4) return "CRITICAL";
        if (flagCount >= 2) return "HIGH";
        return "MEDIUM";
    }

    /**
     * Get severity color
     */
    private String getSeverityColor(int flagCount) {
        if (flagCount >= 4) return "§4";
        if (flagCount >= 2) return "§c";
        return "§e";
    }

    /**
     * Create empty item
     */
    private GuiItem createEmptyItem() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§a§lNo Alerts");
        meta.setLore(List.of(
                "§7",
                "§fNo suspicious activity detected",
                "§fSystem operating normally"
        ));
        item.setItemMeta(meta);
        return new GuiItem(item);
    }

    /**
     * Create back button
     */
    private GuiItem createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Back");
        meta.setLore(List.of(
                "§7",
                "§fReturn to dashboard"
        ));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Opens a new dashboard, which takes over the viewer's screen; this instance is not
            // reused.
            new AdminDashboard(plugin, viewer).open();
        });
    }

    /**
     * Create clear history button
     */
    private GuiItem createClearHistoryItem() {
        ItemStack item = new ItemStack(Material.LAVA_BUCKET);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§4§lClear History");
        meta.setLore(List.of(
                "§7",
                "§fClear all alert history",
                "§7",
                "§4▸ §fShift-click to clear"
        ));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // A plain click only warns, so the history is cleared only on a shift-click.
            if (event.isShiftClick()) {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                // Clears whatever set the engine returns here; the rebuild below reads the flagged
                // IDs again, so the view shows their state after the clear.
                plugin.getDetectionEngine().getFlaggedItems().clear();
                viewer.sendMessage("§c§lItemCheck §f§l→ §fAlert history cleared!");
                // Refresh GUI
                createGui();
                gui.show(viewer);
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                viewer.sendMessage("§c§lItemCheck §f§l→ §cShift-click to confirm!");
            }
        });
    }

    /**
     * Create previous page button
     */
    private GuiItem createPreviousPageItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Previous");
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // On the first page the click does nothing, not even a sound.
            if (pane.getPage() > 0) {
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                pane.setPage(pane.getPage() - 1);
                // The page-info label is fixed when the item is made, so a fresh one replaces it
                // in slot 4 before update() redraws the view.
                controlPane.addItem(createPageInfoItem(pane), 4, 0);
                gui.update();
            }
        });
    }

    /**
     * Create next page button
     */
    private GuiItem createNextPageItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lNext →");
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            if (pane.getPage() < pane.getPages() - 1) {
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                pane.setPage(pane.getPage() + 1);
                controlPane.addItem(createPageInfoItem(pane), 4, 0);
                gui.update();
            }
        });
    }

    /**
     * Create page info item
     */
    private GuiItem createPageInfoItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        // Math.max keeps the label at "Page 1/1" instead of "1/0" if the pane reports no pages.
        meta.setDisplayName(String.format("§c§lPage %d/%d", pane.getPage() + 1, Math.max(1, pane.getPages())));
        item.setItemMeta(meta);

        return new GuiItem(item);
    }

    /**
     * Open the GUI
     */
    public void open() {
        // Shows the build made by the latest createGui call.
        gui.show(viewer);
    }
}
