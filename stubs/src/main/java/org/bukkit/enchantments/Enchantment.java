/* Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): written for this project, not Bukkit's code. */
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/** The enchantments the plugin names (1.20.5+ constant names), with their vanilla maximum levels. */
public class Enchantment {
    /**
     * Only these nine constants exist here; Bukkit defines one for every vanilla enchantment.
     */
    public static final Enchantment PROTECTION = new Enchantment("protection", "PROTECTION_ENVIRONMENTAL", 4);
    public static final Enchantment SHARPNESS = new Enchantment("sharpness", "DAMAGE_ALL", 5);
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency", "DIG_SPEED", 5);
    public static final Enchantment SILK_TOUCH = new Enchantment("silk_touch", "SILK_TOUCH", 1);
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking", "DURABILITY", 3);
    public static final Enchantment FORTUNE = new Enchantment("fortune", "LOOT_BONUS_BLOCKS", 3);
    public static final Enchantment LOOTING = new Enchantment("looting", "LOOT_BONUS_MOBS", 3);
    public static final Enchantment MENDING = new Enchantment("mending", "MENDING", 1);
    public static final Enchantment BINDING_CURSE = new Enchantment("binding_curse", "BINDING_CURSE", 1);

    private final NamespacedKey key;
    private final String legacyName;
    private final int maxLevel;

    private Enchantment(String key, String legacyName, int maxLevel) {
        this.key = NamespacedKey.minecraft(key);
        this.legacyName = legacyName;
        this.maxLevel = maxLevel;
    }

    public NamespacedKey getKey() {
        return key;
    }

    /** The old (pre-1.20.5) constant name, as the real server still answers here. */
    @Deprecated
    public String getName() {
        return legacyName;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + ", " + legacyName + "]";
    }
}
