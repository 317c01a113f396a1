/* Stand-in host for the Bukkit API: potion meta written for this project, not CraftBukkit's code. */
package standin.server.item;

import java.util.List;

import org.bukkit.Color;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.potion.PotionEffect;

/** Meta of a potion. The stand-in keeps no custom effects and no colour. */
public class StandInPotionMeta extends StandInItemMeta implements PotionMeta {
    @Override
    public boolean hasCustomEffects() {
        // Always false here, while Bukkit reports added custom effects.
        return false;
    }

    @Override
    public List<PotionEffect> getCustomEffects() {
        return List.of();
    }

    @Override
    public boolean hasColor() {
        return false;
    }

    @Override
    public Color getColor() {
        return null;
    }
}
