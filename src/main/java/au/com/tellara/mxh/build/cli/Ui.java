package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * {@code mxh ui}: the commands as forms in the browser, run by this same jar in child JVMs.
 *
 * <p>Listens on 127.0.0.1 only. Every request must carry the token printed with the address, as
 * {@code ?token=} or the {@code X-Mxh-Token} header. Runs until Ctrl+C, stopping its runs.
 */
public final class Ui {
    private Ui() {}

    /** The server and what it needs to answer; {@link #close()} stops it and every run. */
    static final class Server implements AutoCloseable {
        final HttpServer http;
        final String token;
        final UiRuns runs;

        Server(HttpServer http, String token, UiRuns runs) {
            this.http = http;
            this.token = token;
            this.runs = runs;
        }

        String address() {
            return "http://127.0.0.1:" + http.getAddress().getPort() + "/?token=" + token;
        }

        @Override
        public void close() {
            runs.stopAll();
            http.stop(0);
        }
    }

    public static int run(Map<String, List<String>> o, Path root) {
        Server s = start(root, Integer.parseInt(Main.one(o, "port", "0")));
        CountDownLatch done = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            s.close();
            done.countDown();
        }, "mxh-ui-stop"));
        System.out.println("mxh ui listening " + s.address());
        System.out.println("Ctrl+C stops it and every command it started.");
        System.out.flush();
        if (!o.containsKey("no-open")) open(s.address());
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    static Server start(Path root, int port) {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            Server s = new Server(http, HexFormat.of().formatHex(b), new UiRuns(root));
            http.createContext("/", x -> handle(s, x));
            http.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "mxh-ui-http");
                t.setDaemon(true);
                return t;
            }));
            http.start();
            return s;
        } catch (IOException e) {
            throw new HarnessException("ui: cannot listen on 127.0.0.1:" + port + ": " + e.getMessage(), e);
        }
    }

    /** Tries the desktop, then xdg-open; a machine with neither just has the printed address. */
    private static void open(String address) {
        try {
            if (java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)) {
                java.awt.Desktop.getDesktop().browse(URI.create(address));
                return;
            }
            new ProcessBuilder("xdg-open", address).redirectErrorStream(true).start();
        } catch (Exception | Error e) {
            System.out.println("(could not open a browser: " + e.getMessage() + "; open the address above)");
        }
    }

    private static void handle(Server s, HttpExchange x) throws IOException {
        try (x) {
            Map<String, String> q = query(x.getRequestURI().getRawQuery());
            String tok = q.getOrDefault("token", x.getRequestHeaders().getFirst("X-Mxh-Token"));
            if (!s.token.equals(tok)) {
                send(x, 403, "text/plain", "forbidden: open the address mxh ui printed, token included\n");
                return;
            }
            String path = x.getRequestURI().getPath();
            String method = x.getRequestMethod();
            try {
                route(s, x, method, path, q);
            } catch (UiRuns.Refused r) {
                json(x, r.status, Json.MAPPER.createObjectNode().put("error", r.getMessage()));
            } catch (HarnessException e) {
                json(x, 400, Json.MAPPER.createObjectNode().put("error", e.getMessage()));
            }
        }
    }

    private static void route(Server s, HttpExchange x, String method, String path, Map<String, String> q) throws IOException {
        if (method.equals("GET") && path.equals("/")) {
            try (InputStream in = Ui.class.getClassLoader().getResourceAsStream("mxh/ui/index.html")) {
                if (in == null) throw new HarnessException("ui: the page is missing from this build");
                send(x, 200, "text/html; charset=utf-8", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            return;
        }
        if (method.equals("GET") && path.equals("/api/commands")) {
            json(x, 200, UiCatalogue.commands());
            return;
        }
        if (method.equals("POST") && path.equals("/api/parse")) {
            List<String> args = UiRuns.tokenize(body(x).path("line").asText(""));
            UiRuns.check(args);
            ObjectNode r = Json.MAPPER.createObjectNode().put("line", UiRuns.line(args));
            args.forEach(r.putArray("args")::add);
            json(x, 200, r);
            return;
        }
        if (path.equals("/api/runs")) {
            if (method.equals("POST")) {
                JsonNode b = body(x);
                List<String> args = b.has("args") ? Json.stringList(b.path("args")) : UiRuns.tokenize(b.path("line").asText(""));
                Map<String, String> env = new LinkedHashMap<>();
                b.path("env").fields().forEachRemaining(e -> env.put(e.getKey(), e.getValue().asText()));
                json(x, 201, describe(s.runs.start(args, env), 0));
            } else {
                ArrayNode a = Json.MAPPER.createArrayNode();
                s.runs.newestFirst().forEach(r -> a.add(describe(r, -1)));
                json(x, 200, a);
            }
            return;
        }
        if (path.startsWith("/api/runs/")) {
            String[] parts = path.substring("/api/runs/".length()).split("/", 2);
            UiRuns.Run run = s.runs.get(parts[0]);
            if (run == null) {
                json(x, 404, Json.MAPPER.createObjectNode().put("error", "no run " + parts[0]));
                return;
            }
            String rest = parts.length > 1 ? parts[1] : "";
            if (method.equals("POST") && rest.equals("stop")) {
                s.runs.stop(run);
                json(x, 200, describe(run, -1));
            } else if (rest.equals("files")) {
                ArrayNode a = Json.MAPPER.createArrayNode();
                UiRuns.listOutput(run).forEach(p -> a.add(p.toString().replace('\\', '/')));
                json(x, 200, a);
            } else if (rest.equals("file")) {
                file(x, run, q.getOrDefault("path", ""));
            } else {
                json(x, 200, describe(run, Integer.parseInt(q.getOrDefault("from", "0"))));
            }
            return;
        }
        send(x, 404, "text/plain", "not found\n");
    }

    /** A file the run wrote, only from under its own output root. */
    private static void file(HttpExchange x, UiRuns.Run run, String rel) throws IOException {
        Path base = UiRuns.serveRoot(run);
        if (base == null || rel.isEmpty() || rel.contains("..")) {
            send(x, 400, "text/plain", "no such file\n");
            return;
        }
        Path f = base.resolve(rel).normalize();
        if (!f.startsWith(base.normalize()) || !Files.isRegularFile(f)) {
            send(x, 404, "text/plain", "no such file\n");
            return;
        }
        String name = f.getFileName().toString().toLowerCase();
        String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".xlsx")
                ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
                : name.matches(".*\\.(md|txt|csv|yaml|yml|xml|jsonl|sql|py|js|ps1)$") ? "text/plain; charset=utf-8" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(f);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** A run as the page sees it; with {@code from >= 0} also its output from that chunk on. */
    private static ObjectNode describe(UiRuns.Run r, int from) {
        ObjectNode n = Json.MAPPER.createObjectNode().put("id", r.id).put("line", UiRuns.line(r.args))
                .put("state", r.state).put("startedAt", r.startedAt).put("truncated", r.truncated);
        r.args.forEach(n.putArray("args")::add);
        if (r.exit != null) n.put("exit", r.exit).put("endedAt", r.endedAt);
        if (r.output != null) n.put("output", r.output.toString()).put("outputKind", r.outputKind);
        if (from >= 0) {
            ArrayNode chunks = n.putArray("chunks");
            r.from(from).forEach(c -> chunks.addObject().put("stream", String.valueOf(c.stream())).put("text", c.text()));
            n.put("next", Math.max(from, 0) + chunks.size());
        }
        return n;
    }

    private static JsonNode body(HttpExchange x) throws IOException {
        byte[] b = x.getRequestBody().readNBytes(1 << 20);
        try {
            return b.length == 0 ? Json.MAPPER.createObjectNode() : Json.MAPPER.readTree(b);
        } catch (IOException e) {
            throw new UiRuns.Refused(400, "the request is not JSON");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange x, int status, JsonNode n) throws IOException {
        send(x, status, "application/json", Json.MAPPER.writeValueAsString(n));
    }

    private static void send(HttpExchange x, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }
}
