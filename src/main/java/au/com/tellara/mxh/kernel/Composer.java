/*
 * Builds a ComputedConfig from a named profile by applying layers in a fixed order: the profile's
 * bundles as listed, then the home patches file if it exists, then each --set overlay in the order
 * it was added. Callers set search dirs, home patches and overlays through the chaining setters
 * before calling compose. A lookup tries each search dir in the order added and falls back to the
 * class path. A row replaced by a later bundle keeps its first position, and each row's origin
 * records every layer that touched it, while the layers list records every applied layer.
 */
package au.com.tellara.mxh.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Composes a profile: its bundles in order (a leading {@code ?} marks one that may be absent),
 * then the MXH_HOME patches, then the {@code --set} overlays. A profile or bundle is looked up in
 * each search dir in turn ({@code <dir>/profiles/<id>.yaml}, {@code <dir>/bundles/<id>.yaml}),
 * then on the class path under {@code mxh/}.
 *
 * A bundle carries {@code settings:} (deep-merged), {@code rows:} (a row whose id exists replaces
 * it in place) and {@code patches:} ({@code op: merge} deep-merges {@code config} into the row with
 * that id; {@code optional: true} skips a row that is not there).
 */
public final class Composer {

    /**
     * Order matters: the first dir that holds the file wins.
     */
    private final List<Path> searchDirs = new ArrayList<>();
    /**
     * If this file does not exist, compose skips it without error.
     */
    private Path homePatches;
    private final List<String> overlays = new ArrayList<>();

    public Composer searchDir(Path dir) { searchDirs.add(dir); return this; }
    public Composer homePatches(Path file) { homePatches = file; return this; }
    public Composer overlay(String rowPathEqValue) { overlays.add(rowPathEqValue); return this; }

    /**
     * where is a '/'-separated file path or "classpath ...", used in messages and layer lines.
     */
    private record Found(JsonNode doc, String where) {}

    public ComputedConfig compose(String profile) {
        Found pf = find("profiles", profile);
        if (pf == null) throw new HarnessException("profile " + profile + " not found in " + places("profiles", profile));
        JsonNode p = pf.doc;
        String version = p.path("version").asText("");
        // A profile with a missing or empty version is refused.
        if (version.isEmpty()) throw new HarnessException("profile " + profile + " (" + pf.where + ") has no version");
        ObjectNode settings = Json.MAPPER.createObjectNode();
        List<Row> rows = new ArrayList<>();
        List<String> layers = new ArrayList<>();
        layers.add("profile " + profile + " from " + pf.where);
        for (String b : Json.stringList(p.path("bundles"))) {
            // "?base" names bundle base and is skipped if it is not found; without the ? a missing
            // bundle fails.
            boolean optional = b.startsWith("?");
            String id = optional ? b.substring(1) : b;
            Found bf = find("bundles", id);
            if (bf == null) {
                if (optional) continue;
                throw new HarnessException("bundle " + id + " (profile " + profile + ") not found in " + places("bundles", id));
            }
            String layer = "bundle " + id + " from " + bf.where;
            layers.add(layer);
            if (bf.doc.path("settings").isObject()) merge(settings, (ObjectNode) bf.doc.path("settings"));
            // A bundle's rows are added before its own patches run, so its patches can reach rows
            // it declares itself as well as rows from earlier bundles.
            for (JsonNode r : bf.doc.path("rows")) addRow(rows, r, layer);
            patch(rows, bf.doc.path("patches"), layer);
        }
        if (homePatches != null && Files.isRegularFile(homePatches)) {
            JsonNode h = read(homePatches);
            String layer = "home patches " + homePatches;
            layers.add(layer);
            // The file may be a bare list of patches or a map holding patches; an empty file
            // applies nothing.
            patch(rows, h.isArray() ? h : h.path("patches"), layer);
        }
        for (String o : overlays) {
            overlay(settings, rows, o);
            layers.add("--set " + o);
        }
        return new ComputedConfig(profile, version, settings, rows, layers);
    }

