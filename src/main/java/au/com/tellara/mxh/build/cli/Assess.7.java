package au.com.tellara.mxh.build.cli;
import au.com.tellara.mxh.build.source.ConfigSurface;
import au.com.tellara.mxh.build.source.MafAppSurface;
import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.build.source.SecuritySurface;
import au.com.tellara.mxh.build.source.TargetEvidence;
import au.com.tellara.mxh.kernel.Composer;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.model.Confidence;

import com.fasterxml.jackson.databind.JsonNode;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * {@code mxh assess} — rank the work for going from one Maximo release to another, and show why.
 */
public final class Assess {

    /**
     * attribute may be null, as a config-removed finding names no field. confidence may not be
     * null, and the compact constructor throws for every kind, not only config findings.
     */
    private record Finding(String grade, String kind, String object, String attribute, String message,
                           Confidence confidence, String evidence, List<String> sites) {
        Finding {
            if (confidence == null) {
                throw new HarnessException("finding without an evidence-confidence class: " + kind
                        + " " + object + "." + attribute
                        + " — every finding must state what proves it (see Confidence)");
            }
        }
    }

    /**
     * What the comparison of the two releases' shipped configuration found, and which kinds were
     * compared and which were not.
     */
    private record ConfigScan(boolean ran, int entities, int differences, int referenced,
                              List<String> compared, List<String> notCompared) {
        /**
         * ran=false is what tells notAssessed to state that no comparison was made, as opposed to
         * a comparison that found nothing.
         */
        static final ConfigScan NONE = new ConfigScan(false, 0, 0, 0, List.of(), List.of());
    }

