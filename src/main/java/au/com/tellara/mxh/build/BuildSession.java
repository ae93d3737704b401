/*
 * Carries the mutable state that sources, generators and emitters share during one build, along
 * with the context and the root and output paths. Sources fill the object structures, seeds,
 * recordings and usage sets; the pipeline logs recordings and object structures before generators
 * run. Generators call produce, which passes an artifact through the two live stations, then logs
 * it as GENERATED and counts it.
 */
package au.com.tellara.mxh.build;

import au.com.tellara.mxh.kernel.Context;
import au.com.tellara.mxh.kernel.Event;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.MboKeys;
import au.com.tellara.mxh.model.MetadataRegistry;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Mutable build state shared with plugins. */
public final class BuildSession {
    public final Context ctx;
    public final Path root;
    public final Path out;

    /** Versioned metadata — the MBO registry's service if one is registered, else a fresh registry. */
    public final MetadataRegistry meta;
    /** extracted ObjectStructures, by name (fixtures are generated from them). */
    public final Map<String, ObjectMeta> objectStructures = new TreeMap<>();
    /** seed rows, by key. */
    public final Map<String, List<ObjectNode>> seeds = new TreeMap<>();
    /** recorded http payloads, logged by the pipeline after the sources load. */
    public final List<ObjectNode> httpRecordings = new ArrayList<>();
    /** usage aggregation: key -> names. */
    public final Map<String, Set<String>> usage = new TreeMap<>();
    /**
     * Filled alongside usage by sources; nothing here reads it.
     */
    public final Set<String> relationshipUsage = new TreeSet<>();

    /**
     * Counts only artifacts accepted at both stations; the pipeline reports it in GEN_END and the
     * result.
     */
    private int produced;

    public BuildSession(Context ctx, Path root, Path out) {
        this.ctx = ctx;
        this.root = root;
        this.out = out;
        // Uses the registered METADATA service when any METADATA entry exists, so solution changes
        // made by the pipeline reach that shared service; otherwise a fresh registry for the
        // config version.
        this.meta = ctx.registry(MboKeys.METADATA).all().isEmpty()
                ? new MetadataRegistry(ctx.config().version())
                : ctx.service(MboKeys.METADATA);
    }

    public String version() {
        return ctx.config().version();
    }

    public JsonNode settings() {
        return ctx.config().settings();
    }

    public JsonNode buildSettings() {
        return settings().path("build");
    }

    /**
     * Replaces every "{version}" before resolving, so with version 9.1 "fixtures/{version}/a.json"
     * becomes root/fixtures/9.1/a.json.
     */
    public Path resolve(String p) {
        return root.resolve(p.replace("{version}", version()));
    }

    public void finding(String kind, String severity, String message, Map<String, String> extra) {
        ObjectNode n = Json.MAPPER.createObjectNode()
                .put("kind", kind).put("severity", severity).put("message", message);
        // extra may be null; its entries are written after the fixed fields, so a key such as
        // "message" in extra replaces it.
        if (extra != null) extra.forEach(n::put);
        ctx.events().emit(BuildKeys.FINDING, n);
    }

    /** live station: pre-generate -> candidate; rejection = a durable finding, not a crash */
    public boolean produce(Artifact a) {
        // Returns false on rejection rather than throwing, so a generator can carry on with its
        // next artifact.
        Event<Artifact> pre = ctx.events().emit(BuildKeys.PRE_GENERATE, a);
        if (pre.rejected()) {
            finding("artifact-rejected", "info",
                    a.object + "/" + a.variant + " rejected by " + pre.rejectedBy() + ": " + pre.rejectReason(), null);
            return false;
        }
        // Whatever payload the first station's event holds is what the second station and the
        // GENERATED event see.
        Event<Artifact> cand = ctx.events().emit(BuildKeys.CANDIDATE, pre.payload());
        if (cand.rejected()) {
            finding("artifact-rejected", "warn",
                    a.object + "/" + a.variant + " rejected by " + cand.rejectedBy() + ": " + cand.rejectReason(), null);
            return false;
        }
        ctx.events().emit(BuildKeys.GENERATED, Json.MAPPER.valueToTree(cand.payload()));
        // Incremented only after GENERATED is logged, so the count matches the number of GENERATED
        // events from this session.
        produced++;
        return true;
    }

    public int produced() {
        return produced;
    }
}
