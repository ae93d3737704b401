package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.build.source.RoleBasedSurface;
import au.com.tellara.mxh.build.source.SourcePlugins;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.MaxType;
import au.com.tellara.mxh.model.MaxVersion;
import au.com.tellara.mxh.model.ObjectMeta;
import au.com.tellara.mxh.ui.Presentation;
import au.com.tellara.mxh.ui.RoleBasedApps;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Builds graded findings for an upgrade from SOURCE to TARGET from dictionary differences, screen
 * bindings and role-based presentations, reading bundled metadata as classpath resources.
 */
public final class Assess {

    /**
     * One risk with its grade, a stable kind, the object and attribute it concerns, the evidence class that
     * proves it and the sites where it is used.
     */
    private record Finding(String grade, String kind, String object, String attribute, String message,
                           Confidence confidence, String evidence, List<String> sites) {
        Finding {
            // A finding with no stated evidence class is a sentence, not a finding.
            if (confidence == null) {
                throw new HarnessException("finding without an evidence-confidence class: "
                        + kind + " " + object + "." + attribute + " — every finding must state what proves it (see Confidence)");
            }
        }
    }

    /**
     * A field bound on a screen that does not exist in the target dictionary. It is BLOCKING when the field is
     * bound directly or every hop came from the customer's own MAXRELATIONSHIP rows; when a hop was read from the
     * shipped graph it is only REVIEW, because the object reached is then an assumption.
     */
    private static Finding screenField(PresentationSurface.Problem x, String to, RelationshipGraph graph, String site) {
        String col = x.object() + "." + x.attribute();
        // A direct binding has no hops to doubt, so it is always BLOCKING with A3.
        if (x.via().isEmpty()) {
            return new Finding("BLOCKING", "screen-field-missing", x.object(), x.attribute(),
                    col + " is bound on a screen and does not exist in " + to + ". The field will not bind.",
                    Confidence.A3, to + " dictionary, via the screen binding", List.of(site));
        }
        String path = pathText(x.via(), graph);
        // BLOCKING only when the weakest hop is CUSTOMER, that is, when no hop came from the
        // shipped graph.
        if (weakestOrigin(x.via(), graph) == RelationshipGraph.Origin.CUSTOMER) {
            return new Finding("BLOCKING", "screen-path-field-missing", x.object(), x.attribute(),
                    col + " is bound on a screen through " + path + ", and does not exist in "
                            + to + ". Every hop came from your own MAXRELATIONSHIP rows, so that is the object your system reaches. The field will not bind.",
                    Confidence.A3,
                    to + " dictionary, via a screen binding followed through their own MAXRELATIONSHIP export", List.of(site));
        }
        // Any shipped-graph hop lowers the grade to REVIEW with B2.
        return new Finding("REVIEW", "screen-path-field-missing-shipped-graph", x.object(), x.attribute(),
                col + " is bound on a screen through " + path + ", and does not exist in " + to + ". "
                        + "At least one hop was read from " + graph.shippedSource() + " rather than from your own "
                        + "MAXRELATIONSHIP rows, so which object this field lands on is our assumption about your "
                        + "install, not your statement of it. Confirm the relationship on your system, then treat "
                        + "this as blocking or drop it.",
                Confidence.B2, to + " dictionary, via a screen binding followed through " + graph.shippedSource(), List.of(site));
    }

    /**
     * A screen-bound field that is missing from the target only because it is the customer's own column: not a
     * release removal and not known to break the screen, so it is graded REVIEW.
     */
    private static Finding screenFieldLocal(PresentationSurface.Problem x, String to, RelationshipGraph graph, String site) {
        String col = x.object() + "." + x.attribute();
        String how = x.via().isEmpty() ? " is bound on a screen"
                : " is bound on a screen through " + pathText(x.via(), graph);
        // Stays false for a direct binding, so the extra hop caveat is only added when a path was
        // followed.
        boolean shippedHop = !x.via().isEmpty() && weakestOrigin(x.via(), graph) != RelationshipGraph.Origin.CUSTOMER;
        return new Finding("REVIEW", "screen-field-local-extension", x.object(), x.attribute(),
                col + how + ", and it is your own column: in your export, not in IBM's shipped dictionary at either "
                        + "release. The stock " + to + " dictionary not carrying it is expected — an in-place upgrade "
                        + "carries your own columns forward — so this is not a release removal and the screen is not "
                        + "known to be broken. Confirm the column is present on the upgraded system before cutover; if "
                        + "it is, the binding is unaffected."
                        + (shippedHop ? " At least one hop was read from " + graph.shippedSource() + " rather than from "
                            + "your own MAXRELATIONSHIP rows, so which object the field lands on is our assumption "
                            + "about your install — confirm the relationship too." : ""),
                Confidence.B2,
                "not present in IBM's shipped dictionary at either release; bound by the screen"
                        + (shippedHop ? ", followed through " + graph.shippedSource() : ""),
                List.of(site));
    }

