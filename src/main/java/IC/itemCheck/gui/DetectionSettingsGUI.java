/*
 * Builds a six-row chest menu that lets one player view and change the plugin's detection-related
 * configuration. Each button reads its current values from the plugin config when the menu is
 * built and shows them in its lore. A click writes a new value, saves the config, sometimes
 * reloads the plugin or detection engine, messages the player, and then rebuilds the whole menu
 * and shows it again. The only mutable state is the gui field, which each rebuild replaces. The
 * constructor builds the first menu, so open can be called straight away.
 */
package IC.itemCheck.gui;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.framework.ChestGui;
import IC.itemCheck.gui.framework.GuiItem;
import IC.itemCheck.gui.framework.StaticPane;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Holds the plugin and the single viewing player for its whole life, and rebuilds its ChestGui
 * whenever a setting changes.
 */
public class DetectionSettingsGUI {

    /**
     * Gives access to the config, detection engine, item registry, particle manager and debug flag
     * that the buttons read and change.
     */
    private final ItemCheck plugin;
    /**
     * Receives every sound, message and gui.show call, and is passed on to the dashboard and
     * weights menus.
     */
    private final Player viewer;
    /**
     * Not final because createGui replaces it after every change; open and the click handlers
     * always show whichever instance was built last.
     */
    private ChestGui gui;

    /**
     * Builds the menu at once, so a caller can call open without any other setup.
     */
    public DetectionSettingsGUI(ItemCheck plugin, Player viewer) {
        this.plugin = plugin;
        this.viewer = viewer;
        createGui();
    }

    /**
     * Rebuilds the entire inventory from scratch, so every button's lore and glint reflect the
     * config as it is at this moment. Click handlers call this method before showing the menu
     * again.
     */
    private void createGui() {
        gui = new ChestGui(6, ChatColor.DARK_RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.RED + "" + ChatColor.BOLD + "Detection Settings");
        // Cancels every click that reaches the menu, so players cannot take or move the display
        // items; button actions still run through their own handlers.
        gui.setOnGlobalClick(event -> event.setCancelled(true));

        // Both panes span the full 9 by 6 grid; the background is added first and the content pane
        // second.
        StaticPane background = new StaticPane(0, 0, 9, 6);
        fillBackground(background);
        gui.addPane(background);

        // Positions are column then row, counting from 0 in a 9-wide, 6-tall grid.
        StaticPane contentPane = new StaticPane(0, 0, 9, 6);

        // Rows 1 and 3 each hold four buttons in the odd columns 1, 3, 5 and 7, leaving one-slot
        // gaps of background between them.
        contentPane.addItem(createSensitivityItem(), 1, 1);
        contentPane.addItem(createVelocitySettingsItem(), 3, 1);
        contentPane.addItem(createClusterSettingsItem(), 5, 1);
        contentPane.addItem(createGracePeriodItem(), 7, 1);

        contentPane.addItem(createPunishmentItem(), 1, 3);
        contentPane.addItem(createWhitelistItem(), 3, 3);
        contentPane.addItem(createAlertSettingsItem(), 5, 3);
        contentPane.addItem(createDebugModeItem(), 7, 3);

        // Row 4 has two buttons at columns 2 and 6, placed between the buttons of the rows above.
        contentPane.addItem(createDetectionWeightsItem(), 2, 4);
        contentPane.addItem(createParticleEffectsItem(), 6, 4);

        // The bottom row holds navigation and file actions: back at the far left, reload in the
        // middle, and save and reset at the right.
        contentPane.addItem(createBackItem(), 0, 5);
        contentPane.addItem(createReloadItem(), 4, 5);
        contentPane.addItem(createSaveItem(), 7, 5);
        contentPane.addItem(createResetItem(), 8, 5);

        gui.addPane(contentPane);
    }

