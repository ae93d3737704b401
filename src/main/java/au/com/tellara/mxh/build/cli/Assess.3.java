package au.com.tellara.mxh.build.cli;
import au.com.tellara.mxh.build.source.PresentationContextRules;
import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.build.source.TargetEvidence;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.mbo.ComposedBaseline;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.MaxVersion;
import au.com.tellara.mxh.model.ObjectMeta;
import au.com.tellara.mxh.model.RelMeta;
import au.com.tellara.mxh.ui.Presentation;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public final class Assess {

    /**
     * One assessment result: its grade (BLOCKING, REVIEW, ENVIRONMENT, ranked in that order by
     * {@link #grade(String)}), what it concerns, the evidence that proves it and the code sites
     * it was found at. A finding without a confidence class is rejected.
     */
    private record Finding(String grade, String kind, String object, String attribute,
                           String message, Confidence confidence, String evidence,
                           List<String> sites) {
        /**
         * Every Finding is built through this constructor, so no finding can exist without a
         * confidence class.
         */
        Finding {
            if (confidence == null) {
                throw new HarnessException("finding without an evidence-confidence class: " + kind
                        + " " + object + "." + attribute + " — every finding must state what proves it (see Confidence)");
            }
        }
    }

    /**
     * Result of solution detection. {@code evidence} is why each applied solution was chosen;
     * {@code sameFootprint} maps an alias to the footprint it was composed as.
     * {@code availableButNotSeen} is every offered solution that was neither applied nor an alias.
     */
    record Detection(List<String> applied, List<String> declared,
                                      Map<String, String> evidence,
                                      Map<String, String> sameFootprint,
                                      List<String> availableButNotSeen) {}

    /**
     * Work out which solutions are installed. A solution named with {@code --solutions} is taken
     * as declared; otherwise a solution is adopted only when at least five of its own objects,
     * and at least half of them, are present here.
     */
    private static Detection detectSolutions(JsonNode doc, List<String> declared,
                                                             Map<String, ObjectMeta> src, Scan scan) {
        List<String> all = new ArrayList<>();
        if (doc != null) {
            doc.path("solutions").fieldNames().forEachRemaining(all::add);
        }
        // all is filled before this return, but with no document it is empty, so nothing is
        // reported as available.
        if (doc == null) {
            return new Detection(List.of(), declared, Map.of(), Map.of(), all);
        }
        Map<String, String> ev = new LinkedHashMap<>();
        List<String> candidates = new ArrayList<>();
        // Declared names that the document does not offer are dropped without a message, and
        // candidates keep the order given on the command line.
        if (!declared.isEmpty()) {
            for (String s : declared) {
                if (all.contains(s)) {
                    candidates.add(s);
                }
            }
            for (String s : candidates) {
                ev.put(s, "declared with --solutions");
            }
        } else {
            Set<String> present = new HashSet<>(src.keySet());
            present.addAll(scan.objects);
            for (String name : all) {
                JsonNode s = doc.path("solutions").path(name);
                List<String> own = new ArrayList<>();
                for (JsonNode n : s.path("objects")) {
                    own.add(n.asText());
                }
                // Solutions listing fewer than five objects are never auto-detected, even when
                // every one is present. For example, 4 of 4 present is skipped, 5 of 10 gives
                // ratio 0.5 and is adopted, and 6 of 13 gives about 0.46 and is not.
                if (own.size() < 5) {
                    continue;
                }
                // Each list entry is counted, so a duplicated object name counts twice in both hit
                // and own.size(). Matching against present is case-sensitive.
                long hit = own.stream().filter(present::contains).count();
                double ratio = (double) hit / own.size();
                if (hit >= 5 && ratio >= 0.5) {
                    candidates.add(name);
                    ev.put(name, hit + " of its " + own.size() + " objects are present on this system");
                }
            }
        }
        // Compose the candidates; an alias that ships the identical dictionary is recorded as
        // the same footprint rather than as a separate solution.
        ComposedBaseline composed = ComposedBaseline.compose(doc, candidates);
        // The returned lists and evidence follow the names the composition reports, not the
        // candidates list, so a candidate that compose does not return gets no evidence entry.
        List<String> applied = composed.names();
        Map<String, String> sameFootprint = new LinkedHashMap<>();
        for (ComposedBaseline.Footprint fp : composed.footprints()) {
            for (String alias : fp.alsoKnownAs()) {
                // Each alias appends its own clause, so a footprint with two aliases carries two
                // "; ... ships the identical dictionary" clauses after its original reason.
                sameFootprint.put(alias, fp.name());
                ev.put(fp.name(), ev.getOrDefault(fp.name(), "applied") + "; "
                        + alias + " ships the identical dictionary and is composed as the same footprint");
            }
        }
        // This is rebuilt in applied order, and evidence recorded for names that did not end up
        // applied is discarded here.
        Map<String, String> evidence = new LinkedHashMap<>();
        for (String n : applied) {
            evidence.put(n, ev.getOrDefault(n, "applied"));
        }
        // A solution is "available but not seen" only when it is neither applied nor recorded as
        // an alias of an applied footprint.
        List<String> rest = all.stream()
                .filter(x -> !applied.contains(x) && !sameFootprint.containsKey(x))
                .toList();
        return new Detection(applied, declared.isEmpty() ? List.of() : declared,
                evidence, sameFootprint, rest);
    }

    /**
     * The composed baseline's disagreements, turned into ENVIRONMENT findings for objects in
     * scope: columns whose definitions disagree, columns several add-ons agree on, objects whose
     * implementing class is unknown, and objects created by more than one add-on.
     */
    private static List<Finding> solutionCollisions(ComposedBaseline baseline,
                                                                    Map<String, ObjectMeta> src,
                                                                    Set<String> scope, Scan scan) {
        // When nothing was composed, there is nothing to compare, so there are no findings.
        if (!baseline.composed()) {
            return List.of();
        }
        List<Finding> out = new ArrayList<>();
        for (ComposedBaseline.Column c : baseline.undetermined()) {
            if (!scope.contains(c.object())) {
                continue;
            }
            out.add(new Finding("ENVIRONMENT", "solution-collision", c.object(), c.attribute(),
                    c.key() + " is defined by more than one of your add-ons, and they do not agree: "
                            + String.join("; ", c.statements())
                            + ". Which definition this system carries depends on which add-on installed"
                            + " last, and no IBM artefact records that — so the composed baseline leaves"
                            + " this column's type unknown rather than picking one. Read it off the system's"
                            + " own MAXATTRIBUTE before anything is written against it.",
                    Confidence.A1,
                    "solution .dbc scripts: " + String.join("; ", c.citations()),
                    scan.sites(c.object(), c.attribute())));
        }
        // Agreed but shared: the definition does not depend on install order, but the column
        // is not solely owned by one add-on.
        for (ComposedBaseline.Column c : baseline.agreed()) {
            if (!scope.contains(c.object())) {
                continue;
            }
            List<String> said = c.statements();
            List<String> silent = c.owners().stream()
                    .filter(x -> !c.statedBy().containsKey(x)).toList();
            // With two or more statements, only the first is quoted. With one statement and silent
            // owners A and B, this reads "only <statement>, while A and B add the column without
            // defining it", and "adds" is used when a single owner is silent.
            String basis = said.size() > 1
                    ? "all of them define it the same way — " + said.get(0)
                    : said.size() == 1
                    ? "only " + said.get(0) + ", while "
                      + String.join(" and ", silent) + " add" + (silent.size() == 1 ? "s" : "")
                      + " the column without defining it"
                    : "none of them defines it, so the baseline carries the resource's default type";
            out.add(new Finding("ENVIRONMENT", "solution-collision-agreed", c.object(), c.attribute(),
                    c.key() + " is added by " + String.join(" and ", c.owners()) + ": " + basis
                            + ". Nothing to decide — the definition does not turn on install order."
                            + " Recorded because the column is not solely owned: retiring one of these"
                            + " add-ons does not on its own remove it.",
                    Confidence.A1,
                    "solution .dbc scripts: " + String.join("; ", c.citations()),
                    scan.sites(c.object(), c.attribute())));
        }
        // An object extended by more than one install has no class derivable from the shipped
        // data, so the finding says unknown instead of guessing.
        for (String obj : baseline.classUnknown(src)) {
            if (!scope.contains(obj)) {
                continue;
            }
            // This is B2 rather than A1 because the conclusion comes from the composed stack, not
            // from any one script statement.
            out.add(new Finding("ENVIRONMENT", "solution-stack-class-unknown", obj, null,
                    obj + " is extended by more than one of your add-ons, so its implementing class on your"
                            + " system is not derivable from IBM's shipped data: no solution's .dbc declares"
                            + " a classname on a base object, and the base dictionary's own class is IBM's,"
                            + " which is not what an add-on leaves behind. This assessment marks it unknown"
                            + " rather than guessing. A custom MBO extending the wrong one will not load, so read"
                            + " the real one off the system's own MAXOBJECT.CLASSNAME before writing against it.",
                    Confidence.B2,
                    "composed solution stack (" + String.join(", ", baseline.names())
                            + "); no solution .dbc declares a classname on a base object",
                    scan.sites(obj, null)));
        }
        // An object created by more than one installed add-on: which definition this system
        // carries depends on install order.
        for (ComposedBaseline.ContestedObject o : baseline.contestedObjects()) {
            if (!scope.contains(o.object())) {
                continue;
            }
            out.add(new Finding("ENVIRONMENT", "solution-stack-object-contested", o.object(), null,
                    o.object() + " is created by more than one of your add-ons ("
                            + String.join(", ", o.owners()) + "). Each ships its own definition and its"
                            + " own implementing class for it, and which one this system ended up with"
                            + " depends on install order. Confirm the object and its MAXOBJECT.CLASSNAME"
                            + " against the system itself.",
                    Confidence.A1,
                    "solution .dbc scripts: " + String.join(", ", o.owners()),
                    scan.sites(o.object(), null)));
        }
        return out;
    }

    /**
     * A lower number ranks first, and any string other than the three grades ranks 3, after all of
     * them.
     */
    private static int grade(String g) {
        return switch (g) {
            case "BLOCKING" -> 0;
            case "REVIEW" -> 1;
            case "ENVIRONMENT" -> 2;
            default -> 3;
        };
    }

    /**
     * Removals the install scripts themselves name for releases after {@code from} up to and
     * including {@code to}: attributes, objects and relationships. Attributes and objects that
     * the target dictionary still has, and relationships the target pack still ships, are not
     * reported.
     */
    private static List<Finding> scriptStatedRemovals(String from, String to,
                                                                      Map<String, ObjectMeta> dst,
                                                                      Set<String> scope, Scan scan) {
        JsonNode doc = resource("mxh/changes/removals.json");
        if (doc == null) {
            return List.of();
        }
        // Unlike dict, a from or to that does not parse is not caught here and propagates to the
        // caller.
        MaxVersion a = MaxVersion.parse(from);
        MaxVersion b = MaxVersion.parse(to);
        Set<String> targetRels = packRelationships(to);
        List<Finding> out = new ArrayList<>();
        JsonNode releases = doc.path("releases");
        Iterator<String> it = releases.fieldNames();
        while (it.hasNext()) {
            String rel = it.next();
            MaxVersion v;
            try {
                v = MaxVersion.parse(rel);
            } catch (RuntimeException e) {
                // keys that are not release versions are skipped
                continue;
            }
            // The window is (from, to]. A release equal to from was already installed and is
            // skipped, while one equal to to is included.
            if (v.compareTo(a) <= 0 || v.compareTo(b) > 0) {
                continue;
            }
            for (JsonNode x : releases.path(rel).path("attributes")) {
                String obj = x.path("object").asText("");
                String attr = x.path("attribute").asText("");
                // Entries missing an object or attribute are skipped, and scope is matched against
                // the object exactly as the script spells it.
                if (obj.isEmpty() || attr.isEmpty() || !scope.contains(obj)) {
                    continue;
                }
                if (x.path("redefined").asBoolean(false)) {
                    // the script puts it back after removing it
                    continue;
                }
                ObjectMeta target = dst.get(obj);
                if (target != null && target.knows(attr)) {
                    continue; // present in the target dictionary
                }
                List<String> sites = scan.sites(obj, attr);
                // The same removal is BLOCKING when the scan found code sites for it, and REVIEW
                // when it found none.
                out.add(new Finding(sites.isEmpty() ? "REVIEW" : "BLOCKING",
                        "attribute-removed", obj, attr,
                        obj + "." + attr + " is removed on the path to " + to
                                + (sites.isEmpty()
                                ? " (no reference found in the code supplied)"
                                : " and your code reads or writes it"),
                        Confidence.A1, rel + " · " + x.path("script").asText(""), sites));
            }
            for (JsonNode x : releases.path(rel).path("objects")) {
                String obj = x.path("object").asText("");
                if (obj.isEmpty() || !scope.contains(obj) || x.path("redefined").asBoolean(false)) {
                    continue;
                }
                // An object still in the target dictionary (exact-key lookup) is not reported,
                // whatever the script says.
                if (dst.containsKey(obj)) {
                    continue; // present in the target dictionary
                }
                List<String> objSites = scan.sites(obj, null);
                out.add(new Finding(objSites.isEmpty() ? "REVIEW" : "BLOCKING",
                        "object-removed", obj, null,
                        "Object " + obj + " is removed on the path to " + to + " and does not exist there"
                                + (objSites.isEmpty() ? " (no reference found in the code supplied;"
                                        + " its rows are a migration question)" : " and your code names it"),
                        Confidence.A1, rel + " · " + x.path("script").asText(""), objSites));
            }
            for (JsonNode x : releases.path(rel).path("relationships")) {
                String name = x.path("name").asText("");
                // Relationship names are matched uppercased against the scan's relationships.
                if (name.isEmpty() || !scan.relationships.contains(name.toUpperCase())) {
                    continue;
                }
                // The scan records the parents each relationship name was traversed from, with
                // "?" where the parent could not be determined. A traversal from the script's
                // parent is BLOCKING; one from an undetermined parent is REVIEW.
                Set<String> parents = scan.relationshipParents.getOrDefault(name.toUpperCase(), Set.of("?"));
                String scriptParent = x.path("parent").asText("").toUpperCase();
                // An empty script parent never matches, so such an entry is reported only when
                // some traversal had an undetermined parent. It then checks the name-only key,
                // which packRelationships adds for every shipped relationship, so any same-named
                // relationship in the target pack suppresses it.
                boolean parentMatches = !scriptParent.isEmpty() && parents.contains(scriptParent);
                boolean parentUnknown = parents.contains("?");
                // Traversals only from known parents other than the script's parent are not
                // affected by this removal.
                if (!parentMatches && !parentUnknown) {
                    continue;
                }
                if (targetRels.contains(relKey(x.path("parent").asText(""), name))) {
                    continue; // the target pack still ships this relationship
                }
                out.add(new Finding(parentMatches ? "BLOCKING" : "REVIEW",
                        "relationship-removed", x.path("parent").asText(null), name.toUpperCase(),
                        parentMatches
                                ? "Relationship " + scriptParent + "." + name + " is removed on the path to "
                                  + to + " and your code traverses it from " + scriptParent
                                : "Relationship " + scriptParent + "." + name + " is removed on the path to "
                                  + to + ", and your code traverses a relationship named " + name
                                  + " from an object the scan could not determine. If that object is "
                                  + scriptParent + " the traversal breaks; if it is not, nothing changes.",
                        Confidence.A1, rel + " · " + x.path("script").asText(""), scan.relSites(name)));
            }
        }
        return out;
    }

    /**
     * A parent-keyed relationship identity, {@code PARENT|NAME}. An empty or null parent gives
     * the name-only key.
     */
    private static String relKey(String parent, String name) {
        // For example, (" asset ", "Doclinks ") gives "ASSET|DOCLINKS", while (null, "x") and ("",
        // "x") both give "X".
        String p = parent == null ? "" : parent.trim().toUpperCase();
        return (p.isEmpty() ? "" : p + "|") + name.trim().toUpperCase();
    }

    /** The pack's relationships, each keyed both with its parent and by name only. */
    private static Set<String> packRelationships(String version) {
        JsonNode doc = resource("mxh/metadata/" + version + "/relationships.json");
        Set<String> out = new HashSet<>();
        if (doc == null) {
            return out;
        }
        // Relationships listed as unsupported still count as shipped by the target pack.
        for (String field : List.of("relationships", "unsupported")) {
            for (JsonNode r : doc.path(field)) {
                String name = r.path("name").asText("");
                if (name.isBlank()) {
                    continue;
                }
                out.add(relKey(r.path("parent").asText(""), name));
                // The name-only key lets a lookup with an unknown parent match this relationship
                // under any parent.
                out.add(relKey("", name)); // name-only key
            }
        }
        return out;
    }

    /**
     * The dictionary half of a finding, named by what proves it. A finding about an object is
     * the dictionary comparison alone (B2). A finding about one attribute is raised to B1 when
     * an install script between the two versions touched that attribute.
     */
    private record Dict(Confidence confidence, String evidence) {}

    private static Dict dict(String from, String to, String obj, String attr) {
        String observed = "dictionary " + from + " vs " + to;
        // Object-level findings stay B2 without reading the change file.
        if (attr == null) {
            return new Dict(Confidence.B2, observed);
        }
        JsonNode doc = resource("mxh/changes/script-touched.json");
        if (doc == null) {
            return new Dict(Confidence.B2, observed);
        }
        MaxVersion a;
        MaxVersion b;
        // A from or to that does not parse falls back to B2 instead of failing the finding.
        try {
            a = MaxVersion.parse(from);
            b = MaxVersion.parse(to);
        } catch (RuntimeException e) {
            return new Dict(Confidence.B2, observed);
        }
        JsonNode releases = doc.path("releases");
        Iterator<String> it = releases.fieldNames();
        while (it.hasNext()) {
            String rel = it.next();
            MaxVersion v;
            try {
                v = MaxVersion.parse(rel);
            } catch (RuntimeException e) {
                // keys that are not release versions are skipped
                continue;
            }
            if (v.compareTo(a) <= 0 || v.compareTo(b) > 0) {
                continue;
            }
            // The lookup is releases → release → object → attribute, with exact-case keys.
            JsonNode touched = releases.path(rel).path(obj).path(attr);
            if (touched.isMissingNode()) {
                continue;
            }
            JsonNode scripts = touched.path("scripts");
            // For example, scripts ["a.dbc", "b.dbc", "c.dbc"] in release R give "R · a.dbc (+2
            // more)", and an empty or absent scripts list gives just "R".
            String named = scripts.isEmpty()
                    ? rel
                    : rel + " · " + scripts.get(0).asText()
                      + (scripts.size() > 1 ? " (+" + (scripts.size() - 1) + " more)" : "");
            // The first matching release in the document's field order is cited, and later
            // releases that also touched the attribute are not mentioned.
            return new Dict(Confidence.B1, observed + ", corroborated by " + named);
        }
        return new Dict(Confidence.B2, observed);
    }

    /**
     * Rewrites findings against the live-target witness, producing exactly one output per input in
     * the same order. The checks run in order and the first that applies wins, so an extension
     * kind is never also treated as a removal.
     */
    private static List<Finding> evidenceResolution(List<Finding> findings, TargetEvidence witness) {
        List<Finding> result = new ArrayList<>();
        for (Finding f : findings) {
            // A null object becomes "" only for witness lookups, and rewritten findings keep the
            // original, possibly null, object.
            String object = f.object == null ? "" : f.object;
            boolean extension = Set.of("local-extension", "local-extension-object",
                    "local-vendor-collision", "config-local-extension").contains(f.kind);
            boolean present = f.attribute == null
                    ? witness.hasObject(object) : witness.hasField(object, f.attribute);

            // A local-extension kind that the target lab also has is reframed as ENVIRONMENT
            // product scope. Confidence, evidence and sites are carried over.
            if (extension && present) {
                result.add(new Finding("ENVIRONMENT", "product-scope", f.object, f.attribute,
                        object + (f.attribute == null ? "" : "." + f.attribute)
                                + " needs product ownership and target-composition confirmation. Absence"
                                + " from the base source reference does not establish customer ownership."
                                + " It is present in the recorded target lab composition.",
                        f.confidence,
                        f.evidence + "; original observation " + f.kind
                                + (present && f.attribute != null
                                ? "; " + witness.fieldEvidence(object, f.attribute) : ""),
                        f.sites));
                continue;
            }

            // Only BLOCKING removals are downgraded. A REVIEW removal whose subject is present in
            // the target passes through unchanged.
            if (f.grade.equals("BLOCKING")
                    && Set.of("object-removed", "attribute-removed", "attribute-absent").contains(f.kind)
                    && present) {
                result.add(new Finding("REVIEW", "target-presence-review", f.object, f.attribute,
                        object + (f.attribute == null ? "" : "." + f.attribute)
                                + " has removal evidence but is present in the target lab composition."
                                + " Resolve product scope and redefinition before prescribing remediation.",
                        f.confidence, f.evidence + "; positive live-target witness", f.sites));
                continue;
            }

            // The finding's object is used as the class name for the CRONTASKDEF check.
            if (f.kind.equals("config-class-removed") && witness.hasClass(object)) {
                result.add(new Finding("REVIEW", "target-class-reference", f.object, f.attribute,
                        "The target lab CRONTASKDEF still names " + object
                                + ". This contradicts an unconditional removal claim; verify the deployed"
                                + " provider, instance scope and execution before replacement.",
                        f.confidence,
                        f.evidence + "; positive target CRONTASKDEF reference (not proof of class loading)",
                        f.sites));
                continue;
            }

            result.add(f);
        }
        return result;
    }

    /**
     * Checks every scanned screen against the target control registry and dictionaries, and
     * collects the unresolved and followed bindings into the given lists.
     */
    private static List<Finding> presentationFindings(String to, Map<String, ObjectMeta> src,
                                                                      Map<String, ObjectMeta> dst,
                                                                      Scan scan, Path root,
                                                                      RelationshipGraph graph,
                                                                      List<PresentationSurface.Unresolved> unresolved,
                                                                      List<PresentationSurface.Followed> followed,
                                                                      Set<String> reportedAbsent,
                                                                      Set<String> localExtensions) {
        // Passing null from and unchanged disables the source-registry comparison and the
        // "unchanged" buckets, so every problem below that would otherwise be bucketed becomes a
        // finding.
        return presentationFindings(to, src, dst, scan, root, graph, unresolved, followed,
                reportedAbsent, localExtensions, null, null);
    }

    private static List<Finding> presentationFindings(String to, Map<String, ObjectMeta> src,
                                                                      Map<String, ObjectMeta> dst,
                                                                      Scan scan, Path root,
                                                                      RelationshipGraph graph,
                                                                      List<PresentationSurface.Unresolved> unresolved,
                                                                      List<PresentationSurface.Followed> followed,
                                                                      Set<String> reportedAbsent,
                                                                      Set<String> localExtensions,
                                                                      String from, List<Set<String>> unchanged) {
        // With no screens, no findings are produced and the caller's lists are left untouched.
        if (scan.screens.isEmpty()) {
            return List.of();
        }
        JsonNode registry = registry(to);
        String fromShipped = from == null ? null : shippedAtOrBelow(from);
        // The source registry is loaded only when from is given and shippedAtOrBelow yields a
        // version. Otherwise unknown properties are always reported.
        JsonNode sourceRegistry = fromShipped == null ? null : registry(fromShipped);
        PresentationSurface.Target target = new PresentationSurface.Target() {
            // This is built on the first objectsWith call and reused for the lifetime of this
            // target.
            private Map<String, Set<String>> owners;

            @Override
            public Optional<ObjectMeta> object(String name) {
                // The name is uppercased before lookup, so dst must be keyed by uppercase object
                // names for this to find anything.
                return Optional.ofNullable(dst.get(name.toUpperCase()));
            }

            @Override
            public Optional<RelMeta> rel(String object, String name) {
                return graph.rel(object, name);
            }

            @Override
            public List<String> domainValues(String domain) {
                return Assess.targetDomain(to, domain);
            }

            @Override
            public boolean hasRelationships() {
                return !graph.isEmpty();
            }

            @Override
            public String version() {
                return to;
            }

            @Override
            public void contextRuleApplied(String ruleId, String site, String object) {
                scan.presentationRules.add(ruleId + " | " + site + " -> " + object);
            }

            @Override
            public Set<String> objectsWith(String attribute) {
                if (owners == null) {
                    owners = new HashMap<>();
                    // source and target dictionaries, unioned
                    for (Map<String, ObjectMeta> dict : List.of(src, dst)) {
                        for (ObjectMeta o : dict.values()) {
                            for (String a : o.attributes().keySet()) {
                                owners.computeIfAbsent(a.toUpperCase(), k -> new TreeSet<>())
                                        .add(o.name().toUpperCase());
                            }
                        }
                    }
                }
                return owners.getOrDefault(attribute.toUpperCase(), Set.of());
            }
        };
        List<Finding> out = new ArrayList<>();
        for (Path f : scan.screens) {
            String file = cite(f, root);
            PresentationSurface.Result r;
            try {
                r = PresentationSurface.check(Presentation.parse(f), file, registry,
                        PresentationSurface.CTRL_OBJECTS, target);
            } catch (RuntimeException e) {
                // A screen that fails to parse or check is skipped, with nothing recorded for it
                // in findings, unresolved or followed.
                continue;
            }
            for (PresentationSurface.Unresolved u : r.unresolved()) {
                // Each unresolved binding is rebuilt with the result of refine(u, graph) as its
                // last field and recorded both in the caller's list and on the scan.
                PresentationSurface.Unresolved refined = new PresentationSurface.Unresolved(u.site(), u.binding(), u.hop(), refine(u, graph));
                unresolved.add(refined);
                scan.presentationUnresolved.add(refined);
            }
            followed.addAll(r.followed());
            for (PresentationSurface.Problem x : r.problems()) {
                // A presentation finding cites only the file, not a position within it.
                String site = file;
                switch (x.kind()) {
                    case "presentation-control" -> out.add(new Finding("REVIEW",
                            "screen-control-unknown", x.object(), null,
                            "<" + x.control() + "> is absent from the supplied " + to + " registry. "
                                    + "Confirm its base, add-on or vendor provider before changing the screen."
                                    + (scan.targetEvidence.hasControl(x.control()) ? " The same control is present in the target lab presentation extract." : ""), Confidence.A3,
                            to + " supplied control registry; provider completeness unconfirmed", List.of(site)));
                    // The unchanged buckets are used by index: 0 holds control properties the
                    // source registry also lacks, 1 holds attributes unknown at the source owner,
                    // and 2 holds local extensions reached only directly or through customer
                    // relationships. When unchanged is non-null, it must hold at least three sets.
                    case "presentation-property" -> {
                        // a property the source registry also lacks on a known control is not
                        // a change of the upgrade
                        if (unchanged != null && sourceRegistry != null && !sourceRegistry.isEmpty()
                                && sourceRegistry.path(x.control()).isObject()
                                && !sourceRegistry.path(x.control()).path("properties").has(x.attribute())) {
                            unchanged.get(0).add(x.control() + "." + x.attribute());
                            continue;
                        }
                        out.add(new Finding("REVIEW", "screen-property-unknown", x.object(), x.attribute(),
                                "<" + x.control() + "> sets '" + x.attribute() + "', which the " + to
                                        + " registry does not define for it. Either it is ignored, or the "
                                        + "control rejects the definition.", Confidence.A3,
                                to + " control registry", List.of(site)));
                    }
                    case "presentation-inputmode" -> out.add(new Finding("REVIEW",
                            "screen-inputmode-unknown", x.object(), null,
                            x.format(to) + ".", Confidence.A3, to + " INPUTMODE domain",
                            List.of(site)));
                    case "presentation-attr" -> {
                        // already reported by the dictionary checks
                        if (reportedAbsent.contains(x.object() + "." + x.attribute())) {
                            continue;
                        }
                        ObjectMeta sourceOwner = src.get(x.object());
                        // A target-lab witness takes precedence, and the source-owner checks are
                        // not consulted for that field.
                        if (scan.targetEvidence.hasField(x.object(), x.attribute())) {
                            out.add(new Finding("REVIEW", "screen-field-target-witness",
                                    x.object(), x.attribute(), x.object() + "." + x.attribute()
                                    + " exists in the live target lab but is absent from the composed reference pack. Confirm the customer's intended product composition and render the affected control.",
                                    Confidence.B2,
                                    scan.targetEvidence.fieldEvidence(x.object(), x.attribute()), List.of(site)));
                        }
                        else if (sourceOwner != null && sourceOwner.knows(x.attribute())) {
                            if (localExtensions.contains(x.object() + "." + x.attribute())) {
                                // a local extension reached only through customer relationships
                                // (or directly) is unchanged by the upgrade
                                boolean shippedHop = !x.via().isEmpty()
                                        && weakestOrigin(x.via(), graph)
                                        != RelationshipGraph.Origin.CUSTOMER;
                                // Without unchanged buckets, an unshipped local extension is still
                                // reported through screenFieldLocal.
                                if (unchanged != null && !shippedHop) {
                                    unchanged.get(2).add(x.object() + "." + x.attribute());
                                    continue;
                                }
                                out.add(screenFieldLocal(x, to, graph, site));
                            } else {
                                out.add(screenField(x, to, graph, site));
                            }
                        } else if (unchanged != null) {
                            unchanged.get(1).add(x.object() + "." + x.attribute());
                            continue;
                        } else {
                            // absent at the inferred owner in both dictionaries
                            out.add(new Finding("REVIEW", "screen-owner-unresolved",
                                    x.object(), x.attribute(), x.object() + "." + x.attribute()
                                    + " is absent at the inferred owner in both the source reference and target dictionaries. Resolve the control's datasource or bean owner; this comparison does not establish an upgrade removal.", Confidence.B2,
                                    "source/target owner parity"
                                    + scan.targetEvidence.candidateEvidence(
                                    x.object(), x.attribute()), List.of(site)));
                        }
                    }
                    case "presentation-designer-attr" -> out.add(new Finding("REVIEW",
                            "screen-field-designer-context", x.object(), x.attribute(),
                            x.object() + "." + x.attribute()
                                    + " is not in the target dictionary at the dialog's corroborated designer context."
                                    + " Confirm the bean's runtime binding and any customer or add-on field before changing the screen.",
                            Confidence.C, x.format(to) + "; rule artifact SHA-256 "
                            + PresentationContextRules.SHA256, List.of(site)));
                    // Other problem kinds produce no finding.
                    default -> {
                    }
                }
            }
        }
        return out;
    }

}
