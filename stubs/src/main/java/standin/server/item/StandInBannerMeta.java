/* Stand-in host for the Bukkit API: banner meta written for this project, not CraftBukkit's code. */
package standin.server.item;

import org.bukkit.inventory.meta.BannerMeta;

/** Meta of a banner. The stand-in keeps no patterns. */
public class StandInBannerMeta extends StandInItemMeta implements BannerMeta {
    @Override
    public int numberOfPatterns() {
        return 0;
    }
}
