// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents.event;

import IC.itemCheck.libs.packetevents.PacketEvents;
import IC.itemCheck.libs.packetevents.PacketEventsAPI;
import IC.itemCheck.libs.packetevents.protocol.packettype.PacketTypeCommon;
import IC.itemCheck.libs.packetevents.protocol.player.User;
import IC.itemCheck.libs.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EventManager {
    private static final Logger LOGGER = Logger.getLogger("PacketEvents");
    private volatile List<PacketListenerAbstract> listeners = List.of();

    public synchronized PacketListenerAbstract registerListener(PacketListenerAbstract listener) {
        List<PacketListenerAbstract> next = new ArrayList<>(listeners);
        next.add(listener);
        next.sort(Comparator.comparing((PacketListenerAbstract l) -> l.priority)); // stable: registration order within a priority
        listeners = List.copyOf(next);
        return listener;
    }

    /**
     * Stand-in entry point for the host: a client sent this packet. {@code packet} is a wrapper built with its field
     * constructor (null for packets whose wrapper carries no fields here). Listeners run LOWEST..MONITOR, only while
     * the API is initialized. Returns true when a listener cancelled the packet.
     */
    public boolean receive(Object player, UUID uuid, PacketTypeCommon type, PacketWrapper<?> packet) {
        PacketReceiveEvent event = new PacketReceiveEvent(player, new User(uuid), type, packet);
        return call(event, l -> l.onPacketReceive(event)) && event.isCancelled();
    }

    /** Stand-in entry point for the host: the server sends this packet to a client. As {@link #receive}. */
    public boolean send(Object player, UUID uuid, PacketTypeCommon type, PacketWrapper<?> packet) {
        PacketSendEvent event = new PacketSendEvent(player, new User(uuid), type, packet);
        return call(event, l -> l.onPacketSend(event)) && event.isCancelled();
    }

    private boolean call(ProtocolPacketEvent event, Consumer<PacketListenerAbstract> handler) {
        PacketEventsAPI<?> api = PacketEvents.getAPI();
        if (api == null || api.getEventManager() != this || !api.isInitialized()) {
            return false;
        }
        for (PacketListenerAbstract listener : listeners) {
            try {
                handler.accept(listener);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "PacketEvents caught an unhandled exception while calling your listener.", e);
            }
        }
        return true;
    }
}
