/*
 * Keeps a list of string IDs on each stackable item in step with its amount, so each unit in a
 * stack can be told apart. The split and merge handlers move IDs between two stacks by position:
 * the leading IDs go to the new or target stack and the rest go with the other. Inspection methods
 * count or report duplicate IDs, and the scan and repair methods pad, trim or regenerate lists.
 * Reading, writing and the stackable test all go through the plugin's item ID manager and its
 * stacked item manager.
 */
package IC.itemCheck.utils;

import IC.itemCheck.ItemCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StackUtils {

    /**
     * Source of the ID manager, the debug flag and the logger; every method reaches them through
     * this reference.
     */
    private final ItemCheck plugin;

    public StackUtils(ItemCheck plugin) {
        this.plugin = plugin;
    }

    /**
     * Needs at least as many IDs as originalStack's amount, otherwise it returns without changes.
     * Example: an original of 10 with IDs a..j and a new stack of 4 gives the new stack a,b,c,d
     * and rewrites the original with e..j. The player argument is not read.
     */
    public void handleStackSplit(ItemStack originalStack, ItemStack newStack, Player player) {
        if (originalStack == null || newStack == null) return;

        if (!plugin.getItemIDManager().isStackable(originalStack)) return;

        List<String> originalIds = plugin.getItemIDManager().getStackedIds(originalStack);

        // A missing or empty list gets one chance to be generated by the ID manager, then it is
        // read again.
        if (originalIds == null || originalIds.isEmpty()) {
            plugin.getItemIDManager().ensureStackedIds(originalStack);
            originalIds = plugin.getItemIDManager().getStackedIds(originalStack);
        }

        // Returning here keeps a short list from being split into stacks that would lack IDs for
        // some units.
        if (originalIds == null || originalIds.size() < originalStack.getAmount()) {
            return;
        }

        int newAmount = newStack.getAmount();
        List<String> newStackIds = new ArrayList<>();

        for (int i = 0; i < newAmount && i < originalIds.size(); i++) {
            newStackIds.add(originalIds.get(i));
        }

        plugin.getItemIDManager().getStackedItemManager().setIndividualIds(newStack, newStackIds);

        List<String> remainingIds = new ArrayList<>();
        for (int i = newAmount; i < originalIds.size(); i++) {
            remainingIds.add(originalIds.get(i));
        }

        // If the new stack took every ID, the original's stored list is left as it was instead of
        // being emptied.
        if (!remainingIds.isEmpty()) {
            plugin.getItemIDManager().getStackedItemManager().setIndividualIds(originalStack, remainingIds);
        }

        if (plugin.isDebugMode()) {
            plugin.getLogger().info("[Debug] Stack split: Original=" + remainingIds.size() + " New=" + newStackIds.size());
        }
    }

    /**
     * Target IDs stay first and source IDs are appended after them. A stack with no IDs first gets
     * one fresh random UUID per unit, and those are written only as part of the merged result.
     * Only the target is tested for stackability, and the player argument is not read.
     */
    public void handleStackMerge(ItemStack targetStack, ItemStack sourceStack, Player player) {
        if (targetStack == null || sourceStack == null) return;

        if (!plugin.getItemIDManager().isStackable(targetStack)) return;

        List<String> targetIds = plugin.getItemIDManager().getStackedIds(targetStack);
        List<String> sourceIds = plugin.getItemIDManager().getStackedIds(sourceStack);

        if (targetIds == null) targetIds = new ArrayList<>();
        if (sourceIds == null) sourceIds = new ArrayList<>();

        if (targetIds.isEmpty()) {
            for (int i = 0; i < targetStack.getAmount(); i++) {
                targetIds.add(java.util.UUID.randomUUID().toString());
            }
        }

        if (sourceIds.isEmpty()) {
            for (int i = 0; i < sourceStack.getAmount(); i++) {
                sourceIds.add(java.util.UUID.randomUUID().toString());
            }
        }

        int maxStack = targetStack.getMaxStackSize();
        int totalAmount = targetStack.getAmount() + sourceStack.getAmount();

        // When everything fits, the whole source list is appended to the target; the source
        // stack's stored IDs are not changed in this branch.
        if (totalAmount <= maxStack) {
            targetIds.addAll(sourceIds);
            plugin.getItemIDManager().getStackedItemManager().setIndividualIds(targetStack, targetIds);

            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[Debug] Full stack merge: Total IDs=" + targetIds.size());
            }
        } else {
            // canAdd is the target's free room: with max 64, target 60 and source 10, canAdd is 4,
            // so four source IDs join the target (64 IDs) and the other six are rewritten onto the
            // source.
            int canAdd = maxStack - targetStack.getAmount();
            for (int i = 0; i < canAdd && i < sourceIds.size(); i++) {
                targetIds.add(sourceIds.get(i));
            }
            plugin.getItemIDManager().getStackedItemManager().setIndividualIds(targetStack, targetIds);

            List<String> remainingSourceIds = new ArrayList<>();
            for (int i = canAdd; i < sourceIds.size(); i++) {
                remainingSourceIds.add(sourceIds.get(i));
            }

            // When the source gave up all of its IDs, its stored list is left untouched.
            if (!remainingSourceIds.isEmpty()) {
                plugin.getItemIDManager().getStackedItemManager().setIndividualIds(sourceStack, remainingSourceIds);
            }

            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[Debug] Partial stack merge: Target=" + targetIds.size() + " Remaining=" + remainingSourceIds.size());
            }
        }
    }

    /**
     * A set built from the list is smaller exactly when some ID repeats. Non-stackable items and
     * items with no IDs count as having no duplicates.
     */
    public boolean detectDuplicateIdsInStack(ItemStack item) {
        if (!plugin.getItemIDManager().isStackable(item)) return false;

        List<String> ids = plugin.getItemIDManager().getStackedIds(item);
        if (ids == null || ids.isEmpty()) return false;

        Set<String> uniqueIds = new HashSet<>(ids);

        return uniqueIds.size() != ids.size();
    }

    /**
     * Tallies each ID, then drops entries seen once, so only repeated IDs remain with their
     * counts: [a,b,a,a] gives {a=3}. Non-stackable or ID-less items give an empty map.
     */
    public Map<String, Integer> getDuplicateIdCounts(ItemStack item) {
        Map<String, Integer> counts = new HashMap<>();

        if (!plugin.getItemIDManager().isStackable(item)) return counts;

        List<String> ids = plugin.getItemIDManager().getStackedIds(item);
        if (ids == null || ids.isEmpty()) return counts;

        for (String id : ids) {
            counts.put(id, counts.getOrDefault(id, 0) + 1);
        }

        counts.entrySet().removeIf(entry -> entry.getValue() <= 1);

        return counts;
    }

    /**
     * Checks each non-empty stackable slot in a fixed order: a missing list is generated (counted
     * as fixed, not as an issue), a count that differs from the amount goes to
     * validateStackIntegrity (one issue and one fix), and only a matching count is checked for
     * duplicates, which are counted as issues but not repaired here. Totals are logged only in
     * debug mode.
     */
    public void scanAndFixStackIntegrity(Player player) {
        int fixed = 0;
        int issues = 0;

        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType().isAir()) continue;
            if (!plugin.getItemIDManager().isStackable(item)) continue;

            List<String> ids = plugin.getItemIDManager().getStackedIds(item);

            if (ids == null || ids.isEmpty()) {
                plugin.getItemIDManager().ensureStackedIds(item);
                fixed++;
                continue;
            }

            if (ids.size() != item.getAmount()) {
                issues++;
                plugin.getItemIDManager().validateStackIntegrity(item);
                fixed++;
                continue;
            }

            if (detectDuplicateIdsInStack(item)) {
                issues++;

                if (plugin.isDebugMode()) {
                    plugin.getLogger().warning("[Debug] Duplicate IDs detected in stack for " + player.getName());
                    Map<String, Integer> duplicates = getDuplicateIdCounts(item);
                    for (Map.Entry<String, Integer> entry : duplicates.entrySet()) {
                        plugin.getLogger().warning("[Debug] ID " + entry.getKey() + " appears " + entry.getValue() + " times");
                    }
                }
            }
        }

        if (plugin.isDebugMode() && (fixed > 0 || issues > 0)) {
            plugin.getLogger().info("[Debug] Stack integrity scan for " + player.getName() +
                    ": Issues=" + issues + " Fixed=" + fixed);
        }
    }

    /**
     * Builds a one-line report: amount 3 with IDs [a,a,b] gives "Amount: 3 | IDs: 3 | Unique: 2 |
     * Duplicates: YES".
     */
    public String getStackSummary(ItemStack item) {
        if (!plugin.getItemIDManager().isStackable(item)) {
            return "Non-stackable item";
        }

        List<String> ids = plugin.getItemIDManager().getStackedIds(item);
        if (ids == null || ids.isEmpty()) {
            return "No IDs assigned (Amount: " + item.getAmount() + ")";
        }

        Set<String> uniqueIds = new HashSet<>(ids);
        boolean hasDuplicates = uniqueIds.size() != ids.size();

        return String.format("Amount: %d | IDs: %d | Unique: %d | Duplicates: %s",
                item.getAmount(), ids.size(), uniqueIds.size(), hasDuplicates ? "YES" : "NO");
    }

    /**
     * Concatenates the ID lists of every stackable slot without removing repeats, so an ID stored
     * on two stacks appears twice.
     */
    public List<String> getAllStackIds(Player player) {
        List<String> allIds = new ArrayList<>();

        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType().isAir()) continue;
            if (!plugin.getItemIDManager().isStackable(item)) continue;

            List<String> ids = plugin.getItemIDManager().getStackedIds(item);
            if (ids != null) {
                allIds.addAll(ids);
            }
        }

        return allIds;
    }

    /**
     * Adds one per stored ID for stackable items and one per non-stackable item that has an item
     * ID: a stack of 5 with 5 IDs plus one tagged tool gives 6. Stacks without IDs add nothing.
     */
    public int countTotalTrackedItems(Player player) {
        int total = 0;

        for (ItemStack item : player.getInventory().getContents()) {
            if (item == null || item.getType().isAir()) continue;

            if (plugin.getItemIDManager().isStackable(item)) {
                List<String> ids = plugin.getItemIDManager().getStackedIds(item);
                if (ids != null) {
                    total += ids.size();
                }
            } else {
                String id = plugin.getItemIDManager().getItemId(item);
                if (id != null) {
                    total++;
                }
            }
        }

        return total;
    }

    /**
     * Repairs in two passes: the list is first padded with new random UUIDs or cut to the stack
     * amount, keeping existing IDs at the front; then, if any ID still repeats, the whole list is
     * replaced with fresh UUIDs. Example: amount 3 with [a,a] is padded to [a,a,x], which still
     * repeats, so all three are regenerated.
     */
    public void repairStack(ItemStack item) {
        if (!plugin.getItemIDManager().isStackable(item)) return;

        List<String> ids = plugin.getItemIDManager().getStackedIds(item);
        int amount = item.getAmount();

        if (ids == null || ids.isEmpty()) {
            plugin.getItemIDManager().ensureStackedIds(item);
            return;
        }

        if (ids.size() != amount) {
            List<String> repairedIds = new ArrayList<>();

            if (ids.size() < amount) {
                repairedIds.addAll(ids);

                for (int i = ids.size(); i < amount; i++) {
                    repairedIds.add(java.util.UUID.randomUUID().toString());
                }
            } else {
                for (int i = 0; i < amount; i++) {
                    repairedIds.add(ids.get(i));
                }
            }

            plugin.getItemIDManager().getStackedItemManager().setIndividualIds(item, repairedIds);

            if (plugin.isDebugMode()) {
                plugin.getLogger().info("[Debug] Repaired stack: Old size=" + ids.size() + " New size=" + repairedIds.size());
            }
            // Reassigning ids lets the duplicate check below inspect the list just written rather
            // than the old one.
            ids = repairedIds;
        }

        Set<String> uniqueIds = new HashSet<>(ids);
        if (uniqueIds.size() != ids.size()) {
            List<String> newIds = new ArrayList<>();
            for (int i = 0; i < amount; i++) {
                newIds.add(java.util.UUID.randomUUID().toString());
            }

            plugin.getItemIDManager().getStackedItemManager().setIndividualIds(item, newIds);

            if (plugin.isDebugMode()) {
                plugin.getLogger().warning("[Debug] Stack had duplicate IDs - regenerated all IDs");
            }
        }
    }
}
