/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit.plugin;

import java.io.File;

import org.bukkit.command.PluginCommand;

public interface Plugin {
    String getName();

    PluginDescriptionFile getDescription();

    File getDataFolder();

    boolean isEnabled();

    PluginCommand getCommand(String name);
}
