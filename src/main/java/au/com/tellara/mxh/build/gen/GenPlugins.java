/*
 * Builds synthetic rows for configured objects and then screens every candidate artifact before it
 * is accepted. Deterministic registers a generator that, for each configured object and variant,
 * fills an Artifact from recorded seed rows and then generated rows, drawing values from
 * ValueFactory. It hands each artifact to the session, and keeps successful base rows so later
 * objects can take reference values from them. Scrub and Validate each subscribe to the CANDIDATE
 * event: Scrub replaces sensitive text with stable tokens, and Validate checks rows against
 * metadata and then drops values, flags them or rejects the artifact.
 */
package au.com.tellara.mxh.build.gen;

import au.com.tellara.mxh.build.Artifact;
import au.com.tellara.mxh.build.BuildKeys;
import au.com.tellara.mxh.build.BuildSession;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.Plugin;
import au.com.tellara.mxh.kernel.PluginContext;
import au.com.tellara.mxh.mbo.MboKeys;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.DomainMeta;
import au.com.tellara.mxh.model.MetadataRegistry;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SplittableRandom;
import java.util.TreeSet;

/** Generation, scrub and validation modules. */
public final class GenPlugins {

    /**
     * Holder for the nested plugin classes; it is never instantiated.
     */
    private GenPlugins() {
    }

    /** Metadata-aware synthetic data: recorded seeds first, then generated rows (attributes → domains → values → refs → key). */
    public static final class Deterministic implements Plugin {
        public String id() {
            return "gen.deterministic";
        }

        /**
         * Only registers the generator here; the lambda runs later, once per build session, and
         * reads seed and epoch from that session's settings with defaults 42 and a fixed instant.
         */
        public void apply(PluginContext context, JsonNode config) {
            context.register(BuildKeys.GENERATORS, context.rowId(), (Generator) session -> {
                long seed = session.buildSettings().path("seed").asLong(42L);
                ValueFactory factory = new ValueFactory(
                    Instant.parse(session.buildSettings().path("epoch").asText("2026-01-01T00:00:00Z")));
                // Base rows of each object produced so far, keyed by upper-case object name; refs
                // can only resolve to objects that appear earlier in the config's object order.
                Map<String, List<ObjectNode>> made = new HashMap<>();
                Iterator<Map.Entry<String, JsonNode>> it = config.path("objects").fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    String obj = e.getKey().toUpperCase();
                    JsonNode objectConfig = e.getValue();
                    Optional<ObjectMeta> objectMeta = session.meta.object(obj);
                    // Objects without metadata for this version produce a warn finding and no
                    // artifact.
                    if (objectMeta.isEmpty()) {
                        session.finding("gen-no-metadata", "warn", obj + " skipped: no " + session.version() + " metadata",
                            Map.of("object", obj));
                        continue;
                    }
                    List<String> variants = Json.stringList(objectConfig.path("variants"));
                    if (variants.isEmpty()) {
                        variants = List.of("base");
                    }
                    for (String variant : variants) {
                        Artifact artifact = build(session, objectMeta.get(), objectConfig, variant, seed, factory, made);
                        // Only base rows that the session accepted become ref targets; edge
                        // variants and rejected artifacts never feed later refs.
                        if (session.produce(artifact) && variant.equals("base")) {
                            made.put(obj, artifact.rows);
                        }
                    }
                }
            });
        }

