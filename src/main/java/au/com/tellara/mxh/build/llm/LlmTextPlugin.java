/*
 * Rewrites string attribute values in candidate artifacts with model-generated text. For each
 * configured target whose object matches the artifact, it picks the eligible rows and builds a
 * prompt capped by the attribute's metadata length. It looks for a cached reply on disk under the
 * prompt's SHA-256, and calls the model only when no cache file exists. Returned strings are
 * filtered and written into the rows in order. Provenance is recorded only when something was
 * accepted, and a log node is emitted as a LLM event for every target that had rows.
 */
package au.com.tellara.mxh.build.llm;

import au.com.tellara.mxh.build.Artifact;
import au.com.tellara.mxh.build.BuildKeys;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.Plugin;
import au.com.tellara.mxh.kernel.PluginContext;
import au.com.tellara.mxh.mbo.MboKeys;
import au.com.tellara.mxh.model.AttrMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** Replaces generic string values with domain-realistic ones from an OpenRouter model, honouring length and provenance. */
public final class LlmTextPlugin implements Plugin {

    @Override public String id() { return "gen.llm-text"; }

    @Override public void apply(PluginContext pc, JsonNode c) {
        String model = c.path("model").asText("deepseek/deepseek-chat");
        Path cacheDir = Paths.get(c.path("cacheDir").asText(".mxh/llm-cache"));
        // client may be null, in which case only cached replies can fill rows.
        OpenRouterClient client = OpenRouterClient.fromEnv(c.path("endpoint").asText(null));

        pc.on(BuildKeys.CANDIDATE, ev -> {
            Artifact a = ev.payload();
            for (JsonNode t : c.path("targets")) {
                if (!t.path("object").asText().equalsIgnoreCase(a.object)) continue;
                String attr = t.path("attr").asText().toUpperCase();
                // Rows tagged _source "recorded" and rows lacking the attribute keep their values.
                // The "base" test is on the artifact, so any other variant gives an empty list and
                // the target is skipped.
                List<ObjectNode> rows = a.rows.stream()
                        .filter(r -> !"recorded".equals(r.path("_source").asText())
                                && r.has(attr) && "base".equals(a.variant)).toList();
                if (rows.isEmpty()) continue;

                AttrMeta am = pc.ctx().registry(MboKeys.METADATA).get("metadata")
                        .flatMap(m -> m.object(a.object)).map(o -> o.attr(attr)).orElse(null);
                // A positive metadata length wins; missing metadata or a length of 0 falls back to
                // 60.
                int max = am == null || am.length() <= 0 ? 60 : am.length();
                String system = "You generate realistic test data for IBM Maximo. Reply with a JSON array of strings only. No prose.";
                String user = "Return a JSON array of exactly " + rows.size()
                        + " distinct strings. Each string is a value for Maximo " + a.object + "." + attr
                        + (am == null || am.title() == null ? "" : " (\"" + am.title() + "\")")
                        + ". Max " + max + " characters each, plain ASCII, no newlines, no quotes inside. Context: "
                        + t.path("context").asText("general asset maintenance") + ".";
                // Model, system and user text are all hashed, so a change in row count, title or
                // context gives a new key and misses earlier cache files.
                String sha = Json.sha256(model + "\n" + system + "\n" + user);
                Path cache = cacheDir.resolve(sha + ".json");

                ObjectNode log = Json.MAPPER.createObjectNode().put("model", model).put("object", a.object)
                        .put("attr", attr).put("promptSha256", sha);
                String raw = null;
                try {
                    if (Files.exists(cache)) {                       // replay a recorded response: no live call
                        // Only the "content" field is replayed, so a cached file stands in for the
                        // live call as-is.
                        raw = Json.MAPPER.readTree(cache.toFile()).path("content").asText();
                        log.put("cached", true);
                    } else if (client != null) {
                        raw = client.complete(model, system, user);
                        // The cache file is written only after a live reply arrives. If this write
                        // fails, raw is already set, so the rows are still filled and the error is
                        // logged.
                        Files.createDirectories(cacheDir);
                        Files.writeString(cache, Json.MAPPER.createObjectNode().put("model", model)
                                .put("prompt", user).put("content", raw).toPrettyString());
                        log.put("cached", false);
                    }
                } catch (Exception e) {
                    log.put("error", e.getMessage());
                }

                // raw stays null when there is no cache and no client, or when the live call
                // threw; the rows are then left unchanged.
                if (raw == null) {
                    log.put("skipped", client == null ? "no OPENROUTER_API_KEY and no cache entry" : "call failed");
                    pc.ctx().events().emit(BuildKeys.LLM, log);
                    continue;
                }

                List<String> vals = parse(raw);
                // Example with max 60: [" Pump A", "Pump A", "", "x\n"] trims to one "Pump A". The
                // empty value and the control-character value are dropped, and the duplicate
                // collapses.
                List<String> ok = vals.stream().map(String::trim)
                        .filter(v -> !v.isEmpty() && v.length() <= max
                                && v.chars().allMatch(ch -> ch >= 0x20 && ch < 0x7F))
                        .distinct().toList();
                log.put("returned", vals.size()).put("accepted", Math.min(ok.size(), rows.size()));
                // Fewer accepted values than rows leaves the trailing rows untouched; surplus
                // values are ignored.
                for (int i = 0; i < rows.size() && i < ok.size(); i++) rows.get(i).put(attr, ok.get(i));
                if (!ok.isEmpty()) a.provenance.add("llm:" + model + ":" + sha.substring(0, 12) + " \u2192 " + attr);
                pc.ctx().events().emit(BuildKeys.LLM, log);
            }
        });
    }

    /** Tolerant extraction: the span from the first '[' to the last ']'; non-strings coerced; an unparseable reply yields an empty list. */
    static List<String> parse(String raw) {
        String s = raw.trim();
        // For a reply like Sure: ["a","b"] ok, the span ["a","b"] is what gets parsed.
        int i = s.indexOf('['), j = s.lastIndexOf(']');
        if (i < 0 || j <= i) return List.of();
        try {
            List<String> out = new ArrayList<>();
            // Numbers become their text, while nested objects or arrays give "" and are dropped by
            // the filter in apply.
            Json.MAPPER.readTree(s.substring(i, j + 1)).forEach(n -> out.add(n.asText()));
            return out;
        } catch (Exception e) { return List.of(); }
    }
}
