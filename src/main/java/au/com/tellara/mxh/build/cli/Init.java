/*
 * Scans a project tree for Java, script and presentation XML files that reference psdi or Mbo
 * APIs. It then writes a project bundle, four profile files and a README under an mxh directory,
 * optionally runs a first generate, and prints a summary of the findings. run drives the whole
 * flow: scan gathers directories, file counts and object names through head, sourceRoot and
 * harvest, and the yaml and readme builders turn that result into file text. rel renders every
 * printed or written path relative to the project root. The generate step swaps the user.dir
 * system property and puts it back in a finally block.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * "Point mxh at my project." Walk the tree, find the dirs that actually touch Maximo,
 * write a config that says so, run it, and tell the user what to do with the reports.
 */
public final class Init {

    private Init() {}

    /**
     * Directory lists come from TreeSets, so they are sorted and free of duplicates; the counts
     * are matching files per category; objects are sorted upper-case names.
     */
    public record Scan(List<Path> javaDirs, List<Path> scriptDirs, List<Path> presentationDirs,
                       int javaFiles, int scriptFiles, int presentationFiles, List<String> objects) {}

    /**
     * A file is skipped if any segment of its path below the root matches one of these names, so
     * nested dirs such as src/build/Foo.java are excluded too, not only top-level ones.
     */
    private static final Set<String> SKIP = Set.of("target", "build", "node_modules", ".git",
            ".idea", ".mxh", "out", "bin", "dist", "venv", ".venv");

    /**
     * Options map from the command line; always returns 0 on success, while bad input or write
     * failures throw HarnessException.
     */
    public static int run(Map<String, List<String>> o) {
        Path dir = Paths.get(Main.one(o, "dir", ".")).toAbsolutePath().normalize();
        String version = Main.one(o, "version", "9.2");
        boolean force = o.containsKey("force");
        // The default id comes from the directory name, e.g. "My Project_v2" becomes
        // "my-project-v2"; getFileName is null only for a filesystem root, which falls back to
        // "project".
        String id = Main.one(o, "id", sanitise(dir.getFileName() == null ? "project" : dir.getFileName().toString()));
        if (!Files.isDirectory(dir)) throw new HarnessException("not a directory: " + dir);

        Scan s = scan(dir);
        System.out.println("mxh init " + dir);
        System.out.println("  java sources touching psdi : " + s.javaFiles() + " file(s) in " + rel(dir, s.javaDirs()));
        System.out.println("  automation scripts         : " + s.scriptFiles() + " file(s) in " + rel(dir, s.scriptDirs()));
        System.out.println("  presentation XML           : " + s.presentationFiles() + " file(s) in " + rel(dir, s.presentationDirs()));
        System.out.println("  objects referenced         : " + (s.objects().isEmpty() ? "(none detected)" : String.join(", ", s.objects())));
        // An empty scan is not an error; the bundle is still written, with empty dirs lists.
        if (s.javaFiles() + s.scriptFiles() + s.presentationFiles() == 0) {
            System.out.println("  nothing Maximo-shaped found — writing a starter config anyway; add dirs to mxh/bundles/" + id + ".yaml");
        }

        Path mxhDir = dir.resolve("mxh");
        Path bundle = mxhDir.resolve("bundles").resolve(id + ".yaml");
        // Only the bundle blocks without --force; existing profiles are silently kept unless
        // forced, and the README is overwritten every time.
        if (Files.exists(bundle) && !force) {
            throw new HarnessException(rel(dir, bundle) + " already exists (use --force to overwrite)");
        }
        try {
            Files.createDirectories(bundle.getParent());
            Files.createDirectories(mxhDir.resolve("profiles"));
            Files.writeString(bundle, bundleYaml(id, dir, s));
            // All four profiles are written whatever --version was chosen, so the user can switch
            // profiles later without rerunning init.
            for (String v : List.of("9.0", "9.1", "9.2", "9.3")) {
                Path p = mxhDir.resolve("profiles").resolve("mas-" + v + ".yaml");
                if (!Files.exists(p) || force) Files.writeString(p, profileYaml(id, v));
            }
            Files.writeString(mxhDir.resolve("README.md"), readme(id, version));
        } catch (IOException e) {
            throw new HarnessException("init: " + e.getMessage(), e);
        }
        System.out.println();
        System.out.println("wrote " + rel(dir, bundle));
        System.out.println("      " + rel(dir, mxhDir.resolve("profiles")) + "/mas-9.{0,1,2,3}.yaml");

        if (!o.containsKey("no-generate")) {
            System.out.println();
            System.out.println("first run - mxh generate --profile mas-" + version + ":");
            Path out = dir.resolve(Main.one(o, "out", "build/mxh"));
            // The copy keeps the user's options but forces the search dir to the new mxh folder
            // and tolerates errors so a first run can report problems instead of failing.
            Map<String, List<String>> go = new LinkedHashMap<>(o);
            go.put("search-dir", List.of(mxhDir.toString()));
            go.put("allow-errors", List.of("true"));
            String cwd = System.getProperty("user.dir");
            try {
                // user.dir is pointed at the project for the duration of generate and restored in
                // finally even when generate throws.
                System.setProperty("user.dir", dir.toString());
                Main.generate("mas-" + version, go, dir, out);
                // With the defaults this reads build/mxh/9.2/reports/drift.md under the project.
                summarise(out.resolve(version).resolve("reports").resolve("drift.md"), dir);
            } catch (RuntimeException e) {
                // Any runtime failure in generate is reported and swallowed, so init still
                // succeeds once the config files are written.
                System.out.println("  (skipped: " + e.getMessage() + ") — run it yourself once the config is right");
            } finally {
                System.setProperty("user.dir", cwd);
            }
        }

        System.out.println();
        System.out.println("next:");
        System.out.println("  mxh generate --profile mas-" + version + " --search-dir mxh --out build/mxh");
        System.out.println("  # then read build/mxh/" + version + "/reports/drift.md");
        System.out.println("  # commit build/mxh so a PR shows how the test data changed, and add");
        System.out.println("  # 'mxh verify --out build/mxh --search-dir mxh' to CI.");
        return 0;
    }

