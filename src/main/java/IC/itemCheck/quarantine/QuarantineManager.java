/*
 * Holds items taken from players for review, keyed per player, and later returns or deletes them.
 * quarantineItem clones the stack into a per-player queue, indexes it by item ID, takes it from
 * the inventory and alerts the player, staff and an optional webhook. restoreItem, restoreAllItems
 * and destroyItem take entries back out of both the queue and the ID index, and manual restores
 * are logged per player. A timer started by the constructor returns items held longer than the
 * configured hours to online owners and drops empty queues. The cap, release time and auto switch
 * are read once at construction, while notification toggles and the auto threshold are read on
 * each call.
 */
package IC.itemCheck.quarantine;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.detection.DetectionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Manages quarantined items and restoration system
 */
public class QuarantineManager {

    private final ItemCheck plugin;
    /**
     * One FIFO queue per player UUID, created on first quarantine and removed by the cleanup task
     * once it is empty.
     */
    private final Map<UUID, Queue<QuarantinedItem>> quarantinedItems;
    /**
     * Maps an item ID to its latest quarantined entry; a second quarantine of the same ID replaces
     * the mapping, so restoreItem and destroyItem use the two-argument remove once the exact entry
     * is known.
     */
    private final Map<String, QuarantinedItem> itemIdToQuarantined;
    /**
     * Per-player log of manual restores, appended by restoreItem and restoreAllItems; the timed
     * release does not add to it.
     */
    private final Map<UUID, List<RestoredItem>> restorationHistory;
    
    /**
     * Caps the number of held entries per player; each entry counts once, whatever its stack
     * amount.
     */
    private final int maxQuarantineSize;
    private final long autoReleaseTime;
    private final boolean autoQuarantine;

    public QuarantineManager(ItemCheck plugin) {
        this.plugin = plugin;
        this.quarantinedItems = new ConcurrentHashMap<>();
        this.itemIdToQuarantined = new ConcurrentHashMap<>();
        this.restorationHistory = new ConcurrentHashMap<>();
        
        this.maxQuarantineSize = plugin.getConfig().getInt("quarantine.max-items-per-player", 54);
        // The config value is in hours and is stored in milliseconds, so the default 72 becomes 72
        // × 3,600,000 = 259,200,000 ms.
        this.autoReleaseTime = plugin.getConfig().getLong("quarantine.auto-release-hours", 72) * 3600000L;
        // Only shouldAutoQuarantine reads this; quarantineItem itself does not check it.
        this.autoQuarantine = plugin.getConfig().getBoolean("quarantine.auto-quarantine-suspicious", false);
        
        // Schedules the repeating release task, so each construction of a manager adds one more
        // timer.
        startCleanupTask();
    }

    /**
     * Quarantine a suspicious item
     */
    public QuarantineResult quarantineItem(Player player, ItemStack item, DetectionResult detection) {
        UUID playerId = player.getUniqueId();
        
        // Check quarantine capacity
        Queue<QuarantinedItem> playerQueue = quarantinedItems.computeIfAbsent(
            playerId, 
            k -> new ConcurrentLinkedQueue<>()
        );
        
        // Rejects once the queue reaches the cap: with the default 54, a player holding 53 items
        // can add one more, the next is refused, and nothing is taken from the inventory.
        if (playerQueue.size() >= maxQuarantineSize) {
            return new QuarantineResult(false, "Quarantine storage full for player");
        }
        
        // Get or create the item's ID
        String itemId = plugin.getItemIDManager().getOrCreateItemId(item);
        
        // Create quarantined item
        Set<String> flagNames = detection.getFlags().stream()
            .map(Enum::name)
            .collect(Collectors.toSet());
        
        // Stores a clone so later changes to the caller's stack leave the held copy intact; the
        // flag enum names and the player's location are captured at this moment.
        QuarantinedItem quarantinedItem = new QuarantinedItem(
            itemId,
            item.clone(),
            playerId,
            player.getName(),
            System.currentTimeMillis(),
            flagNames,
            detection.getConfidenceScore(),
            player.getLocation()
        );
        
        // Add to quarantine
        playerQueue.offer(quarantinedItem);
        // Overwrites any earlier entry for the same ID, which still stays in its own player queue.
        itemIdToQuarantined.put(itemId, quarantinedItem);
        
        // Remove from player inventory
        player.getInventory().removeItem(item);
        
        // Notify player
        if (plugin.getConfig().getBoolean("quarantine.notify-player", true)) {
            player.sendMessage("§c§lItem Quarantined §7» §fYour item has been held for review");
            // Flags are the DetectionResult enum names joined with commas, using the section-sign
            // color format of the other messages.
            player.sendMessage("§7Reason: §c" + String.join(", ", flagNames));
        }
        
        // Notify staff
        notifyStaff(player, quarantinedItem);
        
        // Send to Discord if configured
        if (plugin.getDiscordWebhook() != null && 
            plugin.getConfig().getBoolean("discord.quarantine-notifications", true)) {
            // Sent only when a webhook object exists and the config toggle, which defaults to
            // true, is on.
            plugin.getDiscordWebhook().sendQuarantineNotification(player, quarantinedItem);
        }
        
        return new QuarantineResult(true, "Item successfully quarantined");
    }

