package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.Releases;
import au.com.tellara.mxh.build.readiness.PackageView;
import au.com.tellara.mxh.build.readiness.ReadinessReport;
import au.com.tellara.mxh.build.report.Closure;
import au.com.tellara.mxh.build.report.Decisions;
import au.com.tellara.mxh.build.report.Disposition;
import au.com.tellara.mxh.build.report.Explorer;
import au.com.tellara.mxh.build.report.Pdf;
import au.com.tellara.mxh.build.report.Readiness;
import au.com.tellara.mxh.build.report.Remediation;
import au.com.tellara.mxh.build.report.ReportSet;
import au.com.tellara.mxh.build.report.Rerun;
import au.com.tellara.mxh.build.source.ConfigSurface;
import au.com.tellara.mxh.build.source.DataDictionaryImporter;
import au.com.tellara.mxh.build.source.MafAppSurface;
import au.com.tellara.mxh.build.source.PresentationContextRules;
import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.build.source.RoleBasedSurface;
import au.com.tellara.mxh.build.source.SecuritySurface;
import au.com.tellara.mxh.build.source.SourcePlugins;
import au.com.tellara.mxh.build.source.TargetEvidence;
import au.com.tellara.mxh.kernel.Citation;
import au.com.tellara.mxh.kernel.Composer;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.SchemaCheck;
import au.com.tellara.mxh.licence.Signatures;
import au.com.tellara.mxh.mbo.ComposedBaseline;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.MaxType;
import au.com.tellara.mxh.model.MaxVersion;
import au.com.tellara.mxh.model.MetadataIO;
import au.com.tellara.mxh.model.ObjectMeta;
import au.com.tellara.mxh.model.RelMeta;
import au.com.tellara.mxh.ui.Presentation;
import au.com.tellara.mxh.ui.RoleBasedApps;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds graded findings for an upgrade from SOURCE to TARGET from dictionary differences, screen
 * bindings and role-based presentations, reading bundled metadata as classpath resources.
 */
/**
 * {@code mxh assess} — rank the work for going from one Maximo release to another, and show why.
 */
/**
 * Static helpers that read stock and customer dictionaries and scan source files for the objects
 * and attributes they touch.
 */
/** Upgrade assessment between two versions: compares their dictionaries and renders the findings. */
public final class Assess {

    /**
     * Static entry points only, so the class is never instantiated.
     */
    private Assess() {
    }

    private static final String SCHEMA = "mxh/schema/assessment.schema.json";
    private static final String SCRIPT_TOUCHED = "mxh/changes/script-touched.json";

    // ---- patterns over script and Java source ---------------------------------------------
    // Group 1 is the optional receiver, group 2 the attribute name.

    /** Direct reads/writes on a row identified by a local variable. */
    private static final Pattern JAVA_ATTR = Pattern.compile(
            "(?:\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*)?\\b(?:getString|getDate|getInt|getLong|getDouble|getBoolean|getMboValue"
          + "|getBytes|isNull|setValue|setValueNull|toBeSaved)\\s*\\(\\s*\"([A-Za-z0-9_.]+)\"");
    /**
     * Accepts single or double quotes, but a narrower method list than JAVA_ATTR: getBytes,
     * setValueNull and toBeSaved are not matched in script.
     */
    private static final Pattern PY_ATTR = Pattern.compile(
            "(?:\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*)?\\b(?:getString|getDate|getInt|getLong|getDouble|getBoolean|getMboValue"
          + "|isNull|setValue)\\s*\\(\\s*[\"']([A-Za-z0-9_.]+)[\"']");
    /** getMboSet("RELATION") with its optional second argument, quoted (group 3) or an expression (group 4). */
    private static final Pattern MBOSET = Pattern.compile(
            "(?:\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*)?\\bgetMboSet\\s*\\(\\s*[\"']([A-Za-z0-9_$]+)[\"']"
          + "\\s*(?:,\\s*(?:[\"']([A-Za-z0-9_]+)[\"']|([^,)\"']+)))?");
    /** {@code local = expr ;} — records what a variable was derived from. */
    private static final Pattern ASSIGN = Pattern.compile(
            "(?:^|[;(\\s])(?:(?:final\\s+)?[A-Z][A-Za-z0-9_<>\\[\\]]*\\s+)?([a-z_][A-Za-z0-9_]*)\\s*=(?!=)\\s*([^;]+)");
    /** A row variable: something that only exists by walking the set that produced it. */
    private static final Pattern ROW_OF = Pattern.compile(
            "\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*(?:moveFirst|moveNext|movePrev|moveLast|getMbo|moveTo|next|first)\\s*\\(");

    /** A supertype named after {@code extends} or {@code implements}. */
    private static final Pattern CLASS_HINT = Pattern.compile(
            "\\b(?:extends|implements)\\s+([A-Za-z_][A-Za-z0-9_.]*)");

    /** The package a Java file declares. */
    private static final Pattern JAVA_PACKAGE = Pattern.compile(
            "^\\s*package\\s+([A-Za-z0-9_.]+)\\s*;");
    /** A class or interface declared in a Java file. */
    private static final Pattern JAVA_CLASS = Pattern.compile(
            "^\\s*(?:(?:public|final|abstract|static)\\s+)*(?:class|interface)\\s+([A-Za-z_][A-Za-z0-9_]*)");

    /** A reference to another script by name through {@code invokeScript}. */
    private static final Pattern INVOKE_SCRIPT = Pattern.compile(
            "invokeScript\\s*\\(\\s*[\"']([A-Za-z0-9_]+)[\"']");

    /** The relationship name passed to {@code getMboSet}. */
    private static final Pattern REL = Pattern.compile(
            "getMboSet\\s*\\(\\s*[\"']([A-Za-z0-9_]+)[\"']");

    /** An explicit hint of the object a script runs on. */
    private static final Pattern OBJ_HINT = Pattern.compile(
            "mxh:object\\s*=\\s*([A-Za-z0-9_]+)|mboname\\s*=\\s*\"([A-Za-z0-9_]+)\""
          + "|objectName\\s*=\\s*\"([A-Za-z0-9_]+)\""
          + "|^\\s*(?:#|//|--)\\s*(?:launch\\s*point|object)\\s*[:=]\\s*(?:on\\s+)?([A-Za-z][A-Za-z0-9_]*)",
            Pattern.CASE_INSENSITIVE);

    /** An attribute named in XML by {@code dataattribute}. */
    private static final Pattern XML_ATTR = Pattern.compile(
            "\\bdataattribute\\s*=\\s*\"([A-Za-z0-9_.]+)\"");

    /** A dotted psdi name, e.g. {@code psdi.mbo.Mbo}. */
    private static final Pattern PSDI_CALL = Pattern.compile("\\b(psdi\\.[A-Za-z0-9_.]+)\\b");
    /**
     * The whole string must match, so a descriptor such as "Lpsdi/x/Y;" or a bare "psdi" is not
     * taken. Only internal names starting with "psdi/" qualify.
     */
    private static final Pattern PSDI_JVM_NAME = Pattern.compile("psdi(/[A-Za-z_$][A-Za-z0-9_$]*)+");
    /** A quoted word of 3 to 64 characters. */
    private static final Pattern LITERAL = Pattern.compile("[\"']([A-Za-z][A-Za-z0-9_.-]{2,63})[\"']");

    /**
     * Filled once, on the first scriptNamed call, and kept for the life of the class. It holds
     * OBJECT.ATTRIBUTE pairs from every release in the file, not just those between source and
     * target.
     */
    private static Set<String> scriptNamedCache;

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

