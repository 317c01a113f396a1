/* Stand-in host for the Bukkit API: a small replacement server written for this project, not Minecraft or CraftBukkit. */
package standin.server;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/** The loaded plugins, and the @EventHandler methods of their listeners, called by priority. */
public class StandInPluginManager implements PluginManager {
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler annotation) {
    }

    void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    /** As a real server does when a plugin is disabled. */
    void unregisterAll(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, which is not an
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        // Only methods declared on the listener's own class are seen. Bukkit also takes inherited
        // public handler methods.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, annotation));
        }
    }

    @Override
    public void callEvent(Event event) {
        // There is no thread check here. Bukkit throws when a synchronous event is called off the
        // main thread.
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method().getParameterTypes()[0].isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparingInt(handler -> handler.annotation().priority().getSlot()));
        for (Handler handler : matching) {
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + handler.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    @Override
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }
}
