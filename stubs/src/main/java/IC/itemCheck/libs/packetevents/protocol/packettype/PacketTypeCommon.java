// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
