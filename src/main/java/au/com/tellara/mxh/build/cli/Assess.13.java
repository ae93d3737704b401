package au.com.tellara.mxh.build.cli;
import au.com.tellara.mxh.build.source.ConfigSurface;
import au.com.tellara.mxh.build.source.MafAppSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.MaxVersion;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Assess {

    private record Finding(String grade, String kind, String object, String attribute, String message,
                           Confidence confidence, String evidence, List<String> sites) {
        /**
         * A finding that does not state its evidence class is rejected when it is built, not when
         * it is reported.
         */
        Finding(String grade, String kind, String object, String attribute, String message,
                Confidence confidence, String evidence, List<String> sites) {
            if (confidence == null)
                throw new HarnessException("finding without an evidence-confidence class: " + kind + " "
                        + object + "." + attribute + " — every finding must state what proves it (see Confidence)");
            this.grade = grade; this.kind = kind; this.object = object; this.attribute = attribute;
            this.message = message; this.confidence = confidence; this.evidence = evidence; this.sites = sites;
        }
    }

    /**
     * The confidence and evidence text that dict() gives for one attribute.
     */
    private record Dict(Confidence confidence, String evidence) {}

    // Role-based application findings: data sources resolved to objects, bound attributes diffed
    // from -> to, elements/properties checked against IBM's shipped registry.
    private static List<Finding> mafFindings(MafAppSurface.Read maf, Map<String, ObjectMeta> src,
            Map<String, ObjectMeta> dst, Map<String, ObjectMeta> stockFrom, String from, String to,
            List<ObjectMeta> customerStructures, RelationshipGraph graph, int[] bindings) {
        List<Finding> out = new ArrayList<>();
        if (maf.absent()) {
            return out;
        }
        JsonNode osMap = resource("mxh/changes/intobject-objects.json");
        JsonNode toCfg = resource("mxh/metadata/" + to + "/config.json");
        // With no target configuration, every structure that is not the customer's own is reported
        // as unknown.
        JsonNode toOs = toCfg == null ? null : toCfg.path("kinds").path("intobject").path("entities");
        // With no shipped release found here, fromOs stays null. A structure missing at the target
        // is then reported as unknown, not as removed.
        String fromShipped = shippedAtOrBelow(from);
        JsonNode fromCfg = fromShipped == null ? null : resource("mxh/metadata/" + fromShipped + "/config.json");
        JsonNode fromOs = fromCfg == null ? null : fromCfg.path("kinds").path("intobject").path("entities");
        Map<String, ObjectMeta> customerOs = new HashMap<>();
        for (ObjectMeta m : customerStructures) {
            // Keys are upper-cased, but the lookup below uses the data source's name as written.
            customerOs.put(m.name().toUpperCase(), m);
        }
        Map<String, String> dsObject = new HashMap<>();
        Map<String, Object[]> agg = new LinkedHashMap<>();
        for (MafAppSurface.DataSource d : maf.dataSources()) {
            String obj = null;
            String tag = "app " + d.app() + " datasource " + d.id();
            if (!d.objectStructure().isBlank()) {
                String os = d.objectStructure();
                ObjectMeta own = customerOs.get(os);
                if (own != null) {
                    obj = own.name();
                } else if (osMap != null && osMap.path("structures").has(os)) {
                    obj = osMap.path("structures").path(os).path("object").asText(null);
                }
                // && binds tighter than ||, so a structure from the customer export counts as
                // present at both releases whatever the shipped configuration says. It can then
                // never be reported as removed or unknown.
                boolean atTarget = toOs != null && toOs.has(os) || own != null;
                boolean atSource = fromOs != null && fromOs.has(os) || own != null;
                if (!atTarget && atSource) {
                    fold(agg, "REVIEW", "maf-intobject-removed", os, null, Confidence.B2,
                            "shipped configuration, " + fromShipped + " vs " + to,
                            "Object structure " + os + " is shipped at " + fromShipped + " and not at " + to
                            + ", and a role-based application reads through it. The app installs; its data source returns nothing on the target. Used by: ",
                            tag, d.source());
                } else if (!atTarget) {
                    fold(agg, "REVIEW", "maf-intobject-unknown", os, null, Confidence.B2,
                            "not in the " + to + " shipped structures and not in your object-structures export",
                            "Object structure " + os + " is neither shipped at " + to
                            + " nor in your object-structures export, so its fields could not be checked. Supply its schema, or confirm it exists on the target. Used by: ",
                            tag, d.source());
                }
            } else if (!d.parent().isBlank() && !d.relationship().isBlank()) {
                // a child data source: resolve its object through the parent's structure or relationship
                String parentObj = dsObject.get(d.parent());
                // The parent's object comes from dsObject, which holds only data sources already
                // handled in this loop. A parent listed after its child, or one that did not
                // resolve, leaves parentObj null, so only the shipped children map can resolve the
                // child.
                String parentOs = maf.dataSources().stream().filter(other -> other.id().equals(d.parent()))
                        .map(MafAppSurface.DataSource::objectStructure).findFirst().orElse("");
                // The shipped structure's declared child wins over walking the relationship graph
                // from the parent's object.
                if (osMap != null && osMap.path("structures").path(parentOs).path("children").has(d.relationship())) {
                    obj = osMap.path("structures").path(parentOs).path("children").path(d.relationship()).asText();
                } else if (parentObj != null) {
                    RelationshipGraph.Walk w = graph.walk(parentObj, List.of(d.relationship()));
                    if (w.resolved()) {
                        obj = w.object();
                    }
                }
            }
            if (obj == null) {
                continue;
            }
            // Recorded so that child data sources later in the list can resolve through this one.
            dsObject.put(d.id(), obj);
            ObjectMeta a = src.get(obj);
            ObjectMeta b = dst.get(obj);
            if (a != null && b != null) {
                for (String attr : d.attributes()) {
                    String an = attr;
                    String base = obj;
                    ObjectMeta srcMeta = a;
                    ObjectMeta dstMeta = b;
                    if (attr.contains(".")) {
                        // a dotted binding walks relationships to the object that holds the attribute
                        String[] segments = attr.split("\\.");
                        an = segments[segments.length - 1];
                        RelationshipGraph.Walk w = graph.walk(obj, List.of(segments).subList(0, segments.length - 1));
                        if (!w.resolved()) {
                            continue;
                        }
                        base = w.object();
                        srcMeta = src.get(base);
                        dstMeta = dst.get(base);
                        if (srcMeta == null || dstMeta == null) {
                            continue;
                        }
                    }
                    // Only bindings the source dictionary knows are counted in bindings[0], which
                    // the caller reads back. Bindings dropped earlier, by an unresolved walk or
                    // missing metadata, are not counted either.
                    if (!srcMeta.knows(an)) {
                        continue;
                    }
                    bindings[0]++;
                    AttrMeta x = srcMeta.attr(an);
                    AttrMeta y = dstMeta.attr(an);
                    // An empty stock dictionary treats every attribute as stock, so no attribute
                    // can be reported as a local extension.
                    boolean stockAttr = stockFrom.isEmpty() || stockKnows(stockFrom, base, an);
                    Dict dd = dict(from, to, base, an);
                    if (y == null) {
                        // When the target metadata is incomplete, an absent attribute may just be
                        // unlisted, so nothing is reported.
                        if (!dstMeta.complete()) {
                            continue;
                        }
                        if (!stockAttr) {
                            fold(agg, "ENVIRONMENT", "maf-local-extension", base, an, Confidence.B2,
                                    "not present in IBM's shipped " + from + " dictionary",
                                    base + "." + an
                                    + " is your own column, bound in a role-based application. An in-place upgrade carries the column forward; the object structure the app reads through has to carry it too. Bound by: ",
                                    tag, d.source());
                            continue;
                        }
                        // Only a B1 dictionary can make a missing bound attribute BLOCKING; any
                        // weaker evidence leaves it as REVIEW.
                        fold(agg, dd.confidence() == Confidence.B1 ? "BLOCKING" : "REVIEW", "maf-attribute-missing",
                                base, an, dd.confidence(), dd.evidence(),
                                base + "." + an + " does not exist in " + to
                                + ", and a role-based application binds it. The app installs; the field is empty or the datasource fails on the target. Bound by: ",
                                tag, d.source());
                        continue;
                    }
                    // Type and length are compared only for stock attributes whose metadata is
                    // known on both sides. An unchanged binding produces no finding.
                    if (stockAttr && !unknown(x) && !unknown(y)) {
                        List<String> changes = new ArrayList<>();
                        if (!Objects.equals(x.type(), y.type())) {
                            changes.add("type " + x.type() + " \u2192 " + y.type());
                        }
                        if (x.length() != y.length()) {
                            changes.add("length " + x.length() + " \u2192 " + y.length());
                        }
                        if (changes.isEmpty()) {
                            continue;
                        }
                        fold(agg, "REVIEW", "maf-attribute-changed", base, an, dd.confidence(), dd.evidence(),
                                "At " + to + " " + base + "." + an + "'s " + String.join(", ", changes)
                                + ", and a role-based application binds it. Check the field's format and length on the app's page. Bound by: ",
                                tag, d.source());
                    }
                }
            }
        }
        JsonNode reg = mafRegistry(to);
        if (reg != null) {
            String regRel = reg.path("release").asText();
            boolean exact = regRel.equals(to);
            // An exact registry gives A3; a registry for any other release gives only C.
            Confidence conf = exact ? Confidence.A3 : Confidence.C;
            int nApps = reg.path("applications").size();
            String basis = "IBM's own " + nApps + " role-based applications at " + regRel
                    + (exact ? "" : ", the nearest registry to " + to);
            for (MafAppSurface.ElementUse u : maf.elements()) {
                JsonNode el = reg.path("elements").path(u.element());
                if (el.isMissingNode()) {
                    fold(agg, "REVIEW", "maf-element-unknown", u.element(), null, conf, basis,
                            "Element <" + u.element() + "> is used by none of " + basis
                            + ", so the framework at the target has nothing that renders it: the page builds without it or fails to build. Used by: ",
                            "app " + u.app() + " (" + u.count() + " use(s))", u.source());
                    continue;
                }
                Set<String> known = new HashSet<>();
                for (JsonNode pn : el.path("properties")) {
                    known.add(pn.asText());
                }
                for (String prop : u.properties()) {
                    if (known.contains(prop)) {
                        continue;
                    }
                    fold(agg, "REVIEW", "maf-property-unknown", u.element(), prop, conf, basis,
                            "Property " + prop + " on <" + u.element() + "> is used by none of " + basis
                            + " on that element; the framework ignores a property it does not know, so whatever it was meant to do does not happen. Used by: ",
                            "app " + u.app(), u.source());
                }
            }
            // shipped application ids, matched case-insensitively
            Map<String, String> shippedIds = new HashMap<>();
            Iterator<String> it = reg.path("applications").fieldNames();
            while (it.hasNext()) {
                String id = it.next();
                // Keys are lower-cased with Locale.ROOT, so the match does not depend on the
                // default locale.
                shippedIds.put(id.toLowerCase(Locale.ROOT), id);
            }
            for (MafAppSurface.App app : maf.appInfo()) {
                String shipped = shippedIds.get(app.id().toLowerCase(Locale.ROOT));
                if (shipped == null) {
                    continue;
                }
                // A missing version prints as an empty string.
                String v = reg.path("applications").path(shipped).path("version").asText("");
                fold(agg, "REVIEW", "maf-app-shipped", shipped, null, conf, basis,
                        "IBM ships " + shipped + " at version " + v + " in " + regRel
                        + (app.version().isBlank() ? "" : "; this definition says version " + app.version())
                        + ". The upgrade installs IBM's build of the application, so every change in this definition is re-applied on "
                        + v + " rather than carried over. Defined by: ", "app " + app.id(), app.source());
            }
        }
        // Each aggregate row is laid out as grade, kind, object, attribute, confidence, evidence,
        // message prefix, tags, sites. The message is the prefix followed by every tag and a full
        // stop, and sites are de-duplicated and capped at eight.
        for (Object[] v : agg.values()) {
            @SuppressWarnings("unchecked")
            List<String> tags = (List<String>) v[7];
            @SuppressWarnings("unchecked")
            List<String> sites = (List<String>) v[8];
            out.add(new Finding((String) v[0], (String) v[1], (String) v[2], (String) v[3],
                    v[6] + String.join("; ", tags) + ".", (Confidence) v[4], v[5] + "; " + String.join("; ", tags),
                    sites.stream().distinct().limit(8L).toList()));
        }
        return out;
    }

    // The registry for the target release, else the newest shipped one.
    private static JsonNode mafRegistry(String to) {
        JsonNode exact = resource("mxh/maf/registry-" + to + ".json");
        if (exact != null) {
            return exact;
        }
        JsonNode best = null;
        for (String v : shippedVersions()) {
            JsonNode n = resource("mxh/maf/registry-" + v + ".json");
            // Reads as n == null || (best != null && older-or-equal). Candidates are compared by
            // the release each registry records, not by the version in its file name, so the one
            // with the highest recorded release wins.
            if (n == null || best != null
                    && MaxVersion.parse(v).compareTo(MaxVersion.parse(best.path("release").asText())) <= 0) {
                continue;
            }
            best = n;
        }
        return best;
    }

    private static String mafRegistryNote(String to) {
        JsonNode reg = mafRegistry(to);
        if (reg == null) {
            return "Elements and properties in the pages were NOT checked: no registry of IBM's role-based applications is shipped for "
                    + to + ".";
        }
        String rel = reg.path("release").asText();
        return "Every element and property in the pages was checked against IBM's own "
                + reg.path("applications").size() + " role-based applications at " + rel + " ("
                + reg.path("elements").size() + " element kinds"
                + (rel.equals(to) ? "" : "; the nearest registry to " + to) + "): one none of them use is reported.";
    }

    private static String appsWithMainObject(String to) {
        JsonNode cfg = resource("mxh/metadata/" + to + "/config.json");
        if (cfg == null) {
            return "only some applications declare";
        }
        JsonNode apps = cfg.path("kinds").path("application").path("entities");
        int n = 0;
        int all = 0;
        Iterator<String> it = apps.fieldNames();
        while (it.hasNext()) {
            String app = it.next();
            all++;
            // Only applications with a non-blank maintbname are counted as declaring a main
            // object.
            if (!apps.path(app).path("maintbname").asText("").isBlank()) {
                n++;
            }
        }
        return n + " of " + all + " applications at " + to + " declare";
    }

    /**
     * Zero when the behaviours resource is absent.
     */
    static int behaviourCount() {
        JsonNode doc = resource("mxh/changes/behaviours.json");
        return doc == null ? 0 : doc.path("behaviours").size();
    }

    // True when a version the behaviour is stated for lies in (a, z].
    private static boolean behaviourOnPath(JsonNode e, MaxVersion a, MaxVersion z) {
        List<String> stated = new ArrayList<>();
        if (e.path("introducedIn").isTextual()) {
            stated.add(e.path("introducedIn").asText());
        }
        for (JsonNode v : e.path("appliesTo")) {
            stated.add(v.asText());
        }
        for (String s : stated) {
            try {
                MaxVersion v = MaxVersion.parse(s);
                // One stated version inside (from, to] is enough. A behaviour stated only for the
                // from release is excluded, and one stated for the to release is included.
                if (v.compareTo(a) <= 0 || v.compareTo(z) > 0) {
                    continue;
                }
                return true;
            } catch (RuntimeException ignored) {
                // an unparseable version is skipped
            }
        }
        return false;
    }

    static int behavioursOnPath(String from, String to) {
        JsonNode doc = resource("mxh/changes/behaviours.json");
        if (doc == null) {
            return 0;
        }
        MaxVersion a;
        MaxVersion z;
        try {
            a = MaxVersion.parse(from);
            z = MaxVersion.parse(to);
        } catch (RuntimeException e) {
            // From and to releases that do not parse count no behaviours.
            return 0;
        }
        int n = 0;
        for (JsonNode e : doc.path("behaviours")) {
            if (behaviourOnPath(e, a, z)) {
                n++;
            }
        }
        return n;
    }

    private static List<Finding> behaviourFindings(Scan scan, ConfigSurface.Read cfg, String from, String to) {
        List<Finding> out = new ArrayList<>();
        JsonNode doc = resource("mxh/changes/behaviours.json");
        if (doc == null) {
            return out;
        }
        MaxVersion a;
        MaxVersion z;
        try {
            a = MaxVersion.parse(from);
            z = MaxVersion.parse(to);
        } catch (RuntimeException e) {
            return out;
        }
        Set<String> configObjects = new HashSet<>();
        for (ConfigSurface.Expression e : cfg.expressions()) {
            configObjects.add(e.object());
        }
        for (JsonNode e : doc.path("behaviours")) {
            if (!behaviourOnPath(e, a, z)) {
                continue;
            }
            String obj = e.path("object").asText("").toUpperCase();
            String attr = e.path("attribute").asText("").toUpperCase();
            if (obj.isEmpty()) {
                continue;
            }
            // A behaviour is reported only when scanned code or a configuration expression touches
            // its object, and only when at least one code signal is found.
            boolean reached = scan.objects.contains(obj) || configObjects.contains(obj);
            if (!reached) {
                continue;
            }
            List<String> sites = new ArrayList<>();
            List<String> hit = new ArrayList<>();
            for (JsonNode sig : e.path("codeSignals")) {
                String s = sig.asText("").toUpperCase();
                // A signal naming the behaviour's object itself is skipped, since reaching that
                // object is already required above.
                if (!s.isEmpty() && !s.equals(obj)) {
                    List<String> where = new ArrayList<>();
                    // A dotted signal is looked up as an attribute site. A bare name is looked up
                    // as an attribute of the object and in configuration sites, and also as a
                    // scanned object in its own right.
                    if (s.contains(".")) {
                        where.addAll(scan.attrSites.getOrDefault(s, List.of()));
                    } else {
                        where.addAll(scan.sites(obj, s));
                        where.addAll(scan.configSites.getOrDefault(s, List.of()));
                        if (scan.objects.contains(s)) {
                            where.addAll(scan.sites(s, null));
                        }
                    }
                    if (!where.isEmpty()) {
                        hit.add(s);
                        sites.addAll(where);
                    }
                }
            }
            if (hit.isEmpty()) {
                continue;
            }
            List<String> refs = new ArrayList<>();
            for (JsonNode ev : e.path("evidence")) {
                String u = ev.asText("");
                Matcher apar = Pattern.compile("(IJ\\d{5,}|IV\\d{5,}|IT\\d{5,})").matcher(u);
                if (apar.find()) {
                    refs.add("IBM APAR " + apar.group(1));
                    continue;
                }
                // Evidence entries that are neither an APAR id nor a record link are dropped here.
                // Code-pattern rules instead keep them as they are.
                if (u.contains("records.example/record/")) {
                    refs.add("record " + u.substring(u.lastIndexOf('/') + 1));
                }
            }
            // The release stated is introducedIn, else the first appliesTo entry, else the target
            // release.
            String stated = e.path("introducedIn").isTextual() ? e.path("introducedIn").asText()
                    : e.path("appliesTo").size() > 0 ? e.path("appliesTo").get(0).asText() : to;
            // A behaviour without an attribute is reported under its id.
            out.add(new Finding("REVIEW", "behaviour-change", obj, attr.isEmpty() ? e.path("id").asText() : attr,
                    e.path("statement").asText(e.path("title").asText()) + " Stated for " + stated + ". Trigger: "
                    + e.path("trigger").asText("") + " Effect: " + e.path("effect").asText("") + " Your package names "
                    + String.join(", ", hit) + ".", Confidence.C,
                    "modelled behaviour " + e.path("id").asText()
                    + (refs.isEmpty() ? "" : "; " + String.join("; ", refs)),
                    sites.stream().distinct().limit(8L).toList()));
        }
        return out;
    }

    static List<Finding> codePatternFindings(Scan scan, Path configurationDir, List<Path> codeDirs, Path root,
            String from, String to) {
        List<Finding> out = new ArrayList<>();
        JsonNode doc = resource("mxh/changes/code-patterns.json");
        if (doc == null) {
            return out;
        }
        MaxVersion a;
        MaxVersion z;
        try {
            a = MaxVersion.parse(from);
            z = MaxVersion.parse(to);
        } catch (RuntimeException e) {
            return out;
        }
        // The sorted set makes file order, and so the order of the cited sites, the same from run
        // to run.
        Set<Path> files = new TreeSet<>(scan.read);
        files.addAll(scan.screens);
        if (configurationDir != null && Files.isDirectory(configurationDir)) {
            try (Stream<Path> w = Files.walk(configurationDir)) {
                w.filter(Files::isRegularFile).filter(p -> p.toString().endsWith(".rptdesign"))
                        .forEach(files::add);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // File types are gathered across all rules, so the code directories contribute only files
        // some rule can match.
        Set<String> declaredTypes = new HashSet<>();
        for (JsonNode rule : doc.path("patterns")) {
            for (JsonNode t : rule.path("fileTypes")) {
                declaredTypes.add(t.asText().toLowerCase(Locale.ROOT));
            }
        }
        for (Path dir : codeDirs) {
            if (dir != null && Files.isDirectory(dir)) {
                try (Stream<Path> w = Files.walk(dir)) {
                    w.filter(Files::isRegularFile).filter(p -> {
                        String nm = p.getFileName().toString().toLowerCase(Locale.ROOT);
                        int dt = nm.lastIndexOf('.');
                        // dt > 0 means a name that only starts with a dot has no extension and is
                        // not collected.
                        return dt > 0 && declaredTypes.contains(nm.substring(dt + 1));
                    }).forEach(files::add);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        // comment-stripped lines, read once per file across all rules
        Map<Path, List<String>> lines = new HashMap<>();
        for (JsonNode rule : doc.path("patterns")) {
            String id = rule.path("id").asText();
            // This check runs before the release window, so a rule without evidence aborts the
            // whole run even when its release lies outside the path.
            if (rule.path("evidence").isEmpty()) {
                throw new HarnessException("code pattern " + id
                        + " carries no evidence; every rule must cite what states it");
            }
            MaxVersion at;
            try {
                // A rule whose release does not parse is skipped without a finding.
                at = MaxVersion.parse(rule.path("release").asText());
            } catch (RuntimeException e) {
                continue;
            }
            if (at.compareTo(a) > 0 && at.compareTo(z) <= 0) {
                Set<String> types = new HashSet<>();
                for (JsonNode t : rule.path("fileTypes")) {
                    types.add(t.asText().toLowerCase(Locale.ROOT));
                }
                boolean regex = rule.path("match").asText("literal").equals("regex");
                List<Pattern> compiled = new ArrayList<>();
                if (regex) {
                    for (JsonNode sig : rule.path("signals")) {
                        // An invalid expression throws PatternSyntaxException, which aborts the
                        // run.
                        compiled.add(Pattern.compile(sig.asText()));
                    }
                }
                List<String> sites = new ArrayList<>();
                Set<String> hit = new TreeSet<>();
                for (Path file : files) {
                    String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
                    int dot = name.lastIndexOf('.');
                    if (dot >= 0 && types.contains(name.substring(dot + 1))) {
                        String ext = name.substring(dot + 1);
                        // Each file is read and stripped once, when the first rule covering its
                        // type reaches it, and later rules reuse the result.
                        List<String> text = lines.computeIfAbsent(file, f -> {
                            List<String> raw;
                            try {
                                raw = Files.readAllLines(f, StandardCharsets.UTF_8);
                            } catch (IOException | UncheckedIOException notUtf8) {
                                try {
                                    raw = Files.readAllLines(f, StandardCharsets.ISO_8859_1);
                                } catch (IOException unreadable) {
                                    return List.of();
                                }
                            }
                            return withoutComments(raw, ext);
                        });
                        for (int i = 0; i < text.size(); i++) {
                            if (regex) {
                                for (Pattern pt : compiled) {
                                    Matcher mt = pt.matcher(text.get(i));
                                    // The break records at most one site per line for each rule.
                                    // The first matching signal is the one named, so other signals
                                    // on that same line are not added to the hit list.
                                    if (mt.find()) {
                                        hit.add(mt.group());
                                        sites.add(cite(file, root) + ":" + (i + 1));
                                        break;
                                    }
                                }
                            } else {
                                for (JsonNode sig : rule.path("signals")) {
                                    String s = sig.asText();
                                    if (!s.isEmpty() && text.get(i).contains(s)) {
                                        hit.add(s);
                                        sites.add(cite(file, root) + ":" + (i + 1));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (sites.isEmpty()) {
                    continue;
                }
                List<String> refs = new ArrayList<>();
                for (JsonNode ev : rule.path("evidence")) {
                    String u = ev.asText("");
                    Matcher apar = Pattern.compile("(IJ\\d{5,}|IV\\d{5,}|IT\\d{5,})").matcher(u);
                    if (apar.find()) {
                        refs.add("IBM APAR " + apar.group(1));
                        continue;
                    }
                    if (u.contains("records.example/record/")) {
                        refs.add("record " + u.substring(u.lastIndexOf('/') + 1));
                        continue;
                    }
                    refs.add(u);
                }
                String grade = rule.path("grade").asText("REVIEW");
                // A site is "path:line", so cutting at the last colon leaves the path even when
                // the path itself contains colons.
                long fileCount = sites.stream().map(site -> site.substring(0, site.lastIndexOf(':'))).distinct().count();
                // Unlike the other findings, every distinct site is kept here, with no cap of
                // eight.
                out.add(new Finding(grade, "code-pattern", rule.path("object").asText("CODE"), id,
                        rule.path("statement").asText() + " Stated for " + rule.path("release").asText() + ". "
                        + rule.path("action").asText("") + " Your code names " + String.join(", ", hit) + " in "
                        + fileCount + " file(s), " + sites.size() + " line(s).", Confidence.C,
                        "code pattern " + id + "; " + String.join("; ", refs), sites.stream().distinct().toList()));
            }
        }
        return out;
    }
}
