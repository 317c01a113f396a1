/* Stand-in for the Bukkit API (org.bukkit.block.ShulkerBox): written for this project, not Bukkit's code. */
package org.bukkit.block;

/** The state of a shulker box: a container of 27 slots. */
public interface ShulkerBox extends Container {
}
