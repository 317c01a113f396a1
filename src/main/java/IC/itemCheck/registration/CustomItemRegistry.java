/*
 * Keeps a lookup of registered custom items and matches item stacks against it. Each item is
 * stored by its random ID and also listed under its material and its source, so lookups only scan
 * items of the same material. registerItem and unregisterItem keep all three maps in step.
 * findMatchingItem bumps the detection count that the stats methods read. A separate set of plugin
 * names, seeded with defaults and grown by autoDiscoverPluginItems, and a set of suggestion
 * strings filled by suggestItem live alongside the registry.
 */
package IC.itemCheck.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * Registry for custom items
 */
public class CustomItemRegistry {
    
    /**
     * Keyed by the UUID string each RegisteredItem makes for itself, so registering the same stack
     * twice yields two separate entries.
     */
    private final Map<String, RegisteredItem> registeredItems;
    /**
     * Secondary index; a material key is dropped once its list empties, so a present key always
     * has at least one item.
     */
    private final Map<Material, List<RegisteredItem>> materialIndex;
    /**
     * Keyed by the source string given at registration, so source must be non-null because
     * ConcurrentHashMap rejects null keys.
     */
    private final Map<String, List<RegisteredItem>> pluginIndex;
    private final Set<String> whitelistedPlugins;
    private final Set<String> suggestedItems;
    
    public CustomItemRegistry() {
        this.registeredItems = new ConcurrentHashMap<>();
        this.materialIndex = new ConcurrentHashMap<>();
        this.pluginIndex = new ConcurrentHashMap<>();
        this.whitelistedPlugins = new HashSet<>();
        this.suggestedItems = new HashSet<>();
        
        // Initialize default whitelisted plugins
        initializeWhitelistedPlugins();
    }
    
    /**
     * Initialize default whitelisted plugins
     */
    private void initializeWhitelistedPlugins() {
        whitelistedPlugins.add("MMOItems");
        whitelistedPlugins.add("ItemsAdder");
        whitelistedPlugins.add("Oraxen");
        whitelistedPlugins.add("ExecutableItems");
        whitelistedPlugins.add("MythicMobs");
        whitelistedPlugins.add("CustomItems");
    }
    
    /**
     * Register a custom item
     */
    public RegisteredItem registerItem(ItemStack itemStack, String source) {
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return null;
        }
        
        // The new item takes its signature snapshot here, so later changes to itemStack do not
        // alter what it matches.
        RegisteredItem registeredItem = new RegisteredItem(itemStack, source);
        String itemId = registeredItem.getItemId();
        
        registeredItems.put(itemId, registeredItem);
        
        // Index by material
        materialIndex.computeIfAbsent(registeredItem.getMaterial(), k -> new ArrayList<>())
                .add(registeredItem);
        
        // Index by plugin
        pluginIndex.computeIfAbsent(source, k -> new ArrayList<>())
                .add(registeredItem);
        
