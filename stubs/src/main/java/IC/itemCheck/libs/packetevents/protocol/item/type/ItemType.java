// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.protocol.item.type;

/** An item type; the host supplies it (e.g. {@code () -> material.getMaxStackSize()}). */
public interface ItemType {
    int getMaxAmount();
}
