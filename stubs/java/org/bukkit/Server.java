/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    String getVersion();

    String getBukkitVersion();

    String getMinecraftVersion();

    String getIp();

    int getPort();

    boolean getOnlineMode();

    boolean hasWhitelist();

    int getMaxPlayers();

    int getViewDistance();

    int getSimulationDistance();

    double[] getTPS();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    List<World> getWorlds();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ConsoleCommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);

    Spigot spigot();

    /**
     * Abstract here, whereas in the Paper API Spigot is a concrete class whose restart throws
     * UnsupportedOperationException unless overridden.
     */
    abstract class Spigot {
        public abstract void restart();
    }
}
