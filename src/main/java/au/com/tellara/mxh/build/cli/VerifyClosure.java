/*
 * Reads a baseline assessment, gathers evidence from the upgraded system (a dictionary export,
 * code directories, Java jars) and writes a record of which baseline findings are closed. run
 * resolves inputs against root, refuses when no evidence is given or the baseline names no target
 * release, builds the upgraded estate, and refuses an export that looks pre-upgrade. It then
 * builds the lock, whose runId is a hash of the canonical inputs, and passes that runId into
 * Closure.of, so the lock must exist first. closure.json is schema-checked before it is written,
 * then closure.md, then sealOutputs, and mxh.lock.json is written last.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.report.Closure;
import au.com.tellara.mxh.build.report.Rerun;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.SchemaCheck;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * {@code verify-closure --baseline <dir> --export <csv> ... --output <dir>} &mdash; read the upgraded
 * system against the findings of a baseline assessment, and record which of them are closed, not
 * closed, or could not be checked.
 *
 * <p>The baseline assessment is read, never re-run.
 */
public final class VerifyClosure {

    private static final String SCHEMA = "mxh/schema/closure.schema.json";
    /**
     * Below this many attributes added at the target, their absence is not taken as evidence: 19
     * added and 0 present passes, 20 added and 0 present is refused.
     */
    private static final int MEANINGFUL_SAMPLE = 20;

    public static int run(Map<String, List<String>> o, Path root) {
        Path baseline = resolve(root, Main.required(o, "baseline"));
        // --output wins over --out, defaulting to build/mxh-closure; unlike the other paths it is
        // not resolved against root, so a relative value is taken from the process's working
        // directory.
        Path out = Paths.get(Main.one(o, "output", Main.one(o, "out", "build/mxh-closure")));
        Path export = o.containsKey("export") ? resolve(root, Main.one(o, "export", "")) : null;
        List<Path> codeDirs = new ArrayList<>();
        List<Path> javaJars = new ArrayList<>();
        for (String d : o.getOrDefault("code", List.of())) codeDirs.add(resolve(root, d));
        for (String j : o.getOrDefault("java-jars", List.of())) javaJars.add(resolve(root, j));
        // At least one of the three evidence sources must be given; code directories or jars alone
        // are enough.
        if (export == null && codeDirs.isEmpty() && javaJars.isEmpty()) {
            throw new HarnessException("supply at least one of --export, --code or --java-jars. "
                    + "With nothing from the upgraded system there is nothing to check the findings "
                    + "against, and a record saying every one of them could not be checked is not a record.");
        }

        JsonNode before = Rerun.readAssessment(baseline);
        String from = before.path("from").asText("");
        String to = before.path("to").asText("");
        if (to.isBlank()) {
            throw new HarnessException(baseline + "/assessment.json names no target release, "
                    + "so there is nothing to read the upgraded system against");
        }
        String customer = Main.one(o, "customer", null);

        Assess.Upgraded estate = Assess.upgraded(export, codeDirs, javaJars, from, to, root);
        // Must follow Assess.upgraded, since it reads the estate's counts of added attributes.
        requireUpgraded(estate, from, to, export);

        ObjectNode lock = lock(baseline, root, from, to, customer, export, estate, o);
        Closure closure = Closure.of(baseline, estate, lock.path("runId").asText(), customer);

        // Any failure past this point may leave some files in the output directory and not others,
        // because each file is written in turn.
        try {
            Files.createDirectories(out);
            ObjectNode json = closure.toJson();
            SchemaCheck.require(schema(), json, "closure.json");
            Files.writeString(out.resolve("closure.json"),
                    Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(json) + "\n");
            Files.writeString(out.resolve("closure.md"), closure.markdown());
            Assess.sealOutputs(lock, out);
            Files.writeString(out.resolve("mxh.lock.json"),
                    Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(lock) + "\n");
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException("write closure record", e);
        }

        // Only the first 16 characters of the run id are printed; the full id is in mxh.lock.json.
        System.out.printf("verify-closure %s → %s: %d of %d closed, %d not closed, %d could not be checked%n"
                + "  read: %s%n  record: %s%n  run: %s%n",
                from, to, closure.closed().size(), closure.total(),
                closure.notClosed().size(), closure.notChecked().size(),
                estate.description(), out.resolve("closure.md"), lock.path("runId").asText().substring(0, 16));
        if (!closure.notChecked().isEmpty()) {
            System.out.println("  " + closure.notChecked().size()
                    + " finding(s) could not be checked — each says why in the record. "
                    + "None of them is closed.");
        }
        // Returns 0 even when findings are not closed or not checked; failures are raised as
        // exceptions instead.
        return 0;
    }

