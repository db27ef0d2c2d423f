/*
 * Lists and deletes Bukkit plugins kept as jars in the server's plugins folder. list reads
 * plugin.yml from each jar, overlays live state from the Bukkit PluginManager, adds loaded plugins
 * that had no matching jar, and sorts by name. Entry paths are relative to the server root with
 * forward slashes. deletePlugin and clearData take those same strings back and resolve them
 * through requireDirectChildOfPlugins before removing anything.
 */
package dev.syvaren.fancypanel.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public class PluginManagerService {

    private final Path root;
    private final Path pluginsDir;
    private final PluginManager bukkitPluginManager;

    public PluginManagerService(Path root, PluginManager bukkitPluginManager) {
        // Normalized once so that equality checks on resolved paths and relativize all work from
        // the same base.
        this.root = root.toAbsolutePath().normalize();
        this.pluginsDir = this.root.resolve("plugins");
        this.bukkitPluginManager = bukkitPluginManager;
    }

    /**
     * One row per plugin; jarPath stays null for a loaded plugin with no jar in plugins/, and
     * dataFolderPath stays null unless that folder exists as a directory.
     */
    public static class PluginEntry {
        public String name;
        public String version;
        public String description;
        public String authors;
        public boolean loaded;
        public boolean enabled;
        public String jarPath;       // relative to server root
        public String dataFolderPath; // relative to server root, may be null
    }

    /**
     * Returns an empty list when plugins/ is missing; jars that can't be read, lack plugin.yml or
     * declare a blank name are skipped silently.
     */
    public List<PluginEntry> list() throws IOException {
        List<PluginEntry> entries = new ArrayList<>();
        if (!Files.isDirectory(pluginsDir)) {
            return entries;
        }

        try (Stream<Path> stream = Files.list(pluginsDir)) {
            // Only direct children of plugins/ ending in .jar, in any case, are read, in
            // case-insensitive name order.
            List<Path> jars = stream.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jar"))
                    .sorted(Comparator.comparing(p -> p.getFileName().toString().toLowerCase()))
                    .toList();

            for (Path jar : jars) {
                PluginEntry entry = readJarDescriptor(jar);
                if (entry == null) continue;

                // Looked up by the plugin.yml name; for a loaded plugin, the running version
                // replaces the one read from the jar.
                Plugin loadedPlugin = bukkitPluginManager.getPlugin(entry.name);
                if (loadedPlugin != null) {
                    entry.loaded = true;
                    entry.enabled = loadedPlugin.isEnabled();
                    entry.version = loadedPlugin.getDescription().getVersion();
                    Path dataFolder = loadedPlugin.getDataFolder().toPath();
                    if (Files.isDirectory(dataFolder)) {
                        entry.dataFolderPath = relativize(dataFolder);
                    }
                } else {
                    // Not loaded: guess its data folder from the name in plugin.yml.
                    Path guessedDataFolder = pluginsDir.resolve(entry.name);
                    if (Files.isDirectory(guessedDataFolder)) {
                        entry.dataFolderPath = relativize(guessedDataFolder);
                    }
                }

                entries.add(entry);
            }
        }

        // Include loaded plugins whose jar wasn't found in plugins/. Matched by plugin name.
        for (Plugin p : bukkitPluginManager.getPlugins()) {
            // Names compare ignoring case, so a jar whose plugin.yml says "MyPlugin" suppresses a
            // loaded "myplugin".
            boolean alreadyListed = entries.stream().anyMatch(e -> e.name.equalsIgnoreCase(p.getName()));
            if (!alreadyListed) {
                PluginEntry entry = new PluginEntry();
                entry.name = p.getName();
                entry.version = p.getDescription().getVersion();
                entry.description = p.getDescription().getDescription();
                entry.authors = String.join(", ", p.getDescription().getAuthors());
                entry.loaded = true;
                entry.enabled = p.isEnabled();
                entries.add(entry);
            }
        }

        // The final order is by lower-cased name, mixing jar-backed and jar-less entries.
        entries.sort(Comparator.comparing(e -> e.name.toLowerCase()));
        return entries;
    }

    /**
     * Null means skip: the jar couldn't be opened, has no plugin.yml at its root, or declares no
     * name.
     */
    private PluginEntry readJarDescriptor(Path jarPath) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            JarEntry descriptor = jar.getJarEntry("plugin.yml");
            if (descriptor == null) return null;

            try (InputStream in = jar.getInputStream(descriptor);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(reader);
                PluginEntry entry = new PluginEntry();
                entry.name = yaml.getString("name");
                if (entry.name == null || entry.name.isBlank()) return null;

                entry.version = yaml.getString("version", "unknown");
                entry.description = yaml.getString("description", "");

                List<String> authors = new ArrayList<>();
                // Both keys are merged, so author A with authors [B, C] gives "A, B, C".
                if (yaml.isString("author")) authors.add(yaml.getString("author"));
                if (yaml.isList("authors")) {
                    for (Object a : yaml.getList("authors")) authors.add(String.valueOf(a));
                }
                entry.authors = String.join(", ", authors);

                entry.jarPath = relativize(jarPath);
                return entry;
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Either argument may be null to skip that part; the jar is removed first, so a failure on the
     * data folder still leaves the jar gone.
     */
    public void deletePlugin(String jarRelativePath, String dataFolderRelativePath) throws IOException {
        if (jarRelativePath != null) {
            Path jar = requireDirectChildOfPlugins(jarRelativePath);
            Files.deleteIfExists(jar);
        }
        if (dataFolderRelativePath != null) {
            Path folder = requireDirectChildOfPlugins(dataFolderRelativePath);
            deleteRecursively(folder);
        }
    }

    /**
     * Unlike in deletePlugin, a null path here is rejected with an IOException.
     */
    public void clearData(String dataFolderRelativePath) throws IOException {
        Path folder = requireDirectChildOfPlugins(dataFolderRelativePath);
        deleteRecursively(folder);
    }

    /** Refuses anything outside a direct child of plugins/ or that could escape the server root. */
    private Path requireDirectChildOfPlugins(String relativePath) throws IOException {
        // Checks run on the normalized form, so "plugins/Foo.jar" passes, while
        // "plugins/Foo/config.yml" (parent plugins/Foo) and "plugins/../world" (parent is the
        // root) throw SecurityException.
        if (relativePath == null || relativePath.isBlank()) throw new IOException("No path given.");
        Path resolved = root.resolve(relativePath).normalize();
        if (!resolved.getParent().equals(pluginsDir)) {
            throw new SecurityException("Refusing to touch a path outside plugins/: " + relativePath);
        }
        if (resolved.equals(pluginsDir)) {
            throw new SecurityException("Refusing to delete the plugins folder itself.");
        }
        return resolved;
    }

    private void deleteRecursively(Path target) throws IOException {
        if (!Files.exists(target)) return;
        if (Files.isDirectory(target)) {
            try (Stream<Path> walk = Files.walk(target)) {
                // Reverse order puts "a/b/c" before "a/b" before "a", so each directory is already
                // empty when its turn comes.
                walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                    try {
                        Files.delete(p);
                    } catch (IOException e) {
                        // The lambda can't throw checked exceptions, so a failure is wrapped here
                        // and unwrapped by the catch below; the first failure stops the walk and
                        // leaves the remaining files in place.
                        throw new UncheckedIOException(e);
                    }
                });
            } catch (UncheckedIOException e) {
                throw e.getCause();
            }
        } else {
            Files.deleteIfExists(target);
        }
    }

    private String relativize(Path p) {
        // Backslashes become forward slashes, so on Windows a jar yields "plugins/Foo.jar" and the
        // string matches what requireDirectChildOfPlugins expects back.
        return root.relativize(p.toAbsolutePath().normalize()).toString().replace('\\', '/');
    }
}
