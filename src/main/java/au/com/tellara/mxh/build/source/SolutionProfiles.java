/*
 * Reads one JSON document per selected solution profile from the specs tree and adds each object
 * that is not already in the registry as a new ObjectMeta. A first pass records which class each
 * profile declares for each object name. A second pass builds each new object's attributes,
 * resolving types from an explicit type, from a same-as reference in the same profile document, or
 * from the registry. An object's class is dropped when profiles disagree on it.
 */
package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.MaxType;
import au.com.tellara.mxh.model.MetadataRegistry;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Folds solution-profile objects into the registry as new objects. */
public final class SolutionProfiles {

    private SolutionProfiles() {
    }

    /** Name a build dir after the release plus its selected profiles. */
    public static String dirName(String release, List<String> profiles) {
        // For release "rel" and profiles [a, b] this gives "rel+a+b"; with no profiles it is just
        // "rel".
        return profiles.isEmpty() ? release : release + "+" + String.join("+", profiles);
    }

    /** Fold every selected profile's objects in; objects already in the registry win name collisions.
     *  Returns the number of objects added. */
    public static int foldNewObjects(MetadataRegistry reg, Path specs, List<String> profiles) {
        // LinkedHashMap keeps profile documents in the order the caller listed the profiles, so
        // both passes walk them in that order.
        Map<String, JsonNode> docs = new LinkedHashMap<>();
        for (String p : profiles) {
            Path f = specs.resolve("corpus/solutions").resolve(p + ".json");
            // A profile with no corpus file is skipped without error, while an unreadable or
            // malformed file aborts with HarnessException.
            if (!Files.isRegularFile(f)) continue;
            try {
                docs.put(p, Json.MAPPER.readTree(f.toFile()));
            } catch (IOException e) {
                throw new HarnessException("solution corpus " + f, e);
            }
        }
        // Which profiles create each object, and with what class.
        Map<String, Map<String, String>> classesByObject = new LinkedHashMap<>();
        docs.forEach((profile, doc) -> {
            for (JsonNode o : doc.path("objects")) {
                // Names are uppercased so that "asset" and "ASSET" from different profiles count
                // as one object; entries with an empty name or a blank class are left out of the
                // class map.
                String name = o.path("name").asText("").toUpperCase();
                String cls = o.path("classname").asText(null);
                if (!name.isEmpty() && cls != null && !cls.isBlank())
                    classesByObject.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(profile, cls);
            }
        });
        int added = 0;
        for (var entry : docs.entrySet()) {
            String profile = entry.getKey();
            JsonNode doc = entry.getValue();
            // Keys look like "OBJECT.ATTR" in uppercase and come only from this profile's
            // document, so same-as lookups never reach into another profile; a repeated key keeps
            // the later entry.
            Map<String, JsonNode> byProfileAttr = new HashMap<>();
            for (JsonNode a : doc.path("attributes"))
                byProfileAttr.put((a.path("object").asText("").toUpperCase() + "."
                        + a.path("name").asText("").toUpperCase()), a);
            for (JsonNode o : doc.path("objects")) {
                String name = o.path("name").asText("").toUpperCase();
                // Objects the registry already has are never replaced, which is how the registry
                // wins name collisions.
                if (name.isEmpty() || reg.object(name).isPresent()) continue;
                Map<String, AttrMeta> attrs = new LinkedHashMap<>();
                for (JsonNode a : doc.path("attributes")) {
                    if (!a.path("object").asText("").equalsIgnoreCase(name)) continue;
                    String an = a.path("name").asText("").toUpperCase();
                    if (an.isEmpty()) continue;
                    attrs.put(an, resolveAttr(a, an, byProfileAttr, reg));
                }
                if (attrs.isEmpty()) continue; // objects without attributes are skipped
                // Carry the class only when the profiles agree on one. When they don't, the
                // object's structure stays and the provenance records the ambiguity.
                Map<String, String> classes = classesByObject.getOrDefault(name, Map.of());
                // If profile a declares class X and profile b declares class Y for one object, the
                // set has two values and the class becomes null; if both declare X, the set has
                // one value and X is kept.
                boolean contested = Set.copyOf(classes.values()).size() > 1;
                var prov = new ArrayList<String>(List.of(
                        "solution:" + profile, "source:" + o.path("source").asText("")));
                if (contested) prov.add("class-unknown: " + classes.entrySet().stream()
                        .map(e -> e.getKey() + " declares " + e.getValue())
                        .collect(Collectors.joining("; "))
                        + " — two add-ons in this stack create this object with different "
                        + "implementing classes and nothing here records which installed last, "
                        + "so no class is carried. Take it from MAXOBJECT.CLASSNAME.");
                reg.put(new ObjectMeta(name, "mbo", null, contested ? null : o.path("classname").asText(null),
                        o.path("persistent").asBoolean(true), attrs.size(), true, reg.version(),
                        List.copyOf(prov), attrs));
                added++;
            }
        }
        return added;
    }

    private static AttrMeta resolveAttr(JsonNode a, String name,
                                        Map<String, JsonNode> byProfileAttr, MetadataRegistry reg) {
        // An explicit type is used as given, with defaults of ALN, length 0, scale 0, not required
        // and persistent.
        if (a.hasNonNull("type"))
            return new AttrMeta(name, MaxType.parse(a.path("type").asText("ALN")),
                    a.path("length").asInt(0), a.path("scale").asInt(0),
                    a.path("required").asBoolean(false), a.path("persistent").asBoolean(true),
                    a.path("title").asText(null));
        String so = a.path("sameasobject").asText(null);
        String sa = a.path("sameasattribute").asText(null);
        if (so != null && sa != null) {
            // A same-as target in this document supplies type, length and scale, while required,
            // persistent and title still come from the referring attribute.
            JsonNode tgt = byProfileAttr.get(so.toUpperCase() + "." + sa.toUpperCase());
            if (tgt != null && tgt.hasNonNull("type"))
                return new AttrMeta(name, MaxType.parse(tgt.path("type").asText("ALN")),
                        tgt.path("length").asInt(0), tgt.path("scale").asInt(0),
                        a.path("required").asBoolean(false), a.path("persistent").asBoolean(true),
                        a.path("title").asText(null));
            // Otherwise the same-as target is looked up on an object already in the registry.
            AttrMeta rel = reg.object(so).map(o -> o.attr(sa)).orElse(null);
            if (rel != null)
                return new AttrMeta(name, rel.type(), rel.length(), rel.scale(),
                        a.path("required").asBoolean(false), a.path("persistent").asBoolean(true),
                        a.path("title").asText(null));
        }
        // When no type can be resolved, the attribute is still kept, as a loose attribute.
        return AttrMeta.loose(name);
    }
}
