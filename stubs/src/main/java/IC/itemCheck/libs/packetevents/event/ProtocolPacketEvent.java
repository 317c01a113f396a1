// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.event;

import IC.itemCheck.libs.packetevents.protocol.packettype.PacketTypeCommon;
import IC.itemCheck.libs.packetevents.protocol.player.User;

/** A packet of one user. What the real library keeps as the packet's bytes is here the wrapper the host built (or null). */
public abstract class ProtocolPacketEvent {
    private final Object player;
    private final User user;
    private final PacketTypeCommon packetType;
    private final Object packet;
    private volatile boolean cancelled;

    ProtocolPacketEvent(Object player, User user, PacketTypeCommon packetType, Object packet) {
        this.player = player;
        this.user = user;
        this.packetType = packetType;
        this.packet = packet;
    }

    public User getUser() {
        return user;
    }

    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    public Object getByteBuf() {
        return packet;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