    /**
     * Compares the FROM release's shipped configuration against the TO release's, and reports every
     * difference the supplied code names.
     *
     * <p>A difference becomes a finding only where the code names the entity's key; otherwise it is
     * carried in the counts only.</p>
     */
    private static List<Finding> configDiff(String from, String to, Scan scan, ConfigScan[] out) {
        // The slot is set to NONE before any early return, so a caller that reads out[0] after an
        // empty result sees ran=false rather than a value left over from an earlier call.
        out[0] = ConfigScan.NONE;
        // The nearest shipped release at or below FROM stands in for it.
        String fromShipped = shippedAtOrBelow(from);
        JsonNode a = fromShipped == null
                ? null : resource("mxh/metadata/" + fromShipped + "/config.json");
        JsonNode b = resource("mxh/metadata/" + to + "/config.json");
        // Both sides must exist to be compared.
        if (a == null || b == null) {
            return List.of();
        }
        // fromShipped cannot be null here, because a null fromShipped leaves a null and the method
        // returned above. When the pack's config has no "source" field, the release name itself is
        // used.
        String fromSrc = a.path("source").asText(from)
                + (fromShipped.equals(from) ? "" : " (nearest shipped to " + from + ")");
        String toSrc = b.path("source").asText(to);
        String evidence = "shipped configuration, " + fromSrc + " vs " + toSrc;
        List<Finding> f = new ArrayList<>();
        int entities = 0;
        int differences = 0;
        List<String> compared = new ArrayList<>();
        List<String> notCompared = new ArrayList<>();
        // Only kinds present at FROM are walked. A kind that exists only at TO appears in neither
        // the compared list nor the notCompared list.
        Iterator<String> it = a.path("kinds").fieldNames();
        while (it.hasNext()) {
            String kind = it.next();
            JsonNode ak = a.path("kinds").path(kind);
            JsonNode bk = b.path("kinds").path(kind);
            if (bk.isMissingNode()) {
                // The kind held something at from and nothing at to: on this pair there is nothing
                // to compare against.
                notCompared.add(kind);
                continue;
            }
            compared.add(kind);
            // Only the fields both sides compare are looked at.
            Set<String> fields = new TreeSet<>();
            for (JsonNode c : ak.path("compared")) {
                fields.add(c.asText());
            }
            Set<String> onTarget = new HashSet<>();
            for (JsonNode c : bk.path("compared")) {
                onTarget.add(c.asText());
            }
            // Only fields listed as compared on both sides survive. FROM {a,b,c} and TO {b,c,d}
            // leave {b,c}. The TreeSet keeps them sorted, so the changed list and its message read
            // in the same order on every run.
            fields.retainAll(onTarget);
            JsonNode ae = ak.path("entities");
            JsonNode be = bk.path("entities");
            // Only FROM's entity keys are walked, so an entity that exists only at TO never
            // becomes a difference or a finding.
            Iterator<String> k = ae.fieldNames();
            while (k.hasNext()) {
                String key = k.next();
                entities++;
                JsonNode was = ae.path(key);
                JsonNode now = be.path(key);
                if (now.isMissingNode()) {
                    // A removed entity is counted as a difference before the site check, so the
                    // differences figure includes entities the supplied code never names. Only the
                    // findings list is filtered by sites.
                    differences++;
                    // The -1 limit keeps trailing empty parts. A key "A|B|" splits into "A", "B"
                    // and "", and the empty last part must itself appear in configSites for any
                    // site to be found.
                    List<String> sites = scan.configSites(List.of(key.split("\\|", -1)));
                    if (sites.isEmpty()) {
                        continue;
                    }
                    f.add(new Finding("REVIEW", "config-removed", kind + " " + key, null,
                            kind + " `" + key + "` is in the " + fromSrc + " shipped configuration "
                                    + "and not in the " + to + " one, and your code names it",
                            Confidence.B2, evidence, sites));
                    continue;
                }
                // One finding per entity is the grain: a condition can differ in four fields and it
                // is still one failing escalation, not four.
                List<String> changed = new ArrayList<>();
                for (String field : fields) {
                    // description is listed as compared but is skipped on purpose, so a change in
                    // wording alone never makes an entity differ.
                    if (field.equals("description")) {
                        // A description is not compared.
                        continue;
                    }
                    // JsonNode.equals compares by value, deep. A field absent on both sides is a
                    // missing node on both and counts as unchanged. A field absent on one side
                    // only counts as changed.
                    if (!was.path(field).equals(now.path(field))) {
                        changed.add(field);
                    }
                }
                if (changed.isEmpty()) {
                    continue;
                }
                differences++;
                // A site counts only where its file names every part of the key.
                List<String> sites = scan.configSites(List.of(key.split("\\|", -1)));
                if (sites.isEmpty()) {
                    continue;
                }
                f.add(new Finding("REVIEW", "config-changed", kind + " " + key,
                        String.join(",", changed),
                        kind + " `" + key + "` differs between the " + from + " and " + to
                                + " shipped configuration (" + String.join(", ", changed) + "), and"
                                + " your code names it",
                        Confidence.B2, evidence, sites));
            }
        }
        // referenced is the number of findings, at most one per entity. It is not the number of
        // sites.
        out[0] = new ConfigScan(true, entities, differences, f.size(), compared, notCompared);
        return f;
    }

    /**
     * The rows always come from "mas-9.2", whatever releases are being assessed. A row counts when
     * it is not disabled and its plugin name starts with "rule.".
     */
    static int modelledRuleCount() {
        return (int) new Composer().compose("mas-9.2").rows().stream()
                .filter(r -> !r.disabled && r.plugin != null && r.plugin.startsWith("rule.")).count();
    }

