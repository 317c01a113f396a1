// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.wrapper.play.client;

import IC.itemCheck.libs.packetevents.event.PacketReceiveEvent;
import IC.itemCheck.libs.packetevents.protocol.item.ItemStack;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketType;
import IC.itemCheck.libs.packetevents.wrapper.PacketWrapper;

/** A creative-mode client sets a slot of its inventory to an item. */
public class WrapperPlayClientCreativeInventoryAction extends PacketWrapper<WrapperPlayClientCreativeInventoryAction> {
    // no initializers: read() sets the fields during super(event)
    private int slot;
    private ItemStack itemStack;

    public WrapperPlayClientCreativeInventoryAction(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientCreativeInventoryAction(int slot, ItemStack itemStack) {
        super(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION);
        this.slot = slot;
        this.itemStack = itemStack;
    }

    @Override
    public void read() {
        if (buffer instanceof WrapperPlayClientCreativeInventoryAction packet) {
            copy(packet);
        }
    }

    @Override
    public void copy(WrapperPlayClientCreativeInventoryAction wrapper) {
        this.slot = wrapper.slot;
        this.itemStack = wrapper.itemStack;
    }
}
