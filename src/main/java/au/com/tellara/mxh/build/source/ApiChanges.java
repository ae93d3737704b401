package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.build.BuildKeys;
import au.com.tellara.mxh.build.BuildSession;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.Plugin;
import au.com.tellara.mxh.kernel.PluginContext;
import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Reports known version changes that the generated source actually touches — and only those.
 *
 * <p>Items come from a knowledge base of JSON files, with classpath resources as a fallback. An item
 * is reported only when:
 *
 * <ul>
 *   <li>one of its signals occurs in a scanned file (word-boundary, case-insensitive);
 *   <li>when the item names an {@code object}, that object also appears in the same file;
 *   <li>the signal is distinctive: generic words ({@code save}, {@code value}…) are never used as
 *       signals, even when they appear.
 * </ul>
 *
 * <p>Severity is {@code error} when the item applies to this version and is an api-change that removes
 * something, {@code warn} when it otherwise applies to this version, and {@code info} otherwise. Where
 * the knowledge base states no version, the report says so rather than asserting one.
 */
public final class ApiChanges implements Plugin {

  /**
   * This id is the plugin's identity towards the kernel, so renaming it changes how the plugin is
   * referred to.
   */
  @Override public String id() { return "source.api-changes"; }

  @Override
  public void apply(PluginContext pc, JsonNode c) {
    pc.register(BuildKeys.SOURCES, pc.rowId(), (Source) s -> {
      List<JsonNode> items = load(s, c);
      if (items.isEmpty()) return "no knowledge base";
      List<String> dirs = Json.stringList(c.path("dirs"));
      if (dirs.isEmpty()) return items.size() + " items, no dirs configured";

      // Keys are lower-cased to match the lower-cased source. An item with several signals is
      // listed under each, and items sharing a signal share one list. Insertion order fixes the
      // order of findings.
      Map<String, List<JsonNode>> bySignal = new LinkedHashMap<>();
      for (JsonNode it : items)
        for (String sig : Json.stringList(it.path("codeSignals")))
          if (distinctive(sig)) bySignal.computeIfAbsent(sig.toLowerCase(Locale.ROOT),
              k -> new ArrayList<>()).add(it);

      MaxVersion here = MaxVersion.parse(s.version());
      Map<String, Hit> hits = new LinkedHashMap<>();
      int files = 0;

      for (String d : dirs) {
        Path dir = s.resolve(d);
        if (!Files.isDirectory(dir)) continue;
        try (Stream<Path> fs = Files.walk(dir)) {
          // Extension filtering is case-sensitive, so "A.JAVA" is skipped.
          for (Path p : fs.filter(Files::isRegularFile).filter(ApiChanges::scannable).toList()) {
            files++;
            String src = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
            // Backslashes are normalised so cited paths read the same on every platform. Equal
            // relative paths under different dirs merge into one entry in a Hit's file set.
            String rel = dir.relativize(p).toString().replace('\\', '/');
            for (Map.Entry<String, List<JsonNode>> e : bySignal.entrySet()) {
              if (!word(src, e.getKey())) continue;
              for (JsonNode it : e.getValue()) {
                String obj = it.path("object").asText("");
                // Evidence must implicate the item, not merely pass through it.
                if (!obj.isBlank() && !word(src, obj.toLowerCase(Locale.ROOT))) continue;
                // Hits are keyed by item id, so the first signal to match is the one cited. Later
                // signals and files only add to the file set.
                hits.computeIfAbsent(it.path("id").asText(),
                    k -> new Hit(it, e.getKey())).files.add(rel);
              }
            }
          }
        }
      }

      // One finding per item, whatever the number of matching files.
      for (Hit h : hits.values()) report(s, here, h.item, h.signal, h.files);
      return items.size() + " known changes, " + files + " files scanned, "
          + hits.size() + " matched";
    });
  }

  /* -------------------------------------------------------------------------------------------- */

  private static final class Hit {
    final JsonNode item;
    final String signal;
    final Set<String> files = new LinkedHashSet<>();
    Hit(JsonNode item, String signal) { this.item = item; this.signal = signal; }
  }

  /** Signals generic enough that their presence implicates almost nothing. */
  private static final Set<String> TOO_COMMON = Set.of(
      "status", "changestatus", "save", "insert", "update", "delete", "add", "value", "setvalue",
      "getstring", "getvalue", "wonum", "siteid", "orgid", "description", "itemnum", "assetnum",
      "location", "personid", "return", "error", "mbo", "mboset", "mboremote", "mbosetremote",
      "istask", "worktype", "laborcode", "getmboset", "psdi", "maximo", "manage", "select", "count");

