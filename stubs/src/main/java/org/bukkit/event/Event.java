// Stand-in for the Bukkit API, written for this project (not Bukkit's code): same package, names and signatures as Bukkit 1.21.
package org.bukkit.event;

/**
 * Unlike Bukkit, no abstract getHandlers().
 */
public abstract class Event {
    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
