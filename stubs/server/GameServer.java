package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the card game's server, which is not part of this project. It speaks the app's
 * protocol (join, event stream, actions, card art) but plays no game: it computes no moves. A
 * tester sets each room's state by hand, over HTTP under /tester/ (so curl drives it) or through
 * the public methods from a test in the same JVM.
 *
 * Run from the repository root: java stubs/server/GameServer.java PORT   (0 picks a free port)
 */
public class GameServer {
    static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    static final String END = "";

    static class Room {
        final String code;
        final String[] tokens = new String[2];
        final String[] names = {"", ""};
        String state;
        final List<Stream> streams = new ArrayList<>();
        final List<String> actions = new ArrayList<>();

        Room(String code) { this.code = code; }
    }

    record Stream(int seat, BlockingQueue<String> events) {}

    private final Map<String, Room> rooms = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Path art;
    private final HttpServer http;

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args.length > 0 ? args[0] : "0"), Paths.get("stubs/art"));
        System.out.println("Stand-in game server on http://127.0.0.1:" + server.port());
    }

    public GameServer(int port, Path art) throws IOException {
        this.art = art;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    // ---- the tester's hand ------------------------------------------------------------------

    /** Sets a room's state and pushes it to all its streams. */
    public synchronized void setState(String room, String json) {
        Room r = known(room);
        r.state = json.replaceAll("[\r\n]+", " ").trim();
        push(r);
    }

    /** Sends an error event to all streams of a room. */
    public synchronized void error(String room, String message) {
        for (Stream s : known(room).streams) s.events.add(event("error", "{\"message\":" + quote(message) + "}"));
    }

    /** Ends all streams of a room; the clients connect again. */
    public synchronized void end(String room) {
        Room r = known(room);
        for (Stream s : r.streams) s.events.add(END);
        r.streams.clear();
    }

    /** The actions received for a room, each as "seat json". */
    public synchronized List<String> actions(String room) { return new ArrayList<>(known(room).actions); }

    // ---- protocol -----------------------------------------------------------------------------

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = query(x.getRequestURI().getRawQuery());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (path.startsWith("/art/")) {
                Path file = art.resolve(path.substring(5)).normalize();
                if (!file.startsWith(art) || !Files.isRegularFile(file)) throw new Refusal(404, "Kein Bild " + path);
                reply(x, 200, "image/png", Files.readAllBytes(file));
            } else if (path.equals("/join")) {
                reply(x, 200, "application/json", join(field(body, "room"), field(body, "token"), field(body, "name")).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/stream")) {
                stream(x, q.get("room"), q.get("token"));
            } else if (path.equals("/action")) {
                action(q.get("room"), q.get("token"), body);
                reply(x, 204, null, null);
            } else if (path.equals("/tester/state")) {
                setState(q.get("room"), body);
                reply(x, 204, null, null);
            } else if (path.equals("/tester/error")) {
                error(q.get("room"), body);
                reply(x, 204, null, null);
            } else if (path.equals("/tester/end")) {
                end(q.get("room"));
                reply(x, 204, null, null);
            } else if (path.equals("/tester/actions")) {
                reply(x, 200, "text/plain", String.join("\n", actions(q.get("room"))).getBytes(StandardCharsets.UTF_8));
            } else {
                throw new Refusal(404, "Unbekannt: " + path);
            }
        } catch (Refusal e) {
            reply(x, e.status, "application/json", ("{\"message\":" + quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized String join(String room, String token, String name) {
        Room r;
        int seat;
        if (room.isEmpty()) {
            String code;
            do {
                StringBuilder b = new StringBuilder();
                for (int i = 0; i < 4; i++) b.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
                code = b.toString();
            } while (rooms.containsKey(code));
            r = new Room(code);
            rooms.put(code, r);
            seat = 0;
        } else {
            r = rooms.get(room);
            if (r == null) throw new Refusal(404, "Raum " + room + " gibt es nicht.");
            seat = seatOf(r, token);
            if (seat < 0) seat = r.tokens[0] == null ? 0 : r.tokens[1] == null ? 1 : -1;
            if (seat < 0) throw new Refusal(409, "Raum " + room + " ist voll.");
        }
        if (seatOf(r, token) != seat) r.tokens[seat] = UUID.randomUUID().toString();
        r.names[seat] = name;
        System.out.println("join " + r.code + " seat " + seat);
        push(r);
        return "{\"room\":" + quote(r.code) + ",\"token\":" + quote(r.tokens[seat]) + ",\"seat\":" + seat + "}";
    }

    private void stream(HttpExchange x, String room, String token) throws IOException {
        Stream s;
        synchronized (this) {
            Room r = known(room);
            int seat = seatOf(r, token);
            if (seat < 0) throw new Refusal(403, "Kein Platz mit diesem Ausweis.");
            s = new Stream(seat, new LinkedBlockingQueue<>());
            s.events.add(stateEvent(r, seat));
            r.streams.add(s);
        }
        x.getResponseHeaders().set("Content-Type", "text/event-stream");
        x.sendResponseHeaders(200, 0);
        try (OutputStream out = x.getResponseBody()) {
            for (String e; !(e = s.events.take()).equals(END); ) {
                out.write(e.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client went away.
        } finally {
            synchronized (this) { known(room).streams.remove(s); }
        }
    }

    private synchronized void action(String room, String token, String body) {
        Room r = known(room);
        int seat = seatOf(r, token);
        if (seat < 0) throw new Refusal(403, "Kein Platz mit diesem Ausweis.");
        String line = seat + " " + body;
        r.actions.add(line);
        System.out.println("action " + room + " " + line);
    }

    // ---- helpers ------------------------------------------------------------------------------

    private Room known(String room) {
        Room r = rooms.get(room == null ? "" : room);
        if (r == null) throw new Refusal(404, "Raum " + room + " gibt es nicht.");
        return r;
    }

    private static int seatOf(Room r, String token) {
        for (int i = 0; i < 2; i++) if (token != null && !token.isEmpty() && token.equals(r.tokens[i])) return i;
        return -1;
    }

    private void push(Room r) {
        for (Stream s : r.streams) s.events.add(stateEvent(r, s.seat));
    }

    /** The room's state for one seat; until a state is set, the room, the names and "waiting". */
    private static String stateEvent(Room r, int seat) {
        String state = r.state;
        if (state == null) {
            boolean waiting = r.tokens[0] == null || r.tokens[1] == null;
            state = "{\"names\":[" + quote(r.names[0]) + "," + quote(r.names[1]) + "],\"waiting\":" + waiting + "}";
        }
        String inner = state.substring(state.indexOf('{') + 1, state.lastIndexOf('}')).trim();
        // Added last, so that they win over the same keys in the state.
        return event("state", "{" + inner + (inner.isEmpty() ? "" : ",") + "\"room\":" + quote(r.code) + ",\"you\":" + seat + "}");
    }

    private static String event(String name, String data) { return "event: " + name + "\ndata: " + data + "\n\n"; }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) try (OutputStream out = x.getResponseBody()) { out.write(body); }
        x.close();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** The string value of [key] in a flat JSON object, or "" when it is absent. */
    static String field(String json, String key) {
        int i = json.indexOf("\"" + key + "\"");
        if (i < 0) return "";
        i = json.indexOf('"', json.indexOf(':', i) + 1);
        if (i < 0) return "";
        StringBuilder b = new StringBuilder();
        for (i++; i < json.length() && json.charAt(i) != '"'; i++) {
            char c = json.charAt(i);
            if (c == '\\') {
                c = json.charAt(++i);
                if (c == 'u') { c = (char) Integer.parseInt(json.substring(i + 1, i + 5), 16); i += 4; }
                else if (c == 'n') c = '\n';
                else if (c == 't') c = '\t';
            }
            b.append(c);
        }
        return b.toString();
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