        return registeredItem;
    }
    
    /**
     * Unregister a custom item
     */
    public boolean unregisterItem(String itemId) {
        // Removing from the primary map first means a second call with the same ID returns false
        // without touching the indexes.
        RegisteredItem item = registeredItems.remove(itemId);
        if (item == null) {
            return false;
        }
        
        // Remove from material index
        List<RegisteredItem> materialItems = materialIndex.get(item.getMaterial());
        if (materialItems != null) {
            // RegisteredItem does not override equals, so this removes by identity, which is the
            // same object held in the primary map.
            materialItems.remove(item);
            if (materialItems.isEmpty()) {
                materialIndex.remove(item.getMaterial());
            }
        }
        
        // Remove from plugin index
        List<RegisteredItem> pluginItems = pluginIndex.get(item.getPluginSource());
        if (pluginItems != null) {
            pluginItems.remove(item);
            if (pluginItems.isEmpty()) {
                pluginIndex.remove(item.getPluginSource());
            }
        }
        
        return true;
    }
    
    /**
     * Find matching registered item
     */
    public RegisteredItem findMatchingItem(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return null;
        }
        
        // Only items with the stack's exact material are candidates; a stack of an unregistered
        // material returns null without any scan.
        List<RegisteredItem> candidates = materialIndex.get(itemStack.getType());
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        
        // Try strict matching first
        for (RegisteredItem registered : candidates) {
            if (registered.matches(itemStack, false)) {
                // Only the returned item is counted, and a stack with no match counts nothing.
                registered.incrementDetectionCount();
                return registered;
            }
        }
        
        // Try flexible matching
        for (RegisteredItem registered : candidates) {
            if (registered.matches(itemStack, true)) {
                registered.incrementDetectionCount();
                return registered;
            }
        }
        
        return null;
    }
    
    /**
     * Get all registered items
     */
    public List<RegisteredItem> getAllRegisteredItems() {
        return new ArrayList<>(registeredItems.values());
    }
    
    /**
     * Get items by material
     */
    public List<RegisteredItem> getItemsByMaterial(Material material) {
        // Returns the index's own list rather than a copy, and an immutable empty list when the
        // material has none.
        return materialIndex.getOrDefault(material, Collections.emptyList());
    }
    
    /**
     * Get items by plugin source
     */
    public List<RegisteredItem> getItemsByPlugin(String pluginName) {
        return pluginIndex.getOrDefault(pluginName, Collections.emptyList());
    }
    
    /**
     * Auto-discover plugin items
     */
    public void autoDiscoverPluginItems() {
        // Whitelist enabled plugins whose names suggest custom items
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            // Only enabled plugins are checked, and the plugin named "ItemCheck" is left out.
            if (plugin != null && plugin.isEnabled() && !plugin.getName().equals("ItemCheck")) {
                String pluginName = plugin.getName();
                
                // Look for plugins that might have custom items
                if (pluginName.toLowerCase().contains("item") || 
                    pluginName.toLowerCase().contains("custom") ||
                    pluginName.toLowerCase().contains("rpg") ||
                    pluginName.toLowerCase().contains("magic") ||
                    pluginName.toLowerCase().contains("slimefun") ||
                    pluginName.toLowerCase().contains("mmo")) {
                    
                    if (!whitelistedPlugins.contains(pluginName)) {
                        whitelistedPlugins.add(pluginName);
                    }
                }
            }
        }
    }
    
    /**
     * Add item suggestion
     */
    public void suggestItem(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return;
        }
        
        // Don't suggest items without metadata
        if (!itemStack.hasItemMeta()) {
            return;
        }
        
        ItemMeta meta = itemStack.getItemMeta();
        
        // Don't suggest plugin GUI items
        if (meta.hasDisplayName()) {
            String displayName = meta.getDisplayName();
            // Any name holding a section sign returns here, so names recorded below never carry
            // color codes.
            if (displayName.contains("§") || // Chat color codes typically indicate plugin GUI items
                displayName.contains("GUI") ||
                displayName.contains("Menu") ||
                displayName.contains("Dashboard") ||
                displayName.contains("Back") ||
                displayName.contains("Close") ||
                displayName.contains("Next") ||
                displayName.contains("Previous") ||
                displayName.contains("Refresh") ||
                displayName.contains("Settings")) {
                return;
            }
        }
        
        // Check if item already registered
        if (getItemsByMaterial(itemStack.getType()).stream().anyMatch(registered -> registered.matches(itemStack, true))) {
            return;
        }
        
        // Only suggest items that look like custom items
        boolean isCustom = false;
        if (meta.hasDisplayName() || 
            meta.hasLore() || 
            meta.hasCustomModelData() ||
            !meta.getEnchants().isEmpty() ||
            meta.hasAttributeModifiers() ||
            !meta.getItemFlags().isEmpty()) {
            isCustom = true;
        }
        
        if (isCustom) {
            // The key has the form MATERIAL:name, or MATERIAL:custom when there is no display
            // name. The set makes repeats collapse, so many unnamed enchanted diamond swords give
            // one "DIAMOND_SWORD:custom".
            String suggestion = itemStack.getType().name() + ":" + 
                              (meta.hasDisplayName() ? meta.getDisplayName() : "custom");
            suggestedItems.add(suggestion);
        }
    }
    
    /**
     * Get suggested items
     */
    public Set<String> getSuggestedItems() {
        return new HashSet<>(suggestedItems);
    }
    
    /**
     * Clear suggestion list
     */
    public void clearSuggestions() {
        suggestedItems.clear();
    }
    
    /**
     * Add to whitelist
     */
    public void addWhitelistedPlugin(String pluginName) {
        whitelistedPlugins.add(pluginName);
    }
    
    /**
     * Check if plugin is whitelisted
     */
    public boolean isPluginWhitelisted(String pluginName) {
        return whitelistedPlugins.contains(pluginName);
    }
    
    /**
     * Get registered item by ID
     */
    public RegisteredItem getRegisteredItem(String itemId) {
        return registeredItems.get(itemId);
    }
    
    /**
     * Get total registered items count
     */
    public int getTotalRegisteredItems() {
        return registeredItems.size();
    }
    
    /**
     * Get detection statistics
     */
    public Map<String, Integer> getDetectionStats() {
        Map<String, Integer> stats = new HashMap<>();
        
        for (RegisteredItem item : registeredItems.values()) {
            // Counts are summed per display name, so two registered items both named "Ruby" with
            // counts 3 and 2 give "Ruby" = 5. Unnamed items group under their material name.
            stats.merge(item.getDisplayName(), item.getDetectionCount(), Integer::sum);
        }
        
        return stats;
    }
    
    /**
     * Get most detected items
     */
    public List<RegisteredItem> getMostDetectedItems(int limit) {
        return registeredItems.values().stream()
                .sorted((a, b) -> Integer.compare(b.getDetectionCount(), a.getDetectionCount()))
                .limit(limit)
                .collect(Collectors.toList());
    }
}
