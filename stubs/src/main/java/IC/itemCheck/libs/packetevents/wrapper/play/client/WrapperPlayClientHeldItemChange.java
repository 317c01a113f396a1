// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.wrapper.play.client;

import IC.itemCheck.libs.packetevents.event.PacketReceiveEvent;
import IC.itemCheck.libs.packetevents.wrapper.PacketWrapper;

/** The client selects another hotbar slot. ItemCheck reads no field of it, so the stand-in carries none (the host fires it with a null packet). */
public class WrapperPlayClientHeldItemChange extends PacketWrapper<WrapperPlayClientHeldItemChange> {
    public WrapperPlayClientHeldItemChange(PacketReceiveEvent event) {
        super(event);
    }
}
