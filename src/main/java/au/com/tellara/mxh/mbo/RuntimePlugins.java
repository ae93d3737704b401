/*
 * Builds the shared metadata registry and the platform wiring as a set of harness plugins. The
 * classpath loader reads a snapshot index and each listed object's JSON. It applies per-object
 * attribute deltas from config, loads domains, then applies an optional project overlay of
 * objects, domains, relationships and bindings, and finally emits a durable event with the counts.
 * The relationships and domain-bindings plugins add to the same registry under the name
 * "metadata", and each creates it only when none is registered yet. The remaining plugins register
 * server properties, domain synonyms and option fakes under their own keys.
 */
package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.kernel.EventType;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.Plugin;
import au.com.tellara.mxh.kernel.PluginContext;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.DomainMeta;
import au.com.tellara.mxh.model.MaxType;
import au.com.tellara.mxh.model.MetadataIO;
import au.com.tellara.mxh.model.MetadataRegistry;
import au.com.tellara.mxh.model.ObjectMeta;
import au.com.tellara.mxh.model.RelMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Plugins that bind the harness to the metadata model and the platform
 * wiring. Each registers a typed registry entry; the classpath loader raises
 * the durable {@code metadata/loaded} event.
 *
 * <p>Plugins:
 * <ul>
 *   <li>{@link MetadataClasspath} — load the classpath snapshot + deltas +
 *       project overlay + domains + relationships + bindings; emits
 *       {@code metadata/loaded}</li>
 *   <li>{@link Relationships} / {@link DomainBindings} — extra relationships
 *       and domain bindings from plugin config</li>
 *   <li>{@link MxServer} / {@link DomainsPlugin} / {@link Options}
 *       — platform wiring (props, synonyms, option fakes)</li>
 * </ul>
 */
public final class RuntimePlugins {

    /**
     * Private so the class serves only as a holder for nested plugins and static helpers.
     */
    private RuntimePlugins() {}

    /** Emitted by the metadata loader once the registry is built. */
    public static final EventType<ObjectNode> METADATA_LOADED =
            EventType.durable("metadata/loaded", ObjectNode.class);

    // ── metadata.classpath ────────────────────────────────────────────────

    /** Builds the registry from classpath assets only (snapshot + itemised
     *  deltas + project overlay + domains + relationships + bindings).
     *  Metrics are emitted through the framework event bus (metadata/loaded). */
    public static final class MetadataClasspath implements Plugin {
        @Override public String id() { return "metadata.classpath"; }

        /**
         * Config keys read here are from, root, deltas, domainsFrom and overlayRoot. Snapshot
         * objects are put first and overlay entries last, so the overlay is applied on top of the
         * snapshot.
         */
        @Override public void apply(PluginContext pc, JsonNode c) throws Exception {
            String version = pc.ctx().config().version();
            // The snapshot version to read defaults to the running version, so with no "from" the
            // loader reads <root>/<version>/.
            String from = c.path("from").asText(version);
            // Reuses a registry that an earlier plugin registered, so loads accumulate; only when
            // none exists is one created, stamped with the running version.
            MetadataRegistry reg = pc.ctx().registry(MboKeys.METADATA)
                    .get("metadata").orElse(null);
            if (reg == null) {
                reg = new MetadataRegistry(version);
                pc.register(MboKeys.METADATA, "metadata", reg);
            }
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            // 1. classpath snapshot: <root>/<from>/index.json + <name>.json
            String base = c.path("root").asText("mxh/metadata") + "/" + from + "/";
            JsonNode index;
            try (InputStream in = cl.getResourceAsStream(base + "index.json")) {
                // A missing snapshot index is fatal, whereas a missing overlay index just means
                // there is no overlay.
                if (in == null) throw new HarnessException("metadata index missing: " + base + "index.json");
                index = Json.MAPPER.readTree(in);
            }
            int n = 0;
            // Each entry of index.objects names one object file, and a listed but absent file also
            // fails the whole load.
            for (JsonNode o : index.path("objects")) {
                try (InputStream in = cl.getResourceAsStream(base + o.asText() + ".json")) {
                    if (in == null) throw new HarnessException("metadata missing: " + base + o.asText() + ".json");
                    ObjectMeta m = MetadataIO.read(in);
                    // When the snapshot differs from the running version, each object is restamped
                    // with the running version before it is stored.
                    if (!from.equals(version)) m = m.withVersion(version, null);
                    // 2. itemised build deltas keyed by object name
                    reg.put(applyDeltas(m, c.path("deltas").path(m.name())));
                    // Counts only snapshot objects; this is the "objects" figure in the event.
                    n++;
                }
            }

            // 3. domains from their domainsFrom pin
            String dfrom = c.path("domainsFrom").asText(from);
            // A missing domains.json yields 0 rather than an error.
            int d = loadDomains(cl, c.path("root").asText("mxh/metadata") + "/" + dfrom + "/domains.json", reg, null);

            // 4. project overlay
            int ov = overlay(cl, c.path("overlayRoot").asText("mxh/metadata-project") + "/" + version + "/", reg);
            // Emitted only after snapshot, deltas, domains and overlay are all in the registry, so
            // listeners see the complete registry.
            pc.ctx().events().emit(METADATA_LOADED,
                    Json.MAPPER.createObjectNode()
                            .put("from", from).put("version", version)
                            .put("objects", n).put("domains", d).put("overlayObjects", ov));
        }

