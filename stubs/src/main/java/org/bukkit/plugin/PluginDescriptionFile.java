/* Stand-in for the Bukkit API: a small replacement written for this project, not Bukkit's code. */
package org.bukkit.plugin;

import org.yaml.snakeyaml.Yaml;

import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing entry becomes the text "null" here; Bukkit throws InvalidDescriptionException
        // when name, main or version is absent.
        this.name = String.valueOf(map.get("name"));
        this.main = String.valueOf(map.get("main"));
        this.version = String.valueOf(map.get("version"));
        this.commands = map.containsKey("commands")
                ? (Map<String, Map<String, Object>>) map.get("commands") : new LinkedHashMap<>();
        this.permissions = map.containsKey("permissions")
                ? (Map<String, Map<String, Object>>) map.get("permissions") : new LinkedHashMap<>();
    }

    public String getName() { return name; }
    public String getMain() { return main; }
    public String getVersion() { return version; }
    public String getFullName() { return name + " v" + version; }
    public Map<String, Map<String, Object>> getCommands() { return Collections.unmodifiableMap(commands); }
    public Map<String, Map<String, Object>> getPermissions() { return Collections.unmodifiableMap(permissions); }
}
