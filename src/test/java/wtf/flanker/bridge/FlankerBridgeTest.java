/*
 * Runs the bridge plugin end to end against an in-process server and Flanker service. start()
 * launches the service once on a free port, publishes its address as the flanker.api system
 * property and copies the messages logged to FlankerBridge into log. Each test calls enable() to
 * load the plugin afresh into a temporary folder, drives it with console lines through run(), and
 * checks replies, the saved config and the events the service received. Outcomes that happen off
 * the calling thread are polled for with await().
 */
package wtf.flanker.bridge;

import static org.junit.jupiter.api.Assertions.*;

import io.papermc.paper.event.player.AsyncChatEvent;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;
import net.kyori.adventure.text.Component;
import org.bukkit.command.*;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import standin.*;

class FlankerBridgeTest {
    static final String PAIRED = "Flanker is paired. Credentials are never shown here.", NOT_PAIRED = "Flanker is not paired.";
    /**
     * The log list is filled from whatever thread logs, hence the copy-on-write list; enable()
     * clears it so logged() sees only messages since the last enable. Holding LOGGER in a static
     * field keeps the logger and its handler from being garbage-collected.
     */
    static final Logger LOGGER = Logger.getLogger("FlankerBridge"); static final List<String> log = new CopyOnWriteArrayList<>();
    static FlankerService service;
    @TempDir Path folder;
    ServerMain server;
    final List<String> said = new ArrayList<>();
    interface RemoteConsole extends ConsoleCommandSender, RemoteConsoleCommandSender { }

    @BeforeAll static void start() throws Exception {
        service = new FlankerService(0); System.setProperty("flanker.api", "http://127.0.0.1:" + service.http.getAddress().getPort() + "/api/minecraft/");
        LOGGER.addHandler(new StreamHandler() { @Override public void publish(LogRecord record) { log.add(record.getMessage()); } });
    }
    void enable() throws Exception { log.clear(); server = new ServerMain(); server.enable(getClass().getClassLoader(), folder.toFile()); }
    Path config() { return folder.resolve("FlankerBridge/config.yml"); }
    /**
     * Returns said itself, cleared first, so check the result before the next run overwrites it.
     */
    List<String> run(String line) throws Exception { said.clear(); server.console((ConsoleCommandSender) said::add, line); return said; }
    /**
     * Polls up to 100 times at 100 ms, about ten seconds, then asserts once more so a timeout
     * fails instead of passing silently.
     */
    static void await(Callable<Boolean> done) throws Exception { for (int i = 0; i < 100 && !done.call(); i++) Thread.sleep(100); assertTrue(done.call()); }
    static boolean logged(String start) { return log.stream().anyMatch(message -> message.startsWith(start)); }
    void assertStatus(String status) throws Exception { assertEquals(List.of(status), run("flanker status")); }
    /**
     * String.matches must cover the whole file, and the mode masked with 0777 must be exactly
     * owner read-write.
     */
    void assertConfig(String regex) throws Exception { assertTrue(Files.readString(config()).matches(regex)); assertEquals(0600, (int) Files.getAttribute(config(), "unix:mode") & 0777); }

    @Test void consoleCommands() throws Exception {
        enable(); assertTrue(logged("Not paired.")); assertConfig("credential: \"\"\n");
        assertStatus(NOT_PAIRED);
        // A code like x gets the usage line at once, whereas fbp_ plus 64 hex digits is passed on
        // to the service.
        for (String line : List.of("flanker", "flanker link x")) assertEquals(List.of("Usage: flanker link <code> | flanker status | flanker unlink"), run(line));
        for (CommandSender from : List.<CommandSender>of(said::add, (RemoteConsole) said::add)) { said.clear(); server.console(from, "flanker status"); assertEquals(List.of("Use the Minecraft host console for Flanker pairing."), said); }
        Files.writeString(config(), "credential: fb1_" + "a".repeat(64)); enable();
        assertStatus(PAIRED);
        // After unlink the empty credential is expected single-quoted, unlike the double quotes
        // written on the first enable.
        run("flanker unlink"); assertConfig("credential: ''\n");
        assertStatus(NOT_PAIRED);
        Files.writeString(config(), "credential: fb1_xyz"); enable();
        assertStatus(NOT_PAIRED);
    }
    @Test void linksForwardsAndIsRevoked() throws Exception {
        enable(); assertEquals(List.of("Pairing with Flanker..."), run("flanker link " + service.code()));
        await(() -> logged("Paired with Flanker.")); assertConfig("credential: fb1_[a-f0-9]{64}\n");
        assertStatus(PAIRED);
        // The 500 characters are expected to arrive as 400, and story/mine_stone with no message
        // text is expected to become "Steve earned story mine stone".
        run("chat Steve " + "x".repeat(500)); run("advancement Steve story/mine_stone"); run("advancement Alex story/smelt_iron Alex made it");
        server.getPluginManager().callEvent(new PlayerAdvancementDoneEvent(() -> "Hidden", null, null));
        AsyncChatEvent cancelled = new AsyncChatEvent(() -> "Hidden", Component.text("cancelled")); cancelled.setCancelled(true); server.getPluginManager().callEvent(cancelled);
        run("chat Steve done"); await(() -> service.events.contains("[chat] Steve: done"));
        assertTrue(service.events.containsAll(List.of("[chat] Steve: " + "x".repeat(400), "[achievement] Steve: Steve earned story mine stone", "[achievement] Alex: Alex made it")));
        assertFalse(service.events.toString().contains("Hidden"));
        enable(); assertStatus(PAIRED);
        // Revoking only clears the service's credentials; the test expects the next chat upload to
        // unpair the plugin.
        service.disconnect(); run("chat Steve revoked");
        await(() -> logged("Flanker connection revoked.")); assertStatus(NOT_PAIRED);
    }
    @Test void anUnknownCodeStaysNotPaired() throws Exception {
        enable(); run("flanker link fbp_" + "0".repeat(64));
        await(() -> logged("Pairing failed.")); assertStatus(NOT_PAIRED);
    }
}
