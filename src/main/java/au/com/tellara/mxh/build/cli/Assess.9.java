package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.Releases;
import au.com.tellara.mxh.build.source.DataDictionaryImporter;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.MaxType;
import au.com.tellara.mxh.model.MaxVersion;
import au.com.tellara.mxh.model.MetadataIO;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers that read stock and customer dictionaries and scan source files for the objects
 * and attributes they touch.
 */
public final class Assess {

    // --- Source scanning -------------------------------------------------------------------------

    /** An attribute read or write in a script: {@code [receiver.]getString("ATTR")} … {@code setValue("ATTR", …)}. */
    private static final Pattern PY_ATTR = Pattern.compile(
            "(?:\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*)?\\b(?:getString|getDate|getInt|getLong|getDouble|getBoolean|getMboValue|isNull|setValue)\\s*\\(\\s*[\"']([A-Za-z0-9_.]+)[\"']");

    /** {@code var = [type] rhs} — an assignment, so a variable's object can be followed across statements. */
    private static final Pattern ASSIGN = Pattern.compile(
            "(?:^|[;(\\s])(?:(?:final\\s+)?[A-Z][A-Za-z0-9_<>\\[\\]]*\\s+)?([a-z_][A-Za-z0-9_]*)\\s*=(?!=)\\s*([^;]+)");

    /** {@code var = X.moveFirst() / moveNext() / movePrev() / moveLast() / getMbo()} — bound to X's
     *  object, so {@code var.setValue(...)} ties. */
    private static final Pattern ROW_OF = Pattern.compile(
            "\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*(?:moveFirst|moveNext|movePrev|moveLast|getMbo|moveTo|next|first)\\s*\\(");

    /** {@code extends X} / {@code implements X} — ties a source file to the object its base class maps to. */
    private static final Pattern CLASS_HINT = Pattern.compile(
            "\\b(?:extends|implements)\\s+([A-Za-z_][A-Za-z0-9_.]*)");

    /** {@code package X.Y;} and {@code [public] class Z} — the file's fully-qualified class name, looked up in
     *  the configured class-to-object map. */
    private static final Pattern JAVA_PACKAGE = Pattern.compile(
            "^\\s*package\\s+([A-Za-z0-9_.]+)\\s*;");
    private static final Pattern JAVA_CLASS = Pattern.compile(
            "^\\s*(?:(?:public|final|abstract|static)\\s+)*(?:class|interface)\\s+([A-Za-z_][A-Za-z0-9_]*)");

    /** {@code invokeScript("NAME")} — records the object the calling script runs on against the invoked script. */
    private static final Pattern INVOKE_SCRIPT = Pattern.compile(
            "invokeScript\\s*\\(\\s*[\"']([A-Za-z0-9_]+)[\"']");

    private static final Pattern XML_ATTR = Pattern.compile("\\bdataattribute\\s*=\\s*\"([A-Za-z0-9_.]+)\"");

    /** A tool reaching under the model to the implementation ({@code psdi.*}) — a finding, not an attribute. */
    private static final Pattern PSDI_CALL = Pattern.compile("\\b(psdi\\.[A-Za-z0-9_.]+)\\b");

    /** A quoted identifier-shaped token — a candidate configuration id, only recorded with its sites. */
    private static final Pattern LITERAL = Pattern.compile("[\"']([A-Za-z][A-Za-z0-9_.-]{2,63})[\"']");

