package IC.itemCheck.core;

import com.google.common.hash.BloomFilter;
import com.google.common.hash.Funnels;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Records which player inventories each item ID has been seen in. An ID counts as duplicated once
 * it appears in more than one. All state is held in memory.
 */
public class ItemTracker {
    private final Map<String, ItemFingerprint> trackedItems = new ConcurrentHashMap<>();
    private final Map<UUID, Set<String>> playerItems = new ConcurrentHashMap<>();
    private final Map<String, List<UUID>> itemLocations = new ConcurrentHashMap<>();
    private final Map<String, Long> itemLastSeen = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> stackIdGroups = new ConcurrentHashMap<>(); // Track stack ID groups
    private final BloomFilter<String> itemIdFilter;
    private final long timeWindowMillis;
    private final Set<String> valuableItems = new HashSet<>();

    public ItemTracker(long timeWindowHours, int expectedInsertions) {
        // timeWindowHours is a long, so the product is computed in long. For example, 24 hours
        // gives 86,400,000 ms.
        this.timeWindowMillis = timeWindowHours * 60 * 60 * 1000;
        // The filter gives only a quick negative: mightContain false means the ID was never put.
        // Entries can't be removed, so expired or removed IDs still pass it, and the maps decide.
        this.itemIdFilter = BloomFilter.create(
            Funnels.stringFunnel(StandardCharsets.UTF_8),
            expectedInsertions,
            0.01 // 1% false positive rate
        );
    }