    /**
     * The notes on what was and was not assessed for the pair.
     */
    private static List<String> notAssessed(String from, String to, Path export, Scan scan,
                                            List<PresentationSurface.Unresolved> unresolvedPaths,
                                            List<PresentationSurface.Followed> followedPaths,
                                            RelationshipGraph graph, int roleBasedScreens,
                                            ConfigScan config, int launchPoints,
                                            SecuritySurface.Read security,
                                            ConfigSurface.Read configuration,
                                            List<String> sqlUnresolved,
                                            MafAppSurface.Read mafApps, int mafBindings) {
        List<String> n = new ArrayList<>();
        if (scan.methodRemovalsResolved > 0) {
            n.add(scan.methodRemovalsResolved + " removed-method reference(s) were settled from the "
                    + "supplied bytecode and are not reported: the compiled classes that name the type neither call the removed "
                    + "method nor override it. Code supplied only as source is not settled this way; a scan of source sees the "
                    + "type, not the call.");
        }
        if (!sqlUnresolved.isEmpty()) {
            // Math.min keeps subList in range when fewer than 8 tokens were left unresolved.
            n.add(sqlUnresolved.size() + " token(s) in KPI and report SQL could not be placed on any "
                    + "table the query lists, so they were NOT checked — a column of a table outside your export, a function, or a "
                    + "view: " + String.join(", ", sqlUnresolved.subList(0, Math.min(8, sqlUnresolved.size())))
                    + ".");
        }
        if (!mafApps.absent()) {
            n.add(mafApps.apps().size() + " role-based (MAF) application definition(s) were read — "
                    + mafApps.dataSources().size() + " datasource(s), " + mafBindings + " attribute binding(s) — and each binding was checked against the target through the "
                    + "object structure the datasource is on. " + mafRegistryNote(to)
                    + (mafApps.skipped().isEmpty() ? ""
                        : " Skipped: " + String.join("; ", mafApps.skipped()) + "."));
        }
        // What cannot be settled is not reported as a finding and is not reported as clean: it is
        // said here, counted, and named.
        if (scan.untied > 0) {
            // A copy is taken so the sublist below is cut from this list rather than from the
            // scan's own list.
            List<String> where = new ArrayList<>(scan.untiedSites);
            n.add(scan.untied + " attribute reference(s) in the supplied code could not be "
                    + "tied to an object, so they were NOT checked: the file names no object (no launch point for the script, no "
                    + "`mboname`/`objectName`, no `mxh:object=` comment). Supply the SCRIPTLAUNCHPOINT export so each script's "
                    + "object is known, or add a `# mxh:object=<OBJECT>` line to the file. First sites: "
                    + String.join(", ", where.subList(0, Math.min(8, where.size()))) + ".");
        }
        if (export == null) {
            n.add("No customer export was supplied, so the *from* side is our shipped " + from
                    + " dictionary, not their system. Industry solutions and local customisations are "
                    + "therefore NOT covered. Run again with --export against their MAXOBJECT/MAXATTRIBUTE extract.");
        }
        if (scan.files == 0) {
            n.add("No code was supplied (--code), so nothing is cross-referenced to a file and line, "
                    + "and every difference on every object is reported rather than only the ones they touch.");
        }
        if (scan.psdiTypes.isEmpty()) {
            n.add("No psdi type references were found, so removed Java signatures were not checked.");
        }
        if (scan.screens.isEmpty()) {
            n.add("No Application Designer presentation XML was supplied, so no screen was checked "
                    + "against the " + to + " control registry, its INPUTMODE domain, or the dictionary its fields bind into.");
        }
        n.addAll(relationshipPathLines(to, unresolvedPaths, followedPaths, graph));
        // Classic screens were supplied but no MAF application definitions were read: say so.
        if (!scan.screens.isEmpty() && mafApps.absent()) {
            String note = "Role-based (MAF/Graphite) application definitions were NOT checked. "
                + "Maximo 9.x serves a growing set of applications from the Maximo Application Framework "
                + "rather than from Application Designer, and such an application's definition is held "
                + "per application in MAFAPPDATA, whose APP column the dictionary declares a BLOB titled "
                + "\"Aplication binary\". No registry describing that format has been harvested — "
                + "`corpus/controls/` holds the classic Application Designer registries only — so a "
                + "role-based screen's controls, properties and field bindings are not checked against "
                + "the target the way a classic screen's are. What was checked is the classic "
                + "presentation XML supplied.";
            // The mobile count is added only when some supplied presentation names an application
            // the target marks ISMOBILE.
            if (roleBasedScreens > 0) {
                note += " " + roleBasedScreens + " of the supplied presentation(s) name an application "
                    + "the " + to + " shipped configuration marks ISMOBILE; each is reported, and the "
                    + "report says what the classic check does and does not cover for it.";
            }
            n.add(note);
        }
        if (launchPoints == 0) {
            n.add("No automation-script launch points were supplied, so what fires each script was not "
                    + "checked — only what the script does. A script whose code has not changed still "
                    + "breaks when the column its launch point binds to is gone at the target, and no code "
                    + "scan can see that. Export `SCRIPTLAUNCHPOINT` and `LAUNCHPOINTVARS` and point the "
                    + "manifest's `launch-points` surface at them.");
        } else {
            n.add(launchPoints + " launch-point binding(s) were checked against the target dictionary, "
                + "including the ones a script variable reaches through a relationship path — those are "
                + "followed hop by hop the same way a screen binding is, and graded by which graph "
                + "answered each hop.");
        }
        // Whether or not the customer's configuration export was read, say what that covered.
        if (configuration.absent()) {
            n.add("No configuration export was supplied, so your own escalations, cron task instances, "
                + "actions, workflow conditions, communication templates, domain values and property "
                + "values were NOT checked. An escalation whose condition names a column the target "
                + "dropped does not fail at import; it fails on its first run, in a log. Export "
                + "`ESCALATION`, `ESCREFPOINT`, `CRONTASKDEF`, `CRONTASKINSTANCE`, `ACTION`, "
                + "`WFPROCESS`, `WFCONDITION`, `COMMTEMPLATE`, `MAXDOMAIN`, `SYNONYMDOMAIN`, "
                + "`ALNDOMAIN` and `MAXPROP` as JSON and point the manifest's `configuration` "
                + "surface at them.");
        } else {
            n.add(configuration.expressions().size() + " configuration expression(s) (escalation, "
                + "workflow, action and communication-template rows, "
                + configuration.expressionsOf("KPI") + " KPI query(s) and "
                + configuration.expressionsOf("report") + " report query(s) from "
                + configuration.reportFiles() + " BIRT design(s)), "
                + configuration.classes().size() + " class reference(s), "
                + configuration.cronInstances().size()
                + " cron task instance(s), " + configuration.integrations().size()
                + " publish channel(s) and enterprise service(s), "
                + configuration.domainValues().size() + " domain value(s) and "
                + configuration.properties().size() + " property value(s) were read "
                + "from your own export and checked against the target. An expression is tokenised, "
                + "never evaluated: a name becomes a finding only when your own dictionary declares "
                + "it on the object the row names, so a column mxh could not place is not reported "
                + "rather than guessed at. A KPI's or a report's object is whatever its own FROM "
                + "clause names; a query whose table is not in your export is not checked.");
        }
        // Who a finding affects needs the groups' grants and restrictions, which are the customer's
        // own configuration.
        if (security.absent()) {
            n.add("No security export was supplied, so **who** each finding above affects was not assessed "
                + "— only what it breaks. Security-group grants and restrictions are a customer's own rather "
                + "than IBM's, so nothing shipped can answer it: a restriction pointing at a column the "
                + "target dropped stops applying silently, and rows it was hiding become visible with "
                + "nothing in any log to say so. Export `MAXGROUP`, `APPLICATIONAUTH`, `SECURITYRESTRICT` "
                + "and group membership **as counts** (`SELECT groupname, COUNT(*) ... GROUP BY groupname` "
                + "over active users — never user ids) and point the manifest's `security` surface at them.");
        } else {
            n.add(security.groups().size() + " security group(s), " + security.grants().size()
                + " application grant(s) and " + security.restrictions().size() + " restriction(s) were read "
                + "from your own export and checked against the target. Group membership arrived as "
                + (security.reach().distinct() ? "counts and one-way hashes" : "counts")
                + ", so no personally identifying data was read at any point.");
            // The wording depends on whether membership came with hashes. With hashes the figure
            // counts distinct people; without them it is a sum over groups, so a person in two
            // groups is counted twice.
            n.add(security.reach().distinct()
                ? "Where a finding above carries an affected-user figure, it is a count of **distinct "
                    + "people**, from the one-way membership hashes you supplied; nobody's identity was "
                    + "read. Applications reach an object through `MAXAPPS.MAINTBNAME`, which "
                    + appsWithMainObject(to) + " — an application that names no main object contributes "
                    + "nobody, so a figure that is absent means nothing said it, never that nobody is "
                    + "affected."
                : "Where a finding above carries an affected-user figure, it is a **sum of group "
                    + "memberships, not a count of people**: membership arrived as a count per group, so "
                    + "somebody in two groups that both reach an object is counted twice. Supply "
                    + "`groupmembers.json` with a one-way hash per membership (`userhash`, never a user "
                    + "id) and the figure becomes distinct people. Applications reach an object through "
                    + "`MAXAPPS.MAINTBNAME`, which " + appsWithMainObject(to) + " — an application that "
                    + "names no main object contributes nobody, so a figure that is absent means nothing "
                    + "said it, never that nobody is affected.");
        }
        // Behaviour coverage: the modelled rules and the documented behaviours in the corpus.
        n.add("Behaviour is covered by the " + modelledRuleCount() + " modelled rules and the "
            + behaviourCount() + " documented behaviours in the change corpus (" + behavioursOnPath(from, to)
            + " of them stated for a release on this path, and reported above where the supplied code, "
            + "screens or rows name what they touch). Maximo has far more; a behaviour that is not "
            + "modelled or documented is not one that does not exist.");
        // Say what was compared, so the absence of a finding can be told from the absence of a
        // comparison.
        if (config.ran()) {
            String note = "Shipped configuration is compared — " + String.join(", ", config.compared())
                + " — and a difference becomes a finding where the supplied code names it. "
                + "Configuration reached only from the database (an escalation whose action row "
                + "points at a class, a report the code never names) is not seen by a code scan, and "
                + "neither are security-group grants or menu placement, which are a customer's own "
                + "rather than IBM's. Those come in from the customer's own configuration export, the "
                + "same way `--export` brings their dictionary in.";
            // The kinds that were not compared are listed only when there are any, so a pair with
            // full coverage prints no such sentence.
            if (!config.notCompared().isEmpty()) {
                note += " Not compared on this pair: " + String.join(", ", config.notCompared())
                    + " — " + to + " carries no configuration of those kinds to compare against. "
                    + "9.3 is the case that matters: no Manage image ships a 9.3 dump, so its configuration "
                    + "is read from IBM's own V9300 scripts, which state applications, system properties "
                    + "and security options and are silent on the rest. Silence in a script is not evidence "
                    + "that nothing changed, so the rest are left out rather than carried over.";
            }
            n.add(note);
        } else {
            n.add("No shipped-configuration comparison was made for " + from + " → " + to
                + ": one of these two releases carries no configuration in its pack. Every release "
                + "whose Manage image ships a demo dump has one — 7.5.0, 7.6.1.1, 9.0, 9.1 and 9.2 — "
                + "and 9.3's comes from IBM's V9300 scripts. A release outside that set gets one the "
                + "same way, with `tools/harvest-image.sh` then `tools/dd-config-to-pack.py`.");
        }
        return n;
    }

