/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A top inventory over the player's own, with the raw slot numbering of the real client. */
public class StandInInventoryView implements InventoryView {
    private final HumanEntity player;
    private final Inventory top;
    private final Inventory bottom;
    private final String title;
    private ItemStack cursor;

    public StandInInventoryView(HumanEntity player, Inventory top, Inventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
    }

    private boolean isCrafting() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return bottom; }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public InventoryType getType() { return top.getType(); }
    @Override public String getTitle() { return title; }
    @Override public String getOriginalTitle() { return title; }
    @Override public ItemStack getCursor() { return cursor; }
    @Override public void setCursor(ItemStack item) { cursor = item == null || item.getType().isAir() ? null : item; }
    @Override public int countSlots() { return top.getSize() + (isCrafting() ? 41 : 36); }
    @Override public void close() { player.closeInventory(); }

    @Override
    public Inventory getInventory(int rawSlot) {
        // A negative or too-large raw slot gives null here. Bukkit's view throws
        // IllegalArgumentException for these and gives null only for OUTSIDE and -1.
        if (rawSlot == OUTSIDE || rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        if (isCrafting()) {
            if (rawSlot < 9) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot == 45) {
                return 40;
            }
            return rawSlot >= 36 ? rawSlot - 36 : rawSlot;
        }
        int slot = rawSlot - topSize;
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    @Override
    public InventoryType.SlotType getSlotType(int slot) {
        if (slot == OUTSIDE) {
            return InventoryType.SlotType.OUTSIDE;
        }
        if (isCrafting()) {
            if (slot == 0) return InventoryType.SlotType.RESULT;
            if (slot < 5) return InventoryType.SlotType.CRAFTING;
            if (slot < 9) return InventoryType.SlotType.ARMOR;
            if (slot == 45) return InventoryType.SlotType.QUICKBAR;
        } else if (slot < top.getSize()) {
            return InventoryType.SlotType.CONTAINER;
        }
        return convertSlot(slot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        // A slot outside the view drops nothing here. Bukkit's view drops the given item at the
        // player's location instead.
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        }
    }
}
