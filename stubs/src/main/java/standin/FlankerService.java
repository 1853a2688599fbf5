// Stand-in for the Flanker service: pairing codes, credentials, event batches.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;

public final class FlankerService {
    private final Set<String> codes = ConcurrentHashMap.newKeySet(), credentials = ConcurrentHashMap.newKeySet();
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final HttpServer http;

    public FlankerService(int port) throws IOException { http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0); http.createContext("/api/minecraft/", this::handle); http.start(); }
    public static void main(String[] args) throws IOException {
        FlankerService service = new FlankerService(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Pairing code: " + service.code());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; )
            if (line.trim().equals("code")) System.out.println("Pairing code: " + service.code());
            else if (line.trim().equals("disconnect")) { service.disconnect(); System.out.println("Revoked."); }
    }
    private static String hex() { byte[] bytes = new byte[32]; new SecureRandom().nextBytes(bytes); return HexFormat.of().formatHex(bytes); }
    public String code() { String code = "fbp_" + hex(); codes.add(code); return code; }
    public void disconnect() { credentials.clear(); }
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")), answer = "{}"; int status = 401;
        try { JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody())).getAsJsonObject();
            if (path.endsWith("/pair")) { status = 400; if (codes.remove(body.get("code").getAsString())) { String credential = "fb1_" + hex(); credentials.add(credential); status = 200; answer = "{\"credential\":\"" + credential + "\"}"; } }
            else if (path.endsWith("/events") && auth.startsWith("Bearer ") && credentials.contains(auth.substring(7))) { status = 200; body.getAsJsonArray("events").forEach(element -> { JsonObject event = element.getAsJsonObject();
                String line = "[" + event.get("kind").getAsString() + "] " + event.get("player").getAsString() + ": " + event.get("text").getAsString(); events.add(line); System.out.println(line); }); }
        } catch (RuntimeException e) { status = 400; }
        exchange.sendResponseHeaders(status, answer.length()); exchange.getResponseBody().write(answer.getBytes()); exchange.close();
    }
}