    /**
     * Restore a quarantined item
     */
    public RestoreResult restoreItem(UUID playerId, String itemId, UUID staffMember) {
        // An empty or missing queue is reported before the online check, and nothing is changed
        // until the item is found.
        Queue<QuarantinedItem> playerQueue = quarantinedItems.get(playerId);
        if (playerQueue == null || playerQueue.isEmpty()) {
            return new RestoreResult(false, "No quarantined items found for player");
        }
        
        // Get player
        Player player = Bukkit.getPlayer(playerId);
        // Restoring needs an online player, so an offline owner's item stays held and untouched.
        if (player == null) {
            return new RestoreResult(false, "Player is offline");
        }
        
        // Find the item (in this player's queue: copies of a duplicated item share its ID)
        QuarantinedItem toRestore = playerQueue.stream().filter(held -> held.getItemId().equals(itemId)).findFirst().orElse(null);
        // findFirst yields the oldest matching entry, since the queue keeps insertion order.
        if (toRestore == null) {
            return new RestoreResult(false, "Item not found in quarantine");
        }
        // The two-argument remove clears the index only while it still points to this exact entry,
        // so a newer entry with the same ID keeps its mapping.
        itemIdToQuarantined.remove(itemId, toRestore);
        
        // Remove from queue
        playerQueue.remove(toRestore);
        
        // Check inventory space
        if (player.getInventory().firstEmpty() == -1) {
            // Drop at player location if inventory full
            player.getWorld().dropItemNaturally(player.getLocation(), toRestore.getItem());
            // The branch tests only for a fully empty slot; when there is none, the stored stack
            // is dropped at the player's feet instead of being added.
            player.sendMessage("§a§lItem Restored §7» §fYour item was dropped at your location (inventory full)");
        } else {
            // Add to inventory
            player.getInventory().addItem(toRestore.getItem());
            player.sendMessage("§a§lItem Restored §7» §fYour item has been returned to your inventory");
        }
        
        // Log restoration
        RestoredItem restored = new RestoredItem(
            itemId,
            toRestore.getItem().clone(),
            playerId,
            staffMember,
            System.currentTimeMillis(),
            toRestore.getQuarantineTime()
        );
        
        // History is created lazily per player and keeps a clone plus the original quarantine
        // time, so time spent in quarantine can be computed later.
        List<RestoredItem> history = restorationHistory.computeIfAbsent(playerId, k -> new ArrayList<>());
        history.add(restored);
        
        // Notify staff
        Player staff = Bukkit.getPlayer(staffMember);
        // Confirmation goes only to a staff UUID that belongs to an online player; the restore has
        // already happened either way.
        if (staff != null) {
            staff.sendMessage("§a§lRestoration Complete §7» §fItem restored to " + player.getName());
        }
        
        return new RestoreResult(true, "Item successfully restored");
    }

