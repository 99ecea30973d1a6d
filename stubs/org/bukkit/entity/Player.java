package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

/** Stand-in for Bukkit's Player: one who joined the server. */
public interface Player extends OfflinePlayer {
}