  /** Distinctive enough to be trusted on their own: not in TOO_COMMON and at least five characters. */
  static boolean distinctive(String sig) {
    // Worked cases: "save" is rejected as common, "MXServer" passes (three capitals, eight
    // characters), "abcdef" fails (no capitals, under twelve), and "a.b" fails the length rule
    // despite its dot.
    if (sig == null) return false;
    String t = sig.trim();
    if (TOO_COMMON.contains(t.toLowerCase(Locale.ROOT))) return false;
    // Length is checked before the dotted rule, so short qualified names are never distinctive.
    if (t.length() < 5) return false;
    // Dotted paths, qualified names and underscored constants are specific by construction.
    if (t.indexOf('.') >= 0 || t.indexOf('/') >= 0 || t.indexOf('_') >= 0) return true;
    // A bare identifier needs at least two capitals and six characters, or twelve characters.
    long caps = t.chars().filter(Character::isUpperCase).count();
    // Capitals are counted on the signal as written, so its case in the knowledge base matters
    // even though matching ignores case.
    if (caps >= 2 && t.length() >= 6) return true;
    return t.length() >= 12;
  }

  /** Word-boundary occurrence; callers lower-case both sides. No regex: the signals are literal identifiers. */
  static boolean word(String src, String needle) {
    // Searching from i + 1 lets a hit embedded in a longer word, such as "save" inside "saved", be
    // skipped while later occurrences are still tried. Underscore is not a letter or digit, so
    // "foo" matches inside "foo_bar".
    for (int i = src.indexOf(needle); i >= 0; i = src.indexOf(needle, i + 1)) {
      boolean left = i == 0 || !Character.isLetterOrDigit(src.charAt(i - 1));
      int end = i + needle.length();
      boolean right = end >= src.length() || !Character.isLetterOrDigit(src.charAt(end));
      if (left && right) return true;
    }
    return false;
  }

  private static void report(BuildSession s, MaxVersion here, JsonNode it, String signal,
                             Set<String> where) {
    List<String> applies = Json.stringList(it.path("appliesTo"));
    String introduced = it.path("introducedIn").asText(null);
    String kind = it.path("kind").asText("gotcha");

    boolean appliesHere = applies.isEmpty() || applies.contains(here.toString());
    // True when the item lists versions, none is this one, and at least one comes after it.
    boolean laterOnly = !applies.isEmpty() && !appliesHere
        && applies.stream().anyMatch(v -> here.before(v));

    // An api-change that removes something turns a warning at this version into an error.
    String effect = it.path("effect").asText("").toLowerCase(Locale.ROOT);
    boolean removed = "api-change".equals(kind)
        && (effect.contains("removed") || effect.contains("no longer exist")
            || effect.contains("does not exist"));

    // error only for removals that apply here; anything not applying here is info, even a removal.
    String severity = appliesHere ? (removed ? "error" : "warn") : "info";

    String when = introduced == null || introduced.isBlank() ? "" : " (from " + introduced + ")";
    String scope = appliesHere
        ? "applies to " + here
        : laterOnly ? "applies from " + String.join("/", applies) + ", not " + here
            : applies.isEmpty() ? "version not stated in the source"
                : "applies to " + String.join("/", applies);

    // Cite the file(s) that matched, listing at most three.
    String files = where.size() <= 3
        ? String.join(", ", where)
        : String.join(", ", new ArrayList<>(where).subList(0, 3)) + " +" + (where.size() - 3) + " more";

    StringBuilder msg = new StringBuilder();
    msg.append(files).append(" uses `").append(signal).append("`: ")
        .append(it.path("statement").asText()).append(when).append(" — ").append(scope);
    for (String url : Json.stringList(it.path("evidence"))) msg.append(" — ").append(url);
    if ("implied".equals(it.path("confidence").asText()))
      msg.append(" [interpretation, not a direct statement]");

    Map<String, String> meta = new LinkedHashMap<>();
    meta.put("item", it.path("id").asText());
    meta.put("signal", signal);
    meta.put("files", String.join(";", where));
    if (it.hasNonNull("object")) meta.put("object", it.path("object").asText());

    // With no kind given the finding type is "known-gotcha".
    s.finding("known-" + kind, severity, msg.toString(), meta);
  }

  /* -------------------------------------------------------------------------------------------- */

  private static List<JsonNode> load(BuildSession s, JsonNode c) throws IOException {
    List<JsonNode> out = new ArrayList<>();
    // Files first; classpath resources are only a fallback.
    for (String f : Json.stringList(c.path("files"))) {
      Path p = s.resolve(f);
      // Each file's top-level elements become items; paths that are not regular files are skipped
      // silently.
      if (Files.isRegularFile(p)) Json.MAPPER.readTree(Files.readAllBytes(p)).forEach(out::add);
    }
    // A single item from files means no resource is read at all.
    if (!out.isEmpty()) return out;
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    for (String r : Json.stringList(c.path("resources")))
      try (InputStream in = cl.getResourceAsStream(r)) {
        if (in != null) Json.MAPPER.readTree(in.readAllBytes()).forEach(out::add);
      }
    return out;
  }

  private static boolean scannable(Path p) {
    String n = p.getFileName().toString();
    return n.endsWith(".java") || n.endsWith(".py") || n.endsWith(".js") || n.endsWith(".xml")
        || n.endsWith(".yaml") || n.endsWith(".yml") || n.endsWith(".properties") || n.endsWith(".sql");
  }
}