    /** Scans one source file line by line, tracking the current object and variables bound to objects, and
     *  records attribute ties, relationship traversals, invoked scripts, {@code psdi.*} types and literals. */
    private static void scanFile(Scan s, Path p, Path root, RelationshipGraph graph, String launchPointObject,
            Map<String, String> classObjects, Map<String, String> classToObject, String viaNote) {
        List<String> lines;
        try {
            // A file that cannot be read, including one that is not valid UTF-8, is skipped and
            // not counted in s.files.
            lines = Files.readAllLines(p, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return;
        }
        s.files++;
        String rel = cite(p, root);
        // how is null exactly when no launch point object is given; viaNote only chooses the
        // label.
        String current = launchPointObject;
        String how = launchPointObject == null ? null : viaNote != null ? "library caller" : "launch point";
        if (current != null) {
            s.objects.add(current);
        }
        Map<String, String> vars = new HashMap<>();
        Set<String> unresolvedVars = new HashSet<>();
        String pkg = null;
        String cls = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String where = rel + ":" + (i + 1);
            // Only the assignment and getMboSet patterns see the joined statement; every other
            // pattern runs on the single line, and the continuation lines are still scanned again
            // on their own later.
            String statement = line;
            // A getMboSet call whose argument list continues on following lines is joined (up to 8 lines).
            if (line.contains("getMboSet") && !line.substring(line.indexOf("getMboSet")).contains(")")) {
                // The bound j < i + 8 appends at most seven continuation lines, stopping at the
                // first one that holds a closing parenthesis.
                for (int j = i + 1; j < lines.size() && j < i + 8; j++) {
                    statement = statement + " " + lines.get(j).trim();
                    if (lines.get(j).contains(")")) {
                        break;
                    }
                }
            }
            // An object hint always replaces the current object, and the last hint on a line wins,
            // whereas configuration rows and base classes below only fill in an object that is
            // still unset.
            Matcher h = OBJ_HINT.matcher(line);
            while (h.find()) {
                String v = h.group(1) != null ? h.group(1)
                        : h.group(2) != null ? h.group(2) : h.group(3) != null ? h.group(3) : h.group(4);
                if (v != null) {
                    current = v.toUpperCase();
                    s.objects.add(current);
                    how = "object hint";
                }
            }
            Matcher pk = JAVA_PACKAGE.matcher(line);
            if (pk.find()) {
                pkg = pk.group(1);
            }
            Matcher jc = JAVA_CLASS.matcher(line);
            // Only the first class or interface declaration names the file; a package line that
            // comes after it is not used in the name.
            if (jc.find() && cls == null) {
                cls = jc.group(1);
                String fqn = pkg == null ? cls : pkg + "." + cls;
                if (p.getFileName().toString().endsWith(".java")) {
                    s.sourceClasses.add(fqn);
                }
                // The fully-qualified name is looked up first, then the bare class name.
                String o = classObjects.get(fqn);
                if (o == null) {
                    o = classObjects.get(cls);
                }
                if (o != null && current == null) {
                    current = o;
                    s.objects.add(current);
                    how = "configuration row";
                }
            }
            Matcher ch = CLASS_HINT.matcher(line);
            while (ch.find()) {
                String base = ch.group(1);
                String o = classToObject.get(base);
                if (o == null) {
                    // Falls back to the simple name: "a.b.Base" is looked up as "Base"; a name
                    // with no dot is looked up whole again, since lastIndexOf returns -1.
                    o = classToObject.get(base.substring(base.lastIndexOf('.') + 1));
                }
                if (o != null && current == null) {
                    current = o;
                    s.objects.add(current);
                    how = "extends IBM class";
                }
            }
            // A getMboSet right-hand side either binds or marks the variable, and continue keeps
            // the row-of check from seeing that same match.
            Matcher as = ASSIGN.matcher(statement);
            while (as.find()) {
                String lhs = as.group(1);
                String rhs = as.group(2);
                Matcher ms = MBOSET.matcher(rhs);
                if (ms.find()) {
                    String o = mboSetObject(ms, vars, unresolvedVars, current, graph);
                    if (o != null) {
                        vars.put(lhs, o);
                        unresolvedVars.remove(lhs);
                        continue;
                    }
                    // A getMboSet result that cannot be resolved marks the variable unresolved
                    // rather than just forgetting it, so later calls on it tie to nothing instead
                    // of falling back to the current object.
                    vars.remove(lhs);
                    unresolvedVars.add(lhs);
                    continue;
                }
                Matcher ro = ROW_OF.matcher(rhs);
                if (ro.find()) {
                    String o = vars.get(ro.group(1));
                    if (o != null) {
                        vars.put(lhs, o);
                        unresolvedVars.remove(lhs);
                        continue;
                    }
                    // A row taken from an unknown variable leaves any earlier binding of the
                    // left-hand side in place; only a row from an unresolved variable passes the
                    // unresolved mark along.
                    if (unresolvedVars.contains(ro.group(1))) {
                        vars.remove(lhs);
                        unresolvedVars.add(lhs);
                    }
                }
            }
            String fileName = p.getFileName().toString().toLowerCase(Locale.ROOT);
            boolean script = fileName.endsWith(".py") || fileName.endsWith(".js");
            for (Pattern pat : List.of(script ? PY_ATTR : JAVA_ATTR)) {
                Matcher m = pat.matcher(line);
                while (m.find()) {
                    String receiver = m.group(1);
                    String ref = m.group(2).toUpperCase();
                    // Receiver precedence: an unresolved variable gives no object (the reference
                    // counts as untied), a bound variable gives its object, and anything else,
                    // including an unknown receiver name, uses the current object.
                    String base = receiver != null && unresolvedVars.contains(receiver) ? null
                            : receiver != null && vars.containsKey(receiver) ? vars.get(receiver) : current;
                    String method = receiver != null && vars.containsKey(receiver) ? "variable" : how;
                    tie(s, graph, base, ref, where, method);
                }
            }
            Matcher xm = XML_ATTR.matcher(line);
            while (xm.find()) {
                tie(s, graph, current, xm.group(1).toUpperCase(), where, how);
            }
            Matcher ms = MBOSET.matcher(statement);
            while (ms.find()) {
                // Only calls naming a relationship (groups 3 and 4 absent) are recorded as
                // traversals; names starting with "$" are skipped entirely, and an unknown parent
                // is recorded as "?".
                if (ms.group(3) == null && ms.group(4) == null) {
                    String name = ms.group(2).toUpperCase();
                    if (name.startsWith("$")) {
                        continue;
                    }
                    String receiver = ms.group(1);
                    String parent = receiver != null && unresolvedVars.contains(receiver) ? null
                            : receiver != null && vars.containsKey(receiver) ? vars.get(receiver) : current;
                    s.relationships.add(name);
                    s.relSites.computeIfAbsent(name, k -> new ArrayList<>()).add(where);
                    s.relationshipParents.computeIfAbsent(name, k -> new TreeSet<>()).add(parent == null ? "?" : parent);
                }
            }
            Matcher inv = INVOKE_SCRIPT.matcher(line);
            while (inv.find()) {
                // An invoked script is recorded only when the calling file has a current object.
                if (current != null) {
                    s.invokedFrom.computeIfAbsent(inv.group(1).toUpperCase(), k -> new TreeSet<>()).add(current);
                }
            }
            Matcher t = PSDI_CALL.matcher(line);
            while (t.find()) {
                String type = t.group(1);
                s.psdiTypes.add(type);
                s.typeSites.computeIfAbsent(type, k -> new ArrayList<>()).add(where);
            }
            Matcher lit = LITERAL.matcher(line);
            while (lit.find()) {
                // Literals are keyed upper-cased, so the same id in different cases shares one
                // site list.
                s.configSites.computeIfAbsent(lit.group(1).toUpperCase(), k -> new ArrayList<>()).add(where);
            }
        }
    }

