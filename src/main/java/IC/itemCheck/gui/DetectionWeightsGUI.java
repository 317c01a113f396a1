/*
 * Lets a player view and change the weight of every DetectionFlag through a six-row chest view,
 * one tile per flag in a paginated area. Weights are read from plugin.getDetectionWeights() when
 * the view is built, and every change is written back through setWeight or resetToDefaults. After
 * each change the whole view is rebuilt with createGui and shown again, so each tile's click
 * handler always starts from the stored weight. Page buttons share the weight pane and use the
 * controlPane field to refresh the page-info book. The back button returns to
 * DetectionSettingsGUI, and the save button only closes the inventory.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.detection.DetectionFlag;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.PaginatedPane;
import IC.itemCheck.gui.framework.StaticPane;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Detection weights configuration interface
 * Allows admins to adjust the weights for each detection flag
 */
public class DetectionWeightsGUI {

    private final ItemCheck plugin;
    private final Player viewer;
    /**
     * Replaced on every createGui call; handlers that rebuild must call show() again on the new
     * instance.
     */
    private ChestGui gui;
    /**
     * A field so the page handlers can replace slot 4 with a new page-info item.
     */
    private StaticPane controlPane;

    public DetectionWeightsGUI(ItemCheck plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        createGui();
    }

    /**
     * Create and setup the detection weights GUI
     */
    private void createGui() {
        gui = new ChestGui(6, "§4§lItemCheck §c§lDetection Weights");

        // Cancels every click so tiles and glass cannot be taken out; changes happen only in the
        // item handlers.
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        // Background
        StaticPane background = new StaticPane(0, 0, 9, 6);
        fillBackground(background);
        gui.addPane(background);

        // Paginated pane for flags
        PaginatedPane weightPane = new PaginatedPane(1, 1, 7, 3);
        fillWeightPane(weightPane);
        gui.addPane(weightPane);

        // Control panel
        controlPane = new StaticPane(0, 5, 9, 1);
        controlPane.addItem(createBackItem(), 0, 0);
        controlPane.addItem(createPreviousPageItem(weightPane), 3, 0);
        controlPane.addItem(createPageInfoItem(weightPane), 4, 0);
        controlPane.addItem(createNextPageItem(weightPane), 5, 0);
        // Reset sits at slot 7 and save at slot 8; slots 1, 2 and 6 of the control row are empty.
        controlPane.addItem(createResetItem(), 7, 0);
        controlPane.addItem(createSaveItem(), 8, 0);
        gui.addPane(controlPane);
    }

