/*
 * Runs a build inside a BUILD-phase context: applies requested solutions to the metadata, logs a
 * start event and a metadata summary, loads every registered source, logs the recordings and
 * object structures they gathered, runs every generator, then every emitter. It finishes by
 * writing mxh.lock.json with the log head and each emitted file's hash. replay reads an existing
 * log, reruns only the emitters against it and compares the outcome with the current config hash
 * and a lock file. verify rereads the lock and log from an output folder and reports drift as
 * strings instead of throwing.
 */
package au.com.tellara.mxh.build;

import au.com.tellara.mxh.build.emit.EmitSession;
import au.com.tellara.mxh.build.emit.Emitter;
import au.com.tellara.mxh.build.gen.Generator;
import au.com.tellara.mxh.build.source.SolutionProfiles;
import au.com.tellara.mxh.build.source.Source;
import au.com.tellara.mxh.kernel.ComputedConfig;
import au.com.tellara.mxh.kernel.Context;
import au.com.tellara.mxh.kernel.EventLog;
import au.com.tellara.mxh.kernel.EventType;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.Phase;
import au.com.tellara.mxh.mbo.Answers;
import au.com.tellara.mxh.mbo.RuntimePlugins;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Composes the build: phases run as event phases; `replay` reruns only the emitters from the log and checks the lock. */
public final class BuildPipeline {
    // durable metadata/recording/os events
    public static final EventType<ObjectNode> METADATA_SUMMARY = EventType.durable("metadata/summary", ObjectNode.class);
    public static final EventType<ObjectNode> RECORDING = EventType.durable("source/recording", ObjectNode.class);
    public static final EventType<ObjectNode> OS_METADATA = EventType.durable("metadata/os", ObjectNode.class);

    /**
     * mismatches is always empty from generate; from replay it lists config and per-file drift,
     * and artifacts is counted from the log's GENERATED events.
     */
    public record Result(Path out, int artifacts, Map<String, String> files, String logHead, List<String> mismatches) {}

    private BuildPipeline() {}

    /**
     * Same as the four-argument form with no solutions, so the start event carries no solution
     * fields.
     */
    public static Result generate(ComputedConfig cfg, Path root, Path out) {
        return generate(cfg, root, out, List.of());
    }

