/*
 * Formats and delivers the plugin's chat output: each public method builds colored text, picks
 * recipients (one sender, every online player holding the itemcheck.notify permission, or the
 * console) and, for players, may add sounds, action-bar or title effects. send is the central
 * path; it formats through formatMessage and then adds a sound for each type, and sendScanResult
 * and sendCriticalAlert both reuse it. All members are static and the class keeps no mutable
 * state.
 */
package IC.itemCheck.utils;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class MessageManager {

    /**
     * Section-sign color codes are embedded directly in these prefixes and in the literals below;
     * PREFIX leads every non-alert message, while ALERT and CRITICAL use ALERT_PREFIX instead.
     */
    private static final String PREFIX = "§c[ItemCheck]";
    private static final String ALERT_PREFIX = "§4[ALERT]";
    private static final String SUCCESS_PREFIX = "§a[SUCCESS]";
    private static final String ERROR_PREFIX = "§c[ERROR]";
    private static final String INFO_PREFIX = "§7[INFO]";

    public enum MessageType {
        SUCCESS, ERROR, WARNING, INFO, ALERT, CRITICAL
    }

    /**
     * Chat text goes to any sender, but sound and the action bar only reach a Player, so the
     * console gets text alone. INFO plays nothing because the switch has no case for it, and ALERT
     * and CRITICAL share the wither sound plus a fixed action-bar notice.
     */
    public static void send(CommandSender sender, String message, MessageType type) {
        String formattedMessage = formatMessage(message, type);
        sender.sendMessage(formattedMessage);

        if (sender instanceof Player player) {
            switch (type) {
                case SUCCESS:
                    player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2.0f);
                    break;
                case ERROR:
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1.0f, 1.0f);
                    break;
                case WARNING:
                    player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 0.5f);
                    break;
                case ALERT:
                case CRITICAL:
                    player.playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 2.0f);
                    sendActionBar(player, "§c[DETECTION IN PROGRESS]");
                    break;
            }
        }
    }

    /**
     * The switch expression covers every MessageType constant, so each type yields a string.
     * CRITICAL spans three lines: message "x" becomes a border row, then ALERT_PREFIX followed by
     * x, then another border row.
     */
    private static String formatMessage(String message, MessageType type) {
        return switch (type) {
            case SUCCESS -> String.format("%s %s §f%s", PREFIX, SUCCESS_PREFIX, message);
            case ERROR -> String.format("%s %s §f%s", PREFIX, ERROR_PREFIX, message);
            case WARNING -> String.format("%s §e[WARNING] §f%s", PREFIX, message);
            case INFO -> String.format("%s %s §f%s", PREFIX, INFO_PREFIX, message);
            case ALERT -> String.format("%s §f%s", ALERT_PREFIX, message);
            case CRITICAL -> String.format("§4[========================================]\n%s §c%s\n§4[========================================]", ALERT_PREFIX, message);
        };
    }

    /**
     * Action-bar text goes through the Spigot API as a TextComponent built from the raw string,
     * without further formatting.
     */
    public static void sendActionBar(Player player, String message) {
        player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                new TextComponent(message)
        );
    }

    /**
     * The console copy is sent after the loop and regardless of permissions, so an alert is still
     * logged when no permitted player is online.
     */
    public static void broadcastAlert(String message) {
        String formatted = formatMessage(message, MessageType.ALERT);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("itemcheck.notify")) {
                player.sendMessage(formatted);
                player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.3f, 2.0f);
            }
        }

        Bukkit.getConsoleSender().sendMessage(formatted);
    }

    /**
     * The lines are built once, then each permitted online player gets them in order: header,
     * player, item, flags label, one bulleted line per flag, footer. An empty flags list still
     * sends the flags label with nothing under it. Unlike broadcastAlert, nothing goes to the
     * console.
     */
    public static void sendDetectionNotification(Player target, String itemType, List<String> flags) {
        String header = "§c[=================== DETECTION ===================]";
        String playerInfo = String.format("§c[*] §fPlayer: §c%s", target.getName());
        String itemInfo = String.format("§c[*] §fItem: §c%s", itemType);
        String flagsHeader = "§c[*] §fFlags:";

        List<String> messages = new ArrayList<>();
        messages.add(header);
        messages.add(playerInfo);
        messages.add(itemInfo);
        messages.add(flagsHeader);

        for (String flag : flags) {
            messages.add(String.format("§c  [-] §f%s", flag));
        }

        messages.add("§c[=================================================]");

        for (Player admin : Bukkit.getOnlinePlayers()) {
            if (admin.hasPermission("itemcheck.notify")) {
                messages.forEach(admin::sendMessage);
                admin.playSound(admin.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.5f, 1.5f);
            }
        }
    }

    /**
     * A clean result goes out as SUCCESS and any other as WARNING, so players hear the matching
     * sound. The plural suffix is added only above one: 3 gives "3 suspicious items", while 1
     * gives "1 suspicious item".
     */
    public static void sendScanResult(CommandSender sender, String playerName, int suspicious, boolean clean) {
        if (clean) {
            send(sender, String.format("§f%s §a[CLEAN]", playerName), MessageType.SUCCESS);
        } else {
            String message = String.format("§f%s §c[DETECTED] %d suspicious item%s",
                    playerName, suspicious, suspicious > 1 ? "s" : "");
            send(sender, message, MessageType.WARNING);
        }
    }

    /**
     * Filled cells are the truncated share of 30: current 7 of total 20 gives 7/20*30 = 10.5, so
     * 10 filled cells and 20 empty ones, and the percentage 7/20*100 = 35.
     */
    public static void sendProgressBar(CommandSender sender, String task, int current, int total) {
        int barLength = 30;
        int progress = (int) ((double) current / total * barLength);

        StringBuilder bar = new StringBuilder("§7[");
        for (int i = 0; i < barLength; i++) {
            if (i < progress) {
                bar.append("§a=");
            } else {
                bar.append("§8-");
            }
        }
        bar.append("§7]");

        int percentage = (int) ((double) current / total * 100);
        sender.sendMessage(String.format("%s §f%s %s §f%d%% §f(%d/%d)",
                PREFIX, task, bar, percentage, current, total));
    }

    /**
     * Fade and stay times are passed straight to Bukkit, which measures them in ticks.
     */
    public static void sendTitle(Player player, String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        player.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    /**
     * A critical alert uses three channels: a title with 10-tick fades and a 60-tick stay, a
     * wither death sound, and send with CRITICAL, which adds the bordered chat message, a wither
     * spawn sound and the action-bar notice.
     */
    public static void sendCriticalAlert(Player player, String message) {
        sendTitle(player, "§4[CRITICAL]", "§c" + message, 10, 60, 10);
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_DEATH, 1.0f, 0.5f);
        send(player, message, MessageType.CRITICAL);
    }
}
