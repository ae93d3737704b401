/*
 * Imports a folder of data-dictionary CSV exports into JSON metadata under dest: one file per
 * object that has attributes, plus relationships.json, domains.json, bindings.json and index.json.
 * run reads the object export first, so that the attribute pass can fill in each object's entity,
 * class and persistence. It then splits relationships using the UNSUPPORTED pattern and merges
 * synonym domains before ALN domains, so a domain found in both keeps the type SYNONYM. Every CSV
 * that run reads goes through the checking csv overload, which parses with the plain overload and
 * then verifies the header. Any failure reaches the caller as a HarnessException.
 */
package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.DomainMeta;
import au.com.tellara.mxh.model.MaxType;
import au.com.tellara.mxh.model.MetadataIO;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** A data-dictionary CSV export in, the metadata store out.
 *
 *  <p>Writes one metadata file per object, plus relationships, domains,
 *  domain bindings and an index. Relationships whose WHERECLAUSE falls
 *  outside the supported subset are recorded as unsupported rather than
 *  imported. Every object, relationship and domain carries the export it
 *  came from as its source. */
public final class DataDictionaryImporter {

    private DataDictionaryImporter() {}

    /**
     * Counts for the caller: objects is the number of index entries written, and domains is the
     * number of distinct domain ids across the synonym and ALN exports.
     */
    public record Result(int objects, int attributes, int relationships,
                         int unsupportedRelationships, int domains) {}