        /**
         * Builds one artifact for one object and variant: recorded seeds first, then generated
         * rows, where each row goes through six ordered steps and a later step overwrites earlier
         * values for the same attribute.
         */
        private Artifact build(BuildSession session, ObjectMeta meta, JsonNode objectConfig, String variant, long seed,
                               ValueFactory factory, Map<String, List<ObjectNode>> made) {
            Artifact artifact = new Artifact(meta.name(), variant, id());
            artifact.provenance.add("metadata:" + String.join("|", meta.provenance()));
            artifact.provenance.add("seed:" + seed);
            // Base defaults to 5 rows and every other variant to 1, so edge cases stay small.
            int count = variant.equals("base") ? objectConfig.path("count").asInt(5) : objectConfig.path("edgeCount").asInt(1);
            double optionalRatio = objectConfig.path("optionalRatio").asDouble(0.5);
            JsonNode key = objectConfig.path("key");
            String keyAttr = key.path("attr").asText(null);
            // Attribute names seen in usage, sorted so that the placeholder order in step 2, and
            // therefore the random draws, is the same on every run.
            Set<String> used = new TreeSet<>(session.usage.getOrDefault(meta.name(), Set.of()));
            List<ObjectNode> seeds = variant.equals("base") ? session.seeds.getOrDefault(meta.name(), List.of()) : List.of();
            for (ObjectNode seedRow : seeds) {
                // Seeds count toward the row total; with 8 seeds and count 5 only 5 recorded rows
                // are kept and nothing is generated.
                if (artifact.rows.size() >= count) {
                    break;
                }
                ObjectNode row = seedRow.deepCopy();
                row.put("_source", "recorded");
                artifact.rows.add(row);
            }
            if (!seeds.isEmpty()) {
                artifact.provenance.add("seeds:" + Math.min(seeds.size(), count) + " recorded rows");
            }
            // Generated rows continue the index after the seeds, so with 2 seeds and count 5 the
            // indexes are 2 to 4, and the same i also feeds the ref pick, the value cycle and the
            // key number.
            for (int i = artifact.rows.size(); i < count; i++) {
                // Each row gets its own generator from the seed and a hash of object, variant and
                // index, so a row does not depend on other rows; within the row, however, every
                // draw depends on how many draws came before it.
                SplittableRandom rng = new SplittableRandom(seed ^ Json.sha256(meta.name() + "|" + variant + "|" + i).hashCode());
                ObjectNode row = Json.MAPPER.createObjectNode();
                row.put("_case", variant);
                // 1. generatable persistent attributes by profile
                for (AttrMeta attr : meta.attributes().values()) {
                    // Skips non-persistent attributes and the object's own ID attribute, named as
                    // the object name plus ID.
                    if (!attr.persistent() || attr.name().equals(meta.name() + "ID")) {
                        continue;
                    }
                    // Required and used attributes are always included. In the nulls variant
                    // nothing else is included. Maxlen and unicode include every text attribute.
                    // Otherwise a random draw against optionalRatio decides, and it only uses up a
                    // draw in that last case.
                    boolean include = attr.required()
                        || used.contains(attr.name())
                        || (!variant.equals("nulls")
                            && (variant.equals("maxlen") || variant.equals("unicode")
                                ? attr.type().isText() : rng.nextDouble() < optionalRatio));
                    if (include) {
                        row.set(attr.name(), factory.value(attr, rng, variant));
                    }
                }
                // 2. used-but-unknown attributes → synthetic placeholders
                for (String u : used) {
                    // Used names that the metadata does not know still get a value, generated from
                    // a loose attribute.
                    if (!meta.knows(u) && !row.has(u)) {
                        row.set(u, factory.value(AttrMeta.loose(u), rng, variant));
                    }
                }
                // 3. domain values for present or required attributes
                for (AttrMeta attr : meta.attributes().values()) {
                    // The lookup uses the attribute name exactly as the metadata has it.
                    if (objectConfig.path("values").has(attr.name())) {
                        continue; // explicit list overrides domain
                    }
                    // A non-empty domain replaces the generated value with a random member, and
                    // also fills required attributes that step 1 left out.
                    if (row.has(attr.name()) || attr.required()) {
                        session.meta.domainOf(meta.name(), attr.name()).flatMap(session.meta::domain)
                            .filter(d -> !d.values().isEmpty())
                            .ifPresent(d -> row.put(attr.name(), d.values().get(rng.nextInt(d.values().size()))));
                    }
                }
                // 4. explicit value lists (cycling)
                for (Map.Entry<String, JsonNode> entry : iter(objectConfig.path("values"))) {
                    List<String> vals = Json.stringList(entry.getValue());
                    if (!vals.isEmpty()) {
                        // Cycles by row index: with values [A, B], rows 0, 1 and 2 get A, B and A.
                        // Keys are upper-cased, and literal turns "42" into a number.
                        row.set(entry.getKey().toUpperCase(), ValueFactory.literal(vals.get(i % vals.size())));
                    }
                }
                // 5. refs — resolve from already-produced target artifacts
                for (Map.Entry<String, JsonNode> ref : iter(objectConfig.path("refs"))) {
                    // The ref text has the form OBJECT.ATTR; the row at i modulo the pool size is
                    // used, so with 3 pool rows, row 4 takes pool row 1.
                    String[] parts = ref.getValue().asText().toUpperCase().split("\\.");
                    List<ObjectNode> pool = made.getOrDefault(parts[0], List.of());
                    if (!pool.isEmpty()) {
                        // If the target row lacks that attribute, the ref is left unset.
                        JsonNode target = pool.get(i % pool.size()).get(parts[1]);
                        if (target != null) {
                            row.set(ref.getKey().toUpperCase(), target);
                        }
                    }
                }
                // 6. key assignment, length-capped
                if (keyAttr != null) {
                    // The key is written last, so it overrides any value set by the steps above.
                    row.put(keyAttr.toUpperCase(), keyValue(meta, keyAttr, key, i, variant));
                }
                artifact.rows.add(row);
            }
            return artifact;
        }

