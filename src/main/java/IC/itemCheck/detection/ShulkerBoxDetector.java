/*
 * Inspects shulker box items by reading the inventory stored in the item's block state. It
 * summarises that inventory into a profile with totals, a rough value and a content hash, and also
 * checks nesting depth and stack sizes. analyzeShulkerBox keeps the first profile seen for each
 * hash and flags a later box with the same hash whose item differs. Each analysis refreshes that
 * hash's last-seen time. cleanupOldProfiles uses those times to expire tracked and flagged hashes.
 */
package IC.itemCheck.detection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.ShulkerBox;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;

public class ShulkerBoxDetector {

    // Tracked shulker hashes for duplication detection
    private final Map<String, ShulkerBoxProfile> trackedShulkers = new HashMap<>();
    /**
     * Last analysis time per content hash; the sole expiry clock for trackedShulkers and
     * flaggedShulkers.
     */
    private final Map<String, Long> shulkerLastSeen = new HashMap<>();
    private final Set<String> flaggedShulkers = new HashSet<>();

    /**
     * Shulker box profile for tracking and analysis
     */
    public static class ShulkerBoxProfile {
        private final ItemStack shulkerItem;
        private final long firstSeen;
        private String contentHash;
        private int totalItems;
        private int uniqueItems;
        private int totalValue;
        private boolean duplicate;
        private Map<Material, Integer> itemCounts;

        public ShulkerBoxProfile(ItemStack shulkerItem) {
            // Cloned, so later changes to the caller's stack do not alter the copy that isSimilar
            // compares against.
            this.shulkerItem = shulkerItem.clone();
            this.firstSeen = System.currentTimeMillis();
            this.duplicate = false;
            this.itemCounts = new HashMap<>();
        }

        /**
         * Analyze shulker box contents
         */
        public void analyzeContents(ItemStack[] contents) {
            // Totals are reset first, so a repeat call replaces earlier results rather than adding
            // to them.
            totalItems = 0;
            totalValue = 0;
            itemCounts.clear();

            for (ItemStack item : contents) {
                if (item != null && !item.getType().isAir()) {
                    totalItems += item.getAmount();
                    itemCounts.merge(item.getType(), item.getAmount(), Integer::sum);
                    totalValue += calculateItemValue(item);
                }
            }

            uniqueItems = itemCounts.size();
            contentHash = generateContentHash();
        }

        /**
         * Calculate item value for risk assessment
         */
        private int calculateItemValue(ItemStack item) {
            Material type = item.getType();
            // Value is per item times stack size: 3 diamonds give 300, one elytra 1000, anything
            // unlisted 1 each. A nested shulker counts 50 per box, and its own contents add
            // nothing here.
            int baseValue = 1;

            // Valuable items have higher values
            if (type == Material.DIAMOND) baseValue = 100;
            else if (type == Material.NETHERITE_INGOT) baseValue = 500;
            else if (type == Material.ANCIENT_DEBRIS) baseValue = 400;
            else if (type == Material.ELYTRA) baseValue = 1000;
            else if (type == Material.ENCHANTED_GOLDEN_APPLE) baseValue = 300;
            else if (type == Material.TOTEM_OF_UNDYING) baseValue = 200;
            else if (type == Material.BEACON) baseValue = 800;
            else if (type.name().contains("SHULKER_BOX")) baseValue = 50;

            return baseValue * item.getAmount();
        }

        /**
         * Generate hash of contents for duplication detection
         */
        private String generateContentHash() {
            // Create deterministic string representation
            TreeMap<String, Integer> sorted = new TreeMap<>();
            // Sorting by material name makes the string independent of map order. Only material
            // totals go in, so boxes with the same totals in different slots, or with different
            // names or enchantments, share a hash.
            itemCounts.forEach((mat, count) -> sorted.put(mat.name(), count));

            StringBuilder sb = new StringBuilder();
            sorted.forEach((mat, count) -> sb.append(mat).append(":").append(count).append(";"));

            return Integer.toHexString(sb.toString().hashCode());
        }

        // Getters
        public ItemStack getShulkerItem() { return shulkerItem; }
        public long getFirstSeen() { return firstSeen; }
        public String getContentHash() { return contentHash; }
        public int getTotalItems() { return totalItems; }
        public int getUniqueItems() { return uniqueItems; }
        public int getTotalValue() { return totalValue; }
        public boolean isDuplicate() { return duplicate; }
        public void setDuplicate(boolean duplicate) { this.duplicate = duplicate; }
        /**
         * Returns a copy, so callers cannot change the profile's counts.
         */
        public Map<Material, Integer> getItemCounts() { return new HashMap<>(itemCounts); }
    }