    private static void addRow(List<Row> rows, JsonNode n, String layer) {
        Row r = new Row();
        r.id = n.path("id").asText(null);
        if (r.id == null) throw new HarnessException(layer + ": a row has no id");
        // The plugin defaults to the row id, and disabled defaults to false.
        r.plugin = n.path("plugin").asText(r.id);
        r.disabled = n.path("disabled").asBoolean(false);
        if (n.has("phase")) r.phase = phase(n.path("phase").asText(), layer);
        // The config is deep-copied, so later merges never touch the bundle's document.
        r.config = n.path("config").isObject() ? ((ObjectNode) n.path("config")).deepCopy() : Json.MAPPER.createObjectNode();
        r.origin.add(layer);
        // A repeated id replaces the earlier row at its old index, dropping its config, disabled
        // flag and phase but keeping its origin in front: origin [bundle a] replaced from bundle b
        // becomes [bundle a, bundle b].
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id.equals(r.id)) {
                r.origin.addAll(0, rows.get(i).origin);
                rows.set(i, r);
                return;
            }
        }
        rows.add(r);
    }

    private static Phase phase(String s, String layer) {
        try {
            // Matched ignoring case, so Build and BUILD both give the BUILD phase.
            return Phase.valueOf(s.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new HarnessException(layer + ": unknown phase '" + s + "' (build or runtime)");
        }
    }

    private static void patch(List<Row> rows, JsonNode patches, String layer) {
        for (JsonNode p : patches) {
            // op defaults to merge, and merge is the only op accepted.
            String op = p.path("op").asText("merge");
            String id = p.path("id").asText();
            if (!op.equals("merge")) throw new HarnessException(layer + ": unknown patch op '" + op + "' on " + id);
            // Ids are unique because addRow replaces rows in place, so the first match is the only
            // one.
            Row r = rows.stream().filter(x -> x.id.equals(id)).findFirst().orElse(null);
            if (r == null) {
                // An optional patch whose row is absent is skipped; without optional, an absent
                // row fails.
                if (p.path("optional").asBoolean(false)) continue;
                throw new HarnessException(layer + ": patch names row " + id + ", which no bundle declares");
            }
            if (p.path("config").isObject()) merge(r.config, (ObjectNode) p.path("config"));
            if (p.has("disabled")) r.disabled = p.path("disabled").asBoolean();
            if (p.has("phase")) r.phase = phase(p.path("phase").asText(), layer);
            r.origin.add(layer);
        }
    }

    /** Objects merge recursively; scalars and arrays replace. */
    private static void merge(ObjectNode into, ObjectNode from) {
        // For example, {a:{x:1},b:[1]} merged with {a:{y:2},b:[3]} gives {a:{x:1,y:2},b:[3]}; each
        // value taken over is deep-copied.
        from.fields().forEachRemaining(e -> {
            JsonNode cur = into.get(e.getKey());
            if (cur instanceof ObjectNode c && e.getValue() instanceof ObjectNode f) merge(c, f);
            else into.set(e.getKey(), e.getValue().deepCopy());
        });
    }

    /** {@code <row id>.<path>=value}, {@code <row id>.disabled=true} or {@code settings.<path>=value}. */
    private static void overlay(ObjectNode settings, List<Row> rows, String o) {
        // The split is at the first '=', so the value itself may contain '='.
        int eq = o.indexOf('=');
        if (eq < 0) throw new HarnessException("--set " + o + ": expected <row id>.<path>=<value>");
        String key = o.substring(0, eq);
        JsonNode value;
        try {
            // The value is parsed as YAML, so true, 5 or [a, b] become a boolean, a number or a
            // list.
            value = Json.YAML.readTree(o.substring(eq + 1));
        } catch (IOException e) {
            throw new HarnessException("--set " + o + ": " + e.getMessage(), e);
        }
        // An empty value, as in x.y=, becomes the empty string.
        if (value == null || value.isMissingNode()) value = Json.MAPPER.getNodeFactory().textNode("");
        if (key.startsWith("settings.")) {
            put(settings, key.substring("settings.".length()), value);
            return;
        }
        Row best = null;
        for (Row r : rows)
            if (key.startsWith(r.id + ".") && (best == null || r.id.length() > best.id.length())) best = r;
        if (best == null) throw new HarnessException("--set " + o + ": no row of this profile matches " + key);
        String path = key.substring(best.id.length() + 1);
        // Only the exact path disabled sets the flag; any other path goes into the row's config.
        if (path.equals("disabled")) best.disabled = value.asBoolean();
        else put(best.config, path, value);
        best.origin.add("--set " + o);
    }

    private static void put(ObjectNode at, String dotted, JsonNode value) {
        String[] parts = dotted.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            JsonNode n = at.get(parts[i]);
            // Missing or non-object steps are replaced by new objects, so x.y.z on {x:5} gives
            // {x:{y:{z:value}}}.
            at = n instanceof ObjectNode on ? on : at.putObject(parts[i]);
        }
        at.set(parts[parts.length - 1], value);
    }

    private Found find(String kind, String id) {
        for (Path d : searchDirs) {
            Path f = d.resolve(kind).resolve(id + ".yaml");
            if (Files.isRegularFile(f)) return new Found(read(f), f.toString().replace('\\', '/'));
        }
        // The class path is tried only after every search dir, so a search dir can shadow a
        // bundled profile or bundle.
        String res = "mxh/" + kind + "/" + id + ".yaml";
        try (InputStream in = Composer.class.getClassLoader().getResourceAsStream(res)) {
            if (in == null) return null;
            return new Found(Json.YAML.readTree(in), "classpath " + res);
        } catch (IOException e) {
            throw new HarnessException(res + ": " + e.getMessage(), e);
        }
    }

    /**
     * Lists every location find tried, in the same order, for the not-found message.
     */
    private String places(String kind, String id) {
        List<String> l = new ArrayList<>();
        searchDirs.forEach(d -> l.add(d.resolve(kind).resolve(id + ".yaml").toString()));
        l.add("classpath mxh/" + kind + "/" + id + ".yaml");
        return String.join(", ", l);
    }

    private static JsonNode read(Path f) {
        try {
            JsonNode n = Json.YAML.readTree(f.toFile());
            // An empty YAML file gives a missing node rather than null, so callers can call path
            // and iterate it safely.
            return n == null ? Json.MAPPER.missingNode() : n;
        } catch (IOException e) {
            throw new HarnessException(f + ": " + e.getMessage(), e);
        }
    }
}