    /**
     * Fill background with decorative items
     */
    private void fillBackground(StaticPane pane) {
        ItemStack darkGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = darkGlass.getItemMeta();
        meta.setDisplayName("§c");
        darkGlass.setItemMeta(meta);

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 6; y++) {
                // Fills the outer ring and row 4 as well, so only rows 1 to 3, columns 1 to 7, are
                // left open, which is exactly the weight pane's area.
                if (y == 0 || y == 5 || x == 0 || x == 8 || y == 4) {
                    pane.addItem(new GuiItem(darkGlass), x, y);
                }
            }
        }
    }

    /**
     * Fill weight pane with flag items
     */
    private void fillWeightPane(PaginatedPane pane) {
        List<GuiItem> items = new ArrayList<>();

        // Get current weights
        Map<DetectionFlag, Double> weights = plugin.getDetectionWeights().getAllWeights();

        for (DetectionFlag flag : DetectionFlag.values()) {
            // A flag with no stored weight is shown at 0.4; one click then writes a stored value
            // for it.
            items.add(createWeightItem(flag, weights.getOrDefault(flag, 0.4)));
        }

        pane.populateWithGuiItems(items);
    }

    /**
     * Create a weight item for a flag
     */
    private GuiItem createWeightItem(DetectionFlag flag, double weight) {
        ItemStack item = new ItemStack(getMaterialForWeight(weight));
        ItemMeta meta = item.getItemMeta();

        String flagName = formatFlagName(flag.name());
        meta.setDisplayName("§c§l" + flagName);

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        // Shows the weight to two decimals in the same colour band that picks the tile material.
        lore.add("§fCurrent Weight: " + getColorForWeight(weight) + String.format("%.2f", weight));
        lore.add("§7");

        // Weight bar
        lore.add(createWeightBar(weight));

        lore.add("§7");
        lore.add("§fDescription:");
        // Long descriptions are split into lines of at most 35 characters so the tooltip keeps a
        // fixed width.
        for (String line : wrapText(flag.getDescription(), 35).split("\n")) {
            lore.add("§7" + line);
        }
        lore.add("§7");
        lore.add("§a▸ §fLeft-click: §a+0.05");
        lore.add("§c▸ §fRight-click: §c-0.05");
        lore.add("§e▸ §fShift+Left: §a+0.10");
        lore.add("§e▸ §fShift+Right: §c-0.10");

        meta.setLore(lore);

        // Add glow for high weights
        if (weight >= 0.8) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);

        // The handler closes over the weight used to build this tile; this stays correct only
        // because the view is rebuilt after every click.
        return new GuiItem(item, event -> {
            double adjustment = 0.05;
            // A shift-click doubles the step from 0.05 to 0.10, and it still counts as a left or
            // right click below.
            if (event.isShiftClick()) {
                adjustment = 0.10;
            }

            double newWeight = weight;

            // Left-click raises the weight and right-click lowers it, clamped to [0.0, 1.0]; any
            // other click type leaves newWeight unchanged but still writes it and rebuilds.
            if (event.isLeftClick()) {
                newWeight = Math.min(1.0, weight + adjustment);
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 1.5f);
            } else if (event.isRightClick()) {
                newWeight = Math.max(0.0, weight - adjustment);
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.5f, 0.8f);
            }

            // Update weight (rounded to two decimals, so repeated steps don't drift)
            plugin.getDetectionWeights().setWeight(flag, Math.round(newWeight * 100) / 100.0);

            // Refresh GUI
            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Get material based on weight
     */
    private Material getMaterialForWeight(double weight) {
        // The thresholds are checked from highest down, so the first match wins; 0.45 falls to
        // YELLOW_CONCRETE, and 0.29 to GREEN_CONCRETE.
        if (weight >= 0.9) return Material.REDSTONE_BLOCK;      // 90-100%
        if (weight >= 0.75) return Material.RED_CONCRETE;       // 75-89%
        if (weight >= 0.6) return Material.ORANGE_CONCRETE;     // 60-74%
        if (weight >= 0.45) return Material.YELLOW_CONCRETE;    // 45-59%
        if (weight >= 0.3) return Material.LIME_CONCRETE;       // 30-44%
        return Material.GREEN_CONCRETE;                         // 0-29%
    }

    /**
     * Get color code for weight
     */
    private String getColorForWeight(double weight) {
        // Uses the same bands as getMaterialForWeight, so the text colour matches the tile; change
        // both together.
        if (weight >= 0.9) return "§4";        // Dark Red
        if (weight >= 0.75) return "§c";       // Red
        if (weight >= 0.6) return "§6";        // Gold
        if (weight >= 0.45) return "§e";       // Yellow
        if (weight >= 0.3) return "§a";        // Green
        return "§2";                           // Dark Green
    }

    /**
     * Create visual weight bar
     */
    private String createWeightBar(double weight) {
        // Truncates to whole blocks out of 20; for example 0.5 gives 10 filled and 10 empty cells.
        int filled = (int) (weight * 20);
        StringBuilder bar = new StringBuilder();

        for (int i = 0; i < 20; i++) {
            if (i < filled) {
                // Filled portion with gradient color
                if (weight >= 0.75) {
                    bar.append("§c█");
                } else if (weight >= 0.5) {
                    bar.append("§e█");
                } else {
                    bar.append("§a█");
                }
            } else {
                bar.append("§7░");
            }
        }

        // The percentage is rounded to whole numbers, for example 0.5 shows "50%".
        return bar.toString() + " §f" + String.format("%.0f%%", weight * 100);
    }

    /**
     * Format flag name for display
     */
    private String formatFlagName(String name) {
        // Each underscore-separated part is title-cased and joined with spaces, for example
        // DUPLICATE_ID becomes "Duplicate Id".
        String[] words = name.split("_");
        StringBuilder formatted = new StringBuilder();

        for (String word : words) {
            if (formatted.length() > 0) {
                formatted.append(" ");
            }
            formatted.append(word.substring(0, 1).toUpperCase())
                    .append(word.substring(1).toLowerCase());
        }

        return formatted.toString();
    }

    /**
     * Wrap text to specified length
     */
    private String wrapText(String text, int maxLength) {
        // Recursive: text no longer than maxLength is returned as it is and ends the recursion.
        if (text.length() <= maxLength) {
            return text;
        }

        // Searches backward from index maxLength for a space, so the first line is at most
        // maxLength characters and breaks between words.
        int splitIndex = text.lastIndexOf(' ', maxLength);
        if (splitIndex == -1) {
            // With no space in range the text is cut hard at maxLength, splitting the word.
            splitIndex = maxLength;
        }

        // The rest is trimmed so the next line does not start with the space that was split on.
        return text.substring(0, splitIndex) + "\n" + wrapText(text.substring(splitIndex).trim(), maxLength);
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
                "§fReturn to detection settings"
        ));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Goes back to a new DetectionSettingsGUI; this instance is not reused.
            new DetectionSettingsGUI(plugin, viewer).open();
        });
    }

    /**
     * Create previous page button
     */
    private GuiItem createPreviousPageItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Previous Page");
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // At the first page the click is refused with a sound instead of moving.
            if (pane.getPage() > 0) {
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                pane.setPage(pane.getPage() - 1);
                // The book's label is fixed when it is made, so a fresh one replaces slot 4 before
                // update() redraws.
                controlPane.addItem(createPageInfoItem(pane), 4, 0);
                gui.update();
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        });
    }

    /**
     * Create next page button
     */
    private GuiItem createNextPageItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lNext Page →");
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // Stops at the last page; getPages() - 1 is the last valid zero-based index.
            if (pane.getPage() < pane.getPages() - 1) {
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                pane.setPage(pane.getPage() + 1);
                controlPane.addItem(createPageInfoItem(pane), 4, 0);
                gui.update();
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            }
        });
    }

    /**
     * Create page info item
     */
    private GuiItem createPageInfoItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        // Math.max keeps the total at least 1, so an empty pane shows "Page 1/1".
        meta.setDisplayName(String.format("§c§lPage %d/%d", pane.getPage() + 1, Math.max(1, pane.getPages())));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        });
    }

    /**
     * Create reset to defaults button
     */
    private GuiItem createResetItem() {
        ItemStack item = new ItemStack(Material.TNT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§4§lReset to Defaults");
        meta.setLore(List.of(
                "§7",
                "§fReset all weights",
                "§fto default values",
                "§7",
                "§4▸ §fShift-click to reset"
        ));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // A plain click only warns, so the reset runs only on a shift-click.
            if (event.isShiftClick()) {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_TNT_PRIMED, 1.0f, 1.0f);
                plugin.getDetectionWeights().resetToDefaults();
                viewer.sendMessage("§c§lItemCheck §f§l→ §cDetection weights reset to defaults!");
                // Refresh GUI
                createGui();
                gui.show(viewer);
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                viewer.sendMessage("§c§lItemCheck §f§l→ §cShift-click to confirm reset!");
            }
        });
    }

    /**
     * Create save button
     */
    private GuiItem createSaveItem() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§a§lSave Settings");
        meta.setLore(List.of(
                "§7",
                "§fChanges are saved",
                "§fautomatically",
                "§7",
                "§a▸ §fClick to close"
        ));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        // Writes nothing itself: weights are already passed to setWeight on each click, and this
        // handler only closes the inventory and sends a message.
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f);
            viewer.closeInventory();
            viewer.sendMessage("§c§lItemCheck §f§l→ §aDetection weights saved successfully!");
        });
    }

    /**
     * Open the GUI
     */
    public void open() {
        // Shows the latest build; after a click handler rebuilds, it shows the view again itself.
        gui.show(viewer);
    }
}
