/* Stand-in for the Paper API: only the members FancyPanel uses (see README). */
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Player extends Entity, CommandSender {
    UUID getUniqueId();

    int getPing();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    boolean isOp();

    void setOp(boolean op);

    World getWorld();

    double getHealth();

    int getLevel();

    void kick(Component message);
}
