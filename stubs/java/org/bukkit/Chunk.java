/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit;

public interface Chunk {
}
