/* Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataContainer): written for this project, not Bukkit's code. */
package org.bukkit.persistence;

import java.util.Set;

import org.bukkit.NamespacedKey;

/** Custom values stored on a holder, by key; each value is stored as its type's primitive. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);

    /** True if a value is stored under the key and its primitive type is the one of the given type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value, or null if none; IllegalArgumentException if the stored value is of another primitive type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);

    <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue);

    Set<NamespacedKey> getKeys();

    void remove(NamespacedKey key);

    boolean isEmpty();
}
