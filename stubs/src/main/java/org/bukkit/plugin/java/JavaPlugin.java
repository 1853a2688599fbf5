// Paper API stand-in.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
    private Server server; private File folder; private Logger logger; private FileConfiguration config;
    public final void init(Server server, File folder, Logger logger) { this.server = server; this.folder = folder; this.logger = logger; }
    public Server getServer() { return server; }
    public File getDataFolder() { return folder; }
    public Logger getLogger() { return logger; }
    private Path file() { return folder.toPath().resolve("config.yml"); }
    /**
     * Bukkit also merges defaults from the jar's config.yml; this returns only the file's values.
     */
    public FileConfiguration getConfig() { try { return config = config != null ? config : new FileConfiguration(file()); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public void saveDefaultConfig() { try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
        folder.mkdirs(); if (!Files.exists(file())) Files.copy(in, file()); } catch (IOException e) { throw new UncheckedIOException(e); } }
    /**
     * Failed saves throw here; Bukkit logs them instead.
     */
    public void saveConfig() { try { getConfig().save(file()); } catch (IOException e) { throw new UncheckedIOException(e); } }
    public void onEnable() { }
    public void onDisable() { }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }
}
