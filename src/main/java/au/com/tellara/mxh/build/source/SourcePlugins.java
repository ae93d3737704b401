/*
 * Defines five build plugins that each register, under BuildKeys.SOURCES and keyed by their config
 * row id, a Source callback that later runs against a BuildSession and returns a one-line summary.
 * When they run, the callbacks fill shared session state: object structures, seed rows and HTTP
 * recordings, plus the usage maps recording which objects, attributes and relationships scanned
 * code touches. They also emit findings that compare what was gathered with the loaded dictionary
 * in s.meta. The version-diff source reads s.usage to narrow which objects it compares, so its
 * default scope depends on what the code scan has recorded by the time it runs. Directory inputs
 * all go through one helper that walks a tree and returns matching files in sorted path order.
 */
package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.build.BuildKeys;
import au.com.tellara.mxh.build.BuildSession;
import au.com.tellara.mxh.kernel.Plugin;
import au.com.tellara.mxh.kernel.PluginContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.stream.Stream;

/** Plugins that feed the {@link BuildSession} from source material. */
public final class SourcePlugins {

    /**
     * A holder for nested plugin classes only; the private constructor keeps it from being
     * instantiated.
     */
    private SourcePlugins() {}

    /** Regular files under {@code dir} ending in one of {@code exts}, sorted; empty when {@code dir} is missing. */
    private static Stream<Path> files(Path dir, String... exts) throws IOException {
        // A missing path, or one that is a plain file, yields an empty stream, so a source with no
        // input directory reports zero items instead of failing.
        if (!Files.isDirectory(dir)) {
            return Stream.empty();
        }
        // Files.walk recurses into subfolders, and the extension test is a case-sensitive suffix
        // match on the whole path string. Sorting makes the order stable, so when two files
        // produce the same map key, the later path always wins. The stream holds open directory
        // handles, so every caller closes it with try-with-resources.
        return Files.walk(dir).filter(Files::isRegularFile)
                .filter(p -> Arrays.stream(exts).anyMatch(e -> p.toString().endsWith(e))).sorted();
    }

    // ---------------------------------------------------------------------------------------

    /**
     * {@code source.tellara-snapshot} — compiles the snapshot capture under
     * {@code <dir>/<from>} (default dir {@code snapshots/tellara}).
     *
     * <p>Then cross-checks the published records against the loaded dictionary: any differing
     * implementing class, unknown objects, or published attributes the dictionary lacks are
     * reported as {@code record-vs-dictionary} findings.
     */
    public static final class TellaraSnapshot implements Plugin {

        @Override
        public String id() {
            return "source.tellara-snapshot";
        }

