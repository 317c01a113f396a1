package IC.itemCheck.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * Keeps one ID per item of a stack, stored in the stack's PersistentDataContainer
 */
public class StackedItemManager {

    // IDs are UUIDs, so a comma never appears inside one
    private static final String SEPARATOR = ",";

    private final NamespacedKey stackedIdsKey;

    public StackedItemManager(Plugin plugin) {
        this.stackedIdsKey = new NamespacedKey(plugin, "stacked_ids");
    }

    /**
     * Store the individual IDs on the stack (an empty list removes them)
     */
    public void setIndividualIds(ItemStack item, List<String> ids) {
        if (item == null || ids == null) return;
        if (ids.isEmpty() && !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        if (meta == null) return;

        PersistentDataContainer container = meta.getPersistentDataContainer();
        if (ids.isEmpty()) {
            container.remove(stackedIdsKey);
        } else {
            container.set(stackedIdsKey, PersistentDataType.STRING, String.join(SEPARATOR, ids));
        }
        item.setItemMeta(meta);
    }

    /**
     * Get the individual IDs of the stack (an empty list when none are stored)
     */
    public List<String> getIndividualIds(ItemStack item) {
        List<String> ids = new ArrayList<>();
        if (item == null || !item.hasItemMeta()) return ids;

        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        if (container.has(stackedIdsKey, PersistentDataType.STRING)) {
            String stored = container.get(stackedIdsKey, PersistentDataType.STRING);
            if (stored != null && !stored.isEmpty()) {
                ids.addAll(Arrays.asList(stored.split(SEPARATOR)));
            }
        }
        return ids;
    }

    /**
     * Give every item of the stack an ID, keeping the IDs it already has
     */
    public void assignIndividualIds(ItemStack item) {
        if (item == null || item.getType().isAir()) return;

        List<String> ids = getIndividualIds(item);
        if (ids.size() >= item.getAmount()) return;

        while (ids.size() < item.getAmount()) {
            ids.add(UUID.randomUUID().toString());
        }
        setIndividualIds(item, ids);
    }

    /**
     * Two stacks can merge when they are the same item apart from their individual IDs
     */
    public boolean canMerge(ItemStack first, ItemStack second) {
        if (first == null || second == null) return false;
        if (first.getType() != second.getType()) return false;

        ItemStack firstCopy = first.clone();
        ItemStack secondCopy = second.clone();
        setIndividualIds(firstCopy, new ArrayList<>());
        setIndividualIds(secondCopy, new ArrayList<>());

        return firstCopy.isSimilar(secondCopy);
    }

    /**
     * Take amount items off the source stack; the new stack carries their IDs
     */
    public ItemStack splitStack(ItemStack source, int amount) {
        if (source == null || amount <= 0 || amount >= source.getAmount()) return null;

        assignIndividualIds(source);
        List<String> ids = getIndividualIds(source);

        ItemStack newStack = source.clone();
        newStack.setAmount(amount);
        setIndividualIds(newStack, new ArrayList<>(ids.subList(0, amount)));

        source.setAmount(source.getAmount() - amount);
        setIndividualIds(source, new ArrayList<>(ids.subList(amount, ids.size())));

        return newStack;
    }

    /**
     * Move as many items as fit from toMerge onto base, with their IDs
     */
    public ItemStack mergeStacks(ItemStack base, ItemStack toMerge) {
        if (base == null || toMerge == null || !canMerge(base, toMerge)) return base;

        int space = base.getMaxStackSize() - base.getAmount();
        int moved = Math.min(space, toMerge.getAmount());
        if (moved <= 0) return base;

        assignIndividualIds(base);
        assignIndividualIds(toMerge);
        List<String> baseIds = getIndividualIds(base);
        List<String> mergeIds = getIndividualIds(toMerge);

        baseIds.addAll(mergeIds.subList(0, moved));
        base.setAmount(base.getAmount() + moved);
        setIndividualIds(base, baseIds);

        toMerge.setAmount(toMerge.getAmount() - moved);
        setIndividualIds(toMerge, new ArrayList<>(mergeIds.subList(moved, mergeIds.size())));

        return base;
    }

    /**
     * Make the number of IDs match the stack amount
     */
    public void validateStackIntegrity(ItemStack item) {
        if (item == null || item.getType().isAir()) return;

        List<String> ids = getIndividualIds(item);
        if (ids.size() == item.getAmount()) return;

        if (ids.size() > item.getAmount()) {
            setIndividualIds(item, new ArrayList<>(ids.subList(0, item.getAmount())));
        } else {
            assignIndividualIds(item);
        }
    }

    /**
     * Check if the same ID appears more than once in the stack
     */
    public boolean hasDuplicateIds(ItemStack item) {
        List<String> ids = getIndividualIds(item);
        return new HashSet<>(ids).size() != ids.size();
    }

    /**
     * First ID of the stack, or null when it has none
     */
    public String getPrimaryId(ItemStack item) {
        List<String> ids = getIndividualIds(item);
        return ids.isEmpty() ? null : ids.get(0);
    }
}
