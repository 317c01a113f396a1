// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.event;

import IC.itemCheck.libs.packetevents.protocol.packettype.PacketTypeCommon;
import IC.itemCheck.libs.packetevents.protocol.player.User;

/** A packet a client sent to the server. */
public class PacketReceiveEvent extends ProtocolPacketEvent {
    PacketReceiveEvent(Object player, User user, PacketTypeCommon packetType, Object packet) {
        super(player, user, packetType, packet);
    }
}
