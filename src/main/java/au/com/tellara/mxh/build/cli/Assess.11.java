package au.com.tellara.mxh.build.cli;
import au.com.tellara.mxh.build.report.Decisions;
import au.com.tellara.mxh.build.report.Disposition;
import au.com.tellara.mxh.build.report.Remediation;
import au.com.tellara.mxh.build.source.PresentationContextRules;
import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Upgrade assessment between two versions: compares their dictionaries and renders the findings. */
public final class Assess {

    /** One assessed difference, with its evidence-confidence class, its evidence and the sites that cite it. */
    private record Finding(String grade, String kind, String object, String attribute,
                           String message, Confidence confidence, String evidence,
                           List<String> sites) {
        /** A finding must state its evidence-confidence class. */
        Finding {
            // Only confidence is checked here. Grade and kind must also be non-null, because later
            // code calls equals on them.
            if (confidence == null) {
                throw new HarnessException("finding without an evidence-confidence class: "
                        + kind + " " + object + "." + attribute
                        + " — every finding must state what proves it (see Confidence)");
            }
        }
    }

    /** The machine-readable assessment. Grade and kind decide what gates; reach says whether anything supplied
     *  goes near the object. */
    private static ObjectNode findingsJson(String from, String to, Path export,
                                            Map<String, ObjectMeta> src, Map<String, ObjectMeta> dst,
                                            Set<String> scope, Scan scan, List<Finding> f,
                                            List<String> notAssessed, AssessManifest man, Path root,
                                            String runId, int launchPointCount, Decisions decisions,
                                            ObjectNode route, Set<String> knownObjects,
                                            Set<String> referenced) {
        ObjectNode json = Json.MAPPER.createObjectNode();
        json.put("from", from);
        json.put("to", to);
        // What was read, when, and by which run.
        json.put("export", export == null ? null : cite(export, root));
        // Truncating to seconds keeps the timestamp free of fractional digits.
        json.put("assessedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        json.put("runId", runId);
        ObjectNode engine = json.putObject("engine");
        engine.put("version", engineVersion());
        // The presentation rules applied, each with its digest and the sites it was applied to.
        if (!scan.presentationRules.isEmpty()) {
            ArrayNode rules = engine.putArray("appliedRules");
            for (String id : scan.presentationRules.stream()
                    .map(line -> line.substring(0, line.indexOf(" | "))).distinct().sorted().toList()) {
                ObjectNode rule = rules.addObject();
                rule.put("id", id);
                rule.put("sha256", id.equals(PresentationContextRules.ID)
                        ? PresentationContextRules.SHA256 : investigatedRuleDigest(id));
                rule.put("scope", "static binding context; runtime behaviour not asserted; "
                        + "unresolved hops remain unchecked");
                ArrayNode sites = rule.putArray("applications");
                // The separator is part of the prefix so that rule "R1" does not claim lines of
                // rule "R10".
                scan.presentationRules.stream().filter(line -> line.startsWith(id + " | "))
                        .forEach(sites::add);
            }
        }
        // The version of the target's metadata pack, where one is bundled.
        JsonNode toPack = resource("mxh/metadata/" + to + "/pack.json");
        if (toPack != null) {
            // A pack without a packVersion field yields an empty string, not a missing key.
            engine.put("packVersion", toPack.path("packVersion").asText(""));
        }
        ArrayNode supplied = json.putArray("supplied");
        for (String s : suppliedSurfaces(man, export, scan, launchPointCount)) supplied.add(s);
        // The supply manifest: what was declared supplied, and what was declared NOT supplied and why.
        if (man != null) {
            json.put("customer", man.customer());
            json.put("estateExported", man.exported());
            if (man.disclosure() != null) json.put("disclosure", man.disclosure());
            ArrayNode nsupp = json.putArray("notSupplied");
            for (AssessManifest.NotSupplied n : man.notSupplied()) {
                nsupp.addObject().put("surface", n.surface()).put("reason", n.reason());
            }
        }
        // Objects in scope are counted whether or not both versions hold them. objectsCompared
        // below counts only those present in both.
        json.put("objectsAssessed", scope.size());
        // The coverage ledger: how much of the comparison turned into findings, so a short list does not read
        // as acquittal rather than as absence of evidence.
        json.put("filesScanned", scan.files);
        Set<String> changed = new TreeSet<>();
        // Only names in knownObjects count, so findings about applications, options or other
        // non-dictionary subjects do not raise objectsChanged.
        for (Finding x : f) if (x.object != null && knownObjects.contains(x.object)) changed.add(x.object);
        int compared = 0;
        // An object in scope but present on only one side is not counted as compared.
        for (String obj : scope) if (src.containsKey(obj) && dst.containsKey(obj)) compared++;
        ObjectNode cov = json.putObject("coverage");
        cov.put("objectsInventoried", src.size());
        cov.put("objectsCompared", compared);
        cov.put("objectsChanged", changed.size());
        // Referenced names outside the known dictionary, such as screens or options, are not
        // counted.
        cov.put("objectsReferenced", (int) referenced.stream().filter(knownObjects::contains).count());
        ObjectNode tied = cov.putObject("referencesTiedBy");
        scan.tiedBy.forEach(tied::put);
        cov.put("referencesUntied", scan.untied);
        if (!scan.presentationUnresolved.isEmpty()) {
            ArrayNode rows = cov.putArray("presentationUnresolved");
            for (PresentationSurface.Unresolved u : scan.presentationUnresolved) {
                ObjectNode row = rows.addObject().put("site", u.site()).put("binding", u.binding());
                row.put("hop", u.hop());
                row.put("reason", u.reason());
            }
        }
        ArrayNode arr = json.putArray("findings");
        for (Finding x : f) {
            ObjectNode n = arr.addObject();
            n.put("grade", x.grade); n.put("kind", x.kind);
            // The evidence-confidence class and the reach are independent axes.
            n.put("confidence", x.confidence.name());
            n.put("reach", reachOf(x, referenced));
            if (x.object != null) n.put("object", x.object);
            if (x.attribute != null) n.put("attribute", x.attribute);
            n.put("message", x.message); n.put("evidence", x.evidence);
            // What this finding obliges: owner, required action and closure test.
            Remediation r = Remediation.forKind(x.kind);
            n.put("owner", r.owner().label());
            n.put("requiredAction", r.action());
            n.put("closureTest", r.closureTest());
            ArrayNode s = n.putArray("sites"); x.sites.forEach(s::add);
            // The proposed disposition, and the reviewer's decision where one was made.
            Disposition.Proposal prop = Disposition.propose(x.kind, x.grade, x.confidence, !x.sites.isEmpty());
            n.putObject("disposition").put("proposed", prop.disposition().name())
                    .put("rationale", prop.rationale());
            Decisions.Decision dec = decisions.forKey(keyOf(x));
            if (dec != null) {
                ObjectNode d = n.putObject("decision");
                d.put("disposition", dec.disposition().name()).put("by", dec.by()).put("on", dec.on());
                // A blank rationale is left out, not written as an empty field.
                if (!dec.rationale().isBlank()) d.put("rationale", dec.rationale());
                d.put("source", dec.source());
            }
        }
        ArrayNode na = json.putArray("notAssessed"); notAssessed.forEach(na::add);
        json.set("route", route);
        json.set("decisions", decisionsJson(decisions, f));
        json.set("workPackages", workPackages(f, decisions, referenced));
        json.set("dependencies", dependencies(f, knownObjects));
        return json;
    }

    /** How far a finding reaches, strongest first. */
    private static String reachOf(Finding x, Set<String> referenced) {
        // Sites take precedence over references, so a cited finding on a referenced object reports
        // "cited".
        if (!x.sites.isEmpty()) return "cited";
        if (x.object != null && referenced.contains(x.object)) return "referenced";
        return "inventory";
    }

    /**
     * Drop the findings with no work attached, saying why once. A missing object or absent attribute already
     * reported as removed is dropped; signature options of a removed application are folded into it. Where the
     * customer supplied the estate, non-blocking removals and add-on collisions that nothing supplied cites or
     * references are summed up in notAssessed instead of being listed. Finally one column's identical change
     * across tables becomes one finding.
     */
    static List<Finding> onlyTheWork(List<Finding> f, Set<String> referenced, List<String> notAssessed,
                                     String to, boolean customerSupplied) {
        // These sets are built from the list as it arrived, before folding, so the duplicate check
        // below sees every removal.
        Set<String> removedObjects = new HashSet<>();
        Set<String> removedAttrs = new HashSet<>();
        for (Finding x : f) {
            if (x.kind.equals("object-removed") && x.object != null) removedObjects.add(x.object);
            if (x.kind.equals("attribute-removed") && x.object != null) removedAttrs.add(x.object + "." + x.attribute);
        }
        // A removed application takes its signature options with it: fold the options' findings into the
        // application's finding, keeping their sites.
        Set<String> removedApps = new HashSet<>();
        for (Finding x : f) {
            if (x.kind.equals("config-removed") && x.object != null
                    && x.object.startsWith("application ")) removedApps.add(x.object.substring("application ".length()));
        }
        Map<String, List<Finding>> options = new HashMap<>();
        List<Finding> folded = new ArrayList<>();
        for (Finding x : f) {
            if (x.kind.equals("config-removed") && x.object != null
                    && x.object.startsWith("sigoption ")) {
                // A sigoption object reads "sigoption APP|OPTION", and the application is the text
                // before the first '|'. For "sigoption A|OPT" the application is "A".
                String app = x.object.substring("sigoption ".length()).split("\\|", 2)[0];
                if (removedApps.contains(app)) {
                    options.computeIfAbsent(app, key -> new ArrayList<>()).add(x);
                    continue;
                }
            }
            folded.add(x);
        }
        if (!options.isEmpty()) {
            List<Finding> merged = new ArrayList<>();
            for (Finding x : folded) {
                List<Finding> opts = x.kind.equals("config-removed") && x.object != null
                        && x.object.startsWith("application ")
                        ? options.get(x.object.substring("application ".length())) : null;
                if (opts == null) { merged.add(x); continue; }
                // The application's own sites come first, and sites cited by several options
                // appear once.
                Set<String> sites = new LinkedHashSet<>(x.sites);
                for (Finding o : opts) sites.addAll(o.sites);
                merged.add(new Finding(x.grade, x.kind, x.object, x.attribute,
                        x.message + ", with " + opts.size() + " of its signature options: "
                        + opts.stream().map(option -> option.object.substring(option.object.indexOf('|') + 1))
                              .sorted().collect(Collectors.joining(", ")),
                        x.confidence, x.evidence, List.copyOf(sites)));
            }
            f = merged;
        } else {
            f = folded;
        }
        // The kinds that are set aside when nothing supplied reaches them.
        Set<String> kinds = Set.of("object-removed", "object-missing", "attribute-removed", "attribute-absent",
                "local-vendor-collision");
        Set<String> objects = new TreeSet<>(), columns = new TreeSet<>(), addOn = new TreeSet<>();
        List<Finding> kept = new ArrayList<>();
        for (Finding x : f) {
            // A finding that repeats a removal already reported for the same object or column is
            // dropped, whatever its grade or sites.
            boolean duplicate = (x.kind.equals("object-missing") && removedObjects.contains(x.object))
                    || (x.kind.equals("attribute-absent") && removedAttrs.contains(x.object + "." + x.attribute));
            if (duplicate) continue;
            // BLOCKING findings are always kept.
            boolean untouched = customerSupplied && kinds.contains(x.kind) && x.sites.isEmpty()
                    && !x.grade.equals("BLOCKING") && (x.object == null || !referenced.contains(x.object));
            if (!untouched) { kept.add(x); continue; }
            // Add-on columns are set by the add-on's own upgrade and are announced apart.
            if (x.kind.equals("local-vendor-collision")) { addOn.add(x.object + "." + x.attribute); continue; }
            // A finding with no attribute is counted as an object, and any other as a column.
            if (x.attribute == null) objects.add(x.object); else columns.add(x.object + "." + x.attribute); }
        if (!objects.isEmpty() || !columns.isEmpty()) {
            // The count is objects plus columns. With 2 objects and 3 columns it reads "5 IBM
            // objects and columns". The comma between the two lists appears only when both are
            // non-empty.
            notAssessed.add(objects.size() + columns.size() + " IBM objects and columns removed on the path to "
                    + to + " are used by nothing you supplied, so the upgrade drops them with no work on your "
                    + "side; if you keep rows in any of them, export those rows before cutover: "
                    + String.join(", ", objects) + (!objects.isEmpty() && !columns.isEmpty() ? ", " : "")
                    + String.join(", ", columns) + ".");
        }
        if (!addOn.isEmpty()) {
            notAssessed.add(addOn.size() + " add-on columns are defined differently at " + to + " and are used "
                    + "by nothing you supplied; the add-on's own upgrade sets them: "
                    + String.join(", ", addOn) + ".");
        }
        // Folding runs after the set-aside, so findings summed into notAssessed are never merged
        // here.
        return oneColumnOneFinding(kept);
    }

    /** One column moved to the same new type, length, scale or persistence on several tables becomes one
     *  finding that names the tables. */
    private static List<Finding> oneColumnOneFinding(List<Finding> f) {
        // The lazy group and the optional trailing period or comma let "length 10 → 20." and
        // "length 10 → 20," share one key. Both capture "10" and "20". A greedy group would keep
        // the period as part of the value.
        var len = Pattern.compile("(?:length|type|scale|persistent) (\\S+) → (\\S+?)[.,]?(?:\\s|$)");
        Set<String> foldable = Set.of("length-changed", "type-changed", "scale-changed", "persistence-changed");
        Map<String, List<Finding>> groups = new LinkedHashMap<>();
        List<Finding> out = new ArrayList<>();
        for (Finding x : f) {
            var m = foldable.contains(x.kind) && x.attribute != null ? len.matcher(x.message) : null;
            if (m != null && m.find())
                groups.computeIfAbsent(x.grade + "|" + x.kind + "|" + x.attribute + "|" + m.group(1) + "|"
                        + m.group(2), key -> new ArrayList<>()).add(x);
            else out.add(x);
        }
        for (List<Finding> g : groups.values()) {
            if (g.size() == 1) { out.add(g.get(0)); continue; }
            // The merged finding takes its object, message and evidence from the first member that
            // has sites, or else the first member. keyOf therefore sees only that table, so
            // decisions recorded against the other tables' findings match no key this run
            // produces.
            Finding first = g.stream().filter(finding -> !finding.sites.isEmpty()).findFirst().orElse(g.get(0));
            Set<String> sites = new LinkedHashSet<>();
            for (Finding x : g) sites.addAll(x.sites);
            String tables = g.stream().map(finding -> finding.object).sorted().collect(Collectors.joining(", "));
            out.add(new Finding(first.grade, first.kind, first.object, first.attribute,
                            first.message + " The same column carries this change on " + g.size() + " tables: "
                                    + tables + ".", first.confidence, first.evidence, List.copyOf(sites)));
        }
        return out;
    }

    /** The identity a disposition file keys on: kind, object and attribute. */
    private static String keyOf(Finding x) {
        // A null object or attribute becomes empty, so the key always has three parts, for example
        // "object-removed|ASSET|".
        return x.kind + "|" + (x.object == null ? "" : x.object)
                + "|" + (x.attribute == null ? "" : x.attribute); }

    /** What has been decided and what has not, and decisions that answer nothing this run produced. */
    private static ObjectNode decisionsJson(Decisions decisions, List<Finding> f) {
        ObjectNode d = Json.MAPPER.createObjectNode();
        if (decisions.file() != null) d.put("file", decisions.file().getFileName().toString());
        Map<String, Integer> proposed = new TreeMap<>(), reviewed = new TreeMap<>();
        // Every disposition is seeded with 0, so each appears in the JSON even when no finding
        // proposes it.
        for (Disposition x : Disposition.values()) { proposed.put(x.name(), 0); reviewed.put(x.name(), 0); }
        Set<String> keys = new HashSet<>(); int agree = 0, differ = 0;
        for (Finding x : f) {
            String k = keyOf(x); keys.add(k);
            Disposition p = Disposition.propose(x.kind, x.grade, x.confidence, !x.sites.isEmpty()).disposition();
            proposed.merge(p.name(), 1, Integer::sum);
            Decisions.Decision dec = decisions.forKey(k);
            if (dec != null) { reviewed.merge(dec.disposition().name(), 1, Integer::sum);
                if (dec.disposition() == p) agree++; else differ++; }
        }
        ObjectNode pn = d.putObject("proposed"); proposed.forEach(pn::put);
        ObjectNode rn = d.putObject("reviewed"); reviewed.forEach(rn::put);
        d.put("decided", agree + differ);
        d.put("agreeingWithProposal", agree);
        d.put("differingFromProposal", differ);
        // A finding counts as decided when a decision exists for its key. Findings sharing a key
        // are all decided by one decision.
        d.put("undecided", f.size() - agree - differ);
        ArrayNode un = d.putArray("unmatched");
        // The keys of this run's findings are passed so that decisions naming anything else are
        // listed and not silently dropped.
        for (Decisions.Decision x : decisions.unmatched(keys))
            un.addObject().put("finding", x.key()).put("disposition", x.disposition().name())
                    .put("by", x.by()).put("on", x.on()).put("source", x.source());
        return d;
    }

    /** The coverage section, which gives the findings list its proportion. */
    private static String coverageMarkdown(ObjectNode json) {
        JsonNode c = json.path("coverage");
        // With no coverage object, the section is left out entirely.
        if (!c.isObject()) return "";
        StringBuilder b = new StringBuilder("## Coverage\n\n");
        b.append("| | |\n|---|---|\n");
        b.append("| Objects in your dictionary | ").append(c.path("objectsInventoried").asInt()).append(" |\n");
        b.append("| Objects compared against the target | ").append(c.path("objectsCompared").asInt()).append(" |\n");
        b.append("| Objects with at least one finding | ").append(c.path("objectsChanged").asInt()).append(" |\n");
        b.append("| Objects your code, screens, rows or grants reach | ").append(c.path("objectsReferenced").asInt()).append(" |\n");
        List<String> tied = new ArrayList<>();
        for (Iterator<String> it = c.path("referencesTiedBy").fieldNames(); it.hasNext();) {
            String k = it.next(); tied.add(c.path("referencesTiedBy").path(k).asInt() + " by " + k);
        }
        b.append("| Attribute references tied to an object | ").append(tied.isEmpty() ? "none" : String.join(", ", tied))
         .append("; ").append(c.path("referencesUntied").asInt()).append(" untied |\n\n");
        b.append("Every finding says how far it reaches: **cited** when a line, screen, row or grant names it; "
               + "**referenced** when something supplied works on the object; **inventory** when the dictionary "
               + "changed and nothing supplied goes near it. The comparison is the whole dictionary; the reach "
               + "is the priority.\n\n");
        return b.toString();
    }

    /** The decisions section, for every finding of every kind. */
    private static String decisionsMarkdown(ObjectNode json) {
        JsonNode d = json.path("decisions");
        StringBuilder b = new StringBuilder("## Decisions\n\n");
        b.append("What to do about each finding. mxh proposes one of five words from the kind, the grade and "
               + "the evidence class, and says why on the finding; the proposal is advice. A reviewer's "
               + "decision, where the package carries one, is printed beside it and never over it.\n\n");
        b.append("| Disposition | Proposed by mxh | Decided by the reviewer |\n|---|---|---|\n");
        for (Disposition x : Disposition.values())
            b.append("| ").append(x.label()).append(" — ").append(x.meaning()).append(" | ")
                    .append(d.path("proposed").path(x.name()).asInt()).append(" | ")
                    .append(d.path("reviewed").path(x.name()).asInt()).append(" |\n");
        b.append("\n").append(d.path("decided").asInt()).append(" finding(s) decided");
        // The agree and differ split appears only when at least one finding was decided.
        if (d.path("decided").asInt() > 0)
            b.append(" (").append(d.path("agreeingWithProposal").asInt()).append(" as proposed, ")
             .append(d.path("differingFromProposal").asInt()).append(" differently)");
        b.append(", ").append(d.path("undecided").asInt()).append(" not yet decided");
        if (d.path("file").isTextual())
            b.append("; decisions read from `").append(d.path("file").asText()).append("`");
        b.append(".\n");
        if (d.path("unmatched").size() > 0) {
            b.append("\n**").append(d.path("unmatched").size()).append(" decision(s) name a finding this run "
                    + "did not produce.** The finding moved or was resolved since the decision was made; the "
                    + "decision is kept here so nobody thinks it was applied:\n\n");
            for (JsonNode u : d.path("unmatched"))
                b.append("- `").append(u.path("finding").asText()).append("` — ").append(u.path("disposition").asText())
                 .append(" by ").append(u.path("by").asText()).append(" on ").append(u.path("on").asText()).append("\n");
        }
        return b.append("\n").toString();
    }

    /** Group the findings into work packages by owner and subject. The subject is what the work touches: an
     *  object, "rest of the dictionary" where nothing supplied goes near it, "screens" or "(no object)" where
     *  there is no object to name, "psdi API references" or "configuration classes" for removed classes. */
    private static ArrayNode workPackages(List<Finding> f, Decisions decisions, Set<String> referenced) {
        Map<String, List<Finding>> groups = new LinkedHashMap<>();
        for (Finding x : f) {
            String owner = Remediation.forKind(x.kind).owner().label();
            // The class kinds are tested first, so they group together even when they name an
            // object. Findings with no object group by screen or none, and only the rest are
            // grouped by reach.
            String subject = x.kind.equals("class-removed") || x.kind.equals("method-removed") ? "psdi API references"
                    : x.kind.equals("config-class-removed") ? "configuration classes"
                    : x.object == null ? (x.kind.startsWith("screen-") ? "screens" : "(no object)")
                    : reachOf(x, referenced).equals("inventory") ? "rest of the dictionary" : x.object;
            // The group key is "owner|subject", split back with limit 2. The subject may contain
            // '|', but an owner label must not.
            groups.computeIfAbsent(owner + "|" + subject, subjectKey -> new ArrayList<>()).add(x);
        }
        List<Map.Entry<String, List<Finding>>> ordered = new ArrayList<>(groups.entrySet());
        // Unsupported source levels first, then most blocking, most review, largest, and finally by key.
        ordered.sort(Comparator
                .comparingInt((Map.Entry<String, List<Finding>> e) -> e.getValue().stream()
                        .anyMatch(finding -> finding.kind.equals("source-level-unsupported")) ? 0 : 1)
                .thenComparingLong(e -> -e.getValue().stream().filter(finding -> finding.grade.equals("BLOCKING")).count())
                .thenComparingLong(e -> -e.getValue().stream().filter(finding -> finding.grade.equals("REVIEW")).count())
                .thenComparingInt(e -> -e.getValue().size())
                .thenComparing(Map.Entry::getKey));
        ArrayNode arr = Json.MAPPER.createArrayNode();
        int i = 0;
        for (Map.Entry<String, List<Finding>> e : ordered) {
            i++;
            String[] k = e.getKey().split("\\|", 2);
            ObjectNode wp = arr.addObject();
            // Ids are numbered in sorted order and padded to two digits. Past 99 they widen,
            // giving "WP-100".
            wp.put("id", String.format("WP-%02d", i));
            wp.put("owner", k[0]);
            wp.put("subject", k[1]);
            if (k[1].equals("rest of the dictionary")) {
                Set<String> objs = new TreeSet<>();
                for (Finding x : e.getValue()) if (x.object != null) objs.add(x.object);
                // Only the pooled "rest of the dictionary" package needs a count of its objects,
                // since every other subject names one.
                wp.put("objects", objs.size());
            }
            wp.put("blocking", (int) e.getValue().stream().filter(finding -> finding.grade.equals("BLOCKING")).count());
            wp.put("review", (int) e.getValue().stream().filter(finding -> finding.grade.equals("REVIEW")).count());
            wp.put("environment", (int) e.getValue().stream().filter(finding -> finding.grade.equals("ENVIRONMENT")).count());
            ArrayNode fk = wp.putArray("findings");
            for (Finding x : e.getValue()) fk.add(keyOf(x));
            // The closure tests are the package's acceptance criteria, de-duplicated in the order met.
            Set<String> acceptance = new LinkedHashSet<>();
            // Proposed dispositions are counted per package in name order. Only dispositions that
            // occur are written.
            Map<String, Integer> disp = new TreeMap<>(); int decided = 0;
            for (Finding x : e.getValue()) {
                acceptance.add(Remediation.forKind(x.kind).closureTest());
                Disposition p = Disposition.propose(x.kind, x.grade, x.confidence, !x.sites.isEmpty()).disposition();
                disp.merge(p.name(), 1, Integer::sum);
                if (decisions.forKey(keyOf(x)) != null) decided++;
            }
            ArrayNode acc = wp.putArray("acceptance"); acceptance.forEach(acc::add);
            ObjectNode dn = wp.putObject("proposed"); disp.forEach(dn::put);
            wp.put("decided", decided);
            // The first action comes from the group's first finding in input order, not from the
            // most severe one.
            wp.put("firstAction", Remediation.forKind(e.getValue().get(0).kind).action());
        }
        return arr;
    }

}
