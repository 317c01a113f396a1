// Stand-in for the Bukkit API (a small replacement written for this project, not Bukkit's code).
package org.bukkit.configuration;

import java.util.Map;

/** A root section that may have a second configuration holding its defaults. */
public interface Configuration extends ConfigurationSection {
    @Override
    void addDefault(String path, Object value);

    void addDefaults(Map<String, Object> defaults);

    void addDefaults(Configuration defaults);

    void setDefaults(Configuration defaults);

    Configuration getDefaults();

    ConfigurationOptions options();
}
