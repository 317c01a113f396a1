/* Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): written for this project, not Bukkit's code. */
package org.bukkit.potion;

/** A kind of potion effect (ItemFingerprint reads its name). */
public abstract class PotionEffectType {
    @Deprecated
    public abstract String getName();
}
