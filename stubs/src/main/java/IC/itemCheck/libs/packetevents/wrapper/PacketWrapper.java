// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.wrapper;

import IC.itemCheck.libs.packetevents.event.ProtocolPacketEvent;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketTypeCommon;

/**
 * Built from an event, a wrapper reads its fields in read(): here from the wrapper the host fired the event with
 * ({@link #buffer}), where the real library decodes the packet's bytes.
 */
public class PacketWrapper<T extends PacketWrapper<T>> {
    protected final PacketTypeCommon packetType;
    protected final Object buffer;

    public PacketWrapper(ProtocolPacketEvent event) {
        this.packetType = event.getPacketType();
        this.buffer = event.getByteBuf();
        read();
    }

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
        this.buffer = null;
    }

    public void read() {
    }

    public void write() {
    }

    public void copy(T wrapper) {
    }
}