    public static Result run(Path in, String version, Path dest, Set<String> onlyObjects) {
        try {
            Files.createDirectories(dest);
            // Takes the first 12 characters of Json.sha256 over the attribute export's bytes, or
            // "none" when that file is absent, so the provenance string can always be formed.
            String sha = Files.exists(in.resolve("maxattribute.csv"))
                    ? Json.sha256(Files.readAllBytes(in.resolve("maxattribute.csv"))).substring(0, 12) : "none";
            // For a folder named dd2 this gives "customer-dd:dd2@" followed by those 12
            // characters; every object, relationship and domain records this string.
            String prov = "customer-dd:" + in.getFileName() + "@" + sha;
            // Filter entries are uppercased; an empty set disables filtering for attributes and
            // relationships, while domains are never filtered.
            Set<String> only = new HashSet<>(); onlyObjects.forEach(s -> only.add(s.toUpperCase()));

            // 1. objects (MBOs)
            Map<String, Map<String, String>> objs = new TreeMap<>();
            // Keyed by OBJECTNAME, so a repeated name keeps its last row; an absent file yields no
            // rows, and every object then takes the fallbacks below.
            for (var r : csv(in.resolve("maxobject.csv"), "OBJECTNAME")) objs.put(r.get("OBJECTNAME"), r);

            // The TreeMap sorts objects by name, which fixes the index order; each LinkedHashMap
            // keeps the attributes in CSV order, and a repeated attribute name replaces the value
            // but keeps its first position.
            Map<String, LinkedHashMap<String, AttrMeta>> attrs = new TreeMap<>();
            // domain bindings: OBJECT.ATTRIBUTE -> DOMAINID
            ObjectNode bindings = Json.MAPPER.createObjectNode();
            // Counts every accepted row, so a duplicated attribute row is counted twice even
            // though only one entry survives.
            int nAttr = 0;
            for (var r : csv(in.resolve("maxattribute.csv"),
                    "OBJECTNAME", "ATTRIBUTENAME", "MAXTYPE")) {
                String o = r.get("OBJECTNAME");
                if (!only.isEmpty() && !only.contains(o)) continue;
                // A missing PERSISTENT column defaults to "1", so true, but a present, blank cell
                // reads as false; LENGTH "10.0" becomes 10.
                AttrMeta a = new AttrMeta(r.get("ATTRIBUTENAME"), MaxType.parse(r.get("MAXTYPE")),
                        num(r.get("LENGTH")), num(r.get("SCALE")),
                        bool(r.get("REQUIRED")), bool(r.getOrDefault("PERSISTENT", "1")),
                        blank(r.get("TITLE")));
                attrs.computeIfAbsent(o, k -> new LinkedHashMap<>()).put(a.name(), a);
                // Records a binding only when DOMAINID is non-blank, for example
                // "WORKORDER.STATUS" mapped to the uppercased domain id.
                if (blank(r.get("DOMAINID")) != null)
                    bindings.put(o + "." + a.name(), r.get("DOMAINID").toUpperCase());
                nAttr++;
            }
            ArrayNode index = Json.MAPPER.createArrayNode();
            for (var e : attrs.entrySet()) {
                // An object that has attributes but no maxobject row gets a null entity and class
                // and is treated as persistent.
                Map<String, String> mo = objs.getOrDefault(e.getKey(), Map.of());
                ObjectMeta m = new ObjectMeta(e.getKey(), "mbo", blank(mo.get("ENTITYNAME")),
                        blank(mo.get("CLASSNAME")), bool(mo.getOrDefault("PERSISTENT", "1")),
                        e.getValue().size(), true, version,
                        List.of(prov), e.getValue());
                // Each object is written to a file named after it, and only objects that reached
                // attrs are listed in the index.
                MetadataIO.write(m, dest.resolve(m.name() + ".json"));
                index.add(m.name());
            }

            // 2. relationships
            ArrayNode rels = Json.MAPPER.createArrayNode();
            ArrayNode bad  = Json.MAPPER.createArrayNode();
            for (var r : csv(in.resolve("maxrelationship.csv"), "PARENT", "NAME", "CHILD")) {
                // Relationships are filtered on PARENT exactly as read; the filter set itself is
                // uppercased.
                if (!only.isEmpty() && !only.contains(r.get("PARENT"))) continue;
                // A missing or blank WHERECLAUSE becomes "", which the pattern never matches, so
                // the relationship counts as supported.
                String where = Optional.ofNullable(r.get("WHERECLAUSE")).orElse("").trim();
                // NAME and CHILD are uppercased but PARENT is kept as read.
                ObjectNode n = Json.MAPPER.createObjectNode()
                        .put("name", r.get("NAME").toUpperCase())
                        .put("parent", r.get("PARENT")).put("child", r.get("CHILD").toUpperCase())
                        .put("where", where).put("source", prov);
                // "status='APPR' or x=1" goes to unsupported through the word "or", while
                // "siteid=:siteid" stays supported because only ":&" is matched.
                if (UNSUPPORTED.matcher(where).find()) bad.add(n); else rels.add(n);
            }

            // 3. domains (ALN + synonym)
            ObjectNode doms = Json.MAPPER.createObjectNode().put("version", version);
            ObjectNode dn = doms.putObject("domains");
            // The TreeSet sorts and removes duplicate values within each domain.
            Map<String, TreeSet<String>> values = new TreeMap<>();
            // Holds internal VALUE to MAXVALUE only where the two differ; for example APPROVED
            // maps to APPR, and a later row with the same VALUE overwrites an earlier one.
            Map<String, TreeMap<String, String>> syn = new TreeMap<>();
            for (var r : csv(in.resolve("synonymdomain.csv"), "DOMAINID", "MAXVALUE", "VALUE")) {
                String d = r.get("DOMAINID").toUpperCase();
                values.computeIfAbsent(d, k -> new TreeSet<>()).add(r.get("MAXVALUE"));
                if (!r.get("VALUE").equals(r.get("MAXVALUE")))
                    syn.computeIfAbsent(d, k -> new TreeMap<>()).put(r.get("VALUE"), r.get("MAXVALUE"));
            }
            // ALN domains and which are really synonym domains
            Map<String, String> types = new HashMap<>();
            // Marking synonym domains before the ALN pass lets putIfAbsent keep SYNONYM for an id
            // that also appears in alndomain.csv, while its values are still merged.
            values.keySet().forEach(d -> types.put(d, "SYNONYM"));
            for (var r : csv(in.resolve("alndomain.csv"), "DOMAINID", "VALUE")) {
                String d = r.get("DOMAINID").toUpperCase();
                values.computeIfAbsent(d, k -> new TreeSet<>()).add(r.get("VALUE"));
                types.putIfAbsent(d, "ALN");
            }
            // Domains are emitted in id order, and a domain without synonyms gets an empty map.
            for (var e : values.entrySet())
                dn.set(e.getKey(), Json.MAPPER.valueToTree(new DomainMeta(e.getKey(), types.get(e.getKey()),
                        new ArrayList<>(e.getValue()), syn.getOrDefault(e.getKey(), new TreeMap<>()),
                        version, List.of(prov))));

            write(dest.resolve("relationships.json"),
                    ((ObjectNode) Json.MAPPER.createObjectNode().put("version", version)
                            .set("relationships", rels)).set("unsupported", bad));
            write(dest.resolve("domains.json"), doms);
            write(dest.resolve("bindings.json"),
                    Json.MAPPER.createObjectNode().set("bindings", bindings));
            ObjectNode idx = Json.MAPPER.createObjectNode().put("version", version).put("source", prov);
            idx.set("objects", index);
            write(dest.resolve("index.json"), idx);
            return new Result(index.size(), nAttr, rels.size(), bad.size(), values.size());
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException("import-dd failed: " + e.getMessage(), e);
        }
    }

