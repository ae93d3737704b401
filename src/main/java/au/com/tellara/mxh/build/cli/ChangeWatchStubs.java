package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.source.ChangeWatch;
import au.com.tellara.mxh.kernel.Composer;
import au.com.tellara.mxh.kernel.ComputedConfig;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.model.MaxVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The {@code change-watch-stubs} verb.
 *
 *  <p>Turns the items of the Change Watch feed into candidate {@code rule.*} configs. It iterates the
 *  feed, drops the items that don't apply to the target release, skips the ones a bundle already
 *  {@linkplain ChangeWatch#coverage covers}, and emits a clearly-marked TODO stub per uncovered item
 *  for a maintainer to finish. The output is not mergeable as-is: {@code object} and
 *  {@code attribute} are left for the maintainer, and the stub says so. */
public final class ChangeWatchStubs {
    private ChangeWatchStubs() {}

    private static final String DEFAULT_FEED = "snapshots/examplecorp/change-watch/feed.md";
    private static final String DEFAULT_OUT = "build/change-watch-stubs";

    public static int run(Map<String, List<String>> opt, Path root) {
        String release = Main.required(opt, "profile");
        Path feedPath = root.resolve(Main.one(opt, "feed", DEFAULT_FEED));
        Path outDir = root.resolve(Main.one(opt, "out", DEFAULT_OUT));

        if (!Files.isRegularFile(feedPath)) {
            throw new HarnessException("change-watch-stubs: no feed at " + feedPath + " — refresh it with the Examplecorp MCP change_watch tool first");
        }
        // Compose before reading the feed: the composed config supplies both the version used to
        // filter items and the map of what bundles already cover.
        ComputedConfig composed = composer(opt).compose(release);
        // This version, not the raw profile name, is what items are tested against and what the
        // stub header names.
        String version = composed.version();

        List<ChangeWatch.Item> items;
        try {
            items = ChangeWatch.parse(Files.readString(feedPath));
        } catch (Exception e) {
            throw new HarnessException("change-watch-stubs: read " + feedPath, e);
        }
        // A stub is suppressed only when its item slug appears as a key here.
        Map<String, String> covered = ChangeWatch.coverage(composed); // keyed by item slug

        int written = 0;
        int skipped = 0;
        int alreadyCovered = 0;
        int notApplicable = 0;
        try {
            Files.createDirectories(outDir);
            for (ChangeWatch.Item item : items) {
                // Applicability is tested first, so an inapplicable item that is also covered
                // counts only as not applicable.
                if (!ChangeWatch.applies(item, version)) {
                    notApplicable++;
                    continue;
                }
                if (covered.containsKey(item.slug())) {
                    alreadyCovered++;
                    continue;
                }
                // The slug is also the file name, and the same slug forms the rule id and the
                // covers entry.
                Path out = outDir.resolve(item.slug() + ".yaml");
                // An existing file is never overwritten, so a stub a maintainer has started
                // editing survives a rerun.
                if (Files.exists(out)) {
                    System.out.println("skip (exists): " + out);
                    skipped++;
                    continue;
                }
                Files.writeString(out, stubYaml(item, version));
                System.out.println("wrote: " + out);
                written++;
            }
        } catch (Exception e) {
            throw new HarnessException("change-watch-stubs: write to " + outDir, e);
        }
        // The first count equals covered + written + skipped. For example, 10 items with 3 not
        // applicable prints "7 item(s) apply".
        System.out.printf("%d item(s) apply to %s, %d already covered, %d stub(s) written, %d skipped (already exist) -> %s%n",
                items.size() - notApplicable, version, alreadyCovered, written, skipped, outDir);
        return 0;
    }

    private static String stubYaml(ChangeWatch.Item item, String version) {
        String since = earliest(item.versions());
        StringBuilder s = new StringBuilder();
        s.append("# Change Watch stub — ").append(item.category()).append(" (").append(item.when()).append(")\n");
        // wrap splits on whitespace and rejoins with single spaces, so a newline in the title
        // cannot end the comment line.
        s.append("# ").append(wrap(item.title(), "# ")).append("\n");
        if (item.what() != null && !item.what().isBlank()) {
            s.append("#\n# What changed: ").append(wrap(item.what(), "#              ")).append("\n");
        }
        s.append("#\n");
        s.append("# Not modelled by this harness as of the ").append(version).append(" profile.\n");
        s.append("# Fill in object/attribute (and narrow `until` if this item does not hold indefinitely),\n");
        s.append("# then move this row into the appropriate mxh/bundles/*.yaml and delete this file.\n");
        s.append("- id: rule.").append(item.slug()).append("\n");
        s.append("  # plugin: rule.<kind>            # TODO: pick the rule.* plugin this behaviour needs\n");
        s.append("  config:\n");
        s.append("    since: \"").append(since).append("\"\n");
        s.append("    # until: \"...\"                 # TODO: only if the feed states an end version\n");
        // The summary is quoted and escaped because a title may contain a colon or quotes.
        s.append("    summary: ").append(yamlString(item.title())).append("\n");
        s.append("    # object: <OBJECT>              # TODO\n");
        s.append("    # attribute: <ATTRIBUTE>         # TODO\n");
        s.append("    evidence:\n");
        s.append("      - https://examplecorp.example/change-watch/").append(item.slug()).append("\n");
        s.append("    assumptions: []\n");
        s.append("    covers: [").append(item.slug()).append("]\n");
        return s.toString();
    }

    /** The earliest {@code since} version on the item in patch order ({@code 9.2.2} before
     *  {@code 9.2.10}). String comparison would get this wrong, so reuse {@link MaxVersion}. */
    private static String earliest(List<String> versions) {
        String min = null;
        MaxVersion minParsed = null;
        for (String v : versions) {
            try {
                MaxVersion p = MaxVersion.parse(v);
                // The strict less-than keeps the first of two equal versions.
                if (minParsed == null || p.compareTo(minParsed) < 0) {
                    minParsed = p;
                    min = v;
                }
            } catch (RuntimeException ignored) {
                // leave a non-parseable version out of the min calculation
            }
        }
        // If no version parses, the raw values are joined instead. For example, ["a", "b"] gives
        // "a/b".
        return min != null ? min : String.join("/", versions);
    }

    private static String yamlString(String s) {
        // Backslashes are escaped before quotes. Otherwise the backslash added for a quote would
        // be doubled again. For example, a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String wrap(String text, String indent) {
        // Keep comment lines readable: wrap at 96 characters, continuing each line with the indent.
        List<String> words = List.of(text.split("\\s+"));
        StringBuilder line = new StringBuilder();
        StringBuilder block = new StringBuilder();
        for (String w : words) {
            // The 96 limit counts only the text, not the indent or "# " prefix. A single word
            // longer than the limit is kept whole.
            if (line.length() + w.length() + 1 > 96) {
                block.append(line).append("\n").append(indent);
                line = new StringBuilder();
            }
            if (!line.isEmpty()) {
                line.append(' ');
            }
            line.append(w);
        }
        block.append(line);
        return block.toString();
    }

    /** Composer over the {@code --search-dir} folders, a local {@code mxh} folder, the patches under
     *  {@code MXH_HOME} and the {@code --set} overlays, so {@code coverage} sees the configured
     *  rule instances. */
    private static Composer composer(Map<String, List<String>> opt) {
        Composer c = new Composer();
        for (String d : opt.getOrDefault("search-dir", List.of())) {
            c.searchDir(Path.of(d));
        }
        // This resolves against the process working directory, not the root argument.
        Path local = Path.of("mxh");
        if (Files.isDirectory(local)) {
            c.searchDir(local);
        }
        String home = System.getenv("MXH_HOME");
        // An unset or blank MXH_HOME adds no patches. The patches.yaml path itself is not checked
        // here.
        if (home != null && !home.isBlank()) {
            c.homePatches(Path.of(home, "patches.yaml"));
        }
        for (String set : opt.getOrDefault("set", List.of())) {
            c.overlay(set);
        }
        return c;
    }
}
