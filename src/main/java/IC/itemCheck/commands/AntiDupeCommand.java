/*
 * Dispatches the /antidupe subcommands and completes them as they are typed. onCommand lowercases
 * the first argument and routes it to one handler. Each handler looks up its text through the
 * plugin's LanguageManager and reports back to the sender. scan works through players one after
 * another on the calling thread, while batchscan hands the work to the batch scanner and uses
 * runTask to return to the server thread before sending messages. register, gui and testwebhook
 * refuse non-player senders. SUBCOMMANDS feeds both the usage listing and the first-argument
 * completions, so a new subcommand needs a case here and an entry there.
 */
package IC.itemCheck.commands;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.gui.AdminDashboard;
import IC.itemCheck.registration.RegisteredItem;
import IC.itemCheck.scanner.AsyncBatchScanner;
import IC.itemCheck.utils.LanguageManager;
import IC.itemCheck.utils.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The /antidupe command and its tab completion
 */
public class AntiDupeCommand implements CommandExecutor, TabCompleter {

    /**
     * List order sets the order of usage lines and first-argument completions; each name also
     * needs a "usage.<name>" message, otherwise LanguageManager.get returns the bare key.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "scan", "batchscan", "status", "register", "gui", "reload", "debug", "testwebhook");

    private final ItemCheck plugin;

    public AntiDupeCommand(ItemCheck plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the command's usage from the plugin
        // description; this method sends its own usage list instead.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Matching is case-insensitive through toLowerCase; anything unrecognised falls to default
        // and shows usage.
        switch (args[0].toLowerCase()) {
            case "scan":
                handleScan(sender, args);
                break;
            case "batchscan":
                handleBatchScan(sender, args);
                break;
            case "status":
                handleStatus(sender);
                break;
            case "register":
                handleRegister(sender);
                break;
            case "gui":
                handleGui(sender);
                break;
            case "reload":
                handleReload(sender);
                break;
            case "debug":
                handleDebug(sender);
                break;
            case "testwebhook":
                handleTestWebhook(sender);
                break;
            default:
                sendUsage(sender);
                break;
        }
        return true;
    }

    /**
     * Scan all online players, or the named player, and report each result
     */
    private void handleScan(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();
        List<Player> targets = new ArrayList<>();

        // A name argument narrows the scan to that one player; an unknown name stops here with
        // player-not-found before any scanning starts.
        if (args.length > 1) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(lang.get("player-not-found", "player", args[1]));
                return;
            }
            targets.add(target);
        } else {
            targets.addAll(Bukkit.getOnlinePlayers());
        }

        // Only reachable without a name argument, when nobody is online.
        if (targets.isEmpty()) {
            sender.sendMessage(lang.get("no-players-online"));
            return;
        }

        sender.sendMessage(lang.get("scan.started", "count", String.valueOf(targets.size())));

        // The total is the sum of the per-player counts, e.g. 2 on one player and 0 on another
        // reports 2. A player is shown as clean (last argument true) exactly when their own count
        // is 0.
        int totalSuspicious = 0;
        for (Player target : targets) {
            int suspicious = plugin.scanPlayerInventory(target);
            totalSuspicious += suspicious;
            MessageManager.sendScanResult(sender, target.getName(), suspicious, suspicious == 0);
        }

        sender.sendMessage(lang.get("scan.complete", "suspicious", String.valueOf(totalSuspicious)));
    }

    /**
     * Scan all online players, or the named player, with the async batch scanner
     */
    private void handleBatchScan(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();

        // batchscan needs a target, either "all" or a player name.
        if (args.length < 2) {
            sender.sendMessage(lang.get("usage.batchscan"));
            return;
        }

        // The same label is used for the 0-progress bar sent now and for the final bar sent on
        // completion.
        String task = lang.get("batchscan.progress");

        // "all" is tested case-insensitively before the name lookup, so a player actually named
        // all cannot be batch-scanned by name.
        if (args[1].equalsIgnoreCase("all")) {
            // total is fixed before the async scan starts. The final bar shows
            // result.getTotalPlayers() against this count, so players joining or leaving in
            // between can make the two numbers differ.
            int total = Bukkit.getOnlinePlayers().size();
            if (total == 0) {
                sender.sendMessage(lang.get("no-players-online"));
                return;
            }

            sender.sendMessage(lang.get("batchscan.started", "count", String.valueOf(total)));
            MessageManager.sendProgressBar(sender, task, 0, total);

            // The future may complete off the server thread, so runTask moves the result handling
            // back onto it before players are looked up or messaged.
            plugin.getBatchScanner().scanAllOnlinePlayersAsync().thenAccept(result ->
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        MessageManager.sendProgressBar(sender, task, result.getTotalPlayers(), total);

                        for (Map.Entry<UUID, AsyncBatchScanner.ScanResult> entry : result.getIndividualResults().entrySet()) {
                            // Results are keyed by UUID. A player who logged out before completion
                            // gets no result line but is still counted in the summary totals.
                            Player scanned = Bukkit.getPlayer(entry.getKey());
                            if (scanned != null) {
                                int suspicious = entry.getValue().getSuspiciousItems();
                                MessageManager.sendScanResult(sender, scanned.getName(), suspicious, suspicious == 0);
                            }
                        }

                        sender.sendMessage(lang.get("batchscan.complete",
                                "players", String.valueOf(result.getTotalPlayers()),
                                "items", String.valueOf(result.getTotalItemsScanned()),
                                "suspicious", String.valueOf(result.getTotalSuspiciousItems())));
                    }));
            return;
        }

        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(lang.get("player-not-found", "player", args[1]));
            return;
        }

        // Single-player path: the count is fixed at "1" and the bar goes from 0 of 1 to 1 of 1.
        sender.sendMessage(lang.get("batchscan.started", "count", "1"));
        MessageManager.sendProgressBar(sender, task, 0, 1);

        plugin.getBatchScanner().scanPlayerAsync(target).thenAccept(result ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // A failed scan reports the scanner's message and sends neither the final bar
                    // nor a result line.
                    if (!result.isSuccess()) {
                        sender.sendMessage(lang.get("batchscan.failed", "message", result.getMessage()));
                        return;
                    }

                    MessageManager.sendProgressBar(sender, task, 1, 1);
                    int suspicious = result.getSuspiciousItems();
                    MessageManager.sendScanResult(sender, target.getName(), suspicious, suspicious == 0);
                }));
    }

    private void handleStatus(CommandSender sender) {
        LanguageManager lang = plugin.getLanguageManager();

        // Uptime is truncated to whole hours and leftover minutes, e.g. 7,500,000 ms gives 2h
        // (7,200,000 ms) and 300,000 / 60,000 = 5m.
        long millis = System.currentTimeMillis() - plugin.getStartTime();
        long hours = millis / 3600000;
        long minutes = (millis % 3600000) / 60000;

        // Adds up the counts across every entry of the quarantine summary map; an empty map gives
        // 0.
        int quarantined = plugin.getQuarantineManager().getQuarantineSummary().values().stream()
                .mapToInt(Integer::intValue).sum();

        sender.sendMessage(lang.get("status.header"));
        sender.sendMessage(lang.get("status.version", "version", plugin.getDescription().getVersion()));
        sender.sendMessage(lang.get("status.uptime", "uptime", hours + "h " + minutes + "m"));
        // The state word is itself looked up as a message key, so it is translated like the rest
        // of the line.
        sender.sendMessage(lang.get("status.debug", "state",
                lang.get(plugin.isDebugMode() ? "state.enabled" : "state.disabled")));
        sender.sendMessage(lang.get("status.storage", "type", String.valueOf(plugin.getDataStorage().getStorageType())));
        sender.sendMessage(lang.get("status.tracked", "count",
                String.valueOf(plugin.getItemTracker().getAllTrackedItems().size())));
        sender.sendMessage(lang.get("status.flagged", "count",
                String.valueOf(plugin.getDetectionEngine().getFlaggedItems().size())));
        sender.sendMessage(lang.get("status.quarantined", "count", String.valueOf(quarantined)));
    }

    /**
     * Register the item in the player's main hand
     */
    private void handleRegister(CommandSender sender) {
        LanguageManager lang = plugin.getLanguageManager();

        // Registration reads the sender's main hand, so senders that are not players are refused.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(lang.get("player-only"));
            return;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty main hand is air, so there is nothing to register.
        if (item.getType().isAir()) {
            player.sendMessage(lang.get("register.no-item"));
            return;
        }

        // The source is recorded as "COMMAND_" plus the player's name. A null result means the
        // registry refused the item, and in that case no webhook is sent.
        RegisteredItem registeredItem = plugin.getItemRegistry().registerItem(item, "COMMAND_" + player.getName());
        if (registeredItem == null) {
            player.sendMessage(lang.get("register.failed"));
            return;
        }

        player.sendMessage(lang.get("register.success",
                "item", registeredItem.getDisplayName(),
                "id", registeredItem.getItemId().substring(0, 8)));

        // The webhook is optional: with no webhook configured, registration still succeeds without
        // a notification.
        if (plugin.getDiscordWebhook() != null) {
            plugin.getDiscordWebhook().sendRegistrationNotification(player, item, registeredItem.getItemId());
        }
    }

    /**
     * Open the admin dashboard, the way in to the GUIs
     */
    private void handleGui(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().get("player-only"));
            return;
        }

        new AdminDashboard(plugin, player).open();
    }

    private void handleReload(CommandSender sender) {
        plugin.reloadPlugin();
        sender.sendMessage(plugin.getLanguageManager().get("reload.success"));
    }

    private void handleDebug(CommandSender sender) {
        LanguageManager lang = plugin.getLanguageManager();

        // The flag is flipped first and then read back, so the message reports the new state.
        plugin.setDebugMode(!plugin.isDebugMode());
        sender.sendMessage(lang.get("debug.toggled", "state",
                lang.get(plugin.isDebugMode() ? "state.enabled" : "state.disabled")));
    }

    private void handleTestWebhook(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(plugin.getLanguageManager().get("player-only"));
            return;
        }

        if (plugin.getDiscordWebhook() != null) {
            plugin.getDiscordWebhook().testWebhook(player);
        } else {
            // Unlike the other replies, this text is fixed in the code and does not come from the
            // language file.
            player.sendMessage("§c§lItemCheck §f§l→ §cDiscord webhook is not configured!");
        }
    }

    private void sendUsage(CommandSender sender) {
        LanguageManager lang = plugin.getLanguageManager();

        // Prints a header, then one line per SUBCOMMANDS entry in list order.
        sender.sendMessage(lang.get("usage.header"));
        for (String subcommand : SUBCOMMANDS) {
            sender.sendMessage(lang.get("usage." + subcommand));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();

        // The first argument completes to subcommands. The second completes to "all" for batchscan
        // and to online player names for scan and batchscan. Later arguments get no options.
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2) {
            String subcommand = args[0].toLowerCase();
            if (subcommand.equals("batchscan")) {
                options.add("all");
            }
            if (subcommand.equals("scan") || subcommand.equals("batchscan")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    options.add(player.getName());
                }
            }
        }

        // Options are kept when they start with the last argument, ignoring case, e.g. "Ba" keeps
        // "batchscan". An empty last argument keeps every option.
        String typed = args.length > 0 ? args[args.length - 1].toLowerCase() : "";
        List<String> matches = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase().startsWith(typed)) {
                matches.add(option);
            }
        }
        return matches;
    }
}
