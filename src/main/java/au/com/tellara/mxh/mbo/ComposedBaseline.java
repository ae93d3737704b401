package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.MaxType;
import au.com.tellara.mxh.model.MetadataRegistry;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Composes the footprints of several solutions into one baseline overlay.
 * A column owned by more than one footprint is AGREED when every stated
 * definition matches and UNDETERMINED otherwise; an undetermined column is
 * never silently resolved to one side.
 */
public final class ComposedBaseline {

    /** The provenance reason recorded on an object whose class cannot be determined. */
    public static final String CLASS_UNKNOWN = "class-unknown: more than one add-on in this stack extends "
            + "this object and no solution .dbc declares a classname on a base object — take it from MAXOBJECT.CLASSNAME";

    public enum Resolution { SOLE, AGREED, UNDETERMINED }

    /** One distinct footprint; solutions with an identical footprint are listed as aliases. */
    public record Footprint(String name, List<String> alsoKnownAs) {
        public boolean shared() { return !alsoKnownAs.isEmpty(); }
    }

    /**
     * One (object, attribute) column of the composed baseline.
     *
     * {@code statedBy} holds the rendered definitions of the owners that state
     * the column; {@code citedBy} holds the source each owner cites for it.
     */
    public record Column(String object, String attribute, List<String> owners,
                         Resolution resolution,
                         /** owner → rendered definition. */
                         Map<String, String> statedBy,
                         /** owner → cited source. */
                         Map<String, String> citedBy,
                         /** The resolved definition; a loose one when UNDETERMINED. */
                         AttrMeta resolved, String domain) {
        public String key() { return object + "." + attribute; }

        /** One line per stating owner, in stack order. */
        public List<String> statements() {
            var out = new java.util.ArrayList<String>();
            statedBy.forEach((k, v) -> out.add(k + " says " + v));
            return out;
        }

        /** One line per citing owner. */
        public List<String> citations() {
            var out = new java.util.ArrayList<String>();
            citedBy.forEach((k, v) -> out.add(k + " · " + v));
            return out;
        }
    }

    public record ContestedObject(String object, List<String> owners) {}

    private final List<Footprint> footprints;
    private final List<String> requested;
    private final List<String> unknown;
    private final Map<String, Column> columns;
    private final List<ContestedObject> contestedObjects;
    /** Objects extended by more than one footprint. */
    private final Set<String> multiFootprintObjects;

