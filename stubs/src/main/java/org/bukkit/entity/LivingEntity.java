/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit.entity;

public interface LivingEntity extends Entity {
}
