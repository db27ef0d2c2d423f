/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();
}