    public static Result generate(ComputedConfig cfg, Path root, Path out, List<String> solutions) {
        // The log lives at a fixed name inside out; verify later reads the same name, so the two
        // must stay in step.
        EventLog log = EventLog.create(out.resolve("mxh.log.jsonl"));
        try (Context ctx = Context.boot(cfg, Phase.BUILD, log)) {
            BuildSession s = new BuildSession(ctx, root, out);
            // Solutions are folded into the metadata before GEN_START so their counts go into the
            // start event and the summary below already reflects them.
            int solAttrs = RuntimePlugins.applySolutions(s.meta, solutions);
            int solObjs = SolutionProfiles.foldNewObjects(s.meta, root, solutions);
            ObjectNode start = Json.MAPPER.createObjectNode()
                    .put("profile", cfg.profile()).put("version", cfg.version())
                    .put("configSha256", configSha(cfg));
            // Solution fields are written only when solutions were requested, keeping the start
            // event of a plain build unchanged.
            if (!solutions.isEmpty()) {
                var sn = start.putArray("solutions");
                solutions.forEach(sn::add);
                start.put("solutionAttributesAdded", solAttrs).put("solutionObjectsAdded", solObjs);
            }
            ctx.events().emit(BuildKeys.GEN_START, start);

            // metadata summary
            ObjectNode ms = Json.MAPPER.createObjectNode().put("version", cfg.version());
            var objs = ms.putArray("objects");
            // Records, per object, how many attributes are known against how many are declared,
            // together with the completeness flag, so gaps show up in the log.
            for (var m : s.meta.objects()) {
                var o = objs.addObject().put("name", m.name()).put("className", m.className())
                        .put("complete", m.complete())
                        .put("known", m.attributes().size())
                        .put("declared", m.declaredAttrCount());
                var p = o.putArray("provenance");
                m.provenance().forEach(p::add);
            }
            var doms = ms.putArray("domains");
            s.meta.domains().forEach(d -> {
                var dn = doms.addObject().put("name", d.name()).put("type", d.type());
                var vs = dn.putArray("values");
                d.values().forEach(vs::add);
                var pv = dn.putArray("provenance");
                d.provenance().forEach(pv::add);
            });
            var bn = ms.putObject("bindings");
            s.meta.bindings().forEach(bn::put);
            ObjectNode cov = ms.putObject("fakeCoverage");
            cov.put("mboMethodNames", Answers.FAKED_MBO.size())
               .put("setMethodNames", Answers.FAKED_SET.size());
            // Each entry under settings "api" becomes a "<key>Methods" count; for example
            // api.foo.methods = 40 gives "fooMethods": 40, and an entry without methods gives 0.
            cfg.settings().path("api").fields().forEachRemaining(e ->
                    cov.put(e.getKey() + "Methods", e.getValue().path("methods").asInt()));
            ctx.events().emit(METADATA_SUMMARY, ms);

            // load sources
            for (String id : ctx.registry(BuildKeys.SOURCES).ids()) {
                // Unlike the generator and emitter loops, a HarnessException from a source is
                // wrapped too, and any failure stops the build before any generator runs.
                Source src = ctx.registry(BuildKeys.SOURCES).require(id);
                String summary;
                try {
                    summary = src.load(s);
                } catch (Exception e) {
                    throw new HarnessException("source " + id + " failed: " + e.getMessage(), e);
                }
                ctx.events().emit(BuildKeys.SOURCE_LOADED,
                        Json.MAPPER.createObjectNode().put("source", id).put("summary", summary));
            }
            // http recordings collected by the sources
            for (ObjectNode rec : s.httpRecordings) ctx.events().emit(RECORDING, rec);
            // os/metadata: every extracted ObjectStructure's attributes
            for (ObjectMeta os : s.objectStructures.values()) {
                // Names and attribute names are lower-cased in this event, whereas Artifact stores
                // object names upper-cased.
                ObjectNode n = Json.MAPPER.createObjectNode()
                        .put("name", os.name().toLowerCase())
                        .put("declared", os.declaredAttrCount())
                        .put("complete", os.complete());
                var at = n.putObject("attrs");
                os.attributes().values().forEach(a -> at.putObject(a.name().toLowerCase())
                        .put("type", a.type().name()).put("length", a.length())
                        .put("required", a.required()));
                var p = n.putArray("provenance");
                os.provenance().forEach(p::add);
                ctx.events().emit(OS_METADATA, n);
            }
            // generate
            for (String id : ctx.registry(BuildKeys.GENERATORS).ids()) {
                Generator g = ctx.registry(BuildKeys.GENERATORS).require(id);
                // Generators run only after every source has loaded, so they see the complete
                // seeds, usage and object structures.
                try {
                    g.generate(s);
                } catch (HarnessException e) {
                    // Rethrown unchanged so a harness error is not wrapped a second time with the
                    // generator id.
                    throw e;
                } catch (Exception e) {
                    throw new HarnessException("generator " + id + " failed: " + e.getMessage(), e);
                }
            }
            // emit
            EmitSession es = new EmitSession(log, cfg, out,
                    f -> ctx.events().emit(BuildKeys.EMIT_FILE, (ObjectNode) f));
            // The session above was given a callback that logs each file record as EMIT_FILE;
            // replay passes null there instead.
            runEmitters(ctx, es);
            ctx.events().emit(BuildKeys.GEN_END,
                    Json.MAPPER.createObjectNode().put("artifacts", s.produced()).put("files", es.files().size()));

            // Written after GEN_END, so the recorded head covers every event this build emitted
            // before the lock.
            writeLock(out, cfg, log.head(), es.files());
            return new Result(out, s.produced(), es.files(), log.head(), List.of());
        }
    }

