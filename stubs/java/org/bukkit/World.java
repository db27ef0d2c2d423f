/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Entity;

public interface World {
    String getName();

    File getWorldFolder();

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();
}
