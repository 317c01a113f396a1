/*
 * Exercises the antidupe subcommands from the console and from players. It covers status figures,
 * single and batch scans, item registration, the dashboard GUI, config reload, a webhook test
 * against a local HTTP server, usage output and tab completion. The helpers give a joining player
 * items before the ID task runs, end the join grace by setting it to 0, and tick the server in a
 * loop while async work hands results back. Each test has its own temp folder, so no start sees
 * another test's files.
 */
package IC.itemCheck.commands;

import IC.itemCheck.TestServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /antidupe typed at the console or by a player, through the plugin as the stand-in server loads it. */
class AntiDupeCommandTest {

    @TempDir
    Path folder;

    @Test
    void statusPrintsTheFigures() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            // Five diamonds get five IDs, hence Tracked Items: 5.
            joinHolding(test, "Steve", "DIAMOND 5");

            String status = test.console("antidupe status");

            // Uptime reads 0h 0m because status is asked right after start.
            for (String line : List.of("System Status", "Version: 1.0", "Uptime: 0h 0m", "Debug Mode: Disabled",
                    "Storage: FILE", "Tracked Items: 5", "Flagged Items: 0", "Quarantined Items: 0")) {
                assertTrue(status.contains(line), line);
            }
        }
    }

    @Test
    void scanReportsACopyOfAnotherPlayersTaggedItemAsSuspiciousAndACleanPlayerAsClean() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = joinHolding(test, "Steve", "DIAMOND 5");
            StandInPlayer alex = test.join("Alex");
            endGracePeriod(test, steve, alex);
            // Steve holds the only copy so far.
            assertTrue(test.console("antidupe scan Steve").contains("Steve [CLEAN]"));

            // Alex gets a copy of Steve's (now tagged) stack and moves it: the click tracks it to Alex
            alex.getInventory().addItem(steve.getInventory().getItem(0).clone());
            // Raw slot 36 is Alex's first hotbar slot, where the clone landed.
            test.console("click Alex 36 shift");

            // With one ID now held by two players, Alex's copy is the one reported.
            assertTrue(test.console("antidupe scan Alex").contains("Alex [DETECTED] 1 suspicious item"));
        }
    }

    @Test
    void batchscanAllReportsTheTotalsOverSeveralBatchesWithOneScanThread() throws Exception {
        // A batch size of 1 makes each of the two players its own batch, and one scan thread runs
        // them.
        try (TestServer test = TestServer.start(folder, "scanner.batch-size", 1, "scanner.max-concurrent", 1)) {
            joinHolding(test, "Steve", "DIAMOND 5");
            test.join("Alex");

            assertTrue(test.console("antidupe batchscan all").contains("Starting async batch scan of 2 player(s)"));

            waitUntil(test, () -> test.output().contains("Batch scan complete"));
            // The one stack of 5 counts as 1 item; Alex holds nothing.
            assertTrue(test.output().contains("Batch scan complete: 2 player(s), 1 item(s) scanned, 0 suspicious."));
        }
    }

    @Test
    void batchscanOfAPlayerReadsAndTagsItsItemsInAServerTickOnly() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            // The give comes after join's 61 ticks, so the join task's ID pass has already missed
            // this stack.
            test.console("give Steve DIAMOND 5");

            test.console("antidupe batchscan Steve");
            Thread.sleep(500); // the main thread runs no tick meanwhile
            // No tick runs during the sleep, so a stack still without an ID shows the scan did not
            // tag it from its own thread.
            assertNull(test.plugin.getItemIDManager().getItemId(steve.getInventory().getItem(0)), "tagged off the main thread");

            // waitUntil ticks the server, which lets the scan's tick work run.
            waitUntil(test, () -> test.output().contains("Steve [CLEAN]"));
            assertNotNull(test.plugin.getItemIDManager().getItemId(steve.getInventory().getItem(0)));
        }
    }

    @Test
    void registerRegistersTheHeldItemAndRefusesAnEmptyHandOrTheConsole() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = joinHolding(test, "Steve", "DIAMOND 5");
            StandInPlayer alex = test.join("Alex");
            steve.setOp(true);
            alex.setOp(true);

            steve.performCommand("antidupe register");
            assertTrue(lastMessage(steve).contains("Item registered: §fDIAMOND"), lastMessage(steve));
            // The registry now finds a match for the held stack.
            assertNotNull(test.plugin.getItemRegistry().findMatchingItem(steve.getInventory().getItemInMainHand()));

            alex.performCommand("antidupe register");
            // Alex's main hand is empty.
            assertTrue(lastMessage(alex).contains("Hold an item in your main hand"));
            assertTrue(test.console("antidupe register").contains("This command can only be used by a player."));
        }
    }

    @Test
    void guiOpensTheDashboardForAPlayerOnly() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            StandInPlayer steve = test.join("Steve");
            steve.setOp(true);

            steve.performCommand("antidupe gui");
            assertTrue(steve.getOpenInventory().getTitle().contains("Dashboard"), steve.getOpenInventory().getTitle());
            assertTrue(test.console("antidupe gui").contains("This command can only be used by a player."));
        }
    }

    @Test
    void reloadReReadsAChangedConfigValue() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            File configFile = new File(folder.toFile(), "plugins/ItemCheck/config.yml");
            // The file is changed on disk while the server runs; only the reload below makes the
            // plugin read it.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
            config.set("debug-mode", true);
            config.save(configFile);

            assertTrue(test.console("antidupe reload").contains("Configuration reloaded."));
            assertTrue(test.console("antidupe status").contains("Debug Mode: Enabled"));
        }
    }

    @Test
    void testwebhookPostsToTheConfiguredUrl() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 binds a free local port. Each request is recorded as method, path and body, then
        // answered with 204 and no body (-1).
        HttpServer discord = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        discord.createContext("/", exchange -> {
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        discord.start();
        String url = "http://127.0.0.1:" + discord.getAddress().getPort() + "/api/webhooks/1/token";
        try (TestServer test = TestServer.start(folder,
                "notifications.discord.enabled", true, "notifications.discord.webhook-url", url)) {
            StandInPlayer steve = test.join("Steve");
            steve.setOp(true);

            steve.performCommand("antidupe testwebhook");

            // Waits up to 10 s for the post.
            String post = posts.poll(10, TimeUnit.SECONDS);
            assertNotNull(post, "nothing was posted");
            assertTrue(post.startsWith("POST /api/webhooks/1/token {"), post);
            // The JSON body starts at the first '{', and its first embed carries the test message.
            JsonObject embed = JsonParser.parseString(post.substring(post.indexOf('{')))
                    .getAsJsonObject().getAsJsonArray("embeds").get(0).getAsJsonObject();
            assertTrue(embed.get("title").getAsString().contains("WEBHOOK TEST"));
            assertTrue(embed.toString().contains("Steve"));
            // Ticked until Steve has any message; the last one must then report success.
            waitUntil(test, () -> !steve.getMessages().isEmpty());
            assertTrue(lastMessage(steve).contains("Webhook test sent successfully!"));
        } finally {
            // Stopped even when an assertion fails.
            discord.stop(0);
        }
    }

    @Test
    void anUnknownOrMissingSubcommandPrintsTheUsage() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            // An unknown word and a missing subcommand both lead to the usage text.
            for (String line : List.of("antidupe nonsense", "antidupe")) {
                String usage = test.console(line);
                assertTrue(usage.contains("[ItemCheck] Commands:"), line);
                assertTrue(usage.contains("/antidupe batchscan <all|player>"), line);
                assertTrue(usage.contains("/antidupe testwebhook"), line);
            }
        }
    }

    @Test
    void tabCompletionOffersTheSubcommandsAndThenPlayers() throws Exception {
        try (TestServer test = TestServer.start(folder)) {
            test.join("Steve");
            var console = test.server.getConsoleSender();

            // Completions keep the subcommand order, and a prefix keeps only those that start with
            // it.
            assertEquals(List.of("scan", "batchscan", "status", "register", "gui", "reload", "debug", "testwebhook"),
                    test.server.tabComplete(console, "antidupe "));
            assertEquals(List.of("register", "reload"), test.server.tabComplete(console, "antidupe re"));
            // After batchscan, all comes first, then online player names.
            assertEquals(List.of("all", "Steve"), test.server.tabComplete(console, "antidupe batchscan "));
        }
    }

    /** A player joins and gets items before the join task (3 s later) gives them their IDs. */
    private static StandInPlayer joinHolding(TestServer test, String name, String items) {
        // server.join runs no ticks, so the give comes first. The 61 ticks after it, just over 3 s
        // at 20 ticks per second, let the join task give the new items IDs.
        StandInPlayer player = test.server.join(name);
        test.console("give " + name + " " + items);
        test.server.tick(61);
        return player;
    }

    /** The join grace period is real time (30 s): its end stands for its passing. */
    private static void endGracePeriod(TestServer test, Player... players) {
        for (Player player : players) {
            test.plugin.getDataStorage().getPlayerData(player.getUniqueId()).setGraceEndTime(0);
        }
    }

    private static String lastMessage(StandInPlayer player) {
        List<String> messages = player.getMessages();
        // Returns an empty string when there are no messages, so contains checks fail instead of
        // throwing.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    /** Ticks the server until done (async work hands its result back to the main thread), for at most 10 s. */
    private static void waitUntil(TestServer test, BooleanSupplier done) throws InterruptedException {
        // 400 rounds of one tick and a 25 ms sleep make the 10 s ceiling; the final assert reports
        // a timeout.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            test.server.tick();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }
}
