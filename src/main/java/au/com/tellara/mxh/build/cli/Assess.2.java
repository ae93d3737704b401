package au.com.tellara.mxh.build.cli;
import au.com.tellara.mxh.build.report.Decisions;
import au.com.tellara.mxh.build.source.ConfigSurface;
import au.com.tellara.mxh.build.source.MafAppSurface;
import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.build.source.SecuritySurface;
import au.com.tellara.mxh.build.source.TargetEvidence;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.licence.Signatures;
import au.com.tellara.mxh.mbo.ComposedBaseline;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Assess {

  /** One finding of the assessment. */
  private record Finding(String grade, String kind, String object,
                         String attribute, String message, Confidence confidence,
                         String evidence, List<String> sites) {
    /**
     * The check runs on every construction, including the merges in dedupe, so a finding without a
     * confidence fails at the point it is built.
     */
    Finding {
      if (confidence == null) {
        // Every finding must carry its evidence-confidence class.
        throw new HarnessException("finding without an evidence-confidence class: "
            + kind + " " + object + "." + attribute + " — every finding must state what "
            + "proves it (see Confidence)");
      }
    }
  }

  private record LaunchPoint(String name, String script,
                             String type,
                             String object, String attribute, String event,
                             String source,
                             /** The path by which the attribute is reached; empty when direct. */
                             List<String> via) {
    LaunchPoint {
      // A null path becomes empty, and the copy keeps later changes to the caller's list out of
      // the record.
      via = via == null ? List.of() : List.copyOf(via);
    }
    LaunchPoint(String name, String script, String type, String object, String attribute,
                String event, String source) {
      this(name, script, type, object, attribute, event, source, List.of());
    }
    /** Describes the launch point, its script, event and path, for finding messages. */
    String tag() {
      // For a launch point "X" with no script, no event and no path, this gives "launch point X".
      // With path ["A","B"] the tag ends ", through A then B".
      String what = "launch point " + name + (script.isBlank() ? "" : " on script " + script);
      String where = event.isBlank() ? what : what + " (" + event + ")";
      return via.isEmpty() ? where : where + ", through " + String.join(" then ", via);
    }
  }

  private record ConfigScan(boolean ran, int entities, int differences,
                            int referenced, List<String> compared, List<String> notCompared) {
    /**
     * NONE marks a configuration comparison that did not run; configDiff may replace it through
     * the one-element array below.
     */
    static final ConfigScan NONE =
        new ConfigScan(false, 0, 0, 0, List.of(), List.of());
  }

  record Detection(List<String> applied, List<String> declared,
                   Map<String, String> evidence,
                   Map<String, String> sameFootprint,
                   List<String> availableButNotSeen) {}

  private static int runIn(Map<String, List<String>> o, Path root, String fromArg,
      Path pkg) {
    // Treated as an input package only when the --from path is a directory; anything else means
    // flag-driven inputs.
    AssessManifest man = Files.isDirectory(pkg) ? AssessManifest.read(pkg) : null;
    List<String> declared = new ArrayList<>();
    List<Path> codeDirs = new ArrayList<>();
    Path objectStructuresDir = null, launchPointsDir = null, securityDir = null,
        configurationDir = null, roleBasedAppsDir = null;
    // Jars handed to scanJars.
    List<Path> javaJars = new ArrayList<>();

    List<String> objects = new ArrayList<>();
    // Each --objects value may hold a comma list. "a, b," yields "A" and "B", and blank entries
    // are dropped.
    for (String x : o.getOrDefault("objects", List.of()))
      for (String q : x.split(","))
        if (!q.isBlank()) objects.add(q.trim().toUpperCase());
    String from, to;
    Path export;
    if (man != null) {
      // An input package declares these inputs itself; the flags may not override it.
      for (String flag : List.of("export", "solutions", "code", "java-jars"))
        if (o.containsKey(flag))
          throw new HarnessException("--" + flag + " cannot be combined with an input package. "
              + fromArg + "/manifest.yaml already declares it; change it there.");
      // In a package run, --to may still override the manifest's target, unlike the flags rejected
      // above.
      from = man.from(); to = Main.one(o, "to", man.to()); export = man.dictionary();
      declared.addAll(man.solutions());
      // Presentation sources are scanned with the code.
      for (Path d : man.code()) codeDirs.add(d);
      if (man.presentation() != null) codeDirs.add(man.presentation());
      objectStructuresDir = man.objectStructures();
      launchPointsDir = man.launchPoints();
      securityDir = man.security();
      configurationDir = man.configuration();
      roleBasedAppsDir = man.roleBasedApps();
      for (Path j : man.javaJars()) javaJars.add(j);
    } else {
      from = fromArg; to = Main.required(o, "to");
      export = o.containsKey("export") ? Paths.get(Main.one(o, "export", "")) : null;
      declared.addAll(Main.solutions(o));
      for (String dir : o.getOrDefault("code", List.of())) {
        // Relative directories resolve against root, not the working directory.
        Path d = Paths.get(dir).isAbsolute() ? Paths.get(dir) : root.resolve(dir);
        codeDirs.add(d);
      }
      for (String j : o.getOrDefault("java-jars", List.of())) {
        Path p = Paths.get(j).isAbsolute() ? Paths.get(j) : root.resolve(j);
        javaJars.add(p);
      }
      objectStructuresDir = dirFlag(o, "object-structures", root);
      launchPointsDir = dirFlag(o, "launch-points", root);
      securityDir = dirFlag(o, "security", root);
      configurationDir = dirFlag(o, "configuration", root);
      roleBasedAppsDir = dirFlag(o, "role-based-apps", root);
    }
    // --output wins over --out, which wins over the default.
    Path out = Paths.get(Main.one(o, "output", Main.one(o, "out", "build/mxh-assess")));

    // Preflight only inventories the input package and ends the run there.
    if (o.containsKey("preflight")) {
      // Preflight needs a manifest, so it is rejected before any dictionary is read.
      if (man == null) throw new HarnessException("--preflight inventories an input package; "
          + "--from must name a directory holding manifest.yaml");
      return Preflight.run(man, root, out);
    }
    // The flag overrides the decisions file the manifest names.
    Path decisionsFile = man != null ? man.decisions() : null;
    if (o.containsKey("decisions")) {
      Path dp = Paths.get(Main.one(o, "decisions", ""));
      // A relative decisions path resolves against root.
      decisionsFile = dp.isAbsolute() ? dp : root.resolve(dp);
    }
    Decisions decisions = Decisions.read(decisionsFile);
    boolean scriptsOnly = o.containsKey("scripts-only");
    // Scripts-only reads no source dictionary. Otherwise an export takes precedence over the
    // shipped pack for from. The target is always the shipped pack.
    Map<String, ObjectMeta> src = scriptsOnly ? Map.of()
        : (export != null ? readDictionary(export, root) : readPack(from)),
        dst = readPack(to);
    // An empty source dictionary is an error only when a comparison will be made.
    if (!scriptsOnly && src.isEmpty())
      throw new HarnessException("no dictionary for "
          + (export != null ? export : from)
          + (export == null ? " — mxh ships " + String.join(", ", shippedVersions())
              + ". For a release not in that "
              + "list, supply their export, or use --scripts-only for what IBM's upgrade scripts "
              + "state on their own." : ""));
    if (dst.isEmpty())
      throw new HarnessException("no shipped dictionary for " + to + " — versions available: "
          + String.join(", ", shippedVersions()));

    RelationshipGraph graph = RelationshipGraph.of(export, to);

    ConfigSurface.Read configuration = ConfigSurface.read(configurationDir, root);
    Map<String, String> classObjects = new TreeMap<>();
    for (ConfigSurface.ClassRef c : configuration.classes())
      if (c.object() != null && !c.object().isBlank()) classObjects.putIfAbsent(c.className(), c.object());
    // Each MBO class, qualified and simple, mapped to its object; a Set class also maps its
    // MBO class.
    Map<String, String> classToObject = new TreeMap<>();
    // The target dictionary is walked first, so where a class is defined in both, the target's
    // object wins through putIfAbsent.
    for (Map<String, ObjectMeta> dict : List.of(dst, src))
      for (ObjectMeta m : dict.values()) {
        String cn = m.className();
        if (cn == null || cn.isBlank()) continue;
        classToObject.putIfAbsent(cn, m.name());
        // With no dot, lastIndexOf gives -1 and the whole name is kept. For example,
        // "psdi.app.asset.AssetSet" adds "AssetSet", then "psdi.app.asset.Asset" and "Asset"
        // below.
        classToObject.putIfAbsent(cn.substring(cn.lastIndexOf('.') + 1), m.name());
        if (cn.endsWith("Set")) {
          String mbo = cn.substring(0, cn.length() - 3);
          classToObject.putIfAbsent(mbo, m.name());
          classToObject.putIfAbsent(mbo.substring(mbo.lastIndexOf('.') + 1), m.name());
        }
      }
    Scan scan = scan(objects, codeDirs, root, graph, scriptObjects(launchPointsDir),
        classObjects, classToObject);
    scan.targetEvidence = TargetEvidence.read(dirFlag(o, "target-evidence", root), to);
    scan.read.addAll(scan.targetEvidence.files());
    scan.presentationRules.add("assessment.evidence-resolution@2"
        + " | assessment -> source parity, conditional constraints and product ownership");
    scanJars(scan, javaJars, root);
    for (ConfigSurface.NamedRef nr : configuration.namedRefs())
      scan.configSites.computeIfAbsent(nr.name(), k -> new ArrayList<>()).add(nr.source());
    MafAppSurface.Read mafApps = MafAppSurface.read(roleBasedAppsDir, root);
    for (Path mf : mafApps.filesRead()) scan.read.add(mf);

    // Solutions are composed into both dictionaries before anything is compared.
    JsonNode solDoc = resource("mxh/changes/solutions.json");
    // Solutions are detected against the raw source dictionary and scan, before any composition
    // changes them.
    Detection det = detectSolutions(solDoc, declared, src, scan);
    ComposedBaseline composed = ComposedBaseline.compose(solDoc, det.applied);
    // Composed into both sides so that columns a detected solution adds are not reported as
    // differences.
    composed.applyTo(src); composed.applyTo(dst);
    String[] stockNote = {null};
    // Without an export, stockFrom is the same map as src. Composition is then skipped below,
    // because applying it again would apply it twice to one map.
    Map<String, ObjectMeta> stockFrom = export != null ? stockDictionary(from, stockNote) : src;
    if (export != null) composed.applyTo(stockFrom);
    // Precedence: explicit --objects uses the scanned objects. An export run without scripts-only
    // takes every source object. Otherwise the scanned objects are used if there are any, then the
    // script scope for scripts-only, and finally every source object.
    Set<String> scope = !objects.isEmpty() ? scan.objects
        : (export != null && !scriptsOnly ? new TreeSet<>(src.keySet())
          : !scan.objects.isEmpty() ? scan.objects
          : scriptsOnly ? scriptScope(from, to) : new TreeSet<>(src.keySet()));
    List<ObjectMeta> objectStructures = readObjectStructures(objectStructuresDir, from, scan);
    List<PresentationSurface.Unresolved> unresolvedPaths = new ArrayList<>();
    List<LaunchPoint> launchPoints = readLaunchPoints(launchPointsDir, scan, graph, unresolvedPaths);
    SecuritySurface.Read security = SecuritySurface.read(securityDir,
        resource("mxh/metadata/" + to + "/config.json"));
    for (Path sf : security.filesRead()) scan.read.add(sf);
    for (Path cf : configuration.filesRead()) scan.read.add(cf);

    List<Finding> f = new ArrayList<>();
    f.addAll(scriptStatedRemovals(from, to, dst, scope, scan));
    if (!scriptsOnly) f.addAll(dictionaryDiff(src, dst, stockFrom, from, to, scope, scan, export != null));
    f.addAll(apiRemovals(from, to, scan));
    // The one-element arrays here and below carry a value back from the called method.
    ConfigScan[] config = new ConfigScan[] { ConfigScan.NONE };
    f.addAll(configDiff(from, to, scan, config));
    f.addAll(solutionCollisions(composed, src, scope, scan));
    if (!scriptsOnly) f.addAll(objectStructureFindings(objectStructures, src, dst, stockFrom,
        scan.objects, from, to));
    if (!scriptsOnly) f.addAll(launchPointFindings(launchPoints, src, dst, stockFrom, from, to, graph));
    f.addAll(securityFindings(security, src, dst, stockFrom, from, to));
    List<String> sqlUnresolved = new ArrayList<>();  // filled by configurationFindings
    if (!scriptsOnly) f.addAll(configurationFindings(configuration, src, dst, stockFrom, from, to,
        graph, unresolvedPaths, sqlUnresolved, scan.targetEvidence));
    for (Finding finding : f) {
      // Only REVIEW-graded removals of configured classes are recorded as presentation rules.
      if (finding.kind.equals("config-class-removed") && finding.grade.equals("REVIEW"))
        scan.presentationRules.add("assessment.investigated-severity@1 | " + finding.object
            + " -> captured inactive cron review");
    }

    // The screen rules read the findings above, so they run after them.
    List<PresentationSurface.Followed> followedPaths = new ArrayList<>();
    for (LaunchPoint p : launchPoints)
      if (!p.via().isEmpty())
        followedPaths.add(new PresentationSurface.Followed(
            "launch point " + p.name(), p.attribute(), p.via()));
    // Keys take the form "OBJECT.ATTRIBUTE". They are passed to the screen findings so that
    // attributes already reported absent, removed or local are known there.
    Set<String> reportedAbsent = new HashSet<>(), localExtensions = new HashSet<>();
    for (Finding x : f) {
      if (x.kind.equals("attribute-absent") || x.kind.equals("attribute-removed"))
        reportedAbsent.add(x.object + "." + x.attribute);
      if (x.kind.equals("local-extension"))
        localExtensions.add(x.object + "." + x.attribute);
    }
    // The three sets are, in order, unknown control properties, unplaced screen fields and own
    // columns already listed as local extensions; they are read back by position below.
    List<Set<String>> screenUnchanged = List.of(new TreeSet<>(), new TreeSet<>(), new TreeSet<>());
    f.addAll(presentationFindings(to, src, dst, scan, root, graph, unresolvedPaths,
        followedPaths, reportedAbsent, localExtensions, from, screenUnchanged));
    int[] roleBasedScreens = {0};
    f.addAll(roleBasedFindings(to, scan, root, roleBasedScreens));
    int[] mafBindings = {0};
    if (!scriptsOnly) f.addAll(mafFindings(mafApps, src, dst, stockFrom, from, to,
        objectStructures, graph, mafBindings));
    f.addAll(sourceReleaseFindings(configuration, from));
    f.addAll(sourceLevelFindings(from, to, configuration,
        man == null ? null : pkg.resolve("manifest.yaml"), root));
    f.addAll(behaviourFindings(scan, configuration, from, to));
    f.addAll(codePatternFindings(scan, configurationDir, codeDirs, root, from, to));
    List<String> notAssessed = notAssessed(from, to, export, scan, unresolvedPaths, followedPaths,
        graph, roleBasedScreens[0], config[0], launchPoints.size(), security,
        configuration, sqlUnresolved, mafApps, mafBindings[0]);
    // Inserting at index 0 puts this first. The stock note below is inserted at 0 afterwards, so
    // it ends up ahead of this one; manifest lines always come last.
    if (scriptsOnly)
      notAssessed.add(0, "**No dictionary comparison was made.** This run reports only what "
          + "IBM's own upgrade scripts state between " + from + " and " + to + " — evidence "
          + "class A1 throughout. Every difference that shows up only by comparing two "
          + "dictionaries is absent: attributes that changed type, length, scale or required "
          + "flag, columns an add-on contributes, and anything local. Supply their data-dictionary "
          + "export and run again for those.");
    if (stockNote[0] != null) notAssessed.add(0, stockNote[0]);
    if (man != null) notAssessed.addAll(man.notAssessedLines());
    // Differences the scan counted as needing no work, by reason.
    int yours = scan.noWork.getOrDefault("yours", 0);
    int relaxed = scan.noWork.getOrDefault("relaxed", 0);
    int identical = scan.noWork.getOrDefault("identical", 0);
    if (yours + relaxed + identical > 0)
      notAssessed.add("Dictionary differences that need no work, so not raised: " + yours
          + " where IBM's own " + from + " definition already matches " + to
          + " (the difference is your customisation, and an in-place upgrade carries it), "
          + relaxed + " where " + to + " only relaxes the column (longer, or a type that accepts "
          + "more), so every existing value and consumer still fits, and " + identical
          + " fields of yours that " + to + " defines identically.");
    // The indices match the order of the sets created above.
    int props = screenUnchanged.get(0).size(), fields = screenUnchanged.get(1).size(),
        ownBound = screenUnchanged.get(2).size();
    if (ownBound > 0)
      notAssessed.add(ownBound + " of your own columns bound on your screens are "
          + "already listed as local extensions; the upgrade carries the column and the binding, "
          + "so the screens raise nothing further for them.");
    String fromRegistry = shippedAtOrBelow(from);
    // The wording pluralises on the count, e.g. 1 gives "1 control property ... is", 3 gives "3
    // control properties ... are".
    if (props > 0)
      notAssessed.add(props + " control propert" + (props == 1 ? "y" : "ies") + " set on your screens "
          + (props == 1 ? "is" : "are") + " defined by neither the "
          + (from.equals(fromRegistry) ? from : fromRegistry + " (nearest shipped to " + from + ")")
          + " nor the " + to + " control registry, so the screens ignore them today and will on "
          + to + ". Not raised as findings.");
    if (fields > 0)
      notAssessed.add(fields + " screen field" + (fields == 1 ? "" : "s") + (fields == 1 ? " binds" : " bind")
          + " an attribute that neither your dictionary nor " + to + " defines at the object "
          + "mxh could place " + (fields == 1 ? "it" : "them") + " on; the dialog's bean supplies "
          + "the real owner at run time. Nothing about them differs across the upgrade, so they "
          + "are not raised as findings. Their owner was not checked.");

    // Evidence is resolved before deduplication, so merged findings carry resolved grades. The
    // sort puts the lowest grade rank first, then orders by object and attribute, with nulls as
    // "".
    f = evidenceResolution(f, scan.targetEvidence);
    f = dedupe(f);
    f.sort(Comparator.comparingInt((Finding fd) -> grade(fd.grade))
        .thenComparing(fd -> fd.object == null ? "" : fd.object)
        .thenComparing(fd -> fd.attribute == null ? "" : fd.attribute));

    // The run id comes from the lock, so the lock is built before the reports that carry that id.
    ObjectNode lock = lock(out, root, from, to, man, export, scan, o, scriptsOnly, scope, det.applied);
    String runId = lock.path("runId").asText();
    Path baseline = o.containsKey("baseline") ? Paths.get(Main.one(o, "baseline", "")) : null;
    ObjectNode route = route(from, to, export, root, src, dst, stockNote[0] != null, scriptsOnly,
        det, configuration, scan, configurationDir, javaJars.isEmpty() ? null : cite(javaJars.get(0), root));
    // Every object the supplied inputs refer to.
    Set<String> referenced = new TreeSet<>(scan.objects);
    for (ConfigSurface.Expression e : configuration.expressions()) referenced.add(e.object());
    for (SecuritySurface.Restriction r : security.restrictions())
      if (r.object() != null && !r.object().isBlank()) referenced.add(r.object().toUpperCase());
    for (ObjectMeta osm : objectStructures) referenced.add(osm.name());

    // The last argument tells whether any customer input (an export, scanned files or jars) was
    // actually examined.
    f = onlyTheWork(f, referenced, notAssessed, to,
        export != null || scan.files > 0 || scan.jarsScanned > 0);

    write(out, from, to, export, src, dst, scope, scan, f, notAssessed, det, composed, man, root, baseline, runId,
        o.containsKey("pdf"), config[0], launchPoints.size(), graph, followedPaths, decisions, route,
        referenced);
    // The outputs are sealed into the lock before it is signed and written.
    sealOutputs(lock, out);
    // Signing returns a new lock that replaces the unsigned one.
    if (o.containsKey("sign")) lock = Signatures.signed(lock, Signatures.privateKey(Paths.get(Main.one(o, "sign", ""))));
    try {
      java.nio.file.Files.writeString(out.resolve("mxh.lock.json"),
          Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(lock) + "\n");
    } catch (Exception e) { throw new HarnessException("write lock", e); }

    long blocking = f.stream().filter(fd -> fd.grade.equals("BLOCKING")).count();
    long review = f.stream().filter(fd -> fd.grade.equals("REVIEW")).count();
    long env = f.stream().filter(fd -> fd.grade.equals("ENVIRONMENT")).count();
    // Inventory counts findings with no sites whose object is null or outside what the inputs
    // refer to.
    long inventory = f.stream().filter(fd -> fd.sites.isEmpty()
        && (fd.object == null || !referenced.contains(fd.object))).count();
    System.out.printf("assess %s -> %s: %d blocking, %d review, %d environment-dependent across %d "
            + "object(s), %d referenced by what you supplied; %d finding(s) on the rest of the "
            + "dictionary%n  report: %s%n  run: %s%s%n",
        from, to, blocking, review, env, scope.size(),
        referenced.stream().filter(key -> src.containsKey(key) || dst.containsKey(key)).count(),
        inventory, out.resolve("assessment.md"),
        lock.path("runId").asText().substring(0, 16), lock.has("signature") ? " (signed)" : "");
    String pages = o.containsKey("pdf")
        ? "readiness, executive, programme, architecture, engineering, assurance and detailed "
          + "evidence (.html and .pdf)"
        : "readiness.html, brief.html, programme.html, architecture.html, engineering.html, "
          + "assurance.html, report.html, evidence.html, explorer.html";
    System.out.printf("  partner set: %s, findings.xlsx, preflight-db2.sql%n", pages);
    return 0;
  }

  /** Merges findings of the same kind, object and attribute into one, keeping their evidence
   and sites. */
  private static List<Finding> dedupe(List<Finding> in) {
    Map<String, Finding> byKey = new LinkedHashMap<>();
    Map<String, List<String>> evidence = new LinkedHashMap<>();
    Map<String, List<String>> sites = new LinkedHashMap<>();
    // Messages that differ from the first one kept for the same key.
    Map<String, List<String>> alsoMessages = new LinkedHashMap<>();
    for (Finding x : in) {
      // A null object or attribute joins the key as the text "null", so findings that both lack
      // one merge with each other.
      String key = x.kind() + "|" + x.object() + "|" + x.attribute();
      evidence.computeIfAbsent(key, k -> new ArrayList<>()).add(x.evidence());
      sites.computeIfAbsent(key, k -> new ArrayList<>()).addAll(x.sites());
      Finding prior = byKey.get(key);
      // The first finding seen for a key becomes the base record; later ones only add evidence,
      // sites and differing messages.
      if (prior == null) { byKey.put(key, x); continue; }
      if (!prior.message().equals(x.message()))
        alsoMessages.computeIfAbsent(key, k -> new ArrayList<>()).add(x.message());
      // The stronger grade, then the stronger confidence, wins; the first message and sites stay.
      boolean stronger = grade(x.grade()) < grade(prior.grade())
          || (grade(x.grade()) == grade(prior.grade())
              && x.confidence().compareTo(prior.confidence()) < 0);
      // A later duplicate takes over only with a lower grade rank, or an equal rank and an earlier
      // Confidence constant. The first finding's message and sites stay either way, so the wording
      // does not depend on arrival order.
      if (stronger)
        byKey.put(key, new Finding(x.grade(), x.kind(), x.object(), x.attribute(),
            prior.message(), x.confidence(), x.evidence(), prior.sites()));
    }
    List<Finding> out = new ArrayList<>();
    byKey.forEach((k, x) -> {
      // The evidence shown comes from this list in arrival order, not from the winning finding.
      // With six distinct sources it reads "e0 (+5 more source(s): e1, e2, e3, e4)": the count
      // covers all of them, the list at most four.
      List<String> ev = evidence.get(k).stream().distinct().toList();
      List<String> also = alsoMessages.getOrDefault(k, List.of()).stream().distinct().toList();
      String message = x.message();
      // The count covers every distinct extra message, but only the first three are quoted.
      if (!also.isEmpty())
        message += " Also reported by " + also.size() + " other source(s): "
            + String.join(" | ", also.subList(0, Math.min(also.size(), 3)));
      out.add(new Finding(x.grade(), x.kind(), x.object(), x.attribute(), message,
          x.confidence(),
          ev.size() == 1 ? ev.get(0)
              : ev.get(0) + " (+" + (ev.size() - 1) + " more source(s): "
                  + String.join(", ", ev.subList(1, Math.min(ev.size(), 5))) + ")",
          sites.get(k).stream().distinct()
              .limit(x.kind().equals("code-pattern") ? Long.MAX_VALUE : 8).toList()));
    });
    return out;
  }

}
