/*
 * Keeps short-lived per-player death records to spot suspicious death, respawn and item-recovery
 * patterns, and reports them to the detection engine. On death it updates a chain count of deaths
 * spaced under five seconds apart, snapshots valuable drops with their IDs and logs a DROP
 * transaction per ID. On respawn it checks how fast the player came back, prunes old records and
 * stores a ten-second grace end. checkDeathItemRecovery later compares a picked-up item's IDs with
 * the recorded ones, and cleanup prunes the three concurrent maps keyed by player UUID.
 */
package IC.itemCheck.listeners;

import IC.itemCheck.ItemCheck;
import IC.itemCheck.storage.DataStorage;
import IC.itemCheck.transaction.Transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;

public class DeathTrackingListener implements Listener {
    private final ItemCheck plugin;
    /**
     * Latest death snapshot per player; a new death replaces the previous one.
     */
    private final Map<UUID, DeathInventory> deathInventories = new ConcurrentHashMap<>();
    /**
     * Time of each player's last death in epoch milliseconds, used to decide whether the next
     * death continues a rapid chain.
     */
    private final Map<UUID, Long> lastDeathTime = new ConcurrentHashMap<>();
    /**
     * Length of the current chain of deaths, each less than 5 seconds after the one before;
     * cleanup clears it entirely.
     */
    private final Map<UUID, Integer> deathCount = new ConcurrentHashMap<>();

    public DeathTrackingListener(ItemCheck plugin) {
        this.plugin = plugin;
    }

    private static class DeathInventory {
        /**
         * Clones of the drops in the order they were recorded; an item's index here is the number
         * used in its itemIds key.
         */
        final List<ItemStack> items = new ArrayList<>();
        final Map<String, List<String>> itemIds = new HashMap<>();  // Key: material name + "_" + item index
        final long deathTime;
        final String deathLocation;

        DeathInventory(long time, String location) {
            this.deathTime = time;
            this.deathLocation = location;
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        UUID playerId = player.getUniqueId();

        // Track death patterns
        Long lastDeath = lastDeathTime.get(playerId);
        long currentTime = System.currentTimeMillis();

        // Each gap is measured from the previous death only, so a chain can run longer than 5
        // seconds. Example: deaths at 0, 2, 4 and 6 s give counts 1, 2, 3 and 4, and the fourth
        // passes deaths > 3 and is reported.
        if (lastDeath != null && (currentTime - lastDeath) < 5000) {
            // Suspicious: Multiple deaths within 5 seconds
            int deaths = deathCount.getOrDefault(playerId, 0) + 1;
            deathCount.put(playerId, deaths);

            if (deaths > 3) {
                plugin.getDetectionEngine().reportSuspiciousActivity(player,
                    "Rapid death pattern detected", 0.6);
            }
        } else {
            // A death 5 seconds or more after the last one, or the first known death, starts a new
            // chain at 1.
            deathCount.put(playerId, 1);
        }

        // Stored after the comparison above so the next death is measured against this one.
        lastDeathTime.put(playerId, currentTime);

        // Track dropped valuable items
        String location = String.format("World:%s X:%d Y:%d Z:%d",
            player.getWorld().getName(),
            player.getLocation().getBlockX(),
            player.getLocation().getBlockY(),
            player.getLocation().getBlockZ());

        // Created for every death, even with no valuable drops, so it always replaces the older
        // snapshot below.
        DeathInventory deathInv = new DeathInventory(currentTime, location);

        List<ItemStack> drops = event.getDrops();
        for (ItemStack item : drops) {
            // Only valuable drops are recorded; they are cloned below whether or not any ID was
            // found.
            if (item != null && plugin.getItemTracker().isValuableItem(item.getType().name())) {
                // Check if it's a stackable item
                if (plugin.getItemIDManager().isStackable(item)) {
                    // For stackable items, track all IDs in the stack
                    List<String> stackIds = plugin.getItemIDManager().getStackedIds(item);
                    if (stackIds != null && !stackIds.isEmpty()) {
                        // The index is items.size() read before the clone is added, so it equals
                        // the position the clone will take. Example: a diamond that is the second
                        // valuable drop gets key DIAMOND_1 and sits at items index 1.
                        String key = item.getType().name() + "_" + deathInv.items.size();
                        // Copies the ID list so later changes to the stack's IDs do not alter the
                        // record.
                        deathInv.itemIds.put(key, new ArrayList<>(stackIds));

                        // Log all IDs in the stack
                        for (String stackId : stackIds) {
                            // One DROP entry per unit ID, so a stack holding three IDs logs three
                            // transactions.
                            plugin.getTransactionLogger().logTransaction(
                                player,
                                Transaction.TransactionType.DROP,
                                stackId,
                                item,
                                "DEATH",
                                location
                            );
                        }
                    }
                } else {
                    // For non-stackable items, track the single ID
                    String itemId = plugin.getItemIDManager().getItemId(item);
                    // Items without an ID are still snapshotted but get no key and no log entry.
                    if (itemId != null) {
                        String key = item.getType().name() + "_" + deathInv.items.size();
                        List<String> idList = new ArrayList<>();
                        idList.add(itemId);
                        deathInv.itemIds.put(key, idList);

                        plugin.getTransactionLogger().logTransaction(
                            player,
                            Transaction.TransactionType.DROP,
                            itemId,
                            item,
                            "DEATH",
                            location
                        );
                    }
                }

                // Cloned so later changes to the dropped stack leave the snapshot intact.
                deathInv.items.add(item.clone());
            }
        }

        deathInventories.put(playerId, deathInv);

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[Debug] Tracked death for " + player.getName() +
                " with " + deathInv.items.size() + " valuable items at " + location);
        }