    /**
     * Notes on the bindings that run through a relationship: those followed only through the shipped
     * graph, and those that could not be followed, grouped by reason.
     */
    private static List<String> relationshipPathLines(String to,
            List<PresentationSurface.Unresolved> unresolved,
            List<PresentationSurface.Followed> followed, RelationshipGraph graph) {
        List<String> n = new ArrayList<>();
        // Followed, and every field on it was checked; but a hop answered only by IBM's shipped graph
        // says nothing about which object a customer redefined it to.
        long shipped = followed.stream()
                .filter(x -> weakestOrigin(x.via(), graph) == RelationshipGraph.Origin.SHIPPED).count();
        if (shipped > 0) {
            n.add(shipped + " " + surfaceNoun(followed.stream()
                    .filter(x -> weakestOrigin(x.via(), graph) == RelationshipGraph.Origin.SHIPPED)
                    .map(PresentationSurface.Followed::site).toList())
                    + " run through a relationship path that was followed using " + graph.shippedSource()
                    + ", because your own MAXRELATIONSHIP export does not define the hop. Their attributes "
                    + "were checked against the " + to + " dictionary the same way every other field was, but "
                    + "which object each one lands on is IBM's out-of-the-box answer rather than yours — "
                    + "Application Designer lets a relationship be redefined, and a redefined hop lands "
                    + "somewhere else. Findings from those paths carry evidence class B2 and are graded for "
                    + "review; a clean result on them is weaker than a clean result on a path your own rows "
                    + "answered. `mxh import-dd` against your full MAXRELATIONSHIP extract settles it.");
        }
        if (unresolved.isEmpty()) {
            return n;
        }
        // Grouped by reason, each with the hops (or bindings) and sites it stopped.
        Map<String, java.util.TreeSet<String>> byReason = new java.util.TreeMap<>();
        Map<String, List<String>> sitesByReason = new java.util.TreeMap<>();
        for (PresentationSurface.Unresolved u : unresolved) {
            String reason = reasonText(u.reason(), to, graph);
            // A stop with no hop is listed by its binding instead.
            byReason.computeIfAbsent(reason, k -> new java.util.TreeSet<>())
                    .add(u.hop() == null ? u.binding() : u.hop());
            sitesByReason.computeIfAbsent(reason, k -> new ArrayList<>()).add(u.site());
        }
        for (Map.Entry<String, java.util.TreeSet<String>> e : byReason.entrySet()) {
            // The leading number counts distinct hops or bindings. The noun is chosen from every
            // site, duplicates included.
            n.add(e.getValue().size() + " " + surfaceNoun(sitesByReason.get(e.getKey()))
                    + " run through a relationship this run could not follow, so they "
                    + "were not checked: " + String.join(", ", e.getValue()) + ". " + e.getKey());
        }
        return n;
    }

