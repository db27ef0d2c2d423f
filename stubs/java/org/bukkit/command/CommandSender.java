/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
