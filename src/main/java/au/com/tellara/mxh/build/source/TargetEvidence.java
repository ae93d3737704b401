/*
 * Loads a target-lab snapshot directory and answers whether an object, field, control, class or
 * domain value was seen there. The static read checks that the manifest is complete and names the
 * target release, and that each file it names lies inside the directory and matches its checksum.
 * It then passes each such file to load, which folds its CSV rows into upper- or lower-cased
 * lookup sets that the has... methods query. An instance from empty or read(null) has no manifest,
 * so supplied is false, summary is an empty object and the has... lookups find nothing.
 */
package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A completed, checksummed snapshot of the target lab ({@code --target-evidence <dir>}). It is a
 * positive witness only: it adds evidence that an object, field, control, class or domain value
 * exists in the target; it never replaces the pack metadata.
 *
 * The directory holds {@code target-evidence.json} ({@code release}, {@code maxupg},
 * {@code capturedAt}, {@code complete: true}, {@code labComponents}, {@code limitations},
 * {@code files: {name: sha256}}) beside the extracts it names, as CSV with the input package's
 * column names: {@code maxobject.csv} (OBJECTNAME), {@code maxattribute.csv} (OBJECTNAME,
 * ATTRIBUTENAME, LENGTH, REQUIRED), {@code maxrelationship.csv} (PARENT, NAME, CHILD),
 * {@code crontaskdef.csv} (CRONTASKNAME, CLASSNAME), {@code synonymdomain.csv} (DOMAINID,
 * MAXVALUE, VALUE) and {@code controls.csv} (CONTROL). A snapshot that is incomplete, for another
 * release, or whose files do not match their checksums is refused.
 */
public final class TargetEvidence {
    public static final String MANIFEST = "target-evidence.json";

    /**
     * Null only for an instance made by empty; supplied and summary test this.
     */
    private final JsonNode manifest;
    /**
     * The manifest first, then each extract in the manifest's key order, as read adds them; files
     * returns a copy.
     */
    private final List<Path> files = new ArrayList<>();
    private final Set<String> objects = new TreeSet<>();
    /**
     * Upper-cased object name to its upper-cased attribute names; being a TreeMap,
     * candidateEvidence lists owners in sorted order.
     */
    private final Map<String, Set<String>> attributes = new TreeMap<>();
    private final Set<String> controls = new TreeSet<>();
    /**
     * Stored exactly as given, so hasClass is case-sensitive, unlike the other lookups.
     */
    private final Set<String> classes = new TreeSet<>();
    /**
     * Keys of the form DOMAINID|MAXVALUE, both upper-cased, as hasInternalValue builds them.
     */
    private final Set<String> internalValues = new TreeSet<>();
    /**
     * Used only by summary: relationships counts maxrelationship.csv rows, and the other two count
     * maxattribute.csv rows whose LENGTH or REQUIRED is blank or absent.
     */
    private int relationships, withoutLength, withoutRequired;

    private TargetEvidence(JsonNode manifest) { this.manifest = manifest; }

    public static TargetEvidence empty() { return new TargetEvidence(null); }

    public static TargetEvidence read(Path dir, String toRelease) {
        // A null directory means no evidence was asked for, which is not an error.
        if (dir == null) return empty();
        Path mf = dir.resolve(MANIFEST);
        if (!Files.isRegularFile(mf))
            throw new HarnessException("--target-evidence " + dir + " has no " + MANIFEST + "; it must be a completed, checksummed target lab snapshot");
        try {
            TargetEvidence t = new TargetEvidence(Json.MAPPER.readTree(mf.toFile()));
            // A missing release becomes "", which sameRelease then compares against the target.
            String release = t.manifest.path("release").asText("");
            // A missing complete key, or any value that does not read as true, refuses the
            // snapshot.
            if (!t.manifest.path("complete").asBoolean(false))
                throw new HarnessException("--target-evidence " + dir + " is not a completed snapshot (complete is not true)");
            if (!sameRelease(release, toRelease))
                throw new HarnessException("--target-evidence " + dir + " was captured from " + (release.isEmpty() ? "no stated release" : release)
                        + ", not the target " + toRelease);
            // The manifest goes in first so that its own bytes are part of what files returns.
            t.files.add(mf);
            var it = t.manifest.path("files").fields();
            while (it.hasNext()) {
                var e = it.next();
                // Normalizing before the startsWith test stops a name such as ../x from reaching
                // outside the directory.
                Path f = dir.resolve(e.getKey()).normalize();
                if (!f.startsWith(dir.normalize()) || !Files.isRegularFile(f))
                    throw new HarnessException("--target-evidence " + dir + " names " + e.getKey() + ", which is not there");
                // The digests are compared ignoring case, so a manifest may write its checksums in
                // either case.
                if (!Json.sha256(Files.readAllBytes(f)).equalsIgnoreCase(e.getValue().asText()))
                    throw new HarnessException("--target-evidence " + dir + ": " + e.getKey() + " does not match its checksum");
                t.files.add(f);
                // A file is loaded only after its checksum passes; a file with an unrecognised
                // name is still recorded and hashed but adds no evidence.
                t.load(f);
            }
            return t;
        } catch (IOException e) {
            throw new HarnessException("--target-evidence " + dir + ": " + e.getMessage(), e);
        }
    }