    /**
     * Refuse a dictionary export that carries none of the attributes the target release adds over
     * the source release, when there are enough of them to tell: it reads as the system before the
     * upgrade.
     */
    private static void requireUpgraded(Assess.Upgraded estate, String from, String to, Path export) {
        // Applies only to a dictionary export; code directories and jars are never checked this
        // way.
        if (!estate.dictionarySupplied()) return;
        if (estate.addedAtTarget() >= MEANINGFUL_SAMPLE && estate.addedPresent() <= 0) {
            throw new HarnessException("the export at " + export + " carries none of the "
                    + estate.addedAtTarget() + " attribute(s) " + to + " adds over " + from
                    + ", so it is not a dictionary of a system that has moved to " + to
                    + " — it reads as the system before the upgrade. Export the dictionary again "
                    + "from the upgraded system: checking closure against the old one would answer "
                    + "every question about the system the findings were made on.");
        }
    }

    private static ObjectNode lock(Path baseline, Path root, String from, String to, String customer,
            Path export, Assess.Upgraded estate, Map<String, List<String>> argv) {
        /* The run id is the hash of the canonical inputs recorded here. */
        ObjectNode inputs = Json.MAPPER.createObjectNode();
        inputs.put("from", from);
        inputs.put("to", to);
        if (customer != null && !customer.isBlank()) inputs.put("customer", customer);
        /* The baseline assessment, by the hash of its content. */
        inputs.put("assessment", Json.sha256(Assess.read(baseline.resolve("assessment.json"))));
        /* The run id the baseline recorded, when it recorded one. */
        String baselineRun = Rerun.baselineRunId(baseline);
        if (baselineRun != null) inputs.put("baselineRunId", baselineRun);
        inputs.put("dictionary", export == null ? "not supplied" : Assess.cite(export, root));
        ObjectNode files = inputs.putObject("files");
        // Each file the estate read is keyed by its citation relative to root and hashed, so
        // changed evidence gives a new run id.
        for (Path p : estate.read()) files.put(Assess.cite(p, root), Json.sha256(Assess.read(p)));
        /* The metadata pack for the target release, when the jar carries one. */
        JsonNode pack = Assess.resource("mxh/metadata/" + to + "/pack.json");
        // Without a pack resource for the target release, no packs entry is recorded and the run
        // id depends on the other inputs alone.
        if (pack != null) {
            inputs.putObject("packs").putObject(to)
                    .put("pack", pack.path("pack").asText())
                    .put("packVersion", pack.path("packVersion").asText())
                    .put("signature", Assess.packIdentity(pack));
        }

        ObjectNode lock = Json.MAPPER.createObjectNode();
        lock.put("runId", Json.sha256(Json.canonical(inputs)));
        lock.set("inputs", inputs);
        // The command line sits outside inputs, so it does not affect the run id; sorting keys
        // with TreeMap makes the flag order stable, and repeated values are joined with spaces.
        ObjectNode cmd = lock.putObject("command");
        new TreeMap<>(argv).forEach((k, v) -> cmd.put("--" + k, String.join(" ", v)));
        return lock;
    }

    private static JsonNode schema() {
        JsonNode n = Assess.resource(SCHEMA);
        if (n == null) throw new HarnessException("missing resource " + SCHEMA
                + " — the closure schema is part of the jar, and writing a record nothing "
                + "can validate is not a fallback worth having");
        return n;
    }

    /**
     * Absolute paths are kept; relative ones are resolved against root, so root /work and base
     * give /work/base.
     */
    private static Path resolve(Path root, String raw) {
        Path p = Paths.get(raw);
        return p.isAbsolute() ? p : root.resolve(p);
    }

    private VerifyClosure() {}
}
