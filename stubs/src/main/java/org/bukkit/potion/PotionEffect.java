/* Stand-in for the Bukkit API (org.bukkit.potion.PotionEffect): written for this project, not Bukkit's code. */
package org.bukkit.potion;

/** An effect of a potion: type, duration in ticks, amplifier. */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public int getAmplifier() {
        return amplifier;
    }
}
