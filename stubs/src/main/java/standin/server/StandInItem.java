/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

import java.util.UUID;

/** An item lying in the world. */
public class StandInItem extends StandInEntity implements Item {
    private ItemStack itemStack;

    public StandInItem(StandInServer server, Location location, ItemStack itemStack) {
        super(server, UUID.randomUUID(), location);
        this.itemStack = itemStack.clone();
    }

    /** The live stack, as a real server hands it out: changes to it change the item on the ground. */
    @Override public ItemStack getItemStack() { return itemStack; }
    @Override public void setItemStack(ItemStack stack) { itemStack = stack.clone(); }
    @Override public String getName() { return itemStack.getType().name(); }

    @Override
    public void remove() {
        dead = true;
        ((StandInWorld) getWorld()).removeItem(this);
    }
}
