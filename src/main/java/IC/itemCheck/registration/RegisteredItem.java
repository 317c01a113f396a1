/*
 * Records one custom item as its material plus a signature map taken from the stack when it is
 * built. The map holds the display name, lore, model data and enchantment types. matches rebuilds
 * that map for a candidate stack and compares it key by key, skipping any keys in the ignore set.
 * In strict mode each value must be equal, and in flexible mode each part only has to be present.
 * The owning registry bumps the detection counter and timestamp on each match it returns.
 */
package IC.itemCheck.registration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Represents a registered custom item
 */
public class RegisteredItem {
    
    private final String itemId;
    private final Material material;
    private final String displayName;
    private final Map<String, Object> nbtSignature;
    private final Set<String> ignoreKeys;
    private final String pluginSource;
    private final long registrationTime;
    private int detectionCount;
    private long lastDetection;
    
    /**
     * itemStack must be non-null; the ID is a fresh random UUID, so identity never depends on the
     * item's contents.
     */
    public RegisteredItem(ItemStack itemStack, String pluginSource) {
        this.itemId = UUID.randomUUID().toString();
        this.material = itemStack.getType();
        this.pluginSource = pluginSource;
        this.registrationTime = System.currentTimeMillis();
        this.ignoreKeys = new HashSet<>();
        this.detectionCount = 0;
        this.lastDetection = 0L;
        
        // Extract item metadata
        ItemMeta meta = itemStack.getItemMeta();
        // Falls back to the enum name, for example "DIAMOND_SWORD", which is also the key
        // getDetectionStats groups under.
        this.displayName = (meta != null && meta.hasDisplayName()) ? 
                          meta.getDisplayName() : material.name();
        
        // Extract NBT signature
        this.nbtSignature = extractNBTSignature(itemStack);
    }
    
    /**
     * Extract NBT signature from item
     */
    private Map<String, Object> extractNBTSignature(ItemStack itemStack) {
        // Components the stack lacks are left out rather than stored as null, and matches relies
        // on that absence.
        Map<String, Object> signature = new HashMap<>();
        
        // Basic properties
        signature.put("material", itemStack.getType().name());
        
        if (itemStack.hasItemMeta()) {
            ItemMeta meta = itemStack.getItemMeta();
            
            if (meta != null) {
                // Display name
                if (meta.hasDisplayName()) {
                    signature.put("displayName", meta.getDisplayName());
                }
                
                // Lore
                if (meta.hasLore()) {
                    signature.put("lore", meta.getLore());
                }
                
                // Custom model data
                if (meta.hasCustomModelData()) {
                    signature.put("customModelData", meta.getCustomModelData());
                }
                
                // Enchantments (just the types, not levels)
                if (!meta.getEnchants().isEmpty()) {
                    signature.put("enchantTypes", new HashSet<>(meta.getEnchants().keySet()));
                }
            }
        }
        
        return signature;
    }
    
    /**
     * Check if this registered item matches the given item stack
     */
    public boolean matches(ItemStack itemStack, boolean flexibleMatch) {
        if (itemStack == null || itemStack.getType() != material) {
            return false;
        }
        
        // The candidate's signature is rebuilt on every call, so the cost grows with each
        // candidate tried.
        Map<String, Object> itemSignature = extractNBTSignature(itemStack);
        
        // Check each signature component
        for (Map.Entry<String, Object> entry : nbtSignature.entrySet()) {
            String key = entry.getKey();
            
            // Skip ignored keys
            if (ignoreKeys.contains(key)) {
                continue;
            }
            
            Object expectedValue = entry.getValue();
            Object actualValue = itemSignature.get(key);
            
            if (flexibleMatch) {
                // In flexible mode, the component only has to be present
                if (expectedValue != null && actualValue == null) {
                    return false;
                }
            } else {
                // In strict mode, everything must match exactly
                if (!Objects.equals(expectedValue, actualValue)) {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * Add a key to ignore during matching
     */
    public void addIgnoreKey(String key) {
        ignoreKeys.add(key);
    }
    
    /**
     * Remove a key from ignore list
     */
    public void removeIgnoreKey(String key) {
        ignoreKeys.remove(key);
    }
    
    /**
     * Increment detection count
     */
    public void incrementDetectionCount() {
        this.detectionCount++;
        // The timestamp is wall-clock milliseconds, and 0 means the item has never been detected.
        this.lastDetection = System.currentTimeMillis();
    }
    
    // Getters
    public String getItemId() {
        return itemId;
    }
    
    public Material getMaterial() {
        return material;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public Map<String, Object> getNbtSignature() {
        // Returns a shallow copy, so callers cannot add or remove signature keys, but the lore
        // list and enchantment set inside are shared.
        return new HashMap<>(nbtSignature);
    }
    
    public Set<String> getIgnoreKeys() {
        return new HashSet<>(ignoreKeys);
    }
    
    public String getPluginSource() {
        return pluginSource;
    }
    
    public long getRegistrationTime() {
        return registrationTime;
    }
    
    public int getDetectionCount() {
        return detectionCount;
    }
    
    /**
     * Returns the same value as getPluginSource.
     */
    public String getSource() {
        return pluginSource;
    }
    
    public long getLastDetection() {
        return lastDetection;
    }
}
