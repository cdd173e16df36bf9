// Stand-in for the app's API server, which can't be reached from here. It serves the eight calls of
// ApiService under /api/v1/ on 127.0.0.1 from its own state in memory (devices, accounts, sessions,
// trials), with the menu links and server list from stubs/api-data.properties. It holds no paid
// accounts and makes none: only test accounts, valid 6 hours, at most one a week for a device.
// Run from the project's root: java stubs/ApiServer.java [port]   (port 8080 when not given)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    static final long TRIAL_SECONDS = 6 * 3600, TRIAL_EVERY_SECONDS = 7 * 86400;
    static final Pattern PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    record Account(String id, String username, String password, long exp, String deviceId, long created) {}

    record Session(String username, String deviceId) {}

    static final Properties data = new Properties();
    static final Map<String, String> devices = new HashMap<>();      // device_id (ANDROID_ID) -> server id
    static final Map<String, String> pushTokens = new HashMap<>();   // server id -> device_token
    static final Map<String, Account> accounts = new HashMap<>();    // username -> account
    static final Map<String, Session> sessions = new HashMap<>();    // bearer token -> session
    static final Map<String, Long> lastTrial = new HashMap<>();      // server id -> epoch seconds
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        try (FileReader in = new FileReader("stubs/api-data.properties", UTF_8)) {
            data.load(in);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", ApiServer::handle);
        server.start();
        System.out.println("API stand-in: http://127.0.0.1:" + port + "/api/v1/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().substring(8);
        Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        Session session = sessions.get(bearer);
        long now = Instant.now().getEpochSecond();
        int status = 200;
        String reply;
        if (session == null && call.matches("POST (logout|updateDevice)|GET (profile|servers)")) {
            status = 401;
            reply = fail();
        } else switch (call) {
            case "POST getDeviceId" -> {
                String deviceId = body.get("device_id");
                if (deviceId == null || deviceId.isEmpty()) {
                    reply = fail();
                } else {
                    String id = devices.computeIfAbsent(deviceId, k -> newSecret(8, "0123456789"));
                    if (body.containsKey("device_token")) pushTokens.put(id, body.get("device_token"));
                    reply = ok(json("id", id));
                }
            }
            case "POST trial" -> {
                String device = body.get("device_id");
                Long last = lastTrial.get(device);
                if (!devices.containsValue(device) || last != null && now - last < TRIAL_EVERY_SECONDS) {
                    reply = fail();
                } else {
                    lastTrial.put(device, now);
                    Account account = new Account(newSecret(8, "0123456789"), "itc" + newSecret(6, "0123456789"),
                            newSecret(10, "abcdefghijkmnpqrstuvwxyz23456789"), now + TRIAL_SECONDS, device, now);
                    accounts.put(account.username(), account);
                    reply = ok(json("username", account.username(), "password", account.password(),
                            "expiration_date", iso(account.exp()), "isTest", true, "device_id", device));
                }
            }
            case "POST login" -> {
                Account account = accounts.get(body.get("username"));
                // Every account here is a test account, which signs in only from its own device.
                if (account == null || !account.password().equals(body.get("password"))
                        || !account.deviceId().equals(body.get("device_id"))) {
                    reply = fail();
                } else {
                    boolean expired = now >= account.exp();
                    String token = expired ? "" : newSecret(32, "0123456789abcdef");
                    if (!expired) sessions.put(token, new Session(account.username(), account.deviceId()));
                    reply = ok(json("isTrial", true, "isExpired", expired, "exp", account.exp(), "token", token));
                }
            }
            case "POST logout" -> {
                sessions.remove(bearer);
                reply = json("success", true);
            }
            case "POST updateDevice" -> {
                String token = body.get("device_token");
                if (token == null) {
                    reply = fail();
                } else {
                    pushTokens.put(session.deviceId(), token);
                    reply = json("success", true);
                }
            }
            case "GET profile" -> {
                Account account = accounts.get(session.username());
                reply = ok(json("id", account.id(), "username", account.username(), "isTest", true,
                        "expiration_date", iso(account.exp()), "max_devices", 1, "note", null,
                        "created", iso(account.created()), "updated", iso(account.created())));
            }
            case "GET menu" -> reply = ok(data.getProperty("menu"));
            case "GET servers" -> reply = ok(data.getProperty("servers"));
            default -> {
                status = 404;
                reply = fail();
            }
        }
        System.out.println(call + " -> " + status);
        byte[] bytes = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The app sends flat JSON objects of strings.
    static Map<String, String> parse(String json) {
        Map<String, String> map = new HashMap<>();
        Matcher m = PAIR.matcher(json);
        while (m.find()) map.put(unescape(m.group(1)), unescape(m.group(2)));
        return map;
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'u' -> {
                    out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                }
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                default -> out.append(c);
            }
        }
        return out.toString();
    }

    static String json(Object... keysAndValues) {
        StringJoiner object = new StringJoiner(",", "{", "}");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object value = keysAndValues[i + 1];
            object.add(quote((String) keysAndValues[i]) + ":" + (value instanceof String s ? quote(s) : value));
        }
        return object.toString();
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String ok(String data) {
        return "{\"success\":true,\"data\":" + data + "}";
    }

    static String fail() {
        return json("success", false);
    }

    static String iso(long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).toString();
    }

    static String newSecret(int length, String alphabet) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < length; i++) s.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return s.toString();
    }
}