    /** The object a matched {@code getMboSet(...)} yields, or {@code null} where it cannot be resolved. */
    private static String mboSetObject(Matcher ms, Map<String, String> vars, Set<String> unresolvedVars, String current,
            RelationshipGraph graph) {
        // Group 3 names the object directly; when group 4 is present, the name in group 2 is
        // itself the object.
        if (ms.group(3) != null) {
            return ms.group(3).toUpperCase();
        }
        if (ms.group(4) != null) {
            return ms.group(2).toUpperCase();
        }
        String name = ms.group(2).toUpperCase();
        if (name.startsWith("$")) {
            return null;
        }
        String receiver = ms.group(1);
        String parent = receiver != null && unresolvedVars.contains(receiver) ? null
                : receiver != null && vars.containsKey(receiver) ? vars.get(receiver) : current;
        if (parent == null) {
            return null;
        }
        // The object reached after the single hop, which may be null when the graph does not
        // resolve it.
        return walk(parent, new String[]{name}, graph);
    }

    /** Ties an attribute reference (possibly a dotted relationship path) to its object, or counts it untied. */
    private static void tie(Scan s, RelationshipGraph graph, String base, String ref, String where, String how) {
        String obj = base;
        String attr = ref;
        int dot = ref.lastIndexOf('.');
        if (dot > 0) {
            attr = ref.substring(dot + 1);
            // With no base, the dotted prefix is taken literally as the object name:
            // "ASSET.LOCATION" gives object ASSET and attribute LOCATION. With a base, the prefix
            // is walked as relationship hops from it, and the last segment is the attribute.
            obj = base == null ? ref.substring(0, dot) : walk(base, ref.substring(0, dot).split("\\."), graph);
            if (obj != null) {
                s.objects.add(obj);
            }
        }
        if (obj == null) {
            s.untied++;
            // untied counts every miss, but untiedSites keeps a sample of at most eight distinct
            // sites; untiedByFile keys on the site with its trailing ":n" removed.
            if (s.untiedSites.size() < 8 && !s.untiedSites.contains(where)) {
                s.untiedSites.add(where);
            }
            s.untiedByFile.computeIfAbsent(where.replaceAll(":\\d+$", ""), k -> new ArrayList<>()).add(where);
            return;
        }
        s.attrSites.computeIfAbsent(obj + "." + attr, k -> new ArrayList<>()).add(where);
        // how is null only while no object is current, so a tie that reaches here with it came
        // from the dotted prefix.
        s.tiedBy.merge(how == null ? "dotted path" : how, 1, Integer::sum);
    }

