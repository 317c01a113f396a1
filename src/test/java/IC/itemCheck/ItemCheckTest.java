/*
 * Starts the plugin in a temporary folder and checks that it enables and writes config.yml and
 * messages.yml. A player then joins, gets diamonds and is scanned. The data.yml checks sit after
 * the try block on purpose: closing the server stops the plugin, and only then must data.yml exist
 * and hold saved keys.
 */
package IC.itemCheck;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ItemCheckTest {

    @TempDir
    Path folder;

    @Test
    void startWritesItsFilesAndStopSavesTheData() throws Exception {
        // The plugin's data folder lies under plugins/ItemCheck inside the temp folder.
        File dataFolder = new File(folder.toFile(), "plugins/ItemCheck");
        try (TestServer test = TestServer.start(folder)) {
            assertTrue(test.plugin.isEnabled());
            assertTrue(test.output().contains("Plugin enabled - Version 1.0"));
            assertTrue(new File(dataFolder, "config.yml").isFile());
            assertTrue(new File(dataFolder, "messages.yml").isFile());

            test.join("Steve");
            test.console("give Steve DIAMOND 5");
            test.console("antidupe scan Steve");
        }
        assertTrue(new File(dataFolder, "data.yml").isFile());
        YamlConfiguration data = YamlConfiguration.loadConfiguration(new File(dataFolder, "data.yml"));
        assertFalse(data.getKeys(true).isEmpty(), "onDisable saved the player's data");
    }
}