    /**
     * Detect if player is duplicating shulker boxes
     */
    public ShulkerBoxProfile analyzeShulkerBox(ItemStack shulkerItem) {
        // Returns null for non-shulker items and for boxes without a stored block state, before
        // any tracking takes place.
        if (!isShulkerBox(shulkerItem)) {
            return null;
        }

        BlockStateMeta meta = (BlockStateMeta) shulkerItem.getItemMeta();
        if (meta == null || !meta.hasBlockState()) {
            return null;
        }

        ShulkerBox shulker = (ShulkerBox) meta.getBlockState();
        ItemStack[] contents = shulker.getInventory().getContents();

        // Create profile
        ShulkerBoxProfile profile = new ShulkerBoxProfile(shulkerItem);
        profile.analyzeContents(contents);

        String hash = profile.getContentHash();

        // Check if we've seen this shulker before
        if (trackedShulkers.containsKey(hash)) {
            // The first profile for a hash stays the reference; a later box with that hash is
            // compared against it and is never stored itself.
            ShulkerBoxProfile existing = trackedShulkers.get(hash);

            // If another box shows the same contents, it's likely duplication
            if (!existing.getShulkerItem().isSimilar(shulkerItem)) {
                // isSimilar ignores stack size, so the same box seen again unchanged is not
                // flagged; any other difference in type or meta with equal material totals marks
                // both the new profile and the hash.
                profile.setDuplicate(true);
                flaggedShulkers.add(hash);
            }
        } else {
            trackedShulkers.put(hash, profile);
        }

        // Refreshed for new and repeated hashes alike, so a hash analyzed regularly never expires.
        shulkerLastSeen.put(hash, System.currentTimeMillis());

        return profile;
    }

    /**
     * Check for nested shulker box patterns (common dupe method)
     */
    public boolean isNestedShulker(ItemStack item) {
        // Checks one level only: a box counts as nested if any slot directly holds another shulker
        // box.
        if (!isShulkerBox(item)) {
            return false;
        }

        BlockStateMeta meta = (BlockStateMeta) item.getItemMeta();
        if (meta == null || !meta.hasBlockState()) {
            return false;
        }

        ShulkerBox shulker = (ShulkerBox) meta.getBlockState();

        // Check if contents contain a shulker box
        for (ItemStack content : shulker.getInventory().getContents()) {
            if (content != null && isShulkerBox(content)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Count nested levels in shulker (protection against excessive nesting)
     */
    public int countNestedLevels(ItemStack shulkerItem) {
        if (!isShulkerBox(shulkerItem)) {
            return 0;
        }

        BlockStateMeta meta = (BlockStateMeta) shulkerItem.getItemMeta();
        if (meta == null || !meta.hasBlockState()) {
            // A shulker without a stored block state still counts as one level, whereas
            // isNestedShulker and hasOverstackedItems return false for it.
            return 1;
        }

        ShulkerBox shulker = (ShulkerBox) meta.getBlockState();
        int maxDepth = 1;

        for (ItemStack content : shulker.getInventory().getContents()) {
            if (content != null && isShulkerBox(content)) {
                // Depth is one plus the deepest child: a box holding a box holding a box returns
                // 3, and an empty box returns 1.
                maxDepth = Math.max(maxDepth, 1 + countNestedLevels(content));
            }
        }

        return maxDepth;
    }

    /**
     * Check if the shulker contains items stacked beyond their max stack size
     */
    public boolean hasOverstackedItems(ItemStack shulkerItem) {
        if (!isShulkerBox(shulkerItem)) {
            return false;
        }

        BlockStateMeta meta = (BlockStateMeta) shulkerItem.getItemMeta();
        if (meta == null || !meta.hasBlockState()) {
            return false;
        }

        ShulkerBox shulker = (ShulkerBox) meta.getBlockState();

        // Check for items with count > max stack size (exploit indicator)
        for (ItemStack content : shulker.getInventory().getContents()) {
            // Flags a slot whose amount exceeds that item's own maximum, such as 65 of a 64-stack
            // item or 2 of a 1-stack item.
            if (content != null && content.getAmount() > content.getMaxStackSize()) {
                return true; // Overstacked items detected
            }
        }

        return false;
    }

    /**
     * Check if item is a shulker box
     */
    public boolean isShulkerBox(ItemStack item) {
        // Matches on the material name, so every variant whose name contains SHULKER_BOX counts.
        return item != null && item.getType().name().contains("SHULKER_BOX");
    }

    /**
     * Clean up old shulker data (prevent memory leak)
     */
    public void cleanupOldProfiles(long maxAge) {
        long currentTime = System.currentTimeMillis();

        // Age runs from the last analysis of each hash, not the first sighting, and maxAge is in
        // milliseconds like the stored times.
        shulkerLastSeen.entrySet().removeIf(entry ->
            currentTime - entry.getValue() > maxAge
        );

        Set<String> toRemove = new HashSet<>();
        // Hashes are gathered before removal so the key set is not changed while it is being
        // iterated. A hash is flagged only while tracked, so this pass clears flags too.
        for (String hash : trackedShulkers.keySet()) {
            if (!shulkerLastSeen.containsKey(hash)) {
                toRemove.add(hash);
            }
        }

        toRemove.forEach(hash -> {
            trackedShulkers.remove(hash);
            flaggedShulkers.remove(hash);
        });
    }

    /**
     * Get flagged shulkers
     */
    public Set<String> getFlaggedShulkers() {
        return new HashSet<>(flaggedShulkers);
    }
}
