package au.com.tellara.mxh.build.readiness;

import au.com.tellara.mxh.build.source.DataDictionaryImporter;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * A read-only view over an input package: configuration tables, security tables, automation
 * scripts, screens, launch points, the Java class inventory, report designs and the dictionary.
 * Built from the configuration export (per-table JSON), the Java source tree / class jars,
 * the presentation descriptors, and the dictionary CSVs. Every piece is a parsed set, read in
 * sorted order.
 */
public final class PackageView {

    /** An automation script: name, language, source text, and the file it was read from. */
    public record Script(String name, String language, String source, String file) {}

    private final Map<String, List<Map<String, String>>> config = new TreeMap<>(); // lowercase table -> rows (lowercase keys)
    private final Map<String, Script> scripts = new TreeMap<>();                   // name upper -> script
    private final Map<String, String> screens = new TreeMap<>();                   // screen upper -> xml text
    private final List<Map<String, String>> launchPoints = new ArrayList<>();
    private final List<Map<String, String>> objects = new ArrayList<>();
    private final List<Map<String, String>> attributes = new ArrayList<>();
    private final List<String> read = new ArrayList<>();                           // what was actually found
    private final List<String> reports = new ArrayList<>();
    private final Map<String, String> javaClasses = new TreeMap<>();                    // class name -> location (source or jar)
    private JsonNode products; // configuration/products.json

    private PackageView() {}

    /** Reads what it can find under the package directories; missing pieces stay empty. */
    public static PackageView read(Path configurationDir, List<Path> sourceDirs,
                                   Path presentationDir, Path launchPointsDir, Path dictionaryDir) {
        return read(configurationDir, sourceDirs, presentationDir, launchPointsDir, dictionaryDir, List.of());
    }

    /**
     * Overload that also scans compiled Java class jar(s) (file or directory) for the
     * "Java class" inventory; source trees from {@code sourceDirs} are scanned first and win.
     */
    public static PackageView read(Path configurationDir, List<Path> sourceDirs,
                                   Path presentationDir, Path launchPointsDir, Path dictionaryDir,
                                   List<Path> classJars) {
        return read(configurationDir, sourceDirs, presentationDir, launchPointsDir, dictionaryDir, classJars, null);
    }