    private static String walk(String from, String[] hops, RelationshipGraph graph) {
        return graph.walk(from, List.of(hops)).object();
    }

    /** The shipped metadata version equal to {@code v}, else the highest shipped one below it. */
    private static String shippedAtOrBelow(String v) {
        // An exact pack is accepted before parsing, so a version string that MaxVersion cannot
        // parse still works when its pack is shipped.
        if (cl().getResource("mxh/metadata/" + v + "/index.json") != null) {
            return v;
        }
        MaxVersion want;
        try {
            want = MaxVersion.parse(v);
        } catch (RuntimeException e) {
            return null;
        }
        String best = null;
        for (String c : shippedVersions()) {
            MaxVersion mv = MaxVersion.parse(c);
            // Strictly lower, because an equal version would already have returned above.
            if (mv.compareTo(want) < 0 && (best == null || mv.compareTo(MaxVersion.parse(best)) > 0)) {
                best = c;
            }
        }
        return best;
    }

    /** IBM's dictionary for {@code from}: the shipped pack if there is one, else the nearest lower pack with the
     *  columns the upgrade scripts add or drop up to {@code from} applied; {@code note[0]} explains the latter. */
    private static Map<String, ObjectMeta> stockDictionary(String from, String[] note) {
        // A non-empty exact pack is returned with note[0] left untouched; note[0] is written only
        // when a lower pack is adjusted, and stays unset when no lower pack exists either.
        Map<String, ObjectMeta> m = readPack(from);
        if (!m.isEmpty()) {
            return m;
        }
        MaxVersion want;
        try {
            want = MaxVersion.parse(from);
        } catch (RuntimeException e) {
            return m;
        }
        String best = null;
        for (String v : shippedVersions()) {
            MaxVersion mv = MaxVersion.parse(v);
            if (mv.compareTo(want) < 0 && (best == null || mv.compareTo(MaxVersion.parse(best)) > 0)) {
                best = v;
            }
        }
        if (best == null) {
            return m;
        }
        m = readPack(best);
        JsonNode doc = resource("mxh/changes/script-touched.json");
        int added = 0;
        int objectsAdded = 0;
        int dropped = 0;
        List<String> releases = new ArrayList<>();
        Map<String, Set<String>> aligned = new LinkedHashMap<>();
        JsonNode alignment = resource("mxh/changes/classic-alignment.json");
        if (alignment != null) {
            for (JsonNode also : alignment.path("releases").path(from).path("alsoCarries")) {
                Set<String> areas = new HashSet<>();
                for (JsonNode a : also.path("areas")) {
                    areas.add(a.asText());
                }
                aligned.put(also.path("release").asText(), areas);
            }
        }
        if (doc != null) {
            MaxVersion floor = MaxVersion.parse(best);
            Iterator<String> it = doc.path("releases").fieldNames();
            while (it.hasNext()) {
                String rel = it.next();
                MaxVersion rv;
                try {
                    rv = MaxVersion.parse(rel);
                } catch (RuntimeException e) {
                    continue;
                }
                // Releases strictly above the floor pack and at or below the target apply in full;
                // a release outside that range applies only to attributes tagged with an area that
                // the target carries for it.
                boolean between = rv.compareTo(floor) > 0 && rv.compareTo(want) <= 0;
                Set<String> onlyAreas = aligned.get(rel);
                if (!between && onlyAreas == null) {
                    continue;
                }
                // A release that is both in range and carried is treated as in range, so its area
                // filter is ignored.
                releases.add(between ? rel : rel + " (core, carried by the " + from + " fix pack)");
                JsonNode objects = doc.path("releases").path(rel);
                Iterator<String> oi = objects.fieldNames();
                while (oi.hasNext()) {
                    String obj = oi.next();
                    Iterator<String> ai = objects.path(obj).fieldNames();
                    while (ai.hasNext()) {
                        String attr = ai.next();
                        if (!between) {
                            boolean inArea = false;
                            for (JsonNode a : objects.path(obj).path(attr).path("areas")) {
                                inArea |= onlyAreas.contains(a.asText());
                            }
                            if (!inArea) {
                                continue;
                            }
                        }
                        boolean adds = false;
                        boolean drops = false;
                        for (JsonNode op : objects.path(obj).path(attr).path("ops")) {
                            adds |= "add".equals(op.asText());
                            drops |= "drop".equals(op.asText());
                        }
                        // An attribute with both add and drop operations counts as added. A drop
                        // only removes a column the floor pack already knows, and only such
                        // removals are counted.
                        if (drops && !adds) {
                            ObjectMeta o = m.get(obj);
                            if (o != null && o.knows(attr)) {
                                o.attributes().remove(attr);
                                dropped++;
                            }
                            continue;
                        }
                        if (!adds) {
                            continue;
                        }
                        ObjectMeta o = m.get(obj);
                        if (o == null) {
                            // An object first created by an upgrade script is tagged with the
                            // target version and holds only loose attributes.
                            o = new ObjectMeta(obj, "mbo", obj, null, true, 0, false, from,
                                    List.of("added by IBM's " + rel + " upgrade scripts"), Map.of());
                            m.put(obj, o);
                            objectsAdded++;
                        }
                        if (!o.knows(attr)) {
                            o.attributes().put(attr, AttrMeta.loose(attr));
                            added++;
                        }
                    }
                }
            }
        }
        note[0] = "mxh ships no " + from
                + " dictionary, so \"IBM's own column or yours\" was decided against the shipped " + best
                + " dictionary plus every column IBM's " + String.join(" and ", releases) + " upgrade scripts add ("
                + added + " column(s)" + (objectsAdded > 0 ? ", " + objectsAdded + " object(s)" : "") + ") less the "
                + dropped + " they drop. A column any IBM script names, at any release, is IBM's; a column a fresh "
                + from
                + " install carries that no script names would read here as your own; IBM's scripts are exact about what they add, so that case is rare, and a finding it produces says `local-extension` rather than claiming a release removal.";
        return m;
    }

