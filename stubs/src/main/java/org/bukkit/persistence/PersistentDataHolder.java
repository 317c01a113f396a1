/* Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataHolder): written for this project, not Bukkit's code. */
package org.bukkit.persistence;

/** Something that carries a persistent data container. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