        // Check for keep-inventory death spam
        if (event.getKeepInventory()) {
            // deathCount already includes this death when the check runs.
            checkKeepInventoryAbuse(player);
        }
    }

    /**
     * MONITOR priority runs after other handlers have dealt with the respawn.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        UUID playerId = player.getUniqueId();

        DeathInventory deathInv = deathInventories.get(playerId);
        if (deathInv != null) {
            long timeSinceDeath = System.currentTimeMillis() - deathInv.deathTime;

            // If respawned very quickly after death
            if (timeSinceDeath < 1000) {
                // Checked before the new grace end is stored below, so the grace check sees the
                // value left from before this respawn.
                checkInstantRespawn(player);
            }

            // Clear old death data (older than 5 minutes)
            if (timeSinceDeath > 300000) {
                // Records older than 5 minutes are dropped here; newer ones stay for
                // checkDeathItemRecovery.
                deathInventories.remove(playerId);
            }
        }

        // Grace period for items after death respawn
        DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(playerId);
        // Every respawn sets the grace end to 10 seconds from now, whether or not a death record
        // exists, and saves it back to storage.
        playerData.setGraceEndTime(System.currentTimeMillis() + 10000); // 10 seconds
        plugin.getDataStorage().savePlayerData(playerId, playerData);
    }

    private void checkKeepInventoryAbuse(Player player) {
        UUID playerId = player.getUniqueId();
        Integer deaths = deathCount.get(playerId);

        // The count includes the current death, so this fires from the sixth death of a rapid
        // chain.
        if (deaths != null && deaths > 5) {
            plugin.getDetectionEngine().reportSuspiciousActivity(player,
                "Keep inventory death spam", 0.8);
        }
    }

    private void checkInstantRespawn(Player player) {
        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[Debug] Instant respawn detected for " + player.getName());
        }

        DataStorage.PlayerData playerData = plugin.getDataStorage().getPlayerData(player.getUniqueId());

        // Reported only when the player is outside the grace period stored by an earlier respawn.
        if (!playerData.isInGracePeriod()) {
            plugin.getDetectionEngine().reportSuspiciousActivity(player,
                "Instant respawn pattern", 0.4);
        }
    }

    /**
     * Finds the first recorded death item similar to the picked-up item and checks the IDs for
     * that entry only; the loop then breaks, so later similar entries are ignored.
     */
    public void checkDeathItemRecovery(Player player, ItemStack item) {
        UUID playerId = player.getUniqueId();
        DeathInventory deathInv = deathInventories.get(playerId);

        if (deathInv != null) {
            // Check if picking up an item that was lost on death
            for (ItemStack deathItem : deathInv.items) {
                if (deathItem.isSimilar(item)) {
                    long timeSinceDeath = System.currentTimeMillis() - deathInv.deathTime;

                    // Very quick recovery might be suspicious
                    if (timeSinceDeath < 3000) {
                        // A recovery under 3 seconds is only logged in debug mode; nothing is
                        // reported for it.
                        if (plugin.isDebugMode()) {
                            plugin.getLogger().info("[Debug] Quick item recovery after death: " +
                                player.getName() + " - " + item.getType());
                        }
                    }

                    // Verify item IDs match those recorded for this death item
                    for (int i = 0; i < deathInv.items.size(); i++) {
                        // The key uses the picked-up item's type; since isSimilar requires the
                        // same type, it matches the key recorded at death for index i.
                        String key = item.getType().name() + "_" + i;
                        List<String> originalIds = deathInv.itemIds.get(key);

                        // Reference equality picks out the exact entry matched above, so only its
                        // index is compared even when other entries share the type.
                        if (originalIds != null && deathInv.items.get(i) == deathItem) {
                            if (plugin.getItemIDManager().isStackable(item)) {
                                // For stacked items, check if all IDs are present
                                List<String> currentIds = plugin.getItemIDManager().getStackedIds(item);
                                if (currentIds != null) {
                                    // Verify all original IDs are in the current stack
                                    boolean allIdsPresent = true;
                                    // Every recorded ID must appear in the current stack, while
                                    // extra IDs are allowed. Example: recorded [a, b] with current
                                    // [a, b, c] passes, but current [a, c] is reported.
                                    for (String origId : originalIds) {
                                        if (!currentIds.contains(origId)) {
                                            allIdsPresent = false;
                                            break;
                                        }
                                    }

                                    if (!allIdsPresent) {
                                        plugin.getDetectionEngine().reportSuspiciousActivity(
                                            player,
                                            "Stacked item ID mismatch after death",
                                            0.7
                                        );
                                    }
                                }
                            } else {
                                // For non-stackable items, check single ID
                                String currentId = plugin.getItemIDManager().getItemId(item);
                                // Skipped when the item now has no ID; otherwise only the first
                                // recorded ID is compared.
                                if (currentId != null && originalIds.size() > 0) {
                                    if (!currentId.equals(originalIds.get(0))) {
                                        plugin.getDetectionEngine().reportSuspiciousActivity(
                                            player,
                                            "Item ID mismatch after death",
                                            0.7
                                        );
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Prunes death snapshots older than 10 minutes and last-death times older than 5 minutes.
     */
    public void cleanup() {
        // Clean up old death data
        long currentTime = System.currentTimeMillis();

        deathInventories.entrySet().removeIf(entry ->
            currentTime - entry.getValue().deathTime > 600000); // 10 minutes

        lastDeathTime.entrySet().removeIf(entry ->
            currentTime - entry.getValue() > 300000); // 5 minutes

        // With every count cleared, the next death starts a new chain at 1 through getOrDefault,
        // even if it comes within 5 seconds of the last one.
        deathCount.clear(); // Reset death counts
    }
}
