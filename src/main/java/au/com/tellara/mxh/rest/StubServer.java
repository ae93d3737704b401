/*
 * Serves canned HTTP responses from JSON mappings on a loopback port the operating system picks.
 * Mappings come in through fromDirectory, fromClasspath or add, and each add re-sorts the whole
 * list by priority. After start, every request goes to handle. handle decodes the request, records
 * it, picks the first mapping whose request block passes matches and matchValue, and then writes
 * that mapping's response, or a JSON 404 when nothing matches. baseUrl reads the bound server, so
 * call it only after start.
 */
package au.com.tellara.mxh.rest;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * mxh.rest.StubServer — a local, in-process HTTP stub server on 127.0.0.1 (random port).
 * Responses are fixed by WireMock-compatible JSON stub mappings.
 *
 * A mapping:
 *   { "name": "...", "priority": 1,
 *     "request":  {"method":"GET","urlPath":"/some/path",
 *                  "queryParameters":{"fields":{"equalTo":"allocation"}},
 *                  "headers":{"Accept":{"contains":"json"}}},
 *     "response": {"status":200,"headers":{...},"jsonBody":{ ... }} }
 *   or "body": "..." instead of "jsonBody".
 *
 * URL patterns supported: "url" (exact path+query), "urlPath", "urlPathPattern" (regex).
 * Query and header values: "equalTo", "matches" (regex), "contains", "absent". First match wins
 * (lowest priority number first, default 5). Unmatched requests return 404 and are recorded.
 */
public final class StubServer implements AutoCloseable {

  /**
   * query keeps URL-decoded values, and for a repeated key the later value wins. headers keeps
   * only the first value of each header, keyed case-insensitively.
   */
  public record Request(String method, String path, Map<String,String> query,
                        Map<String,String> headers, String body) {}

  /**
   * Kept in ascending priority order. List.sort is stable, so mappings with equal priority stay in
   * the order they were added.
   */
  private final List<JsonNode> mappings = new ArrayList<>();
  /**
   * Every request is appended here before matching, so it also contains the ones later listed in
   * unmatched.
   */
  private final List<Request> requests = new CopyOnWriteArrayList<>();
  private final List<Request> unmatched = new CopyOnWriteArrayList<>();
  private HttpServer server;

  /** Load all *.json mapping files in a directory (not the index). */
  public static StubServer fromDirectory(Path dir) {
    StubServer s = new StubServer();
    // The file list is sorted by path, so files are loaded in a repeatable order, and that order
    // decides the winner among mappings of equal priority.
    try (var files = Files.list(dir)) {
      for (Path p : files.filter(f -> f.toString().endsWith(".json")
                                   && !f.getFileName().toString().equals("index.json"))
                         .sorted().toList())
        s.add(Json.MAPPER.readTree(p.toFile()));
    } catch (IOException e) { throw new HarnessException("mappings " + dir, e); }
    return s;
  }

  /** Load mappings listed in index.json from a classpath directory. */
  public static StubServer fromClasspath(String dir) {
    StubServer s = new StubServer();
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    // index.json must contain a "mappings" array of file names resolved relative to dir. A missing
    // index fails at once.
    try (InputStream idx = cl.getResourceAsStream(dir + "/index.json")) {
      if (idx == null) throw new HarnessException("no " + dir + "/index.json on classpath");
      for (JsonNode f : Json.MAPPER.readTree(idx).path("mappings"))
        try (InputStream in = cl.getResourceAsStream(dir + "/" + f.asText())) {
          s.add(Json.MAPPER.readTree(in));
        }
    } catch (IOException e) { throw new HarnessException("mappings " + dir, e); }
    return s;
  }

  public StubServer add(JsonNode mappingOrFile) {
    // accept either one mapping or a {"mappings":[...]} file
    if (mappingOrFile.has("mappings")) mappingOrFile.get("mappings").forEach(mappings::add);
    else mappings.add(mappingOrFile);
    // A mapping without a priority counts as 5. For example, priorities 1, none and 3 are ordered
    // 1, 3, then the default 5.
    mappings.sort(Comparator.comparingInt(m -> m.path("priority").asInt(5)));
    return this;
  }

  public StubServer start() {
    try {
      // Port 0 asks the system for any free port, and a backlog of 0 means the system default.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The single context "/" routes every path to handle, so matching is done only by the
      // mapping rules.
      server.createContext("/", this::handle);
      server.start();
      return this;
    } catch (IOException e) { throw new HarnessException("stub server start", e); }
  }

