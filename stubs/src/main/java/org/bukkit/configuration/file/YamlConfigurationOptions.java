// Stand-in for the Bukkit API, for the plugin's build and tests.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Options of a {@link YamlConfiguration}: only the header, written as comment lines at the top. */
public class YamlConfigurationOptions {
    private List<String> header = new ArrayList<>();

    YamlConfigurationOptions() {
    }

    public YamlConfigurationOptions setHeader(List<String> lines) {
        header = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        return this;
    }

    public List<String> getHeader() {
        return Collections.unmodifiableList(header);
    }
}
