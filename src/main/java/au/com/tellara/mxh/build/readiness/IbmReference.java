package au.com.tellara.mxh.build.readiness;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * What IBM ships, read from the metadata snapshots themselves rather than remembered.
 *
 * Built over a release set; only the releases given are examined, and {@code target}
 * names the release being landed on.
 */
public final class IbmReference {

    /** Class-name roots that are never a customer's own code. */
    public static final List<String> IBM_CLASS_ROOTS = List.of(
        "psdi.", "com.ibm.tivoli.", "com.ibm.ism.", "com.ibm.iot.", "com.ibm.cloudsmart.");

    /* kind → entity → releases it appears in, and the copy from the last of them */
    private final Map<String, Map<String, List<String>>> seen = new LinkedHashMap<>();
    private final Map<String, Map<String, JsonNode>>     latest = new LinkedHashMap<>();
    private final List<String> releases;
    private final String target;
    private final Function<String, JsonNode> resource;

    public IbmReference(List<String> releases, String target,
                        Function<String, JsonNode> resource) {
        // List order matters: the later entries win in lastSeen and row. Releases are not compared
        // by version.
        this.releases = List.copyOf(releases);
        this.target   = target;
        this.resource = resource;
        for (String r : releases) {
            JsonNode cfg = resource.apply("mxh/metadata/" + r + "/config.json");
            // A release without config.json adds no names, but present and loadFields still probe
            // its per-object files.
            if (cfg == null) continue;
            Iterator<Map.Entry<String, JsonNode>> k = cfg.path("kinds").fields();
            while (k.hasNext()) {
                var kind = k.next();
                var names = seen.computeIfAbsent(kind.getKey(), x -> new LinkedHashMap<>());
                var rows  = latest.computeIfAbsent(kind.getKey(), x -> new LinkedHashMap<>());
                Iterator<Map.Entry<String, JsonNode>> e = kind.getValue().path("entities").fields();
                while (e.hasNext()) {
                    var ent = e.next();
                    // Names are stored in upper case under Locale.ROOT, and every lookup
                    // upper-cases the same way.
                    String key = ent.getKey().toUpperCase(Locale.ROOT);
                    names.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
                    rows.put(key, ent.getValue());               // later releases in the list overwrite earlier ones
                }
            }
        }
    }
    public String target() { return target; }

    public List<String> releases() { return releases; }

    /* ---------- does IBM ship it, and in what ---------- */

    public boolean ibm(String kind, String name)        { return !releasesOf(kind, name).isEmpty(); }
    /**
     * This is false for every name when the target is not among the given releases.
     */
    public boolean atTarget(String kind, String name)   { return releasesOf(kind, name).contains(target); }
    /**
     * Removed means shipped on some listed release but not on the target.
     */
    public boolean removed(String kind, String name)    { return ibm(kind, name) && !atTarget(kind, name); }
    public String  lastSeen(String kind, String name)   {
        List<String> r = releasesOf(kind, name);
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    /** IBM's own copy of the row, from the last listed release that carries it. */
    public JsonNode row(String kind, String name) {
        // A MissingNode is returned rather than null, so callers can chain path() without null
        // checks.
        JsonNode n = latest.getOrDefault(kind, Map.of()).get(name.toUpperCase(Locale.ROOT));
        return n == null ? MissingNode.getInstance() : n;
    }

    public List<String> releasesOf(String kind, String name) {
        if (name == null) return List.of();
        return seen.getOrDefault(kind, Map.of()).getOrDefault(name.toUpperCase(Locale.ROOT), List.of());
    }

    /** Every report file IBM ships, taken from the part of each report name after '|'. */
    public Set<String> reportFiles() {
        Set<String> out = new TreeSet<>();
        // A name with no '|' is kept whole. For example, "WO|wotrack.rptdesign" gives
        // "wotrack.rptdesign".
        for (String k : names("report")) out.add(k.substring(k.indexOf('|') + 1));
        return out;
    }

    /* ---------- the object, and the object with context ---------- */

    /** Whether IBM ships this object at all, on any release. */
    public boolean ibmObject(String object) {
        String o = object.toUpperCase(Locale.ROOT);
        // The answer is cached per object. An object file with no attributes still counts as
        // shipped.
        return objectSeen.computeIfAbsent(o, x -> {
            loadFields(x);
            return !fieldsSeen.get(x).isEmpty() || present(x);
        });
    }

    /** Whether IBM's copy of {@code object} carries this field, on any release. */
    public boolean ibmField(String object, String attribute) {
        String o = object.toUpperCase(Locale.ROOT);
        loadFields(o);
        return fieldsSeen.get(o).contains(attribute.toUpperCase(Locale.ROOT));
    }

    private final Map<String, Boolean>      objectSeen  = new HashMap<>();
    private final Map<String, Set<String>>  fieldsSeen  = new HashMap<>();

    private boolean present(String o) {
        for (String r : releases)
            if (resource.apply("mxh/metadata/" + r + "/" + o + ".json") != null) return true;
        return false;
    }

    private void loadFields(String o) {
        // This builds the union of attribute names across all releases, read once per object and
        // then cached.
        fieldsSeen.computeIfAbsent(o, x -> {
            Set<String> f = new HashSet<>();
            for (String r : releases) {
                JsonNode n = resource.apply("mxh/metadata/" + r + "/" + x + ".json");
                if (n == null) continue;
                n.path("attributes").fieldNames().forEachRemaining(a -> f.add(a.toUpperCase(Locale.ROOT)));
            }
            return f;
        });
    }

    /** Every name IBM ships in a kind. */
    public Set<String> names(String kind) { return seen.getOrDefault(kind, Map.of()).keySet(); }

    /** Whether a referenced class is IBM's or the JDK's, judged by its name. */
    public static boolean ibmClass(String cls) {
        if (cls == null || cls.isBlank()) return true;           // no class, nothing to flag
        String c = cls.trim();
        // JDK classes count as not the customer's own, so they are never flagged.
        if (c.startsWith("java.") || c.startsWith("javax.")) return true;
        // Each root ends in a dot, so a name like "psdix.Foo" does not match "psdi.".
        for (String root : IBM_CLASS_ROOTS) if (c.startsWith(root)) return true;
        return false;
    }

    /** Whether {@code s} is shaped like a Java class reference (com.mycompany.Foo). */
    public static boolean looksLikeClass(String s) {
        // At least three dotted parts with a lower-case first part are required.
        // "com.mycompany.Foo" matches, while "com.Foo" and "Com.mycompany.Foo" do not.
        return s != null && s.trim().matches("[a-z][a-z0-9_]*(\\.[a-zA-Z_][A-Za-z0-9_]*){2,}");
    }
}
