/*
 * Builds a pre-assessment inventory from an AssessManifest and writes it out as JSON and markdown.
 * For each surface the manifest supplies, it counts what the package holds on disk: files by
 * extension, rows in JSON or CSV exports, and configuration expressions. It copies the surfaces
 * declared not supplied, and lists as silent every known surface found in neither list. run
 * assembles one JSON tree, and markdown renders that same tree. Each per-surface helper returns an
 * object with a "surface" name, a "path" or "paths" citation, a "holds" map from noun to count,
 * and an optional "note"; both run and markdown rely on that shape.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.report.Decisions;
import au.com.tellara.mxh.build.source.ConfigSurface;
import au.com.tellara.mxh.kernel.Citation;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * {@code mxh preflight} — what is in the package, and what is missing on the
 * way in.
 *
 * <p>A pre-assessment check. It tells the reviewer what the
 * {@link AssessManifest} will carry and which named inputs are absent before
 * the assessment starts.
 *
 * <p>Writes {@code preflight.md} and {@code preflight.json} to the output
 * directory and prints the markdown.
 */
final class Preflight {
    private Preflight() {}

    /**
     * Every surface mxh reads. A surface neither supplied nor declared not
     * supplied is reported as silent. The value is the concrete thing the
     * surface contributes once supplied.
     */
    private static final Map<String, String> SURFACES = new LinkedHashMap<>();

    static {
        // The insertion order of this linked map is the order silent surfaces are listed in. Each
        // key must equal the "surface" value one of the helpers below writes, or a supplied
        // surface would also be reported as silent.
        SURFACES.put("dictionary", "the source side becomes their system rather than mxh's shipped dictionary: industry solutions and local columns are covered");
        SURFACES.put("code", "findings cite a file and a line, and scope narrows to the objects the code touches");
        SURFACES.put("presentation", "every control, property and field binding on their screens is checked against the target's registry and dictionary");
        SURFACES.put("object-structures", "a field an integration reads through an object structure is compared against the target, on objects code never names");
        SURFACES.put("launch-points", "what fires each automation script is checked, and each script's references are tied to the object its launch point runs on");
        SURFACES.put("security", "who each finding affects, and the restrictions pointing at columns the target dropped");
        SURFACES.put("configuration", "escalations, cron tasks, actions, workflow conditions, templates, domains, properties, integration channels, KPIs and report queries are checked against the target");
        SURFACES.put("role-based-apps", "each MAF application's datasources and field bindings are checked against the target through the object structure they read");
        SURFACES.put("java-jars", "a customisation shipped only compiled is read for psdi references");
    }

