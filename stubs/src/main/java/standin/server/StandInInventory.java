/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** A fixed number of slots with the real stacking rules. */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final InventoryType type;
    private final String title;
    protected final ItemStack[] slots;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandInInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        this.holder = holder;
        this.type = type;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public String getTitle() { return title; }
    @Override public int getSize() { return slots.length; }
    @Override public int getMaxStackSize() { return 64; }
    @Override public InventoryType getType() { return type; }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }

    @Override
    public Location getLocation() {
        return holder instanceof org.bukkit.block.BlockState state ? state.getLocation() : null;
    }

    /** The slots that addItem, firstEmpty and the storage contents use. */
    protected int storageSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        ItemStack item = slots[index];
        return item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public void setItem(int index, ItemStack item) {
        // Keeps the caller's stack object itself, so later changes to that stack show in the slot.
        // CraftBukkit stores a copy on setItem.
        slots[index] = item == null || item.getType().isAir() || item.getAmount() <= 0 ? null : item;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    @Override
    public void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size; expected " + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    private int maxStack(ItemStack item) {
        return Math.min(item.getMaxStackSize(), getMaxStackSize());
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int remaining = item.getAmount();
            int max = maxStack(item);
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                ItemStack existing = getItem(slot);
                if (existing != null && existing.getAmount() < max && existing.isSimilar(item)) {
                    int moved = Math.min(max - existing.getAmount(), remaining);
                    existing.setAmount(existing.getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < storageSize() && remaining > 0; slot++) {
                if (getItem(slot) == null) {
                    ItemStack placed = item.clone();
                    placed.setAmount(Math.min(max, remaining));
                    slots[slot] = placed;
                    remaining -= placed.getAmount();
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int toRemove = item.getAmount();
            for (int slot = 0; slot < slots.length && toRemove > 0; slot++) {
                ItemStack existing = getItem(slot);
                if (existing != null && existing.isSimilar(item)) {
                    int taken = Math.min(existing.getAmount(), toRemove);
                    existing.setAmount(existing.getAmount() - taken);
                    if (existing.getAmount() <= 0) {
                        slots[slot] = null;
                    }
                    toRemove -= taken;
                }
            }
            if (toRemove > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(toRemove);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public boolean contains(Material material) {
        for (ItemStack item : getContents()) {
            if (item != null && item.getType() == material) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean containsAtLeast(ItemStack item, int amount) {
        int count = 0;
        for (ItemStack existing : getContents()) {
            if (existing != null && existing.isSimilar(item)) {
                count += existing.getAmount();
            }
        }
        return count >= amount;
    }

    @Override
    public int first(ItemStack item) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (item.equals(getItem(slot))) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (getItem(slot) == null) {
                return slot;
            }
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        for (ItemStack item : getContents()) {
            if (item != null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void remove(Material material) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (getItem(slot) != null && slots[slot].getType() == material) {
                slots[slot] = null;
            }
        }
    }

    @Override
    public void remove(ItemStack item) {
        for (int slot = 0; slot < slots.length; slot++) {
            if (item.equals(getItem(slot))) {
                slots[slot] = null;
            }
        }
    }

    @Override
    public void clear(int index) {
        slots[index] = null;
    }

    @Override
    public void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