    /** The hop sequence a screen followed, named so the reader can follow it on their own system. */
    private static String pathText(List<String> via, RelationshipGraph graph) {
        List<String> parts = new ArrayList<>();
        for (String hop : via) {
            int dot = hop.indexOf('.');
            // Each hop is expected as OBJECT.RELATIONSHIP and is split at its first dot; without a
            // dot the substring call throws.
            RelationshipGraph.Hop h = graph.hop(hop.substring(0, dot), hop.substring(dot + 1));
            parts.add(hop + (h.resolved() ? " → " + h.child() : ""));
        }
        // For example, a resolved hop then an unresolved one reads "A.R → B, then B.S".
        return String.join(", then ", parts);
    }

    /** The weakest origin of any hop on the path, as the graph reports it. */
    private static RelationshipGraph.Origin weakestOrigin(List<String> via, RelationshipGraph graph) {
        return graph.weakest(via);
    }

    private static String refine(PresentationSurface.Unresolved u, RelationshipGraph graph) {
        // Only an unknown-relationship with a named hop is refined. Every other reason passes
        // through unchanged.
        if (!"unknown-relationship".equals(u.reason()) || u.hop() == null) return u.reason();

        int dot = u.hop().indexOf('.');
        if (dot < 0) return u.reason();

        RelationshipGraph.Hop h = graph.hop(u.hop().substring(0, dot), u.hop().substring(dot + 1));
        // The graph's reason for the hop wins over the generic one, when it gives one.
        return h.reason() == null ? u.reason() : h.reason();
    }

    /**
     * An Application Designer presentation for an application the target ships as role-based (ISMOBILE). The
     * classic control registry check does not cover such an application, so each one is a REVIEW finding.
     */
    private static List<Finding> roleBasedFindings(String to, Scan scan, Path root, int[] count) {
        if (scan.screens.isEmpty()) return List.of();

        RoleBasedApps target = roleBasedApps(to);
        // Also true when the target has no config.json, since roleBasedApps then returns an empty
        // list.
        if (target.applications() == 0) return List.of();

        List<Finding> out = new ArrayList<>();
        for (Path f : scan.screens) {
            String file = cite(f, root);
            Presentation p;
            // A presentation that fails to parse yields no role-based finding here.
            try { p = Presentation.parse(f); } catch (RuntimeException e) { continue; }

            for (RoleBasedSurface.Problem x : RoleBasedSurface.check(p, file, target)) {
                // Other problem kinds from RoleBasedSurface are ignored by this check.
                if (!x.kind().equals("presentation-role-based")) continue;
                // count is an out-parameter: one increment per finding, read by the caller.
                count[0]++;
                out.add(new Finding("REVIEW", "screen-role-based", x.app(), null,
                        "Application " + x.app() + " is marked ISMOBILE in the " + to + " shipped configuration, and you "
                                + "supplied an Application Designer presentation for it. A role-based application's "
                                + "screen definition is held per application in MAFAPPDATA, whose APP column the "
                                + to + " dictionary declares a BLOB — so this presentation was checked against the "
                                + "classic control registry, and that check does not cover what the target serves "
                                + "for this application.",
                        Confidence.B2, "shipped configuration, " + target.provenance(), List.of(file)));
            }
        }
        return out;
    }