    public static int run(Map<String, List<String>> o, Path root) {
        String fromArg = Main.required(o, "from");
        // A relative --from is resolved against root and an absolute one is used as given, e.g.
        // root /work with from pkgs/a gives /work/pkgs/a.
        Path pkg = Paths.get(fromArg).isAbsolute() ? Paths.get(fromArg) : root.resolve(fromArg);
        // A path that is missing or names a file passes null rather than the path, so only an
        // existing directory is ever set as the package.
        Citation.withinPackage(Files.isDirectory(pkg) ? pkg : null);
        // The try opens only after the package is set, so the finally always has a value to clear.
        try {
            return runIn(o, root, fromArg, pkg);
        } finally {
            // Runs on every exit, a thrown HarnessException included, so the package set above
            // never carries over to whatever runs next in the same JVM.
            Citation.withinPackage(null);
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
     * Result of solution detection. {@code evidence} is why each applied solution was chosen;
     * {@code sameFootprint} maps an alias to the footprint it was composed as.
     * {@code availableButNotSeen} is every offered solution that was neither applied nor an alias.
     */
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
            case "unknown-datasource" -> {
                return "The control names a data source that no datasrc in the same presentation defines, so "
                        + "the object its fields bind to is unknown. That is a fault in the screen itself.";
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

    /** Reads the launch points (scriptlaunchpoint) into autoscript name -> object name, both upper-cased.
     *  An autoscript listed for several objects keeps the first one. */
    private static Map<String, String> scriptObjects(Path launchPointsDir) {
        Map<String, String> out = new TreeMap<>();
        // Without launch points every file is scanned in pass 1 with no host object.
        if (launchPointsDir == null || !Files.isDirectory(launchPointsDir)) return out;
        Path lp = first(launchPointsDir, "scriptlaunchpoint.json", "SCRIPTLAUNCHPOINT.json");
        if (lp == null) return out;
        try {
            for (JsonNode n : Json.MAPPER.readTree(lp.toFile())) {
                String script = text(n, "autoscript").toUpperCase(), obj = text(n, "objectname").toUpperCase();
                // Entries with a blank script or object name are dropped.
                if (!script.isBlank() && !obj.isBlank()) out.putIfAbsent(script, obj);
            }
        } catch (Exception e) { throw new HarnessException("read launch points " + lp, e); }
        return out;
    }

    /** Scan without class-to-object maps. */
    private static Scan scan(List<String> objects, List<Path> codeDirs, Path root, RelationshipGraph graph,
                             Map<String, String> scriptObjects) {
        // Empty maps stand in for the class-to-object lookups.
        return scan(objects, codeDirs, root, graph, scriptObjects, Map.of(), Map.of());
    }

    /** Scans every .java, .py, .js and .xml file under the code dirs; {@code classObjects} and
     *  {@code classToObject} are passed through to scanFile. */
    private static Scan scan(List<String> objects, List<Path> codeDirs, Path root, RelationshipGraph graph,
                             Map<String, String> scriptObjects, Map<String, String> classObjects,
                             Map<String, String> classToObject) {
        Scan s = new Scan();
        s.objects.addAll(objects);
        List<Path> files = new ArrayList<>();
        for (Path d : codeDirs) {
            if (!Files.isDirectory(d)) continue;
            try (Stream<Path> w = Files.walk(d)) {
                w.filter(Files::isRegularFile).filter(Assess::interesting).sorted().forEach(files::add);
            } catch (Exception e) { throw new HarnessException("scan " + d, e); }
        }
        Map<Path, String> stems = new LinkedHashMap<>();
        // Only the last extension is dropped ("A.B.py" becomes "A.B"). The result is upper-cased
        // to match the keys built by scriptObjects.
        for (Path p : files) stems.put(p, p.getFileName().toString().replaceFirst("\\.[^.]+$", "").toUpperCase());
        // Pass 2 reads invokedFrom and untiedByFile, so every file must finish pass 1 first.
        for (Path p : files) { // pass 1: each file with its own launch point object, if any
            scanFile(s, p, root, graph, scriptObjects.get(stems.get(p)), classObjects, classToObject, null);
            s.read.add(p);
            if (isPresentation(p)) s.screens.add(p);
        }
        for (Path p : files) { // pass 2: a file without a launch point that other scanned files call is
            // rescanned once per caller, with the caller as host
            String stem = stems.get(p);
            Set<String> callers = s.invokedFrom.get(stem);
            // A file with its own launch point keeps its pass-1 result even when other files call
            // it.
            if (callers == null || callers.isEmpty() || scriptObjects.containsKey(stem)) continue;
            String rel = cite(p, root);
            // Sites are keyed by the cited path, so this lookup must use the same cite() form that
            // scanFile records under.
            List<String> earlier = s.untiedByFile.remove(rel); // take back this file's untied sites from pass 1
            // A file that left nothing untied in pass 1 is not rescanned, even when it has
            // callers.
            if (earlier == null || earlier.isEmpty()) continue;
            s.untied -= earlier.size();
            s.untiedSites.removeAll(earlier);
            // Pass 1 counted this file once and is undone here. Each rescan is undone at the
            // decrement below, and one count is restored after the loop.
            s.files--;
            // A sorted copy gives a fixed rescan order regardless of how the caller set was
            // filled.
            for (String caller : new TreeSet<>(callers)) {
                scanFile(s, p, root, graph, caller, classObjects, classToObject, "library called from " + caller);
                s.files--; // the rescans count as one file
            }
            s.files++;
            // This credits the pass-1 untied count to the caller rule, whatever the rescans then
            // tie.
            s.tiedBy.merge("library caller", earlier.size(), Integer::sum);
        }
        return s;
    }

    /** Reads every .jar among the sources, or under source directories, without running it: records its class
     *  names, the psdi type references in each constant pool with their sites, each class's superclass, its
     *  declared method signatures, and the method refs its code invokes. */
    private static void scanJars(Scan s, List<Path> sources, Path root) {
        List<Path> jars = new ArrayList<>();
        for (Path src : sources) {
            if (Files.isRegularFile(src) && src.toString().toLowerCase().endsWith(".jar")) { jars.add(src); }
            else if (Files.isDirectory(src)) {
                try (Stream<Path> w = Files.walk(src)) {
                    w.filter(Files::isRegularFile).filter(p -> p.toString().toLowerCase().endsWith(".jar"))
                            .sorted().forEach(jars::add);
                } catch (Exception e) { throw new HarnessException("scan " + src, e); }
            }
        }
        // Jars given directly and jars found under directories are merged into one sorted order.
        Collections.sort(jars);
        for (Path jar : jars) {
            String jarCite = cite(jar, root);
            s.read.add(jar);
            s.jarsScanned++;
            try (JarInputStream in = new JarInputStream(Files.newInputStream(jar))) {
                List<Map.Entry<String, byte[]>> classes = new ArrayList<>();
                JarEntry entry;
                while ((entry = in.getNextJarEntry()) != null) {
                    if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                        // readAllBytes consumes the current entry so the next getNextJarEntry
                        // starts cleanly.
                        classes.add(Map.entry(entry.getName(), in.readAllBytes())); // drained before next entry
                    }
                }
                // Classes are processed in name order so recorded sites do not depend on their
                // order inside the jar.
                classes.sort(Map.Entry.comparingByKey());
                for (Map.Entry<String, byte[]> e : classes) {
                    String where = jarCite + "!" + e.getKey();
                    s.jarClasses.add(e.getKey().replaceFirst("\\.class$", "").replace('/', '.'));
                    for (String ref : classConstantPoolTypeRefs(e.getValue())) {
                        s.psdiTypes.add(ref);
                        s.typeSites.computeIfAbsent(ref, k -> new ArrayList<>()).add(where);
                    }
                    readClassStructure(s, e.getValue(), where);
                }
            } catch (Exception e) { throw new HarnessException("scan " + jar, e); }
        }
    }

    private static void readClassStructure(Scan s, byte[] bytes, String where) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Bytes without the class-file magic are ignored.
            if (in.readInt() != 0xCAFEBABE) return;
            in.readUnsignedShort(); // minor
            in.readUnsignedShort(); // major
            int count = in.readUnsignedShort();
            // These arrays are indexed by constant-pool index. Slot 0 is never filled because the
            // pool counts from 1.
            String[] utf = new String[count];
            int[] cls = new int[count];
            int[] natName = new int[count];
            int[] natDesc = new int[count];
            int[] refCls = new int[count];
            int[] refNat = new int[count];
            boolean[] isMethodRef = new boolean[count];
            boolean[] invoked = new boolean[count]; // marked by invoke instructions or method handles
            int[] handleRef = new int[count]; // CONSTANT_MethodHandle reference_index
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    // readUTF reads a 2-byte length followed by modified UTF-8, which is the
                    // CONSTANT_Utf8 layout.
                    case 1 -> utf[i] = in.readUTF();
                    case 7 -> cls[i] = in.readUnsignedShort();
                    case 12 -> { natName[i] = in.readUnsignedShort(); natDesc[i] = in.readUnsignedShort(); }
                    case 10, 11 -> { refCls[i] = in.readUnsignedShort(); refNat[i] = in.readUnsignedShort();
                                     isMethodRef[i] = true; }
                    // The reference_kind byte is skipped and only the referenced constant is kept.
                    case 15 -> { in.readUnsignedByte(); handleRef[i] = in.readUnsignedShort(); }
                    case 19 -> in.skipBytes(2); // Module
                    case 20 -> in.skipBytes(2); // Package
                    case 3, 4, 9, 17, 18 -> in.skipBytes(4); // int/float, fieldref, dynamic, invokedynamic
                    // The extra increment skips the unusable slot that follows each long or
                    // double.
                    case 5, 6 -> { in.skipBytes(8); i++; } // long/double take two slots
                    case 8, 16 -> in.skipBytes(2); // string/methodtype: utf8 ref — not a call edge
                    default -> { return; } // unknown tag: give up on this class
                }
            }
            in.readUnsignedShort(); // access flags
            int thisIdx = in.readUnsignedShort();
            int superIdx = in.readUnsignedShort();
            String self = utf[cls[thisIdx]].replace('/', '.');
            if (superIdx != 0) s.jarSuper.put(self, utf[cls[superIdx]].replace('/', '.')); // 0 only for java/lang/Object
            int ifaces = in.readUnsignedShort();
            in.skipBytes(2 * ifaces);
            int fields = in.readUnsignedShort();
            // Each field_info has access, name and descriptor (6 bytes) before its attributes.
            for (int f = 0; f < fields; f++) { in.skipBytes(6); skipAttributes(in); }
            int methods = in.readUnsignedShort();
            Set<String> declared = s.jarDeclared.computeIfAbsent(self, k -> new TreeSet<>());
            for (int m = 0; m < methods; m++) {
                in.readUnsignedShort(); // access flags
                String name = utf[in.readUnsignedShort()];
                String desc = utf[in.readUnsignedShort()];
                // Each entry is name plus descriptor, e.g. "run(Ljava/lang/String;)V".
                declared.add(name + desc);
                int attrs = in.readUnsignedShort();
                for (int a = 0; a < attrs; a++) {
                    String an = utf[in.readUnsignedShort()];
                    int len = in.readInt();
                    byte[] body = in.readNBytes(len); // read every attribute body so the stream stays aligned
                    if ("Code".equals(an)) markInvoked(body, invoked);
                }
            }
            // Method handles are marked only after every Code attribute has been read, so both
            // sources of marks are in place before refs are collected.
            for (int i = 1; i < count; i++) {
                if (handleRef[i] > 0 && handleRef[i] < count) invoked[handleRef[i]] = true; // method handles count as invoked
            }
            for (int i = 1; i < count; i++) {
                if (isMethodRef[i] && invoked[i]) {
                    String owner = utf[cls[refCls[i]]].replace('/', '.');
                    String sig = utf[natName[refNat[i]]] + utf[natDesc[refNat[i]]];
                    // Keys look like "a.B#run()V". Every class site that invokes the ref is
                    // appended, duplicates included.
                    s.jarCalls.computeIfAbsent(owner + "#" + sig, k -> new ArrayList<>()).add(where);
                }
            }
        } catch (Exception e) { /* an unreadable class keeps whatever was recorded before the failure */ }
    }

    /** Marks each constant-pool index named by an invoke instruction in a Code attribute body. Instruction lengths
     *  cover wide and the 4-byte-aligned tableswitch/lookupswitch layouts; a layout that does not fit stops the
     *  scan, keeping what was marked so far. */
    static void markInvoked(byte[] codeAttr, boolean[] invoked) {
        // The body starts after attribute_name_index and attribute_length: max_stack (2 bytes),
        // max_locals (2) and then code_length at bytes 4..7.
        if (codeAttr.length < 8) return; // max_stack + max_locals + code_length
        int codeLen = ((codeAttr[4] & 0xff) << 24) | ((codeAttr[5] & 0xff) << 16)
                | ((codeAttr[6] & 0xff) << 8) | (codeAttr[7] & 0xff);
        int start = 8;
        // The end is clamped to the array so a code_length larger than the body cannot read past
        // it.
        int end = Math.min(codeAttr.length, start + codeLen);
        int pc = start;
        while (pc < end) {
            int op = codeAttr[pc] & 0xff, len;
            // pc + 2 < end guarantees both index bytes exist before they are read.
            if (op >= 0xb6 && op <= 0xb9 && pc + 2 < end) { // invokevirtual..invokeinterface
                int idx = ((codeAttr[pc + 1] & 0xff) << 8) | (codeAttr[pc + 2] & 0xff);
                if (idx > 0 && idx < invoked.length) invoked[idx] = true;
            }
            switch (op) {
                case 0x10, 0x12, 0xbc, 0x15, 0x16, 0x17, 0x18, 0x19, 0x36, 0x37, 0x38, 0x39, 0x3a, 0xa9 -> len = 2;
                case 0x11, 0x13, 0x14, 0xbd, 0xc0, 0xa7, 0xa8, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xbb, 0xc1,
                        0xc6, 0xc7, 0x84 -> len = 3;
                case 0xba, 0xb9, 0xc9, 0xc8 -> len = 5;
                case 0xc5 -> len = 4;
                // A wide-prefixed iinc carries two 2-byte operands (6 bytes). Any other wide form
                // has one 2-byte index (4 bytes).
                case 0xc4 -> len = pc + 1 < end && (codeAttr[pc + 1] & 0xff) == 0x84 ? 6 : 4; // wide iinc
                case 0xaa -> { // tableswitch
                    int p = pc + 1;
                    while ((p - start) % 4 != 0) p++;
                    if (p + 12 > end) return;
                    int lo = readInt(codeAttr, p + 4), hi = readInt(codeAttr, p + 8);
                    // The length counts the opcode, the padding, default/low/high (12 bytes) and
                    // one 4-byte offset per case. With 3 bytes to p and lo=0, hi=2, that is
                    // 3+12+12=27.
                    len = (p - pc) + 12 + 4 * ((hi - lo) + 1);
                }
                case 0xab -> { // lookupswitch
                    int p = pc + 1;
                    while ((p - start) % 4 != 0) p++;
                    if (p + 8 > end) return;
                    // The length covers default and npairs (8 bytes) plus 8 bytes per match/offset
                    // pair.
                    len = (p - pc) + 8 + 8 * readInt(codeAttr, p + 4);
                }
                // Opcodes 0x99..0xa8 are branches with a 2-byte offset. Everything else unlisted
                // is a single byte.
                default -> len = (op >= 0x99 && op <= 0xa8) ? 3 : 1;
            }
            // A negative or zero length, from hi < lo, a negative npairs or int overflow, would
            // stall or rewind pc, so the scan stops.
            if (len <= 0) return;
            pc += len;
        }
    }

    private static int readInt(byte[] b, int p) {
        return ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int n = in.readUnsignedShort();
        for (int a = 0; a < n; a++) {
            in.skipBytes(2);
            in.skipBytes(in.readInt());
        }
    }

    /** The Utf8 constants of a class that are psdi internal names, in dotted form. An unknown tag ends the pool
     *  read; unparseable input keeps what was collected so far. */
    private static List<String> classConstantPoolTypeRefs(byte[] classBytes) {
        List<String> out = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(classBytes))) {
            if (in.readInt() != 0xCAFEBABE) return out;
            in.readUnsignedShort(); // minor
            in.readUnsignedShort(); // major
            int count = in.readUnsignedShort();
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 7 -> in.skipBytes(2); // Class
                    case 8, 16, 19, 20 -> in.skipBytes(2); // String, MethodType, Module, Package
                    case 9, 10, 11, 12, 17, 18 -> in.skipBytes(4); // refs, NameAndType, Dynamic, InvokeDynamic
                    case 3, 4 -> in.skipBytes(4); // Integer, Float
                    case 5, 6 -> { in.skipBytes(8); i++; } // Long, Double
                    case 15 -> in.skipBytes(3); // MethodHandle
                    case 1 -> {
                        String v = in.readUTF();
                        if (PSDI_JVM_NAME.matcher(v).matches()) out.add(v.replace('/', '.'));
                    }
                    default -> { return out; } // unknown tag: the rest of the pool is unreadable
                }
            }
        } catch (Exception e) { /* keep whatever was collected before the failure */ }
        return out;
    }

    /** An XML file is a screen when its first 1024 bytes contain a <presentation element. */
    private static boolean isPresentation(Path p) {
        if (!p.getFileName().toString().toLowerCase().endsWith(".xml")) return false;
        try (InputStream in = Files.newInputStream(p)) {
            // Only the head is read. A file shorter than 1024 bytes yields fewer bytes, and a
            // split multibyte character cannot hide the ASCII tag.
            String head = new String(in.readNBytes(1024), StandardCharsets.UTF_8);
            return head.contains("<presentation");
        } catch (Exception e) { return false; }
    }

    private static boolean interesting(Path p) {
        String n = p.getFileName().toString().toLowerCase();
        return n.endsWith(".java") || n.endsWith(".py") || n.endsWith(".js") || n.endsWith(".xml");
    }

    static String cite(Path p, Path root) { return Citation.of(p, root); }

    private static void scanFile(Scan s, Path p, Path root, RelationshipGraph graph) {
        scanFile(s, p, root, graph, null, Map.of(), Map.of(), null);
    }

    // --- Source scanning -------------------------------------------------------------------------

    /** Scans one source file line by line, tracking the current object and variables bound to objects, and
     *  records attribute ties, relationship traversals, invoked scripts, {@code psdi.*} types and literals. */
    private static void scanFile(Scan s, Path p, Path root, RelationshipGraph graph, String launchPointObject,
            Map<String, String> classObjects, Map<String, String> classToObject, String viaNote) {
        List<String> lines;
        try {
            // A file that cannot be read, including one that is not valid UTF-8, is skipped and
            // not counted in s.files.
            lines = Files.readAllLines(p, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return;
        }
        s.files++;
        String rel = cite(p, root);
        // how is null exactly when no launch point object is given; viaNote only chooses the
        // label.
        String current = launchPointObject;
        String how = launchPointObject == null ? null : viaNote != null ? "library caller" : "launch point";
        if (current != null) {
            s.objects.add(current);
        }
        Map<String, String> vars = new HashMap<>();
        Set<String> unresolvedVars = new HashSet<>();
        String pkg = null;
        String cls = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String where = rel + ":" + (i + 1);
            // Only the assignment and getMboSet patterns see the joined statement; every other
            // pattern runs on the single line, and the continuation lines are still scanned again
            // on their own later.
            String statement = line;
            // A getMboSet call whose argument list continues on following lines is joined (up to 8 lines).
            if (line.contains("getMboSet") && !line.substring(line.indexOf("getMboSet")).contains(")")) {
                // The bound j < i + 8 appends at most seven continuation lines, stopping at the
                // first one that holds a closing parenthesis.
                for (int j = i + 1; j < lines.size() && j < i + 8; j++) {
                    statement = statement + " " + lines.get(j).trim();
                    if (lines.get(j).contains(")")) {
                        break;
                    }
                }
            }
            // An object hint always replaces the current object, and the last hint on a line wins,
            // whereas configuration rows and base classes below only fill in an object that is
            // still unset.
            Matcher h = OBJ_HINT.matcher(line);
            while (h.find()) {
                String v = h.group(1) != null ? h.group(1)
                        : h.group(2) != null ? h.group(2) : h.group(3) != null ? h.group(3) : h.group(4);
                if (v != null) {
                    current = v.toUpperCase();
                    s.objects.add(current);
                    how = "object hint";
                }
            }
            Matcher pk = JAVA_PACKAGE.matcher(line);
            if (pk.find()) {
                pkg = pk.group(1);
            }
            Matcher jc = JAVA_CLASS.matcher(line);
            // Only the first class or interface declaration names the file; a package line that
            // comes after it is not used in the name.
            if (jc.find() && cls == null) {
                cls = jc.group(1);
                String fqn = pkg == null ? cls : pkg + "." + cls;
                if (p.getFileName().toString().endsWith(".java")) {
                    s.sourceClasses.add(fqn);
                }
                // The fully-qualified name is looked up first, then the bare class name.
                String o = classObjects.get(fqn);
                if (o == null) {
                    o = classObjects.get(cls);
                }
                if (o != null && current == null) {
                    current = o;
                    s.objects.add(current);
                    how = "configuration row";
                }
            }
            Matcher ch = CLASS_HINT.matcher(line);
            while (ch.find()) {
                String base = ch.group(1);
                String o = classToObject.get(base);
                if (o == null) {
                    // Falls back to the simple name: "a.b.Base" is looked up as "Base"; a name
                    // with no dot is looked up whole again, since lastIndexOf returns -1.
                    o = classToObject.get(base.substring(base.lastIndexOf('.') + 1));
                }
                if (o != null && current == null) {
                    current = o;
                    s.objects.add(current);
                    how = "extends IBM class";
                }
            }
            // A getMboSet right-hand side either binds or marks the variable, and continue keeps
            // the row-of check from seeing that same match.
            Matcher as = ASSIGN.matcher(statement);
            while (as.find()) {
                String lhs = as.group(1);
                String rhs = as.group(2);
                Matcher ms = MBOSET.matcher(rhs);
                if (ms.find()) {
                    String o = mboSetObject(ms, vars, unresolvedVars, current, graph);
                    if (o != null) {
                        vars.put(lhs, o);
                        unresolvedVars.remove(lhs);
                        continue;
                    }
                    // A getMboSet result that cannot be resolved marks the variable unresolved
                    // rather than just forgetting it, so later calls on it tie to nothing instead
                    // of falling back to the current object.
                    vars.remove(lhs);
                    unresolvedVars.add(lhs);
                    continue;
                }
                Matcher ro = ROW_OF.matcher(rhs);
                if (ro.find()) {
                    String o = vars.get(ro.group(1));
                    if (o != null) {
                        vars.put(lhs, o);
                        unresolvedVars.remove(lhs);
                        continue;
                    }
                    // A row taken from an unknown variable leaves any earlier binding of the
                    // left-hand side in place; only a row from an unresolved variable passes the
                    // unresolved mark along.
                    if (unresolvedVars.contains(ro.group(1))) {
                        vars.remove(lhs);
                        unresolvedVars.add(lhs);
                    }
                }
            }
            String fileName = p.getFileName().toString().toLowerCase(Locale.ROOT);
            boolean script = fileName.endsWith(".py") || fileName.endsWith(".js");
            for (Pattern pat : List.of(script ? PY_ATTR : JAVA_ATTR)) {
                Matcher m = pat.matcher(line);
                while (m.find()) {
                    String receiver = m.group(1);
                    String ref = m.group(2).toUpperCase();
                    // Receiver precedence: an unresolved variable gives no object (the reference
                    // counts as untied), a bound variable gives its object, and anything else,
                    // including an unknown receiver name, uses the current object.
                    String base = receiver != null && unresolvedVars.contains(receiver) ? null
                            : receiver != null && vars.containsKey(receiver) ? vars.get(receiver) : current;
                    String method = receiver != null && vars.containsKey(receiver) ? "variable" : how;
                    tie(s, graph, base, ref, where, method);
                }
            }
            Matcher xm = XML_ATTR.matcher(line);
            while (xm.find()) {
                tie(s, graph, current, xm.group(1).toUpperCase(), where, how);
            }
            Matcher ms = MBOSET.matcher(statement);
            while (ms.find()) {
                // Only calls naming a relationship (groups 3 and 4 absent) are recorded as
                // traversals; names starting with "$" are skipped entirely, and an unknown parent
                // is recorded as "?".
                if (ms.group(3) == null && ms.group(4) == null) {
                    String name = ms.group(2).toUpperCase();
                    if (name.startsWith("$")) {
                        continue;
                    }
                    String receiver = ms.group(1);
                    String parent = receiver != null && unresolvedVars.contains(receiver) ? null
                            : receiver != null && vars.containsKey(receiver) ? vars.get(receiver) : current;
                    s.relationships.add(name);
                    s.relSites.computeIfAbsent(name, k -> new ArrayList<>()).add(where);
                    s.relationshipParents.computeIfAbsent(name, k -> new TreeSet<>()).add(parent == null ? "?" : parent);
                }
            }
            Matcher inv = INVOKE_SCRIPT.matcher(line);
            while (inv.find()) {
                // An invoked script is recorded only when the calling file has a current object.
                if (current != null) {
                    s.invokedFrom.computeIfAbsent(inv.group(1).toUpperCase(), k -> new TreeSet<>()).add(current);
                }
            }
            Matcher t = PSDI_CALL.matcher(line);
            while (t.find()) {
                String type = t.group(1);
                s.psdiTypes.add(type);
                s.typeSites.computeIfAbsent(type, k -> new ArrayList<>()).add(where);
            }
            Matcher lit = LITERAL.matcher(line);
            while (lit.find()) {
                // Literals are keyed upper-cased, so the same id in different cases shares one
                // site list.
                s.configSites.computeIfAbsent(lit.group(1).toUpperCase(), k -> new ArrayList<>()).add(where);
            }
        }
    }

    /** The object a matched {@code getMboSet(...)} yields, or {@code null} where it cannot be resolved. */
    private static String mboSetObject(Matcher ms, Map<String, String> vars, Set<String> unresolvedVars, String current,
            RelationshipGraph graph) {
        // Group 3 names the object directly; when group 4 is present, the name in group 2 is
        // itself the object.
        if (ms.group(3) != null) {
            return ms.group(3).toUpperCase();
        }
        if (ms.group(4) != null) {
            return ms.group(2).toUpperCase();
        }
        String name = ms.group(2).toUpperCase();
        if (name.startsWith("$")) {
            return null;
        }
        String receiver = ms.group(1);
        String parent = receiver != null && unresolvedVars.contains(receiver) ? null
                : receiver != null && vars.containsKey(receiver) ? vars.get(receiver) : current;
        if (parent == null) {
            return null;
        }
        // The object reached after the single hop, which may be null when the graph does not
        // resolve it.
        return walk(parent, new String[]{name}, graph);
    }

    /** Ties an attribute reference (possibly a dotted relationship path) to its object, or counts it untied. */
    private static void tie(Scan s, RelationshipGraph graph, String base, String ref, String where, String how) {
        String obj = base;
        String attr = ref;
        int dot = ref.lastIndexOf('.');
        if (dot > 0) {
            attr = ref.substring(dot + 1);
            // With no base, the dotted prefix is taken literally as the object name:
            // "ASSET.LOCATION" gives object ASSET and attribute LOCATION. With a base, the prefix
            // is walked as relationship hops from it, and the last segment is the attribute.
            obj = base == null ? ref.substring(0, dot) : walk(base, ref.substring(0, dot).split("\\."), graph);
            if (obj != null) {
                s.objects.add(obj);
            }
        }
        if (obj == null) {
            s.untied++;
            // untied counts every miss, but untiedSites keeps a sample of at most eight distinct
            // sites; untiedByFile keys on the site with its trailing ":n" removed.
            if (s.untiedSites.size() < 8 && !s.untiedSites.contains(where)) {
                s.untiedSites.add(where);
            }
            s.untiedByFile.computeIfAbsent(where.replaceAll(":\\d+$", ""), k -> new ArrayList<>()).add(where);
            return;
        }
        s.attrSites.computeIfAbsent(obj + "." + attr, k -> new ArrayList<>()).add(where);
        // how is null only while no object is current, so a tie that reaches here with it came
        // from the dotted prefix.
        s.tiedBy.merge(how == null ? "dotted path" : how, 1, Integer::sum);
    }

    private static String walk(String from, String[] hops, RelationshipGraph graph) {
        return graph.walk(from, List.of(hops)).object();
    }

    /** The shipped metadata version equal to {@code v}, else the highest shipped one below it. */
    private static String shippedAtOrBelow(String v) {
        // An exact pack is accepted before parsing, so a version string that MaxVersion cannot
        // parse still works when its pack is shipped.
        if (cl().getResource("mxh/metadata/" + v + "/index.json") != null) {
            return v;
        }
        MaxVersion want;
        try {
            want = MaxVersion.parse(v);
        } catch (RuntimeException e) {
            return null;
        }
        String best = null;
        for (String c : shippedVersions()) {
            MaxVersion mv = MaxVersion.parse(c);
            // Strictly lower, because an equal version would already have returned above.
            if (mv.compareTo(want) < 0 && (best == null || mv.compareTo(MaxVersion.parse(best)) > 0)) {
                best = c;
            }
        }
        return best;
    }

    /** IBM's dictionary for {@code from}: the shipped pack if there is one, else the nearest lower pack with the
     *  columns the upgrade scripts add or drop up to {@code from} applied; {@code note[0]} explains the latter. */
    private static Map<String, ObjectMeta> stockDictionary(String from, String[] note) {
        // A non-empty exact pack is returned with note[0] left untouched; note[0] is written only
        // when a lower pack is adjusted, and stays unset when no lower pack exists either.
        Map<String, ObjectMeta> m = readPack(from);
        if (!m.isEmpty()) {
            return m;
        }
        MaxVersion want;
        try {
            want = MaxVersion.parse(from);
        } catch (RuntimeException e) {
            return m;
        }
        String best = null;
        for (String v : shippedVersions()) {
            MaxVersion mv = MaxVersion.parse(v);
            if (mv.compareTo(want) < 0 && (best == null || mv.compareTo(MaxVersion.parse(best)) > 0)) {
                best = v;
            }
        }
        if (best == null) {
            return m;
        }
        m = readPack(best);
        JsonNode doc = resource("mxh/changes/script-touched.json");
        int added = 0;
        int objectsAdded = 0;
        int dropped = 0;
        List<String> releases = new ArrayList<>();
        Map<String, Set<String>> aligned = new LinkedHashMap<>();
        JsonNode alignment = resource("mxh/changes/classic-alignment.json");
        if (alignment != null) {
            for (JsonNode also : alignment.path("releases").path(from).path("alsoCarries")) {
                Set<String> areas = new HashSet<>();
                for (JsonNode a : also.path("areas")) {
                    areas.add(a.asText());
                }
                aligned.put(also.path("release").asText(), areas);
            }
        }
        if (doc != null) {
            MaxVersion floor = MaxVersion.parse(best);
            Iterator<String> it = doc.path("releases").fieldNames();
            while (it.hasNext()) {
                String rel = it.next();
                MaxVersion rv;
                try {
                    rv = MaxVersion.parse(rel);
                } catch (RuntimeException e) {
                    continue;
                }
                // Releases strictly above the floor pack and at or below the target apply in full;
                // a release outside that range applies only to attributes tagged with an area that
                // the target carries for it.
                boolean between = rv.compareTo(floor) > 0 && rv.compareTo(want) <= 0;
                Set<String> onlyAreas = aligned.get(rel);
                if (!between && onlyAreas == null) {
                    continue;
                }
                // A release that is both in range and carried is treated as in range, so its area
                // filter is ignored.
                releases.add(between ? rel : rel + " (core, carried by the " + from + " fix pack)");
                JsonNode objects = doc.path("releases").path(rel);
                Iterator<String> oi = objects.fieldNames();
                while (oi.hasNext()) {
                    String obj = oi.next();
                    Iterator<String> ai = objects.path(obj).fieldNames();
                    while (ai.hasNext()) {
                        String attr = ai.next();
                        if (!between) {
                            boolean inArea = false;
                            for (JsonNode a : objects.path(obj).path(attr).path("areas")) {
                                inArea |= onlyAreas.contains(a.asText());
                            }
                            if (!inArea) {
                                continue;
                            }
                        }
                        boolean adds = false;
                        boolean drops = false;
                        for (JsonNode op : objects.path(obj).path(attr).path("ops")) {
                            adds |= "add".equals(op.asText());
                            drops |= "drop".equals(op.asText());
                        }
                        // An attribute with both add and drop operations counts as added. A drop
                        // only removes a column the floor pack already knows, and only such
                        // removals are counted.
                        if (drops && !adds) {
                            ObjectMeta o = m.get(obj);
                            if (o != null && o.knows(attr)) {
                                o.attributes().remove(attr);
                                dropped++;
                            }
                            continue;
                        }
                        if (!adds) {
                            continue;
                        }
                        ObjectMeta o = m.get(obj);
                        if (o == null) {
                            // An object first created by an upgrade script is tagged with the
                            // target version and holds only loose attributes.
                            o = new ObjectMeta(obj, "mbo", obj, null, true, 0, false, from,
                                    List.of("added by IBM's " + rel + " upgrade scripts"), Map.of());
                            m.put(obj, o);
                            objectsAdded++;
                        }
                        if (!o.knows(attr)) {
                            o.attributes().put(attr, AttrMeta.loose(attr));
                            added++;
                        }
                    }
                }
            }
        }
        note[0] = "mxh ships no " + from
                + " dictionary, so \"IBM's own column or yours\" was decided against the shipped " + best
                + " dictionary plus every column IBM's " + String.join(" and ", releases) + " upgrade scripts add ("
                + added + " column(s)" + (objectsAdded > 0 ? ", " + objectsAdded + " object(s)" : "") + ") less the "
                + dropped + " they drop. A column any IBM script names, at any release, is IBM's; a column a fresh "
                + from
                + " install carries that no script names would read here as your own; IBM's scripts are exact about what they add, so that case is rare, and a finding it produces says `local-extension` rather than claiming a release removal.";
        return m;
    }

    /** The shipped metadata pack for {@code version}, empty if none is on the class path. */
    private static Map<String, ObjectMeta> readPack(String version) {
        // TreeMap keeps objects sorted by name; an object whose file is absent or fails to read is
        // left out.
        Map<String, ObjectMeta> m = new TreeMap<>();
        JsonNode index = resource("mxh/metadata/" + version + "/index.json");
        if (index == null) {
            return m;
        }
        for (JsonNode n : index.path("objects")) {
            String obj = n.asText();
            try (InputStream in = cl().getResourceAsStream("mxh/metadata/" + version + "/" + obj + ".json")) {
                if (in != null) {
                    m.put(obj, MetadataIO.read(in));
                }
            } catch (Exception e) {}
        }
        return m;
    }

    /** The customer's dictionary: a CSV data-dictionary dump is imported into an overlay first, else the
     *  directory is read as an export. */
    private static Map<String, ObjectMeta> readDictionary(Path dir, Path root) {
        if (!Files.isDirectory(dir)) {
            throw new HarnessException("not a directory: " + dir);
        }
        // A maxobject.csv in the directory decides the route: the import writes an overlay under
        // dir/.mxh-dd, which is then read by the same export rules.
        if (Files.isRegularFile(dir.resolve("maxobject.csv"))) {
            Path overlay = dir.resolve(".mxh-dd");
            DataDictionaryImporter.Result r = DataDictionaryImporter.run(dir, "customer", overlay, Set.of());
            System.out.printf("  imported %d object(s), %d attribute(s), %d relationship(s), %d domain(s) from %s%n",
                    r.objects(), r.attributes(), r.relationships(), r.domains(), cite(dir, root));
            return readExport(overlay);
        }
        return readExport(dir);
    }

    /** Reads an export directory: either an {@code index.json} with one file per object, or
     *  {@code maxobject.json} + {@code maxattribute.json} row dumps. */
    private static Map<String, ObjectMeta> readExport(Path dir) {
        Map<String, ObjectMeta> m = new TreeMap<>();
        if (Files.isRegularFile(dir.resolve("index.json"))) {
            try {
                JsonNode index = Json.MAPPER.readTree(dir.resolve("index.json").toFile());
                for (JsonNode n : index.path("objects")) {
                    Path f = dir.resolve(n.asText() + ".json");
                    if (Files.isRegularFile(f)) {
                        try (InputStream in = Files.newInputStream(f)) {
                            m.put(n.asText(), MetadataIO.read(in));
                        }
                    }
                }
                return m;
            } catch (Exception e) {
                throw new HarnessException("read export " + dir, e);
            }
        }
        Path objects = first(dir, "maxobject.json", "MAXOBJECT.json");
        Path attrs = first(dir, "maxattribute.json", "MAXATTRIBUTE.json");
        if (objects != null && attrs != null) {
            try {
                Map<String, List<JsonNode>> byObj = new TreeMap<>();
                for (JsonNode a : Json.MAPPER.readTree(attrs.toFile())) {
                    // Attribute rows with a blank object or attribute name are dropped; object
                    // names are trimmed and upper-cased so they match the object rows.
                    String on = a.path("objectname").asText("").trim().toUpperCase();
                    if (!on.isEmpty() && !a.path("attributename").asText("").isBlank()) {
                        byObj.computeIfAbsent(on, k -> new ArrayList<>()).add(a);
                    }
                }
                for (JsonNode objRow : Json.MAPPER.readTree(objects.toFile())) {
                    String name = objRow.path("objectname").asText("").trim().toUpperCase();
                    if (name.isEmpty()) {
                        continue;
                    }
                    List<JsonNode> rows = byObj.get(name);
                    // An object with no attribute rows is left out altogether.
                    if (rows == null) {
                        continue;
                    }
                    Map<String, AttrMeta> am = new LinkedHashMap<>();
                    for (JsonNode a : rows) {
                        String an = a.path("attributename").asText().toUpperCase();
                        am.put(an,
                                new AttrMeta(an, MaxType.parse(a.path("maxtype").asText("ALN")),
                                a.path("length").asInt(0), a.path("scale").asInt(0), truthy(a.path("required")),
                                truthy(a.path("persistent")), a.path("title").asText(null), null,
                                a.path("primarykeycolseq").asInt(0)));
                    }
                    m.put(name,
                            new ObjectMeta(name, "mbo", objRow.path("entityname").asText(null),
                            objRow.path("classname").asText(null), truthy(objRow.path("persistent")), am.size(), true,
                            "customer", List.of("customer export: " + dir), am));
                }
            } catch (Exception e) {
                throw new HarnessException("parse export " + dir, e);
            }
            // Only the row-dump route is checked for usability; the index.json route returns
            // whatever it read.
            requireUsable(m, dir);
            return m;
        }
        throw new HarnessException("export " + dir + " has neither index.json nor maxobject.json + maxattribute.json");
    }

    /** Rejects a parsed export with no objects, or none carrying attributes. */
    private static void requireUsable(Map<String, ObjectMeta> m, Path dir) {
        long withAttributes = m.values().stream().filter(o -> !o.attributes().isEmpty()).count();
        // For example, three objects with no attributes between them are rejected, and the message
        // says "(3 object(s), none with attributes)".
        if (!m.isEmpty() && withAttributes != 0L) {
            return;
        }
        throw new HarnessException("the export at " + dir + " parsed but carries no usable objects"
                + (m.isEmpty() ? "" : " (" + m.size() + " object(s), none with attributes)")
                + ". That is an empty dictionary, not a small one. Check the column names: a CSV whose headers do not match, or an oslc.select naming a column the object structure does not expose, both produce rows that are present and blank.");
    }

    private static boolean truthy(JsonNode n) {
        String s = n.asText("");
        // Only "1", or "true" and "Y" in any case, are true; a missing or any other value is
        // false.
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y");
    }

    /** The first of {@code names} that is a regular file in {@code dir}, or {@code null}. */
    private static Path first(Path dir, String... names) {
        for (String n : names) {
            if (Files.isRegularFile(dir.resolve(n))) {
                return dir.resolve(n);
            }
        }
        return null;
    }

    /** The releases whose metadata pack is on the class path. */
    static List<String> shippedVersions() {
        List<String> v = new ArrayList<>();
        for (String c : Releases.SHIPPED) {
            // Keeps the order of Releases.SHIPPED and drops releases whose pack is not on the
            // class path.
            if (cl().getResource("mxh/metadata/" + c + "/index.json") != null) {
                v.add(c);
            }
        }
        return v;
    }

    private static ClassLoader cl() {
        // Resource lookups depend on the calling thread's context class loader.
        return Thread.currentThread().getContextClassLoader();
    }

    /** Parsed class-path JSON resources, cached including misses. */
    private static final Map<String, Optional<JsonNode>> RESOURCES = new ConcurrentHashMap<>();

    static JsonNode resource(String path) {
        // computeIfAbsent also caches misses and parse failures as empty, so a resource is looked
        // up once per path for the life of the class, with whichever context class loader made the
        // first call.
        return RESOURCES.computeIfAbsent(path, p -> {
            try {
                try (InputStream in = cl().getResourceAsStream(p)) {
                    return Optional.ofNullable(in == null ? null : Json.MAPPER.readTree(in));
                }
            } catch (Exception e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static JsonNode schema() {
        JsonNode n = resource("mxh/schema/assessment.schema.json");
        if (n == null) {
            throw new HarnessException("missing resource mxh/schema/assessment.schema.json \u2014 the assessment schema is part of the jar, and writing an assessment nothing can validate is not a fallback worth having");
        }
        return n;
    }

    /** A pack's identity: its signature, else a hash of its canonical file list, else empty. */
    static String packIdentity(JsonNode packJson) {
        // A blank signature counts as absent; with neither a signature nor a file list, the
        // identity is the empty string.
        String sig = packJson.path("signature").asText("");
        if (!sig.isBlank()) {
            return sig;
        }
        JsonNode files = packJson.path("files");
        return files.isMissingNode() ? "" : "files:" + Json.sha256(Json.canonical(files));
    }

    /** Records the run's inputs and command; the run id is the hash of the inputs. */
    private static ObjectNode lock(Path out, Path root, String from, String to, AssessManifest man, Path export, Scan scan,
            Map<String, java.util.List<String>> argv,
            boolean scriptsOnly, Set<String> scope, java.util.List<String> appliedSolutions) {
        ObjectNode inputs = Json.MAPPER.createObjectNode();
        inputs.put("from", from);
        inputs.put("to", to);
        if (man != null) {
            // Only manifest.yaml's content is hashed here. Without a manifest, neither this key
            // nor customer appears in the inputs.
            inputs.put("manifest", Json.sha256(read(man.dir().resolve("manifest.yaml"))));
            inputs.put("customer", man.customer());
        }
        inputs.put("scriptsOnly", scriptsOnly);
        // Hashes the bytes of the rule resource, so any edit to that rule file changes the run id
        // even when every customer input is identical.
        inputs.put("evidenceResolutionRule", investigatedRuleDigest("assessment.evidence-resolution@2"));
        ArrayNode scopeArr = inputs.putArray("scope");
        // Sorted through a TreeSet so the order in which scope arrives cannot change the canonical
        // form or the run id, and a repeated name is recorded once.
        new java.util.TreeSet<>(scope).forEach(scopeArr::add);
        // Recorded because the solution columns folded into the comparison are
        // themselves an input to the result: a different confirmed solution set
        // must not reproduce this run's identity.
        ArrayNode solutionsArr = inputs.putArray("solutions");
        // Same sorting and de-duplication as scope. Two runs with the same solutions listed in a
        // different order keep one identity.
        new java.util.TreeSet<>(appliedSolutions).forEach(solutionsArr::add);
        ObjectNode files = inputs.putObject("files");
        // Keyed by the cited form of each path. Two paths that cite to the same text would leave
        // only the later hash.
        for (Path p : sortedInputs(export, scan)) {
            files.put(cite(p, root), Json.sha256(read(p)));
        }
        ObjectNode packs = inputs.putObject("packs");
        for (String v : java.util.List.of(from, to)) {
            JsonNode idx = resource("mxh/metadata/" + v + "/pack.json");
            // A release with no pack.json resource contributes no packs entry rather than failing
            // the run.
            if (idx != null) {
                packs.putObject(v).put("pack", idx.path("pack").asText())
                        .put("packVersion", idx.path("packVersion").asText()).put("signature", packIdentity(idx));
            }
        }
        ObjectNode lock = Json.MAPPER.createObjectNode();
        // The run id hashes only the canonical inputs object. The command below and the outputs
        // that sealOutputs adds later are attached after hashing, so two invocations that resolve
        // to the same inputs share a run id however their arguments were spelled.
        lock.put("runId", Json.sha256(Json.canonical(inputs)));
        lock.set("inputs", inputs);
        ObjectNode cmd = lock.putObject("command");
        // Sorted by option name so the recorded command reads the same whatever order the
        // arguments came in. An option given several values is joined with single spaces.
        new java.util.TreeMap<>(argv).forEach((k, vals) -> cmd.put("--" + k, String.join(" ", vals)));
        return lock;
    }

    /** Hashes every regular file in the output directory except the lock itself. */
    static void sealOutputs(ObjectNode lock, Path out) {
        // putObject replaces any existing outputs object, so sealing twice keeps only the latest
        // hashes.
        ObjectNode outputs = lock.putObject("outputs");
        // Files.list is not recursive. Only regular files directly in out are hashed, not files in
        // subdirectories.
        try (var walk = Files.list(out)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().equals("mxh.lock.json"))
                    .sorted()
                    .forEach(p -> outputs.put(p.getFileName().toString(), Json.sha256(read(p))));
        } catch (Exception e) {
            throw new HarnessException("hash outputs in " + out, e);
        }
    }

    /**
     * Every file the assessment read, plus the files of a customer export
     * (skipping {@code .mxh-dd}), in a stable order.
     */
    private static List<Path> sortedInputs(Path export, Scan scan) {
        // The TreeSet keeps paths sorted and counts a file once when it was both read by the scan
        // and found in the export. A null export, or one that is not a directory, adds nothing.
        java.util.Set<Path> all = new java.util.TreeSet<>(scan.read);
        if (export != null && Files.isDirectory(export)) {
            try (var walk = Files.walk(export)) {
                // A substring test on the whole path, so a directory with that text anywhere in
                // its name excludes everything beneath it.
                walk.filter(Files::isRegularFile).filter(p -> !p.toString().contains(".mxh-dd")).forEach(all::add);
            } catch (Exception e) {
                throw new HarnessException("hash export " + export, e);
            }
        }
        return java.util.List.copyOf(all);
    }

    /** Read one file or fail with path context rather than a checked-exception stack. */
    static byte[] read(Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (Exception e) {
            throw new HarnessException("read " + p, e);
        }
    }

    private static void write(Path out, String from, String to, Path export, Map<String, ObjectMeta> src,
                              Map<String, ObjectMeta> dst, Set<String> scope, Scan scan, List<Finding> f, List<String> notAssessed,
                              Detection det, ComposedBaseline composed, AssessManifest man, Path root, Path baseline,
                              String runId, boolean pdf, ConfigScan config,
                              int launchPointCount, RelationshipGraph graph,
                              List<PresentationSurface.Followed> followedPaths,
                              Decisions decisions, ObjectNode route, java.util.Set<String> referenced) {
        try {
            Files.createDirectories(out);
            // Objects known on either side of the comparison.
            java.util.Set<String> knownObjects = new java.util.HashSet<>(src.keySet());
            knownObjects.addAll(dst.keySet());
            ObjectNode json = findingsJson(from, to, export, src, dst, scope, scan, f, notAssessed, man, root, runId,
                    launchPointCount, decisions, route, knownObjects, referenced);
            if (scan.targetEvidence.supplied()) {
                json.set("targetEvidence", scan.targetEvidence.summary());
            }
            // The readiness view and work packages are derived from the finished
            // record and written into it, so the reports read one derivation.
            json.set("readiness", Readiness.project(json));
            json.set("workPackages", Readiness.workPackages(json));
            StringBuilder b = new StringBuilder();
            b.append("# Upgrade assessment — ").append(from).append(" → ").append(to).append("\n\n");
            b.append("| | |\n|---|---|\n");
            if (man != null) {
                // The default customer name is shown as a neutral heading.
                b.append("| Customer | ").append(man.customer().equals("Customer estate") ? "Customer upgrade assessment" : man.customer()).append(" |\n");
                b.append("| Export taken | ").append(man.exported()).append(" |\n");
            }
            b.append("| Assessed | ").append(json.path("assessedAt").asText()).append(" |\n");
            b.append("| Produced by | mxh ").append(json.path("engine").path("version").asText())
                    .append(json.path("engine").path("packVersion").isTextual()
                    ? ", metadata pack " + json.path("engine").path("packVersion").asText() : "")
                    .append(" |\n");
            b.append("| Run id | `").append(runId).append("` |\n");
            if (man != null && man.disclosure() != null) {
                b.append("| Disclosure | ").append(man.disclosure()).append(" |\n");
            }
            // Three cases. With an export, the source is the customer's. With no export and an
            // empty source map, only the upgrade scripts were compared. Otherwise the shipped
            // from-release dictionary stands in.
            String fromLine = export != null
                    ? "customer export at `" + cite(export, root) + "` (" + src.size() + " objects)"
                    : src.isEmpty() ? from + " — **IBM upgrade scripts only**, no source dictionary compared"
                            : "shipped " + from + " dictionary (" + src.size() + " objects)";
            b.append("| From | ").append(fromLine).append(" |\n");
            b.append("| To | shipped ").append(to).append(" dictionary (").append(dst.size()).append(" objects) |\n");
            b.append("| Code scanned | ").append(scan.files).append(" file(s), ").append(scan.attrSites.size())
                    .append(" attribute reference(s), ").append(scan.relationships.size()).append(" relationship(s), ")
                    .append(scan.psdiTypes.size()).append(" psdi type(s)")
                    .append(scan.untied > 0
                            ? ", " + scan.untied + " reference(s) not tied to an object — see *Not assessed*" : "")
                    .append(" |\n");
            b.append("| Objects assessed | ").append(scope.size()).append(" |\n");
            b.append("| Relationship graph | ").append(relationshipGraphLine(graph, followedPaths)).append(" |\n");
            // The row is omitted entirely when no launch-point bindings were checked.
            if (launchPointCount > 0) {
                b.append("| Launch-point bindings | ").append(launchPointCount)
                        .append(" checked against the target dictionary |\n");
            }
            b.append("| Shipped configuration | ")
                    .append(config.ran()
                            ? config.entities() + " entity(s) compared, " + config.differences() + " difference(s), "
                                    + config.referenced() + " named by the supplied code"
                            : "not carried for this release pair — see *Not assessed*")
                    .append(" |\n");
            b.append("| Industry solutions | ")
                    .append(det.applied().isEmpty() ? "Not confirmed" : String.join(", ", det.applied()))
                    .append(" |\n\n");
            b.append(routeMarkdown(route));
            b.append("## Industry solutions\n\n");
            if (det.applied().isEmpty()) {
                b.append("The installed add-on composition is not confirmed. ")
                        .append(route.path("from").path("scopeSignals").asText(""))
                        .append(" Confirm the installed products and declare the intended composition before "
                                + "interpreting base-pack gaps as customer changes.\n\n");
            } else {
                b.append(
                        "Their columns are folded into both sides of the comparison, because the same add-on ships for both releases.\n\n");
                det.evidence().forEach((k, v) -> b.append("- **").append(k).append("** — ").append(v).append("\n"));
                if (composed.composed()) {
                    b.append("\n**Composed baseline.** ").append(composed.footprints().size())
                            .append(" add-on dictionaries were composed into one starting point. ")
                            .append(composed.agreed().size())
                            .append(" column(s) are contributed by more than one of them and every add-on that "
                                    + "states a definition states the same one; ")
                            .append(composed.undetermined().size())
                            .append(" are defined differently by two of them. For those, which definition this "
                                    + "system carries depends on which add-on installed last — nothing IBM ships "
                                    + "records that — so the baseline leaves the column's type unknown rather than "
                                    + "picking one, and the difference is reported rather than resolved.\n");
                    java.util.List<ComposedBaseline.Column> contested = composed.undetermined();
                    if (!contested.isEmpty()) {
                        b.append("\n**Contested columns — the register.** Each of these is load-bearing and not "
                                + "solely owned: two of your add-ons state different definitions, so removing one "
                                + "add-on need not remove the column, and which definition is live depends on "
                                + "install order. Settle each on the target with "
                                + "`select * from maxattribute where objectname = ? and attributename = ?`.\n\n");
                        b.append("| Column | Contested by | Stated definitions |\n|---|---|---|\n");
                        for (ComposedBaseline.Column c : contested) {
                            b.append("| `").append(c.key()).append("` | ")
                                    .append(String.join(", ", c.owners())).append(" | ")
                                    .append(String.join("; ", c.statements())).append(" |\n");
                        }
                        b.append("\n");
                    }
                    if (!composed.contestedObjects().isEmpty()) {
                        b.append("**Contested objects.** More than one add-on *creates* each of these, "
                                + "with its own definition and its own implementing class, so neither the class "
                                + "nor the definition is derivable from what IBM ships — read `MAXOBJECT.CLASSNAME` "
                                + "on the target: ");
                        b.append(String.join(", ", composed.contestedObjects().stream()
                                .map(co -> "`" + co.object() + "` (" + String.join(", ", co.owners()) + ")")
                                .toList()));
                        b.append(".\n\n");
                    }
                }
                // Findings on columns an add-on contributed, grouped by that add-on.
                Map<String, java.util.List<String>> attributed = solutionAttribution(det.applied(), f);
                if (!attributed.isEmpty()) {
                    b.append("\n**Findings on add-on columns.** These are not IBM base columns — the add-on "
                            + "named put them there, and its `.dbc` script is the evidence. That decides "
                            + "whose desk the fix lands on before anybody opens the code.\n\n");
                    attributed.forEach((name, cols) -> b.append("- **").append(name).append("** — ")
                            .append(cols.size()).append(" finding(s): ").append(String.join(", ", cols))
                            .append("\n"));
                    b.append("\nA column two add-ons both contribute is listed under both, because which one "
                            + "a system carries is not in the data IBM ships.\n");
                }
                b.append("\nImplementing classes are **not** derived from them: no solution's `.dbc` declares a "
                        + "classname on a base object, so the class chain for a stack is not in the data IBM "
                        + "ships. Take it from the target system's own `MAXOBJECT.CLASSNAME`.");
                if (composed.composed()) {
                    b.append(" Where more than one of these add-ons extends the same base object, this "
                            + "assessment marks that object's class unknown rather than carrying IBM's, which "
                            + "is not what an add-on leaves behind.");
                }
                b.append("\n\n");
            }
            if (!det.sameFootprint().isEmpty()) {
                b.append("_Covered by an add-on already applied — identical shipped dictionary, composed once: ");
                b.append(String.join(", ", det.sameFootprint().entrySet().stream()
                        .map(e -> e.getKey() + " (same as " + e.getValue() + ")").toList()));
                b.append("._\n\n");
            }
            if (!composed.unknown().isEmpty()) {
                b.append("_Named but not carried by mxh, so nothing of theirs is in this comparison: ")
                        .append(String.join(", ", composed.unknown())).append("._\n\n");
            }
            b.append("_Available and not applied: ").append(String.join(", ", det.availableButNotSeen())).append("._\n\n");
            // Compared against a previous assessment only when a baseline was given.
            Rerun rerun = null;
            if (baseline != null) {
                java.util.Set<String> coveredFiles = new java.util.HashSet<>();
                for (Path p : scan.read) {
                    coveredFiles.add(cite(p, root));
                }
                JsonNode toPack = resource("mxh/metadata/" + to + "/pack.json");
                String toSig = toPack == null ? null : packIdentity(toPack);
                // A missing or blank target pack identity is passed as null rather than as an
                // empty string.
                rerun = Rerun.compare(baseline, json, runId, coveredFiles,
                        toSig != null && !toSig.isBlank() ? toSig : null);
            }
            if (rerun != null) {
                b.append(rerun.markdown());
            }
            b.append(coverageMarkdown(json));
            // Only these three grades get a section. A finding with any other grade is rendered in
            // none of them, though confidenceKey still counts it.
            List<String> partitions = new java.util.ArrayList<>(List.of("BLOCKING", "REVIEW", "ENVIRONMENT"));
            for (String g : partitions) {
                List<Finding> all = f.stream().filter(x -> x.grade.equals(g)).toList();
                List<Finding> list = all.stream()
                        .filter(x -> !reachOf(x, referenced).equals("inventory")).toList();
                List<Finding> rest = all.stream()
                        .filter(x -> reachOf(x, referenced).equals("inventory")).toList();
                // The heading counts all findings of the grade, so an empty grade still gets its
                // heading with 0 and a None line.
                b.append("## ").append(title(g)).append(" — ").append(all.size()).append("\n\n");
                b.append(blurb(g)).append("\n\n");
                if (all.isEmpty()) {
                    b.append("_None._\n\n");
                    continue;
                }
                // Findings on objects nothing supplied reaches are tabulated
                // compactly after the reached ones.
                if (!rest.isEmpty()) {
                    b.append(list.size()).append(" on objects your code, screens, rows or grants reach, "
                            + "in full below; ").append(rest.size()).append(" on the rest of the dictionary, "
                            + "in the table after them.\n\n");
                }
                for (Finding x : list) {
                    b.append("- **").append(x.kind).append("** — ").append(x.message).append("  \n");
                    b.append("  _evidence: ").append(x.confidence.name()).append(" · ").append(x.evidence)
                            .append("_");
                    if (!x.sites.isEmpty()) {
                        b.append("  \n  your code: ");
                        b.append(String.join(", ", x.sites.stream().map(s -> "`" + s + "`").toList()));
                    }
                    // Owner, action, closure test and proposed disposition are derived
                    // from the finding, not recorded by hand.
                    Remediation r = Remediation.forKind(x.kind);
                    b.append("  \n  owner: ").append(r.owner().label());
                    b.append("  \n  action: ").append(r.action());
                    b.append("  \n  done when: ").append(r.closureTest());
                    Disposition.Proposal prop = Disposition.propose(x.kind, x.grade, x.confidence,
                            !x.sites.isEmpty());
                    b.append("  \n  proposed: **").append(prop.disposition().label()).append("** — ")
                            .append(prop.rationale());
                    Decisions.Decision dec = decisions.forKey(keyOf(x));
                    if (dec != null) {
                        b.append("  \n  decided: **").append(dec.disposition().label()).append("** by ")
                                .append(dec.by()).append(" on ").append(dec.on())
                                .append(dec.rationale().isBlank() ? "" : " — " + dec.rationale());
                    }
                    b.append("\n");
                }
                if (!rest.isEmpty()) {
                    b.append("\n**The rest of the dictionary — ").append(rest.size()).append(" ")
                            .append(title(g).toLowerCase(java.util.Locale.ROOT))
                            .append(" finding(s) on objects nothing supplied references.** The same comparison, the same evidence; listed compactly because no line, screen, row or grant of yours names them.\n\n");
                    b.append("| Kind | Object.attribute | Observed | Evidence | Proposed |\n|---|---|---|---|---|\n");
                    for (Finding x : rest) {
                        // Findings on unreached objects are proposed as if they had no code sites,
                        // whatever their site list holds.
                        Disposition.Proposal prop = Disposition.propose(x.kind, x.grade, x.confidence, false);
                        b.append("| ").append(x.kind).append(" | `")
                                .append(x.object == null ? "" : x.object)
                                .append(x.attribute == null ? "" : "." + x.attribute).append("` | ")
                                .append(x.message.replace("|", "\\|").replaceAll("\\s+", " "))
                                .append(" | ").append(x.confidence.name()).append(" · ")
                                .append(x.evidence.replace("|", "\\|")).append(" | ")
                                .append(prop.disposition().label()).append(" |\n");
                    }
                }
                b.append("\n");
            }
            // Decisions, work packages and dependencies follow the findings.
            b.append(decisionsMarkdown(json));
            b.append(workPackagesMarkdown(json));
            b.append(dependenciesMarkdown(json));
            b.append("## Not assessed\n\nA clean report above means only what was actually checked. It does not\n"
                    + "mean the upgrade is safe.\n\n");
            for (String n : notAssessed) {
                b.append("- ").append(n).append("\n");
            }
            // Last: the key to the evidence-confidence classes used above.
            b.append(confidenceKey(f));
            Files.writeString(out.resolve("assessment.md"), b.toString());
            // Added after assessment.md is composed, which already carries rerun.markdown(). The
            // JSON record gets the same comparison and is schema-checked with it.
            if (rerun != null) {
                json.set("sinceLastAssessment", rerun.toJson());
            }
            // Validated before assessment.json is written, so a record that fails the schema is
            // never written as JSON. assessment.md is already on disk at that point.
            SchemaCheck.require(schema(), json, "assessment.json");
            Files.writeString(out.resolve("assessment.json"), Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(json) + "\n");
            // Every audience report is rendered from the one record, stamped with
            // the partner's name and contact when the manifest gives them.
            AssessManifest.Partner p = man == null ? null : man.partner();
            new ReportSet(json, p == null ? null : p.name(), p == null ? null : p.contact()).writeAll(out, pdf);
            // Without a manifest, the package view is built from the export alone.
            PackageView view = man == null ? PackageView.read(null, List.of(), null, null, export)
                    : PackageView.read(man.configuration(), man.code(), man.presentation(),
                    man.launchPoints(), man.dictionary(), man.javaJars(), man.security());
            List<Path> readiness = ReadinessReport.write(out, json, view,
                    shippedVersions(), to, Assess::resource);
            Path readinessJson = out.resolve("readiness.json");
            // The explorer receives readiness data only if ReadinessReport actually wrote
            // readiness.json, and null otherwise.
            Files.writeString(out.resolve("explorer.html"),
                    Explorer.html(json, Files.isRegularFile(readinessJson)
                            ? Json.MAPPER.readTree(readinessJson.toFile()) : null, root));
            if (pdf) {
                // Only the first readiness path is rendered to PDF. When pdf is set,
                // ReadinessReport.write must return at least one path.
                Pdf.render(java.util.List.of(readiness.get(0)));
            }
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException("write assessment: " + e, e);
        }
    }

    /** Describes the relationship graph sources and how many screen bindings were followed through them. */
    private static String relationshipGraphLine(RelationshipGraph graph,
            List<PresentationSurface.Followed> followed) {
        if (graph.isEmpty()) {
            return "none available — relationship paths on screens were not followed";
        }
        java.util.List<String> have = new java.util.ArrayList<>();
        if (graph.hasCustomerGraph()) {
            have.add("their own MAXRELATIONSHIP extract, " + graph.customerRelationships()
                    + " rows, which wins every hop it defines");
        }
        if (graph.hasShippedGraph()) {
            have.add(graph.shippedSource() + ", "
                    + graph.shippedRelationships() + " rows, harvested from "
                    + (graph.shippedProvenance() == null ? "that release's own dump" : graph.shippedProvenance()));
        }
        // With both graphs present, the customer extract is named first, matching the rule that it
        // wins every hop it defines.
        String line = String.join(", then ", have);
        if (followed.isEmpty()) {
            return line + "; no screen field binds through a relationship";
        }
        // Bindings that need the shipped graph for at least one hop.
        long shipped = followed.stream()
                .filter(x -> weakestOrigin(x.via(), graph) == RelationshipGraph.Origin.SHIPPED).count();
        return line + "; " + followed.size() + " screen binding(s) followed through it, "
                + (followed.size() - shipped) + " entirely on their own rows and " + shipped
                + " needing the shipped graph for at least one hop";
    }

    /** Closing key describing each evidence-confidence class the findings use. */
    private static String confidenceKey(List<Finding> f) {
        // A TreeSet of the enum orders classes by declaration order and lists each class once,
        // however many findings use it.
        java.util.TreeSet<Confidence> used = new java.util.TreeSet<>();
        for (Finding x : f) {
            used.add(x.confidence);
        }
        StringBuilder b = new StringBuilder(
                "\n---\n\n**What proves each finding.** Every finding above carries an evidence-confidence class. "
                        + "It is not a second severity: the grade says how much a finding hurts, the class says how much "
                        + "weight it will bear. A blocking finding on weak evidence is a claim a customer can knock down, "
                        + "which is worse than not making it.\n\n");
        // With no findings, only the heading paragraph and a short note are returned. The closing
        // environment-dependent sentence is not added.
        if (used.isEmpty()) {
            b.append("_No findings, so no evidence classes to describe._\n");
            return b.toString();
        }
        for (Confidence c : used) {
            // Counted per class for the label. For example, three findings of one class and one of
            // another print "(3 findings)" and "(1 finding)".
            long n = f.stream().filter(fd -> fd.confidence == c).count();
            b.append("- **").append(c.name()).append(" — ").append(c.summary()).append("** (").append(n)
                    .append(n == 1 ? " finding" : " findings").append("). ").append(c.permittedWording())
                    .append("  \n  _Not from this: ").append(c.prohibitedConclusion()).append("_\n");
        }
        b.append("\nAnything that cannot be attributed to the release is graded environment-dependent "
                + "rather than presented as an upgrade breaker.\n");
        return b.toString();
    }

    private static String investigatedRuleDigest(String id) {
        // Only these four ids are known. Any other id fails with IllegalArgumentException before
        // any resource lookup.
        String name = switch (id) {
        case "presentation.section-context@1" -> "presentation-section-v1.json";
        case "presentation.field-set-owner@1" -> "presentation-field-set-v1.json";
        case "assessment.investigated-severity@1" -> "assessment-severity-v1.json";
        case "assessment.evidence-resolution@2" -> "evidence-resolution-v2.json";
        default -> throw new IllegalArgumentException("Unknown assessment rule " + id);
        };
        // The leading slash makes this an absolute classpath path, resolved from the root rather
        // than from Assess's package.
        try (InputStream in = Assess.class.getResourceAsStream("/mxh/rules/" + name)) {
            // A missing rule resource fails the run rather than hashing nothing, so the run id
            // always covers the rule text.
            if (in == null) {
                throw new IllegalStateException("Missing rule resource " + name);
            }
            return Json.sha256(in.readAllBytes());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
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

    private static String workPackagesMarkdown(ObjectNode json) {
        JsonNode wps = json.path("workPackages");
        StringBuilder b = new StringBuilder("## Work packages\n\n");
        b.append("The findings grouped into related decisions and tests with a common owner, blocking first. A package's acceptance test is the closure tests of the findings in it \u2014 each is a query or a compilation somebody runs on the target, and every one is in the technical findings above. Counts are of findings, not of days; sizing a package is the partner's, against their own delivery model.\n\n");
        b.append("| Package | Owner | Subject | Blocking | Review | Environment | Proposed | Decided |\n|---|---|---|---|---|---|---|---|\n");
        // A missing workPackages node iterates as empty, leaving only the heading, the table
        // header and the closing paragraphs.
        for (JsonNode w : wps) {
            List<String> disp = new ArrayList<>();
            Iterator<String> it = w.path("proposed").fieldNames();
            while (it.hasNext()) {
                String k = it.next();
                // Each key under "proposed" must be a Disposition constant name, or valueOf
                // throws.
                disp.add(w.path("proposed").path(k).asInt() + " "
                        + Disposition.valueOf(k).label().toLowerCase(Locale.ROOT));
            }
            b.append("| ").append(w.path("id").asText()).append(" | ").append(w.path("owner").asText()).append(" | `")
                    .append(w.path("subject").asText()).append("` | ").append(w.path("blocking").asInt()).append(" | ")
                    .append(w.path("review").asInt()).append(" | ").append(w.path("environment").asInt()).append(" | ")
                    .append(String.join(", ", disp)).append(" | ").append(w.path("decided").asInt()).append(" of ")
                    .append(w.path("findings").size()).append(" |\n");
        }
        b.append("\n**Suggested order**, which is advice and not a finding: packages with blocking findings first; within them, dictionary and migration work before code, code before configuration and screens, because a screen or an escalation is tested against the column and class it will find on the target. A package is closed when every acceptance test in it has been run on the target and read \u2014 `mxh verify-closure` runs the ones an export can answer.\n\n");
        b.append("**What mxh did not estimate.** No effort, duration, cost, team size or date appears in this assessment, and none should be read into a count. The partner supplies: the delivery model, the number of environments and the test approach, the code-freeze and cutover dates, whether the customisation JAR is rebuilt or redeployed, and the sign-off for each package.\n\n");
        return b.toString();
    }

    /** Per known object: its finding count and the files citing it, grouped by site kind. */
    private static ArrayNode dependencies(List<Finding> f, Set<String> knownObjects) {
        Map<String, Map<String, Set<String>>> byObject = new TreeMap<>();
        Map<String, Integer> findingCount = new TreeMap<>();
        for (Finding x : f) {
            // Findings with no object, or whose object is not among the known objects, add neither
            // a count nor sites.
            if (x.object != null && knownObjects.contains(x.object)) {
                findingCount.merge(x.object, 1, Integer::sum);
                // Sorted maps and sets keep the output order stable from run to run, whatever
                // order the findings arrive in.
                Map<String, Set<String>> cats = byObject.computeIfAbsent(x.object, k -> new TreeMap<>());
                for (String site : x.sites) {
                    cats.computeIfAbsent(siteKind(site), k -> new TreeSet<>()).add(siteFile(site));
                }
            }
        }
        ArrayNode arr = Json.MAPPER.createArrayNode();
        for (Map.Entry<String, Map<String, Set<String>>> e : byObject.entrySet()) {
            ObjectNode o1 = arr.addObject();
            o1.put("object", e.getKey());
            // Always present, because findingCount and byObject are filled together. The value
            // counts findings, not sites.
            o1.put("findings", findingCount.get(e.getKey()));
            // An object whose findings cite no sites still gets an empty dependents object. The
            // markdown reports it as dictionary-only.
            ObjectNode dep = o1.putObject("dependents");
            for (Map.Entry<String, Set<String>> c : e.getValue().entrySet()) {
                ArrayNode a = dep.putArray(c.getKey());
                c.getValue().forEach(a::add);
            }
        }
        return arr;
    }

    /** Classifies a cited site by the kind of artefact its path points at. */
    private static String siteKind(String site) {
        String s = site.toLowerCase(Locale.ROOT);
        if (s.contains("configuration/")) {
            return "configuration rows";
        }
        // Launch-point paths are tested before security, object structures, reports, Java, scripts
        // and screens, so a path naming a launch point is classed as launch points even if it ends
        // in .py or .xml. Only configuration/ outranks it: configuration/security/x.xml is
        // configuration rows.
        if (!s.contains("launch-points") && !s.contains("launchpoint")) {
            if (s.contains("security/")) {
                return "security";
            }
            if (s.contains("object-structures")) {
                return "object structures";
            }
            if (!s.contains("reports/") && !s.endsWith(".rptdesign")) {
                // Java covers a .java file, a .java file with a trailing line number, and any path
                // containing .jar anywhere, so lib/custom.jar!/a/B.class counts as java.
                if (!s.endsWith(".java") && !s.matches(".*\\.java:\\d+$") && !s.contains(".jar")) {
                    if (s.matches(".*\\.(py|js)(:\\d+)?$")) {
                        return "scripts";
                    }
                    if (s.matches(".*\\.xml(:\\d+)?$")) {
                        return "screens";
                    }
                    return "other";
                }
                return "java";
            }
            return "reports";
        }
        return "launch points";
    }

    /** The site without a trailing line number. */
    private static String siteFile(String site) {
        // Only a trailing colon and digits are removed, so Foo.java:42 and Foo.java:90 become one
        // Foo.java entry in the dependents set.
        String s = site.replaceAll(":\\d+$", "");
        return s;
    }

    private static String dependenciesMarkdown(ObjectNode json) {
        JsonNode deps = json.path("dependencies");
        // A missing or empty dependencies array yields no section at all.
        if (deps.isEmpty()) {
            return "";
        }
        StringBuilder b = new StringBuilder("## What depends on each object\n\n");
        b.append("Every cited site of every finding, arranged by the object it depends on. Change the object's columns and these are the places that notice. The count is of findings on the object; a site appears once however many findings cite it.\n\n");
        b.append("| Object | Findings | Depends on it |\n|---|---|---|\n");
        for (JsonNode d : deps) {
            List<String> parts = new ArrayList<>();
            Iterator<String> it = d.path("dependents").fieldNames();
            while (it.hasNext()) {
                String k = it.next();
                JsonNode sites = d.path("dependents").path(k);
                List<String> names = new ArrayList<>();
                for (JsonNode x : sites) {
                    names.add("`" + x.asText() + "`");
                }
                // The count is of distinct files after line numbers are removed. Two findings
                // citing the same file give 1.
                parts.add(k + " (" + sites.size() + "): " + String.join(", ", names));
            }
            b.append("| `").append(d.path("object").asText()).append("` | ").append(d.path("findings").asInt())
                    .append(" | ")
                    .append(parts.isEmpty() ? "no supplied site cites it \u2014 the finding is dictionary-only"
                            : String.join("; ", parts)).append(" |\n");
        }
        return b.append("\n").toString();
    }

    /** The first of the named files that exists in the directory, or null. */
    private static Path firstExisting(Path dir, String... names) {
        for (String n : names) {
            Path p = dir.resolve(n);
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        return null;
    }

    /** Error and warning line counts of an Integrity Checker log; an unreadable log counts as none. */
    private static int[] integrityCounts(Path log) {
        int errors = 0;
        int warnings = 0;
        try {
            for (String line : Files.readAllLines(log, StandardCharsets.UTF_8)) {
                String l = line.toLowerCase(Locale.ROOT);
                // A line is counted once. Error wins over warning because of the continue, so a
                // line with both words is one error. Word boundaries mean "errors" and "warnings"
                // are not counted, while "fail", "failed" and "failure" are.
                if (l.matches(".*\\b(error|severe|fail(ed|ure)?)\\b.*")) {
                    errors++;
                    continue;
                }
                if (l.matches(".*\\bwarn(ing)?\\b.*")) {
                    warnings++;
                }
            }
        } catch (Exception e) {
            return new int[]{0, 0};
        }
        return new int[]{errors, warnings};
    }

    /**
     * The source releases the Manage upgrade accepts. A source before 8.0 outside this list
     * is reported as blocking.
     */
    static final List<String> CLASSIC_SOURCES = List.of("7.6.0.10", "7.6.1.2", "7.6.1.3");

    /** The route from the source release to the target: both dictionaries, the evidence chain
        between them and the preconditions of the upgrade. */
    private static ObjectNode route(String from, String to, Path export, Path root,
            Map<String, ObjectMeta> src, Map<String, ObjectMeta> dst,
            boolean stockDerived, boolean scriptsOnly, Detection det,
            ConfigSurface.Read cfg, Scan scan, Path configurationDir, String jarCite) {
        ObjectNode r = Json.MAPPER.createObjectNode();
        ObjectNode f = r.putObject("from");
        f.put("release", from);
        // scriptsOnly takes precedence over a supplied export when naming the source dictionary.
        f.put("dictionary", scriptsOnly
                ? "none \u2014 IBM's upgrade scripts only"
                : export != null
                ? "your export at " + cite(export, root) + " (" + src.size() + " objects)"
                : "mxh's shipped " + from + " dictionary" + " (" + src.size() + " objects)");
        // A shipped dictionary for the source release takes precedence over a derived one.
        f.put("stock", shippedVersions().contains(from) ? "shipped " + from + " dictionary"
                : stockDerived ? "derived: the nearest shipped dictionary plus every column "
                  + "IBM's scripts up to " + from + " add \u2014 see Not assessed"
                : "none shipped for " + from);
        ArrayNode sol = f.putArray("solutionsApplied");
        det.applied().forEach(sol::add);
        List<String> scopeSignals = new ArrayList<>();
        for (ConfigSurface.Version v : cfg.versions()) {
            // MAXUPG and MAXFOUNDUPG are left out because they record the upgrade script series
            // that the source-release check reads. Every other maxvars row becomes name=dbVersion.
            if (v.kind().equals("maxvars") && !Set.of("MAXUPG", "MAXFOUNDUPG").contains(v.name())) {
                scopeSignals.add(v.name() + '=' + v.dbVersion());
            }
        }
        // A screen that cannot be read counts as having no Spatial control. One matching screen is
        // enough to add the signal once.
        if (scan.screens.stream().anyMatch(s -> {
            try { return Files.readString(s).toLowerCase(Locale.ROOT).contains("<spatialdispatcherctrl"); }
            catch (IOException ex) { return false; }
        })) scopeSignals.add("Spatial control references in supplied screens");
        f.put("scopeSignals", scopeSignals.isEmpty()
                ? "No product marker was established from the supplied surfaces."
                : "Scope signals, pending product confirmation: " + String.join("; ", scopeSignals) + '.');

        ObjectNode t = r.putObject("to");
        t.put("release", to);
        JsonNode toPack = resource("mxh/metadata/" + to + "/pack.json");
        t.put("dictionary", "mxh's shipped " + to + " dictionary (" + dst.size() + " objects)");
        // Without a pack.json for the target, packVersion, signed and identity are all absent from
        // "to".
        if (toPack != null) {
            t.put("packVersion", toPack.path("packVersion").asText(""));
            String sig = toPack.path("signature").asText("");
            // true whenever the signature text is non-blank; nothing here checks the signature
            // itself.
            t.put("signed", !sig.isBlank());
            t.put("identity", packIdentity(toPack));
        }

        ArrayNode chain = r.putArray("evidenceChain");
        MaxVersion a, z;
        // If either release fails to parse, both bounds become null. The evidence chain then stays
        // empty and toManage is false.
        try { a = MaxVersion.parse(from); z = MaxVersion.parse(to); }
        catch (RuntimeException e) { a = null; z = null; }
        JsonNode touched = resource("mxh/changes/script-touched.json");
        if (a != null && touched != null) {
            // Keyed by MaxVersion rather than the release string, so the chain is in version
            // order, not lexical order.
            Map<MaxVersion, String> rels = new TreeMap<>();
            Iterator<String> it = touched.path("releases").fieldNames();
            while (it.hasNext()) {
                String rel = it.next();
                try {
                    MaxVersion v = MaxVersion.parse(rel);
                    if (v.compareTo(a) > 0 && v.compareTo(z) <= 0) rels.put(v, rel);
                } catch (RuntimeException ignored) {}
            }
            for (String rel : rels.values()) {
                int objects = touched.path("releases").path(rel).size();
                chain.addObject().put("release", rel)
                        .put("evidence", "IBM upgrade scripts (" + objects + " object(s) touched)")
                        .put("dictionary", shippedVersions().contains(rel));
            }
        }

        ArrayNode pre = r.putArray("preconditions");
        // Exact string match against the three listed levels; any other spelling of the same
        // release is not classic.
        boolean classic = CLASSIC_SOURCES.contains(from);
        boolean toManage = z != null && z.compareTo(MaxVersion.parse("8.0")) >= 0;
        // MAXVARS.MAXUPG names the script series the system last ran; it is checked against
        // the release the manifest declares.
        String expectPrefix = "V" + from.replace(".", "");
        ConfigSurface.Version upg = cfg.versions().stream()
                .filter(v -> v.name().equals("MAXUPG")).findFirst().orElse(null);
        List<String> products = cfg.versions().stream().filter(v -> v.kind().equals("product"))
                .map(v -> v.name() + (v.version().isBlank() ? "" : ' ' + v.version())
                        + (v.dbVersion().isBlank() ? "" : " (" + v.dbVersion() + ')'))
                .toList();
        ObjectNode p1 = pre.addObject().put("item", "Source release " + from);
        // Three outcomes: MAXUPG agrees with the declared release, MAXUPG contradicts it, or
        // MAXVARS carries no MAXUPG. Only the first MAXUPG row is used.
        if (upg != null && upg.dbVersion().toUpperCase(Locale.ROOT).startsWith(expectPrefix)) {
            p1.put("status", "Confirmed from the system itself: MAXVARS.MAXUPG is "
                            + upg.dbVersion() + ", which is the " + from + " script series" + (classic && toManage
                            ? "; " + from + " is one of the three classic levels the Manage upgrade accepts ("
                              + String.join(", ", CLASSIC_SOURCES) + ")"
                            : toManage ? "; not met as a source for the Manage upgrade, which accepts "
                              + String.join(", ", CLASSIC_SOURCES) + " only. Apply the 7.6.1.3 fix pack first; the finding source-level-unsupported carries this as the first work package" : "") + '.')
                    .put("next", "Keep the source at this level until cutover; a fix pack applied "
                            + "after this export moves MAXUPG and the comparison.")
                    .put("evidence", "imported: " + upg.source());
        } else if (upg != null) {
            p1.put("status", "The system says otherwise: MAXVARS.MAXUPG is " + upg.dbVersion()
                            + ", not the " + expectPrefix + " series the manifest declares. Either "
                            + "the declared release is wrong or the export is from another system.")
                    .put("next", "Correct estate.release in the manifest, or export from the system "
                            + "the assessment is about; the finding source-release-mismatch carries this.")
                    .put("evidence", "imported: " + upg.source());
        } else {
            // The status text depends on whether the target is at least 8.0 and whether the source
            // is a classic level. Below 8.0 the level sentence is empty and only the
            // missing-system-level note remains.
            p1.put("status", (classic && toManage
                            ? from + " is one of the three classic levels the Manage upgrade accepts ("
                              + String.join(", ", CLASSIC_SOURCES) + "). "
                            : !toManage ? ""
                            : "Not met: " + from + " is not one of the three classic levels the Manage upgrade accepts ("
                              + String.join(", ", CLASSIC_SOURCES) + "); apply the 7.6.1.3 fix pack first. "
                              + "The finding source-level-unsupported carries this as the first work package. ")
                            + "The system's own level is not in the package.")
                    .put("next", "Export MAXVARS (varname, varvalue) into the configuration "
                            + "directory; MAXUPG is then checked against the declared release here.")
                    .put("evidence", "none supplied: configuration/maxvars.json");
        }
        Path icLog = configurationDir == null ? null
                : firstExisting(configurationDir, "integrity-checker.log", "integritychecker.log",
                        "integrity-checker.txt", "integrity.log");
        ObjectNode p2 = pre.addObject().put("item", "Integrity Checker on the source database");
        if (icLog != null) {
            int[] counts = integrityCounts(icLog);
            p2.put("status", "Read from the supplied log: " + counts[0] + " error line(s) and "
                            + counts[1] + " warning line(s). "
                            + (counts[0] == 0 ? "Nothing in it stops the upgrade."
                                              : "Each error line has to be cleared before the upgrade runs."))
                    .put("next", counts[0] == 0 ? "Run it once more on the export used for cutover."
                                                : "Clear every error the log names, re-run, and supply the new log.")
                    .put("evidence", "imported: " + cite(icLog, root));
        } else {
            p2.put("status", "Run IBM's Integrity Checker on the source database before cutover; "
                            + "its log is not in the package.")
                    .put("next", "Supply the checker's log as configuration/integrity-checker.log; "
                            + "its error and warning lines are then counted here.")
                    .put("evidence", "none supplied: configuration/integrity-checker.log");
        }
        ObjectNode p3 = pre.addObject().put("item", "Customisation deployment");
        // The presence check runs only when at least one class was read from a JAR. Java source
        // without a JAR falls to the request for the JAR.
        if (!scan.jarClasses.isEmpty()) {
            long present = scan.sourceClasses.stream().filter(scan.jarClasses::contains).count();
            List<String> missing = scan.sourceClasses.stream()
                    .filter(c -> !scan.jarClasses.contains(c)).toList();
            p3.put("status", present + " of " + scan.sourceClasses.size()
                            + " class(es) in the supplied Java source are in the supplied JAR(s) ("
                            + scan.jarClasses.size() + " class file(s) read)"
                            + (missing.isEmpty() ? "."
                               : "; not in the JAR: "
                                 + String.join(", ", missing.subList(0, Math.min(6, missing.size()))) + '.'))
                    .put("next", missing.isEmpty()
                            ? "Deploy the same JAR to the target through the customisation archive; "
                              + "every cited class travels with it."
                            : "Build the JAR from the source supplied, or supply the source the JAR "
                              + "was built from; the two should agree.")
                    .put("evidence", "imported: " + (jarCite == null ? "java-jars" : jarCite));
        } else {
            p3.put("status", "Supply the deployed customisation JAR (or its lib directory) as "
                            + "java-jars; every class the findings cite is then checked for presence "
                            + "in what is deployed.")
                    .put("next", "Take businessobjects customisations from the deployed lib directory, "
                            + "not from a developer's build, so the check is against what runs.")
                    .put("evidence", "none supplied: java-jars");
        }
        pre.addObject().put("item", "Platform, database and licensing")
                .put("status", "Confirm the target's OpenShift, database and AppPoint prerequisites "
                        + "with the platform team. No table a Maximo export carries states them, so the package cannot.")
                .put("next", "Record the confirmation in the work package that carries cutover; "
                        + "nothing in this assessment moves with it.")
                .put("evidence", "not an export: no artefact establishes it");
        // The installed products read from the source, set beside the add-ons the comparison applies.
        ObjectNode p5 = pre.addObject().put("item", "Industry solutions at the target");
        if (!products.isEmpty()) {
            List<String> declared = det.applied();
            p5.put("status", "Installed products read from the source: " + String.join("; ", products) + ". "
                            + (declared.isEmpty() ? "No add-on is applied to the comparison."
                               : String.join(", ", declared) + " applied to both sides of the comparison."))
                    .put("next", declared.isEmpty()
                            ? "Declare the add-ons the products list under estate.solutions so their columns are folded into the comparison."
                            : "Install and license the " + to + " release of each add-on on the target "
                              + "before the data moves; the add-on's own columns are then what the comparison assumed.")
                    .put("evidence", "imported: " + cfg.versions().stream().filter(v -> v.kind().equals("product"))
                            .map(ConfigSurface.Version::source).findFirst().orElse("products.json"));
        } else {
            p5.put("status", det.applied().isEmpty() ? "No add-on applied to the comparison."
                            : String.join(", ", det.applied()) + " applied to both sides of the comparison; "
                              + "the source's installed products are not in the package.")
                    .put("next", "Read applications/maximo/properties/product/*.xml on the source "
                            + "server into configuration/products.json; the installed add-ons and "
                            + "their levels are then compared with what the manifest declares.")
                    .put("evidence", "none supplied: configuration/products.json");
        }
        // Appended after either branch so the scope signals always end the status. This relies on
        // "from" already holding scopeSignals.
        p5.put("status", p5.path("status").asText() + ' ' + f.path("scopeSignals").asText());
        return r;
    }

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

    /** Blank out comments, keeping string literals and the line structure, so a scan sees code and not prose. */
    public static List<String> withoutComments(List<String> raw, String ext) {
        // Joining and re-splitting lets block comments and strings that span lines be followed
        // across the line breaks.
        String text = String.join("\n", raw);
        StringBuilder b = new StringBuilder(text.length());
        boolean c = ext.equals("java") || ext.equals("js");
        boolean py = ext.equals("py");
        // XML-like files track no quotes, so a "<!--" inside an attribute value is still treated
        // as a comment.
        boolean xml = ext.equals("xml") || ext.equals("rptdesign");
        boolean props = ext.equals("properties");
        int i = 0;
        int n = text.length();
        char quote = 0;
        while (i < n) {
            char ch = text.charAt(i);
            if (quote != 0) {
                b.append(ch);
                // The escaped character is copied together with the backslash, so an escaped quote
                // such as \" or '\'' does not close the literal.
                if (ch == '\\' && i + 1 < n) {
                    b.append(text.charAt(i + 1));
                    i += 2;
                    continue;
                }
                // A quote other than a backtick ends at the end of its line, so an unterminated
                // string cannot swallow the rest of the file. A JS template literal may span
                // lines.
                if (ch == quote || (ch == '\n' && quote != '`')) {
                    quote = 0;
                }
                i++;
                continue;
            }
            if (xml && text.startsWith("<!--", i)) {
                int end = text.indexOf("-->", i + 4);
                // An unclosed comment blanks everything to the end of the text.
                end = end < 0 ? n : end + 3;
                for (int k = i; k < end; k++) {
                    b.append(text.charAt(k) == '\n' ? '\n' : ' ');
                }
                i = end;
                continue;
            }
            if (c && text.startsWith("/*", i)) {
                int end = text.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                for (int k = i; k < end; k++) {
                    b.append(text.charAt(k) == '\n' ? '\n' : ' ');
                }
                i = end;
                continue;
            }
            boolean lineStart = i == 0 || text.charAt(i - 1) == '\n';
            // A Python '#' starts a comment anywhere outside a string. A properties comment starts
            // only when '#' or '!' is the very first character of a line, so a '#' inside a value
            // is kept.
            if ((c && text.startsWith("//", i)) || (py && ch == '#')
                    || (props && lineStart && (ch == '#' || ch == '!'))) {
                while (i < n && text.charAt(i) != '\n') {
                    b.append(' ');
                    i++;
                }
                continue;
            }
            if ((c || py) && (ch == '"' || ch == '\'' || (ext.equals("js") && ch == '`'))) {
                quote = ch;
            }
            b.append(ch);
            i++;
        }
        // The -1 limit keeps trailing empty strings, so the result has exactly as many lines as
        // the input. Every blanked character becomes a space or stays a newline, so columns line
        // up too.
        return List.of(b.toString().split("\n", -1));
    }

    private static List<Finding> sourceLevelFindings(String from, String to, ConfigSurface.Read cfg,
                                                     Path manifest, Path root) {
        MaxVersion fromVersion;
        MaxVersion toVersion;
        try {
            fromVersion = MaxVersion.parse(from);
            toVersion = MaxVersion.parse(to);
        } catch (RuntimeException e) {
            return List.of();
        }
        MaxVersion suite = MaxVersion.parse("8.0");
        // Only a move that crosses 8.0 from below is checked. An unparseable --from or --to yields
        // no finding rather than an error.
        if (toVersion.compareTo(suite) < 0 || fromVersion.compareTo(suite) >= 0) {
            return List.of();
        }
        // This is an exact string match, so the source must be spelled as in CLASSIC_SOURCES.
        if (CLASSIC_SOURCES.contains(from)) {
            return List.of();
        }
        ConfigSurface.Version upg = cfg.versions().stream()
                .filter(v -> v.name().equals("MAXUPG")).findFirst().orElse(null);

        List<String> sites = new ArrayList<>();
        if (manifest != null && Files.exists(manifest)) {
            sites.add(cite(manifest, root) + " (estate.release)");
        }
        if (upg != null) {
            sites.add(upg.source());
        }
        // A finding always cites at least one site. With neither a manifest file nor a MAXUPG row,
        // it cites the command-line source.
        if (sites.isEmpty()) {
            sites.add("--from " + from);
        }
        return List.of(new Finding("BLOCKING", "source-level-unsupported", "MAXVARS", "MAXUPG",
                from + " is not a level the Manage upgrade accepts as a source. It takes "
                        + String.join(", ", CLASSIC_SOURCES)
                        + " and its own gate refuses any other MAXVARS.MAXUPG series"
                        + (upg != null ? " (this export reads " + upg.dbVersion() + ")" : "")
                        + ". Apply the 7.6.1.3 fix pack before the upgrade; the 7.6.1.2 "
                        + "and 7.6.1.3 script changes in this assessment are what that "
                        + "fix pack makes, so they are on the path either way.",
                Confidence.A1,
                "IBM's Manage upgrade image, run-db.sh: MAXUPG must be V7612 or V7613 "
                        + "before updatedb runs; IBM's upgrade checklist names "
                        + String.join(", ", CLASSIC_SOURCES),
                sites));
    }

    /**
     * MAXVARS.MAXUPG is the system's own declaration. When it disagrees with the release the
     * manifest says the system is at, a review finding says so.
     */
    private static List<Finding> sourceReleaseFindings(ConfigSurface.Read cfg, String from) {
        List<Finding> out = new ArrayList<>();
        String expect = "V" + from.replace(".", "");
        // Every MAXUPG row is checked, so several mismatching rows give several findings.
        for (ConfigSurface.Version v : cfg.versions()) {
            if (!v.name().equals("MAXUPG")) {
                continue;
            }
            if (v.dbVersion().toUpperCase(Locale.ROOT).startsWith(expect)) {
                continue;
            }
            out.add(new Finding("REVIEW", "source-release-mismatch", "MAXVARS", "MAXUPG",
                    "The manifest declares " + from + ", but MAXVARS.MAXUPG in the export is "
                            + v.dbVersion() + ", which is not the " + expect + " script series. "
                            + "Every difference in this assessment is measured from " + from
                            + "; if the system is really at another level, the differences are "
                            + "different.",
                    Confidence.B2, "your export, " + v.source(), List.of(v.source())));
        }
        return out;
    }

    /** The route and prerequisites section of the report, as markdown. */
    private static String routeMarkdown(ObjectNode route) {
        StringBuilder b = new StringBuilder("## Route and prerequisites\n\n");
        // path() yields a missing node for absent fields, so asText() writes an empty cell instead
        // of failing.
        JsonNode f = route.path("from");
        JsonNode t = route.path("to");
        b.append("| | |\n|---|---|\n");
        b.append("| Source | ").append(f.path("release").asText()).append(" — ")
                .append(f.path("dictionary").asText()).append("; IBM's own at this release: ")
                .append(f.path("stock").asText()).append(" |\n");
        b.append("| Target | ").append(t.path("release").asText()).append(" — ")
                .append(t.path("dictionary").asText());
        // The pack version and signature are shown only when packVersion is text.
        if (t.path("packVersion").isTextual()) {
            b.append(", metadata pack ").append(t.path("packVersion").asText())
                    .append(t.path("signed").asBoolean() ? ", signed" : ", unsigned");
        }
        b.append(" |\n");
        List<String> chain = new ArrayList<>();
        for (JsonNode c : route.path("evidenceChain")) {
            chain.add(c.path("release").asText()
                    + (c.path("dictionary").asBoolean() ? " (scripts and dictionary)" : " (scripts)"));
        }
        b.append("| Evidence between them | ").append(chain.isEmpty() ? "none carried"
                : String.join(" → ", chain)).append(" |\n\n");
        b.append("The prerequisites of the move, each with what the package established and "
                + "what to do next. A row whose evidence is imported was checked from what you "
                + "supplied; a row with none names the artefact that settles it.\n\n");
        b.append("| Prerequisite | Established | Next | Evidence |\n|---|---|---|---|\n");
        for (JsonNode p : route.path("preconditions")) {
            b.append("| ").append(p.path("item").asText()).append(" | ")
                    .append(p.path("status").asText()).append(" | ")
                    .append(p.path("next").asText()).append(" | ")
                    .append(p.path("evidence").asText()).append(" |\n");
        }
        return b.append("\n").toString();
    }

    /**
     * The surfaces this assessment reasoned over — the frame inside which the findings,
     * and any report computed in it, are true.
     */
    private static List<String> suppliedSurfaces(AssessManifest man, Path export, Scan s, int launchPoints) {
        List<String> out = new ArrayList<>();
        // A manifest decides the list on its own, and nothing found by the scan is added. Without
        // one, security, configuration, object structures and role-based apps are never listed.
        if (man != null) {
            if (man.dictionary() != null) {
                out.add("dictionary");
            }
            if (!man.code().isEmpty()) {
                out.add("code");
            }
            if (man.presentation() != null) {
                out.add("presentation");
            }
            if (man.objectStructures() != null) {
                out.add("object-structures");
            }
            if (man.launchPoints() != null) {
                out.add("launch-points");
            }
            if (man.security() != null) {
                out.add("security");
            }
            if (man.configuration() != null) {
                out.add("configuration");
            }
            if (man.roleBasedApps() != null) {
                out.add("role-based-apps");
            }
            if (!man.javaJars().isEmpty()) {
                out.add("java-jars");
            }
            return out;
        }
        // Without a manifest, infer the surfaces from what was found.
        if (export != null) {
            out.add("dictionary");
        }
        if (s.files > 0) {
            out.add("code");
        }
        if (!s.screens.isEmpty()) {
            out.add("presentation");
        }
        if (launchPoints > 0) {
            out.add("launch-points");
        }
        if (s.jarsScanned > 0) {
            out.add("java-jars");
        }
        return out;
    }

    /**
     * The code's own version — the Maven version of this package, else the package's
     * implementation version, else "dev".
     */
    static String engineVersion() {
        // The fallbacks are tried in order. A missing resource, a blank version or any failure
        // reading pom.properties falls through to the package's implementation version.
        try (InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("META-INF/maven/au.com.tellara.mxh/mxh-build/pom.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                String v = p.getProperty("version");
                if (v != null && !v.isBlank()) {
                    return v;
                }
            }
        } catch (Exception ignored) {
            // A jar that cannot report a version is not worth failing an assessment over.
        }
        Package pkg = Assess.class.getPackage();
        String v = pkg == null ? null : pkg.getImplementationVersion();
        return v == null || v.isBlank() ? "dev" : v;
    }

    private static String title(String g) {
        // Any grade other than BLOCKING or REVIEW, including an unknown one, is titled
        // environment-dependent.
        return switch (g) {
            case "BLOCKING" -> "Blocking";
            case "REVIEW" -> "Review required";
            default -> "Environment-dependent";
        };
    }

    private static String blurb(String g) {
        // As with title(), any grade other than BLOCKING or REVIEW gets the environment-dependent
        // text.
        return switch (g) {
            case "BLOCKING" -> "An incompatible dependency or unmet prerequisite supported by the "
                    + "cited evidence. Resolve it, or retire the affected function, before "
                    + "cutover. Runtime failure is not asserted unless observed.";
            case "REVIEW" -> "A real difference whose consequence depends on what the code does "
                    + "with it. Someone has to look at each one; most will be fine.";
            default -> "Differs between the two systems but is not a property of the release — "
                    + "installed industry solutions, or installation-configured values. "
                    + "Confirm against the target system itself, not against a release number.";
        };
    }

    static Upgraded upgraded(Path export, List<Path> codeDirs, List<Path> javaJars,
                             String from, String to, Path root) {
        Map<String, ObjectMeta> dict = export == null ? Map.of() : readDictionary(export, root);
        Map<String, ObjectMeta> target = readPack(to);
        // The target pack must exist. The source pack may be missing, which only zeroes the
        // placement counts.
        if (target.isEmpty()) {
            throw new HarnessException("no shipped dictionary for " + to
                    + " — versions available: " + String.join(", ", shippedVersions()));
        }
        // Attributes the target adds over the source, and how many of them the export already has.
        int[] placement = placement(dict, readPack(from), target);
        // Null when there is no export or no relationship extract beside it.
        Set<String> rels = export == null ? null : exportRelationships(export);

        RelationshipGraph graph = RelationshipGraph.of(export, to);
        Scan scan = scan(List.of(), codeDirs, root, graph);
        scanJars(scan, javaJars, root);
        Set<String> screenKeys = new TreeSet<>();
        Set<String> unfollowedFields = new TreeSet<>();
        List<PresentationSurface.Unresolved> unfollowed = new ArrayList<>();
        // Key on kind/object/attribute, not the message.
        for (Finding x : presentationFindings(to, dict, target, scan, root, graph,
                unfollowed, new ArrayList<>(), Set.of(), Set.of())) {
            // A null object or attribute becomes empty text, so the key always has three fields.
            screenKeys.add(x.kind() + "|" + (x.object() == null ? "" : x.object())
                    + "|" + (x.attribute() == null ? "" : x.attribute()));
            if (x.kind().equals("screen-owner-unresolved") && x.attribute() != null) {
                unfollowedFields.add(x.attribute().toUpperCase(Locale.ROOT));
            }
        }
        for (PresentationSurface.Unresolved u : unfollowed) {
            // Record both the full binding and its last dotted segment.
            String binding = u.binding() == null ? "" : u.binding().toUpperCase();
            if (binding.isBlank()) {
                continue;
            }
            unfollowedFields.add(binding);
            // Without a dot, lastIndexOf gives -1, so the segment is the whole binding again and
            // the set drops the duplicate. "A.B.C" adds "A.B.C" and "C".
            unfollowedFields.add(binding.substring(binding.lastIndexOf('.') + 1));
        }
        // Only the files the scan actually read.
        Set<String> covered = new TreeSet<>();
        for (Path p : scan.read) {
            covered.add(cite(p, root));
        }
        return new Upgraded(dict, target.size(), from, to, placement, rels, scan, covered,
                screenKeys, unfollowedFields, sortedInputs(export, scan));
    }

    /**
     * The method only counts objects that are present and complete in the export, the source pack
     * and the target pack. Index 0 counts target attributes the source pack does not know, and
     * index 1 counts how many of those the export already has. An object to which the target adds
     * 3 attributes, 2 of them in the export, gives {3, 2}.
     */
    private static int[] placement(Map<String, ObjectMeta> dict, Map<String, ObjectMeta> source,
                                   Map<String, ObjectMeta> target) {
        int added = 0;
        int present = 0;
        // No export, or no shipped pack for the source release, gives {0, 0}, which description()
        // reports as nothing added.
        if (dict.isEmpty() || source.isEmpty()) {
            return new int[]{added, present};
        }
        for (Map.Entry<String, ObjectMeta> e : dict.entrySet()) {
            ObjectMeta ds = source.get(e.getKey());
            ObjectMeta dt = target.get(e.getKey());
            if (ds == null || dt == null || !ds.complete() || !dt.complete() || !e.getValue().complete()) {
                continue;
            }
            for (String attr : dt.attributes().keySet()) {
                if (ds.knows(attr)) {
                    continue;
                }
                added++;
                if (e.getValue().knows(attr)) {
                    present++;
                }
            }
        }
        return new int[]{added, present};
    }

    private static Set<String> exportRelationships(Path export) {
        // An export laid out as CSV, with a maxobject.csv, keeps its relationships.json under
        // .mxh-dd. Otherwise the file is looked for directly in the export.
        Path dir = Files.isRegularFile(export.resolve("maxobject.csv"))
                ? export.resolve(".mxh-dd") : export;
        Path f = dir.resolve("relationships.json");
        // Null, not an empty set, so relationshipsSupplied() can tell a missing extract from one
        // with no rows.
        if (!Files.isRegularFile(f)) {
            return null;
        }
        try {
            Set<String> names = new TreeSet<>();
            JsonNode doc = Json.MAPPER.readTree(f.toFile());
            // Unsupported relationships are indexed too, so declaresRelationship() finds them as
            // well.
            for (String field : List.of("relationships", "unsupported")) {
                for (JsonNode n : doc.path(field)) {
                    // Entries without a name are skipped, and a missing parent becomes empty text.
                    String name = n.path("name").asText("");
                    if (name.isBlank()) {
                        continue;
                    }
                    names.add(relKey(n.path("parent").asText(""), name));
                    names.add(relKey("", name));   // also keyed without a parent
                }
            }
            return names;
        } catch (Exception e) {
            throw new HarnessException("read " + f, e);
        }
    }

    /**
     * The audited estate, as the closure report sees it: its dictionary, relationships,
     * scanned code and screens, and the inputs that were read.
     */
    static final class Upgraded implements Closure.Estate {
        private final Map<String, ObjectMeta> dict;
        private final int targetObjects;
        private final String from;
        private final String to;
        private final int[] placement;
        private final Set<String> relationships;
        private final Scan scan;
        private final Set<String> covered;
        private final Set<String> screenProblems;
        private final Set<String> unfollowedFields;
        private final List<Path> read;

        private Upgraded(Map<String, ObjectMeta> dict, int targetObjects, String from, String to,
                         int[] placement, Set<String> relationships, Scan scan, Set<String> covered,
                         Set<String> screenProblems, Set<String> unfollowedFields, List<Path> read) {
            this.dict = dict;
            this.targetObjects = targetObjects;
            this.from = from;
            this.to = to;
            this.placement = placement;
            this.relationships = relationships;
            this.scan = scan;
            this.covered = covered;
            this.screenProblems = screenProblems;
            this.unfollowedFields = unfollowedFields;
            this.read = read;
        }

        int addedAtTarget() {
            return placement[0];
        }

        int addedPresent() {
            return placement[1];
        }

        List<Path> read() {
            return read;
        }

        @Override
        public boolean dictionarySupplied() {
            return !dict.isEmpty();
        }

        @Override
        public boolean dictionaryWhole() {
            // This compares counts only. An export with at least as many objects as the shipped
            // target counts as whole, whichever objects they are.
            return dict.size() >= targetObjects;
        }

        @Override
        public String dictionaryScale() {
            return dict.size() + " object(s), against " + targetObjects + " in the shipped target dictionary";
        }

        @Override
        public String description() {
            List<String> parts = new ArrayList<>();
            if (dict.isEmpty()) {
                parts.add("no data-dictionary export");
            } else {
                String d = "a dictionary of " + dict.size() + " object(s)";
                if (!dictionaryWhole()) {
                    d += ", fewer than the " + targetObjects + " in the shipped " + to
                            + " dictionary — a scoped extract";
                }
                if (addedAtTarget() > 0) {
                    d += ", carrying " + addedPresent() + " of the " + addedAtTarget()
                            + " attribute(s) " + to + " adds over " + from;
                }
                d += relationships == null
                        ? ", with no maxrelationship extract beside it"
                        : ", with a maxrelationship extract beside it";
                parts.add(d);
            }
            parts.add(scan.files + " source file(s)");
            parts.add(scan.jarsScanned + " jar(s)");
            parts.add(scan.screens.size() + " screen(s)");
            return String.join(", ", parts);
        }

        @Override
        public boolean declaresObject(String object) {
            return dict.containsKey(object);
        }

        @Override
        public Closure.Estate.Attr attribute(String object, String attribute) {
            ObjectMeta meta = dict.get(object);
            // Null when the object or the attribute is not in the export dictionary.
            AttrMeta attr = meta == null ? null : meta.attr(attribute);
            return attr == null ? null : new Closure.Estate.Attr(String.valueOf(attr.type()),
                    attr.length(), attr.scale(), attr.required(), attr.persistent());
        }

        @Override
        public boolean relationshipsSupplied() {
            return relationships != null;
        }

        @Override
        public boolean declaresRelationship(String parent, String name) {
            // This is false both when the relationship is absent and when no extract was supplied.
            // Check relationshipsSupplied() to tell the two apart.
            return relationships != null && relationships.contains(relKey(parent, name));
        }

        @Override
        public boolean codeSupplied() {
            // Jars alone count as code.
            return scan.files > 0 || scan.jarsScanned > 0;
        }

        @Override
        public boolean screensSupplied() {
            return !scan.screens.isEmpty();
        }

        @Override
        public Set<String> coveredFiles() {
            return covered;
        }

        @Override
        public boolean namesType(String className) {
            return scan.references(className);
        }

        @Override
        public boolean namesAttribute(String object, String attribute) {
            return !scan.sites(object, attribute).isEmpty();
        }

        @Override
        public boolean namesObject(String object) {
            return scan.objects.contains(object) || !scan.sites(object, null).isEmpty();
        }

        @Override
        public boolean namesRelationship(String name) {
            // The name is upper-cased before lookup, so the match ignores case.
            return scan.relationships.contains(name.toUpperCase());
        }

        @Override
        public boolean namesConfig(String configKey) {
            // Text up to the first space is dropped, and the rest is split on '|' with blank parts
            // dropped, so "X a|b|" becomes [A, B]. A key with no parts is never looked up and
            // gives false.
            int space = configKey.indexOf(' ');
            String key = space < 0 ? configKey : configKey.substring(space + 1);
            List<String> parts = new ArrayList<>();
            for (String p : key.split("\\|", -1)) {
                if (!p.isBlank()) {
                    parts.add(p.toUpperCase());
                }
            }
            return !parts.isEmpty() && !scan.configSites(parts).isEmpty();
        }

        @Override
        public Set<String> screenProblems() {
            return screenProblems;
        }

        @Override
        public Set<String> screenPathsNotFollowed() {
            return unfollowedFields;
        }
    }
}
