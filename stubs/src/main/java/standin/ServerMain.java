// Stand-in for a Paper server: enables plugins/*.jar and runs console lines.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class ServerMain implements Server {
    private final ExecutorService main = Executors.newSingleThreadExecutor();
    private final PluginManager plugins = new PluginManager();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final List<JavaPlugin> enabled = new ArrayList<>();
    @Override public PluginManager getPluginManager() { return plugins; }
    @Override public BukkitScheduler getScheduler() { return (plugin, task) -> main.execute(task); }

    public static void main(String[] args) throws Exception {
        ServerMain server = new ServerMain(); File folder = new File("plugins"); ConsoleCommandSender console = System.out::println; folder.mkdirs();
        for (File jar : folder.listFiles((dir, name) -> name.endsWith(".jar")))
            server.enable(new URLClassLoader(new URL[] { jar.toURI().toURL() }, ServerMain.class.getClassLoader()), folder);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) try { server.console(console, line); } catch (Exception e) { e.printStackTrace(); }
    }
    public JavaPlugin enable(ClassLoader loader, File folder) throws Exception {
        Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml")); String name = description.get("name").toString();
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.get("main").toString()).getDeclaredConstructor().newInstance();
        plugin.init(this, new File(folder, name), Logger.getLogger(name)); ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet().forEach(command -> commands.put(command.toString(), plugin));
        // No onLoad step comes before onEnable here, unlike Bukkit.
        plugin.onEnable(); enabled.add(plugin); return plugin;
    }
    /** Runs a console line on the main thread; chat fires off it. */
    public void console(CommandSender from, String line) throws Exception {
        String[] words = line.trim().split("\\s+"), text = line.trim().split("\\s+", words[0].equals("chat") ? 3 : 4);
        if (words[0].equals("chat") && words.length > 2) { plugins.callEvent(new AsyncChatEvent(() -> words[1], Component.text(text[2]))); return; }
        main.submit(() -> {
            // The boolean from onCommand is ignored and names match case-sensitively; Bukkit sends
            // the command's usage on false and lowercases the label.
            if (commands.containsKey(words[0])) commands.get(words[0]).onCommand(from, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
            else if (words[0].equals("advancement") && words.length > 2) plugins.callEvent(new PlayerAdvancementDoneEvent(() -> words[1], () -> new NamespacedKey("minecraft", words[2]),
                text.length > 3 ? Component.text(text[3]) : Component.translatable("chat.type.advancement.task", Component.text(words[1]), Component.text(words[2]))));
            else if (words[0].equals("stop")) { enabled.forEach(JavaPlugin::onDisable); System.exit(0); }
            else from.sendMessage(commands.keySet() + ", chat, advancement, stop");
            return null; }).get();
    }
}
