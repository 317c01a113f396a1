// Stand-in for PacketEvents (a small replacement, not the real library): only what ItemCheck calls.
package IC.itemCheck.libs.packetevents;

import IC.itemCheck.libs.packetevents.event.EventManager;
import IC.itemCheck.libs.packetevents.settings.PacketEventsSettings;

/** The API object; T is the platform's plugin type. Listeners run only between init() and terminate(). */
public abstract class PacketEventsAPI<T> {
    private final PacketEventsSettings settings = new PacketEventsSettings();
    private final EventManager eventManager = new EventManager();
    private volatile boolean loaded;
    private volatile boolean initialized;

    public PacketEventsSettings getSettings() {
        return settings;
    }

    public EventManager getEventManager() {
        return eventManager;
    }

    public void load() {
        loaded = true;
    }

    public void init() {
        if (!loaded) {
            load();
        }
        initialized = true;
    }

    public void terminate() {
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
