package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.RelMeta;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Which {@code (parent, name)} relationship reaches which child, read from MAXRELATIONSHIP-shaped
 * rows.
 *
 * <p><strong>Tiers</strong>, carried separately: the customer's own extract, when one is supplied,
 * and the relationship graph shipped for the target version. A name that leads to more than one
 * child is reported as ambiguous rather than guessed.</p>
 */
public final class RelationshipGraph {

    /** Which tier a hop was found in. */
    public enum Origin { CUSTOMER, SHIPPED }

    /**
     * One hop: the child {@code parent} reaches by {@code name} and the tier it came from, or the
     * reason it did not resolve.
     */
    public record Hop(String parent, String name, String child, Origin origin, String reason) {
        public boolean resolved() { return child != null; }
    }

    /**
     * A relationship walk: the object a parent reaches by following names, or the hop it could not
     * take and why.
     */
    public record Walk(String object, List<String> via, String failedHop, String reason) {
        public Walk { via = via == null ? List.of() : List.copyOf(via); }
        public boolean resolved() { return object != null; }
    }

    /**
     * Follow {@code hops} by name from {@code from}, stopping at the first hop that does not resolve.
     * {@code via} records each {@code PARENT.NAME} key tried, including the failing one.
     */
    public Walk walk(String from, List<String> hops) {
        List<String> via = new ArrayList<>();
        // Stored keys are upper case, so the start object is upper-cased to match them. A null
        // start fails before any hop is tried, and via stays empty.
        String obj = from == null ? null : from.toUpperCase();
        if (obj == null) return new Walk(null, via, null, "no-parent-object");
        // Each name in hops must be non-null, because it is upper-cased to build the key.
        for (String name : hops) {
            String key = obj + "." + name.toUpperCase();
            // The key is recorded before the lookup, so on failure via ends with the hop that
            // failed.
            via.add(key);
            Hop h = hop(obj, name);
            if (!h.resolved()) return new Walk(null, via, key, h.reason());
            // The child is already upper case, since pick upper-cases every child.
            obj = h.child();
        }
        // With no hops, the walk resolves to the start object itself and via is empty.
        return new Walk(obj, via, null, null);
    }

    /**
     * The weakest tier on a walk's path: CUSTOMER only when every hop resolved from the customer's
     * own graph.
     */
    public Origin weakest(List<String> via) {
        // Starts at CUSTOMER, so an empty via reports CUSTOMER.
        Origin weakest = Origin.CUSTOMER;
        for (String key : via) {
            // Splits at the first dot: the part before is the parent, the rest is the relationship
            // name.
            int dot = key.indexOf('.');
            // A key without a dot names no relationship, so it counts as SHIPPED.
            if (dot < 0) { weakest = Origin.SHIPPED; continue; }
            Hop h = hop(key.substring(0, dot), key.substring(dot + 1));
            // An unknown hop has no origin and counts as SHIPPED. An ambiguous hop keeps its
            // tier's origin even though it did not resolve.
            if (h.origin() == null || h.origin() == Origin.SHIPPED) weakest = Origin.SHIPPED;
            // CUSTOMER leaves it as it is.
        }
        return weakest;
    }

    /**
     * Keyed "PARENT.NAME" in upper case. Every row with that key is kept, so duplicates and
     * conflicting children stay visible to pick.
     */
    private final Map<String, List<RelMeta>> customer;
    private final Map<String, List<RelMeta>> shipped;

    /** Where each tier's rows were read from, or {@code null} when that tier holds nothing. */
    private final String customerSource;
    private final String shippedSource;

    /** The {@code source} the shipped graph's first row names, or {@code null}. */
    private final String shippedProvenance;

    private RelationshipGraph(Map<String, List<RelMeta>> customer, String customerSource,
                              Map<String, List<RelMeta>> shipped, String shippedSource,
                              String shippedProvenance) {
        this.customer = customer; this.customerSource = customerSource;
        this.shipped = shipped;   this.shippedSource = shippedSource;
        this.shippedProvenance = shippedProvenance;
    }