        /**
         * Converts every field value under "domains" to a DomainMeta and puts it; the field names
         * themselves are not used. Returns the number put, or 0 when the resource is absent. A
         * non-null tag rebuilds each domain with the tag appended to its provenance and the
         * registry's version; both callers here pass null.
         */
        static int loadDomains(ClassLoader cl, String res, MetadataRegistry reg, String tag)
                throws Exception {
            try (InputStream in = cl.getResourceAsStream(res)) {
                if (in == null) return 0;
                int n = 0;
                Iterator<Map.Entry<String, JsonNode>> it =
                        Json.MAPPER.readTree(in).path("domains").fields();
                while (it.hasNext()) {
                    DomainMeta dm = Json.MAPPER.treeToValue(it.next().getValue(), DomainMeta.class);
                    if (tag != null) {
                        List<String> p = new ArrayList<>(dm.provenance()); p.add(tag);
                        dm = new DomainMeta(dm.name(), dm.type(), dm.values(), dm.synonyms(), reg.version(), p);
                    }
                    reg.putDomain(dm); n++;
                }
                return n;
            }
        }

        /**
         * Returns 0 without reading anything else when the overlay index is absent, so domains,
         * relationships and bindings in that directory are then skipped too. Listed object files
         * that are missing are skipped silently, and only objects actually put are counted.
         */
        static int overlay(ClassLoader cl, String base, MetadataRegistry reg) throws Exception {
            JsonNode idx;
            try (InputStream in = cl.getResourceAsStream(base + "index.json")) {
                if (in == null) return 0;
                idx = Json.MAPPER.readTree(in);
            }
            int n = 0;
            for (JsonNode o : idx.path("objects")) {
                try (InputStream in = cl.getResourceAsStream(base + o.asText() + ".json")) {
                    if (in != null) { reg.put(MetadataIO.read(in)); n++; }
                }
            }
            // The overlay's domain count is discarded and does not appear in the event.
            loadDomains(cl, base + "domains.json", reg, null);
            try (InputStream in = cl.getResourceAsStream(base + "relationships.json")) {
                if (in != null) for (JsonNode r : Json.MAPPER.readTree(in).path("relationships"))
                    reg.putRel(Json.MAPPER.treeToValue(r, RelMeta.class));
            }
            try (InputStream in = cl.getResourceAsStream(base + "bindings.json")) {
                if (in != null) Json.MAPPER.readTree(in).path("bindings").fields()
                        .forEachRemaining(e -> {
                            // Binding keys have the form OBJECT.ATTRIBUTE. The key is split on
                            // dots and the first two pieces are used, e.g. "WORKORDER.STATUS"
                            // binds attribute STATUS of WORKORDER to the domain named by the
                            // value.
                            String[] k = e.getKey().split("\\.");
                            reg.bind(k[0], k[1], e.getValue().asText());
                        });
            }
            return n;
        }

        /** Itemised build deltas for one object: removes and adds attributes,
         *  recording the applied delta in the object's provenance. */
        private static ObjectMeta applyDeltas(ObjectMeta m, JsonNode d) {
            // An object with no delta entry is returned as is.
            if (d.isMissingNode()) return m;
            // Works on a copy, so the source object keeps its attributes. LinkedHashMap keeps the
            // original order and keeps a re-put key in its old position, so new attributes go to
            // the end.
            java.util.Map<String, AttrMeta> attrs =
                    new java.util.LinkedHashMap<>(m.attributes());
            // Removals run before adds, so a name listed in both ends up with the added
            // definition. Names are upper-cased to match stored keys.
            Json.stringList(d.path("remove")).forEach(a -> attrs.remove(a.toUpperCase()));
            d.path("add").fields().forEachRemaining(e -> {
                JsonNode a = e.getValue();
                // Defaults are type ALN, length 0, scale 0, not required, persistent and no title.
                attrs.put(e.getKey().toUpperCase(), new AttrMeta(
                        e.getKey().toUpperCase(), MaxType.parse(a.path("type").asText("ALN")),
                        a.path("length").asInt(0), a.path("scale").asInt(0),
                        a.path("required").asBoolean(false), a.path("persistent").asBoolean(true),
                        a.path("title").asText(null)));
            });
            List<String> prov = new ArrayList<>(m.provenance());
            // The canonical JSON of the delta goes into provenance, so the record shows exactly
            // what was applied.
            prov.add("deltas: " + Json.canonical(d));
            return new ObjectMeta(m.name(), m.kind(), m.entity(), m.className(), m.persistent(),
                    m.declaredAttrCount(), m.complete(), m.version(), prov, attrs);
        }
    }

