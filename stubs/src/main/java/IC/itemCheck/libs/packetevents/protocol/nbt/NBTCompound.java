// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.protocol.nbt;

/** Type only: the stand-in's items carry no NBT. */
public class NBTCompound {
}
