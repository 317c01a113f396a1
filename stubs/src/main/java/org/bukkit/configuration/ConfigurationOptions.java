// Stand-in for the Bukkit API (a small replacement written for this project, not Bukkit's code).
package org.bukkit.configuration;

/** Options of a configuration. Paths always use '.' in this stand-in. */
public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults = false;

    protected ConfigurationOptions(Configuration configuration) {
        this.configuration = configuration;
    }

    public Configuration configuration() {
        return configuration;
    }

    public char pathSeparator() {
        return '.';
    }

    /** When true, the defaults count as values of the configuration (keys, isSet, and what is saved). */
    public boolean copyDefaults() {
        return copyDefaults;
    }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
