/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit.command;

import org.bukkit.ChatColor;

public abstract class Command {
    private String permission;

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** True when the sender may run this command; otherwise tells the sender so. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || target.hasPermission(permission)) {
            return true;
        }
        target.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command.");
        return false;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
}
