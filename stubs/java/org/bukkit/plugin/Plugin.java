/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit.plugin;

import java.io.File;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    boolean isEnabled();
}