    /** The applications a target ships, with their ISMOBILE flag, from bundled configuration metadata. */
    private static RoleBasedApps roleBasedApps(String version) {
        JsonNode cfg = resource("mxh/metadata/" + version + "/config.json");
        if (cfg == null) return RoleBasedApps.of(version, version, List.of());

        JsonNode entities = cfg.path("kinds").path("application").path("entities");
        List<RoleBasedApps.App> apps = new ArrayList<>();
        for (Iterator<String> it = entities.fieldNames(); it.hasNext();) {
            String name = it.next();
            JsonNode a = entities.path(name);
            apps.add(new RoleBasedApps.App(name, a.path("description").asText(null),
                    a.path("ISMOBILE".toLowerCase()).asBoolean(false)));
        }
        // Provenance falls back to the version string when config.json has no source.
        return RoleBasedApps.of(version, cfg.path("source").asText(version), apps);
    }

    /** A target's control registry, from bundled metadata, or an empty one if it was not preprocessed for it. */
    private static JsonNode registry(String version) {
        JsonNode n = resource("mxh/metadata/" + version + "/controls.json");
        // An absent file gives an empty registry, so the control check finds nothing rather than
        // failing.
        return n == null ? Json.MAPPER.createObjectNode() : n.path("controls");
    }

    /** A target's values for a domain, from bundled metadata — empty, not an error, if it is absent there. */
    private static List<String> targetDomain(String version, String domain) {
        JsonNode doms = resource("mxh/metadata/" + version + "/domains.json");
        if (doms == null) return List.of();
        List<String> out = new ArrayList<>();
        // The domain name is upper-cased for lookup. An unknown domain iterates nothing and
        // returns an empty list.
        for (JsonNode v : doms.path("domains").path(domain.toUpperCase()).path("values")) out.add(v.asText());
        return out;
    }

    /**
     * Filled once, on the first scriptNamed call, and kept for the life of the class. It holds
     * OBJECT.ATTRIBUTE pairs from every release in the file, not just those between source and
     * target.
     */
    private static Set<String> scriptNamedCache;

    /** Objects named in the recorded removals of every release after SOURCE, up to and including TARGET. */
    private static Set<String> scriptScope(String from, String to) {
        // A TreeSet, so dictionaryDiff visits objects in name order and its findings come out in a
        // stable order.
        Set<String> scope = new TreeSet<>();
        JsonNode doc = resource("mxh/changes/removals.json");
        if (doc == null) return scope;

        MaxVersion fromVersion = MaxVersion.parse(from);
        MaxVersion toVersion = MaxVersion.parse(to);
        JsonNode releases = doc.path("releases");
        for (var r = releases.fieldNames(); r.hasNext();) {
            String rel = r.next();
            MaxVersion relVersion;
            // A release key that MaxVersion cannot parse is skipped, not fatal.
            try { relVersion = MaxVersion.parse(rel); } catch (RuntimeException e) { continue; }

            // The window is (from, to]. For example, from 1.0 to 3.0 skips 1.0 and 3.1 but keeps
            // 2.0 and 3.0.
            if (relVersion.compareTo(fromVersion) <= 0 || relVersion.compareTo(toVersion) > 0) continue;
            for (String kind : List.of("attributes", "objects")) {
                for (JsonNode x : releases.path(rel).path(kind)) {
                    // Entries without an object name add nothing.
                    String obj = x.path("object").asText("");
                    if (!obj.isEmpty()) scope.add(obj);
                }
            }
        }
        return scope;
    }

    /** The evidence class of a dictionary difference and the text that states its source. */
    private record Dict(Confidence confidence, String evidence) {}

    /** Whether IBM shipped the object (regardless of whether the attribute is known); true when there is no stock. */
    private static boolean stockKnowsObject(Map<String, ObjectMeta> stockFrom, String obj) {
        // An empty stock map treats every object as shipped, so local-extension-object is never
        // raised without stock.
        return stockFrom.isEmpty() || stockFrom.containsKey(obj);
    }

    /**
     * Whether the attribute existed in IBM's shipped dictionary at SOURCE, or is named by the release's upgrade
     * scripts (script-touched.json).
     */
    private static boolean stockKnows(Map<String, ObjectMeta> stockFrom, String obj, String attr) {
        ObjectMeta m = stockFrom.get(obj);
        // An attribute named in script-touched.json counts as shipped even when the stock object
        // lacks it or is absent.
        return (m != null && m.knows(attr)) || scriptNamed(obj, attr);
    }