    /** A customer extract (optional) alongside the shipped graph for {@code targetVersion}. */
    public static RelationshipGraph of(Path export, String targetVersion) {
        Map<String, List<RelMeta>> cust = new TreeMap<>();
        // Fills cust as a side effect and returns the description of what was read, or null.
        String custSource = customerRows(export, cust);
        Map<String, List<RelMeta>> ship = new TreeMap<>();
        // Element 0 is the tier description and element 1 is the provenance. Either may be null.
        String[] shipSrc = shippedRows(targetVersion, ship);
        return new RelationshipGraph(cust, custSource, ship, shipSrc[0], shipSrc[1]);
    }

    public static RelationshipGraph empty() {
        return new RelationshipGraph(Map.of(), null, Map.of(), null, null);
    }

    /** True when neither tier holds a relationship. */
    public boolean isEmpty() { return customer.isEmpty() && shipped.isEmpty(); }

    /** True when a customer extract was read. */
    public boolean hasCustomerGraph() { return !customer.isEmpty(); }

    /** True when the shipped graph contributed. */
    public boolean hasShippedGraph() { return !shipped.isEmpty(); }

    /** Relationship rows the customer's own supplied extract holds. */
    public int customerRelationships() { return customer.values().stream().mapToInt(List::size).sum(); }

    /** Relationship rows the shipped graph holds — the same rows a SHIPPED hop is resolved from. */
    public int shippedRelationships() { return shipped.values().stream().mapToInt(List::size).sum(); }

    /** Which records the customer tier was read from, e.g. to attribute a CUSTOMER-origin hop. */
    public String customerSource() { return customerSource; }
    /** Which records the shipped tier was read from — the file to cite for a SHIPPED-origin hop. */
    public String shippedSource() { return shippedSource; }

    /** How the shipped extract itself was derived, as its own rows state it. */
    public String shippedProvenance() { return shippedProvenance; }

    /**
     * The child {@code parent} reaches by {@code name}, or why not. The customer tier wins over the
     * shipped one.
     */
    public Hop hop(String parent, String name) {
        if (parent == null || name == null) return new Hop(parent, name, null, null, "no-parent-object");
        String key = parent.toUpperCase() + "." + name.toUpperCase();
        // The customer tier is asked first. An ambiguous customer hop is returned as it is, and
        // the shipped tier is not consulted for that key.
        Hop c = pick(key, customer.get(key), Origin.CUSTOMER);
        if (c != null) return c;
        Hop s = pick(key, shipped.get(key), Origin.SHIPPED);
        if (s != null) return s;
        return new Hop(parent.toUpperCase(), name.toUpperCase(), null, null, "unknown-relationship");
    }

    private Hop pick(String key, List<RelMeta> rows, Origin origin) {
        if (rows == null || rows.isEmpty()) return null;
        String parent = key.substring(0, key.indexOf('.')), name = key.substring(key.indexOf('.') + 1);
        // Children are compared after upper-casing, so two rows naming WORKORDER and workorder
        // give one child, not an ambiguity.
        List<String> children = rows.stream().map(r -> r.child().toUpperCase()).distinct().toList();
        if (children.size() > 1)
            // More than one child for the same key: no child is chosen, the candidates are named.
            return new Hop(parent, name, null, origin, "ambiguous-relationship:" + String.join("/", children));
        // children has at least one entry here, because rows was non-empty.
        return new Hop(parent, name, children.get(0), origin, null);
    }

    /** The resolved relationship as metadata, when there is one to report on. */
    public Optional<RelMeta> rel(String parent, String name) {
        Hop h = hop(parent, name);
        if (!h.resolved()) return Optional.empty();
        // The tier's source description goes into the metadata, so a report can say which records
        // the relationship came from.
        return Optional.of(new RelMeta(h.name(), h.parent(), h.child(), Map.of(), Map.of(), null,
            h.origin() == Origin.CUSTOMER ? customerSource : shippedSource));
    }