    /**
     * Reads only the manifest and the files it names. It returns 0 whenever it finishes, so absent
     * inputs show up in the report rather than as a failed exit; read and write failures throw
     * HarnessException instead.
     */
    static int run(AssessManifest man, Path root, Path out) {
        ObjectNode json = Json.MAPPER.createObjectNode();
        json.put("customer", man.customer());
        json.put("from", man.from());
        json.put("to", man.to());
        json.put("exported", man.exported());
        // Paths in the report are citations relative to root, not absolute paths.
        json.put("package", cite(man.dir(), root));

        ArrayNode sol = json.putArray("solutions");
        man.solutions().forEach(sol::add);

        ArrayNode supplied = json.putArray("supplied");
        // Single-path surfaces are tested for null, while code and javaJars come as lists and are
        // tested for emptiness. The supplied array follows this fixed order, whatever order the
        // manifest lists them in.
        if (man.dictionary() != null) {
            supplied.add(dictionary(man.dictionary(), root));
        }
        if (!man.code().isEmpty()) {
            supplied.add(code(man.code(), root));
        }
        if (man.presentation() != null) {
            supplied.add(files("presentation", man.presentation(), root, ".xml", "screen(s)"));
        }
        if (man.objectStructures() != null) {
            supplied.add(files("object-structures", man.objectStructures(), root, ".json", "structure(s)"));
        }
        if (man.launchPoints() != null) {
            // Map.of has no defined iteration order; rows sorts these file names itself, so the
            // holds order is stable between runs.
            supplied.add(rows("launch-points", man.launchPoints(), root,
                    Map.of("scriptlaunchpoint.json", "launch point(s)",
                           "launchpointvars.json", "variable binding(s)")));
        }
        if (man.security() != null) {
            supplied.add(rows("security", man.security(), root,
                    Map.of("maxgroup.json", "group(s)",
                           "applicationauth.json", "grant(s)",
                           "securityrestrict.json", "restriction(s)",
                           "groupmembership.json", "membership count(s)")));
        }
        if (man.configuration() != null) {
            supplied.add(configuration(man.configuration(), root));
        }
        if (man.roleBasedApps() != null) {
            supplied.add(files("role-based-apps", man.roleBasedApps(), root, ".xml", "application definition(s)"));
        }
        if (!man.javaJars().isEmpty()) {
            supplied.add(jars(man.javaJars(), root));
        }

        ArrayNode notSupplied = json.putArray("notSupplied");
        // Copied as given: a surface declared twice appears twice, and a declared surface that is
        // also supplied stays in this list.
        for (AssessManifest.NotSupplied n : man.notSupplied()) {
            notSupplied.addObject().put("surface", n.surface()).put("reason", n.reason());
        }

        // Silent: a surface mxh reads that appears in neither `sources:` nor
        // `not_supplied:`. The assessment reports it as not assessed, but
        // without a reason; the reason belongs in the manifest.
        ArrayNode silent = json.putArray("silent");
        for (Map.Entry<String, String> e : SURFACES.entrySet()) {
            // findValues searches the supplied tree recursively, but each helper puts "surface"
            // only at its top level, so this yields exactly the supplied names. For example, if
            // code is supplied and security is declared, the other seven of the nine surfaces
            // become silent.
            final boolean isSupplied = supplied.findValues("surface").stream()
                    .anyMatch(s -> s.asText().equals(e.getKey()));
            final boolean declared = man.notSupplied().stream()
                    .anyMatch(ns -> ns.surface().equals(e.getKey()));
            if (!isSupplied && !declared) {
                silent.addObject()
                        .put("surface", e.getKey())
                        .put("wouldAdd", e.getValue());
            }
        }

        if (man.decisions() != null) {
            // The decisions file is parsed here, so a malformed file fails the preflight rather
            // than the later assessment; only its citation and entry count are kept.
            Decisions d = Decisions.read(man.decisions());
            json.putObject("decisions")
                    .put("file", cite(man.decisions(), root))
                    .put("count", d.size());
        }
        if (man.disclosure() != null) {
            json.put("disclosure", man.disclosure());
        }

        // The markdown is rendered from the finished JSON tree, so the two outputs always report
        // the same counts.
        final String md = markdown(json);
        try {
            // Existing preflight files in out are overwritten, since writeString truncates by
            // default.
            Files.createDirectories(out);
            Files.writeString(out.resolve("preflight.md"), md);
            // A trailing newline is added after the pretty-printed JSON.
            Files.writeString(out.resolve("preflight.json"),
                    Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(json) + "\n");
        } catch (IOException e) {
            throw new HarnessException("write preflight to " + out, e);
        }
        System.out.print(md);
        // Printed only after both files have been written successfully.
        System.out.println("  written: " + out.resolve("preflight.md")
                + ", " + out.resolve("preflight.json"));
        return 0;
    }

    // ─── per-surface contents ──────────────────────────────────────────────

    private static ObjectNode surface(String name, Path path, Path root) {
        // The common head for surfaces rooted at a single path; code and jars build their own with
        // a "paths" array instead.
        ObjectNode s = Json.MAPPER.createObjectNode();
        s.put("surface", name);
        s.put("path", cite(path, root));
        return s;
    }

