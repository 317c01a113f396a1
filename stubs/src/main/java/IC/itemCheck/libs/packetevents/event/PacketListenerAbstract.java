// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.event;

public abstract class PacketListenerAbstract {
    final PacketListenerPriority priority;

    public PacketListenerAbstract(PacketListenerPriority priority) {
        this.priority = priority;
    }

    public void onPacketReceive(PacketReceiveEvent event) {
    }

    public void onPacketSend(PacketSendEvent event) {
    }
}