    private static String customerRows(Path export, Map<String, List<RelMeta>> into) {
        // A missing or non-directory export leaves the customer tier empty without error.
        if (export == null || !Files.isDirectory(export)) return null;
        // Candidates in order: the file `mxh import-dd` writes, then a plain export in the directory.
        for (Path p : List.of(export.resolve(".mxh-dd").resolve("relationships.json"),
                              export.resolve("relationships.json"),
                              export.resolve("maxrelationship.json"))) {
            if (!Files.isRegularFile(p)) continue;
            int n = read(p, into);
            // A file that yields no rows does not count: the next candidate is tried. The first
            // file with rows wins, and later candidates are never read.
            if (n > 0) {
                // Name what was read, exactly.
                boolean viaDd = p.getFileName().toString().equals("relationships.json")
                        && p.getParent().getFileName().toString().equals(".mxh-dd");
                return viaDd ? "their MAXRELATIONSHIP extract, as imported by `mxh import-dd`"
                             : "their MAXRELATIONSHIP extract at `" + p.getFileName() + "`";
            }
        }
        return null;
    }

    /** The graph mxh ships for this version: its description and the provenance its rows state. */
    private static String[] shippedRows(String version, Map<String, List<RelMeta>> into) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        String path = "mxh/metadata/" + version + "/relationships.json";
        try (InputStream in = cl.getResourceAsStream(path)) {
            // A version with no shipped graph on the classpath leaves the tier empty. Both
            // description and provenance are null.
            if (in == null) return new String[] { null, null };
            JsonNode doc = Json.MAPPER.readTree(in);
            // A shipped file with no usable rows is treated as absent, so no description is
            // claimed for it.
            if (add(doc, into) == 0) return new String[] { null, null };
            // The provenance is whatever the first row says it came from.
            String src = doc.path("relationships").path(0).path("source").asText("");
            return new String[] { "the " + version + " relationship graph mxh ships",
                                  src.isBlank() ? null : src };
        } catch (Exception e) {
            throw new HarnessException("read shipped relationship graph " + path, e);
        }
    }

    private static int read(Path p, Map<String, List<RelMeta>> into) {
        try { return add(Json.MAPPER.readTree(p.toFile()), into); }
        catch (Exception e) { throw new HarnessException("read relationship graph " + p, e); }
    }

    /**
     * Accept either an object carrying {@code relationships} and {@code unsupported} row arrays, or a
     * bare array of rows.
     */
    private static int add(JsonNode doc, Map<String, List<RelMeta>> into) {
        int n = 0;
        // Rows under unsupported are added exactly like relationships. For a bare array, every
        // element is a row.
        if (doc.isArray()) for (JsonNode r : doc) n += put(into, r);
        else for (String field : List.of("relationships", "unsupported"))
            for (JsonNode r : doc.path(field)) n += put(into, r);
        return n;
    }

    private static int put(Map<String, List<RelMeta>> into, JsonNode r) {
        String parent = text(r, "parent"), name = text(r, "name"), child = text(r, "child");
        // A row missing parent, name or child is dropped and not counted.
        if (parent.isEmpty() || name.isEmpty() || child.isEmpty()) return 0;
        into.computeIfAbsent(parent + "." + name, k -> new ArrayList<>())
            .add(new RelMeta(name, parent, child, Map.of(), Map.of(), null, null));
        return 1;
    }

    private static String text(JsonNode r, String field) {
        JsonNode n = r.get(field);
        // The lower-case field is tried first. The upper-case column name is the fallback, for
        // exports that keep the table's spelling.
        if (n == null || n.isNull()) n = r.get(field.toUpperCase());
        return n == null || n.isNull() ? "" : n.asText("").trim().toUpperCase();
    }
}
