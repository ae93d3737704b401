package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.report.Disposition;
import au.com.tellara.mxh.build.source.ConfigSurface;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.MaxVersion;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Assess {

    /** One finding in the register, with the sites that cite it. */
    private record Finding(String grade, String kind, String object, String attribute,
                           String message, Confidence confidence, String evidence,
                           List<String> sites) {
        /** A finding must state its evidence-confidence class; one without it is rejected. */
        Finding {
            // The record cannot be built without a confidence class, so every finding in the
            // register carries one.
            if (confidence == null) {
                throw new HarnessException("finding without an evidence-confidence class: " + kind + " "
                        + object + "." + attribute + " \u2014 every finding must state what proves it (see Confidence)");
            }
        }
    }

    /** The estate's industry solutions as detected and declared, with the evidence for each. */
    record Detection(List<String> applied, List<String> declared,
                     Map<String, String> evidence,
                     Map<String, String> sameFootprint,
                     List<String> availableButNotSeen) {}

    private static String workPackagesMarkdown(ObjectNode json) {
        JsonNode wps = json.path("workPackages");
        StringBuilder b = new StringBuilder("## Work packages\n\n");
        b.append("The findings grouped into related decisions and tests with a common owner, blocking first. A package's acceptance test is the closure tests of the findings in it \u2014 each is a query or a compilation somebody runs on the target, and every one is in the technical findings above. Counts are of findings, not of days; sizing a package is the partner's, against their own delivery model.\n\n");
        b.append("| Package | Owner | Subject | Blocking | Review | Environment | Proposed | Decided |\n|---|---|---|---|---|---|---|---|\n");
        // A missing workPackages node iterates as empty, leaving only the heading, the table
        // header and the closing paragraphs.
        for (JsonNode w : wps) {
            List<String> disp = new ArrayList<>();
            Iterator<String> it = w.path("proposed").fieldNames();
            while (it.hasNext()) {
                String k = it.next();
                // Each key under "proposed" must be a Disposition constant name, or valueOf
                // throws.
                disp.add(w.path("proposed").path(k).asInt() + " "
                        + Disposition.valueOf(k).label().toLowerCase(Locale.ROOT));
            }
            b.append("| ").append(w.path("id").asText()).append(" | ").append(w.path("owner").asText()).append(" | `")
                    .append(w.path("subject").asText()).append("` | ").append(w.path("blocking").asInt()).append(" | ")
                    .append(w.path("review").asInt()).append(" | ").append(w.path("environment").asInt()).append(" | ")
                    .append(String.join(", ", disp)).append(" | ").append(w.path("decided").asInt()).append(" of ")
                    .append(w.path("findings").size()).append(" |\n");
        }
        b.append("\n**Suggested order**, which is advice and not a finding: packages with blocking findings first; within them, dictionary and migration work before code, code before configuration and screens, because a screen or an escalation is tested against the column and class it will find on the target. A package is closed when every acceptance test in it has been run on the target and read \u2014 `mxh verify-closure` runs the ones an export can answer.\n\n");
        b.append("**What mxh did not estimate.** No effort, duration, cost, team size or date appears in this assessment, and none should be read into a count. The partner supplies: the delivery model, the number of environments and the test approach, the code-freeze and cutover dates, whether the customisation JAR is rebuilt or redeployed, and the sign-off for each package.\n\n");
        return b.toString();
    }

    /** Per known object: its finding count and the files citing it, grouped by site kind. */
    private static ArrayNode dependencies(List<Finding> f, Set<String> knownObjects) {
        Map<String, Map<String, Set<String>>> byObject = new TreeMap<>();
        Map<String, Integer> findingCount = new TreeMap<>();
        for (Finding x : f) {
            // Findings with no object, or whose object is not among the known objects, add neither
            // a count nor sites.
            if (x.object != null && knownObjects.contains(x.object)) {
                findingCount.merge(x.object, 1, Integer::sum);
                // Sorted maps and sets keep the output order stable from run to run, whatever
                // order the findings arrive in.
                Map<String, Set<String>> cats = byObject.computeIfAbsent(x.object, k -> new TreeMap<>());
                for (String site : x.sites) {
                    cats.computeIfAbsent(siteKind(site), k -> new TreeSet<>()).add(siteFile(site));
                }
            }
        }
        ArrayNode arr = Json.MAPPER.createArrayNode();
        for (Map.Entry<String, Map<String, Set<String>>> e : byObject.entrySet()) {
            ObjectNode o1 = arr.addObject();
            o1.put("object", e.getKey());
            // Always present, because findingCount and byObject are filled together. The value
            // counts findings, not sites.
            o1.put("findings", findingCount.get(e.getKey()));
            // An object whose findings cite no sites still gets an empty dependents object. The
            // markdown reports it as dictionary-only.
            ObjectNode dep = o1.putObject("dependents");
            for (Map.Entry<String, Set<String>> c : e.getValue().entrySet()) {
                ArrayNode a = dep.putArray(c.getKey());
                c.getValue().forEach(a::add);
            }
        }
        return arr;
    }

    /** Classifies a cited site by the kind of artefact its path points at. */
    private static String siteKind(String site) {
        String s = site.toLowerCase(Locale.ROOT);
        if (s.contains("configuration/")) {
            return "configuration rows";
        }
        // Launch-point paths are tested before security, object structures, reports, Java, scripts
        // and screens, so a path naming a launch point is classed as launch points even if it ends
        // in .py or .xml. Only configuration/ outranks it: configuration/security/x.xml is
        // configuration rows.
        if (!s.contains("launch-points") && !s.contains("launchpoint")) {
            if (s.contains("security/")) {
                return "security";
            }
            if (s.contains("object-structures")) {
                return "object structures";
            }
            if (!s.contains("reports/") && !s.endsWith(".rptdesign")) {
                // Java covers a .java file, a .java file with a trailing line number, and any path
                // containing .jar anywhere, so lib/custom.jar!/a/B.class counts as java.
                if (!s.endsWith(".java") && !s.matches(".*\\.java:\\d+$") && !s.contains(".jar")) {
                    if (s.matches(".*\\.(py|js)(:\\d+)?$")) {
                        return "scripts";
                    }
                    if (s.matches(".*\\.xml(:\\d+)?$")) {
                        return "screens";
                    }
                    return "other";
                }
                return "java";
            }
            return "reports";
        }
        return "launch points";
    }

    /** The site without a trailing line number. */
    private static String siteFile(String site) {
        // Only a trailing colon and digits are removed, so Foo.java:42 and Foo.java:90 become one
        // Foo.java entry in the dependents set.
        String s = site.replaceAll(":\\d+$", "");
        return s;
    }

    private static String dependenciesMarkdown(ObjectNode json) {
        JsonNode deps = json.path("dependencies");
        // A missing or empty dependencies array yields no section at all.
        if (deps.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder("## What depends on each object\n\n");
        b.append("Every cited site of every finding, arranged by the object it depends on. Change the object's columns and these are the places that notice. The count is of findings on the object; a site appears once however many findings cite it.\n\n");
        b.append("| Object | Findings | Depends on it |\n|---|---|---|\n");
        for (JsonNode d : deps) {
            List<String> parts = new ArrayList<>();
            Iterator<String> it = d.path("dependents").fieldNames();
            while (it.hasNext()) {
                String k = it.next();
                JsonNode sites = d.path("dependents").path(k);
                List<String> names = new ArrayList<>();
                for (JsonNode x : sites) {
                    names.add("`" + x.asText() + "`");
                }
                // The count is of distinct files after line numbers are removed. Two findings
                // citing the same file give 1.
                parts.add(k + " (" + sites.size() + "): " + String.join(", ", names));
            }
            b.append("| `").append(d.path("object").asText()).append("` | ").append(d.path("findings").asInt())
                    .append(" | ")
                    .append(parts.isEmpty() ? "no supplied site cites it \u2014 the finding is dictionary-only"
                            : String.join("; ", parts)).append(" |\n");
        }
        return b.append("\n").toString();
    }

    /** The first of the named files that exists in the directory, or null. */
    private static Path firstExisting(Path dir, String... names) {
        for (String n : names) {
            Path p = dir.resolve(n);
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        return null;
    }

    /** Error and warning line counts of an Integrity Checker log; an unreadable log counts as none. */
    private static int[] integrityCounts(Path log) {
        int errors = 0;
        int warnings = 0;
        try {
            for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                String l = line.toLowerCase(Locale.ROOT);
                // A line is counted once. Error wins over warning because of the continue, so a
                // line with both words is one error. Word boundaries mean "errors" and "warnings"
                // are not counted, while "fail", "failed" and "failure" are.
                if (l.matches(".*\\b(error|severe|fail(ed|ure)?)\\b.*")) {
                    errors++;
                    continue;
                }
                if (l.matches(".*\\bwarn(ing)?\\b.*")) {
                    warnings++;
                }
            }
        } catch (Exception e) {
            return new int[]{0, 0};
        }
        return new int[]{errors, warnings};
    }

    /** The classic source levels the Manage upgrade accepts. */
    static final List<String> CLASSIC_SOURCES = List.of("7.6.0.10", "7.6.1.2", "7.6.1.3");

    /** The route from the source release to the target: both dictionaries, the evidence chain
        between them and the preconditions of the upgrade. */
    private static ObjectNode route(String from, String to, Path export, Path root,
            Map<String, ObjectMeta> src, Map<String, ObjectMeta> dst,
            boolean stockDerived, boolean scriptsOnly, Detection det,
            ConfigSurface.Read cfg, Scan scan, Path configurationDir, String jarCite) {
        ObjectNode r = Json.MAPPER.createObjectNode();
        ObjectNode f = r.putObject("from");
        f.put("release", from);
        // scriptsOnly takes precedence over a supplied export when naming the source dictionary.
        f.put("dictionary", scriptsOnly
                ? "none \u2014 IBM's upgrade scripts only"
                : export != null
                ? "your export at " + cite(export, root) + " (" + src.size() + " objects)"
                : "mxh's shipped " + from + " dictionary" + " (" + src.size() + " objects)");
        // A shipped dictionary for the source release takes precedence over a derived one.
        f.put("stock", shippedVersions().contains(from) ? "shipped " + from + " dictionary"
                : stockDerived ? "derived: the nearest shipped dictionary plus every column "
                  + "IBM's scripts up to " + from + " add \u2014 see Not assessed"
                : "none shipped for " + from);
        ArrayNode sol = f.putArray("solutionsApplied");
        det.applied().forEach(sol::add);
        List<String> scopeSignals = new ArrayList<>();
        for (ConfigSurface.Version v : cfg.versions()) {
            // MAXUPG and MAXFOUNDUPG are left out because they record the upgrade script series
            // that the source-release check reads. Every other maxvars row becomes name=dbVersion.
            if (v.kind().equals("maxvars") && !Set.of("MAXUPG", "MAXFOUNDUPG").contains(v.name())) {
                scopeSignals.add(v.name() + '=' + v.dbVersion());
            }
        }
        // A screen that cannot be read counts as having no Spatial control. One matching screen is
        // enough to add the signal once.
        if (scan.screens.stream().anyMatch(s -> {
            try { return Files.readString(s).toLowerCase(Locale.ROOT).contains("<spatialdispatcherctrl"); }
            catch (IOException ex) { return false; }
        })) scopeSignals.add("Spatial control references in supplied screens");
        f.put("scopeSignals", scopeSignals.isEmpty()
                ? "No product marker was established from the supplied surfaces."
                : "Scope signals, pending product confirmation: " + String.join("; ", scopeSignals) + '.');

        ObjectNode t = r.putObject("to");
        t.put("release", to);
        JsonNode toPack = resource("mxh/metadata/" + to + "/pack.json");
        t.put("dictionary", "mxh's shipped " + to + " dictionary (" + dst.size() + " objects)");
        // Without a pack.json for the target, packVersion, signed and identity are all absent from
        // "to".
        if (toPack != null) {
            t.put("packVersion", toPack.path("packVersion").asText(""));
            String sig = toPack.path("signature").asText("");
            // true whenever the signature text is non-blank; nothing here checks the signature
            // itself.
            t.put("signed", !sig.isBlank());
            t.put("identity", packIdentity(toPack));
        }

        ArrayNode chain = r.putArray("evidenceChain");
        MaxVersion a, z;
        // If either release fails to parse, both bounds become null. The evidence chain then stays
        // empty and toManage is false.
        try { a = MaxVersion.parse(from); z = MaxVersion.parse(to); }
        catch (RuntimeException e) { a = null; z = null; }
        JsonNode touched = resource("mxh/changes/script-touched.json");
        if (a != null && touched != null) {
            // Keyed by MaxVersion rather than the release string, so the chain is in version
            // order, not lexical order.
            Map<MaxVersion, String> rels = new TreeMap<>();
            Iterator<String> it = touched.path("releases").fieldNames();
            while (it.hasNext()) {
                String rel = it.next();
                try {
                    MaxVersion v = MaxVersion.parse(rel);
                    if (v.compareTo(a) > 0 && v.compareTo(z) <= 0) rels.put(v, rel);
                } catch (RuntimeException ignored) {}
            }
            for (String rel : rels.values()) {
                int objects = touched.path("releases").path(rel).size();
                chain.addObject().put("release", rel)
                        .put("evidence", "IBM upgrade scripts (" + objects + " object(s) touched)")
                        .put("dictionary", shippedVersions().contains(rel));
            }
        }

        ArrayNode pre = r.putArray("preconditions");
        // Exact string match against the three listed levels; any other spelling of the same
        // release is not classic.
        boolean classic = CLASSIC_SOURCES.contains(from);
        boolean toManage = z != null && z.compareTo(MaxVersion.parse("8.0")) >= 0;
        // MAXVARS.MAXUPG names the script series the system last ran; it is checked against
        // the release the manifest declares.
        String expectPrefix = "V" + from.replace(".", "");
        ConfigSurface.Version upg = cfg.versions().stream()
                .filter(v -> v.name().equals("MAXUPG")).findFirst().orElse(null);
        List<String> products = cfg.versions().stream().filter(v -> v.kind().equals("product"))
                .map(v -> v.name() + (v.version().isBlank() ? "" : ' ' + v.version())
                        + (v.dbVersion().isBlank() ? "" : " (" + v.dbVersion() + ')'))
                .toList();
        ObjectNode p1 = pre.addObject().put("item", "Source release " + from);
        // Three outcomes: MAXUPG agrees with the declared release, MAXUPG contradicts it, or
        // MAXVARS carries no MAXUPG. Only the first MAXUPG row is used.
        if (upg != null && upg.dbVersion().toUpperCase(Locale.ROOT).startsWith(expectPrefix)) {
            p1.put("status", "Confirmed from the system itself: MAXVARS.MAXUPG is "
                            + upg.dbVersion() + ", which is the " + from + " script series" + (classic && toManage
                            ? "; " + from + " is one of the three classic levels the Manage upgrade accepts ("
                              + String.join(", ", CLASSIC_SOURCES) + ")"
                            : toManage ? "; not met as a source for the Manage upgrade, which accepts "
                              + String.join(", ", CLASSIC_SOURCES) + " only. Apply the 7.6.1.3 fix pack first; the finding source-level-unsupported carries this as the first work package" : "") + '.')
                    .put("next", "Keep the source at this level until cutover; a fix pack applied "
                            + "after this export moves MAXUPG and the comparison.")
                    .put("evidence", "imported: " + upg.source());
        } else if (upg != null) {
            p1.put("status", "The system says otherwise: MAXVARS.MAXUPG is " + upg.dbVersion()
                            + ", not the " + expectPrefix + " series the manifest declares. Either "
                            + "the declared release is wrong or the export is from another system.")
                    .put("next", "Correct estate.release in the manifest, or export from the system "
                            + "the assessment is about; the finding source-release-mismatch carries this.")
                    .put("evidence", "imported: " + upg.source());
        } else {
            // The status text depends on whether the target is at least 8.0 and whether the source
            // is a classic level. Below 8.0 the level sentence is empty and only the
            // missing-system-level note remains.
            p1.put("status", (classic && toManage
                            ? from + " is one of the three classic levels the Manage upgrade accepts ("
                              + String.join(", ", CLASSIC_SOURCES) + "). "
                            : !toManage ? ""
                            : "Not met: " + from + " is not one of the three classic levels the Manage upgrade accepts ("
                              + String.join(", ", CLASSIC_SOURCES) + "); apply the 7.6.1.3 fix pack first. "
                              + "The finding source-level-unsupported carries this as the first work package. ")
                            + "The system's own level is not in the package.")
                    .put("next", "Export MAXVARS (varname, varvalue) into the configuration "
                            + "directory; MAXUPG is then checked against the declared release here.")
                    .put("evidence", "none supplied: configuration/maxvars.json");
        }
        Path icLog = configurationDir == null ? null
                : firstExisting(configurationDir, "integrity-checker.log", "integritychecker.log",
                        "integrity-checker.txt", "integrity.log");
        ObjectNode p2 = pre.addObject().put("item", "Integrity Checker on the source database");
        if (icLog != null) {
            int[] counts = integrityCounts(icLog);
            p2.put("status", "Read from the supplied log: " + counts[0] + " error line(s) and "
                            + counts[1] + " warning line(s). "
                            + (counts[0] == 0 ? "Nothing in it stops the upgrade."
                                              : "Each error line has to be cleared before the upgrade runs."))
                    .put("next", counts[0] == 0 ? "Run it once more on the export used for cutover."
                                                : "Clear every error the log names, re-run, and supply the new log.")
                    .put("evidence", "imported: " + cite(icLog, root));
        } else {
            p2.put("status", "Run IBM's Integrity Checker on the source database before cutover; "
                            + "its log is not in the package.")
                    .put("next", "Supply the checker's log as configuration/integrity-checker.log; "
                            + "its error and warning lines are then counted here.")
                    .put("evidence", "none supplied: configuration/integrity-checker.log");
        }
        ObjectNode p3 = pre.addObject().put("item", "Customisation deployment");
        // The presence check runs only when at least one class was read from a JAR. Java source
        // without a JAR falls to the request for the JAR.
        if (!scan.jarClasses.isEmpty()) {
            long present = scan.sourceClasses.stream().filter(scan.jarClasses::contains).count();
            List<String> missing = scan.sourceClasses.stream()
                    .filter(c -> !scan.jarClasses.contains(c)).toList();
            p3.put("status", present + " of " + scan.sourceClasses.size()
                            + " class(es) in the supplied Java source are in the supplied JAR(s) ("
                            + scan.jarClasses.size() + " class file(s) read)"
                            + (missing.isEmpty() ? "."
                               : "; not in the JAR: "
                                 + String.join(", ", missing.subList(0, Math.min(6, missing.size()))) + '.'))
                    .put("next", missing.isEmpty()
                            ? "Deploy the same JAR to the target through the customisation archive; "
                              + "every cited class travels with it."
                            : "Build the JAR from the source supplied, or supply the source the JAR "
                              + "was built from; the two should agree.")
                    .put("evidence", "imported: " + (jarCite == null ? "java-jars" : jarCite));
        } else {
            p3.put("status", "Supply the deployed customisation JAR (or its lib directory) as "
                            + "java-jars; every class the findings cite is then checked for presence "
                            + "in what is deployed.")
                    .put("next", "Take businessobjects customisations from the deployed lib directory, "
                            + "not from a developer's build, so the check is against what runs.")
                    .put("evidence", "none supplied: java-jars");
        }
        pre.addObject().put("item", "Platform, database and licensing")
                .put("status", "Confirm the target's OpenShift, database and AppPoint prerequisites "
                        + "with the platform team. No table a Maximo export carries states them, so the package cannot.")
                .put("next", "Record the confirmation in the work package that carries cutover; "
                        + "nothing in this assessment moves with it.")
                .put("evidence", "not an export: no artefact establishes it");
        // The installed products read from the source, set beside the add-ons the comparison applies.
        ObjectNode p5 = pre.addObject().put("item", "Industry solutions at the target");
        if (!products.isEmpty()) {
            List<String> declared = det.applied();
            p5.put("status", "Installed products read from the source: " + String.join("; ", products) + ". "
                            + (declared.isEmpty() ? "No add-on is applied to the comparison."
                               : String.join(", ", declared) + " applied to both sides of the comparison."))
                    .put("next", declared.isEmpty()
                            ? "Declare the add-ons the products list under estate.solutions so their columns are folded into the comparison."
                            : "Install and license the " + to + " release of each add-on on the target "
                              + "before the data moves; the add-on's own columns are then what the comparison assumed.")
                    .put("evidence", "imported: " + cfg.versions().stream().filter(v -> v.kind().equals("product"))
                            .map(ConfigSurface.Version::source).findFirst().orElse("products.json"));
        } else {
            p5.put("status", det.applied().isEmpty() ? "No add-on applied to the comparison."
                            : String.join(", ", det.applied()) + " applied to both sides of the comparison; "
                              + "the source's installed products are not in the package.")
                    .put("next", "Read applications/maximo/properties/product/*.xml on the source "
                            + "server into configuration/products.json; the installed add-ons and "
                            + "their levels are then compared with what the manifest declares.")
                    .put("evidence", "none supplied: configuration/products.json");
        }
        // Appended after either branch so the scope signals always end the status. This relies on
        // "from" already holding scopeSignals.
        p5.put("status", p5.path("status").asText() + ' ' + f.path("scopeSignals").asText());
        return r;
    }

}