        @Override
        public void apply(PluginContext pc, JsonNode c) {
            // The lambda runs later, when the session invokes its sources; it captures this row's
            // config node c.
            pc.register(BuildKeys.SOURCES, pc.rowId(), (Source) s -> {
                // Gives null when "from" is absent, which triggers the fallback below; a present
                // value is used as its text.
                String from = c.path("from").asText(null);
                if (from == null) {
                    // Default: the "from" of the last enabled metadata.classpath row, else the session version.
                    from = s.ctx.config().rows().stream()
                            .filter(r -> r.plugin.equals("metadata.classpath") && !r.disabled)
                            .map(r -> r.config.path("from").asText(s.version()))
                            .reduce((a, b) -> b).orElse(s.version());
                }
                String configured = c.path("dir").asText("snapshots/tellara");
                Path dir = s.resolve(configured);
                // A missing snapshot folder is only an info finding, and the source returns before
                // compiling, so the build continues on the metadata pack.
                if (!Files.isDirectory(dir.resolve(from))) {
                    s.finding("snapshot-missing", "info",
                            "no snapshots at " + configured + "/" + from + " (using the metadata pack)", null);
                    return "no snapshots";
                }
                // The compiled result maps an entry name to its JSON text; the loop reads each
                // object record back from that text.
                Map<String, String> compiled = SnapshotCompiler.compile(dir, from);
                // Cross-check the published records against the loaded dictionary.
                int differ = 0;
                int missing = 0;
                for (Map.Entry<String, String> e : compiled.entrySet()) {
                    // The two index files describe the snapshot rather than an object, and entries
                    // that are not .json are skipped as well.
                    if (!e.getKey().endsWith(".json") || e.getKey().equals("index.json")
                            || e.getKey().equals("domains.json")) {
                        continue;
                    }
                    au.com.tellara.mxh.model.ObjectMeta rec = au.com.tellara.mxh.model.MetadataIO.read(
                            new java.io.ByteArrayInputStream(e.getValue().getBytes()));
                    Optional<au.com.tellara.mxh.model.ObjectMeta> loaded = s.meta.object(rec.name());
                    // A published object the dictionary lacks is counted once and skips the class
                    // and attribute checks, since there is nothing to compare it with.
                    if (loaded.isEmpty()) {
                        missing++;
                        s.finding("record-vs-dictionary", "warn", rec.name()
                                + ": published record exists but the loaded dictionary has no such object",
                                Map.of("object", rec.name()));
                        continue;
                    }
                    au.com.tellara.mxh.model.ObjectMeta dd = loaded.get();
                    // Objects.equals treats two null class names as equal, so only a real mismatch
                    // or a one-sided null is reported.
                    if (!Objects.equals(dd.className(), rec.className())) {
                        differ++;
                        s.finding("record-vs-dictionary", "warn", rec.name() + " class: dictionary "
                                + dd.className() + " vs published record " + rec.className()
                                + " (industry solutions installed in the harvested environment change the implementing class)",
                                Map.of("object", rec.name()));
                    }
                    // Only one direction is checked here: attributes in the published record that
                    // the dictionary does not know. Attributes known only to the dictionary are
                    // not reported.
                    List<String> onlyInRecord = new ArrayList<>();
                    for (au.com.tellara.mxh.model.AttrMeta a : rec.attributes().values()) {
                        if (!dd.knows(a.name())) {
                            onlyInRecord.add(a.name());
                        }
                    }
                    if (!onlyInRecord.isEmpty()) {
                        // differ counts findings, not objects. An object with both a class
                        // mismatch and extra attributes adds 2.
                        differ++;
                        s.finding("record-vs-dictionary", "info", rec.name() + ": "
                                + onlyInRecord.size() + " attribute(s) in the published record are not in the dictionary ("
                                + String.join(", ", onlyInRecord.subList(0, Math.min(6, onlyInRecord.size())))
                                + (onlyInRecord.size() > 6 ? ", …" : "")
                                + ") — likely added by an industry solution", Map.of("object", rec.name()));
                    }
                }
                // The object count is the compiled key set minus the two index files.
                return compiled.keySet().stream().filter(k -> !k.equals("index.json") && !k.equals("domains.json"))
                        .count() + " snapshot objects, " + differ + " differing, " + missing + " unknown to the dictionary";
            });
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * {@code source.jsonschema} — feeds the object structures from JSON Schemas:
     * either plain {@code <name>.json} files under {@code inputs/jsonschemas/<version>/}, or
     * the {@code components.schemas} of OpenAPI/Swagger documents.
     */
    public static final class JsonSchema implements Plugin {

        @Override
        public String id() {
            return "source.jsonschema";
        }

        @Override
        public void apply(PluginContext pc, JsonNode c) {
            pc.register(BuildKeys.SOURCES, pc.rowId(), (Source) s -> {
                // n counts every put, so a structure name that repeats across files is counted
                // each time even though only the last one stays in the map.
                int n = 0;
                Path dir = s.resolve(c.path("dir").asText("inputs/jsonschemas/{version}"));
                try (Stream<Path> fs = files(dir, ".json")) {
                    for (Path p : fs.toList()) {
                        JsonNode doc = au.com.tellara.mxh.kernel.Json.MAPPER.readTree(p.toFile());
                        // A document with a top-level "openapi" or "swagger" key is read as a
                        // container of schemas. A missing components.schemas path yields no fields
                        // and adds nothing.
                        if (doc.has("openapi") || doc.has("swagger")) {
                            for (java.util.Iterator<Map.Entry<String, JsonNode>> it =
                                    doc.path("components").path("schemas").fields(); it.hasNext();) {
                                Map.Entry<String, JsonNode> e = it.next();
                                // Keys are lower-cased, so schema names that differ only in case
                                // overwrite each other, and the later file in sorted order wins.
                                s.objectStructures.put(e.getKey().toLowerCase(),
                                        fromSchema(e.getKey(), e.getValue(), s.version(), "openapi:" + p.getFileName()));
                                n++;
                            }
                        } else {
                            // A plain schema file is named after its file name with ".json"
                            // removed, e.g. "workorder.json" becomes structure "workorder".
                            String os = p.getFileName().toString().replace(".json", "");
                            s.objectStructures.put(os.toLowerCase(),
                                    fromSchema(os, doc, s.version(), "jsonschema:" + p.getFileName()));
                            n++;
                        }
                    }
                }
                return n + " object structures";
            });
        }

        /** A JSON Schema document becomes an object structure of its scalar properties. */
        public static au.com.tellara.mxh.model.ObjectMeta fromSchema(
                String name, JsonNode schema, String version, String prov) {
            // Required names can come from the schema's top-level "required" array or from a
            // boolean "required" on the property itself; either makes the attribute required.
            java.util.Set<String> required = new java.util.HashSet<>(
                    au.com.tellara.mxh.kernel.Json.stringList(schema.path("required")));
            Map<String, au.com.tellara.mxh.model.AttrMeta> attrs = new LinkedHashMap<>();
            for (java.util.Iterator<Map.Entry<String, JsonNode>> it = schema.path("properties").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode p = e.getValue();
                // A property without "type" is treated as a string.
                String t = p.path("type").asText("string");
                if (t.equals("array") || t.equals("object")) {
                    continue;   // only scalar properties become attributes
                }
                // An explicit subType overrides the JSON type mapping entirely and is parsed by
                // MaxType.
                au.com.tellara.mxh.model.MaxType type = p.has("subType")
                        ? au.com.tellara.mxh.model.MaxType.parse(p.get("subType").asText())
                        : switch (t) {
                            case "integer" -> au.com.tellara.mxh.model.MaxType.INTEGER;
                            case "number" -> au.com.tellara.mxh.model.MaxType.DECIMAL;
                            case "boolean" -> au.com.tellara.mxh.model.MaxType.YORN;
                            // Strings are split by format. {"type":"string","format":"date-time"}
                            // becomes DATETIME, "format":"date" becomes DATE, and anything else
                            // becomes ALN. Any other unrecognised type also lands here.
                            default -> "date-time".equals(p.path("format").asText())
                                    ? au.com.tellara.mxh.model.MaxType.DATETIME
                                    : "date".equals(p.path("format").asText())
                                    ? au.com.tellara.mxh.model.MaxType.DATE
                                    : au.com.tellara.mxh.model.MaxType.ALN;
                        };
                // Attribute names are upper-cased, and the LinkedHashMap keeps them in the
                // schema's property order.
                String an = e.getKey().toUpperCase();
                // A missing maxLength or scale becomes 0.
                attrs.put(an, new au.com.tellara.mxh.model.AttrMeta(an, type, p.path("maxLength").asInt(0),
                        p.path("scale").asInt(0),
                        required.contains(e.getKey()) || p.path("required").asBoolean(false), true,
                        p.path("title").asText(null)));
            }
            // x-mxh-declaredAttrCount says how many attributes the real object declares. It
            // defaults to the number of scalar properties found, which makes the structure
            // complete. For example, a declared count of 10 with 7 scalar properties gives
            // complete = false. Completeness later decides whether missing attributes are errors
            // or only info.
            int declared = schema.path("x-mxh-declaredAttrCount").asInt(attrs.size());
            return new au.com.tellara.mxh.model.ObjectMeta(name.toUpperCase(), "os", null, null, true,
                    declared, attrs.size() >= declared, version, List.of(prov), attrs);
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * {@code source.recorded} — imports a recording directory: each
     * {@code <os>.<OBJECT>.json} collection's {@code member} rows become seed rows for the
     * object; each file under an {@code http} folder becomes an HTTP recording.
     */
    public static final class Recorded implements Plugin {

        /**
         * Group 1 must be lower-case and group 2 upper-case, and matches() requires the whole file
         * name to fit. "orders.ITEM.json" gives object ITEM, while "Orders.ITEM.json" or
         * "orders.item.json" are skipped with a finding.
         */
        private static final java.util.regex.Pattern NAME =
                java.util.regex.Pattern.compile("([a-z0-9_]+)\\.([A-Z0-9_]+)\\.json");

        @Override
        public String id() {
            return "source.recorded";
        }

        @Override
        public void apply(PluginContext pc, JsonNode c) {
            pc.register(BuildKeys.SOURCES, pc.rowId(), (Source) s -> {
                Path dir = s.resolve(c.path("dir").asText("inputs/recorded/{version}"));
                int rows = 0;
                int stubs = 0;
                try (Stream<Path> fs = files(dir, ".json")) {
                    for (Path p : fs.toList()) {
                        JsonNode doc = au.com.tellara.mxh.kernel.Json.MAPPER.readTree(p.toFile());
                        java.util.regex.Matcher m = NAME.matcher(p.getFileName().toString());
                        // Only the immediate parent folder is tested, and this check comes before
                        // the name pattern, so any .json directly inside a folder named http is a
                        // recording whatever its name. A recording whose top level is not a JSON
                        // object fails the cast.
                        if (p.getParent().getFileName().toString().equals("http")) {
                            s.httpRecordings.add((ObjectNode) doc);
                            stubs++;
                        } else if (m.matches()) {
                            // Each member row becomes a seed row for the object named in the file.
                            String obj = m.group(2);
                            // A file without a "member" array contributes no rows, and no finding
                            // is raised.
                            for (JsonNode r : doc.path("member")) {
                                com.fasterxml.jackson.databind.node.ObjectNode up =
                                        au.com.tellara.mxh.kernel.Json.MAPPER.createObjectNode();
                                // For example, {"num":"A1","ns:x":1,"href":"…","_rs":"5","loc":{}}
                                // becomes {"NUM":"A1"}.
                                r.fields().forEachRemaining(e -> {   // scalars only, no prefixed, href or _ fields
                                    if (!e.getValue().isContainerNode() && !e.getKey().contains(":")
                                            && !e.getKey().equals("href") && !e.getKey().startsWith("_")) {
                                        up.set(e.getKey().toUpperCase(), e.getValue());
                                    }
                                });
                                // Seed rows append, so several files for the same object
                                // accumulate rows rather than replace them.
                                s.seeds.computeIfAbsent(obj, k -> new ArrayList<>()).add(up);
                                rows++;
                            }
                        } else {
                            s.finding("recording-skipped", "warn", p.getFileName()
                                    + " — expected <os>.<OBJECT>.json or http/*.json", null);
                        }
                    }
                }
                return rows + " seed rows, " + stubs + " http recordings";
            });
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * {@code source.version-diff} — the version axis. Compares the current dictionary against
     * other Tellara versions (a {@code mxh/metadata/<version>} pack on the classpath, or a
     * snapshot directory) and reports every attribute/structure difference.
     */
    public static final class VersionDiff implements Plugin {

        @Override
        public String id() {
            return "source.version-diff";
        }

        @Override
        public void apply(PluginContext pc, JsonNode c) {
            pc.register(BuildKeys.SOURCES, pc.rowId(), (Source) s -> {
                Path dir = s.resolve(c.path("dir").asText("snapshots/tellara"));
                int n = 0;
                // By default only the objects the code uses, the configured objects and the
                // gen.deterministic objects are compared (all of them when that set is empty);
                // set source.version-diff.scope=all for the full structural diff.
                boolean all = "all".equalsIgnoreCase(c.path("scope").asText("used"));
                // This copies the keys already in s.usage. A "*" key from code files without an
                // object marker makes the set non-empty but matches no object name.
                java.util.Set<String> used = new TreeSet<>(s.usage.keySet());
                used.addAll(au.com.tellara.mxh.kernel.Json.stringList(c.path("objects"))
                        .stream().map(String::toUpperCase).toList());
                for (au.com.tellara.mxh.kernel.Row r : s.ctx.config().rows()) {
                    if (r.plugin.equals("gen.deterministic") && !r.disabled) {
                        // The gen.deterministic row's "objects" config is read as a JSON object
                        // whose field names are object names.
                        r.config.path("objects").fieldNames()
                                .forEachRemaining(o -> used.add(o.toUpperCase()));
                    }
                }
                for (String other : au.com.tellara.mxh.kernel.Json.stringList(c.path("compareTo"))) {
                    // Comparing the session version with itself is skipped.
                    if (other.equals(s.version())) {
                        continue;
                    }
                    // Prefer a packaged dictionary; fall back to compiling a snapshot folder.
                    List<au.com.tellara.mxh.model.ObjectMeta> theirObjects = fromPack(other);
                    // The snapshot folder is only tried when the pack yields nothing. If neither
                    // exists, that version is compared against nothing and produces no finding.
                    if (theirObjects.isEmpty() && Files.isDirectory(dir.resolve(other))) {
                        theirObjects = fromSnapshots(dir, other);
                    }
                    int scoped = 0;
                    int skipped = 0;
                    for (au.com.tellara.mxh.model.ObjectMeta theirs : theirObjects) {
                        Optional<au.com.tellara.mxh.model.ObjectMeta> mine = s.meta.object(theirs.name());
                        // Objects that exist only in the other version are ignored here; only
                        // objects present in both are diffed.
                        if (mine.isEmpty()) {
                            continue;
                        }
                        // With scope "all", or an empty set, every shared object is compared.
                        if (!all && !used.isEmpty() && !used.contains(theirs.name())) {
                            skipped++;
                            continue;
                        }
                        scoped++;
                        n += diff(s, mine.get(), theirs, other);
                    }
                    // The note appears only when something was left out, so a full comparison
                    // stays silent.
                    if (skipped > 0) {
                        s.finding("version-diff", "info", "compared " + scoped + " object(s) your code touches "
                                + "against " + other + "; " + skipped + " further object(s) in the dictionary "
                                + "were not compared (set source.version-diff.scope=all for the full report)",
                                Map.of("other", other));
                    }
                }
                return n + " differences";
            });
        }

        /**
         * Applies the same entry filtering as the snapshot source and parses each object record
         * from the compiled JSON text.
         */
        private static List<au.com.tellara.mxh.model.ObjectMeta> fromSnapshots(Path dir, String other) {
            List<au.com.tellara.mxh.model.ObjectMeta> out = new ArrayList<>();
            for (Map.Entry<String, String> e : SnapshotCompiler.compile(dir, other).entrySet()) {
                if (e.getKey().endsWith(".json") && !e.getKey().equals("index.json")
                        && !e.getKey().equals("domains.json")) {
                    out.add(au.com.tellara.mxh.model.MetadataIO.read(
                            new java.io.ByteArrayInputStream(e.getValue().getBytes())));
                }
            }
            return out;
        }

        private static List<au.com.tellara.mxh.model.ObjectMeta> fromPack(String other) {
            // Looks packs up through the thread's context class loader, so the pack must be on the
            // runtime classpath.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            String base = "mxh/metadata/" + other + "/";
            List<au.com.tellara.mxh.model.ObjectMeta> out = new ArrayList<>();
            try {
                // The pack's index lists the objects it contains.
                try (InputStream idx = cl.getResourceAsStream(base + "index.json")) {
                    if (idx == null) {
                        // A missing index means no pack for that version. The empty list tells the
                        // caller to try a snapshot folder instead.
                        return out;
                    }
                    for (JsonNode o : au.com.tellara.mxh.kernel.Json.MAPPER.readTree(idx).path("objects")) {
                        // The index names objects by text; a listed object whose resource is
                        // missing is skipped without a finding.
                        try (InputStream in = cl.getResourceAsStream(base + o.asText() + ".json")) {
                            if (in != null) {
                                out.add(au.com.tellara.mxh.model.MetadataIO.read(in));
                            }
                        }
                    }
                }
                return out;
            } catch (java.io.IOException e) {
                // A read or parse failure ends the source with a HarnessException naming the
                // version, instead of returning a partial list.
                throw new au.com.tellara.mxh.kernel.HarnessException(
                        "version-diff: reading pack " + other + ": " + e.getMessage(), e);
            }
        }

        /**
         * Returns the number of findings raised for one object, where a is the current version and
         * b the other one. Several changes on one attribute are joined into a single finding, so
         * they count once.
         */
        private static int diff(BuildSession s, au.com.tellara.mxh.model.ObjectMeta a,
                au.com.tellara.mxh.model.ObjectMeta b, String other) {
            int n = 0;
            String me = s.version();
            String obj = a.name();
            if (!Objects.equals(a.className(), b.className())) {
                n++;
                s.finding("version-diff", "warn", obj + " class " + me + ": " + a.className()
                        + " vs " + other + ": " + b.className()
                        + " (industry-solution packages differ; custom MBO classes extending it must match)",
                        Map.of("object", obj, "other", other));
            }
            // Declared counts are compared even for incomplete metadata, since they come from the
            // header rather than from the attributes listed.
            if (a.declaredAttrCount() != b.declaredAttrCount()) {
                n++;
                s.finding("version-diff", "info", obj + " declares " + a.declaredAttrCount() + " attributes in "
                        + me + " vs " + b.declaredAttrCount() + " in " + other,
                        Map.of("object", obj, "other", other));
            }
            for (au.com.tellara.mxh.model.AttrMeta x : a.attributes().values()) {
                au.com.tellara.mxh.model.AttrMeta y = b.attr(x.name());
                if (y == null) {
                    // An attribute missing from the other side is reported only when both sides
                    // are complete, because a truncated snapshot can omit attributes that really
                    // exist.
                    if (a.complete() && b.complete()) {
                        n++;
                        s.finding("version-diff", "warn", obj + "." + x.name() + " exists in " + me
                                + " but not in " + other, Map.of("object", obj, "attr", x.name(), "other", other));
                    }
                    continue;
                }
                List<String> d = new ArrayList<>();
                if (x.type() != y.type()) {
                    d.add("type " + x.type() + "→" + y.type());
                }
                if (x.length() != y.length()) {
                    d.add("length " + x.length() + "→" + y.length()
                            + (x.type() == au.com.tellara.mxh.model.MaxType.GL
                            ? " (GL length is installation-configured)" : ""));
                }
                if (x.scale() != y.scale()) {
                    d.add("scale " + x.scale() + "→" + y.scale());
                }
                if (x.required() != y.required()) {
                    // The arrow reads from the current version to the other one, e.g. current
                    // required and other not required gives "required→optional".
                    d.add(x.required() ? "required→optional" : "optional→required");
                }
                if (x.persistent() != y.persistent()) {
                    d.add(x.persistent() ? "persistent→non-persistent" : "non-persistent→persistent");
                }
                if (!d.isEmpty()) {
                    n++;
                    s.finding("version-diff",
                            x.type() == au.com.tellara.mxh.model.MaxType.GL && d.size() == 1
                                    && x.length() != y.length() ? "info" : "warn",
                            obj + "." + x.name() + " " + me + "→" + other + ": " + String.join(", ", d),
                            Map.of("object", obj, "attr", x.name(), "other", other));
                }
            }
            // This is the reverse direction: attributes only the other version has. It is gated on
            // completeness for the same reason as above.
            if (a.complete() && b.complete()) {
                for (au.com.tellara.mxh.model.AttrMeta y : b.attributes().values()) {
                    if (!a.knows(y.name())) {
                        n++;
                        s.finding("version-diff", "warn", obj + "." + y.name() + " exists in " + other
                                + " but not in " + me, Map.of("object", obj, "attr", y.name(), "other", other));
                    }
                }
            }
            return n;
        }
    }

    // ---------------------------------------------------------------------------------------

    /**
     * {@code source.code-scan} — AST-free source scan. Reads every {@code .java/.py/.js}
     * under the configured dirs and records which (object, attribute) pairs and relationships
     * the code uses, attributing each call to the file's first {@code mxh:object} marker (or
     * {@code *}), or to the object bound by an {@code mxh:scope} marker for the variable it is
     * called on. Then checks each used pair against the dictionary: an attribute missing from
     * an object is an error when the object's metadata is complete and info otherwise; unknown
     * objects, attributes in no object, and unresolved relationships are warnings.
     */
    public static final class CodeScan implements Plugin {

        /**
         * Only a quoted literal first argument is captured. mbo.getString("description") records
         * DESCRIPTION, while getString(name) with a variable records nothing.
         */
        static final java.util.regex.Pattern ATTR = java.util.regex.Pattern.compile(
                "\\b(?:getString|getInt|getLong|getDouble|getFloat|getBoolean|getDate|isNull|setValue|setValueNull|isModified)"
                        + "\\(\\s*[\"']([A-Za-z0-9_]+)[\"']");
        /**
         * Matches only a single literal argument followed directly by ")", so getMboSet("X",
         * where) is not recorded.
         */
        static final java.util.regex.Pattern REL =
                java.util.regex.Pattern.compile("\\bgetMboSet\\(\\s*[\"']([A-Za-z0-9_$]+)[\"']\\s*\\)");
        /**
         * Object names must be upper-case letters, digits or underscores; a lower-case marker
         * value is not matched.
         */
        static final java.util.regex.Pattern OBJ =
                java.util.regex.Pattern.compile("mxh:object=([A-Z0-9_]+)");
        // mxh:scope=VAR->OBJECT: calls on VAR (`<var>.get...("ATTR")`) are attributed to OBJECT
        // instead of the file's default object.
        static final java.util.regex.Pattern SCOPE = java.util.regex.Pattern.compile(
                "mxh:scope=([A-Za-z0-9_]+)->([A-Z0-9_]+)");

        @Override
        public String id() {
            return "source.code-scan";
        }

        @Override
        public void apply(PluginContext pc, JsonNode c) {
            pc.register(BuildKeys.SOURCES, pc.rowId(), (Source) s -> {
                int files = 0;
                // A row without "dirs" scans nothing but still runs the dictionary check below.
                for (String d : au.com.tellara.mxh.kernel.Json.stringList(c.path("dirs"))) {
                    try (Stream<Path> fs = files(s.resolve(d), ".java", ".py", ".js")) {
                        for (Path p : fs.toList()) {
                            scan(s, p);
                            files++;
                        }
                    }
                }
                // The check runs once after every file is scanned and covers all of s.usage and
                // s.relationshipUsage, not only this run's entries.
                check(s);
                // The attribute count sums distinct attributes per target object, so the same
                // attribute under two objects counts twice.
                return files + " files, " + s.usage.values().stream().mapToInt(java.util.Set::size).sum()
                        + " attribute refs, " + s.relationshipUsage.size() + " relationships";
            });
        }

        private static void scan(BuildSession s, Path p) throws IOException {
            String src = Files.readString(p);
            // The file's first mxh:object marker is the default object for every line.
            java.util.regex.Matcher om = OBJ.matcher(src);
            // With no marker, calls go under "*", which the check resolves against any object.
            String obj = om.find() ? om.group(1) : "*";
            // Each mxh:scope marker binds calls on a variable to an object.
            java.util.regex.Matcher sm = SCOPE.matcher(src);
            java.util.Map<java.util.regex.Pattern, String> scopes = new java.util.LinkedHashMap<>();
            while (sm.find()) {
                // The lookbehind makes the variable match whole. For "mxh:scope=line->POLINE",
                // "line.getString" matches but "poline.getString" does not.
                scopes.put(java.util.regex.Pattern.compile("(?<![A-Za-z0-9_])" + java.util.regex.Pattern.quote(sm.group(1))
                        + "\\.(?:get|set|isNull|isModified)"), sm.group(2));
            }
            for (String line : src.split("\\R")) {
                // Scoping is per line. The last scope pattern that matches wins, and every
                // attribute call on that line goes to it, including calls on other variables.
                String target = obj;
                for (Map.Entry<java.util.regex.Pattern, String> e : scopes.entrySet()) {
                    if (e.getKey().matcher(line).find()) {
                        target = e.getValue();
                    }
                }
                java.util.regex.Matcher m = ATTR.matcher(line);
                while (m.find()) {
                    // Attribute names are upper-cased and stored in a TreeSet, so repeated uses
                    // collapse to one entry.
                    s.usage.computeIfAbsent(target, k -> new TreeSet<>()).add(m.group(1).toUpperCase());
                }
                java.util.regex.Matcher r = REL.matcher(line);
                while (r.find()) {
                    s.relationshipUsage.add(target + "." + r.group(1).toUpperCase());
                }
            }
        }

        private static void check(BuildSession s) {
            for (Map.Entry<String, java.util.Set<String>> e : s.usage.entrySet()) {
                for (String a : e.getValue()) {
                    if (e.getKey().equals("*")) {
                        // An unscoped attribute only has to exist on some object, so "*" usage can
                        // never raise the error severity.
                        boolean anywhere = s.meta.objects().stream().anyMatch(o -> o.knows(a));
                        if (!anywhere) {
                            s.finding("code-attr-unknown", "warn", a + " is used by code but is not in any "
                                    + s.version() + " metadata object (typo, custom attribute, or truncated snapshot)",
                                    Map.of("attr", a));
                        }
                        continue;
                    }
                    Optional<au.com.tellara.mxh.model.ObjectMeta> om = s.meta.object(e.getKey());
                    if (om.isEmpty()) {
                        s.finding("code-object-unknown", "warn", e.getKey() + " has no " + s.version()
                                + " metadata", Map.of("object", e.getKey()));
                        continue;
                    }
                    if (!om.get().knows(a)) {
                        // A complete object makes an unknown attribute an error. Against a
                        // truncated snapshot it is only info, since the attribute may simply be
                        // missing from the capture.
                        String sev = om.get().complete() ? "error" : "info";
                        s.finding("code-attr-unknown", sev, e.getKey() + "." + a + (om.get().complete()
                                        ? " does not exist in " : " is not in the (truncated) snapshot for ") + s.version(),
                                Map.of("object", e.getKey(), "attr", a));
                    }
                }
            }
            for (String ref : s.relationshipUsage) {
                // The limit of 2 splits at the first dot only. Object names from the markers
                // cannot contain dots, so pr[0] is the object and pr[1] the relationship.
                String[] pr = ref.split("\\.", 2);
                // "*" passes if any object defines the relationship; a named object must define it
                // itself.
                boolean ok = pr[0].equals("*")
                        ? s.meta.objects().stream().anyMatch(o -> s.meta.rel(o.name(), pr[1]).isPresent())
                        : s.meta.rel(pr[0], pr[1]).isPresent();
                if (!ok) {
                    s.finding("code-rel-unresolved", "warn", ref + " — the fake has no relationship for it; "
                            + "add one under metadata.relationships", Map.of("rel", ref));
                }
            }
        }
    }
}