    /**
     * Where both strings parse, they are compared as MaxVersion values; if either fails to parse,
     * plain string equality decides, so an empty release matches only an empty target.
     */
    private static boolean sameRelease(String a, String b) {
        try {
            return MaxVersion.parse(a).equals(MaxVersion.parse(b));
        } catch (RuntimeException e) {
            return a.equals(b);
        }
    }

    private void load(Path f) throws IOException {
        // The name is lower-cased, so MAXOBJECT.CSV is read the same as maxobject.csv; each row is
        // a map from column name to value.
        String name = f.getFileName().toString().toLowerCase(Locale.ROOT);
        for (Map<String, String> r : DataDictionaryImporter.csv(f)) {
            switch (name) {
                case "maxobject.csv" -> objects.add(up(r.get("OBJECTNAME")));
                case "maxattribute.csv" -> {
                    // Objects seen only through their attributes still count for hasObject.
                    objects.add(up(r.get("OBJECTNAME")));
                    attributes.computeIfAbsent(up(r.get("OBJECTNAME")), k -> new TreeSet<>()).add(up(r.get("ATTRIBUTENAME")));
                    if (blank(r.get("LENGTH"))) withoutLength++;
                    if (blank(r.get("REQUIRED"))) withoutRequired++;
                }
                case "maxrelationship.csv" -> relationships++;
                case "crontaskdef.csv" -> classes.add(r.getOrDefault("CLASSNAME", ""));
                case "synonymdomain.csv" -> internalValues.add(up(r.get("DOMAINID")) + "|" + up(r.get("MAXVALUE")));
                // Lower-cased here and in hasControl, so control tags match in any case.
                case "controls.csv" -> controls.add(r.getOrDefault("CONTROL", "").toLowerCase(Locale.ROOT));
                default -> { }
            }
        }
    }

    /**
     * A missing column gives "" rather than failing.
     */
    private static String up(String s) { return s == null ? "" : s.toUpperCase(Locale.ROOT); }
    private static boolean blank(String s) { return s == null || s.isBlank(); }

    /** The manifest and every extract it names; they are hashed into the lock. */
    public Collection<Path> files() { return List.copyOf(files); }

    public boolean supplied() { return manifest != null; }

    public JsonNode summary() {
        ObjectNode s = Json.MAPPER.createObjectNode();
        if (manifest == null) return s;
        // The attribute total sums the per-object sets, so a repeated OBJECTNAME/ATTRIBUTENAME row
        // counts once.
        s.put("release", manifest.path("release").asText()).put("maxupg", manifest.path("maxupg").asText())
                .put("capturedAt", manifest.path("capturedAt").asText())
                .put("objects", objects.size())
                .put("attributes", attributes.values().stream().mapToInt(Set::size).sum())
                .put("relationships", relationships);
        // labComponents is copied only when it is an object; otherwise an empty object stands in.
        s.set("labComponents", manifest.path("labComponents").isObject() ? manifest.path("labComponents") : Json.MAPPER.createObjectNode());
        Json.stringList(manifest.path("limitations")).forEach(s.putArray("limitations")::add);
        s.put("attributesWithoutLength", withoutLength).put("attributesWithoutRequiredFlag", withoutRequired);
        return s;
    }

    /**
     * Both sides are upper-cased, so the lookup ignores case.
     */
    public boolean hasObject(String object) { return objects.contains(up(object)); }

    public boolean hasField(String object, String attribute) {
        return attributes.getOrDefault(up(object), Set.of()).contains(up(attribute));
    }

    public String fieldEvidence(String object, String attribute) {
        // For example, asset and status give "target lab <release> MAXATTRIBUTE ASSET.STATUS
        // (captured <capturedAt>)".
        return "target lab " + manifest.path("release").asText() + " MAXATTRIBUTE " + up(object) + "." + up(attribute)
                + " (captured " + manifest.path("capturedAt").asText() + ")";
    }

    /** "" or "; " and the objects that carry the attribute in the target lab. */
    public String candidateEvidence(String object, String attribute) {
        List<String> owners = new ArrayList<>();
        // The queried object itself is left out, so only other objects carrying the same attribute
        // are listed.
        attributes.forEach((o, as) -> { if (!o.equals(up(object)) && as.contains(up(attribute))) owners.add(o); });
        if (owners.isEmpty()) return "";
        // With seven owners, the first five are named, followed by " and 2 more".
        return "; target lab carries " + up(attribute) + " on " + String.join(", ", owners.subList(0, Math.min(5, owners.size())))
                + (owners.size() > 5 ? " and " + (owners.size() - 5) + " more" : "");
    }

    /**
     * A null tag returns false rather than failing.
     */
    public boolean hasControl(String controlTag) { return controlTag != null && controls.contains(controlTag.toLowerCase(Locale.ROOT)); }

    public boolean hasClass(String className) { return classes.contains(className); }

    public boolean hasInternalValue(String domain, String maxValue) { return internalValues.contains(up(domain) + "|" + up(maxValue)); }
}