    /** The shipped metadata pack for {@code version}, empty if none is on the class path. */
    private static Map<String, ObjectMeta> readPack(String version) {
        // TreeMap keeps objects sorted by name; an object whose file is absent or fails to read is
        // left out.
        Map<String, ObjectMeta> m = new TreeMap<>();
        JsonNode index = resource("mxh/metadata/" + version + "/index.json");
        if (index == null) {
            return m;
        }
        for (JsonNode n : index.path("objects")) {
            String obj = n.asText();
            try (InputStream in = cl().getResourceAsStream("mxh/metadata/" + version + "/" + obj + ".json")) {
                if (in != null) {
                    m.put(obj, MetadataIO.read(in));
                }
            } catch (Exception e) {}
        }
        return m;
    }

    /** The customer's dictionary: a CSV data-dictionary dump is imported into an overlay first, else the
     *  directory is read as an export. */
    private static Map<String, ObjectMeta> readDictionary(Path dir, Path root) {
        if (!Files.isDirectory(dir)) {
            throw new HarnessException("not a directory: " + dir);
        }
        // A maxobject.csv in the directory decides the route: the import writes an overlay under
        // dir/.mxh-dd, which is then read by the same export rules.
        if (Files.isRegularFile(dir.resolve("maxobject.csv"))) {
            Path overlay = dir.resolve(".mxh-dd");
            DataDictionaryImporter.Result r = DataDictionaryImporter.run(dir, "customer", overlay, Set.of());
            System.out.printf("  imported %d object(s), %d attribute(s), %d relationship(s), %d domain(s) from %s%n",
                    r.objects(), r.attributes(), r.relationships(), r.domains(), cite(dir, root));
            return readExport(overlay);
        }
        return readExport(dir);
    }

