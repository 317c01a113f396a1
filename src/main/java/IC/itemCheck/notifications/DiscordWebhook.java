/*
 * Builds webhook messages for item-check events (detections, registrations, duplications,
 * quarantines, plus a manual test) and posts them as JSON to a single configured URL. Each public
 * send method checks the enabled flag and URL, then runs its work on a CompletableFuture: it wraps
 * one embed from the matching create method in a payload with a fixed username and an avatar
 * picked by the player's UUID, then hands the serialized text to sendWebhook. The create methods
 * only read from the player, item or detection objects; the only state the class keeps is the URL
 * and flag read once at construction. Failures are caught inside each task and logged, so callers
 * never see them.
 */
package IC.itemCheck.notifications;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.core.ItemFingerprint;
import IC.itemCheck.detection.DetectionResult;
import IC.itemCheck.quarantine.QuarantinedItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DiscordWebhook {

    private final ItemCheck plugin;
    /**
     * Empty string is the fallback when the config key is absent, and every send method treats an
     * empty URL as "not configured" and returns without doing anything.
     */
    private final String webhookUrl;
    /**
     * Defaults to false, so notifications stay off unless the config turns them on explicitly.
     */
    private final boolean enabled;

    /**
     * Reads both settings once, so later edits to the loaded config are not seen by this instance
     * until a new one is built.
     */
    public DiscordWebhook(ItemCheck plugin) {
        this.plugin = plugin;
        this.webhookUrl = plugin.getConfig().getString("notifications.discord.webhook-url", "");
        this.enabled = plugin.getConfig().getBoolean("notifications.discord.enabled", false);
    }

    /**
     * Fire-and-forget: returns at once, and the HTTP post happens later on the common fork-join
     * pool that runAsync uses by default.
     */
    public void sendDetectionAlert(Player player, ItemFingerprint fingerprint, DetectionResult detection) {
        // Checked before any task is scheduled, so a disabled or unconfigured webhook costs
        // nothing beyond this test.
        if (!enabled || webhookUrl.isEmpty())
            return;

        // Any exception in building or sending, including a non-2xx reply thrown by sendWebhook,
        // is caught below and turned into a log warning rather than reaching the caller.
        CompletableFuture.runAsync(() -> {
            try {
                JsonObject webhook = new JsonObject();
                webhook.addProperty("username", "ItemCheck");
                // The avatar is keyed by the player's UUID here, while the embed thumbnails below
                // use the player's name.
                webhook.addProperty("avatar_url", "https://mc-heads.net/avatar/" + player.getUniqueId() + "/100");

                JsonArray embeds = new JsonArray();
                JsonObject embed = createDetectionEmbed(player, fingerprint, detection);
                embeds.add(embed);

                webhook.add("embeds", embeds);

                sendWebhook(webhook.toString());
            } catch (Exception e) {
                // Only the exception message is logged; the stack trace is dropped.
                plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }

    /**
     * Same flow as sendDetectionAlert; createRegistrationEmbed requires itemId to have at least 8
     * characters, otherwise substring throws inside the task and the failure ends up here as a
     * logged warning.
     */
    public void sendRegistrationNotification(Player player, ItemStack item, String itemId) {
        if (!enabled || webhookUrl.isEmpty())
            return;

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject webhook = new JsonObject();
                webhook.addProperty("username", "ItemCheck");
                webhook.addProperty("avatar_url", "https://mc-heads.net/avatar/" + player.getUniqueId() + "/100");

                JsonArray embeds = new JsonArray();
                JsonObject embed = createRegistrationEmbed(player, item, itemId);
                embeds.add(embed);

                webhook.add("embeds", embeds);

                sendWebhook(webhook.toString());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }

    /**
     * Same flow as sendDetectionAlert; duplicateCount is shown as given and also multiplied by the
     * stack amount in the embed.
     */
    public void sendDuplicationAlert(Player player, ItemFingerprint fingerprint, int duplicateCount) {
        if (!enabled || webhookUrl.isEmpty())
            return;

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject webhook = new JsonObject();
                webhook.addProperty("username", "ItemCheck");
                webhook.addProperty("avatar_url", "https://mc-heads.net/avatar/" + player.getUniqueId() + "/100");

                JsonArray embeds = new JsonArray();
                JsonObject embed = createDuplicationEmbed(player, fingerprint, duplicateCount);
                embeds.add(embed);

                webhook.add("embeds", embeds);

                sendWebhook(webhook.toString());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }

    /**
     * Same flow as the other senders; the location shown comes from the quarantined item, not from
     * where the player currently stands.
     */
    public void sendQuarantineNotification(Player player, QuarantinedItem item) {
        if (!enabled || webhookUrl.isEmpty())
            return;

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject webhook = new JsonObject();
                webhook.addProperty("username", "ItemCheck");
                webhook.addProperty("avatar_url", "https://mc-heads.net/avatar/" + player.getUniqueId() + "/100");

                JsonArray embeds = new JsonArray();
                JsonObject embed = createQuarantineEmbed(player, item);
                embeds.add(embed);

                webhook.add("embeds", embeds);

                sendWebhook(webhook.toString());
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to send Discord webhook: " + e.getMessage());
            }
        });
    }

    /**
     * Assembles seven fields in a fixed order: player, type, severity, item, reason, location,
     * time. The first three are inline so they can sit side by side, and the rest take full width.
     */
    private JsonObject createDetectionEmbed(Player player, ItemFingerprint fingerprint, DetectionResult detection) {
        JsonObject embed = new JsonObject();

        // Embed styling
        embed.addProperty("title", "\u26a0\ufe0f **SUSPICIOUS ITEM DETECTED**");
        // The JSON number is the integer 16711680; embed colors are plain RGB integers, not hex
        // strings.
        embed.addProperty("color", 0xFF0000); // Red color

        // Timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A new formatter per call keeps each async task off shared SimpleDateFormat state; the
        // time is rendered in the JVM's default time zone.
        String timestamp = sdf.format(new Date());

        // Player thumbnail
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", "https://minotar.net/avatar/" + player.getName() + "/100");
        embed.add("thumbnail", thumbnail);

        // Fields
        JsonArray fields = new JsonArray();

        // Player field
        JsonObject playerField = new JsonObject();
        playerField.addProperty("name", "\ud83d\udc64 Player");
        // Triple backticks make the value render as a code block, which keeps the name from being
        // parsed as markdown.
        playerField.addProperty("value", "```" + player.getName() + "```");
        playerField.addProperty("inline", true);
        fields.add(playerField);

        // Detection type field
        JsonObject typeField = new JsonObject();
        typeField.addProperty("name", "\ud83d\udd0d Detection Type");
        // Takes whatever flag the set's iterator yields first, so when there are several flags the
        // one shown depends on the set's iteration order; the full set appears in the reason
        // field.
        String detectionType = detection.getFlags().isEmpty() ? "UNKNOWN"
                : detection.getFlags().iterator().next().toString();
        typeField.addProperty("value", "```" + detectionType + "```");
        typeField.addProperty("inline", true);
        fields.add(typeField);

        // Severity field
        JsonObject severityField = new JsonObject();
        severityField.addProperty("name", "\u26a1 Severity");
        double severity = detection.getConfidenceScore();
        // Three tiers on the confidence score: 0.8 and above gets the highest marker, from 0.5 up
        // to 0.8 the middle one, and anything lower the third.
        String severityEmoji = severity >= 0.8 ? "\ud83d\udd34" : severity >= 0.5 ? "\ud83d\udfe0" : "\ud83d\udfe1";
        // Score 0.7 falls in the middle tier, and 0.7 × 100 printed with no decimals gives "70%".
        severityField.addProperty("value", "```" + severityEmoji + " " + String.format("%.0f%%", severity * 100) + "```");
        severityField.addProperty("inline", true);
        fields.add(severityField);

        // Item field
        JsonObject itemField = new JsonObject();
        itemField.addProperty("name", "\ud83d\udce6 Item Details");
        // Enum name with underscores turned into spaces, e.g. DIAMOND_SWORD becomes "DIAMOND
        // SWORD".
        String itemDetails = fingerprint.getItemStack().getType().name().replace("_", " ");
        if (fingerprint.getItemStack().hasItemMeta() && fingerprint.getItemStack().getItemMeta().hasDisplayName()) {
            // A custom display name replaces the material name completely; any color codes in it
            // are sent unchanged.
            itemDetails = fingerprint.getItemStack().getItemMeta().getDisplayName();
        }
        // The amount is the size of the fingerprinted stack only.
        itemDetails += "\nAmount: " + fingerprint.getItemStack().getAmount();
        itemField.addProperty("value", "```" + itemDetails + "```");
        itemField.addProperty("inline", false);
        fields.add(itemField);

        // Reason field
        JsonObject reasonField = new JsonObject();
        reasonField.addProperty("name", "\ud83d\udcdd Detection Reason");
        // Uses the set's own toString, so flags appear in bracketed, comma-separated form.
        String reason = detection.getFlags().isEmpty() ? "No specific violations detected"
                : "Flags: " + detection.getFlags().toString();
        reasonField.addProperty("value", "```" + reason + "```");
        reasonField.addProperty("inline", false);
        fields.add(reasonField);

        // Location field
        JsonObject locationField = new JsonObject();
        locationField.addProperty("name", "\ud83c\udf0d Location");
        // %.0f rounds each coordinate to a whole number, e.g. X 12.6 prints as 13; the \n inside
        // the code block puts the world and the coordinates on separate lines.
        String location = String.format("World: %s\nX: %.0f, Y: %.0f, Z: %.0f",
                player.getWorld().getName(),
                player.getLocation().getX(),
                player.getLocation().getY(),
                player.getLocation().getZ());
        locationField.addProperty("value", "```" + location + "```");
        locationField.addProperty("inline", false);
        fields.add(locationField);

        // Timestamp field
        JsonObject timestampField = new JsonObject();
        timestampField.addProperty("name", "\ud83d\udd50 Timestamp");
        timestampField.addProperty("value", "```" + timestamp + "```");
        timestampField.addProperty("inline", false);
        fields.add(timestampField);

        // Fields are attached only after all have been added; the embed has no description.
        embed.add("fields", fields);

        return embed;
    }

    /**
     * White-colored embed with five fields; its item ID field shows only a prefix of the ID.
     */
    private JsonObject createRegistrationEmbed(Player player, ItemStack item, String itemId) {
        JsonObject embed = new JsonObject();

        // Embed styling
        embed.addProperty("title", "\u2705 **ITEM REGISTERED**");
        // 0xFFFFFF is sent as the integer 16777215.
        embed.addProperty("color", 0xFFFFFF); // White color

        // Timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(new Date());

        // Player thumbnail
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", "https://minotar.net/avatar/" + player.getName() + "/100");
        embed.add("thumbnail", thumbnail);

        // Fields
        JsonArray fields = new JsonArray();

        // Player field
        JsonObject playerField = new JsonObject();
        playerField.addProperty("name", "\ud83d\udc64 Registered By");
        playerField.addProperty("value", "```" + player.getName() + "```");
        playerField.addProperty("inline", true);
        fields.add(playerField);

        // Item field
        JsonObject itemField = new JsonObject();
        itemField.addProperty("name", "\ud83d\udce6 Item");
        // Formatted name for display; the details field below shows the raw enum name instead.
        String itemName = item.getType().name().replace("_", " ");
        if (item.hasItemMeta() && item.getItemMeta().hasDisplayName()) {
            itemName = item.getItemMeta().getDisplayName();
        }
        itemField.addProperty("value", "```" + itemName + "```");
        itemField.addProperty("inline", true);
        fields.add(itemField);

        // Item ID field
        JsonObject idField = new JsonObject();
        idField.addProperty("name", "\ud83d\udd11 Item ID");
        // Shows the first 8 characters followed by an ellipsis; an ID shorter than 8 characters
        // throws StringIndexOutOfBoundsException here.
        idField.addProperty("value", "```" + itemId.substring(0, 8) + "...```");
        idField.addProperty("inline", true);
        fields.add(idField);

        // Details field
        JsonObject detailsField = new JsonObject();
        detailsField.addProperty("name", "\ud83d\udcca Item Details");
        // Raw material name, underscores kept, e.g. DIAMOND_SWORD.
        String details = "Material: " + item.getType().name() +
                "\nAmount: " + item.getAmount();
        // Only the number of enchantments is reported, not which ones; the line is left out when
        // there are none.
        if (item.hasItemMeta() && !item.getItemMeta().getEnchants().isEmpty()) {
            details += "\nEnchantments: " + item.getItemMeta().getEnchants().size();
        }
        detailsField.addProperty("value", "```" + details + "```");
        detailsField.addProperty("inline", false);
        fields.add(detailsField);

        // Timestamp field
        JsonObject timestampField = new JsonObject();
        timestampField.addProperty("name", "\ud83d\udd50 Registration Time");
        timestampField.addProperty("value", "```" + timestamp + "```");
        timestampField.addProperty("inline", false);
        fields.add(timestampField);

        embed.add("fields", fields);

        return embed;
    }

    /**
     * Red embed for duplicates, with an alert level that is always CRITICAL whatever the count.
     */
    private JsonObject createDuplicationEmbed(Player player, ItemFingerprint fingerprint, int duplicateCount) {
        JsonObject embed = new JsonObject();

        // Embed styling
        embed.addProperty("title", "\ud83d\udea8 **ITEM DUPLICATION DETECTED**");
        embed.addProperty("color", 0xFF0000); // Red color

        // Timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(new Date());

        // Player thumbnail
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", "https://minotar.net/avatar/" + player.getName() + "/100");
        embed.add("thumbnail", thumbnail);

        // Fields
        JsonArray fields = new JsonArray();

        // Player field
        JsonObject playerField = new JsonObject();
        playerField.addProperty("name", "\ud83d\udc64 Player");
        playerField.addProperty("value", "```" + player.getName() + "```");
        playerField.addProperty("inline", true);
        fields.add(playerField);

        // Duplication alert field
        JsonObject alertField = new JsonObject();
        alertField.addProperty("name", "\ud83d\udd22 Duplicate Count");
        // Example: a count of 3 gives "3 copies detected".
        alertField.addProperty("value", "```" + duplicateCount + " copies detected```");
        alertField.addProperty("inline", true);
        fields.add(alertField);

        // Severity field
        JsonObject severityField = new JsonObject();
        severityField.addProperty("name", "\u26a0\ufe0f Alert Level");
        // Fixed value; unlike the detection embed, nothing here depends on a score.
        severityField.addProperty("value", "```\ud83d\udd34 CRITICAL```");
        severityField.addProperty("inline", true);
        fields.add(severityField);

        // Item field
        JsonObject itemField = new JsonObject();
        itemField.addProperty("name", "\ud83d\udce6 Duplicated Item");
        String itemDetails = fingerprint.getItemStack().getType().name().replace("_", " ");
        if (fingerprint.getItemStack().hasItemMeta() && fingerprint.getItemStack().getItemMeta().hasDisplayName()) {
            itemDetails = fingerprint.getItemStack().getItemMeta().getDisplayName();
        }
        // Example: a stack of 16 with duplicateCount 3 shows "Amount: 16 x 3".
        itemDetails += "\nAmount: " + fingerprint.getItemStack().getAmount() + " x " + duplicateCount;
        // Continuing the example, 16 × 3 gives "Total: 48 items"; the product is plain int
        // arithmetic.
        itemDetails += "\nTotal: " + (fingerprint.getItemStack().getAmount() * duplicateCount) + " items";
        itemField.addProperty("value", "```" + itemDetails + "```");
        itemField.addProperty("inline", false);
        fields.add(itemField);

        // Unique ID field
        JsonObject idField = new JsonObject();
        idField.addProperty("name", "\ud83d\udd11 Unique ID");
        // Takes the first 16 characters; a unique ID shorter than 16 characters throws inside the
        // task, and the failure is logged by the sender.
        idField.addProperty("value", "```" + fingerprint.getUniqueId().substring(0, 16) + "...```");
        idField.addProperty("inline", false);
        fields.add(idField);

        // Location field
        JsonObject locationField = new JsonObject();
        locationField.addProperty("name", "\ud83c\udf0d Detection Location");
        String location = String.format("World: %s\nX: %.0f, Y: %.0f, Z: %.0f",
                player.getWorld().getName(),
                player.getLocation().getX(),
                player.getLocation().getY(),
                player.getLocation().getZ());
        locationField.addProperty("value", "```" + location + "```");
        locationField.addProperty("inline", false);
        fields.add(locationField);

        // Timestamp field
        JsonObject timestampField = new JsonObject();
        timestampField.addProperty("name", "\ud83d\udd50 Detection Time");
        timestampField.addProperty("value", "```" + timestamp + "```");
        timestampField.addProperty("inline", false);
        fields.add(timestampField);

        embed.add("fields", fields);

        return embed;
    }

    /**
     * Orange embed built entirely from the stored QuarantinedItem apart from the player's name;
     * confidence and flags come from the item rather than from a live detection.
     */
    private JsonObject createQuarantineEmbed(Player player, QuarantinedItem item) {
        JsonObject embed = new JsonObject();

        // Embed styling
        embed.addProperty("title", "\ud83d\udd12 **ITEM QUARANTINED**");
        // 0xFF8000 is sent as the integer 16744448.
        embed.addProperty("color", 0xFF8000); // Orange color

        // Timestamp
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timestamp = sdf.format(new Date());

        // Player thumbnail
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", "https://minotar.net/avatar/" + player.getName() + "/100");
        embed.add("thumbnail", thumbnail);

        // Fields
        JsonArray fields = new JsonArray();

        // Player field
        JsonObject playerField = new JsonObject();
        playerField.addProperty("name", "\ud83d\udc64 Player");
        playerField.addProperty("value", "```" + player.getName() + "```");
        playerField.addProperty("inline", true);
        fields.add(playerField);

        // Item field
        JsonObject itemField = new JsonObject();
        itemField.addProperty("name", "\ud83d\udce6 Item");
        String itemName = item.getItem().getType().name().replace("_", " ");
        if (item.getItem().hasItemMeta() && item.getItem().getItemMeta().hasDisplayName()) {
            itemName = item.getItem().getItemMeta().getDisplayName();
        }
        itemField.addProperty("value", "```" + itemName + "```");
        itemField.addProperty("inline", true);
        fields.add(itemField);

        // Confidence field
        JsonObject confidenceField = new JsonObject();
        confidenceField.addProperty("name", "\u26a1 Confidence");
        // Same percent rendering as the detection severity, e.g. 0.92 gives "92%", but with no
        // tier marker.
        String confidence = String.format("%.0f%%", item.getConfidenceScore() * 100);
        confidenceField.addProperty("value", "```" + confidence + "```");
        confidenceField.addProperty("inline", true);
        fields.add(confidenceField);

        // Flags field
        JsonObject flagsField = new JsonObject();
        flagsField.addProperty("name", "\ud83d\udea9 Detection Flags");
        // Joins the flag strings with ", "; an empty collection leaves an empty code block.
        String flags = String.join(", ", item.getFlags());
        flagsField.addProperty("value", "```" + flags + "```");
        flagsField.addProperty("inline", false);
        fields.add(flagsField);

        // Item ID field
        JsonObject idField = new JsonObject();
        idField.addProperty("name", "\ud83d\udd11 Item ID");
        // The full item ID, not cut short as in the registration embed.
        idField.addProperty("value", "```" + item.getItemId() + "```");
        idField.addProperty("inline", false);
        fields.add(idField);

        // Location field
        JsonObject locationField = new JsonObject();
        locationField.addProperty("name", "\ud83c\udf0d Quarantine Location");
        // Reads world and coordinates from the saved quarantine location, so the world on it must
        // be set or the getName call fails inside the task.
        String location = String.format("World: %s\nX: %.0f, Y: %.0f, Z: %.0f",
                item.getQuarantineLocation().getWorld().getName(),
                item.getQuarantineLocation().getX(),
                item.getQuarantineLocation().getY(),
                item.getQuarantineLocation().getZ());
        locationField.addProperty("value", "```" + location + "```");
        locationField.addProperty("inline", false);
        fields.add(locationField);

        // Timestamp field
        JsonObject timestampField = new JsonObject();
        timestampField.addProperty("name", "\ud83d\udd50 Quarantine Time");
        timestampField.addProperty("value", "```" + timestamp + "```");
        timestampField.addProperty("inline", false);
        fields.add(timestampField);

        embed.add("fields", fields);

        return embed;
    }

    /**
     * Performs one blocking POST on the calling thread; it is only called from inside the async
     * tasks, so the server thread is not held up while waiting for the reply.
     */
    private void sendWebhook(String json) throws IOException {
        URL url = new URL(webhookUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        // Needed before getOutputStream, or HttpURLConnection will not send a request body.
        connection.setDoOutput(true);

        // Try-with-resources closes the stream, which finishes the body before the response is
        // read.
        try (OutputStream os = connection.getOutputStream()) {
            byte[] input = json.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
        }

        // Reading the response code is what completes the exchange and waits for the server's
        // reply.
        int responseCode = connection.getResponseCode();
        connection.disconnect();

        // Any 2xx counts as success, e.g. 204 with no body; 4xx or 5xx, such as 429 when
        // rate-limited, becomes an IOException for the caller's catch.
        if (responseCode < 200 || responseCode >= 300) {
            throw new IOException("Discord webhook returned response code: " + responseCode);
        }
    }

    /**
     * Test the webhook connection
     */
    public void testWebhook(Player sender) {
        // Unlike the other senders, this one tells the player directly when the webhook is off or
        // unconfigured, and reports success or failure back to them.
        if (!enabled || webhookUrl.isEmpty()) {
            sender.sendMessage("§c§lItemCheck §f§l→ §cDiscord webhook is not configured!");
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                JsonObject webhook = new JsonObject();
                webhook.addProperty("username", "ItemCheck");
                // Built inline instead of through a create method; it has a description plus three
                // inline fields and no timestamp.
                webhook.addProperty("avatar_url", "https://mc-heads.net/avatar/" + sender.getUniqueId() + "/100");

                JsonArray embeds = new JsonArray();
                JsonObject embed = new JsonObject();
                embed.addProperty("title", "\u2705 **WEBHOOK TEST**");
                embed.addProperty("color", 0xFFFFFF); // White color
                embed.addProperty("description", "**ItemCheck Discord Integration**\nWebhook connection successful!");

                // Thumbnail
                JsonObject thumbnail = new JsonObject();
                thumbnail.addProperty("url", "https://minotar.net/avatar/" + sender.getName() + "/100");
                embed.add("thumbnail", thumbnail);

                // Fields
                JsonArray fields = new JsonArray();

                JsonObject statusField = new JsonObject();
                statusField.addProperty("name", "\ud83d\udcca Status");
                statusField.addProperty("value", "```\u2705 Connected```");
                statusField.addProperty("inline", true);
                fields.add(statusField);

                JsonObject versionField = new JsonObject();
                versionField.addProperty("name", "\ud83d\udce6 Version");
                versionField.addProperty("value", "```v1.0.0```");
                versionField.addProperty("inline", true);
                fields.add(versionField);

                JsonObject playerField = new JsonObject();
                playerField.addProperty("name", "\ud83d\udc64 Tested By");
                playerField.addProperty("value", "```" + sender.getName() + "```");
                playerField.addProperty("inline", true);
                fields.add(playerField);

                embed.add("fields", fields);
                embeds.add(embed);

                webhook.add("embeds", embeds);

                sendWebhook(webhook.toString());

                // Reached only if sendWebhook returned normally, that is, after a 2xx reply.
                sender.sendMessage("§c§lItemCheck §f§l→ §aWebhook test sent successfully!");
            } catch (Exception e) {
                // Failure goes both to the player, as the bare exception message, and to the
                // server log.
                sender.sendMessage("§c§lItemCheck §f§l→ §cFailed to send test webhook: " + e.getMessage());
                plugin.getLogger().warning("Failed to send test webhook: " + e.getMessage());
            }
        });
    }
}
