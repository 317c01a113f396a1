// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.event;

import IC.itemCheck.libs.packetevents.protocol.packettype.PacketTypeCommon;
import IC.itemCheck.libs.packetevents.protocol.player.User;

/** A packet the server sends to a client. */
public class PacketSendEvent extends ProtocolPacketEvent {
    PacketSendEvent(Object player, User user, PacketTypeCommon packetType, Object packet) {
        super(player, user, packetType, packet);
    }
}