    /**
     * "screen field(s)", "launch-point variable binding(s)" when every site is a launch point, or
     * both named when the sites are mixed.
     */
    private static String surfaceNoun(List<String> sites) {
        // An empty list sets neither flag and yields "screen field(s)".
        boolean lp = sites.stream().anyMatch(x -> x.startsWith("launch point "));
        boolean screens = sites.stream().anyMatch(x -> !x.startsWith("launch point "));
        if (lp && screens) {
            return "binding(s) on screens and launch points";
        }
        return lp ? "launch-point variable binding(s)" : "screen field(s)";
    }

    private static String reasonText(String reason, String to, RelationshipGraph graph) {
        // An ambiguous relationship is told apart from a missing one.
        if (reason != null && reason.startsWith("ambiguous-relationship:")) {
            return "The relationship is defined more than once with a different child object each time ("
                    + reason.substring("ambiguous-relationship:".length()).replace("/", ", ")
                    + "). Picking one would be choosing which of your own definitions to believe, so the "
                    + "path is left unfollowed rather than resolved on a coin toss.";
        }
        // A null reason becomes "" and falls through to the default text.
        switch (reason == null ? "" : reason) {
            case "no-relationship-graph" -> {
                return "No relationship graph was available at all: no MAXRELATIONSHIP extract was "
                        + "supplied with the dictionary and the " + to + " pack ships none. "
                        + "`mxh import-dd` against your MAXRELATIONSHIP extract brings the graph in.";
            }
            case "unknown-object" -> {
                return "The path resolved to an object mxh has no " + to + " metadata for, so the attribute "
                        + "at the end of it could not be looked up. That is a gap in our data rather than a "
                        + "fault in the screen.";
            }
            default -> {
                return "Neither your own MAXRELATIONSHIP export nor " + graph.shippedSource()
                        + " defines a relationship of that name on that object. An export scoped to some "
                        + "objects does not carry every relationship, so this is missing evidence rather "
                        + "than a broken screen — it is not reported as a finding.";
            }
        }
    }

