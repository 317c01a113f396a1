/* Stand-in for the Bukkit API (org.bukkit.inventory.meta.PotionMeta): written for this project, not Bukkit's code. */
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.potion.PotionEffect;

/** Meta of a potion: its custom effects and colour. */
public interface PotionMeta extends ItemMeta {
    boolean hasCustomEffects();

    List<PotionEffect> getCustomEffects();

    boolean hasColor();

    Color getColor();
}