        private static String keyValue(ObjectMeta meta, String keyAttr, JsonNode key, int i, String variant) {
            // Prefix plus start plus index: prefix WO, start 1000 and i 3 give WO1003.
            String base = key.path("prefix").asText("") + (key.path("start").asInt(1000) + i);
            // Non-base variants add a dash and the variant's first letter in upper case, so nulls
            // gives -N.
            String suffix = variant.equals("base") ? "" : "-" + Character.toUpperCase(variant.charAt(0));
            AttrMeta attr = meta.attr(keyAttr.toUpperCase());
            // Without a positive metadata length, the key is never truncated.
            int len = attr != null && attr.length() > 0 ? attr.length() : Integer.MAX_VALUE;
            if (base.length() + suffix.length() > len) {
                // Truncates the numeric part so the suffix survives: with length 6, WO1003 and -N
                // give WO10-N.
                base = base.substring(0, Math.max(1, len - suffix.length()));
            }
            return base + suffix;
        }

        /**
         * Adapts the fields iterator to a for-each; every loop calls fields() again, so it starts
         * fresh.
         */
        private static Iterable<Map.Entry<String, JsonNode>> iter(JsonNode node) {
            return node::fields;
        }
    }

    /**
     * Deterministically hashes/masks sensitive values in candidate rows — stable per (field,
     * value) so relationships survive; by default only recorded rows are scrubbed.
     */
    public static final class Scrub implements Plugin {
        public String id() {
            return "policy.scrub";
        }

        /**
         * Config is read once when the plugin is applied; the handler then runs for every
         * candidate artifact.
         */
        public void apply(PluginContext context, JsonNode config) {
            Set<String> fields = new HashSet<>();
            Json.stringList(config.path("fields")).forEach(f -> fields.add(f.toUpperCase()));
            List<String> patterns = Json.stringList(config.path("patterns"));
            boolean onlyRecorded = config.path("onlyRecorded").asBoolean(true);
            context.on(BuildKeys.CANDIDATE, event -> {
                Artifact artifact = event.payload();
                int count = 0;
                for (ObjectNode row : artifact.rows) {
                    // By default only rows marked recorded by the generator are scrubbed;
                    // generated rows carry _case instead of _source.
                    if (onlyRecorded && !"recorded".equals(row.path("_source").asText())) {
                        continue;
                    }
                    // Iterates over a copied name list because the loop writes back into the same
                    // row.
                    for (String field : iterNames(row)) {
                        if (field.startsWith("_")) {
                            continue;
                        }
                        // Fields match by exact upper-case name or when a regex matches the whole
                        // field name.
                        boolean sensitive = fields.contains(field)
                            || patterns.stream().anyMatch(field::matches);
                        if (!sensitive) {
                            continue;
                        }
                        JsonNode value = row.get(field);
                        // Only text values are replaced; numbers, booleans and nulls stay as they
                        // are.
                        if (value == null || value.isNull() || !value.isTextual()) {
                            continue;
                        }
                        // The token depends only on field and value, so equal values in any row
                        // map to the same eight-character token, P plus seven hex characters.
                        String hash = "P" + Json.sha256(field + "|" + value.asText()).substring(0, 7).toUpperCase();
                        // Shorter values receive a token cut to their own length, so a 3-character
                        // value gets the first 3 characters; empty and longer values get the full
                        // token.
                        row.put(field, hash.length() > value.asText().length() && value.asText().length() > 0
                            ? hash.substring(0, Math.max(1, value.asText().length())) : hash);
                        count++;
                    }
                }
                if (count > 0) {
                    artifact.notes.add("scrubbed " + count + " values (" + context.rowId() + ")");
                }
            });
        }

        private static List<String> iterNames(ObjectNode node) {
            List<String> names = new ArrayList<>();
            node.fieldNames().forEachRemaining(names::add);
            return names;
        }
    }

    /** Validates candidate rows against MBS metadata; violations are dropped or rejected. */
    public static final class Validate implements Plugin {
        public String id() {
            return "policy.validate";
        }

        /**
         * Only the exact word reject switches modes; any other value drops the offending values.
         */
        public void apply(PluginContext context, JsonNode config) {
            boolean reject = "reject".equals(config.path("onViolation").asText("drop"));
            context.on(BuildKeys.CANDIDATE, event -> {
                Artifact artifact = event.payload();
                // Without the metadata registry or the object's metadata, the artifact passes
                // unchecked.
                Optional<MetadataRegistry> registry = context.ctx().registry(MboKeys.METADATA).get("metadata");
                if (registry.isEmpty()) {
                    return;
                }
                Optional<ObjectMeta> objectMeta = registry.get().object(artifact.object);
                if (objectMeta.isEmpty()) {
                    return;
                }
                List<String> problems = new ArrayList<>();
                for (ObjectNode row : artifact.rows) {
                    List<String> names = new ArrayList<>();
                    row.fieldNames().forEachRemaining(names::add);
                    // Names are copied first because drop mode removes fields while the loop runs.
                    for (String field : names) {
                        if (field.startsWith("_")) {
                            continue;
                        }
                        AttrMeta attr = objectMeta.get().attr(field);
                        JsonNode value = row.get(field);
                        String problem = null;
                        // Unknown fields only count as problems when the object's metadata is
                        // marked complete.
                        if (attr == null) {
                            if (objectMeta.get().complete()) {
                                problem = field + " not in " + artifact.object;
                            }
                        } else if (!value.isNull() && attr.type().isText() && attr.length() > 0
                                && value.asText().length() > attr.length()) {
                            problem = field + " length " + value.asText().length() + " > " + attr.length();
                        } else if (!value.isNull() && attr.type().isNumeric() && !value.isNumber()) {
                            try {
                                Double.parseDouble(value.asText());
                            } catch (Exception e) {
                                problem = field + " not numeric: " + value.asText();
                            }
                        }
                        // The domain check runs only when there is no earlier problem; a value
                        // passes if it is a domain value or a synonym key.
                        if (problem == null && !value.isNull()) {
                            Optional<DomainMeta> domainMeta = registry.get().domainOf(artifact.object, field)
                                .flatMap(registry.get()::domain).filter(d -> !d.values().isEmpty());
                            if (domainMeta.isPresent() && !domainMeta.get().values().contains(value.asText())
                                    && !domainMeta.get().synonyms().containsKey(value.asText())) {
                                problem = field + "=" + value.asText() + " not in domain "
                                    + domainMeta.get().name() + " " + domainMeta.get().values();
                            }
                        }
                        if (problem != null) {
                            problems.add(problem);
                            // In reject mode the row is left intact and only the problem is
                            // recorded.
                            if (!reject) {
                                // drop the offending value
                                row.remove(field);
                            }
                        }
                    }
                    // mandatory check
                    for (AttrMeta attr : objectMeta.get().attributes().values()) {
                        // Runs after drops, so a dropped required value also reports as missing;
                        // the ID attribute and recorded rows are exempt.
                        if (attr.required() && attr.persistent() && !attr.name().equals(artifact.object + "ID")
                                && (!row.has(attr.name()) || row.get(attr.name()).isNull())
                                && !"recorded".equals(row.path("_source").asText())) {
                            problems.add("required " + attr.name() + " missing");
                        }
                    }
                }
                if (problems.isEmpty()) {
                    return;
                }
                if (reject) {
                    // One violation anywhere rejects the whole artifact, with every problem joined
                    // into the reason.
                    event.reject(context.rowId(), String.join("; ", problems));
                } else {
                    // In drop mode the artifact is kept, with a note holding the total count and
                    // at most the first five problems.
                    artifact.notes.add(context.rowId() + ": " + problems.size() + " issue(s) fixed/flagged: "
                        + String.join("; ", problems.subList(0, Math.min(5, problems.size()))));
                }
            });
        }
    }
}
