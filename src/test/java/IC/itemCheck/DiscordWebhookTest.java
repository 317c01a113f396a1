/*
 * Checks that ItemCheck posts its webhook notifications as JSON, and that an unreachable webhook
 * URL only produces warnings. A local HTTP server records each request's method, content type and
 * body in a queue. A test server is started with webhook notifications pointed at it and
 * auto-quarantine on. The test then produces a duplicate and scans for it, registers an item and
 * sends a test webhook. It gathers the resulting embeds by title and checks chosen fields. Finally
 * the receiver is stopped, and a second test webhook must log a warning, message the admin and
 * leave the plugin enabled.
 */
package IC.itemCheck;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.server.StandInPlayer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DiscordWebhookTest {

    @TempDir
    Path folder;

    /**
     * Returns the "value" of the field at the given index in the embed's "fields" array; the
     * indices used below depend on the order in which the plugin adds fields.
     */
    private static String field(JsonObject embed, int index) {
        return embed.getAsJsonArray("fields").get(index).getAsJsonObject().get("value").getAsString();
    }

    @Test
    void detectionQuarantineRegistrationAndTestArePostedAsJsonAndAFailingUrlOnlyWarns() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress to build
        // the URL.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/webhook", exchange -> {
            // Each record is "method content-type body" in one string, so a single startsWith
            // check below covers the method, the content type and the start of the JSON.
            posts.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 204 with length -1 answers with an empty body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        receiver.start();
        String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/webhook";
        // The options come in name/value pairs: the webhook is enabled and pointed at the local
        // receiver, and auto-quarantine is on so that the detected duplicate also produces a
        // quarantine post.
        try (TestServer test = TestServer.start(folder, "notifications.discord.enabled", true,
                "notifications.discord.webhook-url", url, "quarantine.auto-quarantine-suspicious", true)) {
            StandInPlayer admin = test.join("Admin");
            admin.setOp(true);
            StandInPlayer steve = QuarantineTest.steveWithTaggedItems(test, "DIAMOND");
            QuarantineTest.dupe(test, steve, test.join("Alex"), 1);
            test.console("antidupe scan Alex");
            test.console("give Admin EMERALD");
            test.console("as Admin antidupe register");
            test.console("as Admin antidupe testwebhook");

            Map<String, JsonObject> embeds = new HashMap<>();
            // Posts may arrive in any order and are keyed by title, and a repeated title replaces
            // the earlier embed, so the loop ends only after four different titles. Each poll
            // waits up to 10 seconds; a null result fails the test and lists the titles seen so
            // far.
            while (embeds.size() < 4) {
                String post = posts.poll(10, TimeUnit.SECONDS);
                assertNotNull(post, "posts with 4 titles arrive, got " + embeds.keySet());
                assertTrue(post.startsWith("POST application/json {"), post);
                // The JSON body starts at the first '{', after the method and content-type prefix.
                JsonObject json = JsonParser.parseString(post.substring(post.indexOf('{'))).getAsJsonObject();
                assertEquals("ItemCheck", json.get("username").getAsString());
                JsonObject embed = json.getAsJsonArray("embeds").get(0).getAsJsonObject();
                embeds.put(embed.get("title").getAsString(), embed);
            }
            assertEquals("```Alex```", field(embeds.get("\u26a0\ufe0f **SUSPICIOUS ITEM DETECTED**"), 0));
            assertEquals("```DUPLICATE_ID```", field(embeds.get("\u26a0\ufe0f **SUSPICIOUS ITEM DETECTED**"), 1));
            assertEquals("```DIAMOND```", field(embeds.get("\ud83d\udd12 **ITEM QUARANTINED**"), 1));
            assertEquals("```DUPLICATE_ID```", field(embeds.get("\ud83d\udd12 **ITEM QUARANTINED**"), 3));
            assertEquals("```EMERALD```", field(embeds.get("\u2705 **ITEM REGISTERED**"), 1));
            assertEquals("```Admin```", field(embeds.get("\u2705 **WEBHOOK TEST**"), 2));

            // With the receiver stopped, the next webhook post cannot be delivered.
            receiver.stop(0);
            test.console("as Admin antidupe testwebhook");
            // Because the warning may appear later than the command returns, the log is checked up
            // to 50 times at 100 ms intervals, about 5 seconds in all.
            for (int i = 0; i < 50 && !test.output().contains("WARNING]: [ItemCheck] Failed to send test webhook"); i++) {
                Thread.sleep(100);
            }
            assertTrue(test.output().contains("WARNING]: [ItemCheck] Failed to send test webhook"));
            assertTrue(admin.getMessages().stream().anyMatch(m -> m.contains("Failed to send test webhook")));
            assertTrue(test.plugin.isEnabled());
        }
    }
}
