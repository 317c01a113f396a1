// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.wrapper.play.client;

import IC.itemCheck.libs.packetevents.event.PacketReceiveEvent;
import IC.itemCheck.libs.packetevents.wrapper.PacketWrapper;

/** The client uses the item in its hand. ItemCheck reads no field of it, so the stand-in carries none (the host fires it with a null packet). */
public class WrapperPlayClientUseItem extends PacketWrapper<WrapperPlayClientUseItem> {
    public WrapperPlayClientUseItem(PacketReceiveEvent event) {
        super(event);
    }
}
