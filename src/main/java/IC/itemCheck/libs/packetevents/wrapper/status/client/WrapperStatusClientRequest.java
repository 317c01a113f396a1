/*
 * Wraps the status request a client sends to ask for the server list entry; it has no fields, so
 * reading, writing and copying do nothing and the wrapper carries only its packet type, taken from
 * a received event or set for sending.
 */
package IC.itemCheck.libs.packetevents.wrapper.status.client;

import IC.itemCheck.libs.packetevents.event.PacketReceiveEvent;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketType;
import IC.itemCheck.libs.packetevents.wrapper.PacketWrapper;

/**
 * Client create status request.
 * <p>
 * Sent by client to check ping list.
 */
public class WrapperStatusClientRequest extends PacketWrapper<WrapperStatusClientRequest> {

    public WrapperStatusClientRequest(PacketReceiveEvent event) {
        super(event);
    }

    public WrapperStatusClientRequest() {
        super(PacketType.Status.Client.REQUEST);
    }

    @Override
    public void read() {
    }

    @Override
    public void write() {
    }

    @Override
    public void copy(WrapperStatusClientRequest wrapper) {
    }
}