  public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
  /**
   * Returns a snapshot, so later requests do not change a list already handed out.
   */
  public List<Request> requests() { return List.copyOf(requests); }
  public List<Request> unmatched() { return List.copyOf(unmatched); }
  public int mappingCount() { return mappings.size(); }

  private void handle(HttpExchange ex) throws IOException {
    String rawQuery = ex.getRequestURI().getRawQuery();
    Map<String,String> q = new LinkedHashMap<>();
    if (rawQuery != null) for (String kv : rawQuery.split("&")) {
      // A pair without '=' gets an empty value, so "a=1&b" gives {a:"1", b:""}. URLDecoder also
      // turns '+' into a space.
      int i = kv.indexOf('='); q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
    }
    Map<String,String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    ex.getRequestHeaders().forEach((k, v) -> h.put(k, v.isEmpty() ? "" : v.get(0)));
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().getPath(), q, h, body);
    requests.add(req);

    // Because the list is priority-sorted, the lowest-numbered matching mapping wins.
    JsonNode hit = mappings.stream().filter(m -> matches(m.path("request"), req, rawQuery)).findFirst().orElse(null);
    int status; byte[] out; Map<String,String> headers = new LinkedHashMap<>();
    if (hit == null) {
      unmatched.add(req); status = 404;
      out = Json.MAPPER.createObjectNode().put("mxh", "no stub matched")
                 .put("method", req.method()).put("path", req.path()).toString().getBytes(StandardCharsets.UTF_8);
      headers.put("Content-Type", "application/json");
    } else {
      JsonNode r = hit.path("response");
      // With no "status" the reply is 200. With neither jsonBody nor body, the body is empty.
      status = r.path("status").asInt(200);
      r.path("headers").fields().forEachRemaining(e -> headers.put(e.getKey(), e.getValue().asText()));
      if (r.has("jsonBody")) { out = Json.MAPPER.writeValueAsBytes(r.get("jsonBody"));
                               // putIfAbsent keeps any Content-Type the mapping sets explicitly.
                               headers.putIfAbsent("Content-Type", "application/json"); }
      else out = r.path("body").asText("").getBytes(StandardCharsets.UTF_8);
    }
    headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
    // In the HttpServer API, a length of -1 means no response body will follow, so the output
    // stream is opened only when there are bytes to write.
    ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
    if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    ex.close();
  }

  private static boolean matches(JsonNode rq, Request req, String rawQuery) {
    if (rq.has("method") && !rq.get("method").asText().equalsIgnoreCase("ANY")
        && !rq.get("method").asText().equalsIgnoreCase(req.method())) return false;
    // "url" is compared against the raw, undecoded query in its original parameter order, so
    // "/p?b=2&a=1" does not match "/p?a=1&b=2".
    if (rq.has("url") && !rq.get("url").asText().equals(req.path() + (rawQuery == null ? "" : "?" + rawQuery))) return false;
    if (rq.has("urlPath") && !rq.get("urlPath").asText().equals(req.path())) return false;
    // Pattern.matches must match the whole path, not just part of it.
    if (rq.has("urlPathPattern") && !Pattern.matches(rq.get("urlPathPattern").asText(), req.path())) return false;
    // Every listed query parameter and header must pass. A missing one passes only when its rule
    // is "absent": true.
    for (var e : (Iterable<Map.Entry<String,JsonNode>>) rq.path("queryParameters")::fields)
      if (!matchValue(e.getValue(), req.query().get(e.getKey()))) return false;
    for (var e : (Iterable<Map.Entry<String,JsonNode>>) rq.path("headers")::fields)
      if (!matchValue(e.getValue(), req.headers().get(e.getKey()))) return false;
    return true;
  }

  private static boolean matchValue(JsonNode m, String actual) {
    // "absent": true requires the value to be missing, and "absent": false requires it to be
    // present.
    if (m.has("absent")) return m.get("absent").asBoolean() == (actual == null);
    if (actual == null) return false;
    if (m.has("equalTo")) return m.get("equalTo").asText().equals(actual);
    if (m.has("matches")) return Pattern.matches(m.get("matches").asText(), actual);
    if (m.has("contains")) return actual.contains(m.get("contains").asText());
    // A rule with none of the known keys accepts any value that is present.
    return true;
  }

  private static String dec(String s) {
    return URLDecoder.decode(s, StandardCharsets.UTF_8);
  }

  /**
   * stop(0) does not wait for exchanges in progress, and close does nothing if start never ran.
   */
  @Override public void close() { if (server != null) server.stop(0); }
}