    /** What the scan of the supplied code found. */
    private static final class Scan {
        final java.util.Set<String> objects = new java.util.TreeSet<>();
        /** Relationship names referenced anywhere in the supplied code. */
        final java.util.Set<String> relationships = new java.util.TreeSet<>();
        final java.util.Set<String> psdiTypes = new java.util.TreeSet<>();
        final java.util.Map<String, List<String>> attrSites = new java.util.TreeMap<>();
        final java.util.Map<String, List<String>> relSites = new java.util.TreeMap<>();
        final java.util.Map<String, List<String>> typeSites = new java.util.TreeMap<>();
        final java.util.Map<String, List<String>> configSites = new java.util.TreeMap<>();
        /** Application Designer presentations found in the supplied code directories. */
        final List<Path> screens = new ArrayList<>();
        final Set<String> presentationRules = new TreeSet<>();
        TargetEvidence targetEvidence = TargetEvidence.empty();
        final List<PresentationSurface.Unresolved> presentationUnresolved = new ArrayList<>();
        /**
         * TreeMap and TreeSet are used throughout the scan so that everything listed or joined
         * from it comes out in sorted order, and a report does not change order between runs on
         * the same input.
         */
        final Map<String, Integer> noWork = new TreeMap<>();
        final java.util.Set<Path> read = new java.util.TreeSet<>();
        int files;
        int jarsScanned;
        int untied;
        /** Sites of attribute references that could not be tied to an object. */
        final List<String> untiedSites = new ArrayList<>();
        final Map<String, List<String>> untiedByFile = new TreeMap<>();
        final Map<String, java.util.Set<String>> relationshipParents =
                new java.util.TreeMap<>();
        final Map<String, java.util.Set<String>> invokedFrom =
                new java.util.TreeMap<>();
        /** Tied references, counted by how they were tied. */
        final Map<String, Integer> tiedBy = new TreeMap<>();
        /** Classes declared in the supplied sources. */
        final java.util.Set<String> sourceClasses = new java.util.TreeSet<>();
        /** Classes declared in the supplied {@code .jar} bytecode. */
        final java.util.Set<String> jarClasses = new java.util.TreeSet<>();
        /** Superclass by jar class, to close the extends chain by bytecode. */
        final java.util.Map<String, String> jarSuper = new java.util.TreeMap<>();
        /** Declared method selectors per jar class, to settle a method removal. */
        final java.util.Map<String, java.util.Set<String>> jarDeclared = new java.util.TreeMap<>();
        /** Callee selectors referenced per jar class, to settle a method removal. */
        final java.util.Map<String, List<String>> jarCalls = new java.util.TreeMap<>();
        int methodRemovalsResolved;

