// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.wrapper.play.client;

import IC.itemCheck.libs.packetevents.event.PacketReceiveEvent;
import IC.itemCheck.libs.packetevents.protocol.item.ItemStack;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketType;
import IC.itemCheck.libs.packetevents.wrapper.PacketWrapper;

/** A click in a window: window id (0 = the player's own inventory), slot, button, click type, item on the cursor. */
public class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {
    // no initializers: read() sets the fields during super(event)
    private int windowId;
    private int slot;
    private int button;
    private WindowClickType windowClickType;
    private ItemStack carriedItemStack;

    public WrapperPlayClientClickWindow(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperPlayClientClickWindow(int windowId, int slot, int button, WindowClickType windowClickType,
                                        ItemStack carriedItemStack) {
        super(PacketType.Play.Client.CLICK_WINDOW);
        this.windowId = windowId;
        this.slot = slot;
        this.button = button;
        this.windowClickType = windowClickType;
        this.carriedItemStack = carriedItemStack;
    }

    @Override
    public void read() {
        if (buffer instanceof WrapperPlayClientClickWindow packet) {
            copy(packet);
        }
    }

    @Override
    public void copy(WrapperPlayClientClickWindow wrapper) {
        this.windowId = wrapper.windowId;
        this.slot = wrapper.slot;
        this.button = wrapper.button;
        this.windowClickType = wrapper.windowClickType;
        this.carriedItemStack = wrapper.carriedItemStack;
    }

    public int getWindowId() {
        return windowId;
    }

    public int getSlot() {
        return slot;
    }

    public int getButton() {
        return button;
    }

    public enum WindowClickType {
        PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
    }
}
