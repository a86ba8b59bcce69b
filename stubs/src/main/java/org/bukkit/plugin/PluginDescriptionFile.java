// Stand-in for the Bukkit/Spigot API (stubs/): only the members the plugin and the stand-in server use.
package org.bukkit.plugin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** plugin.yml: name, version, main, softdepend, commands and permissions. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        try {
            Object loaded = new Yaml().load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
                throw new InvalidDescriptionException("plugin.yml needs name and main");
            }
            yaml = new LinkedHashMap<>();
            map.forEach((key, value) -> yaml.put(String.valueOf(key), value));
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e.getMessage());
        }
    }

    public String getName() { return String.valueOf(yaml.get("name")); }

    public String getVersion() { return String.valueOf(yaml.getOrDefault("version", "")); }

    public String getMain() { return String.valueOf(yaml.get("main")); }

    @SuppressWarnings("unchecked")
    public List<String> getSoftDepend() { return (List<String>) yaml.getOrDefault("softdepend", List.of()); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of());
    }

    /** Each permission with its settings (default: true, false, op or not op). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        return (Map<String, Map<String, Object>>) yaml.getOrDefault("permissions", Map.of());
    }
}
