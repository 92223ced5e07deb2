// Stand-in for Paper's API (not Paper's code): a section of a YAML configuration, read and written
// by dotted paths such as "teleport-on-violation.x". Child sections are nested maps.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> values;

    public ConfigurationSection(Map<String, Object> values) { this.values = values; }

    private Object find(String path) {
        Object node = values;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) return null;
            node = map.get(key);
        }
        return node;
    }

    // A missing value, or one of another type, gives the default.
    public double  getDouble(String path, double def)   { return find(path) instanceof Number n ? n.doubleValue() : def; }
    public long    getLong(String path, long def)       { return find(path) instanceof Number n ? n.longValue()   : def; }
    public int     getInt(String path, int def)         { return find(path) instanceof Number n ? n.intValue()    : def; }
    public boolean getBoolean(String path, boolean def) { return find(path) instanceof Boolean b ? b              : def; }

    public String getString(String path, String def) {
        Object value = find(path);
        return value != null ? value.toString() : def;
    }

    /**
     * Turns any non-null element into text; Paper keeps only strings and primitive wrappers.
     */
    public List<String> getStringList(String path) {
        return find(path) instanceof List<?> list
                ? list.stream().filter(Objects::nonNull).map(Object::toString).toList()
                : List.of();
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return find(path) instanceof Map<?, ?> map ? new ConfigurationSection((Map<String, Object>) map) : null;
    }

    /** The direct children in file order; with deep, their descendants' dotted paths too. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof Map) {
                getConfigurationSection(key).getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    /** Creates the sections on the path that are missing. */
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        // A null value is stored here; Paper removes the key instead.
        String[] keys = path.split("\\.");
        Map<String, Object> node = values;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new LinkedHashMap<String, Object>());
            node = (Map<String, Object>) node.get(keys[i]);
        }
        node.put(keys[keys.length - 1], value);
    }
}
