/*
 * Reads and writes item identity metadata in each stack's persistent data container under
 * plugin-namespaced keys: an id, a creation time, a creator, a source and a legitimacy flag. Every
 * setter takes the item's meta, writes the container and calls setItemMeta, because changes to the
 * meta reach the stack only when it is set back. copyItemData combines the getters and setters to
 * carry this data to another stack. The stack-related methods first check that the material stacks
 * beyond one, then delegate to a StackedItemManager created with the same plugin.
 */
package IC.itemCheck.utils;

import IC.itemCheck.core.StackedItemManager;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class ItemIDManager {
    private final NamespacedKey itemIdKey;
    private final NamespacedKey creationTimeKey;
    private final NamespacedKey creatorKey;
    private final NamespacedKey sourceKey;
    private final NamespacedKey legitimateKey;
    private final StackedItemManager stackedItemManager;

    public ItemIDManager(Plugin plugin) {
        // Key names are namespaced by the plugin, so renaming any of them would leave values
        // already stored on items unreadable through these keys.
        this.itemIdKey = new NamespacedKey(plugin, "antidupe_id");
        this.creationTimeKey = new NamespacedKey(plugin, "creation_time");
        this.creatorKey = new NamespacedKey(plugin, "creator_uuid");
        this.sourceKey = new NamespacedKey(plugin, "item_source");
        this.legitimateKey = new NamespacedKey(plugin, "legitimate");
        this.stackedItemManager = new StackedItemManager(plugin);
    }

    public String getOrCreateItemId(ItemStack item) {
        // Without meta no id can be stored, so a random id is returned without being written, and
        // repeated calls on such an item return different ids.
        if (item == null || item.getItemMeta() == null) return UUID.randomUUID().toString();

        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        // An existing id is returned unchanged, so only the first call on an item stamps the id,
        // the creation time and a legitimate flag of 1.
        if (container.has(itemIdKey, PersistentDataType.STRING)) {
            return container.get(itemIdKey, PersistentDataType.STRING);
        }

        String newId = UUID.randomUUID().toString();
        container.set(itemIdKey, PersistentDataType.STRING, newId);
        container.set(creationTimeKey, PersistentDataType.LONG, System.currentTimeMillis());
        container.set(legitimateKey, PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);

        return newId;
    }

    public String getItemId(ItemStack item) {
        // Unlike getOrCreateItemId, this never writes anything; null means the item has no meta or
        // no stored id.
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        if (container.has(itemIdKey, PersistentDataType.STRING)) {
            return container.get(itemIdKey, PersistentDataType.STRING);
        }
        return null;
    }

    public void setItemId(ItemStack item, String id) {
        if (item == null || id == null) return;

        // An item without meta gets a fresh one from the item factory, so the id can still be
        // written; the null check covers materials for which no meta is available.
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : Bukkit.getItemFactory().getItemMeta(item.getType());
        if (meta == null) return;

        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(itemIdKey, PersistentDataType.STRING, id);

        // An existing creation time is kept, so reassigning an id preserves the item's original
        // timestamp.
        if (!container.has(creationTimeKey, PersistentDataType.LONG)) {
            container.set(creationTimeKey, PersistentDataType.LONG, System.currentTimeMillis());
        }
        item.setItemMeta(meta);
    }

    public void setItemCreator(ItemStack item, UUID creator) {
        // Unlike setItemId, this setter and the source and legitimacy setters do nothing on an
        // item that has no meta yet.
        if (item == null || creator == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        container.set(creatorKey, PersistentDataType.STRING, creator.toString());
        item.setItemMeta(meta);
    }

    public UUID getItemCreator(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        if (container.has(creatorKey, PersistentDataType.STRING)) {
            String uuidStr = container.get(creatorKey, PersistentDataType.STRING);
            // A stored value that is not a valid UUID string is treated as absent.
            try {
                return UUID.fromString(uuidStr);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    public void setItemSource(ItemStack item, String source) {
        if (item == null || source == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        container.set(sourceKey, PersistentDataType.STRING, source);
        item.setItemMeta(meta);
    }

    public String getItemSource(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        if (container.has(sourceKey, PersistentDataType.STRING)) {
            return container.get(sourceKey, PersistentDataType.STRING);
        }
        return null;
    }

    public void setItemLegitimate(ItemStack item, boolean legitimate) {
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        container.set(legitimateKey, PersistentDataType.BYTE, legitimate ? (byte)1 : (byte)0);
        item.setItemMeta(meta);
    }

    public boolean isItemLegitimate(ItemStack item) {
        // Missing meta or a missing flag counts as legitimate; only a stored byte other than 1
        // yields false.
        if (item == null || !item.hasItemMeta()) return true;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        if (container.has(legitimateKey, PersistentDataType.BYTE)) {
            Byte value = container.get(legitimateKey, PersistentDataType.BYTE);
            return value != null && value == 1;
        }
        return true;
    }

    public long getItemCreationTime(ItemStack item) {
        // Returns 0 when no creation time is recorded.
        if (item == null || !item.hasItemMeta()) return 0;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();

        if (container.has(creationTimeKey, PersistentDataType.LONG)) {
            Long time = container.get(creationTimeKey, PersistentDataType.LONG);
            return time != null ? time : 0;
        }
        return 0;
    }

    public boolean hasItemId(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        PersistentDataContainer container = meta.getPersistentDataContainer();
        return container.has(itemIdKey, PersistentDataType.STRING);
    }

    public void copyItemData(ItemStack from, ItemStack to) {
        // Only setItemId can create meta on the target. When the source has no id, a target
        // without meta therefore receives none of the other fields.
        if (from == null || to == null || !from.hasItemMeta()) return;

        String id = getItemId(from);
        if (id != null) setItemId(to, id);

        UUID creator = getItemCreator(from);
        if (creator != null) setItemCreator(to, creator);

        String source = getItemSource(from);
        if (source != null) setItemSource(to, source);

        // The flag is always written when the target has meta, defaulting to true when the source
        // has no flag.
        setItemLegitimate(to, isItemLegitimate(from));
    }

    public String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    public StackedItemManager getStackedItemManager() {
        return stackedItemManager;
    }

    public void ensureStackedIds(ItemStack item) {
        // Null and empty stacks are skipped, and non-stackable items get no individual ids here.
        if (item == null || item.getAmount() == 0) return;

        if (isStackable(item)) {
            stackedItemManager.assignIndividualIds(item);
        }
    }

    public List<String> getStackedIds(ItemStack item) {
        if (item == null || !isStackable(item)) return null;
        return stackedItemManager.getIndividualIds(item);
    }

    /**
     * Stackability depends only on the max stack size, so single-slot items such as tools keep
     * using their one stored id instead of the stacked manager.
     */
    public boolean isStackable(ItemStack item) {
        if (item == null) return false;
        return item.getMaxStackSize() > 1;
    }

    public ItemStack splitStackedItem(ItemStack source, int amount) {
        if (!isStackable(source)) return null;
        return stackedItemManager.splitStack(source, amount);
    }

    public ItemStack mergeStackedItems(ItemStack base, ItemStack toMerge) {
        // If either stack cannot stack, base is returned unchanged and no merge happens.
        if (!isStackable(base) || !isStackable(toMerge)) return base;
        return stackedItemManager.mergeStacks(base, toMerge);
    }

    public void validateStackIntegrity(ItemStack item) {
        if (isStackable(item)) {
            stackedItemManager.validateStackIntegrity(item);
        }
    }

    public boolean hasStackDuplicates(ItemStack item) {
        if (!isStackable(item)) return false;
        return stackedItemManager.hasDuplicateIds(item);
    }

    public String getPrimaryStackId(ItemStack item) {
        // Non-stackable items report their single stored id; stackable ones defer to the stacked
        // manager's primary id.
        if (!isStackable(item)) return getItemId(item);
        return stackedItemManager.getPrimaryId(item);
    }
}
