/* Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataAdapterContext): written for this project, not Bukkit's code. */
package org.bukkit.persistence;

/** Handed to a PersistentDataType while it converts values. */
public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
