// Stand-in for the Bukkit API, for the plugin's build and tests.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: values, child sections and comments per key, in insertion order. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();
    private final MemorySection parent;
    private final String name;

    /** A root section. */
    protected MemorySection() {
        this(null, "");
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /** The section holding the last key of the path, or null (created on the way when create is set). */
    private MemorySection holder(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        // Keys are split on a fixed '.', unlike Bukkit, where the root's options set the path
        // separator.
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object child = section.map.get(key);
            if (!(child instanceof MemorySection)) {
                if (!create) {
                    return null;
                }
                child = section.createSection(key);
            }
            section = (MemorySection) child;
        }
        return section;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isSet(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        MemorySection section = holder(path, false);
        Object value = section == null ? null : section.map.get(lastKey(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = holder(path, value != null);
        if (section == null) {
            return;
        }
        // An empty path is stored under the key "" here, unlike Bukkit, which throws
        // IllegalArgumentException.
        String key = lastKey(path);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
            section.inlineComments.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection child = section.createSection(key);
            values.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        // A section gives def here, unlike Bukkit, which returns the section's toString().
        return value == null || value instanceof ConfigurationSection ? def : String.valueOf(value);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        if (value instanceof Number number) {
            return number.intValue();
        }
        // Numeric text is parsed here, unlike Bukkit, whose getInt gives def for any value that is
        // not a Number.
        if (value instanceof String text) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    @Override
    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection createSection(String path) {
        MemorySection section = holder(path, true);
        String key = lastKey(path);
        MemorySection child = new MemorySection(section, key);
        section.map.put(key, child);
        return child;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCurrentPath() {
        if (parent == null) {
            return "";
        }
        String above = parent.getCurrentPath();
        return above.isEmpty() ? name : above + "." + name;
    }

    @Override
    public List<String> getComments(String path) {
        return readComments(path, false);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        writeComments(path, lines, false);
    }

    @Override
    public List<String> getInlineComments(String path) {
        return readComments(path, true);
    }

    @Override
    public void setInlineComments(String path, List<String> lines) {
        writeComments(path, lines, true);
    }

    private List<String> readComments(String path, boolean inline) {
        MemorySection section = holder(path, false);
        List<String> lines = section == null ? null
                : (inline ? section.inlineComments : section.comments).get(lastKey(path));
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    /** Like Bukkit, comments are kept only for a path that is set; null or empty removes them. */
    private void writeComments(String path, List<String> lines, boolean inline) {
        MemorySection section = holder(path, false);
        String key = lastKey(path);
        if (section == null || !section.map.containsKey(key)) {
            return;
        }
        Map<String, List<String>> target = inline ? section.inlineComments : section.comments;
        if (lines == null || lines.isEmpty()) {
            target.remove(key);
        } else {
            List<String> copy = new ArrayList<>();
            lines.forEach(line -> copy.add(line == null ? "" : line));
            target.put(key, copy);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + getCurrentPath() + "']";
    }
}
