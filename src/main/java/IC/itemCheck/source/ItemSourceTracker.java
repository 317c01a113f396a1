/*
 * Records where item stacks came from, keeps per-player mining statistics, and judges whether a
 * claimed source is plausible for a material. trackItemSource is the entry point: it stores a
 * cloned snapshot under a fresh random id and notes the player as a creator of that material. For
 * MINED sources it also updates the player's lazily created PlayerMiningStats and stamps the break
 * location. isImpossibleSource reads those stats together with fixed material lists and per-second
 * rate caps. cleanupOldData prunes only the source and broken-block maps, by age.
 */
package IC.itemCheck.source;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ItemSourceTracker {
    /**
     * Keyed by the random UUID strings made in trackItemSource; entries leave only through
     * cleanupOldData once they are older than its maxAge.
     */
    private final Map<String, ItemSource> itemSources = new ConcurrentHashMap<>();
    /**
     * One entry per player, created on that player's first MINED source and kept for the tracker's
     * lifetime, since cleanupOldData does not touch this map.
     */
    private final Map<UUID, PlayerMiningStats> playerMiningStats = new ConcurrentHashMap<>();
    /**
     * Holds only the latest break time per Location key, so breaking the same location again
     * overwrites the earlier time.
     */
    private final Map<Location, Long> recentlyBrokenBlocks = new ConcurrentHashMap<>();
    /**
     * Maps a material's enum name to the UUIDs of every player who had any source recorded for it;
     * the inner sets are plain HashSets.
     */
    private final Map<String, Set<UUID>> itemCreators = new ConcurrentHashMap<>();

    public enum SourceType {
        MINED, CRAFTED, MOB_DROP, CHEST_LOOT, VILLAGER_TRADE, FISHING, CREATIVE, COMMAND, PLUGIN, UNKNOWN
    }

    /**
     * Snapshot of one tracked stack: who produced it, how, where and when, plus mutable creative
     * and plugin markers.
     */
    public static class ItemSource {
        private final String itemId;
        private final ItemStack itemStack;
        private final UUID playerId;
        private final SourceType sourceType;
        private final Location location;
        private final long timestamp;
        private boolean creativeSpawned;
        private String pluginSource;

        public ItemSource(String itemId, ItemStack itemStack, Player player, SourceType type, Location location) {
            this.itemId = itemId;
            // The stack is cloned, so later changes to the caller's stack do not alter the
            // recorded snapshot.
            this.itemStack = itemStack.clone();
            this.playerId = player.getUniqueId();
            this.sourceType = type;
            this.location = location;
            this.timestamp = System.currentTimeMillis();
            // Taken from the player's game mode at creation time, so any source type recorded
            // while the player is in creative is flagged.
            this.creativeSpawned = player.getGameMode() == GameMode.CREATIVE;
        }

        public String getItemId() { return itemId; }
        public ItemStack getItemStack() { return itemStack; }
        public UUID getPlayerId() { return playerId; }
        public SourceType getSourceType() { return sourceType; }
        public Location getLocation() { return location; }
        public long getTimestamp() { return timestamp; }
        public boolean isCreativeSpawned() { return creativeSpawned; }
        public void setCreativeSpawned(boolean creativeSpawned) { this.creativeSpawned = creativeSpawned; }
        public String getPluginSource() { return pluginSource; }
        public void setPluginSource(String pluginSource) { this.pluginSource = pluginSource; }
    }

    /**
     * Per-material mined counts with first and last mining times, plus a running valuable-ore
     * total and the time the stats were created.
     */
    public static class PlayerMiningStats {
        private final UUID playerId;
        private final Map<Material, Integer> minedCounts = new HashMap<>();
        private final Map<Material, Long> firstMined = new HashMap<>();
        private final Map<Material, Long> lastMined = new HashMap<>();
        private int totalValuableOres;
        private long sessionStart;

        public PlayerMiningStats(UUID playerId) {
            this.playerId = playerId;
            this.sessionStart = System.currentTimeMillis();
            this.totalValuableOres = 0;
        }

        /**
         * The first time is set only once per material, while the last time and count advance on
         * every call; getMiningRate relies on both.
         */
        public void addMinedItem(Material material) {
            minedCounts.merge(material, 1, Integer::sum);
            long now = System.currentTimeMillis();
            firstMined.putIfAbsent(material, now);
            lastMined.put(material, now);
        }

        public void incrementValuableOres() {
            totalValuableOres++;
        }

        /**
         * Returns items per second over the span from first to last mining of a material, e.g. 10
         * mined with last 20000 ms after first gives 10 / 20.0 = 0.5.
         */
        public double getMiningRate(Material material) {
            Long first = firstMined.get(material);
            Long last = lastMined.get(material);
            // A material mined only once, or only within the same millisecond, has equal first and
            // last times and yields a rate of 0.
            if (first == null || last == null || first.equals(last)) return 0;

            int count = minedCounts.getOrDefault(material, 0);
            long timeSpan = last - first;

            if (timeSpan == 0) return Double.MAX_VALUE;

            return count / (timeSpan / 1000.0);
        }

        public int getMinedCount(Material material) {
            return minedCounts.getOrDefault(material, 0);
        }

        public int getTotalValuableOres() {
            return totalValuableOres;
        }

        /**
         * Measured from construction, which happens on the player's first MINED source rather than
         * on login.
         */
        public long getSessionDuration() {
            return System.currentTimeMillis() - sessionStart;
        }
    }

    /**
     * Every call makes a new random id, so tracking the same stack twice produces two separate
     * sources.
     */
    public ItemSource trackItemSource(ItemStack item, Player player, SourceType type, Location location) {
        String itemId = UUID.randomUUID().toString();
        ItemSource source = new ItemSource(itemId, item, player, type, location);
        itemSources.put(itemId, source);

        // A CREATIVE source is flagged even if the player is not in creative mode at this moment.
        if (type == SourceType.CREATIVE) {
            source.setCreativeSpawned(true);
        }

        // Only MINED sources feed the mining stats and the broken-block map that
        // isImpossibleSource and isBlockRecentlyBroken read.
        if (type == SourceType.MINED) {
            trackMiningStats(player, item.getType());
            trackBrokenBlock(location);
        }

        // Creators are keyed by the material's enum name, matching the lookup in getItemCreators.
        itemCreators.computeIfAbsent(item.getType().name(), k -> new HashSet<>()).add(player.getUniqueId());

        return source;
    }

    private void trackMiningStats(Player player, Material material) {
        PlayerMiningStats stats = playerMiningStats.computeIfAbsent(player.getUniqueId(),
                k -> new PlayerMiningStats(player.getUniqueId()));

        stats.addMinedItem(material);

        if (isValuableOre(material)) {
            stats.incrementValuableOres();
        }
    }

    private void trackBrokenBlock(Location location) {
        recentlyBrokenBlocks.put(location, System.currentTimeMillis());
    }

    /**
     * True only when the stored break is strictly younger than timeWindow, e.g. a break 4999 ms
     * ago passes a 5000 ms window and one 5000 ms ago does not.
     */
    public boolean isBlockRecentlyBroken(Location location, long timeWindow) {
        Long breakTime = recentlyBrokenBlocks.get(location);
        if (breakTime == null) return false;

        return (System.currentTimeMillis() - breakTime) < timeWindow;
    }

    /**
     * Only MINED, CRAFTED and MOB_DROP claims are checked; every other source type returns false.
     */
    public boolean isImpossibleSource(ItemStack item, SourceType claimedSource, Player player) {
        Material type = item.getType();

        if (claimedSource == SourceType.MINED) {
            if (!isMineable(type)) {
                return true;
            }

            // The rate covers the player's whole history of this material, not just the current
            // stack, and players with no mining stats skip the rate test.
            PlayerMiningStats stats = playerMiningStats.get(player.getUniqueId());
            if (stats != null) {
                double miningRate = stats.getMiningRate(type);
                // Strictly greater, e.g. for DIAMOND 10 items over 20 s (0.5/s) passes while 11
                // over 20 s (0.55/s) is judged impossible.
                if (miningRate > getMaxMiningRate(type)) {
                    return true;
                }
            }
        }

        if (claimedSource == SourceType.CRAFTED && !isCraftable(type)) {
            return true;
        }

        if (claimedSource == SourceType.MOB_DROP && !isMobDrop(type)) {
            return true;
        }

        return false;
    }

    public boolean hasCreativeHistory(String itemId) {
        ItemSource source = itemSources.get(itemId);
        return source != null && source.isCreativeSpawned();
    }

    public ItemSource getItemSource(String itemId) {
        return itemSources.get(itemId);
    }

    /**
     * Returns the stored set itself when one exists; otherwise a new empty set that is not added
     * to the map.
     */
    public Set<UUID> getItemCreators(Material material) {
        return itemCreators.getOrDefault(material.name(), new HashSet<>());
    }

    public PlayerMiningStats getPlayerStats(UUID playerId) {
        return playerMiningStats.get(playerId);
    }

    private boolean isValuableOre(Material material) {
        return material == Material.DIAMOND_ORE ||
                material == Material.DEEPSLATE_DIAMOND_ORE ||
                material == Material.DIAMOND ||
                material == Material.ANCIENT_DEBRIS ||
                material == Material.EMERALD_ORE ||
                material == Material.DEEPSLATE_EMERALD_ORE ||
                material == Material.EMERALD;
    }

    /**
     * Any material whose enum name contains "ORE" counts, besides the listed drop items.
     */
    private boolean isMineable(Material material) {
        String name = material.name();
        return name.contains("ORE") ||
                material == Material.DIAMOND ||
                material == Material.EMERALD ||
                material == Material.NETHERITE_SCRAP ||
                material == Material.GOLD_INGOT ||
                material == Material.IRON_INGOT ||
                material == Material.COAL ||
                material == Material.LAPIS_LAZULI ||
                material == Material.REDSTONE ||
                material == Material.QUARTZ;
    }

    /**
     * Tool and armour types match by substring of the enum name, so "AXE" also matches every
     * pickaxe name.
     */
    private boolean isCraftable(Material material) {
        return material == Material.DIAMOND_BLOCK ||
                material == Material.NETHERITE_INGOT ||
                material == Material.IRON_BLOCK ||
                material == Material.GOLD_BLOCK ||
                material == Material.EMERALD_BLOCK ||
                material.name().contains("SWORD") ||
                material.name().contains("PICKAXE") ||
                material.name().contains("AXE") ||
                material.name().contains("SHOVEL") ||
                material.name().contains("HOE") ||
                material.name().contains("HELMET") ||
                material.name().contains("CHESTPLATE") ||
                material.name().contains("LEGGINGS") ||
                material.name().contains("BOOTS");
    }

    private boolean isMobDrop(Material material) {
        return material == Material.ENDER_PEARL ||
                material == Material.BLAZE_ROD ||
                material == Material.GHAST_TEAR ||
                material == Material.MAGMA_CREAM ||
                material == Material.SLIME_BALL ||
                material == Material.SPIDER_EYE ||
                material == Material.STRING ||
                material == Material.GUNPOWDER ||
                material == Material.BONE ||
                material == Material.ROTTEN_FLESH ||
                material == Material.WITHER_SKELETON_SKULL ||
                material == Material.SKELETON_SKULL ||
                material == Material.ZOMBIE_HEAD ||
                material == Material.CREEPER_HEAD ||
                material == Material.DRAGON_HEAD ||
                material == Material.SHULKER_SHELL;
    }

    /**
     * Caps in items per second compared against getMiningRate; materials not listed get 5.0.
     */
    private double getMaxMiningRate(Material material) {
        if (material == Material.DIAMOND) return 0.5;
        if (material == Material.ANCIENT_DEBRIS) return 0.1;
        if (material == Material.EMERALD) return 0.3;
        if (material == Material.GOLD_INGOT) return 2.0;
        if (material == Material.IRON_INGOT) return 3.0;
        return 5.0;
    }

    /**
     * Removes entries strictly older than maxAge milliseconds from the broken-block and
     * item-source maps only; mining stats and creator sets are kept.
     */
    public void cleanupOldData(long maxAge) {
        long currentTime = System.currentTimeMillis();

        recentlyBrokenBlocks.entrySet().removeIf(entry ->
                (currentTime - entry.getValue()) > maxAge);

        itemSources.entrySet().removeIf(entry ->
                (currentTime - entry.getValue().getTimestamp()) > maxAge);
    }
}
