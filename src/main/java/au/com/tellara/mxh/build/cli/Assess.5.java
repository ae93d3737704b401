package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.build.source.SecuritySurface;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Assess {

    /**
     * One thing the assessment found.
     *
     * @param grade      BLOCKING, REVIEW or ENVIRONMENT
     * @param kind       a stable finding kind
     * @param object     the object the finding is about
     * @param attribute  the attribute, or {@code null} for an object-level finding
     * @param message    the finding as the reader sees it
     * @param confidence the evidence class; must be stated
     * @param evidence   what establishes the finding
     * @param sites      the sites the finding applies to
     */
    private record Finding(String grade, String kind, String object, String attribute, String message,
                           Confidence confidence, String evidence, List<String> sites) {
        /**
         * Construction fails when confidence is null, so a finding that states no evidence class
         * aborts the run instead of being reported.
         */
        Finding {
            if (confidence == null) {
                throw new HarnessException("finding without an evidence-confidence class: " + kind + " "
                        + object + "." + attribute
                        + " \u2014 every finding must state what proves it (see Confidence)");
            }
        }
    }

    /**
     * A launch point or variable bound to an object.
     *
     * @param name      launch point name
     * @param script    the script it runs
     * @param type      the launch point type, or {@code VARIABLE} for a variable binding
     * @param object    for a launch point, the object it is attached to; for a variable, the
     *                  object the binding lands on after the chain is walked
     * @param attribute the field it is bound to, or blank if it is bound to the whole object
     * @param event     the event that fires the script
     * @param source    where it is recorded
     * @param via       the hops walked to reach {@code object}; empty for a launch point, and
     *                  empty for a variable whose binding never leaves the object it names
     */
    private record LaunchPoint(String name, String script, String type, String object,
                               String attribute, String event, String source, List<String> via) {
        LaunchPoint {
            // A null via becomes an empty list, and the list is copied so the record stays
            // unchanged if the caller's list changes.
            via = via == null ? List.of() : List.copyOf(via);
        }

        LaunchPoint(String name, String script, String type, String object, String attribute,
                    String event, String source) {
            this(name, script, type, object, attribute, event, source, List.of());
        }

        /**
         * Example: name LP1, script S1, event "variable V" and via [ASSET, LOCATION] give "launch
         * point LP1 on script S1 (variable V), through ASSET then LOCATION".
         */
        String tag() {
            String what = "launch point " + name
                    + (script.isBlank() ? "" : " on script " + script);
            String where = event.isBlank() ? what : what + " (" + event + ")";
            return via.isEmpty() ? where
                    : where + ", through " + String.join(" then ", via);
        }
    }

    /**
     * Launch points and launch-point variables from the export directory. A variable binding is
     * walked through the relationship graph to the object it lands on; one that cannot be walked
     * is recorded as unresolved instead.
     */
    private static List<LaunchPoint> readLaunchPoints(Path dir, Scan scan, RelationshipGraph graph,
                                                      List<PresentationSurface.Unresolved> unresolved) {
        List<LaunchPoint> out = new ArrayList<>();
        // A missing or non-directory export path gives no launch points rather than an error.
        if (dir == null || !Files.isDirectory(dir)) {
            return out;
        }
        Path lp = first(dir, "scriptlaunchpoint.json", "SCRIPTLAUNCHPOINT.json");
        Path vars = first(dir, "launchpointvars.json", "LAUNCHPOINTVARS.json");
        try {
            if (lp != null) {
                scan.read.add(lp);
                for (JsonNode n : Json.MAPPER.readTree(lp.toFile())) {
                    String name = text(n, "launchpointname", "launchpoint");
                    // Names are upper-cased here, so every later lookup and comparison uses one
                    // case.
                    String obj = text(n, "objectname").toUpperCase();
                    // Rows without a launch-point name or an object cannot be placed and are
                    // dropped.
                    if (name.isBlank() || obj.isBlank()) {
                        continue;
                    }
                    out.add(new LaunchPoint(name, text(n, "autoscript"),
                            text(n, "launchpointtype", "lptype"), obj,
                            text(n, "attributename").toUpperCase(),
                            text(n, "objectevent", "event", "attributeevent"),
                            cite(lp, Paths.get("."))));
                }
            }
            if (vars != null) {
                scan.read.add(vars);
                for (JsonNode n : Json.MAPPER.readTree(vars.toFile())) {
                    String binding = text(n, "varbindingvalue", "varbinding");
                    if (binding.isBlank()) {
                        continue;
                    }
                    String name = text(n, "launchpointname", "launchpoint");
                    // Without an object name, take the object of the launch point with the same name.
                    String obj = text(n, "objectname").toUpperCase();
                    if (obj.isBlank()) {
                        // This fallback only sees rows already in the list, so launch points must
                        // be read before variables. The name match ignores case, and the first
                        // match wins.
                        obj = out.stream().filter(x -> x.name().equalsIgnoreCase(name))
                                .map(LaunchPoint::object).findFirst().orElse("");
                    }
                    // A variable whose object cannot be found either way is dropped without being
                    // recorded as unresolved.
                    if (obj.isBlank()) {
                        continue;
                    }
                    // The event label reads "variable " plus the variable name, and tag() shows it
                    // in parentheses.
                    String event = "variable " + text(n, "varname");
                    // The last segment is the bound attribute and the segments before it are
                    // relationship hops. Example: "asset.location.description" binds DESCRIPTION
                    // after the hops ASSET then LOCATION, while "wonum" binds WONUM with no hops.
                    String[] seg = binding.toUpperCase().split("\\.");
                    String attr = seg[seg.length - 1];
                    List<String> hops = List.of(seg).subList(0, seg.length - 1);
                    // A binding without hops resolves to the object it names; only one that
                    // crosses a relationship needs walking.
                    RelationshipGraph.Walk w = hops.isEmpty()
                            ? new RelationshipGraph.Walk(obj, List.of(), null, null)
                            : graph.walk(obj, hops);
                    // An unresolvable binding produces no finding; it is recorded with its reason instead.
                    if (!w.resolved()) {
                        unresolved.add(new PresentationSurface.Unresolved("launch point " + name,
                                binding, w.failedHop(), w.reason()));
                        continue;
                    }
                    // The object is where the walk landed, not the object named in the row. The
                    // attribute is the last binding segment.
                    out.add(new LaunchPoint(name, text(n, "autoscript"), "VARIABLE", w.object(),
                            attr, event, cite(vars, Paths.get(".")), w.via()));
                }
            }
            return out;
        } catch (Exception e) {
            throw new HarnessException("read launch points " + dir, e);
        }
    }

    /**
     * Findings on security restrictions whose object or attribute is gone at the target, and on
     * grants to applications the shipped target configuration no longer has. Reported, never applied.
     */
    private static List<Finding> securityFindings(SecuritySurface.Read security,
                                                  Map<String, ObjectMeta> src, Map<String, ObjectMeta> dst,
                                                  Map<String, ObjectMeta> stockFrom, String from, String to) {
        List<Finding> out = new ArrayList<>();
        // An absent security export yields no findings at all.
        if (security.absent()) {
            return out;
        }

        // Restrictions.
        for (SecuritySurface.Restriction r : security.restrictions()) {
            String who = r.group().isBlank() ? "a security restriction" : "security group " + r.group();
            String tag = who + " restricts " + r.object()
                    + (r.attribute().isBlank() ? "" : "." + r.attribute())
                    + (r.app().isBlank() ? "" : " in " + r.app());
            ObjectMeta after = dst.get(r.object());
            ObjectMeta before = src.get(r.object());

            if (after == null) {
                // An object that IBM's source dictionary also lacks is the install's own, so it is
                // graded ENVIRONMENT rather than treated as removed.
                if (!stockKnowsObject(stockFrom, r.object())) {
                    out.add(new Finding("ENVIRONMENT", "local-extension-object", r.object(), null,
                            "Object " + r.object() + " is not part of IBM's own " + from
                                    + " dictionary either — it is your own object, and " + tag + ".",
                            Confidence.B2, tag, List.of()));
                    continue;
                }
                out.add(new Finding("REVIEW", "restriction-object-missing", r.object(), null,
                        "Object " + r.object() + " exists in IBM's " + from + " dictionary and not in "
                                + to + ", and " + tag + ". A restriction whose object is gone does not "
                                + "fail — it stops restricting, so what that group can see is decided "
                                + "by whatever replaces the object, not by this row.",
                        Confidence.B2, tag + "; " + to + " dictionary", List.of()));
                continue;
            }
            // An object-level restriction whose object still exists has nothing further to check.
            if (r.attribute().isBlank()) {
                continue;
            }

            String an = r.attribute();
            // A restriction on a column that is still present raises nothing. There is no type or
            // length comparison for restrictions, and an incomplete target dictionary proves no
            // absence.
            if (after.attr(an) == null && after.complete()) {
                // A column IBM's own dictionary never had is a local extension, not a removal.
                if (!stockFrom.isEmpty() && !stockKnows(stockFrom, r.object(), an)) {
                    out.add(new Finding("ENVIRONMENT", "local-extension", r.object(), an,
                            r.object() + "." + an + " is not part of IBM's own " + from
                                    + " dictionary either — it is your own field, and "
                                    + tag + ".",
                            Confidence.B2, tag, List.of()));
                    continue;
                }
                Confidence conf = dict(from, to, r.object(), an).confidence();
                // Only a B1 dictionary confidence makes the finding BLOCKING; any other confidence
                // leaves it at REVIEW.
                String grade = conf == Confidence.B1 ? "BLOCKING" : "REVIEW";
                out.add(new Finding(grade, "restriction-attribute-missing", r.object(), an,
                        r.object() + "." + an + " is gone at " + to + " and " + tag
                                + ". This is the quiet one: the restriction does not error, it stops "
                                + "applying, and the rows it was hiding become visible to that group "
                                + "with nothing in any log to say so.",
                        conf, tag + "; " + to + " dictionary", List.of()));
            }
        }

        // Grants: compare the shipped application configuration of both releases.
        JsonNode toCfg = resource("mxh/metadata/" + to + "/config.json");
        JsonNode fromCfg = resource("mxh/metadata/" + from + "/config.json");
        // Both releases' shipped configurations must be present and hold an application object.
        // Otherwise no grant findings are produced.
        if (toCfg != null && fromCfg != null) {
            JsonNode toApps = toCfg.path("kinds").path("application").path("entities");
            JsonNode fromApps = fromCfg.path("kinds").path("application").path("entities");
            if (toApps.isObject() && fromApps.isObject()) {
                // Keep the group names per application; the finding lists them.
                Map<String, Set<String>> groupsByApp = new TreeMap<>();
                for (SecuritySurface.Grant g : security.grants()) {
                    // Sorted maps and sets keep the applications and their groups in a stable
                    // order. A group granted the same application twice is listed once.
                    groupsByApp.computeIfAbsent(g.app(), k -> new TreeSet<>()).add(g.group());
                }
                for (Map.Entry<String, Set<String>> e : groupsByApp.entrySet()) {
                    String app = e.getKey();
                    // Only an application the source release shipped and the target does not is
                    // reported. An application in neither shipped configuration is taken as the
                    // install's own and is passed over.
                    if (!toApps.has(app) && fromApps.has(app)) {
                        int users = security.reach().usersOf(app);
                        // The user count appears only when it is known, and says whether it counts
                        // distinct users or group memberships.
                        String people = users <= 0 ? ""
                                : security.reach().distinct()
                                ? " covering " + users + " distinct active user(s)"
                                : " covering " + users + " group membership(s), a person in two groups "
                                + "counted twice";
                        out.add(new Finding("REVIEW", "grant-app-removed", "application " + app, null,
                                "Application " + app + " is in IBM's shipped " + from
                                        + " configuration and not in " + to + ", and "
                                        + e.getValue().size() + " of your security group(s) still "
                                        + "grant access to it" + people + ": "
                                        + String.join(", ", e.getValue())
                                        + ". The grants survive the upgrade; the application they "
                                        + "point at does not.",
                                Confidence.B2,
                                "shipped configuration " + from + " vs " + to
                                        + "; your APPLICATIONAUTH export", List.of()));
                    }
                }
            }
        }
        return out;
    }

    /** For each applied solution, the findings' object.attribute pairs that its shipped attribute list names. */
    private static Map<String, List<String>> solutionAttribution(List<String> applied, List<Finding> findings) {
        Map<String, List<String>> out = new TreeMap<>();
        // With no applied solutions, the shipped solution list is never read.
        if (applied.isEmpty()) {
            return out;
        }
        JsonNode doc = resource("mxh/changes/solutions.json");
        if (doc == null) {
            return out;
        }
        for (String name : applied) {
            JsonNode attrs = doc.path("solutions").path(name).path("attributes");
            if (!attrs.isObject()) {
                continue;
            }
            Set<String> hits = new TreeSet<>();
            for (Finding x : findings) {
                // Object-level findings carry no attribute and can never be attributed to a
                // solution.
                if (x.object == null || x.attribute == null || x.attribute.isBlank()) {
                    continue;
                }
                // Lookups use upper-cased names, but the reported pair keeps the finding's own
                // spelling.
                JsonNode cols = attrs.path(x.object.toUpperCase());
                if (cols.isObject() && cols.has(x.attribute.toUpperCase())) {
                    hits.add(x.object + "." + x.attribute);
                }
            }
            // A solution naming none of the findings' columns is left out of the map.
            if (!hits.isEmpty()) {
                out.put(name, List.copyOf(hits));
            }
        }
        return out;
    }

    private static Path dirFlag(Map<String, List<String>> o, String flag, Path root) {
        // An absent flag gives null, so callers can tell an unset directory from a set one.
        if (!o.containsKey(flag)) {
            return null;
        }
        Path p = Paths.get(Main.one(o, flag, ""));
        // A relative value is resolved against root.
        return p.isAbsolute() ? p : root.resolve(p);
    }

    /**
     * This returns the first non-blank value among alternative column names, trimmed. A field
     * missing from every name gives an empty string.
     */
    private static String text(JsonNode n, String... names) {
        for (String k : names) {
            String v = n.path(k).asText("").trim();
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    /**
     * Findings for launch points and variable bindings whose object or bound attribute is gone or
     * changed at the target.
     */
    private static List<Finding> launchPointFindings(List<LaunchPoint> points,
                                                     Map<String, ObjectMeta> src, Map<String, ObjectMeta> dst,
                                                     Map<String, ObjectMeta> stockFrom,
                                                     String from, String to,
                                                     RelationshipGraph graph) {
        List<Finding> out = new ArrayList<>();
        for (LaunchPoint p : points) {
            String tag = p.tag();
            ObjectMeta after = dst.get(p.object());
            ObjectMeta before = src.get(p.object());

            if (after == null) {
                if (!stockKnowsObject(stockFrom, p.object())) {
                    out.add(new Finding("ENVIRONMENT", "local-extension-object", p.object(), null,
                            "Object " + p.object() + " is not part of IBM's own " + from
                                    + " dictionary either — it is your own object, and " + tag
                                    + " fires on it.",
                            Confidence.B2, tag + "; " + p.source(), List.of()));
                    continue;
                }
                out.add(new Finding("REVIEW", "object-missing", p.object(), null,
                        "Object " + p.object() + " exists in IBM's " + from + " dictionary and not in "
                                + to + ", and " + tag + " fires on it",
                        Confidence.B2, tag + "; " + p.source(), List.of()));
                continue;
            }
            if (p.attribute().isBlank()) {
                continue;
            }

            String an = p.attribute();
            AttrMeta y = after.attr(an);
            AttrMeta x = before == null ? null : before.attr(an);
            // Decided once for every branch below: whether IBM's own dictionary knew the column.
            Confidence conf = dict(from, to, p.object(), an).confidence();
            // With no stock dictionary loaded, every column counts as IBM's own. A missing column
            // is then reported as a removal rather than as a local extension.
            boolean stockAttr = stockFrom.isEmpty() || stockKnows(stockFrom, p.object(), an);

            if (y == null) {
                // The target dictionary is incomplete, so absence proves nothing.
                if (!after.complete()) {
                    // The target dictionary is incomplete: absence proves nothing.
                    continue;
                }
                if (!stockAttr) {
                    out.add(new Finding("ENVIRONMENT", "local-extension", p.object(), an,
                            p.object() + "." + an + " is not part of IBM's own " + from
                                    + " dictionary either — it is your own field, and "
                                    + tag + " binds to it.",
                            Confidence.B2, tag + "; " + p.source(), List.of()));
                    continue;
                }
                // Only variable bindings carry hops, so a plain launch point never takes this
                // branch. Such a finding is always REVIEW with B2, whatever the dictionary
                // confidence.
                if (!p.via().isEmpty()
                        && graph.weakest(p.via()) == RelationshipGraph.Origin.SHIPPED) {
                    // The binding was walked through shipped relationships, not the install's own,
                    // so where it lands is an assumption.
                    out.add(new Finding("REVIEW", "launchpoint-binding-absent-shipped-graph", p.object(), an,
                            p.object() + "." + an + " is gone at " + to + " and " + tag
                                    + " binds to it. At least one hop on that path was read from "
                                    + graph.shippedSource() + " rather than from your own MAXRELATIONSHIP "
                                    + "rows, so which object the binding lands on is our assumption "
                                    + "about your install, not your statement of it.",
                            Confidence.B2,
                            to + " dictionary, via a launch-point binding followed through "
                                    + graph.shippedSource() + "; " + p.source(), List.of()));
                    continue;
                }
                String grade = conf == Confidence.B1 ? "BLOCKING" : "REVIEW";
                out.add(new Finding(grade, "launchpoint-binding-absent", p.object(), an,
                        p.object() + "." + an + " is gone at " + to + " and " + tag
                                + " binds to it — the script still compiles and the trigger no "
                                + "longer resolves",
                        conf, tag + "; " + p.source(), List.of()));
                continue;
            }
            // This is a column new at the target, or an object missing from the source. There is
            // no source definition to compare it against.
            if (x == null) {
                continue;                   // not in the source dictionary: nothing to compare
            }
            // This is a local column that the target now also defines under the same name. It is
            // reported instead of comparing the two definitions.
            if (!stockAttr) {
                out.add(new Finding("REVIEW", "local-vendor-collision", p.object(), an,
                        p.object() + "." + an + " is your own field, and " + to
                                + " defines an attribute with the same name (" + y.type()
                                + " length " + y.length() + "), and " + tag + " binds to it. "
                                + "Confirm which definition the target carries before cutover.",
                        Confidence.B2, tag + "; " + p.source(), List.of()));
                continue;
            }
            // When either definition is unknown, every comparison below is skipped rather than
            // reported.
            if (unknown(x) || unknown(y)) {
                continue;
            }
            // A type change the target relaxes to is no finding.
            if (!Objects.equals(x.type(), y.type()) && !relaxes(x.type(), y.type())) {
                out.add(new Finding("BLOCKING", "type-changed", p.object(), an,
                        p.object() + "." + an + " type " + x.type() + " → " + y.type()
                                + ", and " + tag + " binds to it.",
                        conf, tag + "; " + p.source(), List.of()));
            }
            // Only a shorter target length is reported for a launch point. A longer one raises
            // nothing.
            if (y.length() < x.length()) {
                out.add(new Finding(glish(an) ? "ENVIRONMENT" : "REVIEW", "length-changed", p.object(), an,
                        p.object() + "." + an + " length " + x.length() + " → " + y.length()
                                + ", and " + tag + " binds to it.",
                        conf, tag + "; " + p.source(), List.of()));
            }
            if (x.required() != y.required()) {
                // Becoming required is BLOCKING, while no longer being required is REVIEW.
                out.add(new Finding(y.required() ? "BLOCKING" : "REVIEW", "required-changed", p.object(), an,
                        p.object() + "." + an + (y.required() ? " becomes required in " + to
                                : " is no longer required in " + to) + ", and " + tag
                                + " binds to it.",
                        conf, tag + "; " + p.source(), List.of()));
            }
            if (x.persistent() != y.persistent()) {
                out.add(new Finding("REVIEW", "persistence-changed", p.object(), an,
                        p.object() + "." + an + (y.persistent() ? " becomes persistent in "
                                + to : " becomes non-persistent in " + to) + ", and " + tag
                                + " binds to it.",
                        conf, tag + "; " + p.source(), List.of()));
            }
        }
        return out;
    }

    /**
     * Findings for the fields object structures publish, checked against the source object that
     * owns each field.
     */
    private static List<Finding> objectStructureFindings(List<ObjectMeta> objectStructures,
                                                         Map<String, ObjectMeta> src,
                                                         Map<String, ObjectMeta> dst,
                                                         Map<String, ObjectMeta> stockFrom,
                                                         Set<String> scope,
                                                         String from, String to) {
        // No object structures means no findings, and the owner map is not built.
        if (objectStructures.isEmpty()) {
            return List.of();
        }
        // Map each attribute name to the one source object that has it; a name found on more than
        // one object is ambiguous and is dropped.
        Map<String, String> ownerByAttr = new TreeMap<>();
        Set<String> ambiguous = new HashSet<>();
        for (ObjectMeta o : src.values()) {
            for (String attr : o.attributes().keySet()) {
                String prior = ownerByAttr.putIfAbsent(attr, o.name());
                if (prior != null && !prior.equals(o.name())) {
                    ambiguous.add(attr);
                }
            }
        }
        // Removal waits until every object has been seen. Removing a name during the loop would
        // let a third object holding it put it back as the sole owner.
        ambiguous.forEach(ownerByAttr::remove);

        List<Finding> out = new ArrayList<>();
        for (ObjectMeta os : objectStructures) {
            String tag = "object structure " + os.name() + " (" + String.join(", ", os.provenance()) + ")";
            for (AttrMeta field : os.attributes().values()) {
                String owner = ownerByAttr.get(field.name());
                // A field name with no single source owner, being ambiguous or unknown, is
                // skipped.
                if (owner == null) {
                    continue;                      // no single owning object
                }
                ObjectMeta before = src.get(owner);
                ObjectMeta after = dst.get(owner);
                String an = field.name();
                // The confidence is computed once per field, before the branches that use it.
                Confidence conf = dict(from, to, owner, an).confidence();

                // An object in scope: only a widened field is reported here, for the receiving side.
                if (scope.contains(owner)) {
                    AttrMeta bx = before == null ? null : before.attr(an);
                    AttrMeta ay = after == null ? null : after.attr(an);
                    if (bx != null && ay != null && !unknown(bx) && !unknown(ay) && ay.length() > bx.length()) {
                        out.add(new Finding(glish(an) ? "ENVIRONMENT" : "REVIEW", "length-changed", owner, an,
                                owner + "." + an + " length " + bx.length() + " → " + ay.length()
                                        + ", and " + tag + " publishes it: the receiving side must accept the "
                                        + "longer value.",
                                conf, tag, List.of()));
                    }
                    continue;
                }

                if (after == null) {
                    if (!stockKnowsObject(stockFrom, owner)) {
                        out.add(new Finding("ENVIRONMENT", "local-extension-object", owner, null,
                                "Object " + owner + " is not part of IBM's own " + from
                                        + " dictionary either — it is your own object, not something the "
                                        + "release removes, and " + tag + " publishes it.",
                                Confidence.B2, "not present in IBM's shipped " + from + " dictionary",
                                List.of()));
                        continue;
                    }
                    out.add(new Finding("REVIEW", "object-missing", owner, null,
                            "Object " + owner + " exists in IBM's " + from + " dictionary and not in "
                                    + "the " + to + " dictionary, and " + tag + " publishes it",
                            conf, tag, List.of()));
                    continue;
                }
                AttrMeta y = after.attr(an);
                AttrMeta x = before.attr(an);
                // A field its owner does not define in the source has nothing to compare against.
                if (x == null) {
                    continue;
                }
                // With no stock dictionary loaded, every column counts as IBM's own, as in the
                // launch-point check.
                boolean stockAttr = stockFrom.isEmpty() || stockKnows(stockFrom, owner, an);
                if (y == null) {
                    // The target dictionary is incomplete, so absence proves nothing.
                    if (!after.complete()) {
                        continue;   // the target dictionary is incomplete: absence proves nothing
                    }
                    if (!stockAttr) {
                        out.add(new Finding("ENVIRONMENT", "local-extension", owner, an,
                                owner + "." + an + " is not part of IBM's own " + from
                                        + " dictionary either — it is your own field, not something "
                                        + "the release removes, and " + tag + " publishes it.",
                                Confidence.B2, "not present in IBM's shipped " + from + " dictionary",
                                List.of()));
                        continue;
                    }
                    out.add(new Finding("REVIEW", "attribute-absent", owner, an,
                            owner + "." + an + " exists in IBM's " + from
                                    + " dictionary and not in " + to + ", and " + tag
                                    + " publishes it",
                            conf, tag, List.of()));
                    continue;
                }
                // This is a local field that the target also defines under the same name. It is
                // reported in place of comparing the two definitions.
                if (!stockAttr) {
                    out.add(new Finding("REVIEW", "local-vendor-collision", owner, an,
                            owner + "." + an + " is your own field, and " + to
                                    + " defines an attribute with the same name (" + y.type()
                                    + " length " + y.length() + "), and " + tag
                                    + " publishes it. Whichever wins depends on install order — confirm "
                                    + "which definition the target system actually carries before anything "
                                    + "is written against it.",
                            Confidence.B2, tag, List.of()));
                    continue;
                }
                // When either definition is unknown, every comparison below is skipped rather than
                // reported.
                if (unknown(x) || unknown(y)) {
                    continue;
                }
                // Any type difference is BLOCKING here. There is no relaxation allowance as there
                // is for launch points.
                if (!Objects.equals(x.type(), y.type())) {
                    out.add(new Finding("BLOCKING", "type-changed", owner, an,
                            owner + "." + an + " type " + x.type() + " → " + y.type()
                                    + ", and " + tag + " publishes it.",
                            conf, tag, List.of()));
                }
                // Unlike the launch-point check, any length difference is reported here, shorter
                // or longer.
                if (x.length() != y.length()) {
                    out.add(new Finding(glish(an) ? "ENVIRONMENT" : "REVIEW", "length-changed", owner, an,
                            owner + "." + an + " length " + x.length() + " → " + y.length()
                                    + ", and " + tag + " publishes it.",
                            conf, tag, List.of()));
                }
                if (x.scale() != y.scale()) {
                    out.add(new Finding("REVIEW", "scale-changed", owner, an,
                            owner + "." + an + " scale " + x.scale() + " → " + y.scale()
                                    + ", and " + tag + " publishes it.",
                            conf, tag, List.of()));
                }
                // Becoming required is BLOCKING, while no longer being required is REVIEW.
                if (x.required() != y.required()) {
                    out.add(new Finding(y.required() ? "BLOCKING" : "REVIEW", "required-changed", owner, an,
                            owner + "." + an + (y.required() ? " becomes required in "
                                    + to : " is no longer required in " + to) + ", and " + tag
                                    + " publishes it.",
                            conf, tag, List.of()));
                }
            }
        }
        return out;
    }
}
