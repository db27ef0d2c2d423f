/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
