/*
 * Works out what a player put into or took out of a block container by snapshotting its inventory
 * on open and again on close, keyed by the block's Location. trackContainerOpen must run before
 * trackContainerClose for the same block, since a close without a stored snapshot returns null.
 * Each close replaces the stored snapshot so the next comparison starts from it. Four maps share
 * the Location key and also record last access time, last player and each player's opened
 * containers; clearOldData prunes them together by access age.
 */
package IC.itemCheck.detection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class ContainerTracker {
    private final Map<Location, ContainerSnapshot> containerSnapshots = new ConcurrentHashMap<>();
    private final Map<UUID, Set<Location>> playerAccessedContainers = new ConcurrentHashMap<>();
    private final Map<Location, Long> containerLastAccess = new ConcurrentHashMap<>();
    private final Map<Location, UUID> containerLastPlayer = new ConcurrentHashMap<>();

    /**
     * Non-container blocks are ignored; reopening a container overwrites the earlier snapshot, so
     * only changes since the latest open are reported on close.
     */
    public void trackContainerOpen(Player player, Block block) {
        if (!(block.getState() instanceof Container)) return;

        Location loc = block.getLocation();
        Container container = (Container) block.getState();

        ContainerSnapshot snapshot = new ContainerSnapshot(container.getInventory());
        containerSnapshots.put(loc, snapshot);
        playerAccessedContainers.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>()).add(loc);
        containerLastAccess.put(loc, System.currentTimeMillis());
        containerLastPlayer.put(loc, player.getUniqueId());
    }

    /**
     * Returns null for a non-container block or a container with no open snapshot; otherwise a
     * result that may be empty, which callers test with hasChanges.
     */
    public ContainerChangeResult trackContainerClose(Player player, Block block) {
        if (!(block.getState() instanceof Container)) return null;

        Location loc = block.getLocation();
        ContainerSnapshot oldSnapshot = containerSnapshots.get(loc);

        if (oldSnapshot == null) return null;

        Container container = (Container) block.getState();
        ContainerSnapshot newSnapshot = new ContainerSnapshot(container.getInventory());

        ContainerChangeResult result = compareSnapshots(oldSnapshot, newSnapshot, player);
        // Storing the closing snapshot keeps a second close without a new open from reporting the
        // same changes again.
        containerSnapshots.put(loc, newSnapshot);

        return result;
    }

    /**
     * Two passes are needed because a kind may exist on only one side: the first finds decreases,
     * including kinds that vanished, the second finds increases, including new kinds. Example: 48
     * diamonds before and 20 after records 28 removed.
     */
    private ContainerChangeResult compareSnapshots(ContainerSnapshot before,
                                                   ContainerSnapshot after,
                                                   Player player) {
        ContainerChangeResult result = new ContainerChangeResult();
        result.setPlayer(player);
        result.setTimestamp(System.currentTimeMillis());

        Map<ItemStack, Integer> beforeCounts = before.getItemCounts();
        Map<ItemStack, Integer> afterCounts = after.getItemCounts();

        for (Map.Entry<ItemStack, Integer> entry : beforeCounts.entrySet()) {
            ItemStack item = entry.getKey();
            int beforeCount = entry.getValue();
            int afterCount = afterCounts.getOrDefault(item, 0);

            if (afterCount < beforeCount) {
                result.addRemovedItem(item, beforeCount - afterCount);
            }
        }

        for (Map.Entry<ItemStack, Integer> entry : afterCounts.entrySet()) {
            ItemStack item = entry.getKey();
            int afterCount = entry.getValue();
            int beforeCount = beforeCounts.getOrDefault(item, 0);

            if (afterCount > beforeCount) {
                result.addAddedItem(item, afterCount - beforeCount);
            }
        }

        return result;
    }

    public boolean hasRecentAccess(Location loc, long timeWindow) {
        Long lastAccess = containerLastAccess.get(loc);
        if (lastAccess == null) return false;

        // The comparison is strict: with a window of 5,000, an access 4,999 ms ago counts and one
        // 5,000 ms ago does not.
        return System.currentTimeMillis() - lastAccess < timeWindow;
    }

    public UUID getLastAccessPlayer(Location loc) {
        return containerLastPlayer.get(loc);
    }

    /**
     * Returns the stored set itself when present; an unknown player gets a new empty set that is
     * not stored.
     */
    public Set<Location> getPlayerAccessedContainers(UUID playerId) {
        return playerAccessedContainers.getOrDefault(playerId, new HashSet<>());
    }

    /**
     * Expiry depends only on last access time; locations are collected first so the other maps and
     * every player's set can be pruned with the same set after the access entries are removed.
     */
    public void clearOldData(long maxAge) {
        long currentTime = System.currentTimeMillis();

        Set<Location> removedLocations = new HashSet<>();
        containerLastAccess.forEach((loc, time) -> {
            if (currentTime - time > maxAge) {
                removedLocations.add(loc);
            }
        });

        containerLastAccess.entrySet().removeIf(entry ->
                currentTime - entry.getValue() > maxAge
        );

        removedLocations.forEach(loc -> {
            containerSnapshots.remove(loc);
            containerLastPlayer.remove(loc);
        });

        playerAccessedContainers.values().forEach(set ->
                set.removeAll(removedLocations)
        );
    }

    public static class ContainerSnapshot {
        private final Map<ItemStack, Integer> itemCounts = new HashMap<>();
        private final long timestamp;

        /**
         * Counts by item kind instead of slot: each non-air stack is cloned with amount 1 as the
         * key, so slots of 32 and 16 diamonds give one key with 48, while stacks with different
         * meta stay separate under ItemStack equality.
         */
        public ContainerSnapshot(Inventory inventory) {
            this.timestamp = System.currentTimeMillis();

            for (ItemStack item : inventory.getContents()) {
                if (item != null && !item.getType().isAir()) {
                    ItemStack key = item.clone();
                    key.setAmount(1);
                    itemCounts.merge(key, item.getAmount(), Integer::sum);
                }
            }
        }

        public Map<ItemStack, Integer> getItemCounts() {
            return new HashMap<>(itemCounts);
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    public static class ContainerChangeResult {
        private Player player;
        private long timestamp;
        private final Map<ItemStack, Integer> addedItems = new HashMap<>();
        private final Map<ItemStack, Integer> removedItems = new HashMap<>();

        /**
         * Keys are normalised to amount 1 here too, so stacks passed with any amount merge under
         * the same kind.
         */
        public void addAddedItem(ItemStack item, int count) {
            ItemStack key = item.clone();
            key.setAmount(1);
            addedItems.merge(key, count, Integer::sum);
        }

        public void addRemovedItem(ItemStack item, int count) {
            ItemStack key = item.clone();
            key.setAmount(1);
            removedItems.merge(key, count, Integer::sum);
        }

        public Player getPlayer() {
            return player;
        }

        public void setPlayer(Player player) {
            this.player = player;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public Map<ItemStack, Integer> getAddedItems() {
            return new HashMap<>(addedItems);
        }

        public Map<ItemStack, Integer> getRemovedItems() {
            return new HashMap<>(removedItems);
        }

        public boolean hasChanges() {
            return !addedItems.isEmpty() || !removedItems.isEmpty();
        }
    }
}
