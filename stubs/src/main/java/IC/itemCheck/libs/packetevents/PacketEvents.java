// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static PacketEventsAPI<?> getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI<?> api) {
        PacketEvents.api = api;
    }
}
