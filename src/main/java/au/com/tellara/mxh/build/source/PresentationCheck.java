package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.build.BuildKeys;
import au.com.tellara.mxh.build.BuildSession;
import au.com.tellara.mxh.kernel.EventType;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.Plugin;
import au.com.tellara.mxh.kernel.PluginContext;
import au.com.tellara.mxh.model.DomainMeta;
import au.com.tellara.mxh.model.MetadataRegistry;
import au.com.tellara.mxh.model.ObjectMeta;
import au.com.tellara.mxh.model.RelMeta;
import au.com.tellara.mxh.ui.Presentation;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The presentation pass — Maximo {@code .xml}. Parses each application presentation and sets it
 * against the control registry, MBO schema and domain set, and reports each unresolvable element —
 * an unknown control, a property off the schema, an unknown {@code inputmode}, an unknown attribute.
 *
 * <p>Project config: {@code dirs} — directories (relative to the project root) holding the
 * presentation XMLs; {@code controls} — extra control-to-object mappings.
 */
public final class PresentationCheck implements Plugin {

    @Override public String id() { return "source.presentation"; }

    /**
     * One presentation summary per checked file. Payload has {@code file}, {@code app}, {@code mbo},
     * {@code controls}, {@code bound}, {@code problems}, {@code sigoptions} and {@code beanclasses}.
     */
    public static final EventType<ObjectNode> SUMMARY = EventType.durable("presentation/summary", ObjectNode.class);

    // control type -> metadata object holding its properties; the project config can extend or override it
    private static final Map<String, String> CONTROLS = PresentationSurface.CTRL_OBJECTS;

    @Override public void apply(PluginContext pc, JsonNode c) {
        // Copies the defaults because the built-in table is an immutable Map.of. Config entries
        // for the same control type override the defaults.
        Map<String, String> map = new HashMap<>(CONTROLS);
        // Keys are lowercased to match control types as looked up, and values are uppercased as
        // object names, so {"TextBox": "ctrl_x"} becomes textbox -> CTRL_X.
        c.path("controls").fields().forEachRemaining(e -> map.put(e.getKey().toLowerCase(), e.getValue().asText().toUpperCase()));
        pc.register(BuildKeys.SOURCES, pc.rowId(), (Source) s -> {
            int files = 0;
            for (String d : Json.stringList(c.path("dirs"))) {
                Path dir = s.resolve(d);
                // A configured directory that does not exist is skipped silently and adds nothing
                // to the count.
                if (!Files.isDirectory(dir)) continue;
                try (Stream<Path> st = Files.walk(dir)) {
                    // Files.walk is recursive and its order is unspecified. Sorting keeps findings
                    // and summaries in a stable path order from run to run.
                    for (Path f : st.filter(x -> x.toString().endsWith(".xml")).sorted().toList()) {
                        // The reported file name is relative to the project root, and it keys both
                        // findings and the summary.
                        check(s, Presentation.parse(f), s.root.relativize(f.toAbsolutePath()).toString(), map);
                        files++;
                    } }
            }
            return files + " presentation(s)"; });
    }

    /** The per-{@code control} registry of the pinned version — shipped under {@code mxh/metadata/},
     *  falling back to 9.2, then 9.1. */
    private static JsonNode registry(BuildSession s) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The pinned version is tried first, then 9.2, then 9.1. The first readable resource wins,
        // and a read failure moves on to the next candidate.
        for (String v : new String[] {s.version(), "9.2", "9.1"}) {
            try (InputStream in = cl.getResourceAsStream("mxh/metadata/" + v + "/controls.json")) {
                if (in != null) return Json.MAPPER.readTree(in).path("controls");
            } catch (IOException ignored) { /* try next */ }
        }
        // An empty registry makes the surface check fall back to each control's own metadata
        // object instead of reporting every tag as unknown.
        return Json.MAPPER.createObjectNode();
    }

    private static void check(BuildSession s, Presentation p, String file, Map<String, String> ctrlMap) {
        String v = s.version();
        PresentationSurface.Result r = PresentationSurface.check(
                p, file, registry(s), ctrlMap, target(s));
        // Only attribute-kind problems that name both an object and an attribute get the
        // object/attr context; everything else is keyed by file alone.
        for (var x : r.problems())
            s.finding(kind(x), severity(x), x.format(v),
                    x.object() != null && x.attribute() != null && x.kind().startsWith("presentation-attr")
                            ? Map.of("file", file, "object", x.object(), "attr", x.attribute()) : Map.of("file", file));
        ObjectNode n = Json.MAPPER.createObjectNode().put("file", file).put("app", p.id()).put("mbo", p.mboName())
                .put("controls", p.all().size()).put("bound", r.bound()).put("problems", counted(r));
        com.fasterxml.jackson.databind.node.ArrayNode so = n.putArray("sigoptions");
        r.sigOptions().forEach(so::add);
        com.fasterxml.jackson.databind.node.ArrayNode bc = n.putArray("beanclasses");
        r.beanClasses().forEach(bc::add);
        s.ctx.events().emit(SUMMARY, n);
    }

    /** The finding kind a problem is reported under — unlisted attributes and unknown objects fall
     *  under presentation-attr, relationship contexts under presentation-relationship. */
    private static String kind(PresentationSurface.Problem x) {
        return switch (x.kind()) {
            // Severity is chosen from the raw kind, not the mapped one, so an unlisted attribute
            // reported under presentation-attr stays info.
            case "presentation-attr-unlisted", "presentation-object-unknown" -> "presentation-attr";
            case "presentation-relationship-context" -> "presentation-relationship";
            default -> x.kind();
        };
    }

    /** An unknown inputmode or a proven-missing attribute is an error; an unlisted attribute or an
     *  object without metadata is info; everything else is a warning. */
    private static String severity(PresentationSurface.Problem x) {
        return switch (x.kind()) {
            case "presentation-inputmode", "presentation-attr" -> "error";
            case "presentation-attr-unlisted", "presentation-object-unknown" -> "info";
            default -> "warn";
        };
    }

    private static int counted(PresentationSurface.Result r) {
        return (int) r.problems().stream()
                .filter(x -> !x.kind().equals("presentation-object-unknown"))
                .filter(x -> !x.kind().equals("presentation-relationship-context")).count();
    }

    private static PresentationSurface.Target target(BuildSession s) {
        MetadataRegistry meta = s.meta;
        return new PresentationSurface.Target() {
            @Override public Optional<ObjectMeta> object(String name) { return meta.object(name); }
            @Override public Optional<RelMeta> rel(String object, String name) { return meta.rel(object, name); }
            @Override public List<String> domainValues(String domain) {
                return meta.domain(domain).map(DomainMeta::values).orElse(List.of());
            }
            @Override public boolean hasRelationships() {
                // Always true here, so a missing hop is reported as unknown-relationship rather
                // than no-relationship-graph.
                return true;
            }
        };
    }
}