    /**
     * Reruns the emitters against a recorded log without loading sources or running generators,
     * and collects drift instead of failing on it.
     */
    public static Result replay(ComputedConfig cfg, Path logFile, Path out, Path lockFile) {
        EventLog log = EventLog.read(logFile);
        List<String> mismatches = new ArrayList<>();
        String recorded = log.ofType(BuildKeys.GEN_START.name()).findFirst()
                .map(e -> e.payload().path("configSha256").asText()).orElse("");
        // A config change is recorded as a mismatch, but the emitters still run.
        if (!recorded.equals(configSha(cfg)))
            mismatches.add("config changed since the log was written (configSha256 differs)");
        // Events raised during replay go to an in-memory log, so the log file being replayed is
        // never appended to.
        try (Context ctx = Context.boot(cfg, Phase.BUILD, EventLog.memory())) {
            EmitSession es = new EmitSession(log, cfg, out, null);
            runEmitters(ctx, es);
            // Without a lock file only the config check applies; with one, differences are checked
            // in both directions.
            if (lockFile != null && Files.exists(lockFile)) {
                JsonNode lock = Json.MAPPER.readTree(lockFile.toFile());
                // For each locked path: absent from this run gives "not re-emitted", a different
                // hash gives "differs".
                lock.path("files").fields().forEachRemaining(f -> {
                    String now = es.files().get(f.getKey());
                    if (!f.getValue().asText().equals(now))
                        mismatches.add(f.getKey() + (now == null ? " not re-emitted" : " differs"));
                });
                // Paths emitted now that the lock does not list are reported as new.
                es.files().keySet().forEach(k -> {
                    if (!lock.path("files").has(k)) mismatches.add(k + " is new");
                });
            }
            // Generators do not rerun here, so the artifact count comes from the GENERATED events
            // already in the log.
            return new Result(out, (int) log.ofType(BuildKeys.GENERATED.name()).count(),
                    es.files(), log.head(), mismatches);
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException("replay failed: " + e.getMessage(), e);
        }
    }

    /** Checks the log head and the sha256 of each produced file against mxh.lock.json, flags drift. */
    public static List<String> verify(Path out) {
        // An empty list means the log head and every locked file matched.
        List<String> bad = new ArrayList<>();
        try {
            JsonNode lock = Json.MAPPER.readTree(out.resolve("mxh.lock.json").toFile());
            EventLog log = EventLog.read(out.resolve("mxh.log.jsonl"));
            // Any event appended to the log after the lock was written changes the head and is
            // flagged here.
            if (!log.head().equals(lock.path("logHead").asText()))
                bad.add("mxh.log.jsonl head does not match lock");
            lock.path("files").fields().forEachRemaining(f -> {
                Path p = out.resolve(f.getKey());
                try {
                    // Each file is checked on its own, so one unreadable file adds one entry and
                    // the rest are still checked.
                    if (!Files.exists(p)) bad.add(f.getKey() + " missing");
                    else if (!Json.sha256(Files.readAllBytes(p)).equals(f.getValue().asText()))
                        bad.add(f.getKey() + " modified");
                } catch (Exception e) {
                    bad.add(f.getKey() + " unreadable");
                }
            });
        } catch (HarnessException e) {
            // Failures to read the lock or log end up in the list too, so verify never throws for
            // them.
            bad.add(e.getMessage());
        } catch (Exception e) {
            bad.add("cannot verify: " + e.getMessage());
        }
        return bad;
    }

    /**
     * Shared by generate and replay so both run emitters in the same registry order with the same
     * error wrapping.
     */
    private static void runEmitters(Context ctx, EmitSession es) {
        for (String id : ctx.registry(BuildKeys.EMITTERS).ids()) {
            Emitter em = ctx.registry(BuildKeys.EMITTERS).require(id);
            try {
                em.emit(es);
            } catch (HarnessException e) {
                throw e;
            } catch (Exception e) {
                throw new HarnessException("emitter " + id + " failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * generate stores this hash in GEN_START and replay recomputes it from the current config to
     * detect changes.
     */
    static String configSha(ComputedConfig cfg) {
        return Json.sha256(Json.canonical(cfg.toTree()));
    }

    private static void writeLock(Path out, ComputedConfig cfg, String head, Map<String, String> files) {
        ObjectNode lock = Json.MAPPER.createObjectNode()
                .put("profile", cfg.profile()).put("version", cfg.version()).put("logHead", head);
        var fs = lock.putObject("files");
        // Copying into a TreeMap writes paths in sorted order, so the lock text depends only on
        // its contents.
        new TreeMap<>(files).forEach(fs::put);
        try {
            Files.writeString(out.resolve("mxh.lock.json"),
                    Json.MAPPER.copy().enable(SerializationFeature.INDENT_OUTPUT)
                            .writeValueAsString(lock) + "\n");
        } catch (Exception e) {
            // Any failure to write the lock ends the build with a harness error after all files
            // have been emitted.
            throw new HarnessException("lock", e);
        }
    }
}
