/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 storage slots (0-8 the hotbar), 36-39 armour (boots to helmet), 40 the off-hand. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    private final HumanEntity owner;
    private int heldItemSlot;

    public StandInPlayerInventory(HumanEntity owner) {
        super(null, InventoryType.PLAYER, 41, "Inventory");
        this.owner = owner;
    }

    @Override protected int storageSize() { return 36; }
    @Override public HumanEntity getHolder() { return owner; }

    @Override
    public ItemStack[] getArmorContents() {
        return new ItemStack[]{getItem(36), getItem(37), getItem(38), getItem(39)};
    }

    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public ItemStack getItemInMainHand() { return itemOrAir(getItem(heldItemSlot)); }
    @Override public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
    @Override public ItemStack getItemInOffHand() { return itemOrAir(getItem(40)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    @Override public int getHeldItemSlot() { return heldItemSlot; }

    /**
     * This stub only stores the new index, unlike CraftBukkit, which also sends the selected slot
     * to the player's client.
     */
    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldItemSlot = slot;
    }

    private static ItemStack itemOrAir(ItemStack item) {
        return item == null ? new ItemStack(org.bukkit.Material.AIR) : item;
    }
}
