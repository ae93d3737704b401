package au.com.tellara.mxh.model;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The full set of object facts for one version, keyed by uppercased name.
 *
 * <p>Holds attributes (and so declared types and lengths), relationships (and so
 * join keys), fixed-domain values and the bindings between attributes and domains.</p>
 */
public final class MetadataRegistry {

    private final String version;
    /**
     * TreeMaps keyed by uppercased names give case-insensitive lookups and iteration in name
     * order.
     */
    private final Map<String, ObjectMeta> objects = new TreeMap<>();
    private final Map<String, Map<String, RelMeta>> rels = new TreeMap<>();
    // Domain metadata.
    private final Map<String, DomainMeta> domains = new TreeMap<>();
    private final Map<String, String> bindings = new TreeMap<>(); // "OBJECT.ATTR" -> DOMAIN id

    public MetadataRegistry(String version) { this.version = version; }

    public String version() { return version; }

    public void put(ObjectMeta m) {
        // A second object with the same name in any case replaces the first.
        objects.put(m.name().toUpperCase(), m);
    }

    public Optional<ObjectMeta> object(String name) {
        return Optional.ofNullable(objects.get(name.toUpperCase()));
    }

    public Collection<ObjectMeta> objects() {
        return Collections.unmodifiableCollection(objects.values());
    }

    public void putRel(RelMeta r) {
        // Nested by parent, then by relationship name, both uppercased.
        rels.computeIfAbsent(r.parent().toUpperCase(), k -> new TreeMap<>())
                .put(r.name().toUpperCase(), r);
    }

    public Optional<RelMeta> rel(String parent, String name) {
        // An unknown parent yields empty rather than failing.
        return Optional.ofNullable(rels.getOrDefault(parent.toUpperCase(), Map.of())
                .get(name.toUpperCase()));
    }

    public void putDomain(DomainMeta d) {
        // Keyed by the domain's own name, so domain(id) expects that name.
        domains.put(d.name().toUpperCase(), d);
    }

    public Optional<DomainMeta> domain(String id) {
        return Optional.ofNullable(domains.get(id.toUpperCase()));
    }

    public Collection<DomainMeta> domains() {
        return Collections.unmodifiableCollection(domains.values());
    }

    /** Record that {@code object.attr} is bound to {@code domainId}. */
    public void bind(String object, String attr, String domainId) {
        // Example: ("workorder", "status", d) stores the key "WORKORDER.STATUS". Binding again
        // replaces the earlier domain.
        bindings.put(object.toUpperCase() + "." + attr.toUpperCase(),
                domainId.toUpperCase());
    }

    /** The domain an attribute is bound to, if any. */
    public Optional<String> domainOf(String object, String attr) {
        return Optional.ofNullable(
                bindings.get(object.toUpperCase() + "." + attr.toUpperCase()));
    }

    public Map<String, String> bindings() {
        return Collections.unmodifiableMap(bindings);
    }

    public Collection<RelMeta> relsOf(String parent) {
        // Returned in relationship-name order; empty for an unknown parent.
        return rels.getOrDefault(parent.toUpperCase(), Map.of()).values();
    }
}
