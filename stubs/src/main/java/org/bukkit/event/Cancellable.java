// Stand-in for the Bukkit API, written for this project (not Bukkit's code): same package, names and signatures as Bukkit 1.21.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
