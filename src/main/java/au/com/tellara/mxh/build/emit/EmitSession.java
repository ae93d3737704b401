package au.com.tellara.mxh.build.emit;

import au.com.tellara.mxh.build.BuildKeys;
import au.com.tellara.mxh.kernel.ComputedConfig;
import au.com.tellara.mxh.kernel.EventLog;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * What an {@link Emitter} sees and writes. Reads the build {@link EventLog}
 * plus the resolved {@link ComputedConfig}; writes files under the
 * output root and records a sha256 for each.
 */
public final class EmitSession {
    private final List<EventLog.Entry> entries;
    private final ComputedConfig config;
    private final Path out;
    private final Consumer<JsonNode> onFile;
    /**
     * Maps path to sha256, sorted by path. Writing the same path again replaces its hash.
     */
    private final Map<String, String> files = new TreeMap<>();

    public EmitSession(EventLog log, ComputedConfig config, Path out, Consumer<JsonNode> onFile) {
        this.entries = log.entries();
        this.config = config;
        this.out = out;
        this.onFile = onFile;
    }

    /** Payloads of a given type, in log order. */
    public List<JsonNode> of(String type) {
        // Exact type match. Returns an empty list when nothing matches.
        return entries.stream().filter(e -> e.type().equals(type)).map(EventLog.Entry::payload)
            .collect(Collectors.toList());
    }

    public List<JsonNode> artifacts() { return of(BuildKeys.GENERATED.name()); }

    public ComputedConfig config() { return config; }

    public String version() { return config.version(); }

    public JsonNode settings() { return config.settings(); }

    /**
     * Hash of the last log entry, or an empty string for an empty log.
     */
    public String logHead() { return entries.isEmpty() ? "" : entries.get(entries.size() - 1).hash(); }

    /** Write a file (relative path under the output root); records its sha256. */
    public void write(String rel, String content) {
        try {
            Path p = out.resolve(rel);
            // Missing parent directories are created and an existing file is overwritten.
            Files.createDirectories(p.getParent());
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            Files.write(p, bytes);
            String sha = Json.sha256(bytes);
            files.put(rel, sha);
            // onFile is optional and receives each path and hash as it is written.
            if (onFile != null)
                onFile.accept(Json.MAPPER.createObjectNode().put("path", rel).put("sha256", sha));
        } catch (Exception e) {
            // Any IO failure surfaces as a HarnessException naming the relative path.
            throw new HarnessException("write " + rel, e);
        }
    }

    /** Writes the node as canonical, indented JSON with a trailing newline. */
    public void writeJson(String rel, JsonNode node) {
        try {
            // The node is canonicalised first, then reparsed and indented, so key order follows
            // the canonical form rather than insertion order. Failures from write are wrapped a
            // second time under "json".
            write(rel, Json.MAPPER.copy().enable(SerializationFeature.INDENT_OUTPUT)
                .writeValueAsString(Json.MAPPER.readTree(Json.canonical(node))) + "\n");
        } catch (Exception e) {
            throw new HarnessException("json " + rel, e);
        }
    }

    public Map<String, String> files() {
        return Collections.unmodifiableMap(files);
    }
}
