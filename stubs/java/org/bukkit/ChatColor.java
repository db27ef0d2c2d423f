/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit;

public enum ChatColor {
    GOLD('6'),
    RED('c'),
    RESET('r');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }

    /** Removes every colour code from a message. */
    public static String stripColor(String message) {
        return message == null ? null : message.replaceAll("\u00a7[0-9a-fk-or]", "");
    }
}
