package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.report.Closure;
import au.com.tellara.mxh.build.source.ConfigSurface;
import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.MaxVersion;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public final class Assess {

    /**
     * Static entry points only, so the class is never instantiated.
     */
    private Assess() {
    }

    /** One finding of the assessment, with the confidence class of the evidence behind it. */
    private record Finding(String grade, String kind, String object, String attribute, String message,
            Confidence confidence, String evidence, List<String> sites) {
        /**
         * A finding must state what proves it, so a missing confidence class is rejected.
         */
        Finding {
            // Thrown from the compact constructor, so no Finding with a null confidence can exist.
            if (confidence == null) {
                throw new HarnessException("finding without an evidence-confidence class: " + kind
                        + " " + object + "." + attribute
                        + " — every finding must state what proves it (see Confidence)");
            }
        }
    }

    /** Blank out comments, keeping string literals and the line structure, so a scan sees code and not prose. */
    public static List<String> withoutComments(List<String> raw, String ext) {
        // Joining and re-splitting lets block comments and strings that span lines be followed
        // across the line breaks.
        String text = String.join("\n", raw);
        StringBuilder b = new StringBuilder(text.length());
        boolean c = ext.equals("java") || ext.equals("js");
        boolean py = ext.equals("py");
        // XML-like files track no quotes, so a "<!--" inside an attribute value is still treated
        // as a comment.
        boolean xml = ext.equals("xml") || ext.equals("rptdesign");
        boolean props = ext.equals("properties");
        int i = 0;
        int n = text.length();
        char quote = 0;
        while (i < n) {
            char ch = text.charAt(i);
            if (quote != 0) {
                b.append(ch);
                // The escaped character is copied together with the backslash, so an escaped quote
                // such as \" or '\'' does not close the literal.
                if (ch == '\\' && i + 1 < n) {
                    b.append(text.charAt(i + 1));
                    i += 2;
                    continue;
                }
                // A quote other than a backtick ends at the end of its line, so an unterminated
                // string cannot swallow the rest of the file. A JS template literal may span
                // lines.
                if (ch == quote || (ch == '\n' && quote != '`')) {
                    quote = 0;
                }
                i++;
                continue;
            }
            if (xml && text.startsWith("<!--", i)) {
                int end = text.indexOf("-->", i + 4);
                // An unclosed comment blanks everything to the end of the text.
                end = end < 0 ? n : end + 3;
                for (int k = i; k < end; k++) {
                    b.append(text.charAt(k) == '\n' ? '\n' : ' ');
                }
                i = end;
                continue;
            }
            if (c && text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                for (int k = i; k < end; k++) {
                    b.append(text.charAt(k) == '\n' ? '\n' : ' ');
                }
                i = end;
                continue;
            }
            boolean lineStart = i == 0 || text.charAt(i - 1) == '\n';
            // A Python '#' starts a comment anywhere outside a string. A properties comment starts
            // only when '#' or '!' is the very first character of a line, so a '#' inside a value
            // is kept.
            if ((c && text.startsWith("//", i)) || (py && ch == '#')
                    || (props && lineStart && (ch == '#' || ch == '!'))) {
                while (i < n && text.charAt(i) != '\n') {
                    b.append(' ');
                    i++;
                }
                continue;
            }
            if ((c || py) && (ch == '"' || ch == '\'' || (ext.equals("js") && ch == '`'))) {
                quote = ch;
            }
            b.append(ch);
            i++;
        }
        // The -1 limit keeps trailing empty strings, so the result has exactly as many lines as
        // the input. Every blanked character becomes a space or stays a newline, so columns line
        // up too.
        return List.of(b.toString().split("\n", -1));
    }

    /**
     * The source releases the Manage upgrade accepts. A source before 8.0 outside this list
     * is reported as blocking.
     */
    static final List<String> CLASSIC_SOURCES = List.of("7.6.0.10", "7.6.1.2", "7.6.1.3");

    private static List<Finding> sourceLevelFindings(String from, String to, ConfigSurface.Read cfg,
                                                     Path manifest, Path root) {
        MaxVersion fromVersion;
        MaxVersion toVersion;
        try {
            fromVersion = MaxVersion.parse(from);
            toVersion = MaxVersion.parse(to);
        } catch (RuntimeException e) {
            return List.of();
        }
        MaxVersion suite = MaxVersion.parse("8.0");
        // Only a move that crosses 8.0 from below is checked. An unparseable --from or --to yields
        // no finding rather than an error.
        if (toVersion.compareTo(suite) < 0 || fromVersion.compareTo(suite) >= 0) {
            return List.of();
        }
        // This is an exact string match, so the source must be spelled as in CLASSIC_SOURCES.
        if (CLASSIC_SOURCES.contains(from)) {
            return List.of();
        }
        ConfigSurface.Version upg = cfg.versions().stream()
                .filter(v -> v.name().equals("MAXUPG")).findFirst().orElse(null);

        List<String> sites = new ArrayList<>();
        if (manifest != null && Files.exists(manifest)) {
            sites.add(cite(manifest, root) + " (estate.release)");
        }
        if (upg != null) {
            sites.add(upg.source());
        }
        // A finding always cites at least one site. With neither a manifest file nor a MAXUPG row,
        // it cites the command-line source.
        if (sites.isEmpty()) {
            sites.add("--from " + from);
        }
        return List.of(new Finding("BLOCKING", "source-level-unsupported", "MAXVARS", "MAXUPG",
                from + " is not a level the Manage upgrade accepts as a source. It takes "
                        + String.join(", ", CLASSIC_SOURCES)
                        + " and its own gate refuses any other MAXVARS.MAXUPG series"
                        + (upg != null ? " (this export reads " + upg.dbVersion() + ")" : "")
                        + ". Apply the 7.6.1.3 fix pack before the upgrade; the 7.6.1.2 "
                        + "and 7.6.1.3 script changes in this assessment are what that "
                        + "fix pack makes, so they are on the path either way.",
                Confidence.A1,
                "IBM's Manage upgrade image, run-db.sh: MAXUPG must be V7612 or V7613 "
                        + "before updatedb runs; IBM's upgrade checklist names "
                        + String.join(", ", CLASSIC_SOURCES),
                sites));
    }

    /**
     * MAXVARS.MAXUPG is the system's own declaration. When it disagrees with the release the
     * manifest says the system is at, a review finding says so.
     */
    private static List<Finding> sourceReleaseFindings(ConfigSurface.Read cfg, String from) {
        List<Finding> out = new ArrayList<>();
        String expect = "V" + from.replace(".", "");
        // Every MAXUPG row is checked, so several mismatching rows give several findings.
        for (ConfigSurface.Version v : cfg.versions()) {
            if (!v.name().equals("MAXUPG")) {
                continue;
            }
            if (v.dbVersion().toUpperCase(Locale.ROOT).startsWith(expect)) {
                continue;
            }
            out.add(new Finding("REVIEW", "source-release-mismatch", "MAXVARS", "MAXUPG",
                    "The manifest declares " + from + ", but MAXVARS.MAXUPG in the export is "
                            + v.dbVersion() + ", which is not the " + expect + " script series. "
                            + "Every difference in this assessment is measured from " + from
                            + "; if the system is really at another level, the differences are "
                            + "different.",
                    Confidence.B2, "your export, " + v.source(), List.of(v.source())));
        }
        return out;
    }

    /** The route and prerequisites section of the report, as markdown. */
    private static String routeMarkdown(ObjectNode route) {
        StringBuilder b = new StringBuilder("## Route and prerequisites\n\n");
        // path() yields a missing node for absent fields, so asText() writes an empty cell instead
        // of failing.
        JsonNode f = route.path("from");
        JsonNode t = route.path("to");
        b.append("| | |\n|---|---|\n");
        b.append("| Source | ").append(f.path("release").asText()).append(" — ")
                .append(f.path("dictionary").asText()).append("; IBM's own at this release: ")
                .append(f.path("stock").asText()).append(" |\n");
        b.append("| Target | ").append(t.path("release").asText()).append(" — ")
                .append(t.path("dictionary").asText());
        // The pack version and signature are shown only when packVersion is text.
        if (t.path("packVersion").isTextual()) {
            b.append(", metadata pack ").append(t.path("packVersion").asText())
                    .append(t.path("signed").asBoolean() ? ", signed" : ", unsigned");
        }
        b.append(" |\n");
        List<String> chain = new ArrayList<>();
        for (JsonNode c : route.path("evidenceChain")) {
            chain.add(c.path("release").asText()
                    + (c.path("dictionary").asBoolean() ? " (scripts and dictionary)" : " (scripts)"));
        }
        b.append("| Evidence between them | ").append(chain.isEmpty() ? "none carried"
                : String.join(" → ", chain)).append(" |\n\n");
        b.append("The prerequisites of the move, each with what the package established and "
                + "what to do next. A row whose evidence is imported was checked from what you "
                + "supplied; a row with none names the artefact that settles it.\n\n");
        b.append("| Prerequisite | Established | Next | Evidence |\n|---|---|---|---|\n");
        for (JsonNode p : route.path("preconditions")) {
            b.append("| ").append(p.path("item").asText()).append(" | ")
                    .append(p.path("status").asText()).append(" | ")
                    .append(p.path("next").asText()).append(" | ")
                    .append(p.path("evidence").asText()).append(" |\n");
        }
        return b.append("\n").toString();
    }

    /**
     * The surfaces this assessment reasoned over — the frame inside which the findings,
     * and any report computed in it, are true.
     */
    private static List<String> suppliedSurfaces(AssessManifest man, Path export, Scan s, int launchPoints) {
        List<String> out = new ArrayList<>();
        // A manifest decides the list on its own, and nothing found by the scan is added. Without
        // one, security, configuration, object structures and role-based apps are never listed.
        if (man != null) {
            if (man.dictionary() != null) {
                out.add("dictionary");
            }
            if (!man.code().isEmpty()) {
                out.add("code");
            }
            if (man.presentation() != null) {
                out.add("presentation");
            }
            if (man.objectStructures() != null) {
                out.add("object-structures");
            }
            if (man.launchPoints() != null) {
                out.add("launch-points");
            }
            if (man.security() != null) {
                out.add("security");
            }
            if (man.configuration() != null) {
                out.add("configuration");
            }
            if (man.roleBasedApps() != null) {
                out.add("role-based-apps");
            }
            if (!man.javaJars().isEmpty()) {
                out.add("java-jars");
            }
            return out;
        }
        // Without a manifest, infer the surfaces from what was found.
        if (export != null) {
            out.add("dictionary");
        }
        if (s.files > 0) {
            out.add("code");
        }
        if (!s.screens.isEmpty()) {
            out.add("presentation");
        }
        if (launchPoints > 0) {
            out.add("launch-points");
        }
        if (s.jarsScanned > 0) {
            out.add("java-jars");
        }
        return out;
    }

    /**
     * The code's own version — the Maven version of this package, else the package's
     * implementation version, else "dev".
     */
    static String engineVersion() {
        // The fallbacks are tried in order. A missing resource, a blank version or any failure
        // reading pom.properties falls through to the package's implementation version.
        try (InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("META-INF/maven/au.com.tellara.mxh/mxh-build/pom.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                String v = p.getProperty("version");
                if (v != null && !v.isBlank()) {
                    return v;
                }
            }
        } catch (Exception ignored) {
            // A jar that cannot report a version is not worth failing an assessment over.
        }
        Package pkg = Assess.class.getPackage();
        String v = pkg == null ? null : pkg.getImplementationVersion();
        return v == null || v.isBlank() ? "dev" : v;
    }

    private static String title(String g) {
        // Any grade other than BLOCKING or REVIEW, including an unknown one, is titled
        // environment-dependent.
        return switch (g) {
            case "BLOCKING" -> "Blocking";
            case "REVIEW" -> "Review required";
            default -> "Environment-dependent";
        };
    }

    private static String blurb(String g) {
        // As with title(), any grade other than BLOCKING or REVIEW gets the environment-dependent
        // text.
        return switch (g) {
            case "BLOCKING" -> "An incompatible dependency or unmet prerequisite supported by the "
                    + "cited evidence. Resolve it, or retire the affected function, before "
                    + "cutover. Runtime failure is not asserted unless observed.";
            case "REVIEW" -> "A real difference whose consequence depends on what the code does "
                    + "with it. Someone has to look at each one; most will be fine.";
            default -> "Differs between the two systems but is not a property of the release — "
                    + "installed industry solutions, or installation-configured values. "
                    + "Confirm against the target system itself, not against a release number.";
        };
    }

    static Upgraded upgraded(Path export, List<Path> codeDirs, List<Path> javaJars,
                             String from, String to, Path root) {
        Map<String, ObjectMeta> dict = export == null ? Map.of() : readDictionary(export, root);
        Map<String, ObjectMeta> target = readPack(to);
        // The target pack must exist. The source pack may be missing, which only zeroes the
        // placement counts.
        if (target.isEmpty()) {
            throw new HarnessException("no shipped dictionary for " + to
                    + " — versions available: " + String.join(", ", shippedVersions()));
        }
        // Attributes the target adds over the source, and how many of them the export already has.
        int[] placement = placement(dict, readPack(from), target);
        // Null when there is no export or no relationship extract beside it.
        Set<String> rels = export == null ? null : exportRelationships(export);

        RelationshipGraph graph = RelationshipGraph.of(export, to);
        Scan scan = scan(List.of(), codeDirs, root, graph);
        scanJars(scan, javaJars, root);
        Set<String> screenKeys = new TreeSet<>();
        Set<String> unfollowedFields = new TreeSet<>();
        List<PresentationSurface.Unresolved> unfollowed = new ArrayList<>();
        // Key on kind/object/attribute, not the message.
        for (Finding x : presentationFindings(to, dict, target, scan, root, graph,
                unfollowed, new ArrayList<>(), Set.of(), Set.of())) {
            // A null object or attribute becomes empty text, so the key always has three fields.
            screenKeys.add(x.kind() + "|" + (x.object() == null ? "" : x.object())
                    + "|" + (x.attribute() == null ? "" : x.attribute()));
            if (x.kind().equals("screen-owner-unresolved") && x.attribute() != null) {
                unfollowedFields.add(x.attribute().toUpperCase(Locale.ROOT));
            }
        }
        for (PresentationSurface.Unresolved u : unfollowed) {
            // Record both the full binding and its last dotted segment.
            String binding = u.binding() == null ? "" : u.binding().toUpperCase();
            if (binding.isBlank()) {
                continue;
            }
            unfollowedFields.add(binding);
            // Without a dot, lastIndexOf gives -1, so the segment is the whole binding again and
            // the set drops the duplicate. "A.B.C" adds "A.B.C" and "C".
            unfollowedFields.add(binding.substring(binding.lastIndexOf('.') + 1));
        }
        // Only the files the scan actually read.
        Set<String> covered = new TreeSet<>();
        for (Path p : scan.read) {
            covered.add(cite(p, root));
        }
        return new Upgraded(dict, target.size(), from, to, placement, rels, scan, covered,
                screenKeys, unfollowedFields, sortedInputs(export, scan));
    }

    /**
     * The method only counts objects that are present and complete in the export, the source pack
     * and the target pack. Index 0 counts target attributes the source pack does not know, and
     * index 1 counts how many of those the export already has. An object to which the target adds
     * 3 attributes, 2 of them in the export, gives {3, 2}.
     */
    private static int[] placement(Map<String, ObjectMeta> dict, Map<String, ObjectMeta> source,
                                   Map<String, ObjectMeta> target) {
        int added = 0;
        int present = 0;
        // No export, or no shipped pack for the source release, gives {0, 0}, which description()
        // reports as nothing added.
        if (dict.isEmpty() || source.isEmpty()) {
            return new int[]{added, present};
        }
        for (Map.Entry<String, ObjectMeta> e : dict.entrySet()) {
            ObjectMeta ds = source.get(e.getKey());
            ObjectMeta dt = target.get(e.getKey());
            if (ds == null || dt == null || !ds.complete() || !dt.complete() || !e.getValue().complete()) {
                continue;
            }
            for (String attr : dt.attributes().keySet()) {
                if (ds.knows(attr)) {
                    continue;
                }
                added++;
                if (e.getValue().knows(attr)) {
                    present++;
                }
            }
        }
        return new int[]{added, present};
    }

    private static Set<String> exportRelationships(Path export) {
        // An export laid out as CSV, with a maxobject.csv, keeps its relationships.json under
        // .mxh-dd. Otherwise the file is looked for directly in the export.
        Path dir = Files.isRegularFile(export.resolve("maxobject.csv"))
                ? export.resolve(".mxh-dd") : export;
        Path f = dir.resolve("relationships.json");
        // Null, not an empty set, so relationshipsSupplied() can tell a missing extract from one
        // with no rows.
        if (!Files.isRegularFile(f)) {
            return null;
        }
        try {
            Set<String> names = new TreeSet<>();
            JsonNode doc = Json.MAPPER.readTree(f.toFile());
            // Unsupported relationships are indexed too, so declaresRelationship() finds them as
            // well.
            for (String field : List.of("relationships", "unsupported")) {
                for (JsonNode n : doc.path(field)) {
                    // Entries without a name are skipped, and a missing parent becomes empty text.
                    String name = n.path("name").asText("");
                    if (name.isBlank()) {
                        continue;
                    }
                    names.add(relKey(n.path("parent").asText(""), name));
                    names.add(relKey("", name));   // also keyed without a parent
                }
            }
            return names;
        } catch (Exception e) {
            throw new HarnessException("read " + f, e);
        }
    }

    /**
     * The audited estate, as the closure report sees it: its dictionary, relationships,
     * scanned code and screens, and the inputs that were read.
     */
    static final class Upgraded implements Closure.Estate {
        private final Map<String, ObjectMeta> dict;
        private final int targetObjects;
        private final String from;
        private final String to;
        private final int[] placement;
        private final Set<String> relationships;
        private final Scan scan;
        private final Set<String> covered;
        private final Set<String> screenProblems;
        private final Set<String> unfollowedFields;
        private final List<Path> read;

        private Upgraded(Map<String, ObjectMeta> dict, int targetObjects, String from, String to,
                         int[] placement, Set<String> relationships, Scan scan, Set<String> covered,
                         Set<String> screenProblems, Set<String> unfollowedFields, List<Path> read) {
            this.dict = dict;
            this.targetObjects = targetObjects;
            this.from = from;
            this.to = to;
            this.placement = placement;
            this.relationships = relationships;
            this.scan = scan;
            this.covered = covered;
            this.screenProblems = screenProblems;
            this.unfollowedFields = unfollowedFields;
            this.read = read;
        }

        int addedAtTarget() {
            return placement[0];
        }

        int addedPresent() {
            return placement[1];
        }

        List<Path> read() {
            return read;
        }

        @Override
        public boolean dictionarySupplied() {
            return !dict.isEmpty();
        }

        @Override
        public boolean dictionaryWhole() {
            // This compares counts only. An export with at least as many objects as the shipped
            // target counts as whole, whichever objects they are.
            return dict.size() >= targetObjects;
        }

        @Override
        public String dictionaryScale() {
            return dict.size() + " object(s), against " + targetObjects + " in the shipped target dictionary";
        }

        @Override
        public String description() {
            List<String> parts = new ArrayList<>();
            if (dict.isEmpty()) {
                parts.add("no data-dictionary export");
            } else {
                String d = "a dictionary of " + dict.size() + " object(s)";
                if (!dictionaryWhole()) {
                    d += ", fewer than the " + targetObjects + " in the shipped " + to
                            + " dictionary — a scoped extract";
                }
                if (addedAtTarget() > 0) {
                    d += ", carrying " + addedPresent() + " of the " + addedAtTarget()
                            + " attribute(s) " + to + " adds over " + from;
                }
                d += relationships == null
                        ? ", with no maxrelationship extract beside it"
                        : ", with a maxrelationship extract beside it";
                parts.add(d);
            }
            parts.add(scan.files + " source file(s)");
            parts.add(scan.jarsScanned + " jar(s)");
            parts.add(scan.screens.size() + " screen(s)");
            return String.join(", ", parts);
        }

        @Override
        public boolean declaresObject(String object) {
            return dict.containsKey(object);
        }

        @Override
        public Closure.Estate.Attr attribute(String object, String attribute) {
            ObjectMeta meta = dict.get(object);
            // Null when the object or the attribute is not in the export dictionary.
            AttrMeta attr = meta == null ? null : meta.attr(attribute);
            return attr == null ? null : new Closure.Estate.Attr(String.valueOf(attr.type()),
                    attr.length(), attr.scale(), attr.required(), attr.persistent());
        }

        @Override
        public boolean relationshipsSupplied() {
            return relationships != null;
        }

        @Override
        public boolean declaresRelationship(String parent, String name) {
            // This is false both when the relationship is absent and when no extract was supplied.
            // Check relationshipsSupplied() to tell the two apart.
            return relationships != null && relationships.contains(relKey(parent, name));
        }

        @Override
        public boolean codeSupplied() {
            // Jars alone count as code.
            return scan.files > 0 || scan.jarsScanned > 0;
        }

        @Override
        public boolean screensSupplied() {
            return !scan.screens.isEmpty();
        }

        @Override
        public Set<String> coveredFiles() {
            return covered;
        }

        @Override
        public boolean namesType(String className) {
            return scan.references(className);
        }

        @Override
        public boolean namesAttribute(String object, String attribute) {
            return !scan.sites(object, attribute).isEmpty();
        }

        @Override
        public boolean namesObject(String object) {
            return scan.objects.contains(object) || !scan.sites(object, null).isEmpty();
        }

        @Override
        public boolean namesRelationship(String name) {
            // The name is upper-cased before lookup, so the match ignores case.
            return scan.relationships.contains(name.toUpperCase());
        }

        @Override
        public boolean namesConfig(String configKey) {
            // Text up to the first space is dropped, and the rest is split on '|' with blank parts
            // dropped, so "X a|b|" becomes [A, B]. A key with no parts is never looked up and
            // gives false.
            int space = configKey.indexOf(' ');
            String key = space < 0 ? configKey : configKey.substring(space + 1);
            List<String> parts = new ArrayList<>();
            for (String p : key.split("\\|", -1)) {
                if (!p.isBlank()) {
                    parts.add(p.toUpperCase());
                }
            }
            return !parts.isEmpty() && !scan.configSites(parts).isEmpty();
        }

        @Override
        public Set<String> screenProblems() {
            return screenProblems;
        }

        @Override
        public Set<String> screenPathsNotFollowed() {
            return unfollowedFields;
        }
    }
}