    /**
     * Returns null for null, air or GUI-looking stacks. player must not be null.
     */
    public ItemFingerprint trackItem(ItemStack itemStack, Player player, String existingId) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return null;
        }

        // Skip GUI items
        if (isGUIItem(itemStack)) {
            return null;
        }

        // Use existing ID if provided, otherwise create new one
        String id = existingId;
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
        }
        
        // Check if we already have this item
        ItemFingerprint fingerprint = trackedItems.get(id);
        // When the ID is already tracked, the stored fingerprint is kept and itemStack is ignored.
        // Only the last-seen time and ownership are updated.
        if (fingerprint == null) {
            // New item, create fingerprint with the ID
            fingerprint = new ItemFingerprint(itemStack, "TRACKED", id);
            trackedItems.put(id, fingerprint);
        }

        itemIdFilter.put(id);
        itemLastSeen.put(id, System.currentTimeMillis());
        
        // Track player ownership
        Set<String> items = playerItems.computeIfAbsent(player.getUniqueId(), k -> new HashSet<>());
        items.add(id);
        
        // Each player UUID is stored once per item, so the list size is the number of distinct
        // players holding the ID.
        List<UUID> locations = itemLocations.computeIfAbsent(id, k -> new ArrayList<>());
        if (!locations.contains(player.getUniqueId())) {
            locations.add(player.getUniqueId());
        }

        return fingerprint;
    }
    
    public ItemFingerprint trackItem(ItemStack itemStack, Player player) {
        return trackItem(itemStack, player, null);
    }

    public boolean isDuplicate(String itemId) {
        if (!itemIdFilter.mightContain(itemId)) {
            return false;
        }
        
        // Check if item exists in multiple locations
        List<UUID> locations = itemLocations.get(itemId);
        // The same ID held by two different players counts as a duplicate.
        if (locations != null && locations.size() > 1) {
            return true;
        }
        
        // For stack items, check if any item in the stack group is duplicated
        for (Set<String> group : stackIdGroups.values()) {
            if (group.contains(itemId)) {
                // Check if any item in this stack group exists in multiple locations
                if (hasMultipleLocations(group)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Counts distinct players across all IDs of a group. One player holding the whole group gives
     * 1, which is not a duplicate.
     */
    private boolean hasMultipleLocations(Set<String> idGroup) {
        // Collect all unique player locations for this group
        Set<UUID> allLocations = new HashSet<>();
        
        for (String id : idGroup) {
            List<UUID> locs = itemLocations.get(id);
            if (locs != null) {
                allLocations.addAll(locs);
            }
        }
        
        // If items exist in multiple different player inventories, it's a duplication
        return allLocations.size() > 1;
    }
    
    public void trackStackGroup(List<String> stackIds, ItemStack item) {
        if (stackIds == null || stackIds.isEmpty()) return;
        
        // Use the first ID as the group identifier
        String primaryId = stackIds.get(0);
        // The group is keyed by the first ID. A later call with a different first ID starts a
        // separate group, even when the IDs overlap.
        Set<String> group = stackIdGroups.computeIfAbsent(primaryId, k -> new HashSet<>());
        group.addAll(stackIds);
        
        // Add all IDs to bloom filter and tracking
        for (String id : stackIds) {
            itemIdFilter.put(id);
            itemLastSeen.put(id, System.currentTimeMillis());
        }
    }
    
    public Set<String> getStackGroup(String itemId) {
        // Check if this ID is part of any group
        for (Map.Entry<String, Set<String>> entry : stackIdGroups.entrySet()) {
            if (entry.getValue().contains(itemId)) {
                return new HashSet<>(entry.getValue());
            }
        }
        return Collections.emptySet();
    }
    
    public boolean isPartOfStack(String itemId) {
        for (Set<String> group : stackIdGroups.values()) {
            if (group.contains(itemId)) {
                return true;
            }
        }
        return false;
    }

    public List<UUID> getItemLocations(String itemId) {
        // For tracked IDs this returns the stored list itself, not a copy.
        return itemLocations.getOrDefault(itemId, Collections.emptyList());
    }

    public Set<String> getPlayerItems(UUID playerUuid) {
        return playerItems.getOrDefault(playerUuid, Collections.emptySet());
    }

    public void removePlayerItem(UUID playerUuid, String itemId) {
        Set<String> items = playerItems.get(playerUuid);
        if (items != null) {
            items.remove(itemId);
        }
        
        List<UUID> locations = itemLocations.get(itemId);
        if (locations != null) {
            locations.remove(playerUuid);
            // An ID is forgotten entirely only once its last holder is gone. The player's own set
            // stays in playerItems even when it becomes empty.
            if (locations.isEmpty()) {
                trackedItems.remove(itemId);
                itemLocations.remove(itemId);
                itemLastSeen.remove(itemId);
                stackIdGroups.values().forEach(group -> group.remove(itemId));
                stackIdGroups.entrySet().removeIf(e -> e.getValue().isEmpty());
            }
        }
    }

    public void cleanupExpiredItems() {
        long currentTime = System.currentTimeMillis();
        // Expiry counts from the last trackItem or trackStackGroup call for the ID. Returning true
        // here is what drops the ID from itemLastSeen itself.
        itemLastSeen.entrySet().removeIf(entry -> {
            if (currentTime - entry.getValue() > timeWindowMillis) {
                String itemId = entry.getKey();
                trackedItems.remove(itemId);
                itemLocations.remove(itemId);
                playerItems.values().forEach(items -> items.remove(itemId));
                // Clean up stack groups
                for (Set<String> group : stackIdGroups.values()) {
                    group.remove(itemId);
                }
                // Groups emptied by this removal are deleted, so later scans don't walk empty
                // sets.
                stackIdGroups.entrySet().removeIf(e -> e.getValue().isEmpty());
                return true;
            }
            return false;
        });
    }

    public void addValuableItem(String material) {
        valuableItems.add(material.toUpperCase());
    }

    public boolean isValuableItem(String material) {
        // An empty set means every material counts as valuable. Names compare case-insensitively
        // because both insert and lookup upper-case them.
        return valuableItems.isEmpty() || valuableItems.contains(material.toUpperCase());
    }

    public ItemFingerprint getFingerprint(String itemId) {
        return trackedItems.get(itemId);
    }

    public Map<String, ItemFingerprint> getAllTrackedItems() {
        return new HashMap<>(trackedItems);
    }

    public void clearPlayerItems(UUID playerUuid) {
        // As in removePlayerItem, an ID is forgotten entirely only when no other player still
        // holds it.
        Set<String> items = playerItems.remove(playerUuid);
        if (items != null) {
            for (String itemId : items) {
                List<UUID> locations = itemLocations.get(itemId);
                if (locations != null) {
                    locations.remove(playerUuid);
                    if (locations.isEmpty()) {
                        trackedItems.remove(itemId);
                        itemLocations.remove(itemId);
                        itemLastSeen.remove(itemId);
                        stackIdGroups.values().forEach(group -> group.remove(itemId));
                        stackIdGroups.entrySet().removeIf(e -> e.getValue().isEmpty());
                    }
                }
            }
        }
    }

    public Set<UUID> getTrackedPlayers() {
        return new HashSet<>(playerItems.keySet());
    }

    public Set<String> getValuableItems() {
        return new HashSet<>(valuableItems);
    }

    public void clearValuableItems() {
        valuableItems.clear();
    }
    
    /**
     * Determines if an item looks like a GUI item (button, filler, menu entry).
     */
    private boolean isGUIItem(ItemStack itemStack) {
        if (itemStack == null || !itemStack.hasItemMeta()) {
            return false;
        }
        
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return false;
        }
        
        // Check for custom display names that are typical in GUIs
        if (meta.hasDisplayName()) {
            String displayName = meta.getDisplayName();
            
            // Check for color codes and special formatting typically used in GUIs
            if (displayName.contains("§")) {
                return true; // Most GUI items have colored names
            }
            
            // Check for common GUI item indicators (a menu button also has lore, which a player can't give an item)
            String lowerName = displayName.toLowerCase();
            // The keyword test matches substrings. A name such as "Backpack" contains "back" and
            // matches when the item also has lore.
            if (meta.hasLore() && (lowerName.contains("click") || lowerName.contains("close") || 
                lowerName.contains("back") || lowerName.contains("next") || 
                lowerName.contains("previous") || lowerName.contains("page") ||
                lowerName.contains("menu") || lowerName.contains("gui") ||
                lowerName.contains("settings") || lowerName.contains("option"))) {
                return true;
            }
        }
        
        // Check lore for GUI indicators
        if (meta.hasLore()) {
            List<String> lore = meta.getLore();
            if (lore != null && !lore.isEmpty()) {
                for (String line : lore) {
                    if (line != null) {
                        // Check for colored text (common in GUIs)
                        if (line.contains("§")) {
                            return true;
                        }
                        
                        // Check for common GUI instructions
                        String lowerLine = line.toLowerCase();
                        if (lowerLine.contains("click to") || lowerLine.contains("right click") ||
                            lowerLine.contains("left click") || lowerLine.contains("shift click")) {
                            return true;
                        }
                    }
                }
            }
        }
        
        // Check if item has hide enchants flag (common in GUIs)
        if (meta.hasEnchants() && meta.hasItemFlag(ItemFlag.HIDE_ENCHANTS)) {
            return true;
        }
        
        // Check for specific GUI material types commonly used
        if (itemStack.getType() == Material.BARRIER ||
            itemStack.getType() == Material.STRUCTURE_VOID ||
            itemStack.getType().name().contains("STAINED_GLASS_PANE")) {
            // These materials are often used in GUIs as filler or buttons
            // Only flag if they have custom names/lore
            if (meta.hasDisplayName() || meta.hasLore()) {
                return true;
            }
        }
        
        return false;
    }
}
