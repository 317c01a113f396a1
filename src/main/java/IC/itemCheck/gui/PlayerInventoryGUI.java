/*
 * Builds a six-row chest view of another player's inventory for a viewing player, with click
 * handlers that inspect, remove or clear items. The constructor calls createGui, which adds a
 * red-glass background pane and then a content pane over the same 9x6 grid. When the target is
 * online, the content pane holds the 36 storage slots, armor, offhand and scan/clear buttons;
 * otherwise it holds an offline notice. Item lore is extended with slot, amount, a shortened ID
 * and a suspicious flag from the plugin's ID manager and detection engine. Handlers that change
 * the target's inventory rebuild the gui field through createGui and show it again.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.detection.DetectionResult;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.StaticPane;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for viewing a player's full inventory
 */
public class PlayerInventoryGUI {
    
    private final ItemCheck plugin;
    private final Player viewer;
    private final OfflinePlayer target;
    /**
     * Reassigned on every createGui call, so open and the refresh handlers always show the most
     * recently built view.
     */
    private ChestGui gui;
    
    /**
     * The view is built here, so it captures the target's inventory at construction time; open
     * only displays it.
     */
    public PlayerInventoryGUI(ItemCheck plugin, Player viewer, OfflinePlayer target) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.target = target;
        createGui();
    }
    
    private void createGui() {
        // Six rows give 54 slots laid out as a 9x6 grid of x/y coordinates used by both panes.
        gui = new ChestGui(6, "§4§lInventory §c§lof §f" + target.getName());
        // Each click is cancelled first; the item handlers then react to it, so the displayed
        // copies are not moved.
        gui.setOnGlobalClick(event -> event.setCancelled(true));
        
        // Background (rows 4-5 and column 8)
        StaticPane background = new StaticPane(0, 0, 9, 6);
        // The background is added before the content pane, and both span the full grid, so content
        // items at rows 4-5 or column 8 occupy cells that also hold red glass.
        fillBackground(background);
        gui.addPane(background);
        
        // Main inventory display (rows 0-3)
        StaticPane contentPane = new StaticPane(0, 0, 9, 6);
        
        if (target.isOnline()) {
            // The cast relies on the OfflinePlayer being the live Player object whenever isOnline
            // is true.
            Player onlineTarget = (Player) target;
            PlayerInventory inv = onlineTarget.getInventory();
            
            // Main inventory (rows 0-3, x=0-8)
            // Slots 0-35 (main inventory + hotbar)
            for (int i = 0; i < 36; i++) {
                // Empty or air slots are skipped, leaving that cell blank.
                ItemStack item = inv.getItem(i);
                if (item != null && item.getType() != Material.AIR) {
                    // Slot index maps row-major onto the grid: slot 20 gives x = 20 % 9 = 2 and y
                    // = 20 / 9 = 2. Slots 0-8 (the hotbar) therefore fill the top row.
                    int x = i % 9;
                    int y = i / 9;
                    contentPane.addItem(createInventoryItem(item, i), x, y);
                }
            }
            
            // Armor slots (row 4, x=0-3)
            contentPane.addItem(createHelmetItem(inv.getHelmet()), 0, 4);
            // Null or air armor pieces are passed on; createArmorItem turns them into placeholder
            // icons.
            contentPane.addItem(createChestplateItem(inv.getChestplate()), 1, 4);
            contentPane.addItem(createLeggingsItem(inv.getLeggings()), 2, 4);
            contentPane.addItem(createBootsItem(inv.getBoots()), 3, 4);
            
            // Offhand (row 4, x=4)
            contentPane.addItem(createOffhandItem(inv.getItemInOffHand()), 4, 4);
            
            // Utility buttons (row 4, x=6-7)
            contentPane.addItem(createScanItem(), 6, 4);
            // Scan and clear are only offered while the target is online, because both act on a
            // live Player.
            contentPane.addItem(createClearItem(), 7, 4);
            
        } else {
            // Player offline - show message
            contentPane.addItem(createOfflineItem(), 4, 2);
        }
        
        // Navigation (row 5, x=4 and x=8)
        contentPane.addItem(createBackItem(), 4, 5);
        // The info item is rebuilt on each createGui call, so its counts are recomputed on every
        // refresh.
        contentPane.addItem(createInfoItem(), 8, 5);
        
        gui.addPane(contentPane);
    }
    
    private void fillBackground(StaticPane pane) {
        ItemStack blackGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = blackGlass.getItemMeta();
        // The name holds only a color code, so the pane shows no visible name on hover.
        meta.setDisplayName("§c");
        blackGlass.setItemMeta(meta);
        
        ItemStack redGlass = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        ItemMeta redMeta = redGlass.getItemMeta();
        redMeta.setDisplayName("§c");
        redGlass.setItemMeta(redMeta);
        
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 6; y++) {
                // Bottom section (rows 4-5) and right column use red glass
                if (y >= 4 || x == 8) {
                    pane.addItem(new GuiItem(redGlass), x, y);
                }
            }
        }
    }
    
    private GuiItem createInventoryItem(ItemStack item, int slot) {
        // The clone takes the added lore, while the untouched original stays captured by the
        // handler for the later equality check.
        ItemStack display = item.clone();
        ItemMeta meta = display.getItemMeta();
        
        // Existing lore is copied into a new list so extra lines can be appended after it.
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add("§7");
        lore.add("§fSlot: §c#" + slot);
        lore.add("§fAmount: §c" + item.getAmount());
        
        // Show Item ID
        String itemId = plugin.getItemIDManager().getItemId(item);
        if (itemId != null) {
            // Requires an ID of at least eight characters; a shorter one makes substring throw.
            lore.add("§fItem ID: §c" + itemId.substring(0, 8) + "...");
            
            // Check for suspicious items
            DetectionResult result = plugin.getDetectionEngine().checkItem((Player) target, item, itemId);
            if (!result.isSafe()) {
                lore.add("§4§lSUSPICIOUS ITEM");
            }
        }
        
        lore.add("§7");
        lore.add("§c▸ §fLeft-click to inspect");
        lore.add("§c▸ §fRight-click to remove");
        
        meta.setLore(lore);
        display.setItemMeta(meta);
        
        return new GuiItem(display, event -> {
            if (event.isRightClick()) {
                // Only right-clicks remove; every other click type falls through to the inspect
                // branch.
                if (viewer.hasPermission("antidupe.admin.modify")) {
                    Player onlineTarget = plugin.getServer().getPlayer(target.getUniqueId());
                    // The player is looked up again by UUID because they may have left since the
                    // view was built. The captured stack must still equal the slot's current
                    // content, so if the player moved it and slot 5 now holds something else,
                    // nothing is removed.
                    if (onlineTarget == null || !item.equals(onlineTarget.getInventory().getItem(slot))) {
                        viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                        viewer.sendMessage(onlineTarget == null ? "§c§lItemCheck §f§l→ §cPlayer is offline!" :
                                "§c§lItemCheck §f§l→ §cSlot #" + slot + " holds another item now, nothing removed!");
                        return;
                    }
                    viewer.playSound(viewer.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                    
                    // Setting the slot to null empties it in the live inventory.
                    onlineTarget.getInventory().setItem(slot, null);
                    
                    viewer.sendMessage("§c§lItemCheck §f§l→ §fRemoved item from slot #" + slot);
                    
                    // Refresh
                    createGui();
                    gui.show(viewer);
                } else {
                    viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                    viewer.sendMessage("§c§lItemCheck §f§l→ §cInsufficient permissions!");
                }
            } else {
                // Inspect item
                viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
                viewer.sendMessage("§c§lItemCheck §f§l→ §fInspecting item: §c" + item.getType());
            }
        });
    }
    
    private GuiItem createHelmetItem(ItemStack item) {
        return createArmorItem(item, "Helmet", Material.CHAINMAIL_HELMET);
    }
    
    private GuiItem createChestplateItem(ItemStack item) {
        return createArmorItem(item, "Chestplate", Material.CHAINMAIL_CHESTPLATE);
    }
    
    private GuiItem createLeggingsItem(ItemStack item) {
        return createArmorItem(item, "Leggings", Material.CHAINMAIL_LEGGINGS);
    }
    
    private GuiItem createBootsItem(ItemStack item) {
        return createArmorItem(item, "Boots", Material.CHAINMAIL_BOOTS);
    }
    
    private GuiItem createOffhandItem(ItemStack item) {
        return createArmorItem(item, "Offhand", Material.SHIELD);
    }
    
    private GuiItem createArmorItem(ItemStack item, String slot, Material defaultMaterial) {
        if (item == null || item.getType() == Material.AIR) {
            ItemStack display = new ItemStack(defaultMaterial);
            ItemMeta meta = display.getItemMeta();
            meta.setDisplayName("§7" + slot + " §c(Empty)");
            meta.setLore(List.of(
                "§7",
                "§fNo " + slot.toLowerCase() + " equipped"
            ));
            display.setItemMeta(meta);
            
            return new GuiItem(display, event -> {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
            });
        }
        
        ItemStack display = item.clone();
        ItemMeta meta = display.getItemMeta();
        
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        lore.add("§7");
        // Here slot is the equipment name such as "Helmet", not a numeric index.
        lore.add("§fSlot: §c" + slot);
        lore.add("§fAmount: §c" + item.getAmount());
        
        String itemId = plugin.getItemIDManager().getItemId(item);
        if (itemId != null) {
            // Unlike storage items, armor and offhand items get no detection check and no
            // suspicious flag.
            lore.add("§fItem ID: §c" + itemId.substring(0, 8) + "...");
        }
        
        lore.add("§7");
        lore.add("§c▸ §fClick to inspect");
        
        meta.setLore(lore);
        display.setItemMeta(meta);
        
        return new GuiItem(display, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            viewer.sendMessage("§c§lItemCheck §f§l→ §fInspecting " + slot + ": §c" + item.getType());
        });
    }
    
    private GuiItem createScanItem() {
        ItemStack item = new ItemStack(Material.COMPASS);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lScan Inventory");
        meta.setLore(List.of(
            "§7",
            "§fScan for suspicious items",
            "§7",
            "§c▸ §fClick to scan"
        ));
        // Adding an enchantment with the level restriction ignored, then hiding enchants, gives
        // the icon a glint without listing the enchantment.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1.0f, 1.0f);
            // The plugin's scan returns the count shown in the message; the cast needs the target
            // to still be the live Player object.
            int suspicious = plugin.scanPlayerInventory((Player) target);
            viewer.sendMessage("§c§lItemCheck §f§l→ §fScan complete: §c" + suspicious + " §fsuspicious items found");
        });
    }
    
    private GuiItem createClearItem() {
        ItemStack item = new ItemStack(Material.TNT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§4§lClear Inventory");
        meta.setLore(List.of(
            "§7",
            "§4§lWARNING!",
            "§fRemoves ALL items",
            "§7",
            "§4▸ §fShift-click to confirm"
        ));
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            // Shift-click and the clear permission are both required; failing either one gives the
            // same shift-click hint, even to viewers who lack the permission.
            if (event.isShiftClick() && viewer.hasPermission("antidupe.admin.clear")) {
                Player onlineTarget = plugin.getServer().getPlayer(target.getUniqueId());
                if (onlineTarget == null) {
                    viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                    viewer.sendMessage("§c§lItemCheck §f§l→ §cPlayer is offline!");
                    return;
                }
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_TNT_PRIMED, 1.0f, 1.0f);
                
                onlineTarget.getInventory().clear();
                
                viewer.sendMessage("§c§lItemCheck §f§l→ §cCleared inventory of " + target.getName());
                
                // Refresh
                createGui();
                // Redisplaying the rebuilt view shows the emptied inventory.
                gui.show(viewer);
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                viewer.sendMessage("§c§lItemCheck §f§l→ §cShift-click to confirm clear!");
            }
        });
    }
    
    private GuiItem createOfflineItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lPlayer Offline");
        meta.setLore(List.of(
            "§7",
            "§fCannot view inventory",
            "§fwhile player is offline"
        ));
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
        });
    }
    
    private GuiItem createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§l← Back");
        meta.setLore(List.of(
            "§7",
            "§fReturn to player profile"
        ));
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
            // Opens a new profile view; this instance is not kept for returning.
            new PlayerProfileGUI(plugin, viewer, target).open();
        });
    }
    
    private GuiItem createInfoItem() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lInventory Info");
        
        List<String> lore = new ArrayList<>();
        lore.add("§7");
        
        if (target.isOnline()) {
            Player onlineTarget = (Player) target;
            PlayerInventory inv = onlineTarget.getInventory();
            
            int totalItems = 0;
            int valuableItems = 0;
            int suspiciousItems = 0;
            
            // Storage contents are the 36 main and hotbar slots, without armor or offhand. Counts
            // are occupied slots, not item amounts, so 30 filled stacks give Empty Slots 36 - 30 =
            // 6.
            for (ItemStack stack : inv.getStorageContents()) {
                if (stack != null && stack.getType() != Material.AIR) {
                    totalItems++;
                    
                    // Valuability is decided by the material name alone, independent of amount or
                    // meta.
                    if (plugin.getItemTracker().isValuableItem(stack.getType().name())) {
                        valuableItems++;
                    }
                    
                    String stackId = plugin.getItemIDManager().getItemId(stack);
                    // Items without an ID skip detection and are never counted as suspicious.
                    if (stackId != null) {
                        DetectionResult result = plugin.getDetectionEngine().checkItem(onlineTarget, stack, stackId);
                        if (!result.isSafe()) {
                            suspiciousItems++;
                        }
                    }
                }
            }
            
            lore.add("§fTotal Items: §c" + totalItems);
            lore.add("§fValuable Items: §c" + valuableItems);
            lore.add("§fSuspicious Items: §c" + suspiciousItems);
            lore.add("§7");
            lore.add("§fEmpty Slots: §c" + (36 - totalItems));
        } else {
            lore.add("§cPlayer is offline");
        }
        
        meta.setLore(lore);
        item.setItemMeta(meta);
        
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        });
    }
    
    /**
     * Shows whatever view was last built; creating the object already built it, so open can be
     * called right after construction.
     */
    public void open() {
        gui.show(viewer);
    }
}