    private ComposedBaseline(List<Footprint> footprints, List<String> requested,
            List<String> unknown, Map<String, Column> columns,
            List<ContestedObject> contestedObjects, Set<String> multiFootprintObjects) {
        this.footprints = List.copyOf(footprints);
        this.requested = List.copyOf(requested);
        this.unknown = List.copyOf(unknown);
        this.columns = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(columns));
        this.contestedObjects = List.copyOf(contestedObjects);
        this.multiFootprintObjects = Set.copyOf(multiFootprintObjects);
    }

    /** The bundled solutions document, or null when it is absent. */
    public static JsonNode resource() {
        var path = "mxh/changes/solutions.json";
        try (InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream(path)) {
            return in == null ? null : Json.MAPPER.readTree(in);
        } catch (Exception e) {
            throw new HarnessException(path, e);
        }
    }

    /**
     * Composes the named solutions from the document. Names are trimmed,
     * lower-cased and de-duplicated; names the document lacks are reported
     * by {@link #unknown}.
     */
    public static ComposedBaseline compose(JsonNode doc, List<String> names) {
        var req = new java.util.ArrayList<String>();
        for (var n : names) {
            // Null and blank names are dropped, and case is folded, so " Foo" and "foo" count as
            // one requested solution.
            var k = n == null ? "" : n.trim().toLowerCase();
            if (!k.isEmpty() && !req.contains(k)) req.add(k);
        }
        // With no document, every requested name is reported unknown and the baseline has no
        // footprints or columns.
        if (doc == null) {
            return new ComposedBaseline(List.of(), req, req, Map.of(), List.of(), Set.of());
        }
        var unknown = new java.util.ArrayList<String>();
        // Insertion order keeps request order, so the first name asking for a footprint becomes
        // its name and later ones become its aliases.
        var byDigest = new java.util.LinkedHashMap<String, List<String>>();
        for (var name : req) {
            var sol = doc.path("solutions").path(name);
            if (sol.isMissingNode()) { unknown.add(name); continue; }
            byDigest.computeIfAbsent(footprintDigest(sol), k -> new java.util.ArrayList<>()).add(name);
        }
        var footprints = new java.util.ArrayList<Footprint>();
        for (var group : byDigest.values())
            footprints.add(new Footprint(group.get(0), List.copyOf(group.subList(1, group.size()))));

        // Sorted maps make columns and contested objects iterate by key; the inner maps keep
        // footprint (stack) order.
        var owners = new java.util.TreeMap<String, List<String>>();
        var stated = new java.util.TreeMap<String, Map<String, String>>();
        var statedRow = new java.util.TreeMap<String, Map<String, JsonNode>>();
        var cited = new java.util.TreeMap<String, Map<String, String>>();
        var anyRow = new java.util.TreeMap<String, JsonNode>();
        var objectOwners = new java.util.TreeMap<String, List<String>>();
        for (var fp : footprints) {
            var sol = doc.path("solutions").path(fp.name());
            for (var it = sol.path("attributes").fieldNames(); it.hasNext();) {
                var obj = it.next();
                objectOwners.computeIfAbsent(obj, k -> new java.util.ArrayList<>()).add(fp.name());
                var adds = sol.path("attributes").path(obj);
                for (var ai = adds.fieldNames(); ai.hasNext();) {
                    var an = ai.next();
                    var key = obj + "." + an;
                    var def = adds.path(an);
                    owners.computeIfAbsent(key, k -> new java.util.ArrayList<>()).add(fp.name());
                    // The first footprint's row is the fallback definition when no owner states
                    // one.
                    anyRow.putIfAbsent(key, def);
                    cited.computeIfAbsent(key, k -> new java.util.LinkedHashMap<>())
                            .put(fp.name(), def.path("source").asText("(no script recorded)"));
                    if (states(def)) {
                        stated.computeIfAbsent(key, k -> new java.util.LinkedHashMap<>()).put(fp.name(), render(def));
                        statedRow.computeIfAbsent(key, k -> new java.util.LinkedHashMap<>()).put(fp.name(), def);
                    }
                }
            }
        }
        var columns = new java.util.LinkedHashMap<String, Column>();
        owners.forEach((key, own) -> {
            // The key is split at its last dot, so the attribute name is the text after it.
            var dot = key.lastIndexOf('.');
            var obj = key.substring(0, dot);
            var attrName = key.substring(dot + 1);
            var st = stated.getOrDefault(key, Map.of());
            // Definitions are compared without their cited source.
            var distinct = new java.util.LinkedHashSet<String>(statedRow.getOrDefault(key, Map.of()).values()
                    .stream().map(ComposedBaseline::definition).toList());
            // One owner is SOLE whatever it states. With several owners, zero or one distinct
            // stated definition is AGREED, so owners that all state nothing still agree.
            var r = own.size() == 1 ? Resolution.SOLE
                    : distinct.size() > 1 ? Resolution.UNDETERMINED : Resolution.AGREED;
            // An UNDETERMINED column gets no row, so it resolves to a loose attribute with a null
            // domain rather than either side's definition.
            var row = r == Resolution.UNDETERMINED ? null
                    : statedRow.getOrDefault(key, Map.of()).values().stream().findFirst()
                            .orElse(anyRow.get(key));
            var resolved = row == null ? AttrMeta.loose(attrName) : attr(attrName, row);
            var domain = row == null ? null : row.path("domain").asText(null);
            columns.put(key, new Column(obj, attrName, List.copyOf(own), r,
                    Map.copyOf(st), Map.copyOf(cited.getOrDefault(key, Map.of())), resolved, domain));
        });
        // Objects declared by more than one footprint.
        var contested = new java.util.ArrayList<ContestedObject>();
        var creators = new java.util.TreeMap<String, java.util.List<String>>();
        for (var fp : footprints)
            for (var n : doc.path("solutions").path(fp.name()).path("objects"))
                creators.computeIfAbsent(n.asText().toUpperCase(), k -> new java.util.ArrayList<>()).add(fp.name());
        creators.forEach((obj, who) -> {
            if (who.size() > 1) contested.add(new ContestedObject(obj, who));
        });
        // Objects extended by more than one footprint.
        var multi = new java.util.TreeSet<String>();
        objectOwners.forEach((obj, who) -> { if (who.size() > 1) multi.add(obj); });
        return new ComposedBaseline(footprints, req, unknown, columns, contested, multi);
    }

    /** A row states a definition unless it carries {@code stated: false};
     *  rows without the flag are read as stating one. */
    private static boolean states(JsonNode def) {
        // Only a "stated" value that reads as false turns stating off; a missing flag counts as
        // stating.
        return !def.has("stated") || def.path("stated").asBoolean(true);
    }

    /**
     * The rendered definition without its source, so owners that differ only
     * in the script they cite still agree.
     */
    private static String definition(JsonNode def) {
        var r = render(def);
        // For example, "ALN(20) required · add.dbc" becomes "ALN(20) required".
        var dot = r.indexOf(" · ");
        return dot < 0 ? r : r.substring(0, dot);
    }

    private static String render(JsonNode def) {
        // Examples: type DECIMAL, length 10, scale 2, required renders "DECIMAL(10,2) required". A
        // scale without a positive length is not shown, and an absent type renders as ALN.
        var b = new StringBuilder(def.path("type").asText("ALN"));
        int len = def.path("length").asInt(0), scale = def.path("scale").asInt(0);
        if (len > 0) b.append('(').append(len).append(scale > 0 ? "," + scale : "").append(')');
        if (def.path("required").asBoolean(false)) b.append(" required");
        if (!def.path("persistent").asBoolean(true)) b.append(" non-persistent");
        var domain = def.path("domain").asText(null);
        if (domain != null && !domain.isBlank()) b.append(" domain ").append(domain);
        var source = def.path("source").asText(null);
        if (source != null && !source.isBlank()) b.append(" · ").append(source);
        return b.toString();
    }

    private static AttrMeta attr(String name, JsonNode def) {
        // Defaults match render(): ALN, zero length and scale, optional, persistent.
        return new AttrMeta(name, MaxType.parse(def.path("type").asText("ALN")),
                def.path("length").asInt(0), def.path("scale").asInt(0),
                def.path("required").asBoolean(false), def.path("persistent").asBoolean(true),
                null, null, 0);
    }

    /** Digest of a solution's footprint (objects and attributes only), so
     *  solutions with the same footprint collapse into one. */
    private static String footprintDigest(JsonNode sol) {
        var obj = Json.MAPPER.createObjectNode();
        // Objects are sorted so listing order does not split a footprint. Attributes go in whole,
        // including each "source", so solutions citing different scripts stay distinct footprints.
        var objs = obj.putArray("objects"); new java.util.TreeSet<>(Json.stringList(sol.path("objects"))).forEach(objs::add);
        obj.set("attributes", sol.path("attributes"));
        return Json.canonical(obj);
    }

    public List<Footprint> footprints() { return footprints; }
    public List<String> names() { return footprints.stream().map(Footprint::name).toList(); }
    public List<String> requested() { return requested; }
    public List<String> unknown() { return unknown; }
    /**
     * Aliases do not count, so two solutions with an identical footprint are not a composition.
     */
    public boolean composed() { return footprints.size() > 1; }

    public java.util.Collection<Column> columns() { return columns.values(); }
    public List<Column> undetermined() {
        return columns.values().stream().filter(c -> c.resolution() == Resolution.UNDETERMINED).toList();
    }
    public List<Column> agreed() {
        return columns.values().stream().filter(c -> c.resolution() == Resolution.AGREED).toList();
    }
    public List<ContestedObject> contestedObjects() { return contestedObjects; }

    /** The objects extended by more than one footprint that are also in the
     *  given dictionary. Empty unless the composition spans more than one
     *  footprint. */
    public Set<String> classUnknown(Map<String, ObjectMeta> dict) {
        // A single footprint cannot contest a class, so nothing is class-unknown.
        if (!composed()) return Set.of();
        var out = new java.util.TreeSet<String>();
        for (var obj : multiFootprintObjects) if (dict.containsKey(obj)) out.add(obj);
        return out;
    }

    /**
     * Overlays the composed columns onto a dictionary, adding each column its
     * object lacks, and marks objects extended by more than one footprint as
     * class-unknown. Returns the number of columns added.
     */
    public int applyTo(Map<String, ObjectMeta> dict) {
        var classUnknown = classUnknown(dict);
        int added = 0;
        var pending = new java.util.LinkedHashMap<String, Map<String, AttrMeta>>();
        var provenance = new java.util.LinkedHashMap<String, List<String>>();
        var gained = new java.util.TreeSet<String>();
        for (var c : columns.values()) {
            var m = dict.get(c.object());
            // Columns for objects absent from the dictionary are skipped; no object is created.
            if (m == null) continue;
            var merged = pending.computeIfAbsent(c.object(), k -> new java.util.LinkedHashMap<>(m.attributes()));
            // An attribute the object already has is never overwritten; the dictionary's
            // definition wins.
            if (merged.containsKey(c.attribute())) continue;
            merged.put(c.attribute(), c.resolved());
            gained.add(c.object());
            added++;
            // Owner tags are added once each, and only for objects that gained a column.
            var prov = provenance.computeIfAbsent(c.object(), k -> new java.util.ArrayList<>(m.provenance()));
            for (var owner : c.owners()) { var tag = "solution:" + owner; if (!prov.contains(tag)) prov.add(tag); }
        }
        // A class-unknown object is rewritten even when none of its columns was added.
        for (var obj : classUnknown) if (dict.containsKey(obj))
            pending.computeIfAbsent(obj, k -> new java.util.LinkedHashMap<>(dict.get(obj).attributes()));
        for (var e : pending.entrySet()) {
            var m = dict.get(e.getKey());
            var merged = e.getValue();
            // A class-unknown object that gained nothing starts from its own provenance.
            var prov = provenance.getOrDefault(e.getKey(), new java.util.ArrayList<>(m.provenance()));
            boolean unknownClass = classUnknown.contains(e.getKey());
            // Record why the class was dropped.
            if (unknownClass && m.className() != null
                    && !prov.contains(CLASS_UNKNOWN))
                prov.add(CLASS_UNKNOWN);
            // Entries are replaced while iterating pending, not dict. The declared count changes
            // only when a column was added.
            dict.put(e.getKey(), new ObjectMeta(m.name(), m.kind(), m.entity(),
                    unknownClass ? null : m.className(), m.persistent(),
                    gained.contains(e.getKey()) ? merged.size() : m.declaredAttrCount(),
                    m.complete(), m.version(), prov, merged));
        }
        return added;
    }

    /**
     * Overlays the composed columns onto a registry, adding each column its
     * object lacks and binding the domain of every column that is not
     * UNDETERMINED. Objects extended by more than one footprint are marked
     * class-unknown. Returns the number of columns added.
     */
    public int applyTo(MetadataRegistry reg) {
        int added = 0;
        var pending = new java.util.LinkedHashMap<String, Map<String, AttrMeta>>();
        var provenance = new java.util.LinkedHashMap<String, List<String>>();
        var gained = new java.util.TreeSet<String>();
        for (var c : columns.values()) {
            var existing = reg.object(c.object());
            if (existing.isEmpty()) continue;
            var m = existing.get();
            var merged = pending.computeIfAbsent(c.object(), k -> new java.util.LinkedHashMap<>(m.attributes()));
            if (merged.containsKey(c.attribute())) continue;
            merged.put(c.attribute(), c.resolved());
            gained.add(c.object());
            added++;
            // Only newly added columns get a binding; UNDETERMINED ones never do.
            if (c.resolution() != Resolution.UNDETERMINED
                    && c.domain() != null && !c.domain().isBlank())
                reg.bind(c.object(), c.attribute(), c.domain());
            var prov = provenance.computeIfAbsent(c.object(), k -> new java.util.ArrayList<>(m.provenance()));
            for (var owner : c.owners()) { var tag = "solution:" + owner; if (!prov.contains(tag)) prov.add(tag); }
        }
        // Rewrite every object extended by more than one footprint so its class can be marked unknown.
        if (composed())
            for (var obj : multiFootprintObjects)
                if (reg.object(obj).isPresent())
                    pending.computeIfAbsent(obj, k -> new java.util.LinkedHashMap<>(reg.object(obj).orElseThrow().attributes()));
        for (var e : pending.entrySet()) {
            // Pending only holds objects the registry returned, so this lookup finds one.
            var m = reg.object(e.getKey()).orElseThrow();
            var prov = provenance.getOrDefault(e.getKey(), new java.util.ArrayList<>(m.provenance()));
            // This is the same rule as classUnknown, checked against the registry rather than a
            // dictionary.
            boolean unknownClass = composed() && multiFootprintObjects.contains(e.getKey());
            if (unknownClass && m.className() != null
                    && !prov.contains(CLASS_UNKNOWN))
                prov.add(CLASS_UNKNOWN);
            reg.put(new ObjectMeta(m.name(), m.kind(), m.entity(),
                    unknownClass ? null : m.className(), m.persistent(),
                    gained.contains(e.getKey()) ? e.getValue().size() : m.declaredAttrCount(),
                    m.complete(), m.version(), prov, e.getValue()));
        }
        return added;
    }
}
