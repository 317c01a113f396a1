/* Stand-in host for the Bukkit API: firework meta written for this project, not CraftBukkit's code. */
package standin.server.item;

import org.bukkit.inventory.meta.FireworkMeta;

/** Meta of a firework rocket. The stand-in keeps no power and no effects. */
public class StandInFireworkMeta extends StandInItemMeta implements FireworkMeta {
    @Override
    public int getPower() {
        return 0;
    }

    @Override
    public int getEffectsSize() {
        return 0;
    }
}