        /** True when every site naming this type is inside a supplied jar. */
        boolean bytecodeOnly(String cls) {
            List<String> sites = typeSites(cls);
            // A site inside a jar carries ".jar!". A type with no sites at all is not
            // bytecode-only.
            return !sites.isEmpty() && sites.stream().allMatch(x -> x.contains(".jar!"));
        }

        /** True if {@code cls}'s superclass chain (in the supplied bytecode) reaches {@code ancestor}. */
        boolean jarExtends(String cls, String ancestor) {
            String c = cls;
            // The bound of 32 hops also ends the walk if jarSuper holds a cycle. A chain longer
            // than 32 answers false, the same as a chain that never reaches the ancestor.
            for (int i = 0; i < 32 && c != null; i++) {
                String sup = jarSuper.get(c);
                if (sup == null) {
                    // A superclass missing from the supplied jars ends the walk with false. It
                    // does not mean the class fails to extend the ancestor, only that the bytecode
                    // here cannot show it does.
                    return false; // superclass unknown from our jars
                }
                if (sup.equals(ancestor)) {
                    return true;
                }
                c = sup;
            }
            return false;
        }

        /** Sites for {@code obj.attr}; with {@code attr == null}, every site for {@code obj.*}. */
        List<String> sites(String obj, String attr) {
            if (attr == null) {
                List<String> all = new ArrayList<>();
                attrSites.forEach((k, v) -> {
                    // The dot after obj keeps "WO" from picking up "WORKORDER.X" sites.
                    if (k.startsWith(obj + ".")) {
                        all.addAll(v);
                    }
                });
                return all.stream().distinct().limit(8).toList();
            }
            return attrSites.getOrDefault(obj + "." + attr, List.of())
                    .stream().distinct().limit(8).toList();
        }

