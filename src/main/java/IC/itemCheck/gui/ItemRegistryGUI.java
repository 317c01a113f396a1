/*
 * Shows every entry in the plugin's item registry in a six-row chest menu and lets the viewer add,
 * remove or track entries from there. The constructor builds the menu at once. createGui stacks
 * four panes: a border background, a 7x3 paginated item grid, a bottom control bar and a top row
 * of filter buttons. A global click handler cancels every click except dropping a cursor item into
 * an empty grid slot; that item is registered on the next tick and handed back. Any action that
 * changes the registry rebuilds the menu through createGui and shows it again, replacing the gui
 * and controlPane fields.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.PaginatedPane;
import IC.itemCheck.gui.framework.StaticPane;
import IC.itemCheck.registration.RegisteredItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemRegistryGUI {

    private final ItemCheck plugin;
    private final Player viewer;
    /**
     * Replaced on every rebuild; handlers read this field when clicked, so they show or update
     * whichever menu was built last.
     */
    private ChestGui gui;
    /**
     * Kept as a field so the page buttons can swap the page-info book at position 4 after the page
     * changes.
     */
    private StaticPane controlPane;

    /**
     * The menu is built here, so open() only has to show it.
     */
    public ItemRegistryGUI(ItemCheck plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        createGui();
    }

    private void createGui() {
        // Six rows give 54 chest slots; raw slots 0-53 belong to this menu and higher raw slots to
        // the viewer's own inventory.
        gui = new ChestGui(6, "§4§lItemCheck §c§lItem Registry");

        gui.setOnGlobalClick(event -> {
            // Handle dropping items from cursor
            if (event.getCursor() != null && !event.getCursor().getType().isAir()) {
                // Raw slots count the chest row by row, nine per row, so 9-35 are rows 1-3; for
                // example slot 20 is row 2, column 2.
                int slot = event.getRawSlot();

                // Allow only drops in the panel area (between border and controls)
                if (slot >= 9 && slot < 36) { // Inside the item display area
                    // Only an empty slot accepts a drop; a slot holding a registered item display
                    // or border glass falls through to the cancellation below.
                    if (event.getCurrentItem() == null || event.getCurrentItem().getType().isAir()) {
                        // Allow placement of item
                        event.setCancelled(false);

                        // Read the placed item from the slot on the next tick
                        plugin.getServer().getScheduler().runTask(plugin, () -> {
                            // Read one tick later because the server moves the cursor item into
                            // the slot only after the click event has finished, so during the
                            // event the slot still looks empty.
                            ItemStack droppedItem = event.getView().getItem(slot);
                            if (droppedItem != null && !droppedItem.getType().isAir()) {
                                // A clone is registered, so clearing the slot and giving the stack
                                // back leave the registered copy untouched.
                                registerDroppedItem(droppedItem.clone());

                                // Take the dropped item out of the GUI and give it back to the viewer
                                event.getView().setItem(slot, null);
                                // addItem returns the stacks that did not fit, and each one is
                                // dropped at the viewer's feet so nothing vanishes when the
                                // inventory is full.
                                viewer.getInventory().addItem(droppedItem).values()
                                        .forEach(rest -> viewer.getWorld().dropItemNaturally(viewer.getLocation(), rest));

                                // Refresh the GUI
                                createGui();
                                // gui now points to the freshly built menu, so this shows the
                                // viewer the updated list.
                                gui.show(viewer);
                            }
                        });

                        // Returning before the cancel below leaves the event uncancelled, so the
                        // server really places the item.
                        return;
                    }
                }
            }

            // Block all other interactions
            event.setCancelled(true);
        });

        // Background
        StaticPane background = new StaticPane(0, 0, 9, 6);
        // The background covers the whole 9x6 area, except the three filter button positions that
        // fillBackground skips.
        fillBackground(background);
        gui.addPane(background);

        // Items display area (7x3 grid for items)
        PaginatedPane itemPane = new PaginatedPane(1, 1, 7, 3);
        // Filled once from a registry snapshot; later registry changes appear only after a
        // rebuild.
        fillItemPane(itemPane);
        gui.addPane(itemPane);

        // Control bar
        controlPane = new StaticPane(0, 5, 9, 1);

        // Navigation
        controlPane.addItem(createBackItem(), 0, 0);
        // The page buttons capture this pane instance, so they always page the grid built in the
        // same createGui call.
        controlPane.addItem(createPreviousPageItem(itemPane), 3, 0);
        controlPane.addItem(createPageInfoItem(itemPane), 4, 0);
        controlPane.addItem(createNextPageItem(itemPane), 5, 0);

        // Registration controls
        controlPane.addItem(createRegisterItem(), 7, 0);
        controlPane.addItem(createAutoDiscoverItem(), 8, 0);

        // Filter controls
        StaticPane topControls = new StaticPane(0, 0, 9, 1);
        // Positions 2, 4 and 6 of the top row are the ones fillBackground leaves without glass.
        topControls.addItem(createFilterItem("ALL"), 2, 0);
        topControls.addItem(createFilterItem("LEGITIMATE"), 4, 0);
        topControls.addItem(createFilterItem("FLAGGED"), 6, 0);

        gui.addPane(controlPane);
        gui.addPane(topControls);
    }

    private void fillBackground(StaticPane pane) {
        ItemStack darkGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = darkGlass.getItemMeta();
        // The name is only a colour code, so hovering the glass shows no readable title.
        meta.setDisplayName("§c");
        darkGlass.setItemMeta(meta);

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 6; y++) {
                // Glass goes on the top row, bottom row, first column and last column; for example
                // (0,3) gets glass while (4,2) stays free for the item grid.
                if (y == 0 || y == 5 || x == 0 || x == 8) {
                    // Leave the filter button slots in the top row free
                    if (y == 0 && (x == 2 || x == 4 || x == 6)) {
                        continue;
                    }
                    pane.addItem(new GuiItem(darkGlass), x, y);
                }
            }
        }
    }

    private void fillItemPane(PaginatedPane pane) {
        List<GuiItem> items = new ArrayList<>();
        List<RegisteredItem> registeredItems = plugin.getItemRegistry().getAllRegisteredItems();

        for (RegisteredItem registeredItem : registeredItems) {
            items.add(createRegisteredItemDisplay(registeredItem));
        }

        // A placeholder barrier keeps the grid from looking blank when nothing is registered.
        if (items.isEmpty()) {
            items.add(createEmptyItem());
        }

        pane.populateWithGuiItems(items);
    }

    private GuiItem createRegisteredItemDisplay(RegisteredItem registeredItem) {
        ItemStack display = new ItemStack(registeredItem.getMaterial());
        ItemMeta meta = display.getItemMeta();

        meta.setDisplayName("§c§l" + registeredItem.getDisplayName());

        // The pattern gives month/day/year with a 24-hour time, formatted in the server's default
        // time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        String registrationDate = sdf.format(new Date(registeredItem.getRegistrationTime()));

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        // Shows only the first eight characters of the ID; substring throws if an ID is shorter
        // than eight.
        lore.add("§fID: §c" + registeredItem.getItemId().substring(0, 8) + "...");
        lore.add("§fMaterial: §c" + registeredItem.getMaterial());
        lore.add("§fSource: §c" + registeredItem.getSource());
        lore.add("§fRegistered: §c" + registrationDate);
        lore.add("§fDetections: §c" + registeredItem.getDetectionCount());

        // The last detection time is listed only once the item has been detected at least once.
        if (registeredItem.getDetectionCount() > 0) {
            lore.add("§fLast Detection: §c" + sdf.format(new Date(registeredItem.getLastDetection())));
        }

        lore.add("§7");
        lore.add("§fNBT Signature:");

        if (registeredItem.getNbtSignature().isEmpty()) {
            lore.add("  §7No custom NBT");
        } else {
            // At most three keys are listed, in the map's iteration order; with five keys, three
            // lines appear followed by "... +2 more".
            int count = 0;
            for (String key : registeredItem.getNbtSignature().keySet()) {
                if (count++ < 3) {
                    lore.add("  §c▸ §f" + key);
                }
            }
            if (registeredItem.getNbtSignature().size() > 3) {
                lore.add("  §7... +" + (registeredItem.getNbtSignature().size() - 3) + " more");
            }
        }

        lore.add("§7");
        lore.add("§c▸ §fLeft-click to view details");
        lore.add("§c▸ §fRight-click to unregister");
        lore.add("§c▸ §fShift-click to track similar");

        meta.setLore(lore);

        // Detected items get a hidden enchantment purely for the glint, so they stand out from
        // undetected ones.
        if (registeredItem.getDetectionCount() > 0) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        display.setItemMeta(meta);

        // The handler captures this registeredItem, so it acts on this entry's ID and material.
        return new GuiItem(display, event -> {
            // Cancelled so the display stack cannot be taken out of the menu.
            event.setCancelled(true);

            // Right-click is checked first, so a shift+right-click unregisters rather than tracks.
            if (event.isRightClick()) {
                // Unregister item
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                plugin.getItemRegistry().unregisterItem(registeredItem.getItemId());
                viewer.sendMessage("§c§lItemCheck §f§l→ §fItem unregistered successfully");

                // Refresh
                createGui();
                gui.show(viewer);

            } else if (event.isShiftClick()) {
                // Add to tracking
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
                // Tracking is keyed by material name, so every item of that material is tracked,
                // not just this registered entry.
                plugin.getItemTracker().addValuableItem(registeredItem.getMaterial().name());
                viewer.sendMessage("§c§lItemCheck §f§l→ §fNow tracking all §c" + registeredItem.getMaterial());

            } else {
                // Left click - just show info (already in lore)
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            }
        });
    }

    private GuiItem createEmptyItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lNo Registered Items");
        meta.setLore(List.of(
                "§7",
                "§fDrop items in this area",
                "§for use §c/antidupe register",
                "§fwhile holding an item"
        ));
        item.setItemMeta(meta);
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        });
    }

    private GuiItem createFilterItem(String filter) {
        // Any filter other than ALL or LEGITIMATE, FLAGGED included, gets a redstone block.
        Material material = filter.equals("ALL") ? Material.NETHER_STAR :
                filter.equals("LEGITIMATE") ? Material.EMERALD : Material.REDSTONE_BLOCK;

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l" + filter);

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fFilter: §c" + filter.toLowerCase());
        lore.add("§7");
        lore.add("§c▸ §fClick to apply filter");
        meta.setLore(lore);

        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        });
    }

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
            // Builds a new dashboard each time rather than reusing one.
            new AdminDashboard(plugin, viewer).open();
        });
    }

    private GuiItem createRegisterItem() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lRegister Item");
        meta.setLore(List.of(
                "§7",
                "§fRegister held item",
                "§7",
                "§c▸ §fClick with item in hand"
        ));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            ItemStack heldItem = viewer.getInventory().getItemInMainHand();
            // An empty main hand comes back as an air stack, hence the air check rather than a
            // null check.
            if (heldItem.getType().isAir()) {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                viewer.sendMessage("§c§lItemCheck §f§l→ §cHold an item to register!");
                return;
            }

            // Delegate to the register command
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f);
            // The menu is closed before the command runs; registration is done by the command, so
            // this menu is not rebuilt here.
            viewer.closeInventory();
            viewer.performCommand("antidupe register");
        });
    }

    private GuiItem createAutoDiscoverItem() {
        ItemStack item = new ItemStack(Material.ENDER_EYE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lAuto-Discover");
        meta.setLore(List.of(
                "§7",
                "§fScan for custom items",
                "§ffrom other plugins",
                "§7",
                "§c▸ §fClick to scan"
        ));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.0f);
            // The menu is rebuilt afterwards so any newly discovered items appear in the grid.
            plugin.getItemRegistry().autoDiscoverPluginItems();
            viewer.sendMessage("§c§lItemCheck §f§l→ §fAuto-discovery complete!");

            // Refresh GUI
            createGui();
            gui.show(viewer);
        });
    }

    private GuiItem createPreviousPageItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Previous");
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // Pages are zero-based, so on page 0 the click does nothing.
            if (pane.getPage() > 0) {
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                pane.setPage(pane.getPage() - 1);
                // A fresh book replaces the old one at position 4 with the new page number, and
                // gui.update redraws the view.
                controlPane.addItem(createPageInfoItem(pane), 4, 0);
                gui.update();
            }
        });
    }

    private GuiItem createNextPageItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.REDSTONE);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lNext →");
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // With three pages the indexes run 0-2, so on page 2 the click does nothing.
            if (pane.getPage() < pane.getPages() - 1) {
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                pane.setPage(pane.getPage() + 1);
                controlPane.addItem(createPageInfoItem(pane), 4, 0);
                gui.update();
            }
        });
    }

    private GuiItem createPageInfoItem(PaginatedPane pane) {
        ItemStack item = new ItemStack(Material.BOOK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(String.format("§c§lPage %d/%d",
                pane.getPage() + 1, Math.max(1, pane.getPages())));
        item.setItemMeta(meta);
        // Built without a click action, so the book only displays the page number.
        return new GuiItem(item);
    }

    public void open() {
        gui.show(viewer);
    }

    private void registerDroppedItem(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return;
        }

        RegisteredItem registeredItem = plugin.getItemRegistry()
                .registerItem(itemStack, "GUI_DROP_" + viewer.getName());

        // A null result means the registry did not register the item, and the viewer gets a
        // failure sound and message.
        if (registeredItem != null) {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f);
            viewer.sendMessage("§c§lItemCheck §f§l→ §fItem registered successfully!");

            // Without a custom display name the material is used, so DIAMOND_SWORD is logged as
            // "diamond sword".
            String itemName = itemStack.hasItemMeta() && itemStack.getItemMeta().hasDisplayName() ?
                    itemStack.getItemMeta().getDisplayName() :
                    itemStack.getType().name().replace("_", " ").toLowerCase();

            plugin.getLogger().info("Item registered via GUI drop by " + viewer.getName() +
                    ": " + itemName);
        } else {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            viewer.sendMessage("§c§lItemCheck §f§l→ §cFailed to register item!");
        }
    }
}
