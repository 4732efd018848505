// Stand-in for the chessvis backend, which can't be had here: a small HTTP server on this machine
// (JDK com.sun.net.httpserver). It answers the app's form POSTs to <url><script>.php with JSON
// objects computed from the request, from what earlier calls stored, and from its data file
// data.json. Started by the tests on a free port and by README's start.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class ChessvisServer {
    /** One request: its script, its body parameters and the user its cookie names. */
    public static class Request {
        public final String script;
        public final Map<String, String> body;
        public final User user;

        Request(String script, Map<String, String> body, User user) {
            this.script = script;
            this.body = body;
            this.user = user;
        }

        public String get(String name) {
            String value = body.get(name);
            return value == null ? "" : value;
        }

        public int getInt(String name, int otherwise) {
            try {
                return Integer.parseInt(get(name).trim());
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }
    }

    /** What the stand-in keeps of one device or registered user. */
    public static class User {
        public String cookie, email, password;
        public int dummy = 1;
        /** Options the screens saved, by name. */
        public final Map<String, String> options = new HashMap<>();
        /** Other per-user state of the endpoint groups, by name. */
        public final Map<String, Object> state = new HashMap<>();
    }

    final HttpServer http;
    final JsonObject data;
    final Map<String, Function<Request, JsonObject>> endpoints = new HashMap<>();
    final Map<String, User> users_by_cookie = new HashMap<>();
    final Map<String, User> users_by_email = new HashMap<>();
    /** The last body each script received and answered, for the tests. */
    public final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
    /** State shared by all users (the repertoire library), by name. */
    final Map<String, Object> shared = new HashMap<>();
    /** Exports made for download, by file name. */
    final Map<String, String> downloads = new ConcurrentHashMap<>();
    /** Positions served for a later check, by id. */
    public final Map<Integer, String> fens = new HashMap<>();
    final Map<String, Integer> ids = new HashMap<>();
    int next_cookie = 1;
    /** The anonymous user of requests that carry no known cookie. */
    User device;

    public ChessvisServer(int port) throws IOException {
        try (InputStreamReader in = new InputStreamReader(
                ChessvisServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        remember(Chess.START);
        InfraEndpoints.register(this);
        AccountEndpoints.register(this);
        VisualizeEndpoints.register(this);
        MateEndpoints.register(this);
        BlindEndpoints.register(this);
        RepertoireEndpoints.register(this);
        OpeningEndpoints.register(this);
        MyGamesEndpoints.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** The address to store in the app's url preference. */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    void on(String script, Function<Request, JsonObject> endpoint) {
        endpoints.put(script, endpoint);
    }

    public User user(String email) {
        synchronized (this) {
            return users_by_email.get(email);
        }
    }

    /** Keeps a position for a later check and gives its id, the same for the same position. */
    int remember(String fen) {
        return ids.computeIfAbsent(fen, f -> {
            fens.put(fens.size() + 1, f);
            return fens.size();
        });
    }

    User new_user() {
        User user = new User();
        user.cookie = "c" + (next_cookie++);
        users_by_cookie.put(user.cookie, user);
        return user;
    }

    /** Keeps an export for download and answers with its address and the user's email. */
    JsonObject export(Request r, String name, String content) {
        String file = (downloads.size() + 1) + "-" + name;
        downloads.put(file, content);
        return json("download", url() + "downloads/" + file, "email", r.user.email == null ? "" : r.user.email);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/downloads/") && downloads.containsKey(path.substring(11))) {
            byte[] file = downloads.get(path.substring(11)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        Map<String, String> body = parse_form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            body.putAll(parse_form(query));
        String script = path.substring(path.lastIndexOf('/') + 1);
        JsonObject reply;
        int status = 200;
        synchronized (this) {
            Function<Request, JsonObject> endpoint = endpoints.get(script);
            if (path.startsWith("/chesscom/player/") || path.startsWith("/lichess/user/")) {
                reply = MyGamesEndpoints.site_check(this, path);
                status = reply.has("player_id") || reply.has("id") ? 200 : 404;
            } else if (endpoint == null) {
                status = 404;
                reply = json("error", "no such script: " + script);
            } else {
                String cookie = body.getOrDefault("cookie", "");
                User user = users_by_cookie.get(cookie);
                boolean anonymous = user == null;
                // a device with no cookie yet: the stand-in serves one device
                if (anonymous)
                    user = device != null ? device : (device = new_user());
                reply = endpoint.apply(new Request(script, body, user));
                if (anonymous && !reply.has("cookie")) {
                    reply.addProperty("cookie", user.cookie);
                    reply.addProperty("dummy", user.dummy);
                }
            }
            received.put(script, body);
        }
        byte[] bytes = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parse_form(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    /** A JSON object from name, value pairs (strings, numbers or booleans). */
    public static JsonObject json(Object... pairs) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object value = pairs[i + 1];
            if (value instanceof Number)
                object.addProperty((String) pairs[i], (Number) value);
            else if (value instanceof Boolean)
                object.addProperty((String) pairs[i], (Boolean) value);
            else if (value instanceof JsonElement)
                object.add((String) pairs[i], (JsonElement) value);
            else
                object.addProperty((String) pairs[i], String.valueOf(value));
        }
        return object;
    }

    /** Starts the stand-in on the given port (8080 by default) until the process ends. */
    public static void main(String[] args) throws IOException {
        ChessvisServer server = new ChessvisServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("chessvis stand-in server at " + server.url());
    }
}
