/*
 * Dispatches the mxh command line: main turns the value returned by run into the process exit
 * status, and turns an escaping HarnessException into a one-line stderr message with status 2. run
 * answers version and help requests before any option parsing. It then splits argv into leading
 * positional operands and a --key value map built by parse, which one and required read back. Most
 * commands hand that map, and the working directory as root, to another class. generate, replay,
 * verify and dump-config build their configuration through composer, and serve layers its fake
 * server the same way.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.BuildPipeline;
import au.com.tellara.mxh.build.source.SolutionProfiles;
import au.com.tellara.mxh.kernel.HarnessException;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** CLI entry point: generate|generate-all|replay|verify and the other mxh commands. */
public final class Main {

    /**
     * Other exception types are not caught here, so they end the JVM through the default
     * uncaught-exception path rather than with status 2.
     */
    public static void main(String[] argv) {
        // Write stdout/stderr as UTF-8 straight to their native file descriptors,
        // independent of the console charset.
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, java.nio.charset.StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, java.nio.charset.StandardCharsets.UTF_8));
        try {
            // System.exit does not return, so the catch only runs for a HarnessException thrown
            // while run is working.
            System.exit(run(argv));
        } catch (HarnessException e) {
            System.err.println("mxh: " + e.getMessage());
            System.exit(2);
        }
    }

    /**
     * Returns the exit status: 0 for success, 1 for usage errors, unknown commands and failed
     * checks, and 2 for mcp; delegated commands return their own status, and errors raised inside
     * commands leave as HarnessException.
     */
    public static int run(String[] argv) {
        // An empty argv has no command to dispatch, so it only prints usage to stderr.
        if (argv.length == 0) { usage(); return 1; }
        String cmd = argv[0];
        // --version is answered before anything that touches a flag parser.
        if (cmd.equals("--version") || cmd.equals("-V")) {
            System.out.println(au.com.tellara.mxh.build.cli.Doctor.versionLine());
            return 0;
        }
        // --help anywhere yields help and must never parse as an argument.
        int helped = help(argv);
        // help returns -1 when nobody asked, so any non-negative value is already the exit status.
        if (helped >= 0) return helped;

        // Options begin at the first argv[i] starting with "--": skip zero or more positionals
        // (argv[j] for 1 <= j < i), bounded above by the array, not by a hard-coded limit.
        int i = 1;
        while (i < argv.length && !argv[i].startsWith("--")) i++;
        // parse rejects any non-flag word after the first flag; for example "mxh export-sql a b
        // --profile x" gives i=3, operands [a, b] and options {profile=[x]}.
        Map<String, List<String>> o = parse(Arrays.copyOfRange(argv, i, argv.length));
        // Paths resolve against the process working directory, so the default out, build/mxh, is
        // relative to where mxh is started.
        Path root = Paths.get("").toAbsolutePath();
        Path out = Paths.get(one(o, "out", "build/mxh"));
        switch (cmd) {
            case "generate" -> {
                String profile = required(o, "profile");
                return generate(profile, o, root, out) ? 0 : 1;
            }
            case "generate-all" -> {
                boolean ok = true;
                // The &= does not short-circuit, so every listed profile is still built after an
                // earlier one fails, and the result is 1 if any failed.
                for (String p : one(o, "profiles", "mas-9.0,mas-9.1,mas-9.2,mas-9.3").split(",")) {
                    ok &= generate(p.trim(), o, root, out);
                }
                return ok ? 0 : 1;
            }
            case "replay" -> {
                // Re-run the recorded event log into a temp dir and compare the result with the lock.
                String profile = required(o, "profile");
                var cfg = composer(o).compose(profile);
                // replay reads the log and lock from out/<version>, the directory named only by
                // the composed version.
                Path dir = out.resolve(cfg.version());
                Path tmp;
                try { tmp = Files.createTempDirectory("mxh-replay"); }
                catch (Exception e) { throw new HarnessException("tmp", e); }
                // The temporary directory is printed and is not removed here.
                var r = BuildPipeline.replay(cfg, dir.resolve("mxh.log.jsonl"), tmp,
                        dir.resolve("mxh.lock.json"));
                System.out.println("replayed " + r.artifacts() + " artefacts -> " + r.files().size()
                        + " files in " + tmp);
                r.mismatches().forEach(m -> System.out.println("  MISMATCH " + m));
                System.out.println(r.mismatches().isEmpty() ? "replay: identical to lock"
                        : "replay: " + r.mismatches().size() + " mismatch(es)");
                // Exit 1 means at least one mismatch against the lock; an identical replay returns
                // 0.
                return r.mismatches().isEmpty() ? 0 : 1;
            }
            case "verify" -> {
                int bad = 0;
                // verify counts problems, not profiles, so two problems in one profile add 2 to
                // bad; any non-zero total gives exit 1.
                for (String p : one(o, "profiles", "mas-9.0,mas-9.1,mas-9.2,mas-9.3").split(",")) {
                    var cfg = composer(o).compose(p.trim());
                    List<String> v = au.com.tellara.mxh.build.BuildPipeline.verify(out.resolve(cfg.version()));
                    System.out.println(p.trim() + ": " + (v.isEmpty() ? "ok" : String.join("; ", v)));
                    bad += v.size();
                }
                return bad == 0 ? 0 : 1;
            }
            case "version" -> { System.out.println(au.com.tellara.mxh.build.cli.Doctor.versionLine()); return 0; }
            case "doctor" -> { return au.com.tellara.mxh.build.cli.Doctor.run(o, System.out); }
            // export-sql, licence and pack are the only commands here that also receive the
            // positional operands.
            case "export-sql" -> { return au.com.tellara.mxh.build.cli.ExportSql.run(positional(argv), o, System.out); }
            case "assess" -> { return au.com.tellara.mxh.build.cli.Assess.run(o, root); }
            case "collect" -> { return au.com.tellara.mxh.build.cli.Collect.run(o, root); }
            case "publish-report" -> { return au.com.tellara.mxh.build.cli.PublishReport.run(o, root); }
            case "decision-report" -> { return au.com.tellara.mxh.build.report.DecisionReport.run(o, root); }
            case "integration" -> { return au.com.tellara.mxh.build.cli.Integration.run(o, root); }
            case "baselines" -> { return au.com.tellara.mxh.build.cli.Baselines.run(o, root); }
            case "ecosystem" -> { return au.com.tellara.mxh.build.cli.Ecosystem.run(o, root); }
            case "change-watch-stubs" -> { return au.com.tellara.mxh.build.cli.ChangeWatchStubs.run(o, root); }
            case "verify-psdi-shim" -> { return au.com.tellara.mxh.build.cli.PsdiShimVerify.run(o, root); }
            case "verify-closure" -> { return au.com.tellara.mxh.build.cli.VerifyClosure.run(o, root); }
            case "dump-config" -> {
                // print rather than println, so the YAML text is written unchanged with no extra
                // trailing newline.
                System.out.print(composer(o).compose(required(o, "profile")).toYaml());
                return 0;
            }
            case "compile-snapshots" -> {
                // Turn retrieved Tellara records (Markdown) into the bundled metadata baselines.
                String v = required(o, "version");
                // The output goes into a per-version subdirectory of dest, for example <dest>/9.1
                // for --version 9.1.
                Path dest = Paths.get(one(o, "dest",
                        "mxh-mbo/src/main/resources/mxh/metadata")).resolve(v);
                var files = au.com.tellara.mxh.build.source.SnapshotCompiler.compile(
                        Paths.get(one(o, "snapshots", "snapshots/tellara")), v);
                au.com.tellara.mxh.build.source.SnapshotCompiler.write(files, dest);
                // The object count leaves out the two catalogue files, index.json and
                // domains.json; domains.json is only reported as "+ domains".
                System.out.println("compiled " + files.keySet().stream()
                        .filter(k -> !k.equals("index.json") && !k.equals("domains.json")).count()
                        + " objects" + (files.containsKey("domains.json") ? " + domains" : "")
                        + " -> " + dest);
                return 0;
            }
            case "serve" -> {
                String profile = required(o, "profile");
                au.com.tellara.mxh.mbo.MaximoFake.Builder bb =
                        au.com.tellara.mxh.mbo.MaximoFake.builder(profile);
                // These steps follow the same order as composer: explicit search dirs, then a
                // local mxh dir, then MXH_HOME/patches.yaml, then --set values.
                for (String d : o.getOrDefault("search-dir", List.of())) bb.searchDir(Paths.get(d));
                if (Files.isDirectory(Paths.get("mxh"))) bb.searchDir(Paths.get("mxh"));
                // the install patch set (MXH_HOME/patches.yaml) applies to serve too
                String servHome = System.getenv("MXH_HOME");
                if (servHome != null && !servHome.isBlank())
                    bb.homePatches(Paths.get(servHome, "patches.yaml"));
                for (String s : o.getOrDefault("set", List.of())) bb.set(s);
                var mx = bb.build();
                int loaded = 0;
                for (String fdir : o.getOrDefault("fixtures", List.of()))
                    loaded += loadFixtureDir(mx, Paths.get(fdir), o.containsKey("variants"));
                var srv = au.com.tellara.mxh.rest.OslcServer.start(mx,
                        Integer.parseInt(one(o, "port", "0")));
                System.out.println("mxh serve " + profile + " (Maximo " + mx.version() + ") "
                        + loaded + " fixture file(s) listening " + srv.baseUrl());
                System.out.flush();
                // Blocks reading stdin until end of input; if reading fails, joining the current
                // thread waits until the thread is interrupted.
                try { while (System.in.read() != -1) { /* serve until stdin closes */ } }
                catch (Exception e) { /* no usable stdin: run until killed */
                    try { Thread.currentThread().join(); }
                    catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                }
                // The server is closed before the fake it serves.
                srv.close(); mx.close();
                return 0;
            }
            case "ui" -> { return au.com.tellara.mxh.build.cli.Ui.run(o, root); }
            case "record" -> { return au.com.tellara.mxh.build.cli.Record.run(o); }
            case "licence", "license" -> { return au.com.tellara.mxh.build.cli.LicenceCli.licence(positional(argv), o); }
            case "pack" -> { return au.com.tellara.mxh.build.cli.LicenceCli.pack(positional(argv), o); }
            case "mcp" -> {
                System.err.println("mxh: the MCP server is a separate artefact — run:  java -jar mxh-mcp/target/mxh-mcp.jar");
                System.err.println("     (or, from a release:  java -jar ~/.mxh/mxh-mcp.jar)");
                return 2;
            }
            case "init" -> { return au.com.tellara.mxh.build.cli.Init.run(o); }
            case "import-dd" -> {
                // Native DD import: build/harness data only.
                String v = required(o, "version");
                Path in = Paths.get(one(o, "dir", "inputs/dd/" + v));
                Path dest = Paths.get(one(o, "dest",
                        "src/test/resources/mxh/metadata-project")).resolve(v);
                Set<String> only = new LinkedHashSet<>();
                // With no --objects, splitting "" yields one blank entry, which is skipped, so
                // only stays empty.
                for (String x : one(o, "objects", "").split(","))
                    if (!x.isBlank()) only.add(x.trim());
                var r = au.com.tellara.mxh.build.source.DataDictionaryImporter.run(
                        in, v, dest, only);
                System.out.println("imported " + r.objects() + " objects / " + r.attributes()
                        + " attributes, " + r.relationships() + " relationships ("
                        + r.unsupportedRelationships() + " unsupported where clauses listed)"
                        + ", " + r.domains() + " domains -> " + dest);
                return 0;
            }
            case "refresh-tellara" -> {
                // `--objects X,Y` is a comma list; each object's slug is derived per object rather
                // than hardcoded to one kind of record.
                String v = required(o, "version");
                Path dir = Paths.get(one(o, "snapshots", "snapshots/tellara")).resolve(v);
                try (var mcp = au.com.tellara.mxh.build.mcp.TellaraMcpClient.fromEnv().initialize()) {
                    java.nio.file.Files.createDirectories(dir);
                    // --objects is required here, unlike in import-dd.
                    for (String obj : required(o, "objects").split(",")) {
                        // For example v=9.1 and obj=PO give base "maximo-9-1" and try
                        // "maximo-9-1-db-object-po", then "maximo-9-1-object-po".
                        String base = "maximo-" + v.replace('.', '-');
                        // db-object first (PO, WORKORDER), then front-end app (ASSET, LOCATIONS) —
                        // a miss on one falls through to the other rather than aborting the whole run.
                        String slug = null, text = null;
                        for (String cand : java.util.List.of(
                                base + "-db-object-" + obj.trim().toLowerCase(),
                                base + "-object-" + obj.trim().toLowerCase())) {
                            // Only a HarnessException counts as a miss; any other exception from
                            // getRecord ends the run through the outer catch.
                            try { text = mcp.getRecord(cand); slug = cand; break; }
                            catch (HarnessException miss) { /* not this kind */ }
                        }
                        // An object with no matching record is reported and skipped, so the
                        // remaining objects are still fetched.
                        if (text == null) { System.out.println("no record for " + obj + " at " + v); continue; }
                        // Each record is saved as <OBJ>.md in upper case, with slug and
                        // retrieval-date header lines above a "---" separator.
                        java.nio.file.Files.writeString(
                                dir.resolve(obj.trim().toUpperCase() + ".md"),
                                "slug: " + slug + "\nretrieved: " + java.time.LocalDate.now()
                                        + " via Tellara MCP get_record\n---\n" + text + "\n");
                        System.out.println("refreshed " + slug);
                    }
                } catch (HarnessException he) { throw he; }
                catch (Exception e) { throw new HarnessException("refresh failed: " + e.getMessage(), e); }
                // Fetched Markdown still has to be compiled into baselines by the separate
                // compile-snapshots command.
                System.out.println("now run: mxh compile-snapshots --version " + v);
                return 0;
            }
            default -> { System.err.println("mxh: unknown command " + cmd); usage(); return 1; }
        }
    }

    /** Loads the fixture files the dir's index.json catalogues (base sets only unless variants). */
    static int loadFixtureDir(au.com.tellara.mxh.mbo.MaximoFake mx, Path dir,
                               boolean includeVariants) {
        // Reads the fixture names from dir/index.json; any failure, including a missing index or a
        // failing load, is rethrown with the directory in the message.
        try {
            var idx = au.com.tellara.mxh.kernel.Json.MAPPER
                    .readTree(dir.resolve("index.json").toFile());
            int n = 0;
            // If index.json has no "fixtures" member, path returns a missing node that iterates
            // nothing, so the count is 0.
            for (var f : idx.path("fixtures")) {
                String name = f.asText();
                // A name with more than one dot counts as a variant: "wo.json" loads, while
                // "wo.late.json" is skipped unless includeVariants is set.
                if (!includeVariants && name.chars().filter(ch -> ch == '.').count() > 1) continue;
                mx.load(dir.resolve(name).toString());
                n++;
            }
            return n;
        } catch (Exception e) {
            throw new HarnessException("fixtures " + dir + ": " + e.getMessage(), e);
        }
    }

    /** Builds one profile; prints its outcome; returns whether it is error-free. */
    static boolean generate(String profile, Map<String, List<String>> o, Path root, Path out) {
        // The output directory comes from SolutionProfiles.dirName using the version and the
        // composed solution names.
        var cfg = composer(o).compose(profile);
        List<String> solutions = au.com.tellara.mxh.mbo.ComposedBaseline.compose(
                au.com.tellara.mxh.mbo.ComposedBaseline.resource(), solutions(o)).names();
        var r = BuildPipeline.generate(cfg, root,
                out.resolve(SolutionProfiles.dirName(cfg.version(), solutions)), solutions);
        // Only "finding" events with severity "error" are counted; findings of lower severity are
        // still printed but never fail the build.
        long errors = au.com.tellara.mxh.kernel.EventLog.read(r.out().resolve("mxh.log.jsonl"))
                .ofType("finding").filter(e -> e.payload().path("severity").asText().equals("error")).count();
        System.out.println(profile + ": " + r.artifacts() + " artefacts, "
                + r.files().size() + " files -> " + r.out()
                + (errors > 0 ? "  (" + errors + " error finding(s) — see reports/drift.md)" : ""));
        // A drift error counts as a failure unless `--allow-errors` is given; the artefact
        // is built either way so the drift report can be reviewed.
        return errors == 0 || o.containsKey("allow-errors");
    }

    /** --solutions may repeat and take a comma list. */
    static List<String> solutions(Map<String, List<String>> o) {
        // For example, "--solutions A,b --solutions c," gives [a, b, c]; blank pieces are dropped
        // and names are trimmed and lower-cased.
        List<String> out = new ArrayList<>();
        for (String x : o.getOrDefault("solutions", List.of()))
            for (String p : x.split(",")) if (!p.isBlank()) out.add(p.trim().toLowerCase());
        return out;
    }

    private static au.com.tellara.mxh.kernel.Composer composer(Map<String, List<String>> o) {
        // Sources are added in a fixed order: --search-dir values, then a local mxh dir if one
        // exists, then the MXH_HOME patch file, then each --set as an overlay.
        var c = new au.com.tellara.mxh.kernel.Composer();
        for (String d : o.getOrDefault("search-dir", List.of())) c.searchDir(Paths.get(d));
        // a local mxh dir and the MXH_HOME patch set join the composition
        Path local = Paths.get("mxh");
        if (java.nio.file.Files.isDirectory(local)) c.searchDir(local);
        String home = System.getenv("MXH_HOME");
        if (home != null && !home.isBlank()) c.homePatches(Paths.get(home, "patches.yaml"));
        for (String s : o.getOrDefault("set", List.of())) c.overlay(s);
        return c;
    }

    /** argv fragment between the command and the first option — the positional operands. */
    static List<String> positional(String[] argv) {
        // Stops at the first word starting with "--", using the same rule as the option-start loop
        // in run.
        List<String> out = new ArrayList<>();
        for (int i = 1; i < argv.length; i++) {
            if (argv[i].startsWith("--")) break;
            out.add(argv[i]);
        }
        return out;
    }

    /**
     * For example, "--set a=1 --set b=2 --dry --port 80" gives {set=[a=1, b=2], dry=[true],
     * port=[80]}. A value beginning with a single "-" is still taken as a value, and a bare "--"
     * gives the empty key.
     */
    static Map<String, List<String>> parse(String[] a) {
        Map<String, List<String>> m = new LinkedHashMap<>();
        for (int i = 0; i < a.length; i++) {
            if (!a[i].startsWith("--")) throw new HarnessException("unexpected argument " + a[i]);
            String k = a[i].substring(2);
            // A flag is followed by a value argument unless that argument is itself another
            // flag (defined as an argument that begins with the literal two characters "--"),
            // in which case the flag receives the dedicated value "true".
            String v = i + 1 < a.length ? a[i + 1] : "true";
            // The index only skips past the next word when it was used as the value; a flag at the
            // end of argv gets "true" without advancing.
            if (i + 1 < a.length && a[i + 1].startsWith("--")) v = "true";
            else i++;
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }

    static String one(Map<String, List<String>> o, String k, String d) {
        List<String> l = o.get(k);
        // When a flag repeats, the last value wins; for example, "--out a --out b" gives b.
        return l == null ? d : l.get(l.size() - 1);
    }

    /**
     * The null default is what shows the flag is absent, so a flag given as a bare word still
     * passes with "true".
     */
    static String required(Map<String, List<String>> o, String k) {
        String v = one(o, k, null);
        if (v == null) throw new HarnessException("--" + k + " is required");
        return v;
    }

    /** Answers help requests. Returns the exit code, or -1 when not asked. */
    private static int help(String[] argv) {
        String cmd = argv[0];
        boolean asked = cmd.equals("help") || cmd.equals("--help") || cmd.equals("-h");
        // A --help or -h anywhere in argv counts, even in the position of a flag value.
        if (!asked) for (String a : argv) if (a.equals("--help") || a.equals("-h")) { asked = true; break; }
        if (!asked) return -1;
        // The command the asker named, if they named one: `mxh help X` or `mxh X --help`.
        String about = null;
        if (cmd.equals("help")) {
            // "mxh help -x" names no command and falls through to the top-level help.
            if (argv.length > 1 && !argv[1].startsWith("-")) about = argv[1];
        } else if (!cmd.startsWith("-")) about = cmd;
        if (about == null) { Help.top(System.out); return 0; }
        // An unknown command name gets exit 1, with usage on stderr.
        if (Help.command(about, System.out)) return 0;
        System.err.println("mxh: no help for " + about);
        usage();
        return 1;
    }

    /**
     * Usage goes to stderr, so stdout stays free of anything but command output.
     */
    private static void usage() {
        System.err.println(Help.usageLine());
        System.err.println("try: mxh help");
    }
}
