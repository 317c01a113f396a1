// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.wrapper.play.server;

import IC.itemCheck.libs.packetevents.event.PacketSendEvent;
import IC.itemCheck.libs.packetevents.protocol.item.ItemStack;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketType;
import IC.itemCheck.libs.packetevents.wrapper.PacketWrapper;

/** The server sets one slot of a window the client sees. */
public class WrapperPlayServerSetSlot extends PacketWrapper<WrapperPlayServerSetSlot> {
    // no initializers: read() sets the fields during super(event)
    private int windowId;
    private int stateId;
    private int slot;
    private ItemStack item;

    public WrapperPlayServerSetSlot(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerSetSlot(int windowId, int stateId, int slot, ItemStack item) {
        super(PacketType.Play.Server.SET_SLOT);
        this.windowId = windowId;
        this.stateId = stateId;
        this.slot = slot;
        this.item = item;
    }

    @Override
    public void read() {
        if (buffer instanceof WrapperPlayServerSetSlot packet) {
            copy(packet);
        }
    }

    @Override
    public void copy(WrapperPlayServerSetSlot wrapper) {
        this.windowId = wrapper.windowId;
        this.stateId = wrapper.stateId;
        this.slot = wrapper.slot;
        this.item = wrapper.item;
    }

    public int getSlot() {
        return slot;
    }
}