    /**
     * Full overload that also reads the security surface — {@code maxgroup}, {@code applicationauth},
     * {@code securityrestrict}, {@code groupmembership} — from a security directory.
     */
    public static PackageView read(Path configurationDir, List<Path> sourceDirs,
                                   Path presentationDir, Path launchPointsDir, Path dictionaryDir,
                                   List<Path> classJars, Path securityDir) {
        PackageView v = new PackageView();
        try {
            // The security surface (groups, application auths, restrictions, membership).
            if (securityDir != null && Files.isDirectory(securityDir)) {
                for (String t : List.of("maxgroup", "applicationauth", "securityrestrict", "groupmembership")) {
                    Path f = first(securityDir, t + ".json"); if (f == null) continue;
                    JsonNode doc = Json.MAPPER.readTree(strip(Files.readString(f, StandardCharsets.UTF_8)));
                    // Security tables are keyed with a "security/" prefix, so callers must ask for
                    // table("security/maxgroup"); a plain "maxgroup" lookup finds only a
                    // configuration table. Only a top-level JSON array is accepted here.
                    if (doc.isArray()) { v.config.put("security/" + t, rows(doc)); v.read.add("security/" + t + ".json"); }
                }
            }
        } catch (java.io.IOException e) { throw new HarnessException("readiness: read security surface: " + e.getMessage(), e); }
        try {
            // Configuration tables (one JSON file per table).
            if (configurationDir != null && Files.isDirectory(configurationDir)) {
                try (Stream<Path> s = Files.list(configurationDir)) {
                    for (Path p : s.sorted().toList()) {
                        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        if (!n.endsWith(".json")) continue;
                        JsonNode doc = Json.MAPPER.readTree(strip(Files.readString(p, StandardCharsets.UTF_8)));
                        // Drops the 5-character ".json" suffix from the lowercased file name, so
                        // "MAXPROP.JSON" becomes table "maxprop".
                        String table = n.substring(0, n.length() - 5);
                        // products.json is kept as the raw tree and never enters the table map, so
                        // has("products") stays false.
                        if (table.equals("products")) { v.products = doc; v.read.add("configuration/" + n); continue; }
                        // A table file may be a bare array or an object holding the array under
                        // "member"; any other shape is skipped and left out of the read list.
                        JsonNode arr = doc.isArray() ? doc : doc.path("member");
                        if (!arr.isArray()) continue;
                        v.config.put(table, rows(arr));
                        v.read.add("configuration/" + n);
                    }
                }
            }
            // Report designs (.rptdesign) under the configuration tree.
            Path reportDir = configurationDir == null ? null : configurationDir.resolve("reports");
            if (reportDir != null && Files.isDirectory(reportDir))
                try (Stream<Path> s = Files.walk(reportDir)) {
                    // Only file names are kept, so designs in different folders with the same name
                    // show up twice.
                    s.filter(p -> p.toString().toLowerCase(Locale.ROOT).endsWith(".rptdesign"))
                     .map(p -> p.getFileName().toString()).sorted().forEach(v.reports::add);
                }
            if (!v.reports.isEmpty()) v.read.add(v.reports.size() + " report design(s)");
            // Automation scripts (.py / .js) and Java classes (.java).
            for (Path dir : (sourceDirs == null ? List.<Path>of() : sourceDirs)) {
                if (dir == null || !Files.isDirectory(dir)) continue;
                try (Stream<Path> s = Files.walk(dir)) {
                    for (Path p : s.filter(Files::isRegularFile).sorted().toList()) {
                        String f = p.getFileName().toString();
                        String lower = f.toLowerCase(Locale.ROOT);
                        if (lower.endsWith(".java")) {
                            String src = Files.readString(p, StandardCharsets.UTF_8);
                            java.util.regex.Matcher pk = java.util.regex.Pattern
                                    .compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;").matcher(src);
                            // The class name is the first package declaration plus the file name
                            // without ".java": "package a.b;" in Foo.java gives "a.b.Foo". put()
                            // lets a later source directory replace an earlier one, and jar
                            // classes added below never replace a source entry.
                            String cls = (pk.find() ? pk.group(1) + "." : "") + f.substring(0, f.length() - 5);
                            v.javaClasses.put(cls, "source " + f);
                            continue;
                        }
                        if (!(lower.endsWith(".py") || lower.endsWith(".js"))) continue;
                        // The script name runs up to the last dot, so "x.y.py" gives "x.y". Keys
                        // are uppercased, so a later file whose name differs only in case replaces
                        // the earlier one.
                        String name = f.substring(0, f.lastIndexOf('.'));
                        v.scripts.put(name.toUpperCase(Locale.ROOT), new Script(name,
                                lower.endsWith(".js") ? "javascript" : "jython",
                                Files.readString(p, StandardCharsets.UTF_8), p.toString()));
                    }
                }
            }
            if (!v.scripts.isEmpty()) v.read.add(v.scripts.size() + " automation script(s)");
            // Screens and launch points (presentation XML; script launch-point registrations).
            if (presentationDir != null && Files.isDirectory(presentationDir))
                try (Stream<Path> s = Files.walk(presentationDir)) {
                    for (Path p : s.filter(x -> x.toString().toLowerCase(Locale.ROOT).endsWith(".xml")).sorted().toList()) {
                        String f = p.getFileName().toString();
                        // Subdirectories are flattened: the key is the file name without ".xml",
                        // uppercased, so the same name in two folders keeps the later sorted path.
                        v.screens.put(f.substring(0, f.length() - 4).toUpperCase(Locale.ROOT), Files.readString(p, StandardCharsets.UTF_8));
                    }
                }
            if (!v.screens.isEmpty()) v.read.add(v.screens.size() + " screen(s)");
            if (launchPointsDir != null && Files.isDirectory(launchPointsDir)) {
                Path lp = first(launchPointsDir, "scriptlaunchpoint.json");
                if (lp != null) { JsonNode doc = Json.MAPPER.readTree(strip(Files.readString(lp, StandardCharsets.UTF_8)));
                    if (doc.isArray()) { v.launchPoints.addAll(rows(doc)); v.read.add("launch points"); } }
            }
            // Dictionary CSVs.
            if (dictionaryDir != null && Files.isDirectory(dictionaryDir)) {
                Path objF = first(dictionaryDir, "maxobject.csv"), attF = first(dictionaryDir, "maxattribute.csv");
                if (objF != null) v.objects.addAll(DataDictionaryImporter.csv(objF));
                if (attF != null) v.attributes.addAll(DataDictionaryImporter.csv(attF));
                if (objF != null) v.read.add("dictionary");
            }
            // Java class inventory — compiled classes in class jar(s) (a file or a directory of jars);
            // a class entry is a top-level `.class` file inside the jar. Source classes already recorded above win.
            for (Path j : (classJars == null ? List.<Path>of() : classJars)) {
                if (j == null || !Files.exists(j)) continue;
                List<Path> files = new ArrayList<>();
                if (Files.isDirectory(j))
                    try (Stream<Path> s = Files.walk(j)) {
                        // Jar directories are walked recursively and sorted, which fixes the jar
                        // precedence order.
                        s.filter(x -> x.toString().endsWith(".jar")).sorted().forEach(files::add);
                    }
                else files.add(j);
                for (Path jar : files)
                    try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(jar.toFile())) {
                        // Entries containing "$" (nested and anonymous classes) are skipped. A
                        // path such as "com/x/Foo.class" becomes "com.x.Foo". putIfAbsent means
                        // the first sorted jar that holds a class keeps it.
                        z.stream().map(java.util.zip.ZipEntry::getName)
                         .filter(n -> n.endsWith(".class") && !n.contains("$")).sorted()
                         .forEach(n -> v.javaClasses.putIfAbsent(
                                 n.substring(0, n.length() - 6).replace('/', '.'), "jar " + jar.getFileName()));
                    }
            }
            if (!v.javaClasses.isEmpty()) v.read.add(v.javaClasses.size() + " Java class(es)");
            return v;
        } catch (java.io.IOException e) { throw new HarnessException("readiness: read input package: " + e.getMessage(), e); }
    }

    /**
     * Removes a leading byte-order mark, so the parser sees the JSON text from its first
     * character.
     */
    private static String strip(String s) { return s.startsWith("\ufeff") ? s.substring(1) : s; }

    /**
     * Matches the file name case-insensitively in this directory only, with no recursion.
     * Files.list order is unspecified, so when several names differ only in case, which one is
     * chosen is not fixed.
     */
    private static Path first(Path dir, String name) throws java.io.IOException {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.getFileName().toString().equalsIgnoreCase(name)).findFirst().orElse(null);
        }
    }

    private static List<Map<String, String>> rows(JsonNode arr) {
        List<Map<String, String>> out = new ArrayList<>();
        for (JsonNode n : arr) {
            Map<String, String> r = new LinkedHashMap<>();
            var it = n.fields();
            // Only scalar fields are kept, with keys lowercased; nested objects and arrays are
            // dropped. A JSON null is a value node, so it is stored as the text "null".
            while (it.hasNext()) { var e = it.next(); if (e.getValue().isValueNode()) r.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().asText()); }
            out.add(r);
        }
        return out;
    }

    /** Rows of a configuration table, by (lowercase) name; empty when the table is absent. */
    public List<Map<String, String>> table(String name) { return config.getOrDefault(name.toLowerCase(Locale.ROOT), List.of()); }

    /** True when the named table was present in the package. */
    public boolean has(String table) { return config.containsKey(table.toLowerCase(Locale.ROOT)); }

    public Map<String, Script> scripts() { return scripts; }

    /** The named automation script, matched case-insensitively; null when absent. */
    public Script script(String name) { return name == null ? null : scripts.get(name.trim().toUpperCase(Locale.ROOT)); }
    public Map<String, String> screens() { return screens; }
    public List<Map<String, String>> launchPoints() { return launchPoints; }
    public List<Map<String, String>> objects() { return objects; }
    public List<Map<String, String>> attributes() { return attributes; }
    public JsonNode products() { return products; }
    public Map<String, String> javaClasses() { return javaClasses; }
    public List<String> reports() { return reports; }
    public List<String> read() { return read; }

    /** Value of a runtime property by {@code propname}, or null when absent/blank/None/null. */
    public String property(String name) {
        for (Map<String, String> r : table("maxprop"))
            if (r.getOrDefault("propname", "").equalsIgnoreCase(name)) {
                String v = r.getOrDefault("propvalue", "");
                // The first matching row decides. "null" here also covers JSON nulls, which rows()
                // stores as that text.
                return v.isBlank() || v.equalsIgnoreCase("None") || v.equalsIgnoreCase("null") ? null : v;
            }
        return null;
    }

    /** True when a runtime property is explicitly present (even if blank). */
    public boolean propertyPresent(String name) {
        // Unlike property(), this counts a row even when its value is blank, "None" or "null".
        return table("maxprop").stream().anyMatch(r -> r.getOrDefault("propname", "").equalsIgnoreCase(name));
    }

    /** True for the runtime-property/DB convention of "on" (1 / true / Y). */
    public static boolean truthy(String v) { return v != null && (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("Y")); }
}
