/*
 * Captures responses from a live server over HTTP and writes each one as indented JSON under
 * <out>/recorded/<version>/, plus <out>/jsonschemas/<version>/ for a schema. run builds an
 * object-structure query URL from the options, fetches it through get, scrubs the named fields in
 * every member row with scrubRow, stamps a _mxh block recording where and when the data was taken,
 * and writes the result. It then optionally fetches the schema, and fetches each --http path
 * through send. get rejects non-2xx replies, while --http captures keep any status. Any failure
 * leaves run as a HarnessException.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * {@code mxh record}: capture real responses from a live Maximo server to JSON files under the
 * output directory — an object structure query (with identifying values scrubbed), optionally its
 * JSON schema, and any raw GET paths given with {@code --http}.
 */
final class Record {
    private Record() {}

    static int run(Map<String, List<String>> o) {
        // Trailing slashes are stripped so that the base + "/" joins below never produce a double
        // slash.
        String base = Main.required(o, "base").replaceAll("/+$", "");
        String version = Main.required(o, "version");
        Path out = Paths.get(Main.one(o, "out", "inputs"));
        // The key is read from the environment variable named by apikey-env; when that variable is
        // unset, requests go out without an apikey header.
        String key = System.getenv(Main.one(o, "apikey-env", "MXH_APIKEY"));
        Set<String> scrub = new HashSet<>();
        // Names are trimmed and upper-cased so that scrubRow matches them case-insensitively;
        // blank entries, such as one left by a trailing comma, are ignored.
        for (String f : Main.one(o, "scrub", "REPORTEDBY,PHONE,CHANGEBY,PERSONID,EMAILADDRESS,DISPLAYNAME").split(",")) {
            if (!f.isBlank()) scrub.add(f.trim().toUpperCase());
        }
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();
        int files = 0;
        try {
            if (o.containsKey("os")) {
                String os = Main.required(o, "os").toLowerCase();
                String obj = Main.required(o, "object").toUpperCase();
                // lean rows, an explicit field selection (all by default) and a page size
                StringBuilder url = new StringBuilder(base + "/" + Main.one(o, "api-path", "api")
                        + "/os/" + os + "?lean=1");
                url.append("&oslc.select=").append(enc(Main.one(o, "select", "*")));
                url.append("&oslc.pageSize=").append(Main.one(o, "page-size", "50"));
                if (o.containsKey("where")) url.append("&oslc.where=").append(enc(Main.one(o, "where", "")));

                JsonNode body = get(http, url.toString(), key);
                int n = 0;
                // Only top-level text values of each member object are scrubbed; n totals the
                // replacements across all rows and is stored as scrubbedValues.
                for (JsonNode m : body.path("member")) { // scrub in place
                    if (m instanceof ObjectNode on) n += scrubRow(on, scrub);
                }
                // The copy is taken after scrubbing, so it holds the replaced values; a reply
                // whose top level is not a JSON object fails this cast and is reported as record
                // failed.
                ObjectNode doc = (ObjectNode) body.deepCopy();
                // redact masks any apikey= query value in the base before the base is stored.
                doc.putObject("_mxh").put("recordedFrom", redact(base))
                        .put("recordedAt", Instant.now().toString()).put("objectStructure", os)
                        .put("where", Main.one(o, "where", "")).put("scrubbedValues", n);
                write(out.resolve("recorded/" + version + "/" + os + "." + obj + ".json"), doc);
                files++;

                if (o.containsKey("schema")) {  // the published JSON schema
                    JsonNode schema = get(http, base + Main.one(o, "schema-path", "/oslc/jsonschemas") + "/" + os, key);
                    write(out.resolve("jsonschemas/" + version + "/" + os + ".json"), schema);
                    files++;
                }
            }
            for (String p : o.getOrDefault("http", List.of())) {  // raw GET captures
                HttpResponse<String> r = send(http, base + p, key);
                ObjectNode rec = Json.MAPPER.createObjectNode();
                rec.putObject("request").put("method", "GET").put("path", URI.create(base + p).getPath());
                ObjectNode res = rec.putObject("response").put("status", r.statusCode());
                // A body that does not parse as JSON is kept verbatim as text under body instead
                // of jsonBody.
                try { res.set("jsonBody", Json.MAPPER.readTree(r.body())); }
                catch (Exception e) { res.put("body", r.body()); }
                // The file name is the path with every run of non-alphanumeric characters turned
                // into one underscore and the edge underscores removed: /api/whoami?lean=1 gives
                // api_whoami_lean_1.json.
                write(out.resolve("recorded/" + version + "/http/" + p.replaceAll("[^A-Za-z0-9]+", "_")
                        .replaceAll("^_|_$", "") + ".json"), rec);
                files++;
            }
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            // anything else surfaces as a one-line failure rather than a stack trace
            String why = e.getMessage() != null && !e.getMessage().isBlank()
                    ? e.getMessage() : e.getClass().getSimpleName();
            throw new HarnessException("record failed: " + why, e);
        }
        System.out.println("recorded " + files + " file(s) under " + out + " (Maximo " + version + ")");
        return 0;
    }

    /** Replace the non-empty text values of the named fields, in place, with a short deterministic
     *  digest ("P" + hash prefix, cut to the original value's length when longer); field names and
     *  other values are kept. Returns the number of values replaced. */
    static int scrubRow(ObjectNode row, Set<String> fields) {
        int n = 0;
        List<String> names = new ArrayList<>();
        row.fieldNames().forEachRemaining(names::add);
        for (String f : names) {
            JsonNode v = row.get(f);
            if (fields.contains(f.toUpperCase()) && v != null && v.isTextual() && !v.asText().isEmpty()) {
                // The digest is keyed on the upper-cased field name and the value, so the same
                // value scrubs to the same text across rows and recordings but to different text
                // in another field; h is P plus the first seven characters of the digest.
                String h = "P" + Json.sha256(f.toUpperCase() + "|" + v.asText()).substring(0, 7).toUpperCase();
                // A 3-character value gets the first 3 characters of h, while a value longer than
                // h gets all of h; Math.max keeps at least one character.
                row.put(f, h.length() > v.asText().length() ? h.substring(0, Math.max(1, v.asText().length())) : h);
                n++;
            }
        }
        return n;
    }

    private static JsonNode get(HttpClient http, String url, String key) throws Exception {
        HttpResponse<String> r = send(http, url, key);
        // Any status outside 200–299 is an error whose message carries the redacted URL and the
        // reply body.
        if (r.statusCode() / 100 != 2) {
            throw new HarnessException("GET " + redact(url) + " → HTTP " + r.statusCode() + ": " + r.body());
        }
        return Json.MAPPER.readTree(r.body());
    }

    private static HttpResponse<String> send(HttpClient http, String url, String key) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .header("Accept", "application/json");
        // The key travels as an apikey header, never in the URL.
        if (key != null && !key.isBlank()) b.header("apikey", key);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
    private static String redact(String u) { return u.replaceAll("(?i)(apikey=)[^&]+", "$1***"); }

    private static void write(Path p, JsonNode n) throws Exception {
        Files.createDirectories(p.getParent());
        // Indentation is switched on for a copy of the mapper, so the shared Json.MAPPER
        // configuration stays unchanged.
        Files.writeString(p, Json.MAPPER.copy().enable(SerializationFeature.INDENT_OUTPUT)
                .writeValueAsString(n) + "\n");
    }
}
