/*
 * Forwards in-game chat and advancement messages to an HTTP service once the server has been
 * paired from the console. Pairing posts a one-time code on a single background thread, then hands
 * the returned credential to the main thread, which stores it in config. Event handlers queue JSON
 * events only while a credential is held. A task on the same thread drains them every two seconds
 * and posts each batch under a random id. A 401 clears the credential, while rate limits, server
 * errors or exceptions pause sending for ten seconds.
 */
package wtf.flanker.bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.text.PaperComponents;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class FlankerBridge extends JavaPlugin implements Listener {
    /**
     * Request paths are appended directly to this base, so an override through the flanker.api
     * property must end with a slash, as the default does.
     */
    private static final String API = System.getProperty("flanker.api", "https://service.example/api/minecraft/");
    /**
     * Redirects are not followed, so a 3xx reaches the caller as a status code and pairing counts
     * it as a failure.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Bounded at 100 events; add uses offer, so a full queue drops new events instead of blocking
     * event threads.
     */
    private final ArrayBlockingQueue<JsonObject> queue = new ArrayBlockingQueue<>(100);
    private final AtomicBoolean pairing = new AtomicBoolean();
    /**
     * An empty string means unpaired. It is volatile because async chat threads, the sender thread
     * and the main thread all read or write it.
     */
    private volatile String credential = "";
    private PlainTextComponentSerializer announcements;
    /**
     * Epoch milliseconds before which flush sends nothing; it starts at zero, so sending begins at
     * once.
     */
    private volatile long resumeAt;
    private ScheduledExecutorService sender;
    private static final Gson JSON = new Gson();

    @Override
    public void onEnable() {
        announcements = PlainTextComponentSerializer.builder().flattener(PaperComponents.flattener()).build();
        saveDefaultConfig();
        credential = getConfig().getString("credential", "");
        // A stored value in the wrong format is treated as unpaired, for example one with
        // uppercase hex digits.
        if (!credential.matches("fb1_[a-f0-9]{64}")) credential = "";
        protectConfig();
        getServer().getPluginManager().registerEvents(this, this);
        sender = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "FlankerBridge"); t.setDaemon(true); return t; });
        // With a fixed delay, the next run starts two seconds after the previous one ends, so a
        // slow post of up to eight seconds never overlaps another. The single thread also runs
        // pairing requests one after another with flushes.
        sender.scheduleWithFixedDelay(this::flush, 2, 2, TimeUnit.SECONDS);
        getLogger().info(credential.isEmpty() ? "Not paired. Follow https://service.example/minecraft" : "Paired. Sending chat and advancement events only.");
    }
    /**
     * Events still queued are discarded, not sent.
     */
    @Override public void onDisable() { if (sender != null) sender.shutdownNow(); queue.clear(); }
    private void protectConfig() {
        try { Files.setPosixFilePermissions(getDataFolder().toPath().resolve("config.yml"), PosixFilePermissions.fromString("rw-------")); }
        // file systems without POSIX permissions are skipped silently
        catch (UnsupportedOperationException ignored) { }
        catch (Exception e) { getLogger().warning("Could not restrict config.yml permissions. Keep this file private."); }
    }
    @Override public boolean onCommand(CommandSender from, Command cmd, String label, String[] args) {
        // Rejects every sender except the local console, including a remote console.
        if (!(from instanceof ConsoleCommandSender) || from instanceof RemoteConsoleCommandSender) {
            from.sendMessage("Use the Minecraft host console for Flanker pairing."); return true; }
        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            from.sendMessage(credential.isEmpty() ? "Flanker is not paired." : "Flanker is paired. Credentials are never shown here."); return true; }
        if (args.length == 1 && args[0].equalsIgnoreCase("unlink")) {
            // Refused during pairing, because the pending main-thread task would otherwise write
            // the new credential back after this removal.
            if (pairing.get()) { from.sendMessage("Pairing is in progress. Try again shortly."); return true; }
            credential = "";
            queue.clear();
            getConfig().set("credential", "");
            saveConfig(); protectConfig();
            from.sendMessage("Local credential removed. Also run minecraftlink disconnect in Discord to revoke it on Flanker."); return true; }
        // Link needs exactly two arguments, with a code of fbp_ followed by 64 lowercase hex
        // characters.
        if (args.length != 2 || !args[0].equalsIgnoreCase("link") || !args[1].matches("fbp_[a-f0-9]{64}")) {
            from.sendMessage("Usage: flanker link <code> | flanker status | flanker unlink"); return true; }
        if (!pairing.compareAndSet(false, true)) { from.sendMessage("Pairing is already in progress."); return true; }
        String code = args[1];
        // the pairing flag is released by the main-thread task once the credential is stored, or here if that task was never queued
        sender.execute(() -> { boolean queued = false; try {
            JsonObject data = new JsonObject(); data.addProperty("code", code);
            // The empty token means no Authorization header is sent for pairing.
            HttpResponse<String> response = post("pair", data, "");
            if (response.statusCode() != 200) { getLogger().warning("Pairing failed. Request a new code in Discord and try again."); return; }
            String token = JsonParser.parseString(response.body()).getAsJsonObject().get("credential").getAsString();
            if (!token.matches("fb1_[a-f0-9]{64}")) throw new IllegalStateException();
            // Stores the credential and writes config on the main thread. Clearing the queue drops
            // events built under the previous credential.
            getServer().getScheduler().runTask(this, () -> { try {
                credential = token; queue.clear(); getConfig().set("credential", token); saveConfig(); protectConfig();
                getLogger().info("Paired with Flanker. Chat and advancements will use the channels selected in Discord.");
            } finally { pairing.set(false); } });
            queued = true;
        } catch (Exception e) { getLogger().warning("Could not pair with Flanker. Check outbound HTTPS and request a new code if needed."); } finally { if (!queued) pairing.set(false); } });
        from.sendMessage("Pairing with Flanker..."); return true;
    }
    private HttpResponse<String> post(String path, JsonObject data, String token) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(API + path)).timeout(Duration.ofSeconds(8))
            .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(JSON.toJson(data)));
        if (!token.isEmpty()) req.header("Authorization", "Bearer " + token);
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }
    /**
     * MONITOR with ignoreCancelled forwards only chat that was not cancelled, as plain text.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void chat(AsyncChatEvent event) { add("chat", event.getPlayer().getName(), PlainTextComponentSerializer.plainText().serialize(event.message())); }
    @EventHandler(priority = EventPriority.MONITOR)
    public void advancement(PlayerAdvancementDoneEvent event) {
        // Without an announcement message, nothing is forwarded for this advancement.
        if (event.message() == null) return;
        String rendered = announcements.serialize(event.message());
        // Fallback text from the advancement key, for example story/mine_stone gives "<name>
        // earned story mine stone".
        if (rendered.isBlank()) rendered = event.getPlayer().getName() + " earned " + event.getAdvancement().getKey().getKey().replace('/', ' ').replace('_', ' ');
        add("achievement", event.getPlayer().getName(), rendered); }
    private void add(String kind, String name, String text) {
        // Events are dropped while unpaired, and blank texts are skipped.
        if (credential.isEmpty() || text.isBlank()) return;
        JsonObject event = new JsonObject(); event.addProperty("kind", kind); event.addProperty("player", name);
        // Caps text at 400 characters, so a 450-character message sends its first 400.
        event.addProperty("text", text.substring(0, Math.min(400, text.length())));
        queue.offer(event);
    }
    private void flush() {
        // Takes one snapshot of the credential, so the batch and the 401 check both use the same
        // token even if pairing changes it meanwhile.
        String token = credential;
        if (token.isEmpty() || System.currentTimeMillis() < resumeAt) return;
        // At most ten events go per post; any left wait for the next run, two seconds later. The
        // drained events are not put back, whatever the outcome.
        List<JsonObject> events = new ArrayList<>(); queue.drainTo(events, 10); if (events.isEmpty()) return;
        // Each batch gets a fresh random id.
        JsonObject body = new JsonObject(); body.addProperty("id", UUID.randomUUID().toString());
        JsonArray batch = new JsonArray(); events.forEach(batch::add); body.add("events", batch);
        try {
            HttpResponse<String> response = post("events", body, token);
            // The credential is only cleared if it is unchanged, so a 401 for an old token cannot
            // wipe one paired in the meantime.
            if (response.statusCode() == 401 && token.equals(credential)) { credential = ""; queue.clear(); getLogger().warning("Flanker connection revoked. Pair again using a new Discord code."); }
            // back off for ten seconds on rate limits and server errors
            else if (response.statusCode() == 429 || response.statusCode() >= 500) resumeAt = System.currentTimeMillis() + 10000;
        } catch (Exception ignored) { resumeAt = System.currentTimeMillis() + 10000; }
    }
}
