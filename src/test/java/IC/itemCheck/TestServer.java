package IC.itemCheck;

import org.bukkit.configuration.file.YamlConfiguration;
import standin.server.StandInPlayer;
import standin.server.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Objects;

/**
 * The stand-in server with ItemCheck loaded from the test classpath, in a folder of the test's own.
 */
public final class TestServer implements AutoCloseable {

    public final StandInServer server;
    public final ItemCheck plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private TestServer(Path folder) throws Exception {
        // Console output goes both into the buffer, for output() and console(), and to the real
        // stdout.
        PrintStream out = new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                output.write(b);
                System.out.write(b);
            }
        }, true, StandardCharsets.UTF_8);
        server = new StandInServer(folder.toFile(), out);
        server.loadPluginsFromClasspath();
        server.enablePlugins();
        // Returns the instance the server just enabled.
        plugin = ItemCheck.getPlugin(ItemCheck.class);
    }

    /** Starts a server; settings are written into config.yml before the start, as "path", value pairs. */
    public static TestServer start(Path folder, Object... settings) throws Exception {
        // Without settings, config.yml is left as it is.
        if (settings.length > 0) {
            File configFile = new File(folder.toFile(), "plugins/ItemCheck/config.yml");
            // An existing file is updated rather than replaced, so settings from earlier starts in
            // the same folder still apply.
            YamlConfiguration config = configFile.exists() ? YamlConfiguration.loadConfiguration(configFile)
                    : YamlConfiguration.loadConfiguration(new InputStreamReader(Objects.requireNonNull(
                    TestServer.class.getClassLoader().getResourceAsStream("config.yml")), StandardCharsets.UTF_8));
            // Settings must come in path/value pairs with a String path. An odd count runs past
            // the end of the array.
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            config.save(configFile);
        }
        return new TestServer(folder);
    }

    /** Everything the console printed so far. */
    public String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** A player joins, and its join tasks (IDs after 3 s) run. */
    public StandInPlayer join(String name) {
        StandInPlayer player = server.join(name);
        // 61 ticks is just over 3 s at 20 ticks per second, so the 3 s join task has run.
        server.tick(61);
        return player;
    }

    /** A console line, as typed. */
    public String console(String line) {
        // Only what is printed during the call is returned. Output written later, such as by async
        // tasks, is not included.
        int before = output.size();
        server.handleConsoleLine(line);
        byte[] all = output.toByteArray();
        return new String(all, before, all.length - before, StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        // Stopping disables the plugins, which runs ItemCheck's onDisable and its save.
        server.stop();
    }
}