    /**
     * Restore all items for a player
     */
    public RestoreResult restoreAllItems(UUID playerId, UUID staffMember) {
        // Has the same preconditions as restoreItem, a non-empty queue and an online owner, and
        // checks them before anything is removed.
        Queue<QuarantinedItem> playerQueue = quarantinedItems.get(playerId);
        if (playerQueue == null || playerQueue.isEmpty()) {
            return new RestoreResult(false, "No quarantined items found");
        }
        
        Player player = Bukkit.getPlayer(playerId);
        if (player == null) {
            return new RestoreResult(false, "Player is offline");
        }
        
        int restored = 0;
        // The queue is drained into this list first, so the queue, index and history are all
        // updated before any inventory change.
        List<ItemStack> itemsToRestore = new ArrayList<>();
        
        while (!playerQueue.isEmpty()) {
            // poll takes from the head, so items come out oldest first and the loop ends with the
            // queue empty.
            QuarantinedItem item = playerQueue.poll();
            // The single-argument remove drops whatever entry the ID currently maps to.
            itemIdToQuarantined.remove(item.getItemId());
            itemsToRestore.add(item.getItem());
            
            // Log restoration
            RestoredItem restoredItem = new RestoredItem(
                item.getItemId(),
                item.getItem().clone(),
                playerId,
                staffMember,
                System.currentTimeMillis(),
                item.getQuarantineTime()
            );
            
            List<RestoredItem> history = restorationHistory.computeIfAbsent(playerId, k -> new ArrayList<>());
            history.add(restoredItem);
            // Counts entries, not stack amounts: three stacks of 64 give a count of 3.
            restored++;
        }
        
        // Add items to player
        for (ItemStack item : itemsToRestore) {
            // addItem returns the parts it could not fit; each is dropped at the player's
            // location, so items that no longer fit partway through the loop land on the ground.
            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(item);
            for (ItemStack drop : leftover.values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), drop);
            }
        }
        
        player.sendMessage("§a§lAll Items Restored §7» §f" + restored + " items returned");
        
        Player staff = Bukkit.getPlayer(staffMember);
        if (staff != null) {
            staff.sendMessage("§a§lBulk Restoration §7» §fRestored " + restored + " items to " + player.getName());
        }
        
        return new RestoreResult(true, restored + " items restored");
    }

    /**
     * Destroy quarantined items permanently
     */
    public void destroyItem(UUID playerId, String itemId, UUID staffMember) {
        // Returns silently when the player has no queue or the ID is not in it; the caller gets no
        // result either way.
        Queue<QuarantinedItem> playerQueue = quarantinedItems.get(playerId);
        if (playerQueue == null) {
            return;
        }
        
        QuarantinedItem toDestroy = playerQueue.stream().filter(held -> held.getItemId().equals(itemId)).findFirst().orElse(null);
        if (toDestroy != null) {
            // As in restoreItem, the index is cleared only if it still maps to this entry.
            itemIdToQuarantined.remove(itemId, toDestroy);
            playerQueue.remove(toDestroy);
            
            Player staff = Bukkit.getPlayer(staffMember);
            if (staff != null) {
                staff.sendMessage("§c§lItem Destroyed §7» §fQuarantined item permanently removed");
            }
            
            Player player = Bukkit.getPlayer(playerId);
            // Owners who are offline get no notice; the item is removed regardless.
            if (player != null && player.isOnline()) {
                player.sendMessage("§c§lNotice §7» §fA quarantined item has been permanently removed by staff");
            }
        }
    }

    /**
     * Get quarantined items for a player
     */
    public List<QuarantinedItem> getQuarantinedItems(UUID playerId) {
        Queue<QuarantinedItem> queue = quarantinedItems.get(playerId);
        // Copies the queue into a new list, oldest first, so callers can change the list without
        // touching held items; an unknown player yields an empty list.
        return queue != null ? new ArrayList<>(queue) : new ArrayList<>();
    }

    /**
     * Get quarantine summary
     */
    public Map<UUID, Integer> getQuarantineSummary() {
        // Snapshot of entry counts per player; queues emptied by restores still show 0 until the
        // cleanup task removes them.
        Map<UUID, Integer> summary = new HashMap<>();
        for (Map.Entry<UUID, Queue<QuarantinedItem>> entry : quarantinedItems.entrySet()) {
            summary.put(entry.getKey(), entry.getValue().size());
        }
        return summary;
    }

    /**
     * Check if item should be auto-quarantined
     */
    public boolean shouldAutoQuarantine(DetectionResult result) {
        if (!autoQuarantine) return false;
        
        // The comparison is inclusive, so with the default 0.8 a score of exactly 0.8 qualifies.
        double threshold = plugin.getConfig().getDouble("quarantine.auto-confidence-threshold", 0.8);
        return result.getConfidenceScore() >= threshold;
    }

    /**
     * Notify staff of quarantine event
     */
    private void notifyStaff(Player player, QuarantinedItem item) {
        // Uses the item's material name and the flag names; the message goes only to online
        // players with the notify permission.
        String message = String.format(
            "§6§l[QUARANTINE] §e%s's §f%s §ehas been quarantined §7(Flags: %s)",
            player.getName(),
            item.getItem().getType().name(),
            String.join(", ", item.getFlags())
        );
        
        for (Player staff : Bukkit.getOnlinePlayers()) {
            if (staff.hasPermission("antidupe.notify")) {
                staff.sendMessage(message);
            }
        }
    }

    /**
     * Start automatic cleanup task
     */
    private void startCleanupTask() {
        // runTaskTimer runs on the server's main thread; the delay and period are both 36000
        // ticks, which at 20 ticks per second is 1,800 seconds, so the first check comes half an
        // hour after construction.
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            long now = System.currentTimeMillis();
            
            // Check for auto-release (back to the player; an offline player's items wait for a later run)
            for (Map.Entry<UUID, Queue<QuarantinedItem>> entry : quarantinedItems.entrySet()) {
                Queue<QuarantinedItem> queue = entry.getValue();
                // The owner is looked up once per queue; when it is null, the condition below is
                // false for every entry and the queue is left as is.
                Player player = Bukkit.getPlayer(entry.getKey());
                queue.removeIf(item -> {
                    // The test is strictly greater than the limit: with the 72-hour default, an
                    // item held exactly 259,200,000 ms stays until a later run.
                    if (now - item.getQuarantineTime() > autoReleaseTime && player != null) {
                        itemIdToQuarantined.remove(item.getItemId());
                        // Parts that do not fit are dropped at the player's location; returning
                        // true then removes the entry from the queue inside removeIf.
                        for (ItemStack drop : player.getInventory().addItem(item.getItem()).values()) {
                            player.getWorld().dropItemNaturally(player.getLocation(), drop);
                        }
                        return true;
                    }
                    return false;
                });
            }
            
            // Clean empty entries
            quarantinedItems.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            
        }, 36000L, 36000L); // Run every 30 minutes
    }

    /**
     * Get restoration history for a player
     */
    public List<RestoredItem> getRestorationHistory(UUID playerId) {
        // An unknown player gets a new empty list that is not stored, while a known player gets
        // the stored list itself.
        return restorationHistory.getOrDefault(playerId, new ArrayList<>());
    }

    /**
     * Clear restoration history
     */
    public void clearRestorationHistory(UUID playerId) {
        // Removes the player's whole restore log; items still held are unaffected.
        restorationHistory.remove(playerId);
    }

    /**
     * Result classes
     */
    public static class QuarantineResult {
        private final boolean success;
        private final String message;
        
        public QuarantineResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }

    /**
     * Has the same shape as QuarantineResult and is returned by the restore methods; on failure
     * the message names the check that failed.
     */
    public static class RestoreResult {
        private final boolean success;
        private final String message;
        
        public RestoreResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public boolean isSuccess() { return success; }
        public String getMessage() { return message; }
    }
}
