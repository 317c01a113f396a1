/*
 * Takes a snapshot of a Bukkit item stack. The snapshot holds a clone of the stack, its amount,
 * its creation time, a source label, and an ID that is either supplied or a random UUID. The
 * constructor first reduces the item's meta to a flat map of properties. It then hashes that map,
 * sorted, together with the type, amount and creation time into a SHA-256 hex string. matches
 * builds the same kind of map for another stack and compares the two, ignoring amount and
 * durability.
 */
package IC.itemCheck.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.FireworkMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemFingerprint {
    private final String uniqueId;
    private final String nbtHash;
    private final long firstSeen;
    private final ItemStack itemStack;
    private final int stackSize;
    private final String itemSource;
    private final Map<String, Object> nbtData;

    public ItemFingerprint(ItemStack itemStack) {
        // Uses the source label "UNKNOWN" and lets the three-argument constructor generate a
        // random ID.
        this(itemStack, "UNKNOWN", null);
    }

    public ItemFingerprint(ItemStack itemStack, String source) {
        this(itemStack, source, null);
    }

    public ItemFingerprint(ItemStack itemStack, String source, String existingId) {
        this.itemStack = itemStack.clone();
        this.stackSize = itemStack.getAmount();
        this.firstSeen = System.currentTimeMillis();
        this.itemSource = source;
        // A null or empty existingId gets a fresh random UUID; any other value is kept, so callers
        // can attach a snapshot to an ID they already use.
        this.uniqueId = existingId != null && !existingId.isEmpty() ? existingId : generateUniqueId();
        // Must run before the hash, which copies this.nbtData into a TreeMap; in the other order
        // that copy would get null and throw. firstSeen is likewise set above because the hash
        // includes it.
        this.nbtData = extractNBTData(itemStack);
        this.nbtHash = generateNBTHash(itemStack);
    }

    private String generateUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The map always holds material, amount and durability. Every other key appears only when the
     * meta has that property, so the number of entries varies per item; hasCustomNBT and matches
     * rely on this.
     */
    private Map<String, Object> extractNBTData(ItemStack item) {
        Map<String, Object> data = new HashMap<>();
        
        data.put("material", item.getType().name());
        data.put("amount", item.getAmount());
        data.put("durability", item.getDurability());
        
        // Items without meta stop here with exactly the three base entries.
        if (!item.hasItemMeta()) {
            return data;
        }
        
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return data;
        }
        
        if (meta.hasDisplayName()) {
            data.put("displayName", meta.getDisplayName());
        }
        
        if (meta.hasLore()) {
            data.put("lore", meta.getLore());
        }
        
        if (meta.hasCustomModelData()) {
            data.put("customModelData", meta.getCustomModelData());
        }
        
        if (!meta.getEnchants().isEmpty()) {
            Map<String, Integer> enchants = new HashMap<>();
            for (Map.Entry<Enchantment, Integer> entry : meta.getEnchants().entrySet()) {
                // Enchantments are keyed by name, giving a string-keyed map that the hash can
                // sort.
                enchants.put(entry.getKey().getName(), entry.getValue());
            }
            data.put("enchantments", enchants);
        }
        
        if (meta instanceof SkullMeta skull) {
            if (skull.hasOwner()) {
                // Stores the owning player's UUID string when one resolves, otherwise the raw
                // owner name.
                data.put("skullOwner", skull.getOwningPlayer() != null ? 
                    skull.getOwningPlayer().getUniqueId().toString() : 
                    skull.getOwner());
            }
        }
        
        if (meta instanceof BookMeta book) {
            if (book.hasTitle()) data.put("bookTitle", book.getTitle());
            if (book.hasAuthor()) data.put("bookAuthor", book.getAuthor());
            if (book.hasPages()) data.put("bookPageCount", book.getPageCount());
        }
        
        if (meta instanceof PotionMeta potion) {
            if (potion.hasCustomEffects()) {
                List<String> effects = new ArrayList<>();
                potion.getCustomEffects().forEach(effect -> 
                    effects.add(effect.getType().getName() + ":" + effect.getAmplifier() + ":" + effect.getDuration()));
                data.put("potionEffects", effects);
            }
            if (potion.hasColor()) {
                data.put("potionColor", potion.getColor().asRGB());
            }
        }
        
        if (meta instanceof FireworkMeta firework) {
            // Only the power and the number of effects are stored, so fireworks with different
            // effects but equal counts produce equal maps.
            data.put("fireworkPower", firework.getPower());
            data.put("fireworkEffects", firework.getEffectsSize());
        }
        
        if (meta instanceof BannerMeta banner) {
            // Only the pattern count is recorded, not the patterns themselves.
            data.put("bannerPatterns", banner.numberOfPatterns());
        }
        
        if (meta instanceof BlockStateMeta blockState) {
            if (blockState.hasBlockState()) {
                data.put("hasBlockState", true);
                // Shulker boxes are recognised by a material-name substring; their contents never
                // enter the map, only these flags.
                if (item.getType().name().contains("SHULKER_BOX")) {
                    data.put("shulkerBox", true);
                }
            }
        }
        
        if (meta.isUnbreakable()) {
            data.put("unbreakable", true);
        }
        
        if (meta.hasAttributeModifiers()) {
            data.put("hasAttributes", true);
        }
        
        return data;
    }

    private String generateNBTHash(ItemStack item) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Sorting the keys makes the hashed string independent of HashMap iteration order.
            TreeMap<String, Object> sortedData = new TreeMap<>(nbtData);

            // Type, amount and first-seen time lead the hashed string
            StringBuilder dataBuilder = new StringBuilder();
            dataBuilder.append(item.getType().name());
            dataBuilder.append("|").append(item.getAmount());
            // Because the creation time is hashed, identical items snapshotted in different
            // milliseconds get different hashes, so the hash identifies this snapshot and not the
            // item's content alone.
            dataBuilder.append("|").append(firstSeen);
            
            // Add all NBT data to hash
            for (Map.Entry<String, Object> entry : sortedData.entrySet()) {
                dataBuilder.append("|").append(entry.getKey()).append("=");
                // Nested maps (enchantments) are key-sorted and lists (lore, effects) are sorted
                // copies, so lore line order does not change the hash.
                if (entry.getValue() instanceof Map) {
                    dataBuilder.append(new TreeMap<>((Map<?, ?>) entry.getValue()).toString());
                } else if (entry.getValue() instanceof List) {
                    List<String> sorted = new ArrayList<>((List<String>) entry.getValue());
                    Collections.sort(sorted);
                    dataBuilder.append(sorted.toString());
                } else {
                    dataBuilder.append(entry.getValue().toString());
                }
            }

            byte[] hash = md.digest(dataBuilder.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                // Masking yields 0 to 255; a byte of 0x0A gives "a", padded to "0a", for 64 hex
                // characters in total.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            // Fallback to a random ID if hashing fails
            return UUID.randomUUID().toString();
        }
    }

    public boolean matches(ItemStack other) {
        // Returns false for null or a different material before extracting anything.
        if (other == null || other.getType() != itemStack.getType()) {
            return false;
        }

        Map<String, Object> otherData = extractNBTData(other);
        
        // Quick size check first
        if (nbtData.size() != otherData.size()) {
            // amount and durability are present in both maps, so a size difference means a
            // different set of optional properties.
            return false;
        }
        
        // Exact match required - no similarity threshold
        for (Map.Entry<String, Object> entry : nbtData.entrySet()) {
            String key = entry.getKey();
            
            // Amount and durability are not compared
            if (key.equals("amount") || key.equals("durability")) {
                continue;
            }
            
            Object value = entry.getValue();
            // Equal sizes plus every key here found equal means the other map has the same key
            // set.
            Object otherValue = otherData.get(key);
            
            // Unlike the hash, this compares lore lists in their original order, so reordered lore
            // fails to match.
            if (!Objects.equals(value, otherValue)) {
                return false;
            }
        }
        
        return true;
    }
    
    public boolean isShulkerBox() {
        // The substring check catches every material name that contains SHULKER_BOX.
        return itemStack.getType().name().contains("SHULKER_BOX");
    }
    
    public boolean hasCustomNBT() {
        // Check if item has any non-standard NBT data
        return nbtData.size() > 3; // More than just material, amount, durability
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getNbtHash() {
        return nbtHash;
    }

    public long getFirstSeen() {
        return firstSeen;
    }

    public ItemStack getItemStack() {
        // Returns the internal clone itself, so changes made by the caller alter this snapshot.
        return itemStack;
    }

    public int getStackSize() {
        return stackSize;
    }

    public String getItemSource() {
        return itemSource;
    }
    
    public Map<String, Object> getNbtData() {
        // The copy is shallow: the nested lore lists and enchantment maps are still shared with
        // this snapshot.
        return new HashMap<>(nbtData);
    }
}
