/*
 * Builds a per-player summary of inventory contents: calculateStats walks every non-empty slot
 * once, asks the plugin's item tracker whether each material is valuable, and asks the item id
 * manager for any stored id. getTopItems, calculateInventoryValue, countValuableItems and
 * countTrackedItems each run a fresh calculateStats pass and read one part of the result, so every
 * call rescans the inventory.
 */
package IC.itemCheck.utils;

import IC.itemCheck.ItemCheck;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InventoryStatistics {
    private final ItemCheck plugin;

    public InventoryStatistics(ItemCheck plugin) {
        this.plugin = plugin;
    }

    /**
     * Mutable result holder filled by calculateStats. itemCounts sums item amounts per material,
     * while stackCounts counts occupied slots per material.
     */
    public static class PlayerInventoryStats {
        public int totalItems = 0;
        public int totalStacks = 0;
        public int valuableItems = 0;
        public int valuableStacks = 0;
        public int trackedItems = 0;
        public int itemsWithIds = 0;
        public int itemsWithoutIds = 0;
        public int uniqueTypes = 0;
        public Map<Material, Integer> itemCounts = new HashMap<>();
        public Map<Material, Integer> stackCounts = new HashMap<>();

        public String getFormattedTotal() {
            return String.format("%d items (%d stacks)", totalItems, totalStacks);
        }

        public String getFormattedValuable() {
            return String.format("%d items (%d stacks)", valuableItems, valuableStacks);
        }

        public String getFormattedTracked() {
            return String.format("%d with IDs, %d without", itemsWithIds, itemsWithoutIds);
        }
    }

    public PlayerInventoryStats calculateStats(Player player) {
        PlayerInventoryStats stats = new PlayerInventoryStats();
        PlayerInventory inventory = player.getInventory();

        // Null and air slots are skipped, so they add to no total and no per-material count.
        for (ItemStack item : inventory.getContents()) {
            if (item == null || item.getType().isAir()) {
                continue;
            }

            stats.totalStacks++;
            stats.totalItems += item.getAmount();

            Material type = item.getType();
            stats.itemCounts.merge(type, item.getAmount(), Integer::sum);
            stats.stackCounts.merge(type, 1, Integer::sum);

            boolean isValuable = plugin.getItemTracker().isValuableItem(type.name());
            if (isValuable) {
                stats.valuableStacks++;
                stats.valuableItems += item.getAmount();
            }

            // An item with an id adds its full amount to itemsWithIds, while trackedItems grows by
            // one per stack whose id appears among the player's tracked items.
            String itemId = plugin.getItemIDManager().getItemId(item);
            if (itemId != null) {
                stats.itemsWithIds += item.getAmount();
                if (plugin.getItemTracker().getPlayerItems(player.getUniqueId()).contains(itemId)) {
                    stats.trackedItems++;
                }
            } else {
                stats.itemsWithoutIds += item.getAmount();
            }
        }

        // Set after the loop to the number of distinct materials seen.
        stats.uniqueTypes = stats.itemCounts.size();
        return stats;
    }

    /**
     * Sorts materials by total amount, largest first, and the LinkedHashMap keeps that order. Ties
     * follow the hash map's iteration order, and limit caps how many materials are returned.
     */
    public Map<Material, Integer> getTopItems(Player player, int limit) {
        PlayerInventoryStats stats = calculateStats(player);
        Map<Material, Integer> topItems = new LinkedHashMap<>();

        stats.itemCounts.entrySet().stream()
                .sorted(Map.Entry.<Material, Integer>comparingByValue().reversed())
                .limit(limit)
                .forEach(entry -> topItems.put(entry.getKey(), entry.getValue()));

        return topItems;
    }

    /**
     * Multiplies each material's total amount by its per-unit value from getItemValue. For
     * example, 3 diamonds and 2 diamond blocks give 3 × 10 + 2 × 90 = 210.
     */
    public double calculateInventoryValue(Player player) {
        PlayerInventoryStats stats = calculateStats(player);
        double value = 0;

        for (Map.Entry<Material, Integer> entry : stats.itemCounts.entrySet()) {
            Material mat = entry.getKey();
            int count = entry.getValue();

            double itemValue = getItemValue(mat);
            value += itemValue * count;
        }

        return value;
    }

    private double getItemValue(Material material) {
        switch (material) {
            case NETHERITE_INGOT:
            case NETHERITE_SCRAP:
                return 100.0;
            case DIAMOND:
                return 10.0;
            case EMERALD:
                return 9.0;
            case GOLD_INGOT:
                return 1.0;
            case IRON_INGOT:
                return 0.11;
            case COAL:
                return 0.01;
            case NETHERITE_BLOCK:
                return 1000.0;
            case DIAMOND_BLOCK:
                return 90.0;
            case EMERALD_BLOCK:
                return 81.0;
            case GOLD_BLOCK:
                return 9.0;
            case IRON_BLOCK:
                return 1.0;
            case COAL_BLOCK:
                return 0.09;
            default:
                // Materials with no exact case fall back to name matching in this order: a name
                // containing NETHERITE gets 50 before the DIAMOND, GOLD and IRON checks are tried.
                // Anything else is worth 0.
                if (material.name().contains("NETHERITE")) return 50.0;
                if (material.name().contains("DIAMOND")) return 5.0;
                if (material.name().contains("GOLD")) return 0.5;
                if (material.name().contains("IRON")) return 0.05;
                return 0.0;
        }
    }

    public int countValuableItems(Player player) {
        PlayerInventoryStats stats = calculateStats(player);
        return stats.valuableItems;
    }

    public int countTrackedItems(Player player) {
        PlayerInventoryStats stats = calculateStats(player);
        return stats.trackedItems;
    }
}