    /** True when the release's scripts name this attribute on this object. */
    private static boolean scriptNamed(String obj, String attr) {
        if (obj == null || attr == null) return false;
        if (scriptNamedCache == null) {
            Set<String> all = new HashSet<>();
            JsonNode doc = resource("mxh/changes/script-touched.json");
            if (doc != null) {
                for (Iterator<String> r = doc.path("releases").fieldNames(); r.hasNext();) {
                    JsonNode objects = doc.path("releases").path(r.next());
                    for (Iterator<String> o = objects.fieldNames(); o.hasNext();) {
                        String name = o.next();
                        for (Iterator<String> a = objects.path(name).fieldNames(); a.hasNext();)
                            all.add(name + "." + a.next());
                    }
                }
            }
            scriptNamedCache = all;
        }
        // Lookup keys are upper-cased, but names from the file are stored as written, so they only
        // match if the file holds them in upper case.
        return scriptNamedCache.contains(obj.toUpperCase() + "." + attr.toUpperCase());
    }

    /** @return findings for the upgrader; differences that need no work are only counted in ``noWork``. */
    private static List<Finding> dictionaryDiff(Map<String, ObjectMeta> src, Map<String, ObjectMeta> dst,
                                                Map<String, ObjectMeta> stockFrom, String from, String to,
                                                Set<String> scope, Scan scan, boolean customerExport) {
        List<Finding> out = new ArrayList<>();
        // Only objects in scope are examined. An object in scope but absent from the source
        // dictionary is skipped.
        for (String obj : scope) {
            ObjectMeta srcMeta = src.get(obj);
            ObjectMeta dstMeta = dst.get(obj);
            if (srcMeta == null) continue;

            if (dstMeta == null) {
                if (!stockKnowsObject(stockFrom, obj)) { // stock SOURCE omits it — the customer's own object
                    out.add(new Finding("ENVIRONMENT", "local-extension-object", obj, null,
                            "Object " + obj + " is not part of IBM's own " + from + " dictionary either — it is your own object, not something the release removes. Decide whether to carry it forward to " + to + ".",
                            Confidence.B2, "not present in IBM's shipped " + from + " dictionary", scan.sites(obj, null)));
                    continue;
                }
                out.add(new Finding("REVIEW", "object-missing", obj, null,
                        "Object " + obj + " exists in IBM's " + from + " dictionary and not in the " + to + " dictionary",
                        Confidence.B2, dict(from, to, obj, null).evidence(), scan.sites(obj, null)));
                continue;
            }

            // A differing implementing class is reported once, at the object, as an environment difference.
            if (srcMeta.className() != null && dstMeta.className() != null
                    && !srcMeta.className().equals(dstMeta.className())) {
                // There is no continue after this, so the object's attributes are still compared.
                out.add(new Finding("ENVIRONMENT", "class-differs", obj, null,
                        obj + " implementing class: yours " + srcMeta.className() + ", ours for " + to + " " + dstMeta.className()
                        + ". IBM's upgrade scripts never change an object's class, so this is a difference in installed "
                        + "industry solutions, not a release change. A custom MBO extending the wrong one will not load — confirm against the target system's MAXOBJECT.CLASSNAME.",
                        Confidence.B2, "solution-set confound",
                        scan.sites(obj, null)));
            }

            for (Map.Entry<String, AttrMeta> e : srcMeta.attributes().entrySet()) {
                String an = e.getKey();
                AttrMeta sa = e.getValue(), da = dstMeta.attr(an);
                boolean used = !scan.sites(obj, an).isEmpty(); // touches customer code?

                // With no stock dictionary, every attribute counts as shipped, so the
                // local-extension, no-work and vendor-collision branches below never run.
                boolean stockA = stockFrom.isEmpty() || stockKnows(stockFrom, obj, an);
                Dict dict = dict(from, to, obj, an); // the ONE sourcing rule

                if (da == null) {
                    // Skipping here keeps an incomplete target object from turning every one of
                    // its attributes into a false removal.
                    if (!dstMeta.complete()) continue; // a stub target object is unanalysable, not missing
                    if (!stockA) { // stock SOURCE omits it too: the customer's own column, not an upgrade removal
                        out.add(new Finding("ENVIRONMENT", "local-extension", obj, an,
                                obj + "." + an + " is not part of IBM's own " + from + " dictionary either — it is your own field, not something the release removes. Decide whether to carry it forward to " + to + "."
                                + (used ? " Your code reads or writes it." : ""), Confidence.B2,
                                "not present in IBM's shipped " + from + " dictionary", scan.sites(obj, an)));
                        continue;
                    }
                    // BLOCKING needs both conditions: customer code touches the attribute and the
                    // evidence is B1. Any other combination is REVIEW.
                    String attrGrade = used && dict.confidence() == Confidence.B1 ? "BLOCKING" : "REVIEW";
                    out.add(new Finding(attrGrade, "attribute-absent", obj, an,
                            obj + "." + an + " exists in IBM's " + from + " dictionary and not in " + to
                                    + (used ? " — your code uses it" : ""),
                            dict.confidence(), dict.evidence(), scan.sites(obj, an)));
                    continue;
                }

                // ``da`` exists in the target; a widening of the customer's own field is counted as no work.
                if (!stockA && !unknown(sa) && !unknown(da) && sa.scale() == da.scale()
                        && (Objects.equals(sa.type(), da.type()) || relaxes(sa.type(), da.type()))
                        && da.length() > sa.length()) {
                    scan.noWork.merge("relaxed", 1, Integer::sum);
                    continue;
                }

                if (!stockA && Objects.equals(sa.type(), da.type()) && sa.length() == da.length()
                        && sa.scale() == da.scale()) {
                    scan.noWork.merge("identical", 1, Integer::sum);
                    continue; // already the way the target wants it — no work at all
                }

                // Reached only for a customer-owned attribute whose target shape is neither
                // identical nor a pure widening.
                if (!stockA) { // stock SOURCE omits it, but the TARGET defines this attribute: a vendor clash
                    out.add(new Finding("REVIEW", "local-vendor-collision", obj, an,
                            obj + "." + an + " is your own field, and " + to + " defines an attribute with the same name (" + da.type() + " length " + da.length() + "). Whichever wins depends on install order — confirm which definition the target system actually carries before anything is written against it.",
                            Confidence.B2, "not present in IBM's shipped " + from + " dictionary, but present in " + to, scan.sites(obj, an)));
                    continue;
                }

                // Stock-known attributes with an unknown type on either side are not compared at
                // all, so they yield neither findings nor noWork counts.
                if (unknown(sa) || unknown(da)) continue;

                // Where IBM's stock SOURCE already has the target's shape, the difference is the customer's own
                // (``yours``) and needs no upgrade work.
                AttrMeta stock = customerExport && stockFrom.get(obj) != null ? stockFrom.get(obj).attr(an) : null;

                // Each dimension is cleared in turn, either because stock SOURCE already has the
                // target's shape ("yours") or because the change is a widening ("relaxed"). Every
                // cleared dimension adds one to noWork, so a single attribute can be counted more
                // than once.
                boolean t = !Objects.equals(sa.type(), da.type());
                if (t && stock != null && !unknown(stock) && Objects.equals(stock.type(), da.type())) { scan.noWork.merge("yours", 1, Integer::sum); t = false; }
                else if (t && relaxes(sa.type(), da.type())) { scan.noWork.merge("relaxed", 1, Integer::sum); t = false; }

                boolean l = sa.length() != da.length();
                // Only growth counts as relaxed. For example, 20 → 30 is cleared, but 30 → 20 is
                // reported unless stock SOURCE is already 20.
                if (l && stock != null && stock.length() == da.length()) { scan.noWork.merge("yours", 1, Integer::sum); l = false; }
                else if (l && da.length() > sa.length()) { scan.noWork.merge("relaxed", 1, Integer::sum); l = false; }

                // Scale has no widening rule, so only a stock match clears it.
                boolean sc = sa.scale() != da.scale();
                if (sc && stock != null && stock.scale() == da.scale()) { scan.noWork.merge("yours", 1, Integer::sum); sc = false; }

                boolean rq = sa.required() != da.required();
                // Dropping a requirement is always relaxed work. Gaining one counts as "yours"
                // only when the stock source attribute was already required; otherwise it stays a
                // required-changed finding.
                if (rq && (!da.required() || (stock != null && stock.required() == da.required()))) { scan.noWork.merge(da.required() ? "yours" : "relaxed", 1, Integer::sum); rq = false; }

                boolean p = sa.persistent() != da.persistent();
                // Persistence also has no widening rule, so only a stock match clears it.
                if (p && stock != null && stock.persistent() == da.persistent()) { scan.noWork.merge("yours", 1, Integer::sum); p = false; }

                if (t) {
                    // A non-persistent Designer ControlSet property going ALN to LOWER is configuration, not stored data.
                    boolean codeSupplied = scan.files > 0 || scan.jarsScanned > 0;
                    // All seven conditions must hold. The grade stays REVIEW either way; this only
                    // changes the message and records a presentation rule.
                    boolean designerConfiguration = obj.startsWith("CTRL_")
                            && !dstMeta.persistent()
                            && "psdi.app.designer.virtual.ControlSet".equals(dstMeta.className())
                            && !sa.persistent()
                            && !da.persistent()
                            && sa.type().name().equals("ALN")
                            && da.type().name().equals("LOWER");
                    String typeGrade = "REVIEW";
                    if (designerConfiguration) {
                        scan.presentationRules.add("assessment.investigated-severity@1 | "
                                + obj + "." + an + " -> virtual Designer configuration review");
                    }
                    out.add(new Finding(typeGrade, "type-changed", obj, an,
                            obj + "." + an + " type " + sa.type() + " → " + da.type()
                            + (designerConfiguration
                               ? ". This non-persistent Designer ControlSet property changes configuration "
                                   + "normalization. Validate accepted literals and case-sensitive event handlers, "
                                   + "then save/reopen and exercise the control; this is not evidence of persisted "
                                   + "business-row corruption."
                               : ". Check stored values and consumers for case, rounding and conversion effects. "
                                   + "A type difference alone does not establish a failure.")
                            + (!used && codeSupplied ? " No line of the supplied code reads or writes it, so nothing you own is known to break; anything outside the supplied code that carries it — an integration, a report — is what to check." : ""),
                            dict.confidence(), dict.evidence(), scan.sites(obj, an)));
                }
                // GL-like names are graded ENVIRONMENT and everything else REVIEW, under the same
                // evidence.
                if (l) out.add(new Finding(glish(an) ? "ENVIRONMENT" : "REVIEW", "length-changed", obj, an,
                        obj + "." + an + " length " + sa.length() + " → " + da.length()
                        + (glish(an)
                           ? ". GL segment length is configured per installation, so this is probably a configuration difference rather than a release change."
                           : ". Check anything that pads, truncates or length-validates it, and the receiving side of any integration that carries it."),
                        dict.confidence(), dict.evidence(), scan.sites(obj, an)));
                if (sc) out.add(new Finding("REVIEW", "scale-changed", obj, an,
                        obj + "." + an + " scale " + sa.scale() + " → " + da.scale(),
                        dict.confidence(), dict.evidence(), scan.sites(obj, an)));
                if (rq) {
                    // A newly required &AUTOKEY& attribute also records a presentation rule
                    // alongside the finding.
                    if (da.required() && "&AUTOKEY&".equals(da.defaultValue())) {
                        scan.presentationRules.add("assessment.investigated-severity@1 | "
                                + obj + "." + an + " -> autokey preflight review");
                    }
                    out.add(new Finding("REVIEW", "required-changed", obj, an,
                            obj + "." + an + (da.required()
                            ? " becomes required in " + to + ("&AUTOKEY&".equals(da.defaultValue())
                                ? "; target metadata declares &AUTOKEY&. Verify generator configuration, existing-row "
                                    + "backfill and every create path. A configured default is not proof that "
                                    + "generation succeeds."
                                : " — inserts require a supplied or system-generated value; verify initialization "
                                    + "and existing-row backfill")
                            : " is no longer required in " + to),
                            dict.confidence(), dict.evidence(), scan.sites(obj, an)));
                }
                if (p) out.add(new Finding("REVIEW", "persistence-changed", obj, an,
                        obj + "." + an + " persistent " + sa.persistent() + " → " + da.persistent(),
                        dict.confidence(), dict.evidence(), scan.sites(obj, an)));
            }
        }
        return out;
    }