    /** Reads an export directory: either an {@code index.json} with one file per object, or
     *  {@code maxobject.json} + {@code maxattribute.json} row dumps. */
    private static Map<String, ObjectMeta> readExport(Path dir) {
        Map<String, ObjectMeta> m = new TreeMap<>();
        if (Files.isRegularFile(dir.resolve("index.json"))) {
            try {
                JsonNode index = Json.MAPPER.readTree(dir.resolve("index.json").toFile());
                for (JsonNode n : index.path("objects")) {
                    Path f = dir.resolve(n.asText() + ".json");
                    if (Files.isRegularFile(f)) {
                        try (InputStream in = Files.newInputStream(f)) {
                            m.put(n.asText(), MetadataIO.read(in));
                        }
                    }
                }
                return m;
            } catch (Exception e) {
                throw new HarnessException("read export " + dir, e);
            }
        }
        Path objects = first(dir, "maxobject.json", "MAXOBJECT.json");
        Path attrs = first(dir, "maxattribute.json", "MAXATTRIBUTE.json");
        if (objects != null && attrs != null) {
            try {
                Map<String, List<JsonNode>> byObj = new TreeMap<>();
                for (JsonNode a : Json.MAPPER.readTree(attrs.toFile())) {
                    // Attribute rows with a blank object or attribute name are dropped; object
                    // names are trimmed and upper-cased so they match the object rows.
                    String on = a.path("objectname").asText("").trim().toUpperCase();
                    if (!on.isEmpty() && !a.path("attributename").asText("").isBlank()) {
                        byObj.computeIfAbsent(on, k -> new ArrayList<>()).add(a);
                    }
                }
                for (JsonNode objRow : Json.MAPPER.readTree(objects.toFile())) {
                    String name = objRow.path("objectname").asText("").trim().toUpperCase();
                    if (name.isEmpty()) {
                        continue;
                    }
                    List<JsonNode> rows = byObj.get(name);
                    // An object with no attribute rows is left out altogether.
                    if (rows == null) {
                        continue;
                    }
                    Map<String, AttrMeta> am = new LinkedHashMap<>();
                    for (JsonNode a : rows) {
                        String an = a.path("attributename").asText().toUpperCase();
                        am.put(an,
                                new AttrMeta(an, MaxType.parse(a.path("maxtype").asText("ALN")),
                                a.path("length").asInt(0), a.path("scale").asInt(0), truthy(a.path("required")),
                                truthy(a.path("persistent")), a.path("title").asText(null), null,
                                a.path("primarykeycolseq").asInt(0)));
                    }
                    m.put(name,
                            new ObjectMeta(name, "mbo", objRow.path("entityname").asText(null),
                            objRow.path("classname").asText(null), truthy(objRow.path("persistent")), am.size(), true,
                            "customer", List.of("customer export: " + dir), am));
                }
            } catch (Exception e) {
                throw new HarnessException("parse export " + dir, e);
            }
            // Only the row-dump route is checked for usability; the index.json route returns
            // whatever it read.
            requireUsable(m, dir);
            return m;
        }
        throw new HarnessException("export " + dir + " has neither index.json nor maxobject.json + maxattribute.json");
    }