    /**
     * Silent by design: a missing report or a read error prints nothing rather than failing init.
     */
    private static void summarise(Path report, Path root) {
        if (!Files.isRegularFile(report)) return;
        try {
            List<String> rows = Files.readAllLines(report).stream()
                    .filter(l -> l.startsWith("| warn |") || l.startsWith("| error |")).toList();
            System.out.println("  " + rows.size() + " finding(s) needing a human; first few:");
            for (String r : rows.subList(0, Math.min(5, rows.size()))) {
                // A row "| warn | x | msg |" splits to ["", " warn ", " x ", " msg "], printed as
                // "[warn] msg"; the length check skips rows with too few cells.
                String[] c = r.split("\\|");
                if (c.length > 3) System.out.println("    - [" + c[1].trim() + "] " + c[3].trim());
            }
            System.out.println("  full report: " + rel(root, report));
        } catch (IOException ignored) {}
    }

    /**
     * Depth is capped at 12 levels below root, so deeper files are never classified.
     */
    public static Scan scan(Path root) {
        Set<Path> javaDirs = new TreeSet<>();
        Set<Path> scriptDirs = new TreeSet<>();
        Set<Path> presDirs = new TreeSet<>();
        int[] counts = new int[3];
        Set<String> objects = new TreeSet<>();
        try (Stream<Path> walk = Files.walk(root, 12)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> {
                        for (Path seg : root.relativize(p)) if (SKIP.contains(seg.toString())) return false;
                        return true;
                    })
                    .forEach(p -> {
                        String name = p.getFileName().toString();
                        // A null head (too large or unreadable) drops the file from every
                        // category.
                        String head = head(p);
                        if (head == null) return;
                        // Categories are checked in order by extension plus a marker substring in
                        // the first 64 KiB, so each file counts at most once.
                        if (name.endsWith(".java") && (head.contains("psdi.") || head.contains("MboRemote") || head.contains("MboSetRemote"))) {
                            // Java files are grouped by source root, e.g.
                            // src/main/java/com/x/Foo.java contributes src/main/java, not its
                            // package directory.
                            javaDirs.add(sourceRoot(root, p, "java"));
                            counts[0]++;
                            harvest(head, objects);
                        } else if ((name.endsWith(".py") || name.endsWith(".js")) && (head.contains("getMboSet") || head.contains("mbo.") || head.contains("MXServer"))) {
                            // Scripts and presentation XML contribute their own parent directory.
                            scriptDirs.add(p.getParent());
                            counts[1]++;
                            harvest(head, objects);
                        } else if (name.endsWith(".xml") && head.contains("<presentation")) {
                            presDirs.add(p.getParent());
                            counts[2]++;
                            // Only the first mboname in the head is taken, e.g.
                            // mboname="workorder" adds WORKORDER.
                            int i = head.indexOf("mboname=\"");
                            if (i >= 0) objects.add(head.substring(i + 9, head.indexOf('"', i + 9)).toUpperCase(Locale.ROOT));
                        }
                    });
        } catch (IOException e) {
            throw new HarnessException("scan " + root + ": " + e.getMessage(), e);
        }
        return new Scan(new ArrayList<>(javaDirs), new ArrayList<>(scriptDirs), new ArrayList<>(presDirs),
                counts[0], counts[1], counts[2], new ArrayList<>(objects));
    }

    /** getMboSet("WORKORDER") and mxh:object=WO */
    private static void harvest(String text, Set<String> into) {
        // Explicit annotations are accepted only when already upper case, as the character class
        // has no lower-case letters.
        Matcher scope = Pattern.compile("mxh:object=([A-Z0-9_]+)").matcher(text);
        while (scope.find()) into.add(scope.group(1));
        int i = 0;
        // 11 is the length of getMboSet(" so i+11 is the first name character;
        // getMboSet("workorder") yields WORKORDER, and names must start with a letter and be 2 to
        // 30 characters long.
        while ((i = text.indexOf("getMboSet(\"", i)) >= 0) {
            int j = text.indexOf('"', i + 11);
            // An unterminated literal ends the search; otherwise scanning resumes at the closing
            // quote.
            if (j < 0) break;
            String o = text.substring(i + 11, j).toUpperCase(Locale.ROOT);
            if (o.matches("[A-Z][A-Z0-9_]{1,29}")) into.add(o);
            i = j;
        }
    }

    private static String head(Path p) {
        try {
            // Files over 4 MiB are skipped; smaller ones are read whole but only the first 64 KiB
            // is decoded, and a character cut at that boundary decodes as a replacement character.
            if (Files.size(p) > 4 * 1024 * 1024) return null;
            byte[] b = Files.readAllBytes(p);
            return new String(b, 0, Math.min(b.length, 64 * 1024), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** The nearest ancestor directory named marker (e.g. a `java` source root), else the file's own directory. */
    private static Path sourceRoot(Path root, Path file, String marker) {
        // The walk stops once it leaves root, so a marker directory above the project is never
        // chosen; root itself counts if it is named marker.
        for (Path p = file.getParent(); p != null && p.startsWith(root); p = p.getParent()) {
            if (p.getFileName() != null && p.getFileName().toString().equals(marker)) return p;
        }
        return file.getParent();
    }

    private static String bundleYaml(String id, Path root, Scan s) {
        StringBuilder b = new StringBuilder();
        b.append("# Project layer for ").append(id).append(" — written by `mxh init`.\n")
         .append("# Patches rows by id; nothing here shadows the pack bundles, it only overrides them.\n")
         .append("id: ").append(id).append("\n")
         .append("patches:\n");
        // Java and script dirs share one code-scan entry; an empty scan writes "dirs: []".
        b.append("  - {op: merge, id: source.code-scan, optional: true, config: {dirs: [")
         .append(yamlList(root, cat(s.javaDirs(), s.scriptDirs()))).append("]}}\n");
        b.append("  - {op: merge, id: source.presentation, optional: true, config: {dirs: [")
         .append(yamlList(root, s.presentationDirs())).append("]}}\n");
        b.append("\n  # Objects mxh saw your code touch. Trim or extend, then set counts that suit your tests.\n");
        b.append("  # - op: merge\n  #   id: gen.deterministic\n  #   config:\n  #     objects:\n");
        // Objects are written commented out, each with a starter count of 3, so nothing is
        // generated for them until the user uncomments the block.
        for (String o : s.objects()) {
            b.append("  #       ").append(o).append(": {count: 3, variants: [base]}\n");
        }
        b.append("\n  # Org-specific synonyms, e.g. an external system sending COMPLETE for COMP:\n")
         .append("  # - {op: merge, id: metadata.domains, config: {synonyms: {WOSTATUS: {COMPLETE: COMP}}}}\n");
        return b.toString();
    }

    /**
     * For id "shop" and v "9.2" this yields bundles: [mas-9.2, "?mxh-build", shop].
     */
    private static String profileYaml(String id, String v) {
        return "# Project profile: pack bundle + this project's layer. `?mxh-build` is optional so tests compose too.\n"
                + "id: mas-" + v + "\nversion: \"" + v + "\"\n"
                + "bundles: [mas-" + v + ", \"?mxh-build\", " + id + "]\n";
    }

    private static String readme(String id, String v) {
        return "# mxh configuration\n\n"
                + "`bundles/" + id + ".yaml` is this project's layer; `profiles/mas-9.x.yaml` picks which\n"
                + "pack bundle it sits on. Regenerate after changing either:\n\n"
                + "```\n"
                + "mxh generate --profile mas-" + v + " --search-dir mxh --out build/mxh\n"
                + "mxh verify   --search-dir mxh --out build/mxh\n"
                + "```\n\n"
                + "`mxh dump-config --profile mas-" + v + " --search-dir mxh` prints the composed configuration\n"
                + "with every row's origin, which is the fastest way to see what a patch did.\n";
    }

    private static List<Path> cat(List<Path> a, List<Path> b) {
        // Java dirs first, then script dirs; a directory present in both lists appears twice.
        List<Path> l = new ArrayList<>(a); l.addAll(b); return l;
    }

    private static String yamlList(Path root, List<Path> dirs) {
        List<String> out = new ArrayList<>();
        for (Path d : dirs) out.add(rel(root, d));
        return String.join(", ", out);
    }

    private static String rel(Path root, Path p) {
        // Paths outside root are printed absolute; backslashes become forward slashes so output
        // matches across platforms, and root itself renders as ".".
        Path r = p.startsWith(root) ? root.relativize(p) : p;
        String s = r.toString().replace('\\', '/');
        return s.isEmpty() ? "." : s;
    }

    private static String rel(Path root, List<Path> ps) {
        // Used only for console output; the bundle uses yamlList, which renders an empty list as
        // nothing.
        if (ps.isEmpty()) return "(none)";
        List<String> out = new ArrayList<>();
        for (Path p : ps) out.add(rel(root, p));
        return String.join(", ", out);
    }

    private static String sanitise(String s) {
        // Runs of any character outside a-z, 0-9 and hyphen collapse to one hyphen and a leading
        // or trailing hyphen is dropped, so "___" becomes empty and falls back to "project".
        String x = s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]+", "-").replaceAll("(^-|-$)", "");
        return x.isEmpty() ? "project" : x;
    }
}
