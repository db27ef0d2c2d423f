/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
