/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** The contents of a plugin.yml. */
public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> loaded = new Yaml().load(stream);
        // Bukkit throws InvalidDescriptionException when name, version or main is missing; here
        // any content is accepted and those getters give null.
        this.map = loaded == null ? Map.of() : loaded;
    }

    private String string(String key) {
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public String getName() {
        return string("name");
    }

    public String getVersion() {
        return string("version");
    }

    public String getMain() {
        return string("main");
    }

    public String getDescription() {
        return string("description");
    }

    public List<String> getAuthors() {
        List<String> authors = new ArrayList<>();
        if (map.get("author") != null) authors.add(string("author"));
        if (map.get("authors") instanceof List<?> list) list.forEach(a -> authors.add(String.valueOf(a)));
        return authors;
    }

    /** Command name to its settings (permission, usage, ...). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object commands = map.get("commands");
        return commands instanceof Map ? (Map<String, Map<String, Object>>) commands : new LinkedHashMap<>();
    }
}
