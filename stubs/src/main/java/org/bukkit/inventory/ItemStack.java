/* Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): written for this project, not Bukkit's code. */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.server.item.StandInItemFactory;
import standin.server.item.StandInItemMeta;

/**
 * A stack of items: type, amount, durability and meta. getItemMeta hands out a copy; changes to it count
 * only once setItemMeta is called with it.
 */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        if (type == null) {
            throw new IllegalArgumentException("Material cannot be null");
        }
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Deprecated
    public short getDurability() {
        return durability;
    }

    @Deprecated
    public void setDurability(short durability) {
        this.durability = durability;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** True when the stack carries meta that differs from a plain item of its type. */
    public boolean hasItemMeta() {
        return meta != null && !(meta instanceof StandInItemMeta standIn && standIn.isEmpty());
    }

    /** A copy of the stack's meta (a fresh one if it has none); null for air. */
    public ItemMeta getItemMeta() {
        return meta == null ? StandInItemFactory.metaFor(type) : meta.clone();
    }

    /** Stores a copy of the meta; false if this kind of meta does not fit the stack's type. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        ItemMeta fresh = StandInItemFactory.metaFor(type);
        if (fresh == null || fresh.getClass() != itemMeta.getClass()) {
            return false;
        }
        meta = itemMeta.clone();
        return true;
    }

    /** Same item apart from the amount: type, durability and meta. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) {
            return false;
        }
        if (stack == this) {
            return true;
        }
        if (type != stack.type || durability != stack.durability || hasItemMeta() != stack.hasItemMeta()) {
            return false;
        }
        return !hasItemMeta() || meta.equals(stack.meta);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (durability & 0xffff);
        hash = hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }
}
