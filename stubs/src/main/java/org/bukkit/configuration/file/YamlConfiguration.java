// Stand-in for the Bukkit API (a small replacement written for this project, not Bukkit's code).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.representer.Representer;

/**
 * A configuration read and written as YAML through snakeyaml: block style, 2-space indent. Nested maps are
 * loaded as sections. The leading comment lines of a file are kept as the header; other comments are not kept.
 */
public class YamlConfiguration extends FileConfiguration {
    private static final String COMMENT_PREFIX = "# ";

    private final Yaml yaml;

    public YamlConfiguration() {
        DumperOptions dumperOptions = new DumperOptions();
        dumperOptions.setIndent(2);
        dumperOptions.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumperOptions.setAllowUnicode(true);
        LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setMaxAliasesForCollections(Integer.MAX_VALUE);
        loaderOptions.setCodePointLimit(Integer.MAX_VALUE);
        yaml = new Yaml(new SafeConstructor(loaderOptions), new SectionRepresenter(dumperOptions),
                dumperOptions, loaderOptions);
    }

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        String header = options().header();
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) {
                out.append(line.isEmpty() ? "#" : COMMENT_PREFIX + line).append('\n');
            }
            out.append('\n');
        }
        Map<String, Object> values = getValues(false);
        if (!values.isEmpty()) {
            out.append(yaml.dump(values));
        }
        return out.toString();
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        if (contents == null) {
            throw new IllegalArgumentException("Contents cannot be null");
        }
        Object input;
        try {
            input = yaml.load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException(e);
        } catch (ClassCastException e) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        if (input != null && !(input instanceof Map)) {
            throw new InvalidConfigurationException("Top level is not a Map.");
        }
        map.clear();
        String header = parseHeader(contents);
        if (!header.isEmpty()) {
            options().header(header);
        }
        if (input != null) {
            convertMapsToSections((Map<?, ?>) input, this);
        }
    }

    protected void convertMapsToSections(Map<?, ?> input, ConfigurationSection section) {
        for (Map.Entry<?, ?> e : input.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                convertMapsToSections(m, section.createSection(key));
            } else {
                section.set(key, e.getValue());
            }
        }
    }

    /** The comment lines at the very top of the text, without their '#' prefix. */
    protected String parseHeader(String input) {
        StringBuilder result = new StringBuilder();
        for (String line : input.split("\r?\n", -1)) {
            if (!line.startsWith("#")) {
                break;
            }
            String text = line.startsWith(COMMENT_PREFIX) ? line.substring(2) : line.substring(1);
            if (result.length() > 0) {
                result.append('\n');
            }
            result.append(text);
        }
        return result.toString();
    }

    @Override
    public YamlConfigurationOptions options() {
        if (options == null) {
            options = new YamlConfigurationOptions(this);
        }
        return (YamlConfigurationOptions) options;
    }

    /** Loads the file; a missing file gives an empty configuration, a bad one is logged and gives what was read. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (file == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException ignored) {
            // an absent file is an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        if (reader == null) {
            throw new IllegalArgumentException("Reader cannot be null");
        }
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }

    /** Writes sections as maps, enums by name, UUIDs as text, and any other unknown object as its string form. */
    private static final class SectionRepresenter extends Representer {
        SectionRepresenter(DumperOptions options) {
            super(options);
            this.multiRepresenters.put(ConfigurationSection.class,
                    data -> representData(((ConfigurationSection) data).getValues(false)));
            this.multiRepresenters.put(Enum.class,
                    data -> representScalar(Tag.STR, ((Enum<?>) data).name()));
            this.representers.put(java.util.UUID.class, data -> representScalar(Tag.STR, data.toString()));
            // Bukkit writes a ConfigurationSerializable value as a map of its fields plus a type
            // entry, but this stub has no such case, so that value, like any type no earlier
            // representer takes, is saved as its toString text and loads back as a plain string.
            this.representers.put(null, data -> representScalar(Tag.STR, String.valueOf(data)));
        }
    }
}
