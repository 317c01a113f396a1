// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.protocol.item;

import IC.itemCheck.libs.packetevents.protocol.item.type.ItemType;
import IC.itemCheck.libs.packetevents.protocol.nbt.NBTCompound;

/** A packet's item: type and amount. */
public class ItemStack {
    private final ItemType type;
    private final int amount;

    public ItemStack(ItemType type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public ItemType getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** Always null: the stand-in carries no NBT. */
    public NBTCompound getNBT() {
        return null;
    }
}
