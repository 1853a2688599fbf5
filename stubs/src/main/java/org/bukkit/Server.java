// Paper API stand-in.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Only two of Bukkit's many Server methods exist here.
 */
public interface Server { PluginManager getPluginManager(); BukkitScheduler getScheduler(); }