    /**
     * Canonicalises the node, reparses it and pretty-prints it with a copy of the mapper, so the
     * shared MAPPER keeps its settings; a newline is appended.
     */
    private static void write(Path p, com.fasterxml.jackson.databind.JsonNode n) throws Exception {
        Files.writeString(p, Json.MAPPER.copy()
                .enable(com.fasterxml.jackson.databind.SerializationFeature.INDENT_OUTPUT)
                .writeValueAsString(Json.MAPPER.readTree(Json.canonical(n))) + "\n");
    }
    /**
     * Truncates toward zero: "3.9" gives 3, and blank, null or unparsable text gives 0.
     */
    private static int num(String v) { try { return v == null || v.isBlank() ? 0 : (int) Double.parseDouble(v); } catch (NumberFormatException e) { return 0; } }
    /**
     * True only for exactly "1" or a case-insensitive "Y" or "true"; "0", "N", "" and null all
     * give false.
     */
    private static boolean bool(String v) { return v != null && (v.equals("1") || v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("true")); }
    private static String blank(String v) { return v == null || v.isBlank() ? null : v; }

    /** Minimal CSV: quotes, "" escapes, embedded commas. Strips a leading BOM. */
    public static List<Map<String, String>> csv(Path p) throws IOException {
        // An absent file gives an empty list, and the checking overload relies on this.
        if (!Files.exists(p)) return List.of();
        String s = Files.readString(p);
        if (!s.isEmpty() && s.charAt(0) == '\ufeff') s = s.substring(1);
        List<List<String>> rows = new ArrayList<>(); List<String> row = new ArrayList<>();
        // q is true while inside a quoted section; newlines and commas inside it stay in the
        // field.
        StringBuilder f = new StringBuilder(); boolean q = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (q) {
                // A doubled quote inside a quoted section adds one quote and skips the second
                // character.
                if (c == '"' && i + 1 < s.length() && s.charAt(i + 1) == '"') { f.append('"'); i++; }
                else if (c == '"') q = false; else f.append(c);
            } else {
                // A quote anywhere outside a quoted section opens one, so a"b"c reads as abc.
                if (c == '"') q = true; else if (c == ',') { row.add(f.toString()); f.setLength(0); }
                else if (c == '\n' || c == '\r') {
                    // CRLF is consumed as a single row break.
                    if (c == '\r' && i + 1 < s.length() && s.charAt(i + 1) == '\n') i++;
                    row.add(f.toString()); f.setLength(0);
                    // Blank lines are dropped: a row holding a single empty field is not kept.
                    if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row); row = new ArrayList<>();
                } else f.append(c);
            }
        }
        // Flushes the last row when the file has no trailing newline.
        if (f.length() > 0 || !row.isEmpty()) { row.add(f.toString()); rows.add(row); }
        if (rows.isEmpty()) return List.of();
        List<String> head = rows.get(0).stream().map(h -> h.trim().toUpperCase()).toList();
        List<Map<String, String>> out = new ArrayList<>();
        for (List<String> rr : rows.subList(1, rows.size())) {
            Map<String, String> m = new LinkedHashMap<>();
            // Short rows are padded with "" up to the header length, and extra cells are ignored.
            for (int i = 0; i < head.size(); i++) m.put(head.get(i), i < rr.size() ? rr.get(i).trim() : "");
            out.add(m);
        }
        return out;
    }

    /** CSV read that fails with a usable message when the export is empty or
     *  lacks the columns the importer needs. Absent files keep the
     *  empty-list contract ([]). */
    static List<Map<String, String>> csv(Path p, String... required) throws IOException {
        List<Map<String, String>> rows = csv(p);
        // An absent file returns the empty list without any header check.
        if (!Files.exists(p)) return rows;
        // The header is read again from the raw first line rather than from the parsed rows, so
        // even a file with only a header row is checked.
        List<String> head = header(p);
        if (head.isEmpty())
            throw new HarnessException(p.getFileName() + " is empty: it needs a header row "
                    + String.join(",", required) + " followed by one row per record. See sql/export-dd.sql.");
        // Header names are already trimmed and uppercased, so required names must be given in
        // upper case.
        List<String> missing = java.util.Arrays.stream(required)
                .filter(c -> !head.contains(c)).toList();
        if (!missing.isEmpty())
            throw new HarnessException(p.getFileName() + " has no " + String.join(", ", missing)
                    + " column. Its header row reads: " + String.join(",", head)
                    + separatorHint(head)
                    + " Expected " + String.join(",", required)
                    + " (case and surrounding spaces do not matter). See sql/export-dd.sql.");
        return rows;
    }

    private static List<String> header(Path p) throws IOException {
        String s = Files.readString(p);
        if (!s.isEmpty() && s.charAt(0) == '\ufeff') s = s.substring(1);
        int end = s.indexOf('\n');
        // strip removes a trailing '\r', so CRLF files yield clean names.
        String line = (end < 0 ? s : s.substring(0, end)).strip();
        if (line.isEmpty()) return List.of();
        // Splits on every comma and drops quote characters, so a quoted header containing a comma
        // is split into two names.
        return java.util.Arrays.stream(line.split(",", -1))
                .map(h -> h.trim().replace("\"", "").toUpperCase()).toList();
    }

    private static String separatorHint(List<String> head) {
        // A hint is produced only when the header parsed as one column, which is the typical sign
        // of a different separator.
        if (head.size() != 1) return "";
        String only = head.get(0);
        if (only.contains(";")) return " \u2014 that is one column containing semicolons, so the export used ';' as its separator, not ','.";
        if (only.contains("\t")) return " \u2014 that is one column containing tabs, so the export is tab-separated, not comma-separated.";
        if (only.contains("|")) return " \u2014 that is one column containing pipes, so the export used '|' as its separator, not ','.";
        return "";
    }

    /** Relationship where-clauses outside the parser's subset. */
    private static final Pattern UNSUPPORTED = Pattern.compile(
            "(?i)(\\bselect\\b|:&|\\bor\\b|\\bexists\\b|\\blike\\b|[<>]|\\bnot\\s+in\\b|\\(\\s*select)");
}
