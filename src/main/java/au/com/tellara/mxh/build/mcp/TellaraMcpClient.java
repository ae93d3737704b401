/*
 * Talks JSON-RPC over HTTP POST to an MCP endpoint. initialize must run first: its response header
 * supplies the session id that every later request echoes back. callTool and getRecord go through
 * rpc, which adds ids, headers and bearer auth, then parses either a plain JSON body or an event
 * stream. Failures surface as HarnessException.
 */
package au.com.tellara.mxh.build.mcp;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Streamable-HTTP MCP client: initialize → session id → tools/call. Returns the text payload of a tool result. */
public final class TellaraMcpClient implements AutoCloseable {

    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
    private final String url;
    private final String token;
    /**
     * Ids start at 1 and increase for each request that expects a reply.
     */
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * Overwritten from any response carrying the header, including notifications; it has no
     * synchronisation.
     */
    private String session;

    public TellaraMcpClient(String url, String token) { this.url = url; this.token = token; }

    public static TellaraMcpClient fromEnv() {
        String url = System.getenv("MXH_TELLARA_MCP_URL");
        if (url == null || url.isBlank()) throw new HarnessException(
                "set MXH_TELLARA_MCP_URL to your Tellara MCP endpoint (and MXH_TELLARA_TOKEN if it needs one)");
        // The token may be absent; rpc then sends no Authorization header.
        return new TellaraMcpClient(url, System.getenv("MXH_TELLARA_TOKEN"));
    }

    public TellaraMcpClient initialize() {
        ObjectNode p = Json.MAPPER.createObjectNode().put("protocolVersion", "2025-06-18");
        p.putObject("capabilities");
        p.putObject("clientInfo").put("name", "mxh").put("version", "0.1.0");
        rpc("initialize", p, true);
        // Sent without an id, so it is a notification and its HTTP status is never checked.
        rpc("notifications/initialized", Json.MAPPER.createObjectNode(), false);  // fire-and-forget
        return this;
    }

    /** Call a tool and return its concatenated text content. Throws on a tool-level error. */
    public String callTool(String name, ObjectNode args) {
        ObjectNode p = Json.MAPPER.createObjectNode().put("name", name);
        p.set("arguments", args);
        JsonNode res = rpc("tools/call", p, true);
        if (res.path("isError").asBoolean(false)) throw new HarnessException("tool " + name + " error: " + res.path("content"));
        StringBuilder sb = new StringBuilder();
        // Only "text" items are joined, with no separator; a result with none yields "".
        res.path("content").forEach(c -> { if ("text".equals(c.path("type").asText())) sb.append(c.path("text").asText()); });
        return sb.toString();
    }

    /** get_record(slug) → the tool's text content. */
    public String getRecord(String slug) {
        return callTool("get_record", Json.MAPPER.createObjectNode().put("slug", slug));
    }

    private JsonNode rpc(String method, ObjectNode params, boolean expectReply) {
        ObjectNode body = Json.MAPPER.createObjectNode().put("jsonrpc", "2.0").put("method", method);
        // Leaving out the id is what makes a JSON-RPC message a notification.
        if (expectReply) body.put("id", ids.incrementAndGet());
        body.set("params", params);

        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (session != null) b.header("Mcp-Session-Id", session);
        if (token != null && !token.isBlank()) b.header("Authorization", "Bearer " + token);
        try {
            HttpResponse<String> res = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            // The session is captured before the status check, so even an error response can
            // update it.
            res.headers().firstValue("Mcp-Session-Id").ifPresent(s -> session = s);
            if (!expectReply) return null;
            // Any non-2xx status fails the call, with the body included in the message.
            if (res.statusCode() / 100 != 2)
                throw new HarnessException("MCP " + method + " \u2192 HTTP " + res.statusCode() + ": " + res.body());
            String ct = res.headers().firstValue("Content-Type").orElse("");
            // The parser is chosen by Content-Type, since a streamable-HTTP server may reply
            // either way.
            JsonNode msg = ct.contains("text/event-stream") ? lastSseJson(res.body()) : Json.MAPPER.readTree(res.body());
            if (msg.has("error")) throw new HarnessException("MCP " + method + " error: " + msg.get("error"));
            return msg.path("result");
        } catch (HarnessException e) { throw e; }
        catch (Exception e) { throw new HarnessException("MCP " + method + " failed: " + e.getMessage(), e); }
    }

    /** Streamable HTTP may answer as SSE; take the last event whose data is a JSON-RPC result or error. */
    static JsonNode lastSseJson(String body) throws Exception {
        JsonNode last = null;
        StringBuilder data = new StringBuilder();
        // The appended blank lines flush a final event whose terminating blank line is missing.
        // The -1 limit keeps trailing empty lines.
        for (String line : (body + "\n\n").split("\\R", -1)) {
            // Several data lines in one event are concatenated without newlines.
            if (line.startsWith("data:")) data.append(line.substring(5).trim());
            else if (line.isEmpty() && data.length() > 0) {
                JsonNode n = Json.MAPPER.readTree(data.toString());
                // Events without a result or error, such as server notifications, are skipped, and
                // the last matching one wins.
                if (n.has("result") || n.has("error")) last = n;
                data.setLength(0);
            }
        }
        if (last == null) throw new HarnessException("no JSON-RPC reply in event stream");
        return last;
    }

    @Override public void close() { /* stateless HTTP; nothing to release */ }
}