    /** Rejects a parsed export with no objects, or none carrying attributes. */
    private static void requireUsable(Map<String, ObjectMeta> m, Path dir) {
        long withAttributes = m.values().stream().filter(o -> !o.attributes().isEmpty()).count();
        // For example, three objects with no attributes between them are rejected, and the message
        // says "(3 object(s), none with attributes)".
        if (!m.isEmpty() && withAttributes != 0L) {
            return;
        }
        throw new HarnessException("the export at " + dir + " parsed but carries no usable objects"
                + (m.isEmpty() ? "" : " (" + m.size() + " object(s), none with attributes)")
                + ". That is an empty dictionary, not a small one. Check the column names: a CSV whose headers do not match, or an oslc.select naming a column the object structure does not expose, both produce rows that are present and blank.");
    }

    private static boolean truthy(JsonNode n) {
        String s = n.asText("");
        // Only "1", or "true" and "Y" in any case, are true; a missing or any other value is
        // false.
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y");
    }

    /** The first of {@code names} that is a regular file in {@code dir}, or {@code null}. */
    private static Path first(Path dir, String... names) {
        for (String n : names) {
            if (Files.isRegularFile(dir.resolve(n))) {
                return dir.resolve(n);
            }
        }
        return null;
    }

    /** The releases whose metadata pack is on the class path. */
    static List<String> shippedVersions() {
        List<String> v = new ArrayList<>();
        for (String c : Releases.SHIPPED) {
            // Keeps the order of Releases.SHIPPED and drops releases whose pack is not on the
            // class path.
            if (cl().getResource("mxh/metadata/" + c + "/index.json") != null) {
                v.add(c);
            }
        }
        return v;
    }

    private static ClassLoader cl() {
        // Resource lookups depend on the calling thread's context class loader.
        return Thread.currentThread().getContextClassLoader();
    }

    /** Parsed class-path JSON resources, cached including misses. */
    private static final Map<String, Optional<JsonNode>> RESOURCES = new ConcurrentHashMap<>();

    static JsonNode resource(String path) {
        // computeIfAbsent also caches misses and parse failures as empty, so a resource is looked
        // up once per path for the life of the class, with whichever context class loader made the
        // first call.
        return RESOURCES.computeIfAbsent(path, p -> {
            try {
                try (InputStream in = cl().getResourceAsStream(p)) {
                    return Optional.ofNullable(in == null ? null : Json.MAPPER.readTree(in));
                }
            } catch (Exception e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static JsonNode schema() {
        JsonNode n = resource("mxh/schema/assessment.schema.json");
        if (n == null) {
            throw new HarnessException("missing resource mxh/schema/assessment.schema.json \u2014 the assessment schema is part of the jar, and writing an assessment nothing can validate is not a fallback worth having");
        }
        return n;
    }

    /** A pack's identity: its signature, else a hash of its canonical file list, else empty. */
    static String packIdentity(JsonNode packJson) {
        // A blank signature counts as absent; with neither a signature nor a file list, the
        // identity is the empty string.
        String sig = packJson.path("signature").asText("");
        if (!sig.isBlank()) {
            return sig;
        }
        JsonNode files = packJson.path("files");
        return files.isMissingNode() ? "" : "files:" + Json.sha256(Json.canonical(files));
    }
}
