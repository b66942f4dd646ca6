// Stand-in of the Bukkit API, written from what the Upgrader plug-in calls; not the real server API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section read from YAML: top-level keys, with numbers converted as a server converts them. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public MemorySection(Map<?, ?> values) {
        if (values != null) values.forEach((k, v) -> map.put(String.valueOf(k), v));
    }

    /**
     * The deep flag is ignored, so only top-level keys come back, unlike Bukkit, which with deep
     * true also lists nested paths.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public String getString(String path, String def) {
        // A path is looked up as one top-level key, so a dotted path such as a.b finds nothing
        // here, while Bukkit walks nested sections.
        Object v = map.get(path);
        return v != null ? v.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return map.get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return map.get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return map.get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (map.get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null) out.add(o.toString());
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return map.get(path) instanceof Map<?, ?> m ? new MemorySection(m) : null;
    }
}