    private static ObjectNode dictionary(Path dir, Path root) {
        // Tries five dictionary tables, each as CSV first and then JSON. A table found in neither
        // form is left out of holds rather than shown as zero.
        ObjectNode s = surface("dictionary", dir, root);
        ObjectNode counts = s.putObject("holds");
        for (String[] t : new String[][] {
                {"maxobject", "object row(s)"},
                {"maxattribute", "attribute row(s)"},
                {"maxrelationship", "relationship row(s)"},
                {"synonymdomain", "synonym row(s)"},
                {"alndomain", "ALN row(s)"}}) {
            long n = csvRows(dir, t[0]);
            // -1 means the table is absent, while 0 means the file exists with no rows; only the
            // latter is listed.
            if (n >= 0) counts.put(t[1], n);
        }
        // The note is added only when none of the five tables was found.
        if (counts.isEmpty()) {
            s.put("note", "no maxobject/maxattribute CSV or JSON found in the directory");
        }
        return s;
    }

    private static ObjectNode code(List<Path> dirs, Path root) {
        // Several code directories may be given; all of them are walked and their counts summed
        // together.
        ObjectNode s = Json.MAPPER.createObjectNode();
        s.put("surface", "code");
        ArrayNode paths = s.putArray("paths");
        dirs.forEach(dir -> paths.add(cite(dir, root)));
        // Counts by extension, not by whether anything parses.
        java.util.Map<String, Integer> byKind = new java.util.TreeMap<>();
        for (Path d : dirs) {
            // Walking a path that is a regular file yields just that file; a missing path raises
            // an IOException, which is rethrown naming the directory.
            try (Stream<Path> w = Files.walk(d)) {
                w.filter(Files::isRegularFile).forEach(p -> {
                    String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    // The name is lower-cased first, so "Foo.JAVA" counts as Java source. The
                    // first matching suffix wins, and anything else falls into "other file(s)".
                    String kind = n.endsWith(".java") ? "Java source file(s)"
                            : n.endsWith(".py") ? "Jython script(s)"
                            : n.endsWith(".js") ? "JavaScript script(s)"
                            : n.endsWith(".xml") ? "XML file(s)"
                            : n.endsWith(".class") ? "class file(s)"
                            : "other file(s)";
                    byKind.merge(kind, 1, Integer::sum);
                });
            } catch (IOException e) {
                throw new HarnessException("read " + d, e);
            }
        }
        ObjectNode counts = s.putObject("holds");
        byKind.forEach(counts::put);
        return s;
    }

