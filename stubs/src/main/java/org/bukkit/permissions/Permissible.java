/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit.permissions;

public interface Permissible {
    boolean isOp();
    void setOp(boolean value);
    boolean hasPermission(String name);
}