    /**
     * True if {@code from} to {@code to} is a widening that existing data cannot fail: UPPER or LOWER to ALN or
     * LONGALN, ALN to LONGALN, or a wider integer type. An identical type is not a relaxation.
     */
    static boolean relaxes(MaxType from, MaxType to) {
        // Direction matters: ALN to UPPER, or BIGINT to INTEGER, returns false.
        if ((from == MaxType.UPPER || from == MaxType.LOWER) && (to == MaxType.ALN || to == MaxType.LONGALN)) return true;
        if (from == MaxType.ALN && to == MaxType.LONGALN) return true;
        if (from == MaxType.SMALLINT && (to == MaxType.INTEGER || to == MaxType.BIGINT)) return true;
        return from == MaxType.INTEGER && to == MaxType.BIGINT;
    }

    /** A gl segment — its length is a deployment configuration, so a length change there is likely the customer's, not the upgrade's. */
    private static boolean glish(String attr) {
        // A case-sensitive substring test, so any name ending in GL counts, as does any name
        // containing GLACCOUNT.
        return attr.contains("GLACCOUNT") || attr.endsWith("GL") || attr.contains("CONTROLACC")
                || attr.contains("GLDEBIT") || attr.contains("GLCREDIT");
    }

    private static boolean unknown(AttrMeta a) { return a == null || a.type() == MaxType.UNKNOWN; }