    /**
     * Counts regular files under dir recursively whose lower-cased name ends with ext, so ext must
     * be given in lower case. A count of zero is still reported.
     */
    private static ObjectNode files(String name, Path dir, Path root, String ext, String noun) {
        ObjectNode s = surface(name, dir, root);
        long n = 0;
        try (Stream<Path> w = Files.walk(dir)) {
            n = w.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(ext))
                    .count();
        } catch (IOException e) {
            throw new HarnessException("read " + dir, e);
        }
        s.putObject("holds").put(noun, n);
        return s;
    }

    private static ObjectNode rows(String name, Path dir, Path root, Map<String, String> filesToNouns) {
        // Each listed export is counted with jsonRows. Absent ones are named in the note instead
        // of appearing as zero.
        ObjectNode s = surface(name, dir, root);
        ObjectNode counts = s.putObject("holds");
        List<String> missing = new ArrayList<>();
        // The TreeMap sorts by file name, so both the counts and the missing list come out
        // alphabetically.
        for (Map.Entry<String, String> e : new TreeMap<>(filesToNouns).entrySet()) {
            long n = jsonRows(dir, e.getKey());
            if (n < 0) {
                missing.add(e.getKey());
            } else {
                counts.put(e.getValue(), n);
            }
        }
        if (!missing.isEmpty()) {
            s.put("note", "not present: " + String.join(", ", missing));
        }
        return s;
    }

    private static ObjectNode configuration(Path dir, Path root) {
        // All parsing is done by ConfigSurface.read; this method only turns its result into
        // counts.
        ObjectNode s = surface("configuration", dir, root);
        ConfigSurface.Read cfg = ConfigSurface.read(dir, root);
        ObjectNode counts = s.putObject("holds");
        counts.put("file(s) read", cfg.filesRead().size());
        // KPI and report queries are reported on their own lines, so they are subtracted here. For
        // example, 40 expressions with 5 KPI and 3 report gives 32.
        counts.put("expression(s) — escalation, workflow, action, template",
                cfg.expressions().size() - cfg.expressionsOf("KPI") - cfg.expressionsOf("report"));
        counts.put("KPI query(s)", cfg.expressionsOf("KPI"));
        counts.put("report query(s)", cfg.expressionsOf("report"));
        counts.put("BIRT design(s)", cfg.reportFiles());
        counts.put("class reference(s)", cfg.classes().size());
        counts.put("cron task instance(s)", cfg.cronInstances().size());
        counts.put("publish channel(s) and enterprise service(s)", cfg.integrations().size());
        counts.put("domain value(s)", cfg.domainValues().size());
        counts.put("property value(s)", cfg.properties().size());
        return s;
    }

    private static ObjectNode jars(List<Path> paths, Path root) {
        // Each path may be a jar file or a directory. A regular file counts as one jar whatever
        // its extension, while a directory is walked for files ending in ".jar".
        ObjectNode s = Json.MAPPER.createObjectNode();
        s.put("surface", "java-jars");
        ArrayNode ps = s.putArray("paths");
        paths.forEach(item -> ps.add(cite(item, root)));
        long n = 0;
        for (Path p : paths) {
            if (Files.isRegularFile(p)) {
                n++;
                continue;
            }
            try (Stream<Path> w = Files.walk(p)) {
                n += w.filter(Files::isRegularFile)
                        .filter(x -> x.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                        .count();
            } catch (IOException e) {
                throw new HarnessException("read " + p, e);
            }
        }
        s.putObject("holds").put("jar(s)", n);
        return s;
    }

    // ─── counts ────────────────────────────────────────────────────────────

    /** Rows in a CSV or JSON dictionary file, CSV header excluded; -1 when absent. */
    private static long csvRows(Path dir, String name) {
        // Tries the name as given and then upper-cased, for example maxobject.csv and then
        // MAXOBJECT.csv. Blank lines are ignored and one line is taken off for the header. A
        // header plus three rows plus a trailing blank line gives 4 - 1 = 3; max keeps a
        // header-only or empty file at 0 rather than -1.
        for (String v : List.of(name + ".csv", name.toUpperCase(Locale.ROOT) + ".csv")) {
            Path p = dir.resolve(v);
            if (Files.isRegularFile(p)) {
                try (Stream<String> lines = Files.lines(p)) {
                    return Math.max(0, lines.filter(l -> !l.isBlank()).count() - 1);
                } catch (IOException e) {
                    throw new HarnessException("read " + p, e);
                }
            }
        }
        // Only when neither CSV spelling exists is the JSON export tried.
        return jsonRows(dir, name + ".json");
    }

    private static long jsonRows(Path dir, String file) {
        // The whole file name is upper-cased, extension included, so "scriptlaunchpoint.json"
        // falls back to "SCRIPTLAUNCHPOINT.JSON".
        for (String v : List.of(file, file.toUpperCase(Locale.ROOT))) {
            Path p = dir.resolve(v);
            if (Files.isRegularFile(p)) {
                try {
                    JsonNode n = Json.MAPPER.readTree(p.toFile());
                    // An array counts its elements, an object counts its top-level fields, and any
                    // other JSON value counts as 0. -1 is returned only when neither spelling
                    // exists.
                    return n.isArray() ? n.size() : (n.isObject() ? n.size() : 0);
                } catch (IOException e) {
                    throw new HarnessException("read " + p, e);
                }
            }
        }
        return -1;
    }

    private static String cite(Path p, Path root) {
        return Citation.of(p, root);
    }

    // ─── md ────────────────────────────────────────────────────────────────

    @SuppressWarnings("deprecation")
    private static String markdown(ObjectNode j) {
        // Reads everything through path(), which returns a missing node rather than null, so an
        // absent field renders as empty text instead of throwing.
        StringBuilder b = new StringBuilder();
        b.append("# Preflight — ").append(j.path("customer").asText())
                .append(", ").append(j.path("from").asText())
                .append(" → ").append(j.path("to").asText()).append("\n\n");
        b.append("What the package at `").append(j.path("package").asText())
                .append("` holds, before anything is assessed. Nothing below is a finding.\n\n");
        b.append("| | |\n|---|---|\n");
        b.append("| Export taken | ").append(j.path("exported").asText()).append(" |\n");
        List<String> sol = new ArrayList<>();
        for (JsonNode s : j.path("solutions")) sol.add(s.asText());
        b.append("| Industry solutions declared | ")
                .append(sol.isEmpty() ? "none" : String.join(", ", sol)).append(" |\n");
        // The decisions and disclosure rows appear only when run added those keys, since isObject
        // and isTextual are false on a missing node.
        if (j.path("decisions").isObject()) {
            b.append("| Reviewer decisions | ")
                    .append(j.path("decisions").path("count").asInt())
                    .append(" in `").append(j.path("decisions").path("file").asText()).append("` |\n");
        }
        if (j.path("disclosure").isTextual()) {
            b.append("| Disclosure | ").append(j.path("disclosure").asText()).append(" |\n");
        }

        // The supplied count is the number of surface entries, not the number of files they hold.
        b.append("\n## Supplied — ").append(j.path("supplied").size()).append(" surface(s)\n\n");
        b.append("| Surface | Where | Holds |\n|---|---|---|\n");
        for (JsonNode s : j.path("supplied")) {
            List<String> holds = new ArrayList<>();
            // Walks holds in insertion order, rendering each entry as value then noun, for example
            // "12 screen(s)". The counts are followed by the note, if any.
            var it = s.path("holds").fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                holds.add(e.getValue().asText() + " " + e.getKey());
            }
            if (s.path("note").isTextual()) {
                holds.add(s.path("note").asText());
            }
            // Single-path surfaces carry "path", while code and java-jars carry "paths", which are
            // joined with commas.
            String where = s.path("path").isTextual()
                    ? s.path("path").asText()
                    : String.join(", ",
                            StreamSupport.stream(s.path("paths").spliterator(), false)
                                    .map(JsonNode::asText).toList());
            // Count entries within a surface's row are separated by semicolons, so the commas
            // inside "where" and the note stay readable.
            b.append("| `").append(s.path("surface").asText()).append("` | `").append(where)
                    .append("` | ").append(String.join("; ", holds)).append(" |\n");
        }

        b.append("\n## Declared not supplied — ").append(j.path("notSupplied").size()).append("\n\n");
        // With no declarations, the heading shows 0 and is followed by an explicit "None." line.
        if (j.path("notSupplied").isEmpty()) {
            b.append("_None._\n");
        }
        for (JsonNode n : j.path("notSupplied")) {
            b.append("- `").append(n.path("surface").asText()).append("` — ")
                    .append(n.path("reason").asText()).append('\n');
        }

        b.append("\n## Silent — ").append(j.path("silent").size())
                .append(" surface(s) neither supplied nor declared\n\n");
        // The explanatory sentence is shown only when at least one surface is silent; each silent
        // line then says what supplying that surface would add, taken from SURFACES.
        if (j.path("silent").isEmpty()) {
            b.append("_None: every surface mxh reads is either supplied or declared not supplied with a reason._\n");
        } else {
            b.append("The assessment will report each of these as not assessed, "
                    + "without a reason. Supply it, or declare it under `not_supplied` with why.\n\n");
        }
        for (JsonNode n : j.path("silent")) {
            b.append("- `").append(n.path("surface").asText()).append("` — supplying it: ")
                    .append(n.path("wouldAdd").asText()).append('\n');
        }
        // Ends with the assess command to run next, with placeholders for the package and output
        // directory.
        b.append("\nNext: `mxh assess --from <package> --output <dir> --pdf`.\n");
        return b.toString();
    }
}
