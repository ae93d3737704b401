package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.source.ConfigSurface;
import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.build.source.TargetEvidence;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.MaxVersion;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class Assess {

    private record Finding(String grade, String kind, String object, String attribute,
                           String message, Confidence confidence, String evidence, List<String> sites) {
        /**
         * Every finding must carry a confidence. Building one without it throws, whichever section
         * makes it.
         */
        Finding {
            if (confidence == null)
                throw new HarnessException("finding without an evidence-confidence class: "
                        + kind + " " + object + "." + attribute + " — every finding must state what proves it (see Confidence)");
        }
    }

    private record Dict(Confidence confidence, String evidence) {}

    private static List<Finding> apiRemovals(String from, String to, Scan scan) {
        JsonNode doc = resource("mxh/changes/api-removed.json");
        // With no change list, or with no PSDI types in the scan, there is nothing to match.
        if (doc == null || scan.psdiTypes.isEmpty()) return List.of();
        MaxVersion a = MaxVersion.parse(from), b = MaxVersion.parse(to);
        List<Finding> out = new ArrayList<>();
        JsonNode tr = doc.path("transitions");
        for (Iterator<String> it = tr.fieldNames(); it.hasNext(); ) {
            String key = it.next();
            String[] parts = key.split("->");
            if (parts.length != 2) continue;
            MaxVersion s, d;
            try { s = MaxVersion.parse(parts[0].trim()); d = MaxVersion.parse(parts[1].trim()); }
            catch (RuntimeException e) { continue; }
            // Only transitions that lie wholly inside the requested span are used: the start must
            // be at or after from, and the end at or before to. For a span from 7.6 to 8.0, a
            // transition from 7.5 to 7.6 is skipped.
            if (s.compareTo(a) < 0 || d.compareTo(b) > 0) continue;
            for (JsonNode c : tr.path(key).path("classes_removed")) {
                String cls = c.asText();
                if (!scan.references(cls)) continue;
                // Any reference at all to a removed class is BLOCKING, because nothing that names
                // it can load.
                out.add(new Finding("BLOCKING", "class-removed", cls, null,
                        cls + " no longer exists in " + parts[1].trim() + " and your code references it", Confidence.A2, "compiled classes, " + key, scan.typeSites(cls)));
            }
            for (JsonNode m : tr.path(key).path("methods_removed")) {
                String cls = m.path("class").asText();
                if (!scan.references(cls)) continue;
                String signature = m.path("method").asText() + m.path("descriptor").asText();
                if (scan.bytecodeOnly(cls)) {
                    // A call with the same name and descriptor counts as exact when its owner is
                    // the removed class or extends it; through another PSDI or scanned class it
                    // is only possible.
                    List<String> exact = new ArrayList<>(), possible = new ArrayList<>(), overrides = new ArrayList<>();
                    for (Map.Entry<String, List<String>> call : scan.jarCalls.entrySet()) {
                        // Call keys have the form owner#name plus descriptor. The owner is the
                        // part before '#', and the suffix check below requires the whole signature
                        // to match after it.
                        String owner = call.getKey().substring(0, call.getKey().indexOf('#'));
                        if (!call.getKey().endsWith("#" + signature)) continue;
                        if (owner.equals(cls) || scan.jarExtends(owner, cls)) exact.addAll(call.getValue());
                        else if (owner.startsWith("psdi.") || scan.jarClasses.contains(owner))
                            possible.addAll(call.getValue()); // its static type may still resolve to the removed class
                        // calls through any other owner are not counted
                    }
                    for (Map.Entry<String, Set<String>> dec : scan.jarDeclared.entrySet())
                        if (dec.getValue().contains(signature) && scan.jarExtends(dec.getKey(), cls))
                            overrides.add(dec.getKey());
                    // Only one finding is made per removed method, in this order of strength: a
                    // call whose owner is the class or extends it, then an override, then a
                    // same-signature call through another class. If none applies, the removal
                    // counts as resolved.
                    if (!exact.isEmpty()) {
                        out.add(new Finding("BLOCKING", "method-removed", cls, signature,
                                cls + "." + signature + " is gone in " + parts[1].trim()
                                + " and your compiled code calls it; the call will not link on the target", Confidence.A2, "compiled classes, " + key + "; call sites read from the supplied bytecode", exact.stream().distinct().limit(8).toList()));
                    } else if (!overrides.isEmpty()) {
                        // An override of a removed method is a use without a call.
                        out.add(new Finding("REVIEW", "method-removed", cls, signature,
                                cls + "." + signature + " is gone in " + parts[1].trim()
                                + " and " + String.join(", ", overrides) + " overrides it; nothing on the target calls the override, so what it does stops happening", Confidence.A2, "compiled classes, " + key + "; declared methods read from the supplied bytecode", scan.typeSites(cls)));
                    } else if (!possible.isEmpty()) {
                        out.add(new Finding("REVIEW", "method-removed", cls, signature,
                                cls + "." + signature + " is gone in " + parts[1].trim()
                                + "; your compiled code makes a call with the same signature through another class — check it resolves to this one", Confidence.A2, "compiled classes, " + key + "; call sites read from the supplied bytecode", possible.stream().distinct().limit(8).toList()));
                    } else scan.methodRemovalsResolved++;
                } else {
                    // When bytecodeOnly(cls) is false, calls are not matched. Each referenced
                    // removed method is reported as REVIEW against the class's type sites.
                    out.add(new Finding("REVIEW", "method-removed", cls, signature,
                            cls + "." + signature + " is gone in " + parts[1].trim()
                            + "; you reference the class — check the call", Confidence.A2, "compiled classes, " + key, scan.typeSites(cls)));
                }
            }
        }
        return out;
    }

    /**
     * The application-configuration dimension: expressions, classes, cron tasks,
     * integrations, system properties and domain values from the configuration,
     * checked against the source and target dictionaries and the shipped
     * configuration and domains.
     */
    private static List<Finding> configurationFindings(ConfigSurface.Read cfg,
            Map<String, ObjectMeta> src, Map<String, ObjectMeta> dst, Map<String, ObjectMeta> stockFrom,
            String from, String to, RelationshipGraph graph,
            List<PresentationSurface.Unresolved> unresolved, List<String> sqlUnresolved,
            TargetEvidence witness) {
        List<Finding> out = new ArrayList<>();
        // With no configuration read, this dimension yields no findings.
        if (cfg.absent()) return out;
        Map<String, Object[]> agg = new LinkedHashMap<>();
        for (ConfigSurface.Expression e : cfg.expressions()) {
            String tag = e.kind() + " " + e.name() + " (" + e.field() + ")";
            // This exact text marks an expression whose SQL is built at run time. It is listed as
            // unresolved, and its columns are never compared.
            if (e.text().equals("dynamic setQuery expression; SQL columns cannot be determined")) {
                sqlUnresolved.add(tag + ": dynamic setQuery expression; SQL columns cannot be determined");
                continue;
            }
            ObjectMeta before = src.get(e.object()), after = dst.get(e.object());
            if (before == null) continue; // unknown at the source: nothing to compare
            if (after == null) {
                // An object missing at the target is either IBM's own (removed) or the customer's own.
                if (!stockKnowsObject(stockFrom, e.object())) {
                    fold(agg, "ENVIRONMENT", "local-extension-object", e.object(), null,
                            Confidence.B2, "not present in IBM's shipped " + from + " dictionary",
                            "Object " + e.object() + " is not part of IBM's own " + from
                            + " dictionary either — it is your own object, and it is what these rows run against: ",
                            tag, e.source());
                    continue;
                }
                fold(agg, "REVIEW", "config-object-missing", e.object(), null,
                        Confidence.B2, to + " dictionary",
                        "Object " + e.object() + " exists in IBM's " + from
                        + " dictionary and not in " + to + ", and these rows run against it: ",
                        tag, e.source());
                continue;
            }
            // KPI and report rows are SQL and may name columns of several objects;
            // other rows name attributes of their own object, possibly across relationships.
            List<String[]> pairs = new ArrayList<>(); // { object, attr }
            if (e.kind().equals("KPI") || e.kind().equals("report")) {
                Map<String, List<String>> byObject = ConfigSurface.sqlReferences(e.text(),
                        (o, col) -> src.containsKey(o) && src.get(o).knows(col));
                for (Map.Entry<String, List<String>> en : byObject.entrySet()) {
                    // sqlReferences groups under "?" the operands it cannot tie to any object.
                    // These are listed as unresolved instead of compared.
                    if (en.getKey().equals("?")) { // operand we cannot anchor
                        for (String tok : en.getValue()) sqlUnresolved.add(tag + ": " + tok);
                        continue;
                    }
                    for (String col : en.getValue()) pairs.add(new String[]{en.getKey(), col});
                }
            } else {
                for (String ref : ConfigSurface.references(e.text(), before::knows))
                    pairs.add(new String[]{e.object(), ref});
            }
            for (String[] pair : pairs) {
                String base = pair[0], ref = pair[1];
                // Pairs from SQL may name any object, so both dictionaries must know the base
                // before anything is compared.
                if (!src.containsKey(base) || !dst.containsKey(base)) continue;
                String obj = base, an = ref;
                List<String> via = List.of();
                // A dotted reference is a relationship path. For "A.B.C", the hops A then B are
                // walked from the base object and C is the attribute. A walk that fails is
                // recorded as unresolved and produces no finding.
                if (ref.contains(".")) {
                    String[] seg = ref.split("\\.");
                    an = seg[seg.length - 1];
                    RelationshipGraph.Walk w = graph.walk(base, List.of(seg).subList(0, seg.length - 1));
                    if (!w.resolved()) {
                        unresolved.add(new PresentationSurface.Unresolved(
                                tag, ref, w.failedHop(), w.reason()));
                        continue;
                    }
                    obj = w.object();
                    via = w.via();
                }
                ObjectMeta x = src.get(obj), y = dst.get(obj);
                if (x == null || y == null) continue;
                AttrMeta a = x.attr(an), b = y.attr(an);
                if (a == null) continue; // not an attribute at the source
                String where = via.isEmpty() ? tag
                        : tag + " through " + String.join(" then ", via);
                // Whether IBM's stock dictionary knows the attribute; with no stock
                // dictionary supplied every attribute counts as stock.
                boolean stockAttr = stockFrom.isEmpty() || stockKnows(stockFrom, obj, an);
                Dict d = dict(from, to, obj, an);
                if (b == null) {
                    // Absence only counts when the target object is completely known.
                    if (!y.complete()) continue;
                    if (!stockAttr) {
                        // The customer's own column: it has to be carried forward, not reported as lost.
                        fold(agg, "ENVIRONMENT", "config-local-extension", obj, an,
                                Confidence.B2, "not present in IBM's shipped " + from + " dictionary",
                                obj + "." + an + " is your own column: in your export, not in IBM's shipped dictionary at either release. Its absence from the stock " + to + " dictionary is expected; confirm it is carried forward before these rows run on the target: ",
                                where, e.source());
                        continue;
                    }
                    // Only a dictionary verdict of B1 makes a missing attribute BLOCKING. Anything
                    // weaker stays REVIEW.
                    String grade = d.confidence() == Confidence.B1 ? "BLOCKING" : "REVIEW";
                    fold(agg, grade, "config-attribute-missing", obj, an, d.confidence(), d.evidence(),
                            obj + "." + an + " does not exist in " + to
                            + ", and these rows name it. A row does not fail at import: it fails on its first run at the target, and an escalation then fails every run: ",
                            where, e.source());
                    continue;
                }
                // Changes are only compared for stock attributes whose metadata is known on both
                // sides.
                if (!stockAttr || unknown(a) || unknown(b)) continue;
                List<String> changes = new ArrayList<>();
                // A type change that relaxes accepts is not reported.
                if (!Objects.equals(a.type(), b.type()) && !relaxes(a.type(), b.type()))
                    changes.add("type " + a.type() + " → " + b.type());
                // Only a shrinking length is reported. A longer target column still holds every
                // source value.
                if (b.length() < a.length())
                    changes.add("length " + a.length() + " → " + b.length());
                // Only a change from optional to required is reported. Dropping the requirement
                // breaks nothing.
                if (!a.required() && b.required()) changes.add("becomes required");
                if (changes.isEmpty()) continue;
                fold(agg, "REVIEW", "config-attribute-changed", obj, an,
                        d.confidence(), d.evidence(),
                        "At " + to + " " + obj + "." + an + "'s " + String.join(", ", changes)
                        + ". The expressions still evaluate — check that the comparison, format and length they assume still hold. Named by: ",
                        where, e.source());
            }
        }
        for (Object[] v : agg.values()) {
            @SuppressWarnings("unchecked")
            List<String> tags = (List<String>) v[7];
            @SuppressWarnings("unchecked")
            List<String> sites = (List<String>) v[8];
            // At most three rows are named in the message. With five tags it reads as the first
            // three "and 2 more row(s)". The evidence still records the full count.
            String named = tags.size() <= 3 ? String.join("; ", tags)
                    : String.join("; ", tags.subList(0, 3)) + " and " + (tags.size() - 3) + " more row(s)";
            out.add(new Finding((String) v[0], (String) v[1], (String) v[2], (String) v[3],
                    v[6] + named + ".", (Confidence) v[4],
                    v[5] + "; named by " + tags.size() + " configuration row(s): " + named,
                    sites.stream().distinct().limit(8).toList()));
        }

        // ---- classes: IBM classes (psdi., com.ibm.) the configuration names that
        // are removed between the two releases. A cron task whose every captured
        // instance is explicitly inactive is graded REVIEW instead of BLOCKING.
        JsonNode api = resource("mxh/changes/api-removed.json");
        Map<String, Object[]> classes = new LinkedHashMap<>();
        for (ConfigSurface.ClassRef c : cfg.classes()) {
            if (!c.className().startsWith("psdi.") && !c.className().startsWith("com.ibm.")) continue;
            String gone = removedBetween(api, from, to, c.className());
            if (gone == null) continue;
            List<ConfigSurface.CronInstance> instances = cfg.cronInstances().stream()
                    .filter(i -> i.crontask().equalsIgnoreCase(c.name())).toList();
            // A class counts as dormant only when this reference is a cron task with at least one
            // captured instance, and every reference to the same class anywhere in the
            // configuration is a cron task whose instances are all known to be inactive. One
            // non-cron reference, one active instance, or one instance of unknown state keeps the
            // finding BLOCKING.
            boolean dormant = c.kind().equals("cron task") && !instances.isEmpty() && cfg.classes().stream()
                    .filter(ref -> ref.className().equals(c.className()))
                    .allMatch(ref -> {
                        if (!ref.kind().equals("cron task")) return false;
                        List<ConfigSurface.CronInstance> uses = cfg.cronInstances().stream()
                                .filter(i -> i.crontask().equalsIgnoreCase(ref.name())).toList();
                        return !uses.isEmpty() && uses.stream().allMatch(i -> i.activeKnown() && !i.active());
                    });
            fold(classes, dormant ? "REVIEW" : "BLOCKING",
                    "config-class-removed", c.className(), null,
                    Confidence.A2, "compiled classes, " + gone,
                    c.className() + " no longer exists in " + gone + (dormant
                        ? "; all " + instances.size() + " captured instance(s) are explicitly inactive." + " Verify instance-export completeness and the target product's class provider. Keep inactive until retired or replaced; activation can fail. Configured by: "
                        : ", and your configuration names it." + " The definition imports; the class fails to load on its first schedule, with a ClassNotFoundException in the log and nothing on any screen. Configured by: "),
                    c.kind() + " " + c.name(), c.source());
        }
        for (Object[] v : classes.values()) {
            @SuppressWarnings("unchecked")
            List<String> tags = (List<String>) v[7];
            @SuppressWarnings("unchecked")
            List<String> sites = (List<String>) v[8];
            // Unlike attribute findings, class findings name every configuring row, with no cap.
            out.add(new Finding((String) v[0], (String) v[1], (String) v[2], (String) v[3],
                    v[6] + String.join("; ", tags) + ".", (Confidence) v[4],
                    v[5] + "; " + String.join("; ", tags), sites.stream().distinct().limit(8).toList()));
        }

        // ---- shipped configuration: cron tasks, object structures and system
        // properties shipped at the source release and not at the target, that
        // the configuration still uses.
        String fromShipped = shippedAtOrBelow(from);
        String fromLabel = fromShipped != null && !fromShipped.equals(from)
                ? fromShipped + " (nearest shipped to " + from + ")" : from;
        JsonNode cfgFrom = fromShipped == null ? null
                : resource("mxh/metadata/" + fromShipped + "/config.json");
        // The target is read at to exactly. If no configuration is shipped for it, the whole
        // shipped-configuration section is skipped.
        JsonNode cfgTo = resource("mxh/metadata/" + to + "/config.json");
        if (cfgFrom != null && cfgTo != null) {
            // The label names where IBM's source configuration was read from, when that is recorded.
            String cfgSource = cfgFrom.path("source").asText("");
            String cfgFromLabel = cfgSource.isBlank() ? fromLabel
                    : fromLabel + " (IBM configuration read from the " + cfgSource + ")";
            JsonNode fromTasks = cfgFrom.path("kinds").path("crontask").path("entities");
            JsonNode toTasks = cfgTo.path("kinds").path("crontask").path("entities");
            // Cron tasks the configuration defines itself travel with it and are skipped.
            Set<String> own = new java.util.HashSet<>(cfg.cronDefinitions());
            for (ConfigSurface.CronInstance i : cfg.cronInstances()) {
                // A cron instance is reported only when its task is shipped at the source and not
                // at the target.
                if (own.contains(i.crontask())
                        || !fromTasks.has(i.crontask()) || toTasks.has(i.crontask())) continue;
                out.add(new Finding("REVIEW", "crontask-removed", i.crontask(),
                        i.instance().isBlank() ? null : i.instance(),
                        "Cron task " + i.crontask() + " is shipped at " + cfgFromLabel
                        + " and not at " + to + ", and your instance "
                        + (i.instance().isBlank() ? "" : i.instance() + " ")
                        + (i.active() ? "is active" : "is defined")
                        + ". It has nothing to run on the target.",
                        Confidence.B2, "shipped configuration, " + cfgFromLabel + " vs " + to,
                        List.of(i.source())));
            }
            JsonNode fromOs = cfgFrom.path("kinds").path("intobject").path("entities");
            JsonNode toOs = cfgTo.path("kinds").path("intobject").path("entities");
            Map<String, Object[]> osGone = new LinkedHashMap<>(); // a structure shared by integrations folds to ONE row
            for (ConfigSurface.Integration i : cfg.integrations()) {
                // Integrations without an object structure are skipped.
                if (i.intobject().isBlank() || !fromOs.has(i.intobject()) || toOs.has(i.intobject())) continue;
                fold(osGone, "REVIEW", "intobject-removed", i.intobject(), null,
                        Confidence.B2, "shipped configuration, " + cfgFromLabel + " vs " + to,
                        "Object structure " + i.intobject() + " is shipped at " + cfgFromLabel
                        + " and not at " + to + ", and your integration moves it. The channel or service imports; the first message through it fails on a structure the target does not define. Used by: ",
                        i.kind() + " " + i.name(), i.source());
            }
            for (Object[] v : osGone.values()) {
                @SuppressWarnings("unchecked")
                List<String> tags = (List<String>) v[7];
                @SuppressWarnings("unchecked")
                List<String> sites = (List<String>) v[8];
                out.add(new Finding((String) v[0], (String) v[1], (String) v[2], (String) v[3],
                        v[6] + String.join("; ", tags) + ".", (Confidence) v[4],
                        v[5] + "; " + String.join("; ", tags), sites.stream().distinct().limit(8).toList()));
            }
            JsonNode fromProps = cfgFrom.path("kinds").path("property").path("entities");
            JsonNode toProps = cfgTo.path("kinds").path("property").path("entities");
            for (ConfigSurface.Property pv : cfg.properties()) {
                String name = pv.name().toUpperCase(); // shipped property names are looked up upper-case
                if (!fromProps.has(name) || toProps.has(name)) continue;
                out.add(new Finding("REVIEW", "property-removed", name, null,
                        "System property " + pv.name() + " is defined at " + cfgFromLabel
                        + " and not at " + to + ", and you set it"
                        + (pv.value().isBlank() ? "" : " to `" + pv.value() + "`")
                        + ". The value is ignored on the target.",
                        Confidence.B2, "shipped configuration, " + cfgFromLabel + " vs " + to,
                        List.of(pv.source())));
            }
        }

        // ---- domains: domains removed at the target, and synonym values whose
        // internal value the target domain does not carry.
        JsonNode domFrom = fromShipped == null ? null
                : resource("mxh/metadata/" + fromShipped + "/domains.json");
        JsonNode domTo = resource("mxh/metadata/" + to + "/domains.json");
        if (domFrom != null && domTo != null) {
            // This set limits output to one domain-removed finding per domain and one
            // missing-value finding per domain and value pair.
            Set<String> reported = new java.util.HashSet<>();
            for (ConfigSurface.DomainValue v : cfg.domainValues()) {
                JsonNode before = domFrom.path("domains").path(v.domain());
                JsonNode after = domTo.path("domains").path(v.domain());
                // Values added to domains that are not shipped at the source are customer domains
                // and are not compared.
                if (before.isMissingNode()) {
                    continue; // not shipped at the source: nothing to compare
                }
                if (after.isMissingNode()) {
                    if (reported.add("domain|" + v.domain()))
                        out.add(new Finding("REVIEW", "domain-removed", v.domain(), null,
                                "Domain " + v.domain() + " is shipped at " + fromLabel
                                + " and not at " + to + ", and you added values to it.",
                                Confidence.B2, "shipped domains, " + fromLabel + " vs " + to,
                                List.of(v.source())));
                    continue;
                }
                // Only synonym domains are checked, and only for rows that carry an internal
                // value.
                if (v.maxValue().isBlank() || !"SYNONYM".equalsIgnoreCase(after.path("type").asText(""))) continue;
                List<String> values = new ArrayList<>(); // synonyms map EXTERNAL → internal
                // Each listed value is mapped through the synonyms table, falling back to the
                // value itself when it has no entry. Results are upper-cased so the comparison
                // ignores case.
                for (JsonNode x : after.path("values")) {
                    String external = x.asText();
                    values.add(after.path("synonyms").path(external).asText(external).toUpperCase(java.util.Locale.ROOT));
                }
                // The dedupe key is taken only after the value has been found missing. A value
                // that the target carries never uses up the key for this domain and value.
                if (values.contains(v.maxValue().toUpperCase()) || !reported.add("value|" + v.domain() + "|" + v.value()))
                    continue;
                // When the target lab shows the internal value, the finding becomes ENVIRONMENT
                // rather than REVIEW, because the value exists there even though the base
                // reference lacks it.
                if (witness.hasInternalValue(v.domain(), v.maxValue())) {
                    out.add(new Finding("ENVIRONMENT", "domain-value-target-witness",
                            v.domain(), v.value(), "Synonym " + v.value() + " on " + v.domain()
                            + " maps to " + v.maxValue() + ", which is present in the target lab's internal values but absent from the base reference. Confirm the customer's intended product and domain configuration.",
                            Confidence.B2, "target SYNONYMDOMAIN positive witness; customer target scope unconfirmed", List.of(v.source())));
                } else out.add(new Finding("REVIEW", "domain-value-missing", v.domain(), v.value(),
                        "Synonym " + v.value() + " on " + v.domain() + " maps to internal value "
                        + v.maxValue() + ", which the " + to + " domain does not carry ("
                        + String.join(", ", values) + ").", Confidence.B2, "shipped domains, " + to, List.of(v.source())));
            }
        }
        return out;
    }

    private static void fold(Map<String, Object[]> agg, String grade, String kind,
                             String obj, String attr, Confidence conf, String evidence,
                             String core, String tag, String site) {
        // A finding is keyed by kind, object and attribute. A null attribute keys as empty, so
        // each object-level kind folds to a single row per object.
        String key = kind + "|" + obj + "|" + (attr == null ? "" : attr);
        Object[] v = agg.get(key);
        if (v == null) {
            // The slot layout that every reader of these arrays casts against is: 0 grade, 1 kind,
            // 2 object, 3 attribute, 4 confidence, 5 evidence, 6 message stem, 7 row tags, 8
            // source sites. The message stem comes from the first call; later calls with the same
            // key do not change it.
            v = new Object[]{grade, kind, obj, attr, conf, evidence, core,
                    new ArrayList<String>(), new ArrayList<String>()};
            agg.put(key, v);
        } else {
            // The grade only ever escalates to BLOCKING and is never lowered. If no site is
            // BLOCKING, the grade of the first site stays.
            if ("BLOCKING".equals(grade)) v[0] = grade; // the strongest grade among sites wins
            // Confidence only moves from B2 to B1, and the evidence text moves with it. In every
            // other case the first site's confidence and evidence are kept.
            if (conf == Confidence.B1 && v[4] == Confidence.B2) {
                v[4] = conf; v[5] = evidence;
            }
        }
        @SuppressWarnings("unchecked")
        List<String> tags = (List<String>) v[7];
        // Tags are kept unique in first-seen order. Sites may repeat here and are de-duplicated
        // when the finding is built.
        if (!tags.contains(tag)) tags.add(tag);
        @SuppressWarnings("unchecked")
        List<String> sites = (List<String>) v[8];
        sites.add(site);
    }

    /** The transition between {@code from} and {@code to} whose classes_removed names
     *  {@code cls}, or null when there is none or the versions do not parse. */
    private static String removedBetween(JsonNode api, String from, String to, String cls) {
        if (api == null) return null;
        final MaxVersion a, b;
        // Versions that do not parse yield null, so the class is treated as not removed.
        try { a = MaxVersion.parse(from); b = MaxVersion.parse(to); }
        catch (RuntimeException e) { return null; }
        JsonNode tr = api.path("transitions");
        for (Iterator<String> it = tr.fieldNames(); it.hasNext(); ) {
            String key = it.next();
            String[] parts = key.split("->");
            if (parts.length != 2) continue;
            MaxVersion s, d;
            try { s = MaxVersion.parse(parts[0].trim()); d = MaxVersion.parse(parts[1].trim()); }
            catch (RuntimeException e) { continue; }
            if (s.compareTo(a) < 0 || d.compareTo(b) > 0) continue;
            for (JsonNode c : tr.path(key).path("classes_removed"))
                if (c.asText().equals(cls)) return key;
        }
        return null;
    }

    private record ConfigScan(boolean ran, int entities, int differences, int referenced,
            List<String> compared, List<String> notCompared) {
        /**
         * This constant holds the values for a configuration scan that did not run: zero counts
         * and empty lists.
         */
        static final ConfigScan NONE = new ConfigScan(false, 0, 0, 0, List.of(), List.of());
    }
}
