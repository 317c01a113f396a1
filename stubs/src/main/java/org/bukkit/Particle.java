/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit;

public enum Particle {
    HAPPY_VILLAGER, ANGRY_VILLAGER, FLAME, SOUL_FIRE_FLAME, SMOKE, LARGE_SMOKE, CRIT, ENCHANT, HEART, PORTAL, WITCH,
    END_ROD, DRAGON_BREATH, TOTEM_OF_UNDYING, NOTE, CLOUD, EXPLOSION, DUST, REVERSE_PORTAL, SOUL
}
