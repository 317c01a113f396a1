/* Stand-in host for the Bukkit API: the item metas written for this project, not CraftBukkit's code. */
package standin.server.item;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes the fresh meta of each material: the kind the real server gives it. */
public final class StandInItemFactory {
    private StandInItemFactory() {
    }

    /** A fresh, empty meta of the material's kind; null for air. */
    public static ItemMeta metaFor(Material material) {
        if (material == null || material.isAir()) {
            return null;
        }
        String name = material.name();
        if (material == Material.WRITABLE_BOOK) return new StandInWritableBookMeta();
        if (material == Material.WRITTEN_BOOK) return new StandInBookMeta();
        if (material == Material.FIREWORK_ROCKET) return new StandInFireworkMeta();
        if (name.endsWith("_HEAD") || name.endsWith("_SKULL")) return new StandInSkullMeta();
        if (name.endsWith("POTION")) return new StandInPotionMeta();
        if (name.endsWith("_BANNER")) return new StandInBannerMeta();
        if (name.endsWith("SHULKER_BOX")) return new StandInBlockStateMeta();
        return new StandInItemMeta();
    }
}
