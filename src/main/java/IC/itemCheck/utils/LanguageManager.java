package IC.itemCheck.utils;

import IC.itemCheck.ItemCheck;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads the plugin messages from messages.yml in the data folder
 */
public class LanguageManager {

    private static final String FILE_NAME = "messages.yml";

    private final ItemCheck plugin;
    private FileConfiguration messages;

    public LanguageManager(ItemCheck plugin) {
        this.plugin = plugin;
        load();
    }

    /**
     * Save the shipped messages file on first start, then load it
     */
    private void load() {
        File file = new File(plugin.getDataFolder(), FILE_NAME);
        if (!file.exists()) {
            plugin.saveResource(FILE_NAME, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public void reload() {
        load();
    }

    /**
     * Get a message; placeholders come in pairs: name, value (replaces {name})
     */
    public String get(String key, String... placeholders) {
        String message = messages.getString(key, key);
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace("{" + placeholders[i] + "}", placeholders[i + 1]);
        }
        return message;
    }
}
