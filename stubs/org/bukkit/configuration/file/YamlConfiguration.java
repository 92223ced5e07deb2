// Stand-in for Paper's API (not Paper's code): YAML read with SnakeYAML, in UTF-8.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private YamlConfiguration(Map<String, Object> values) { super(values); }

    /** A file that is missing, unreadable or not YAML gives an empty configuration, as in Paper. */
    public static YamlConfiguration loadConfiguration(File file) {
        Map<String, Object> values = new LinkedHashMap<>();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            if (new Yaml().load(reader) instanceof Map<?, ?> map) values = withStringKeys(map);
        } catch (IOException | YAMLException e) {
            // Also reached for a missing file, which Paper skips silently, logging only other
            // failures.
            System.err.println("Cannot load " + file + ": " + e);
        }
        return new YamlConfiguration(values);
    }

    // YAML keys such as 128 or "on" load as numbers and booleans; paths are strings.
    private static Map<String, Object> withStringKeys(Map<?, ?> map) {
        Map<String, Object> copy = new LinkedHashMap<>();
        map.forEach((key, value) -> copy.put(String.valueOf(key),
                value instanceof Map<?, ?> child ? withStringKeys(child) : value));
        return copy;
    }
}