    /** Parse every JSON schema, or every schema of an OpenAPI/Swagger document, under {@code dir} into object metadata. */
    private static List<ObjectMeta> readObjectStructures(Path dir, String version, Scan scan) {
        List<ObjectMeta> out = new ArrayList<>();
        // A null or non-directory path yields an empty list, not an error.
        if (dir == null || !Files.isDirectory(dir)) return out;
        // Any unreadable or malformed file aborts the whole read with a HarnessException.
        try (Stream<Path> fs = Files.walk(dir)) {
            // Sorted, so the output order does not depend on the file system's walk order.
            for (Path p : fs.filter(Files::isRegularFile).filter(path -> path.toString().endsWith(".json"))
                    .sorted().toList()) {
                // Recorded before parsing, so a file that then fails to parse is still listed as
                // read.
                scan.read.add(p);
                JsonNode doc = Json.MAPPER.readTree(p.toFile());
                // An OpenAPI or Swagger document gives one ObjectMeta per entry under
                // components.schemas. Any other file gives one, named by its file name without
                // ".json".
                if (doc.has("openapi") || doc.has("swagger")) {
                    for (Iterator<Map.Entry<String, JsonNode>> it = doc.path("components").path("schemas").fields();
                         it.hasNext();) {
                        var e = it.next();
                        out.add(SourcePlugins.JsonSchema.fromSchema(e.getKey(), e.getValue(), version, "openapi:" + p.getFileName()));
                    }
                } else {
                    String name = p.getFileName().toString().replaceFirst("\\.json$", "");
                    out.add(SourcePlugins.JsonSchema.fromSchema(name, doc, version, "jsonschema:" + p.getFileName()));
                }
            }
        } catch (Exception e) { throw new HarnessException("read object structures " + dir, e); }
        return out;
    }

    /**
     * A launch point at which custom script code runs: its script, type, object, attribute and event, where it
     * was read from, and the relationship hops it was reached through.
     */
    private record LaunchPoint(String name, String script, String type, String object, String attribute, String event,
                               String source, List<String> via) {
        LaunchPoint {
            // A null via becomes empty. Otherwise it is copied into an unmodifiable list, so later
            // changes to the caller's list do not reach here.
            via = via == null ? List.of() : List.copyOf(via);
        }

        LaunchPoint(String name, String script, String type, String object, String attribute, String event,
                    String source) {
            this(name, script, type, object, attribute, event, source, List.of());
        }

        /** A readable label naming the launch point, its script, its event and its path. */
        String tag() {
            // For example, name LP1, script S1, event save and via [A.B] give "launch point LP1 on
            // script S1 (save), through A.B". A blank script or event is left out.
            String what = "launch point " + name + (script.isBlank() ? "" : " on script " + script);
            String where = event.isBlank() ? what : what + " (" + event + ")";
            return via.isEmpty() ? where : where + ", through " + String.join(" then ", via);
        }
    }
}
