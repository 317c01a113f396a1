// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.protocol.packettype;

/** Only the packet types ItemCheck names. */
public final class PacketType {
    private PacketType() {
    }

    public static final class Status {
        private Status() {
        }

        public enum Client implements PacketTypeCommon {
            REQUEST
        }
    }

    public static final class Play {
        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            CLICK_WINDOW, CREATIVE_INVENTORY_ACTION, INTERACT_ENTITY, USE_ITEM, HELD_ITEM_CHANGE
        }

        public enum Server implements PacketTypeCommon {
            SET_SLOT
        }
    }
}
