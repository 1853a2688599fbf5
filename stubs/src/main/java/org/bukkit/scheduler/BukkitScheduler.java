// Paper API stand-in.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Bukkit's runTask returns a BukkitTask; this one returns nothing.
 */
public interface BukkitScheduler { void runTask(JavaPlugin plugin, Runnable task); }
