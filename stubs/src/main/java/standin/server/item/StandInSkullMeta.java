/* Stand-in host for the Bukkit API: head meta written for this project, not CraftBukkit's code. */
package standin.server.item;

import java.util.Map;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/** Meta of a head: the owning player. */
public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
    private OfflinePlayer owner;

    @Override
    public boolean hasOwner() {
        return owner != null;
    }

    @Override
    @Deprecated
    public String getOwner() {
        return owner == null ? null : owner.getName();
    }

    @Override
    public OfflinePlayer getOwningPlayer() {
        return owner;
    }

    @Override
    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }

    @Override
    protected Map<String, Object> describe() {
        Map<String, Object> values = super.describe();
        if (owner != null) values.put("skull-owner", owner.getUniqueId());
        return values;
    }
}
