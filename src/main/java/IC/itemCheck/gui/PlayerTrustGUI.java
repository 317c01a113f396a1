/*
 * Builds a three-row chest menu that lets a viewer trust, untrust or clear the flags of one target
 * player. Each action reads the target's PlayerData from DataStorage, changes one field and saves
 * it back. It then calls createGui again and shows the new menu, so the header reflects the stored
 * values. Clicks are cancelled menu-wide, and resetting flags needs a shift-click as confirmation.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.StaticPane;
import IC.itemCheck.storage.DataStorage;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * GUI for quick trust management
 */
public class PlayerTrustGUI {

    private final ItemCheck plugin;
    private final Player viewer;
    private final OfflinePlayer target;
    /**
     * Replaced with a fresh instance each time an action rebuilds the menu; open and the handlers
     * always show whichever instance is current.
     */
    private ChestGui gui;

    public PlayerTrustGUI(ItemCheck plugin, Player viewer, OfflinePlayer target) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.target = target;
        createGui();
    }

    private void createGui() {
        // Three rows of nine slots; the panes and the coordinates below must stay within x 0..8
        // and y 0..2.
        gui = new ChestGui(3, "§4§lManage Trust: §c" + target.getName());
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        StaticPane background = new StaticPane(0, 0, 9, 3);
        fillBackground(background);
        gui.addPane(background);

        StaticPane contentPane = new StaticPane(0, 0, 9, 3);

        // The info head is on the top row, the three actions on the middle row at columns 2, 4 and
        // 6, and Back in the bottom-left corner.
        contentPane.addItem(createPlayerInfoItem(), 4, 0);
        contentPane.addItem(createTrustItem(), 2, 1);
        contentPane.addItem(createUntrustItem(), 4, 1);
        contentPane.addItem(createResetItem(), 6, 1);
        contentPane.addItem(createBackItem(), 0, 2);

        gui.addPane(contentPane);
    }

    /**
     * Covers all 27 slots with one shared glass stack named only by a colour code, so its tooltip
     * shows no visible text.
     */
    private void fillBackground(StaticPane pane) {
        ItemStack darkGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = darkGlass.getItemMeta();
        meta.setDisplayName("§c");
        darkGlass.setItemMeta(meta);

        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 3; y++) {
                pane.addItem(new GuiItem(darkGlass), x, y);
            }
        }
    }

    /**
     * Reads the stored trust flag, flag count and grace state at build time; rebuilding after an
     * action is what updates these lines.
     */
    private GuiItem createPlayerInfoItem() {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwningPlayer(target);
        meta.setDisplayName("§c§l" + target.getName());

        DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(target.getUniqueId());

        List<String> lore = new ArrayList<>();
        lore.add("§7");
        lore.add("§fCurrent Status: " + (playerData.isTrusted() ? "§aTrusted" : "§cNot Trusted"));
        lore.add("§fTotal Flags: §c" + playerData.getTotalFlags());
        lore.add("§fGrace Period: " + (playerData.isInGracePeriod() ? "§aActive" : "§cInactive"));
        lore.add("§7");

        meta.setLore(lore);
        item.setItemMeta(meta);
        return new GuiItem(item);
    }

    private GuiItem createTrustItem() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§a§lTrust Player");
        meta.setLore(List.of("§7", "§fMark as trusted", "§fBypass detections", "§7", "§a▸ §fClick to trust"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f);

            // A fresh read, change and save sequence; only the trusted field is changed before the
            // record is written back under the same UUID.
            DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(target.getUniqueId());
            playerData.setTrusted(true);
            plugin.getDataStorage().savePlayerData(target.getUniqueId(), playerData);

            viewer.sendMessage("§c§lItemCheck §f§l→ §a" + target.getName() + " is now trusted!");
            // Rebuilding before showing makes the header read the just-saved trust state.
            createGui();
            gui.show(viewer);
        });
    }

    private GuiItem createUntrustItem() {
        ItemStack item = new ItemStack(Material.REDSTONE_BLOCK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§c§lUntrust Player");
        meta.setLore(List.of("§7", "§fRemove trust status", "§fEnable detections", "§7", "§c▸ §fClick to untrust"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);

            DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(target.getUniqueId());
            // Mirrors the trust handler with the flag set to false; clicking when already
            // untrusted still saves and rebuilds.
            playerData.setTrusted(false);
            plugin.getDataStorage().savePlayerData(target.getUniqueId(), playerData);

            viewer.sendMessage("§c§lItemCheck §f§l→ §c" + target.getName() + " is no longer trusted!");
            createGui();
            gui.show(viewer);
        });
    }

    private GuiItem createResetItem() {
        ItemStack item = new ItemStack(Material.TNT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName("§4§lReset Flags");
        meta.setLore(List.of("§7", "§fClear all flags", "§fReset statistics", "§7", "§4▸ §fShift-click to reset"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // A plain click only warns; the shift-click acts as the confirmation.
            if (event.isShiftClick()) {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_TNT_PRIMED, 1.0f, 1.0f);

                DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(target.getUniqueId());
                // Only the flag count is set to 0; the trust and grace fields are left as stored.
                playerData.setTotalFlags(0);
                plugin.getDataStorage().savePlayerData(target.getUniqueId(), playerData);

                viewer.sendMessage("§c§lItemCheck §f§l→ §cFlags reset for " + target.getName());
                createGui();
                gui.show(viewer);
            } else {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                viewer.sendMessage("§c§lItemCheck §f§l→ §cShift-click to confirm reset!");
            }
        });
    }

    /**
     * Always returns to the player management menu, not to the profile menu that may have opened
     * this one.
     */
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
     * Shows the current menu instance, which the constructor has already built.
     */
    public void open() {
        gui.show(viewer);
    }
}
