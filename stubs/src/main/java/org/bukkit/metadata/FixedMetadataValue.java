/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owningPlugin;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) {
        this.owningPlugin = owningPlugin;
        this.value = value;
    }

    @Override public Object value() { return value; }
    @Override public String asString() { return value == null ? "" : value.toString(); }
    /**
     * Non-numeric text throws NumberFormatException here; Bukkit's asInt and asLong return 0.
     */
    @Override public int asInt() { return value instanceof Number n ? n.intValue() : Integer.parseInt(asString()); }
    @Override public long asLong() { return value instanceof Number n ? n.longValue() : Long.parseLong(asString()); }
    @Override public Plugin getOwningPlugin() { return owningPlugin; }
}
