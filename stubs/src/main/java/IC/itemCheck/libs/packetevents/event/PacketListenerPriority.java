// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.event;

public enum PacketListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
