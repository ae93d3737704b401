package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.build.BuildKeys;
import au.com.tellara.mxh.kernel.ComputedConfig;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.Plugin;
import au.com.tellara.mxh.kernel.PluginContext;
import au.com.tellara.mxh.kernel.Row;
import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks a <b>Change Watch</b> feed snapshot against the target version. Every feed item that applies
 * to the target version is reported, together with whether this harness <b>models</b> it.
 *
 * <p>Coverage is declared, not inferred: rows and settings nodes list the items they cover in
 * {@code covers}. The feed has no item ids, so coverage names the <b>slug</b> from each item's
 * closing change-watch URL line, never its title.
 *
 * <p>Findings are {@code info} when covered and graded when not: an uncovered {@code SUPPORT},
 * {@code DEPRECATION}, {@code MIGRATION} or {@code SECURITY} item is a {@code warn}, anything else
 * {@code info}.
 */
public final class ChangeWatch implements Plugin {

  /** One parsed feed item. */
  public record Item(String category, String title, List<String> versions, String when,
                     String what, String slug) {}

  /**
   * Groups: 1 upper-case category, 2 title, 3 slash-separated versions, 4 the italic parenthesised
   * text kept as "when".
   */
  static final Pattern HEAD = Pattern.compile(
      "^- \\*\\*\\[([A-Z]+)] (.+?)\\*\\* \\(([^)]*)\\) _\\((.*?)\\)_\\s*$");
  private static final Pattern WHAT = Pattern.compile("^\\s+What changed: (.*)$");
  private static final Pattern URL = Pattern.compile(
      "^\\s+https://changewatch\\.example/change-watch/(\\S+)\\s*$");

  @Override public String id() { return "source.change-watch"; }

  /** Parse the snapshot. Items are delimited by their closing URL line. */
  public static List<Item> parse(String text) {
    List<Item> out = new ArrayList<>();
    String cat = null, title = null, vers = null, when = null, what = null;
    // A heading starts an item and clears "what"; only the closing URL line emits it. An item
    // whose URL line is missing is overwritten by the next heading.
    for (String line : text.split("\\R")) {
      Matcher h = HEAD.matcher(line), w = WHAT.matcher(line), u = URL.matcher(line);
      if (h.matches()) {
        cat = h.group(1); title = h.group(2); vers = h.group(3); when = h.group(4); what = null;
      } else if (w.matches()) {
        what = w.group(1);
      } else if (u.matches() && cat != null) {
        out.add(new Item(cat, title, Arrays.stream(vers.split("/")).map(String::trim).toList(),
            when, what, u.group(1)));
        // Clearing cat stops a second URL line from emitting the same item twice.
        cat = null;
      }
    }
    return out;
  }

  /**
   * Does the feed item describe the target version? An item version applies when it equals the target
   * or is a more specific version under it (e.g. {@code 7.6.1.2} for target {@code 7.6.1}). Item
   * versions that cannot be parsed never apply.
   */
  public static boolean applies(Item i, String version) {
    MaxVersion v = MaxVersion.parse(version);
    for (String iv : i.versions()) {
      try {
        MaxVersion x = MaxVersion.parse(iv);
        // exact, or a longer item version that starts with the target version
        if (x.equals(v) || (x.parts().length > v.parts().length && x.toString().startsWith(v + ".")))
          return true;
      } catch (Exception e) { /* not numeric: cannot be matched, treat as non-applicable */ }
    }
    return false;
  }

  /* -------------------------------------------------------------------------------------------- */

  /** slug -&gt; owner, gathered from every enabled row's {@code covers} and every settings node's {@code covers}. */
  public static Map<String, String> coverage(ComputedConfig cfg) {
    // When a slug is claimed twice the last put wins, and settings are walked after rows.
    Map<String, String> m = new TreeMap<>();
    for (Row r : cfg.rows()) {
      if (r.disabled) continue;
      Json.stringList(r.config.path("covers")).forEach(s -> m.put(s, "row " + r.id));
    }
    walk(cfg.settings(), "settings", m);
    return m;
  }

  private static void walk(JsonNode n, String path, Map<String, String> m) {
    // Recursion stops at non-objects, so covers inside arrays are not seen. Owners read like
    // "settings.a.b".
    if (!n.isObject()) return;
    Json.stringList(n.path("covers")).forEach(s -> m.put(s, path));
    n.fields().forEachRemaining(e -> walk(e.getValue(), path + "." + e.getKey(), m));
  }

  @Override
  public void apply(PluginContext pc, JsonNode c) {
    pc.register(BuildKeys.SOURCES, pc.rowId(), (Source) s -> {
      Path feed = s.resolve(c.path("feed")
          .asText("snapshots/vendor/change-watch/feed.md"));
      // A missing snapshot gives an info finding rather than a failure.
      if (!Files.exists(feed)) {
        s.finding("change-watch", "info", "no Change Watch snapshot at " + feed, null);
        return "no feed";
      }
      List<Item> items = parse(Files.readString(feed));
      Map<String, String> cov = coverage(s.ctx.config());

      int applicable = 0, covered = 0;
      for (Item i : items) {
        if (!applies(i, s.version())) continue;
        applicable++;
        String by = cov.get(i.slug());
        if (by != null) covered++;

        // Covered items are always info; the category test is case-sensitive, matching HEAD's
        // upper-case group.
        String level = by != null ? "info" : switch (i.category()) {
          case "SUPPORT", "DEPRECATION", "MIGRATION", "SECURITY" -> "warn";
          default -> "info";
        };
        String sev = level;
        String who = by != null ? "covered by " + by
            : "NOT modelled by this harness: test on a real " + s.version()
                + " or add a rule with covers: [" + i.slug() + "]";
        s.finding("change-watch", sev,
            "[" + i.category() + "] " + i.title() + " (" + i.when() + ") — " + who
                + " — https://changewatch.example/change-watch/" + i.slug(),
            Map.of("slug", i.slug(), "covered", String.valueOf(by != null)));
      }
      return items.size() + " feed items, " + applicable + " apply to " + s.version() + ", "
          + covered + " covered";
    });
  }
}
