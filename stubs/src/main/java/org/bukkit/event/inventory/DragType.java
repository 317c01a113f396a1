// Stand-in for the Bukkit API, written for this project (not Bukkit's code): same package, names and signatures as Bukkit 1.21.
package org.bukkit.event.inventory;

public enum DragType {
    /** One item from the cursor is placed in each selected slot (right button). */
    SINGLE,
    /** The cursor is split evenly across the selected slots (left button). */
    EVEN
}
