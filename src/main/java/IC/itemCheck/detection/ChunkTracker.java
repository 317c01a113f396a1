/*
 * Keeps per-chunk tallies of item materials and the players who contributed them, and judges
 * whether a chunk holds more valuable items than expected. trackItemInChunk feeds a ChunkItemData
 * through a ChunkKey. isChunkSuspicious and analyzeChunk then read those tallies, and analyzeChunk
 * also folds in item entities lying in the loaded chunk. Densities divide a count by the
 * 98,304-block volume of a 16 by 16 by 384 column and compare it with a per-material limit.
 * cleanupOldData drops chunks whose data has not been updated within a given age, together with
 * their player sets.
 */
package IC.itemCheck.detection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ChunkTracker {
    /**
     * Tallies per chunk, created on the first tracked item; a chunk with no entry is treated as
     * clean by both checks.
     */
    private final Map<ChunkKey, ChunkItemData> chunkData = new ConcurrentHashMap<>();
    /**
     * UUIDs of players whose items were tracked in each chunk; entries are created alongside
     * chunkData entries and pruned when their chunk leaves chunkData.
     */
    private final Map<ChunkKey, Set<UUID>> chunkPlayers = new ConcurrentHashMap<>();
    /**
     * Only materials listed here are density-checked; any other material counts only toward the
     * pattern, drop-rate and unique-item checks.
     */
    private final Map<Material, Double> materialDensityLimits = new HashMap<>();

    public ChunkTracker() {
        initializeDensityLimits();
    }

    /**
     * With the 98,304-block volume, the smallest count over each limit is: diamond 99, emerald
     * 197, ancient debris 50, netherite ingot, totem and enchanted golden apple 10 each, and
     * elytra 1.
     */
    private void initializeDensityLimits() {
        materialDensityLimits.put(Material.DIAMOND, 0.001);
        materialDensityLimits.put(Material.NETHERITE_INGOT, 0.0001);
        materialDensityLimits.put(Material.ANCIENT_DEBRIS, 0.0005);
        materialDensityLimits.put(Material.EMERALD, 0.002);
        materialDensityLimits.put(Material.ELYTRA, 0.00001);
        materialDensityLimits.put(Material.TOTEM_OF_UNDYING, 0.0001);
        materialDensityLimits.put(Material.ENCHANTED_GOLDEN_APPLE, 0.0001);
    }

    /**
     * Adds the stack's whole amount to the chunk's tally but counts one drop event per call, so a
     * 64-diamond stack adds 64 diamonds and only one event.
     */
    public void trackItemInChunk(ItemStack item, Location location, Player player) {
        ChunkKey key = new ChunkKey(location);
        ChunkItemData data = chunkData.computeIfAbsent(key, k -> new ChunkItemData());

        data.addItem(item.getType(), item.getAmount());
        chunkPlayers.computeIfAbsent(key, k -> new HashSet<>()).add(player.getUniqueId());
    }

    public boolean isChunkSuspicious(Location location) {
        ChunkKey key = new ChunkKey(location);
        ChunkItemData data = chunkData.get(key);

        if (data == null) return false;

        // Iterates a copy of the tallies and returns on the first listed material over its limit.
        for (Map.Entry<Material, Integer> entry : data.getItemCounts().entrySet()) {
            Material material = entry.getKey();
            int count = entry.getValue();

            Double limit = materialDensityLimits.get(material);
            if (limit != null) {
                // Example: 120 diamonds gives 120 / 98,304 ≈ 0.00122, above the 0.001 limit.
                double density = count / (16.0 * 16.0 * 384.0);
                if (density > limit) {
                    return true;
                }
            }
        }

        // Reached only when no listed material exceeds its density limit.
        return data.hasAnomalousPattern();
    }

    /**
     * Builds a full report instead of a single boolean; unlike isChunkSuspicious it needs a loaded
     * Chunk to read its entities, and it changes the stored tallies as a side effect.
     */
    public ChunkAnalysisResult analyzeChunk(Chunk chunk) {
        ChunkKey key = new ChunkKey(chunk);
        ChunkItemData data = chunkData.get(key);
        ChunkAnalysisResult result = new ChunkAnalysisResult();

        result.setChunkKey(key);

        // A chunk that was never tracked is reported safe without scanning its entities.
        if (data == null) {
            result.setSafe(true);
            return result;
        }

        Map<Material, Integer> groundItems = scanGroundItems(chunk);
        // Takes the larger of tracked and on-ground counts per material, e.g. 40 tracked and 70
        // diamonds on the ground become 70; counts only rise, and repeated analysis does not add
        // the same ground items twice.
        data.mergeGroundItems(groundItems);

        for (Map.Entry<Material, Integer> entry : data.getItemCounts().entrySet()) {
            Material material = entry.getKey();
            int count = entry.getValue();
            Double limit = materialDensityLimits.get(material);

            if (limit != null) {
                double density = count / (16.0 * 16.0 * 384.0);
                if (density > limit) {
                    result.addFlag(material, count, density, limit);
                }
            }
        }

        // Events per second since the earliest first-seen time; above 10 sets the flag, e.g. 30
        // events over 2 seconds gives 15.
        if (data.getItemDropRate() > 10.0) {
            result.setHighDropRate(true);
        }

        // More than 50 distinct materials sets this flag; ground items merged above count toward
        // it.
        if (data.getUniqueItems() > 50) {
            result.setTooManyUniqueItems(true);
        }

        result.setSafe(result.getFlags().isEmpty() &&
                !result.isHighDropRate() &&
                !result.isTooManyUniqueItems());

        return result;
    }

    /**
     * Sums stack amounts per material over every item entity currently in the chunk; other entity
     * types are ignored.
     */
    private Map<Material, Integer> scanGroundItems(Chunk chunk) {
        Map<Material, Integer> items = new HashMap<>();

        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof Item) {
                Item itemEntity = (Item) entity;
                ItemStack stack = itemEntity.getItemStack();
                items.merge(stack.getType(), stack.getAmount(), Integer::sum);
            }
        }

        return items;
    }

    /**
     * Returns the stored set itself when present, so changes to it alter the tracker; an unknown
     * chunk gets a new empty set that is not stored.
     */
    public Set<UUID> getChunkPlayers(Location location) {
        ChunkKey key = new ChunkKey(location);
        return chunkPlayers.getOrDefault(key, new HashSet<>());
    }

    /**
     * maxAge is compared with a difference of System.currentTimeMillis values, so it is in
     * milliseconds; an entry goes when its last update is strictly older than maxAge.
     */
    public void cleanupOldData(long maxAge) {
        long currentTime = System.currentTimeMillis();
        chunkData.entrySet().removeIf(entry ->
                currentTime - entry.getValue().getLastUpdate() > maxAge
        );
        // Pruned after chunkData so that a chunk just removed above also loses its players;
        // removing while streaming relies on ConcurrentHashMap's weakly consistent views.
        chunkPlayers.keySet().stream()
                .filter(key -> !chunkData.containsKey(key))
                .forEach(chunkPlayers::remove);
    }

    /**
     * Identifies a chunk by world name and chunk coordinates, so keys built from a Location and
     * from a Chunk compare equal for the same chunk.
     */
    public static class ChunkKey {
        private final int x;
        private final int z;
        private final String world;

        public ChunkKey(Location location) {
            // Shifting right by 4 divides by 16 rounding toward negative infinity: block x 31
            // gives chunk 1, block x -1 gives chunk -1.
            this.x = location.getBlockX() >> 4;
            this.z = location.getBlockZ() >> 4;
            this.world = location.getWorld().getName();
        }

        public ChunkKey(Chunk chunk) {
            this.x = chunk.getX();
            this.z = chunk.getZ();
            this.world = chunk.getWorld().getName();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChunkKey chunkKey = (ChunkKey) o;
            return x == chunkKey.x && z == chunkKey.z && world.equals(chunkKey.world);
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, z, world);
        }

        @Override
        public String toString() {
            return world + ":" + x + "," + z;
        }
    }

    /**
     * lastUpdate is refreshed by addItem and mergeGroundItems, and it alone decides when
     * cleanupOldData discards the chunk.
     */
    public static class ChunkItemData {
        private final Map<Material, Integer> itemCounts = new HashMap<>();
        /**
         * Time each material was first added or merged; later additions never move it, so it
         * drives both the one-minute novelty check and the drop-rate duration.
         */
        private final Map<Material, Long> firstSeen = new HashMap<>();
        private long lastUpdate;
        /**
         * Incremented only by addItem; ground merges leave it unchanged, so scanned items raise
         * counts but not the drop rate.
         */
        private int totalDropEvents = 0;

        public ChunkItemData() {
            lastUpdate = System.currentTimeMillis();
        }

        public void addItem(Material material, int amount) {
            itemCounts.merge(material, amount, Integer::sum);
            firstSeen.putIfAbsent(material, System.currentTimeMillis());
            lastUpdate = System.currentTimeMillis();
            totalDropEvents++;
        }

        public void mergeGroundItems(Map<Material, Integer> groundItems) {
            groundItems.forEach((mat, count) -> {
                itemCounts.merge(mat, count, Math::max);
                firstSeen.putIfAbsent(mat, System.currentTimeMillis());
            });
            lastUpdate = System.currentTimeMillis();
        }

        /**
         * The fixed thresholds apply to tallied totals, which after analyzeChunk can include
         * ground items: 65 diamonds or 17 netherite ingots is enough.
         */
        public boolean hasAnomalousPattern() {
            int diamondCount = itemCounts.getOrDefault(Material.DIAMOND, 0);
            int netheriteCount = itemCounts.getOrDefault(Material.NETHERITE_INGOT, 0);

            if (diamondCount > 64 || netheriteCount > 16) return true;

            // Counts distinct materials first seen within the last 60,000 ms; more than 20 new
            // materials in that minute is anomalous regardless of amounts.
            long timeWindow = System.currentTimeMillis() - 60000;
            int recentItems = 0;
            for (Long time : firstSeen.values()) {
                if (time > timeWindow) recentItems++;
            }

            return recentItems > 20;
        }

        public double getItemDropRate() {
            long duration = System.currentTimeMillis() -
                    firstSeen.values().stream().min(Long::compareTo).orElse(System.currentTimeMillis());
            // The one-second floor avoids dividing by zero when nothing has a first-seen time yet
            // or everything arrived within the last second; the rate then equals the raw event
            // count.
            if (duration < 1000) duration = 1000;
            return (double) totalDropEvents / (duration / 1000.0);
        }

        public Map<Material, Integer> getItemCounts() {
            return new HashMap<>(itemCounts);
        }

        public int getUniqueItems() {
            return itemCounts.size();
        }

        public long getLastUpdate() {
            return lastUpdate;
        }
    }

    /**
     * safe starts false and only analyzeChunk sets it, so a result built elsewhere reads as unsafe
     * until setSafe is called.
     */
    public static class ChunkAnalysisResult {
        private ChunkKey chunkKey;
        private boolean safe;
        private final List<DensityFlag> flags = new ArrayList<>();
        private boolean highDropRate;
        private boolean tooManyUniqueItems;

        public void addFlag(Material material, int count, double density, double limit) {
            flags.add(new DensityFlag(material, count, density, limit));
        }

        public ChunkKey getChunkKey() {
            return chunkKey;
        }

        public void setChunkKey(ChunkKey chunkKey) {
            this.chunkKey = chunkKey;
        }

        public boolean isSafe() {
            return safe;
        }

        public void setSafe(boolean safe) {
            this.safe = safe;
        }

        public List<DensityFlag> getFlags() {
            return new ArrayList<>(flags);
        }

        public boolean isHighDropRate() {
            return highDropRate;
        }

        public void setHighDropRate(boolean highDropRate) {
            this.highDropRate = highDropRate;
        }

        public boolean isTooManyUniqueItems() {
            return tooManyUniqueItems;
        }

        public void setTooManyUniqueItems(boolean tooManyUniqueItems) {
            this.tooManyUniqueItems = tooManyUniqueItems;
        }

        public static class DensityFlag {
            private final Material material;
            private final int count;
            private final double density;
            private final double limit;

            public DensityFlag(Material material, int count, double density, double limit) {
                this.material = material;
                this.count = count;
                this.density = density;
                this.limit = limit;
            }

            public Material getMaterial() {
                return material;
            }

            public int getCount() {
                return count;
            }

            public double getDensity() {
                return density;
            }

            public double getLimit() {
                return limit;
            }

            @Override
            public String toString() {
                return String.format("%s: %d items (density: %.6f, limit: %.6f)",
                        material, count, density, limit);
            }
        }
    }
}