    /**
     * Puts a dark glass pane in all 54 slots (9 columns times 6 rows), so any slot without a
     * button shows filler.
     */
    private void fillBackground(StaticPane pane) {
        ItemStack darkGlass = new ItemStack(Material.BLACK_STAINED_GLASS_PANE);
        ItemMeta meta = darkGlass.getItemMeta();
        // The display name is only a color code with no text, so hovering over a filler pane shows
        // a blank name.
        meta.setDisplayName(ChatColor.RED + "");
        darkGlass.setItemMeta(meta);

        // Uses the same fixed 9 by 6 bounds as the panes built in createGui.
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 6; y++) {
                pane.addItem(new GuiItem(darkGlass), x, y);
            }
        }
    }

    /**
     * Shows the current sensitivity level and, on any click, moves it to the next of four levels.
     */
    private GuiItem createSensitivityItem() {
        ItemStack item = new ItemStack(Material.COMPARATOR);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Detection Sensitivity");

        // The value is upper-cased here and again in the handler, so a lower-case value such as
        // "high" is both shown and matched as HIGH.
        String currentLevel = plugin.getConfig().getString("detection.sensitivity", "MEDIUM").toUpperCase();

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Current: " + ChatColor.RED + currentLevel);
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Levels:");
        lore.add("  " + ChatColor.RED + "▸ " + ChatColor.WHITE + "LOW - Minimal detection");
        lore.add("  " + ChatColor.RED + "▸ " + ChatColor.WHITE + "MEDIUM - Balanced");
        lore.add("  " + ChatColor.RED + "▸ " + ChatColor.WHITE + "HIGH - Strict detection");
        lore.add("  " + ChatColor.RED + "▸ " + ChatColor.WHITE + "CUSTOM - Fine-tuned");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Click to change");
        meta.setLore(lore);
        // An enchantment hidden by HIDE_ENCHANTS makes the item glow without listing the
        // enchantment; later buttons use this glow to mark a setting as enabled.
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        item.setItemMeta(meta);

        // Reads the level again when clicked instead of using the value captured when the item was
        // built.
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);
            // The order of this array sets the cycle: LOW, MEDIUM, HIGH, CUSTOM, then back to LOW.
            String[] levels = {"LOW", "MEDIUM", "HIGH", "CUSTOM"};
            int currentIndex = 0;
            String current = plugin.getConfig().getString("detection.sensitivity", "MEDIUM").toUpperCase();

            // A value that matches no entry leaves currentIndex at 0, so an unknown value moves to
            // MEDIUM, levels[1].
            for (int i = 0; i < levels.length; i++) {
                if (levels[i].equals(current)) {
                    currentIndex = i;
                    break;
                }
            }

            // The modulo wraps the last entry around, for example CUSTOM at index 3 gives (3 + 1)
            // % 4 = 0, which is LOW.
            String nextLevel = levels[(currentIndex + 1) % levels.length];
            plugin.getConfig().set("detection.sensitivity", nextLevel);
            plugin.saveConfig();
            // Unlike most other buttons, this one reloads the whole plugin after saving, not just
            // the detection engine.
            plugin.reloadPlugin();

            viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                    ChatColor.WHITE + "Sensitivity changed to " + ChatColor.RED + nextLevel);

            // Rebuilding before showing puts the new level in the lore; showing the old gui would
            // still display the previous level.
            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Left-click turns velocity detection on or off; right-click steps the time window through a
     * fixed cycle.
     */
    private GuiItem createVelocitySettingsItem() {
        ItemStack item = new ItemStack(Material.FEATHER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Velocity Detection");

        boolean enabled = plugin.getConfig().getBoolean("velocity.enabled", true);
        long window = plugin.getConfig().getLong("velocity.time-window-ms", 5000);
        // The max rate is only displayed; no handler on this button changes it, and it is read
        // from the "detection.velocity" path, not the "velocity" path used by the other two
        // values.
        int maxRate = plugin.getConfig().getInt("detection.velocity.max-rate", 5);

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Status: " + (enabled ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        // Integer division rounds down, so a window of 7500 ms is shown as 7 seconds.
        lore.add(ChatColor.WHITE + "Time Window: " + ChatColor.RED + (window / 1000) + " seconds");
        lore.add(ChatColor.WHITE + "Max Rate: " + ChatColor.RED + maxRate + " items/sec");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Detects rapid item");
        lore.add(ChatColor.WHITE + "generation patterns");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Left-click to toggle");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Right-click to adjust window");
        meta.setLore(lore);

        // The glow shows only while the feature is enabled, so its presence tracks the current
        // status.
        if (enabled) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);

            // Every click that is not a right-click, including a shift-left-click, falls through
            // to the toggle branch.
            if (event.isRightClick()) {
                long currentWindow = plugin.getConfig().getLong("velocity.time-window-ms", 5000);
                // Steps by 5 seconds up to 30 and then wraps: 5000, 10000, 15000, 20000, 25000,
                // 30000, then back to 5000. A value of 30000 or more resets to 5000, and a value
                // off the 5000 grid, such as 7000, goes up to 12000, 17000 and so on until it
                // reaches 30000 or more.
                long newWindow = currentWindow >= 30000 ? 5000 : currentWindow + 5000;
                plugin.getConfig().set("velocity.time-window-ms", newWindow);
                plugin.saveConfig();
                // Only the detection engine reloads its settings here, not the whole plugin, so
                // the change takes effect without a full reload.
                plugin.getDetectionEngine().reloadConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Velocity time window set to " + ChatColor.RED + (newWindow / 1000) + "s");
            } else {
                boolean current = plugin.getConfig().getBoolean("velocity.enabled", true);
                plugin.getConfig().set("velocity.enabled", !current);
                plugin.saveConfig();
                plugin.getDetectionEngine().reloadConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Velocity detection " + (!current ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            }

            // Rebuild and reshow so the status, window and glow match what was just saved.
            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Left-click turns cluster detection on or off; right-click steps the threshold. The time
     * window is shown but no click changes it.
     */
    private GuiItem createClusterSettingsItem() {
        ItemStack item = new ItemStack(Material.HONEYCOMB);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Cluster Detection");

        boolean enabled = plugin.getConfig().getBoolean("cluster.enabled", true);
        long window = plugin.getConfig().getLong("cluster.time-window-ms", 3000);
        int threshold = plugin.getConfig().getInt("cluster.threshold", 5);

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Status: " + (enabled ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.WHITE + "Time Window: " + ChatColor.RED + (window / 1000) + " seconds");
        lore.add(ChatColor.WHITE + "Threshold: " + ChatColor.RED + threshold + " similar items");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Detects identical item");
        lore.add(ChatColor.WHITE + "clusters appearing rapidly");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Left-click to toggle");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Right-click to adjust threshold");
        meta.setLore(lore);

        if (enabled) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);

            // Same split as the velocity button: right-click changes a number and any other click
            // toggles the enabled flag.
            if (event.isRightClick()) {
                int currentThreshold = plugin.getConfig().getInt("cluster.threshold", 5);
                // Adds 2 until the value is 15 or more, then wraps to 3. Starting from the default
                // 5 the cycle is 7, 9, 11, 13, 15, 3, 5. An even start such as 4 goes 6, 8, 10,
                // 12, 14, 16 and then wraps to 3.
                int newThreshold = currentThreshold >= 15 ? 3 : currentThreshold + 2;
                plugin.getConfig().set("cluster.threshold", newThreshold);
                plugin.saveConfig();
                plugin.getDetectionEngine().reloadConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Cluster threshold set to " + ChatColor.RED + newThreshold);
            } else {
                boolean current = plugin.getConfig().getBoolean("cluster.enabled", true);
                plugin.getConfig().set("cluster.enabled", !current);
                plugin.saveConfig();
                plugin.getDetectionEngine().reloadConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Cluster detection " + (!current ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            }

            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Displays three grace periods, but a click changes only the join grace period.
     */
    private GuiItem createGracePeriodItem() {
        ItemStack item = new ItemStack(Material.CLOCK);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Grace Period");

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        // Values are stored in milliseconds and shown in whole seconds, so the 30000 default is
        // shown as 30 seconds.
        lore.add(ChatColor.WHITE + "Join Grace: " + ChatColor.RED + (plugin.getConfig().getLong("grace-period.join", 30000) / 1000) + " seconds");
        lore.add(ChatColor.WHITE + "Teleport Grace: " + ChatColor.RED + (plugin.getConfig().getLong("grace-period.teleport", 10000) / 1000) + " seconds");
        lore.add(ChatColor.WHITE + "World Change: " + ChatColor.RED + (plugin.getConfig().getLong("grace-period.world-change", 15000) / 1000) + " seconds");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Prevents false positives");
        lore.add(ChatColor.WHITE + "after player events");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Click to adjust");
        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);

            // Steps by 30 seconds up to two minutes and then wraps: 30000, 60000, 90000, 120000,
            // then back to 30000.
            long current = plugin.getConfig().getLong("grace-period.join", 30000);
            long newGrace = current >= 120000 ? 30000 : current + 30000;
            plugin.getConfig().set("grace-period.join", newGrace);
            // The config is saved but nothing is reloaded here, unlike the velocity and cluster
            // buttons.
            plugin.saveConfig();

            viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                    ChatColor.WHITE + "Join grace period set to " + ChatColor.RED + (newGrace / 1000) + "s");

            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Left-click cycles the punishment mode; right-click turns auto-ban on or off. The five-level
     * ladder in the lore is fixed text, not read from the config.
     */
    private GuiItem createPunishmentItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Punishment System");

        // Both values are captured when the item is built, and the click handler below uses these
        // captured copies, not fresh reads.
        String mode = plugin.getConfig().getString("punishment.mode", "progressive");
        boolean autoban = plugin.getConfig().getBoolean("punishment.auto-ban", false);

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        // Capitalizes only the first letter for display, so "progressive" is shown as
        // "Progressive".
        lore.add(ChatColor.WHITE + "Mode: " + ChatColor.RED + mode.substring(0, 1).toUpperCase() + mode.substring(1));
        lore.add(ChatColor.WHITE + "Auto-ban: " + (autoban ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Level 1: " + ChatColor.YELLOW + "Warning");
        lore.add(ChatColor.WHITE + "Level 2: " + ChatColor.YELLOW + "Item removal");
        lore.add(ChatColor.WHITE + "Level 3: " + ChatColor.RED + "Kick");
        lore.add(ChatColor.WHITE + "Level 4: " + ChatColor.RED + "Temp ban (1h)");
        lore.add(ChatColor.WHITE + "Level 5: " + ChatColor.DARK_RED + "Permanent ban");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Left-click to toggle mode");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Right-click to toggle auto-ban");
        meta.setLore(lore);

        if (autoban) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);

        // Because mode and autoban are captured values, the rebuild at the end of this handler is
        // what lets a second click see the value written by the first.
        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);

            if (!event.isRightClick()) {
                // The cycle is progressive, instant, lenient, strict, then back to progressive.
                // The match is case-sensitive, so "Strict" matches nothing.
                String[] modes = {"progressive", "instant", "lenient", "strict"};
                int currentIndex = 0;
                for (int i = 0; i < modes.length; i++) {
                    if (modes[i].equals(mode)) {
                        currentIndex = i;
                        break;
                    }
                }

                // An unmatched mode keeps index 0 and so moves to "instant"; "strict" at index 3
                // wraps to (3 + 1) % 4 = 0, "progressive".
                String nextMode = modes[(currentIndex + 1) % modes.length];
                plugin.getConfig().set("punishment.mode", nextMode);
                plugin.saveConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Punishment mode set to " + ChatColor.RED + nextMode);
            } else {
                // Writes the inverse of the auto-ban value captured at build time.
                plugin.getConfig().set("punishment.auto-ban", !autoban);
                plugin.saveConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Auto-ban " + (!autoban ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            }

            // Without this rebuild, the captured mode and autoban would stay stale and repeated
            // clicks would keep writing the same value.
            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Left-click toggles bypass permissions; right-click toggles ops exemption. The
     * registered-items count is shown but no click changes it.
     */
    private GuiItem createWhitelistItem() {
        ItemStack item = new ItemStack(Material.PAPER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Whitelist Settings");

        boolean bypassPerms = plugin.getConfig().getBoolean("whitelist.bypass-permissions", true);
        boolean opsExempt = plugin.getConfig().getBoolean("whitelist.ops-exempt", true);
        // Asks the item registry for its count when the menu is built, so the number is refreshed
        // whenever the menu is rebuilt.
        int trustedItems = plugin.getItemRegistry().getTotalRegisteredItems();

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Bypass Permissions: " + (bypassPerms ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.WHITE + "Ops Exempt: " + (opsExempt ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.WHITE + "Registered Items: " + ChatColor.RED + trustedItems);
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Manage exemptions");
        lore.add(ChatColor.WHITE + "and bypass rules");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Left-click for bypass perms");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Right-click for ops exempt");
        meta.setLore(lore);

        if (bypassPerms) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);

            // Both branches write the inverse of the boolean captured when the item was built,
            // which is why each branch is followed by a rebuild.
            if (event.isRightClick()) {
                plugin.getConfig().set("whitelist.ops-exempt", !opsExempt);
                plugin.saveConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Ops exemption " + (!opsExempt ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            } else {
                plugin.getConfig().set("whitelist.bypass-permissions", !bypassPerms);
                plugin.saveConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Bypass permissions " + (!bypassPerms ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            }

            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Shift-click inverts three alert flags, right-click toggles sound effects, and any other
     * click toggles admin alerts; only admin alerts controls the glow.
     */
    private GuiItem createAlertSettingsItem() {
        ItemStack item = new ItemStack(Material.BELL);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Alert Configuration");

        boolean adminAlerts = plugin.getConfig().getBoolean("alerts.admin-alerts", true);
        boolean consoleLog = plugin.getConfig().getBoolean("alerts.console-logging", true);
        boolean discord = plugin.getConfig().getBoolean("alerts.discord-webhook", false);
        boolean sounds = plugin.getConfig().getBoolean("alerts.sound-effects", true);

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Admin Alerts: " + (adminAlerts ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.WHITE + "Console Logging: " + (consoleLog ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.WHITE + "Discord Webhook: " + (discord ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.WHITE + "Sound Effects: " + (sounds ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Shift-click to cycle through");
        lore.add(ChatColor.WHITE + "different alert types");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Click to toggle alerts");
        meta.setLore(lore);

        // The glow reflects admin alerts only, so it can be lit while the other three alert flags
        // are off.
        if (adminAlerts) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);

            // Shift is checked first, so a shift-right-click runs the shift branch and never
            // reaches the right-click branch.
            if (event.isShiftClick()) {
                boolean currentConsoleLog = plugin.getConfig().getBoolean("alerts.console-logging", true);
                boolean currentDiscord = plugin.getConfig().getBoolean("alerts.discord-webhook", false);
                boolean currentSounds = plugin.getConfig().getBoolean("alerts.sound-effects", true);

                // Each of the three flags is inverted on its own rather than set to a common
                // value; with the defaults (true, false, true) one shift-click gives false, true,
                // false. Admin alerts is not touched here.
                plugin.getConfig().set("alerts.console-logging", !currentConsoleLog);
                plugin.getConfig().set("alerts.discord-webhook", !currentDiscord);
                plugin.getConfig().set("alerts.sound-effects", !currentSounds);
                plugin.saveConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Toggled all alert settings");
            } else if (event.isRightClick()) {
                // Reads the sound flag again on click, unlike the admin-alerts branch below, which
                // uses the value captured at build time.
                boolean currentSounds = plugin.getConfig().getBoolean("alerts.sound-effects", true);
                plugin.getConfig().set("alerts.sound-effects", !currentSounds);
                plugin.saveConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Sound effects " + (!currentSounds ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            } else {
                // Uses the adminAlerts value captured when the item was built, which stays correct
                // only because the menu is rebuilt after each click.
                plugin.getConfig().set("alerts.admin-alerts", !adminAlerts);
                plugin.saveConfig();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.WHITE + "Admin alerts " + (!adminAlerts ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));
            }

            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Toggles debug mode through the plugin's own getter and setter rather than a config key, so
     * the reset button does not change it.
     */
    private GuiItem createDebugModeItem() {
        // The icon itself changes with the state: a redstone torch while debug mode is on, a plain
        // torch while it is off.
        ItemStack item = new ItemStack(plugin.isDebugMode() ? Material.REDSTONE_TORCH : Material.TORCH);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Debug Mode");

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Status: " + (plugin.isDebugMode() ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Enables verbose logging");
        lore.add(ChatColor.WHITE + "and detailed information");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Click to toggle");
        meta.setLore(lore);

        if (plugin.isDebugMode()) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);

            // The new state comes from the plugin's live flag at click time, not from a value
            // captured when the item was built.
            plugin.setDebugMode(!plugin.isDebugMode());

            // Reads the flag after the toggle, so the message reports the state that is now in
            // effect.
            viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                    ChatColor.WHITE + "Debug mode " + (plugin.isDebugMode() ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));

            createGui();
            gui.show(viewer);
        });
    }

    /**
     * A fixed entry point with no status of its own; clicking opens a separate weights menu for
     * the same player.
     */
    private GuiItem createDetectionWeightsItem() {
        ItemStack item = new ItemStack(Material.ANVIL);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Detection Weights");

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Customize confidence weights");
        lore.add(ChatColor.WHITE + "for each detection type");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Fine-tune detection accuracy");
        lore.add(ChatColor.WHITE + "per flag type");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Click to customize");
        meta.setLore(lore);
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);

        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);
            // Opens a new DetectionWeightsGUI in place of this one; this menu is not rebuilt.
            new DetectionWeightsGUI(plugin, viewer).open();
        });
    }

    /**
     * Reflects and toggles the particle manager's enabled state, which is read from the manager
     * rather than from the config.
     */
    private GuiItem createParticleEffectsItem() {
        ItemStack item = new ItemStack(plugin.getParticleEffectsManager().isEnabled() ? Material.BLAZE_POWDER : Material.GUNPOWDER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "Particle Effects");

        // Captured once at build time; the click handler inverts this captured value, so the
        // rebuild after each click keeps it current.
        boolean enabled = plugin.getParticleEffectsManager().isEnabled();

        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Status: " + (enabled ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled"));
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Show particles on");
        lore.add(ChatColor.WHITE + "flagged items in player");
        lore.add(ChatColor.WHITE + "inventories");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.WHITE + "Low: " + ChatColor.GREEN + "Happy particles");
        lore.add(ChatColor.WHITE + "Medium: " + ChatColor.GOLD + "Flame particles");
        lore.add(ChatColor.WHITE + "High: " + ChatColor.DARK_PURPLE + "Soul flame particles");
        lore.add(ChatColor.GRAY + "");
        lore.add(ChatColor.RED + "▸ " + ChatColor.WHITE + "Click to toggle");
        meta.setLore(lore);

        if (enabled) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);

            // Writes through the particle manager, and this handler neither saves the config nor
            // reloads the plugin.
            plugin.getParticleEffectsManager().setEnabled(!enabled);

            viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                    ChatColor.WHITE + "Particle effects " + (!enabled ? ChatColor.GREEN + "enabled" : ChatColor.RED + "disabled"));

            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Leaves this menu by opening a new AdminDashboard for the same player.
     */
    private GuiItem createBackItem() {
        ItemStack item = new ItemStack(Material.ARROW);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.RED + "" + ChatColor.BOLD + "← Back");
        meta.setLore(List.of(ChatColor.GRAY + "", ChatColor.WHITE + "Return to dashboard"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.UI_BUTTON_CLICK, 1F, 1F);
            new AdminDashboard(plugin, viewer).open();
        });
    }

    /**
     * Reloads the plugin from disk and rebuilds the menu so every button shows the reloaded
     * values.
     */
    private GuiItem createReloadItem() {
        ItemStack item = new ItemStack(Material.REPEATER);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.YELLOW + "" + ChatColor.BOLD + "Reload Config");
        meta.setLore(List.of(ChatColor.GRAY + "", ChatColor.WHITE + "Reload configuration", ChatColor.WHITE + "from config.yml", ChatColor.GRAY + "", ChatColor.YELLOW + "▸ " + ChatColor.WHITE + "Click to reload"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1F, 1F);
            // Any unsaved in-memory changes to the config may be replaced by what is on disk;
            // every other button here saves before it returns.
            plugin.reloadPlugin();

            viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                    ChatColor.YELLOW + "Configuration reloaded successfully!");

            // Rebuilding after the reload refreshes every button's lore and glow at once.
            createGui();
            gui.show(viewer);
        });
    }

    /**
     * Writes the in-memory config to disk; the menu is not rebuilt because nothing shown changes.
     */
    private GuiItem createSaveItem() {
        ItemStack item = new ItemStack(Material.EMERALD);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.GREEN + "" + ChatColor.BOLD + "Save Settings");
        meta.setLore(List.of(ChatColor.GRAY + "", ChatColor.WHITE + "Save configuration", ChatColor.WHITE + "to config.yml", ChatColor.GRAY + "", ChatColor.GREEN + "▸ " + ChatColor.WHITE + "Click to save"));
        meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            viewer.playSound(viewer.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5F, 2F);
            // Most setting buttons already save on each click, so this mainly covers changes made
            // elsewhere, such as by the particle or debug buttons.
            plugin.saveConfig();

            viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                    ChatColor.GREEN + "Configuration saved successfully!");
        });
    }

    /**
     * Restores a fixed set of defaults, but only on a shift-click; any other click only warns the
     * player.
     */
    private GuiItem createResetItem() {
        ItemStack item = new ItemStack(Material.TNT);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(ChatColor.DARK_RED + "" + ChatColor.BOLD + "Reset to Defaults");
        meta.setLore(List.of(ChatColor.GRAY + "", ChatColor.WHITE + "Reset all settings", ChatColor.WHITE + "to default values", ChatColor.GRAY + "", ChatColor.DARK_RED + "▸ " + ChatColor.WHITE + "Shift-click to reset"));
        item.setItemMeta(meta);

        return new GuiItem(item, event -> {
            // A shift-click is required as a confirmation step, so a plain click cannot wipe the
            // settings by accident.
            if (event.isShiftClick()) {
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_TNT_PRIMED, 1F, 1F);

                // Writes 17 keys, using the same defaults the buttons above fall back to. Debug
                // mode, particle effects and the velocity max rate are not included.
                plugin.getConfig().set("detection.sensitivity", "MEDIUM");
                plugin.getConfig().set("velocity.enabled", true);
                plugin.getConfig().set("velocity.time-window-ms", 5000);
                plugin.getConfig().set("cluster.threshold", 5);
                plugin.getConfig().set("cluster.time-window-ms", 3000);
                plugin.getConfig().set("cluster.enabled", true);
                plugin.getConfig().set("grace-period.join", 30000);
                plugin.getConfig().set("grace-period.teleport", 10000);
                plugin.getConfig().set("grace-period.world-change", 15000);
                plugin.getConfig().set("punishment.mode", "progressive");
                plugin.getConfig().set("punishment.auto-ban", false);
                plugin.getConfig().set("whitelist.bypass-permissions", true);
                plugin.getConfig().set("whitelist.ops-exempt", true);
                plugin.getConfig().set("alerts.admin-alerts", true);
                plugin.getConfig().set("alerts.console-logging", true);
                plugin.getConfig().set("alerts.discord-webhook", false);
                plugin.getConfig().set("alerts.sound-effects", true);
                plugin.saveConfig();
                // The full plugin reload after saving makes the restored defaults take effect in
                // one step.
                plugin.reloadPlugin();

                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.RED + "Settings reset to defaults!");

                createGui();
                gui.show(viewer);
            } else {
                // The refusal sound and message tell the player that a shift-click is needed; the
                // menu is not rebuilt.
                viewer.playSound(viewer.getLocation(), Sound.ENTITY_VILLAGER_NO, 1F, 1F);
                viewer.sendMessage(ChatColor.RED + "" + ChatColor.BOLD + "ItemCheck " + ChatColor.WHITE + ChatColor.BOLD + "→ " +
                        ChatColor.RED + "Shift-click to confirm reset!");
            }
        });
    }

    /**
     * Shows the most recently built gui, which the constructor has already created, to the viewer.
     */
    public void open() {
        gui.show(viewer);
    }
}