    /** Solution overlays = pure data, composed onto the registry by
     *  {@link ComposedBaseline}. Names resolve against the standard solution
     *  resource; an empty list is a no-op. Returns the count reported by
     *  the composed baseline's application. */
    public static int applySolutions(MetadataRegistry reg, java.util.List<String> names) {
        // An empty list returns before any solution resource is touched.
        if (names.isEmpty()) return 0;
        return ComposedBaseline.compose(ComposedBaseline.resource(), names).applyTo(reg);
    }

    // ── metadata.relationships ────────────────────────────────────────────

    public static final class Relationships implements Plugin {
        @Override public String id() { return "metadata.relationships"; }

        @Override public void apply(PluginContext pc, JsonNode c) {
            // Same get-or-create of the shared registry as the classpath loader.
            MetadataRegistry reg = pc.ctx().registry(MboKeys.METADATA)
                    .get("metadata").orElseGet(() -> {
                        MetadataRegistry created = new MetadataRegistry(pc.ctx().config().version());
                        pc.register(MboKeys.METADATA, "metadata", created);
                        return created;
                    });
            // Names, parent, child and join keys and values are upper-cased, but constant values
            // keep their case, e.g. join {"wonum":"refwo"} becomes WONUM→REFWO while constant
            // {"class":"wo"} becomes CLASS→"wo".
            for (JsonNode r : c.path("rels")) {
                Map<String, String> join = new LinkedHashMap<>();
                Map<String, String> consts = new LinkedHashMap<>();
                r.path("join").fields().forEachRemaining(
                        e -> join.put(e.getKey().toUpperCase(), e.getValue().asText().toUpperCase()));
                r.path("constants").fields().forEachRemaining(
                        e -> consts.put(e.getKey().toUpperCase(), e.getValue().asText()));
                reg.putRel(new RelMeta(
                        r.path("name").asText().toUpperCase(),
                        r.path("parent").asText().toUpperCase(),
                        r.path("child").asText().toUpperCase(),
                        join, consts));
            }
        }
    }

    // ── metadata.domain-bindings ──────────────────────────────────────────

    public static final class DomainBindings implements Plugin {
        @Override public String id() { return "metadata.domain-bindings"; }

        @Override public void apply(PluginContext pc, JsonNode c) {
            MetadataRegistry reg = pc.ctx().registry(MboKeys.METADATA)
                    .get("metadata").orElseGet(() -> {
                        MetadataRegistry r = new MetadataRegistry(pc.ctx().config().version());
                        pc.register(MboKeys.METADATA, "metadata", r);
                        return r;
                    });
            c.path("bindings").fields().forEachRemaining(e -> {
                String[] k = e.getKey().split("\\.");
                // Binds only attributes that have no domain yet, so bindings already in the
                // registry (for example from an overlay loaded earlier) take precedence over these
                // config bindings.
                if (reg.domainOf(k[0], k[1]).isEmpty())
                    reg.bind(k[0], k[1], e.getValue().asText());
            });
        }
    }

    // ── platform wiring ───────────────────────────────────────────────────

    public static final class MxServer implements Plugin {
        @Override public String id() { return "fake.mxserver"; }

        @Override public void apply(PluginContext pc, JsonNode c) {
            // The TreeMap keeps properties sorted by key. Global "mxe" settings are loaded first,
            // and plugin properties then override them, e.g. settings x=1 with properties x=2
            // gives x=2.
            Map<String, String> props = new TreeMap<>();
            pc.ctx().config().settings().path("mxe").fields()
                    .forEachRemaining(e -> props.put(e.getKey(), e.getValue().asText()));
            c.path("properties").fields().forEachRemaining(
                    e -> props.put(e.getKey(), e.getValue().asText()));
            // insertSite and insertOrg are null when not configured.
            pc.register(MboKeys.MXSERVER, "mxserver", new MxServerConfig(
                    props, c.path("insertSite").asText(null), c.path("insertOrg").asText(null)));
        }
    }

    public record MxServerConfig(Map<String, String> properties, String insertSite, String insertOrg) {}

    public static final class DomainsPlugin implements Plugin {
        @Override public String id() { return "metadata.domains"; }

        @Override public void apply(PluginContext pc, JsonNode c) {
            Domains d = new Domains();
            // "synonyms" is a nested object of domain → {key → value}; each leaf becomes one put
            // under its domain name.
            c.path("synonyms").fields().forEachRemaining(dom ->
                    dom.getValue().fields().forEachRemaining(
                            e -> d.put(dom.getKey(), e.getKey(), e.getValue().asText())));
            pc.register(MboKeys.DOMAINS, "domains", d);
        }
    }

    public static final class Options implements Plugin {
        @Override public String id() { return "fake.options"; }

        @Override public void apply(PluginContext pc, JsonNode c) {
            // All option parsing is left to FakeOptions.from.
            pc.register(MboKeys.OPTIONS, "options", FakeOptions.from(c));
        }
    }
}