        /** The sites tied to relationship {@code rel}, looked up by its upper-case name. */
        List<String> relSites(String rel) {
            // The lookup key is upper-cased, so a site is found only if relSites was filled under
            // upper-case names. A null rel throws.
            return relSites.getOrDefault(rel.toUpperCase(), List.of());
        }

        boolean references(String cls) {
            // A type and anything nested in it are the same fact about the source.
            if (psdiTypes.contains(cls)) {
                return true;
            }
            // Nested names are dotted beneath the outer type; prefix containment avoids a classpath.
            String prefix = cls + ".";
            for (String t : psdiTypes) {
                if (t.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        List<String> typeSites(String t) {
            // A type and anything nested in it (dotted beneath it) are the same fact about the source.
            String prefix = t + ".";
            // The lookup is copied into a new list, so adding the nested types' sites never
            // changes the list held in the map.
            List<String> all = new ArrayList<>(typeSites.getOrDefault(t, List.of()));
            typeSites.forEach((k, v) -> {
                if (k.startsWith(prefix)) {
                    all.addAll(v);
                }
            });
            // Sites are de-duplicated before the cut to 8, so the 8 are distinct. Callers receive
            // at most 8 sites, never the full count.
            return all.stream().distinct().limit(8).toList();
        }

        /** Sites of the last part, in files that name every one of the parts; empty when no file does. */
        List<String> configSites(List<String> parts) {
            // split always returns at least one element, so parts is never empty here. With a
            // single part the loop below does not run, files stays null, and every site of that
            // part is returned.
            List<String> last = configSites.get(parts.get(parts.size() - 1));
            if (last == null) {
                return List.of();
            }
            java.util.Set<String> files = null;
            for (int i = 0; i < parts.size() - 1; i++) {
                List<String> other = configSites.get(parts.get(i));
                if (other == null) {
                    return List.of();
                }
                java.util.Set<String> f = new java.util.HashSet<>();
                for (String site : other) {
                    f.add(fileOf(site));
                }
                if (files == null) {
                    files = f;
                } else {
                    // Each earlier part narrows the set of files. For "A|B|C", C's sites are kept
                    // only where their file also names both A and B. The method returns as soon as
                    // the intersection is empty.
                    files.retainAll(f);
                }
                if (files.isEmpty()) {
                    return List.of();
                }
            }
            // This is an effectively-final copy for the lambda. A null value means no earlier part
            // constrained the files.
            java.util.Set<String> in = files;
            return last.stream().filter(site -> in == null || in.contains(fileOf(site)))
                    .distinct().limit(8).toList();
        }

        private static String fileOf(String site) {
            // The text after the last colon is dropped, so "src/x.py:42" gives "src/x.py". A site
            // with no colon is taken whole as its file.
            int c = site.lastIndexOf(':');
            return c < 0 ? site : site.substring(0, c);
        }
    }

    private static Scan scan(List<String> objects, List<Path> codeDirs, Path root,
                             RelationshipGraph graph) {
        // The overload that takes no map passes an empty one.
        return scan(objects, codeDirs, root, graph, java.util.Map.of());
    }
}
