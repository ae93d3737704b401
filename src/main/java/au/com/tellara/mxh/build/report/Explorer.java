/*
 * Turns a parsed assessment report, and optionally a readiness document and a source directory,
 * into one HTML string. The html method copies header fields, compacts each finding into an object
 * with one-letter keys, tallies counts per rule group, builds the sieve stages and the action
 * list, then writes all of it as JSON into the data script of PAGE. The pipeline method picks each
 * finding's group from its rule id. The excerpts method quotes cited source lines, using a file
 * cache and an excerpt budget that html creates once and passes to every finding in turn. The
 * page's own script reads the embedded JSON and renders every tab in the browser.
 */
package au.com.tellara.mxh.build.report;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a self-contained HTML page for exploring an assessment report: the sieve from objects to
 * blocking findings, the route release by release, the checks that raised findings, the actions,
 * every finding with its evidence, and what the assessment did not cover.
 */
public final class Explorer {

  /**
   * One mapper shared by all calls; here it only creates empty object and array nodes and never
   * parses.
   */
  private static final ObjectMapper M = new ObjectMapper();

  private Explorer() {}

  /**
   * The pipeline a rule belongs to, by its id.
   *
   * <p>Exported so that code outside Explorer can apply the same grouping without duplicating the
   * mapping.
   */
  public static String pipelineOf(String kind) {
    // Delegates to pipeline, so both entry points give the same group for the same id.
    return pipeline(kind);
  }

  /**
   * The tests run in order and the first match wins, so their order decides the group. For
   * example, "config-class-x" becomes "Java & IBM API" before the "config-" prefix test is
   * reached, and "config-x-changed" becomes "Configuration" before the "-changed" suffix test. A
   * missing kind arrives from html as "" and falls through to "Other".
   */
  static String pipeline(String kind) {
    if (kind.equals("code-pattern")) return "Code patterns";
    // "screen-role-based" is tested here, ahead of the "screen-" prefix below; otherwise it would
    // be grouped under "Screens".
    if (kind.startsWith("maf-") || kind.equals("screen-role-based")) return "Mobile & role-based apps";
    if (kind.startsWith("screen-")) return "Screens";
    if (kind.startsWith("launchpoint-") || kind.startsWith("script-")) return "Scripts & launch points";
    if (kind.equals("class-removed") || kind.equals("method-removed")
        || kind.equals("target-class-reference") || kind.equals("class-differs")
        || kind.startsWith("config-class-")) return "Java & IBM API";
    if (kind.startsWith("restriction-") || kind.startsWith("grant-") || kind.startsWith("security-")) return "Security";
    // "intobject" may appear anywhere in the id, not only at its start.
    if (kind.startsWith("os-") || kind.contains("intobject") || kind.startsWith("objectstructure-")
        || kind.startsWith("integration-")) return "Integration";
    if (kind.startsWith("config-") || kind.startsWith("crontask-") || kind.startsWith("property-")
        || kind.startsWith("domain-") || kind.startsWith("report-") || kind.startsWith("escalation-")
        || kind.startsWith("workflow-")) return "Configuration";
    if (kind.equals("behaviour-change")) return "Documented behaviours";
    if (kind.startsWith("solution-") || kind.equals("product-scope")
        || kind.equals("local-vendor-collision")) return "Add-ons & products";
    if (kind.startsWith("source-")) return "Source level";
    // Any id ending in "-changed" that no earlier prefix claimed lands here.
    if (kind.endsWith("-changed") || kind.startsWith("attribute-") || kind.startsWith("object-")
        || kind.startsWith("relationship-") || kind.startsWith("local-extension")
        || kind.equals("target-presence-review")) return "Dictionary";
    return "Other";
  }

  public static String html(JsonNode report) {
    // Without readiness there are no actions, so the page hides its Actions tab. Without a source
    // root no finding gets excerpts.
    return html(report, null, null);
  }

  /**
   * @param readiness the findings synthesised into the work they require. Optional; without it the
   *        page hides its Actions tab.
   * @param sourceRoot when given, findings that something supplied reaches quote the lines they
   *        point at, read from this directory.
   */
  public static String html(JsonNode report, JsonNode readiness, Path sourceRoot) {
    // The single object embedded in the page; its keys are the D.* names the page script reads.
    ObjectNode d = M.createObjectNode();
    d.put("from", report.path("from").asText());
    d.put("to", report.path("to").asText());
    d.put("customer", report.path("customer").asText(""));
    d.put("runId", report.path("runId").asText(""));
    d.put("assessedAt", report.path("assessedAt").asText(""));
    d.put("disclosure", report.path("disclosure").asText(""));
    d.put("engine", report.path("engine").path("version").asText(""));
    // The engine's pack version, falling back to the route target's pack version.
    d.put("pack", report.path("engine").path("packVersion")
        .asText(report.path("route").path("to").path("packVersion").asText("")));
    // The page reads route.evidenceChain from this, drawing one hop per entry from its release,
    // evidence and dictionary fields.
    d.set("route", report.path("route"));
    // Only the count of unresolved screen bindings reaches the page, not the list itself.
    d.set("coverage", stripUnresolved(report.path("coverage")));
    // size() of the missing node is 0, so a report with no unresolved list shows "Every screen
    // binding was followed to an object."
    d.put("presentationUnresolved", report.path("coverage").path("presentationUnresolved").size());
    d.put("filesScanned", report.path("filesScanned").asInt());
    d.set("supplied", report.path("supplied"));
    d.set("notSupplied", report.path("notSupplied"));
    d.set("notAssessed", report.path("notAssessed"));

    // The one-letter keys set below are read by the page script as f.g, f.k and so on; renaming
    // one means changing the script too.
    ArrayNode fs = d.putArray("findings");
    // Keyed by normalised file path and shared by every finding in this call, so each cited file
    // is read at most once.
    Map<Path, List<String>> cache = new HashMap<>();
    // A one-element array lets excerpts decrement the count in place. At most 6000 excerpts are
    // produced for the whole report; once it reaches 0, later findings get none.
    int[] budget = {6000};
    // Each int[4] holds findings, blocking, reached and environment counts, at indices 0 to 3.
    Map<String, int[]> pipes = new LinkedHashMap<>();
    // These two totals feed the last two sieve stages.
    int blocking = 0;
    int reached = 0;
    for (JsonNode f : report.path("findings")) {
      String kind = f.path("kind").asText();
      String pipe = pipeline(kind);
      String grade = f.path("grade").asText();
      String reach = f.path("reach").asText();
      ObjectNode o = fs.addObject();
      o.put("g", grade);
      o.put("k", kind);
      o.put("p", pipe);
      o.put("c", f.path("confidence").asText());
      o.put("r", reach);
      o.put("o", f.path("object").asText());
      o.put("a", f.path("attribute").asText(""));
      o.put("m", f.path("message").asText());
      o.put("e", f.path("evidence").asText());
      o.put("w", f.path("owner").asText());
      o.put("x", f.path("requiredAction").asText());
      o.put("t", f.path("closureTest").asText());
      // The full site list goes on the finding as given; the page lists every entry under "Where
      // it appears".
      o.set("s", f.path("sites"));
      // The proposed disposition, or "" when the report has none; the page omits empty detail
      // rows.
      o.put("d", f.path("disposition").path("proposed").asText(""));
      // Quote the cited source lines, while the shared excerpt budget lasts.
      if (sourceRoot != null && !reach.equals("inventory") && budget[0] > 0) {
        ArrayNode ex = excerpts(f.path("sites"), sourceRoot, cache, budget);
        if (!ex.isEmpty()) {
          o.set("z", ex);
          // The total number of sites, so the page can say how many were left unquoted.
          o.put("zn", f.path("sites").size());
        }
      }

      // The first finding of a group creates its counter array; later findings in that group reuse
      // it.
      int[] c = pipes.computeIfAbsent(pipe, key -> new int[4]);
      c[0]++;
      if (grade.equals("BLOCKING")) { c[1]++; blocking++; }
      // Anything not left to the inventory is cited or referenced by what was supplied.
      if (!reach.equals("inventory")) { c[2]++; reached++; }
      // ENVIRONMENT findings are counted separately from blocking, so one finding adds to at most
      // one of those two counts.
      if (grade.equals("ENVIRONMENT")) c[3]++;
    }

    ArrayNode ps = d.putArray("pipelines");
    // Groups with more blocking findings come first, and ties fall back to more findings overall.
    // For example, a group with 10 findings and 2 blocking is listed before one with 50 findings
    // and 0 blocking. The stream sort is stable, so full ties keep first-seen order.
    pipes.entrySet().stream()
        .sorted((a, b) -> b.getValue()[1] != a.getValue()[1]
            ? b.getValue()[1] - a.getValue()[1]
            : b.getValue()[0] - a.getValue()[0])
        .forEach(e -> {
          ObjectNode p = ps.addObject();
          p.put("name", e.getKey());
          p.put("findings", e.getValue()[0]);
          p.put("blocking", e.getValue()[1]);
          p.put("reached", e.getValue()[2]);
          p.put("environment", e.getValue()[3]);
        });

    JsonNode cov = report.path("coverage");
    ArrayNode sieve = d.putArray("sieve");
    // Six stages in two groups. The page scales each bar against the first stage of its group,
    // draws the last stage in the blocking colour and highlights the one before it.
    stage(sieve, "objects", "Objects in your export", cov.path("objectsInventoried").asInt(),
        "the dictionary you supplied");
    stage(sieve, "objects", "Compared with " + report.path("to").asText(), cov.path("objectsCompared").asInt(),
        "objects the target also defines, or that it removes");
    stage(sieve, "objects", "Changed at " + report.path("to").asText(), cov.path("objectsChanged").asInt(),
        "objects with at least one finding");
    // Counts every finding in the report, including inventory ones.
    stage(sieve, "findings", "Findings", report.path("findings").size(), "every difference, graded");
    stage(sieve, "findings", "Cited or referenced by what you supplied", reached,
        "findings your supplied surfaces name or work on");
    stage(sieve, "findings", "Blocking", blocking,
        "won't compile, won't load, or throws on first use");

    // The array is always written, so the page sees an empty list rather than a missing key; an
    // empty list hides the Actions tab.
    ArrayNode acts = d.putArray("actions");
    if (readiness != null) {
      for (JsonNode x : readiness.path("actions")) {
        ObjectNode o = acts.addObject();
        // The page reads these fields as text, with "" for any that are absent.
        for (String k : List.of("id", "bucket", "title", "found", "why", "do", "doneWhen", "owner", "when")) {
          o.put(k, x.path(k).asText(""));
        }
        // Evidence and sources are copied as nodes; the page shows up to 40 evidence entries,
        // turning any that are not strings into JSON text.
        o.set("evidence", x.path("evidence"));
        o.set("sources", x.path("sources"));
      }
    }

    String json = d.toString().replace("<", "\\u003c");
    return PAGE.replace("/*DATA*/", json);
  }

  /**
   * Up to three excerpts of the cited sites, each spending one unit of the shared budget. The full
   * site list stays on the finding.
   */
  private static ArrayNode excerpts(JsonNode sites, Path root, Map<Path, List<String>> cache, int[] budget) {
    // A site yields nothing when it has no trailing ":number", escapes the root, is not a regular
    // file or cites a line outside the file. The loop then moves on to the next site.
    ArrayNode out = M.createArrayNode();
    Path base = root.toAbsolutePath().normalize();
    for (JsonNode s : sites) {
      // Stops at three excerpts for this finding, or when the shared budget runs out partway
      // through.
      if (out.size() >= 3 || budget[0] <= 0) break;
      Matcher m = Pattern.compile("^(.+?):(\\d+)$").matcher(s.asText());
      if (!m.find()) continue;
      Path cited = Paths.get(m.group(1));
      // normalize() removes "." and ".." segments, so "../x.java:3" resolves to a path outside the
      // root and the check below rejects it.
      Path f = (cited.isAbsolute() ? cited : base.resolve(cited)).normalize();
      // A site must stay under the root, whether it is given relative to it or absolute.
      if (!f.startsWith(base)) continue;
      if (!Files.isRegularFile(f)) continue;
      // UTF-8 is tried first and ISO-8859-1 second; ISO-8859-1 maps every byte to a character. If
      // both reads fail, an empty list is cached, so the file is not read again and every line
      // check on it fails.
      List<String> lines = cache.computeIfAbsent(f, x -> {
        try { return Files.readAllLines(x, StandardCharsets.UTF_8); } catch (Exception e) { /* not UTF-8 */ }
        try { return Files.readAllLines(x, StandardCharsets.ISO_8859_1); } catch (Exception e) { /* unreadable */ }
        return List.of();
      });
      int line = Integer.parseInt(m.group(2));
      // Line numbers are 1-based; a line past the end of the file, for instance because the file
      // changed after the assessment, is skipped.
      if (line < 1 || line > lines.size()) continue;
      // Two lines either side of the cited line.
      int from = Math.max(1, line - 2);
      int to = Math.min(lines.size(), line + 2);
      ObjectNode o = out.addObject();
      o.put("site", s.asText());
      // The page numbers each shown line from "from" and highlights the one equal to "at".
      o.put("from", from);
      o.put("at", line);
      // Strip the indentation common to every non-blank line shown, so nesting is kept. Lines
      // longer than 1200 characters are cut.
      int indent = Integer.MAX_VALUE;
      for (int i = from; i <= to; i++) {
        String t = lines.get(i - 1);
        if (t.isBlank()) continue;
        int k = 0;
        while (k < t.length() && Character.isWhitespace(t.charAt(k))) k++;
        indent = Math.min(indent, k);
      }
      // When every shown line is blank, nothing is stripped.
      if (indent == Integer.MAX_VALUE) indent = 0;
      ArrayNode l = o.putArray("lines");
      for (int i = from; i <= to; i++) {
        String t = lines.get(i - 1);
        // Only a line shorter than the indent is stripped whole; since such lines are blank, they
        // become "".
        t = t.length() >= indent ? t.substring(indent) : t.strip();
        l.add(t.length() > 1200 ? t.substring(0, 1200) + "…" : t);
      }
      // The budget is spent per excerpt, not per finding, so one finding can use up to three
      // units.
      budget[0]--;
    }
    return out;
  }

  private static JsonNode stripUnresolved(JsonNode cov) {
    // A deep copy, so removing the key leaves the caller's report unchanged. A missing or
    // non-object coverage becomes an empty object.
    ObjectNode c = cov.isObject() ? (ObjectNode) cov.deepCopy() : M.createObjectNode();
    c.remove("presentationUnresolved");
    return c;
  }

  private static void stage(ArrayNode s, String group, String label, int n, String note) {
    // Appends one stage; the page shows a group heading whenever a stage's group differs from the
    // one before it.
    ObjectNode o = s.addObject();
    o.put("group", group);
    o.put("label", label);
    o.put("n", n);
    o.put("note", note);
  }

  /**
   * The page template. Its script parses the embedded data, fills the Sieve, Detection, Actions,
   * Findings and Boundary tabs, and switches between them by hiding sections. Findings are
   * filtered by grade, check, reach, owner and text, then sorted blocking, environment, review,
   * with non-inventory findings ahead of inventory ones. They are drawn 200 rows at a time behind
   * a "Show more" button. Clicking a check card sets the check filter and opens the Findings tab.
   * Displayed paths are shortened to start at the first recognised folder name, such as src or
   * configuration.
   */
  private static final String PAGE = """
<!doctype html>
<html lang="en-AU">
<head>
<meta charset="utf-8"/>
<meta name="viewport" content="width=device-width,initial-scale=1"/>
<title>MXH Explorer</title>
<style>
:root{--bg:#f4f4f4;--card:#fff;--line:#e0e0e0;--fg:#161616;--mute:#525252;--blue:#0f62fe;--blue2:#d0e2ff;--teal:#009d9a;--blk:#b3261e;--rev:#8a6100;--env:#40566d;--soft:#e8e8e8;color-scheme:light}
@media (prefers-color-scheme:dark){:root{--bg:#161616;--card:#262626;--line:#393939;--fg:#f4f4f4;--mute:#c6c6c6;--blue:#4589ff;--blue2:#1d3a6e;--teal:#08bdba;--blk:#ff8389;--rev:#f1c21b;--env:#a6c8ff;--soft:#333;color-scheme:dark}}
*{box-sizing:border-box}html,body{margin:0;background:var(--bg);color:var(--fg);font:15px/1.5 "IBM Plex Sans",system-ui,-apple-system,"Segoe UI",Roboto,Arial,sans-serif}
code,.mono{font-family:"IBM Plex Mono",ui-monospace,Menlo,Consolas,monospace}
header{position:sticky;top:0;z-index:5;background:var(--card);border-bottom:1px solid var(--line)}
.bar{max-width:1280px;margin:0 auto;padding:12px 20px;display:flex;gap:16px;align-items:center;flex-wrap:wrap}
.brand{font-weight:700;letter-spacing:-.03em}.brand b{color:var(--blue)}.route{font-family:"IBM Plex Mono",monospace;font-size:13px;color:var(--mute)}
nav{display:flex;gap:4px;margin-left:auto;flex-wrap:wrap}nav button{border:0;background:none;color:var(--mute);font:inherit;padding:8px 12px;cursor:pointer;border-bottom:2px solid transparent}
nav button[aria-selected=true]{color:var(--fg);border-color:var(--blue)}nav button:focus-visible,button:focus-visible,input:focus-visible,select:focus-visible{outline:2px solid var(--blue);outline-offset:2px}
main{max-width:1280px;margin:0 auto;padding:24px 20px 64px}.eyebrow{font:700 12px/1.4 "IBM Plex Mono",monospace;letter-spacing:.16em;text-transform:uppercase;color:var(--blue)}
h1{font-size:34px;line-height:1.1;letter-spacing:-.03em;margin:6px 0 8px}h2{font-size:22px;letter-spacing:-.02em;margin:28px 0 12px}.lede{color:var(--mute);max-width:820px;margin:0 0 20px}
.note{border-left:3px solid var(--teal);background:var(--card);padding:10px 14px;color:var(--mute);margin:12px 0}
section[hidden]{display:none}
.sieve{display:flex;flex-direction:column;gap:8px;align-items:center;margin-top:12px}
.stage{display:flex;gap:16px;align-items:center;justify-content:space-between;padding:14px 18px;background:var(--card);border:1px solid var(--line);transition:width .9s cubic-bezier(.4,.14,.3,1),opacity .6s;min-width:300px;max-width:100%}
.stage .n{font:300 30px/1 "IBM Plex Sans",sans-serif;letter-spacing:-.02em}.stage .l{font-weight:600}.stage .s{color:var(--mute);font-size:13px}
.stage.blk{background:var(--blk);color:#fff;border-color:var(--blk)}.stage.blk .s{color:#fff}.stage.hot{background:var(--blue);color:#fff;border-color:var(--blue)}.stage.hot .s{color:#fff}
.timeline{display:flex;gap:0;overflow-x:auto;padding:4px 0 8px}.hop{min-width:150px;border-top:3px solid var(--line);padding:10px 12px 0 0;font-size:13px}
.hop.dict{border-color:var(--blue)}.hop b{display:block;font:700 14px "IBM Plex Mono",monospace}.hop span{color:var(--mute)}
.grid{display:grid;grid-template-columns:repeat(auto-fill,minmax(240px,1fr));gap:1px;background:var(--line);border:1px solid var(--line)}
.pipe{background:var(--card);padding:16px;text-align:left;border:0;font:inherit;color:inherit;cursor:pointer;display:flex;flex-direction:column;gap:6px}
.pipe:hover{box-shadow:inset 3px 0 0 var(--blue)}.pipe .big{font:300 28px/1 "IBM Plex Sans",sans-serif}.pill{display:inline-block;font:700 11px/1.6 "IBM Plex Mono",monospace;letter-spacing:.06em;padding:0 6px}
.g-BLOCKING{color:var(--blk)}.g-REVIEW{color:var(--rev)}.g-ENVIRONMENT{color:var(--env)}
.log{background:var(--card);border:1px solid var(--line);padding:12px 16px;font:13px/1.7 "IBM Plex Mono",monospace;color:var(--mute)}.log div::before{content:"› ";color:var(--blue)}
.filters{display:flex;gap:8px;flex-wrap:wrap;margin:12px 0}.filters select,.filters input{font:inherit;padding:8px;background:var(--card);color:var(--fg);border:1px solid var(--line)}.filters input{flex:1;min-width:200px}
.split{display:grid;grid-template-columns:minmax(0,1.1fr) minmax(0,1fr);gap:16px;align-items:start}@media (max-width:900px){.split{grid-template-columns:1fr}}
.rows{background:var(--card);border:1px solid var(--line);max-height:70vh;overflow:auto}.row{display:grid;grid-template-columns:110px 1fr;gap:8px;padding:10px 14px;border-bottom:1px solid var(--line);cursor:pointer;text-align:left;background:none;border-left:0;border-right:0;border-top:0;width:100%;font:inherit;color:inherit}
.row:hover,.row[aria-current=true]{background:var(--soft)}.row .m{overflow:hidden;text-overflow:ellipsis;display:-webkit-box;-webkit-line-clamp:2;-webkit-box-orient:vertical}
.detail{background:var(--card);border:1px solid var(--line);padding:18px;position:sticky;top:70px}.detail dt{font:700 11px "IBM Plex Mono",monospace;letter-spacing:.1em;text-transform:uppercase;color:var(--mute);margin-top:12px}.detail dd{margin:4px 0 0}
.act{background:var(--card);border:1px solid var(--line);padding:16px 18px;margin:0 0 10px}.act h3{margin:6px 0;font-size:18px}.act p{margin:6px 0}.act .k{font:700 11px "IBM Plex Mono",monospace;letter-spacing:.1em;text-transform:uppercase;color:var(--mute)}
.b-MUST_FIX{color:var(--blk)}.b-REWIRE{color:var(--blue)}.b-RETEST{color:var(--rev)}.b-CLEAN_UP{color:var(--env)}.b-CHECK{color:var(--teal)}
.code{font:12px/1.55 "IBM Plex Mono",monospace;background:var(--bg);border:1px solid var(--line);margin:6px 0;overflow:auto}.code .h{padding:4px 8px;color:var(--mute);border-bottom:1px solid var(--line);word-break:break-all}.code pre{margin:0;padding:6px 0}.code .ln{display:block;padding:0 8px 0 54px;text-indent:-46px;white-space:pre-wrap;word-break:break-all}.code .ln.at{background:var(--blue2)}.code .no{display:inline-block;width:46px;color:var(--mute);user-select:none}
.sites{font:12px/1.6 "IBM Plex Mono",monospace;background:var(--bg);padding:8px;max-height:180px;overflow:auto;word-break:break-all}
.more{margin:8px;font:inherit;padding:8px 12px;background:var(--blue);color:#fff;border:0;cursor:pointer}
ul.bound{background:var(--card);border:1px solid var(--line);margin:0;padding:0;list-style:none}ul.bound li{padding:12px 16px;border-bottom:1px solid var(--line)}
footer{max-width:1280px;margin:0 auto;padding:0 20px 32px;color:var(--mute);font-size:12px}
@media (prefers-reduced-motion:reduce){.stage{transition:none}}
</style>
</head>
<body>
<header><div class="bar"><div class="brand">Northgate. <b>MXH</b> Explorer</div><div class="route" id="route"></div>
<nav role="tablist"><button role="tab" data-tab="sieve" aria-selected="true">Sieve</button><button role="tab" data-tab="engine">Detection</button><button role="tab" data-tab="actions">Actions</button><button role="tab" data-tab="findings">Findings</button><button role="tab" data-tab="boundary">Boundary</button></nav></div></header>
<main>
<section id="sieve"><div class="eyebrow" id="eb"></div><h1>From your whole system to what blocks</h1>
<p class="lede">Every number below is counted from this assessment. Nothing on this page is estimated. Objects narrow from your export to what changed; findings narrow from every difference to what blocks. Bars compare sizes within each group, never across the two.</p><div id="disc"></div>
<div class="sieve" id="stages"></div><h2>The route, release by release</h2><p class="lede">Each hop on the path and the evidence that covers it. A blue hop is compared dictionary to dictionary; the rest are read from IBM's upgrade scripts.</p><div class="timeline" id="timeline"></div></section>
<section id="engine" hidden><div class="eyebrow">Detection</div><h1>Which checks raised what</h1><p class="lede">Findings grouped by the check that raised them. Select one to open its findings.</p><div class="log" id="log"></div><h2>Checks</h2><div class="grid" id="pipes"></div></section>
<section id="actions" hidden><div class="eyebrow">Actions</div><h1>The work this upgrade needs</h1><p class="lede">Not every item here is a failure. These are the things to do, rewire, retest or clean up on this path whether or not anything breaks, each raised only because something in your system calls for it, with what was found and when it is done.</p><div id="acts"></div></section>
<section id="findings" hidden><div class="eyebrow">Findings</div><h1>Every finding, with what proves it</h1>
<div class="filters"><select id="fg" aria-label="Grade"><option value="">All grades</option><option>BLOCKING</option><option>REVIEW</option><option>ENVIRONMENT</option></select><select id="fp" aria-label="Check"><option value="">All checks</option></select><select id="fr" aria-label="Reach"><option value="">Any reach</option><option value="reached">Cited or referenced</option><option value="inventory">Rest of the dictionary</option></select><select id="fw" aria-label="Owner"><option value="">All owners</option></select><input id="fq" type="search" placeholder="Search object, attribute, message" aria-label="Search"/></div>
<div class="split"><div><div class="mono" id="count" style="margin:0 0 6px;color:var(--mute)"></div><div class="rows" id="rows"></div></div><div class="detail" id="detail"><p class="lede">Select a finding to see its evidence, owner, required action and closure test.</p></div></div></section>
<section id="boundary" hidden><div class="eyebrow">Boundary</div><h1>What this assessment did not check</h1><p class="lede">Every report names its own boundary, so a clean result means something.</p><h2>Not supplied</h2><ul class="bound" id="ns"></ul><h2>Not assessed</h2><ul class="bound" id="na"></ul></section>
</main>
<footer>MXH is not produced, endorsed, certified or supported by IBM. IBM, Maximo and MAS are trademarks of International Business Machines Corporation. <span id="run"></span></footer>
<script type="application/json" id="data">/*DATA*/</script>
<script>
(function(){
var D=JSON.parse(document.getElementById('data').textContent);
function $(i){return document.getElementById(i)}
function el(t,c,x){var e=document.createElement(t);if(c)e.className=c;if(x!=null)e.textContent=x;return e}
function n(v){return Number(v).toLocaleString('en-AU')}
function short(x){return String(x).replace(/^.*?[\\/](src|configuration|export|launch-points|security|lib|role-based-apps|object-structures)[\\/]/,'$1/')}
$('route').textContent=D.from+' \\u2192 '+D.to+(D.customer?' \\u00b7 '+D.customer:'');
$('eb').textContent='The sieve \\u00b7 '+D.from+' to '+D.to;
$('run').textContent='Run '+(D.runId||'').slice(0,16)+' \\u00b7 mxh '+D.engine+' \\u00b7 pack '+D.pack+' \\u00b7 '+D.assessedAt;
if(D.disclosure){var dn=el('div','note',D.disclosure);$('disc').appendChild(dn)}
// tabs
var tabs=[].slice.call(document.querySelectorAll('nav button'));
function show(t){tabs.forEach(function(b){b.setAttribute('aria-selected',b.dataset.tab===t)});['sieve','engine','actions','findings','boundary'].forEach(function(s){$(s).hidden=s!==t});window.scrollTo(0,0)}
tabs.forEach(function(b){b.onclick=function(){show(b.dataset.tab)}});
// sieve
D.sieve.forEach(function(s,i){var d=el('div','stage'+(i===D.sieve.length-1?' blk':i===D.sieve.length-2?' hot':''));
 var l=el('div');l.appendChild(el('div','l',s.label));l.appendChild(el('div','s',s.note));d.appendChild(l);d.appendChild(el('div','n',n(s.n)));
 var top=D.sieve.filter(function(x){return x.group===s.group})[0].n||1;var w=Math.max(28,Math.round(100*Math.min(1,s.n/top)));
 if(i===0||D.sieve[i-1].group!==s.group){var gh=el('div','eyebrow',s.group==='objects'?'Objects':'Findings');gh.style.alignSelf='flex-start';gh.style.marginTop=i?'14px':'0';$('stages').appendChild(gh)}d.style.width='100%';d.style.opacity='0';$('stages').appendChild(d);
 setTimeout(function(){d.style.width=w+'%';d.style.opacity='1'},120+i*90)});
// route
var ch=(D.route&&D.route.evidenceChain)||[];var f0=el('div','hop dict');f0.appendChild(el('b',null,D.from));f0.appendChild(el('span',null,'your export'));$('timeline').appendChild(f0);
ch.forEach(function(h){var x=el('div','hop'+(h.dictionary?' dict':''));x.appendChild(el('b',null,h.release));x.appendChild(el('span',null,h.evidence));$('timeline').appendChild(x)});
// engine
var c=D.coverage||{},tb=c.referencesTiedBy||{},tied=0;for(var k in tb)tied+=tb[k];
var F=D.findings,cnt={BLOCKING:0,REVIEW:0,ENVIRONMENT:0};F.forEach(function(f){cnt[f.g]=(cnt[f.g]||0)+1});
[ 'Imported '+n(c.objectsInventoried||0)+' objects from the supplied dictionary; '+n(D.filesScanned)+' source files scanned.',
  'Compared '+n(c.objectsCompared||0)+' objects with '+D.to+'; '+n(c.objectsChanged||0)+' carry at least one finding.',
  'Tied '+n(tied)+' code references to an object ('+Object.keys(tb).map(function(k){return k+' '+n(tb[k])}).join(', ')+'); '+n(c.referencesUntied||0)+' untied, listed under Boundary.',
  (D.presentationUnresolved?n(D.presentationUnresolved)+' screen bindings could not be followed to an object; listed under Boundary.':'Every screen binding was followed to an object.'),
  'Graded '+n(F.length)+' findings: '+n(cnt.BLOCKING)+' blocking, '+n(cnt.REVIEW)+' review, '+n(cnt.ENVIRONMENT)+' environment.'
].forEach(function(t){$('log').appendChild(el('div',null,t))});
D.pipelines.forEach(function(p){var b=el('button','pipe');b.type='button';b.appendChild(el('span','eyebrow',p.name));b.appendChild(el('span','big',n(p.findings)));
 var s=el('span');s.innerHTML='';var a=el('span','pill g-BLOCKING',p.blocking+' blocking');var r=el('span','pill',n(p.reached)+' cited or referenced');s.appendChild(a);s.appendChild(document.createTextNode(' '));s.appendChild(r);b.appendChild(s);
 b.onclick=function(){$('fp').value=p.name;render();show('findings')};$('pipes').appendChild(b);
 var o=el('option',null,p.name);o.value=p.name;$('fp').appendChild(o)});
var owners={};F.forEach(function(f){owners[f.w]=1});Object.keys(owners).sort().forEach(function(w){var o=el('option',null,w);o.value=w;$('fw').appendChild(o)});
// findings
var shown=0,list=[],order={BLOCKING:0,ENVIRONMENT:1,REVIEW:2};
function match(f){var g=$('fg').value,p=$('fp').value,r=$('fr').value,w=$('fw').value,q=$('fq').value.toLowerCase();
 if(g&&f.g!==g)return false;if(p&&f.p!==p)return false;if(w&&f.w!==w)return false;if(r==='reached'&&f.r==='inventory')return false;if(r==='inventory'&&f.r!=='inventory')return false;
 if(q&&(f.o+' '+f.a+' '+f.m+' '+f.k).toLowerCase().indexOf(q)<0)return false;return true}
function render(){list=F.filter(match).sort(function(a,b){return (order[a.g]-order[b.g])||((a.r==='inventory')-(b.r==='inventory'))});shown=0;$('rows').innerHTML='';$('count').textContent=n(list.length)+' findings';more()}
function more(){var end=Math.min(list.length,shown+200);var mb=$('rows').querySelector('.more');if(mb)mb.remove();
 for(var i=shown;i<end;i++)(function(f){var r=el('button','row');r.type='button';var g=el('span','pill g-'+f.g,f.g);var m=el('span','m');m.appendChild(el('b',null,f.o+(f.a?'.'+f.a:'')+' '));m.appendChild(document.createTextNode(f.m));r.appendChild(g);r.appendChild(m);r.onclick=function(){[].forEach.call(document.querySelectorAll('.row[aria-current]'),function(x){x.removeAttribute('aria-current')});r.setAttribute('aria-current','true');detail(f)};$('rows').appendChild(r)})(list[i]);
 shown=end;if(shown<list.length){var b=el('button','more','Show '+Math.min(200,list.length-shown)+' more');b.type='button';b.onclick=more;$('rows').appendChild(b)}}
function detail(f){var d=$('detail');d.innerHTML='';var h=el('div');h.appendChild(el('span','pill g-'+f.g,f.g));h.appendChild(document.createTextNode(' '));h.appendChild(el('span','pill',f.k));h.appendChild(document.createTextNode(' '));h.appendChild(el('span','pill','confidence '+f.c));d.appendChild(h);
 d.appendChild(el('h2',null,f.o+(f.a?'.'+f.a:'')));d.appendChild(el('p',null,f.m));var dl=el('dl');
 [['Evidence',f.e],['Owner',f.w],['Required action',f.x],['Closed when',f.t],['Proposed decision',f.d],['Reach',f.r==='cited'?'Cited: a line, screen, row or grant you supplied names it':f.r==='referenced'?'Referenced: nothing you supplied cites it, but something you supplied works on its object':'Inventory: the dictionary changed and nothing you supplied goes near it']].forEach(function(p){if(!p[1])return;dl.appendChild(el('dt',null,p[0]));dl.appendChild(el('dd',null,p[1]))});
 if(f.s&&f.s.length){dl.appendChild(el('dt',null,'Where it appears'));var s=el('dd','sites');f.s.forEach(function(x){s.appendChild(el('div',null,short(x)))});dl.appendChild(s)}d.appendChild(dl);
 if(f.z&&f.z.length){d.appendChild(el('dt',null,'Your code'+(f.zn>f.z.length?' (the first '+f.z.length+' of '+f.zn+' cited sites; every site is listed above)':'')));f.z.forEach(function(z){var b=el('div','code');b.appendChild(el('div','h',short(z.site)));var pre=el('pre');z.lines.forEach(function(t,i){var n0=z.from+i;var ln=el('span','ln'+(n0===z.at?' at':''));ln.appendChild(el('span','no',String(n0)));ln.appendChild(document.createTextNode(t));pre.appendChild(ln)});b.appendChild(pre);d.appendChild(b)})}}
['fg','fp','fr','fw'].forEach(function(i){$(i).onchange=render});$('fq').oninput=render;render();
// actions
var BL={MUST_FIX:'Must fix before cutover',REWIRE:'Rewire for MAS',RETEST:'Retest on the target',CLEAN_UP:'Clean up',CHECK:'Check'};
var A=D.actions||[];if(!A.length){var at=document.querySelector('nav button[data-tab=actions]');if(at)at.hidden=true}
['MUST_FIX','REWIRE','RETEST','CLEAN_UP','CHECK'].forEach(function(b){var xs=A.filter(function(x){return x.bucket===b});if(!xs.length)return;
 var h=el('h2','b-'+b,BL[b]+' \u00b7 '+xs.length);$('acts').appendChild(h);
 xs.forEach(function(x){var c=el('article','act');c.appendChild(el('span','pill b-'+b,BL[b]));c.appendChild(el('h3',null,x.title));
  [['Found',x.found],['Why',x.why],['Do',x.do],['Done when',x.doneWhen],['Owner',x.owner+(x.when?' \u00b7 '+x.when:'')]].forEach(function(p){if(!p[1])return;var q=el('p');q.appendChild(el('span','k',p[0]+' '));q.appendChild(document.createTextNode(p[1]));c.appendChild(q)});
  var ev=[].concat(x.evidence||[]).filter(Boolean);if(ev.length){var d=el('details');d.appendChild(el('summary',null,'Evidence ('+ev.length+')'));var s=el('div','sites');ev.slice(0,40).forEach(function(e){s.appendChild(el('div',null,typeof e==='string'?e:JSON.stringify(e)))});d.appendChild(s);c.appendChild(d)}
  $('acts').appendChild(c)})});
// boundary
(D.notSupplied||[]).forEach(function(x){var li=el('li');li.appendChild(el('b',null,x.surface+': '));li.appendChild(document.createTextNode(x.reason));$('ns').appendChild(li)});
if(!(D.notSupplied||[]).length)$('ns').appendChild(el('li',null,'Every surface was supplied.'));
(D.notAssessed||[]).forEach(function(x){$('na').appendChild(el('li',null,String(x).replace(/\\*\\*/g,'').replace(/`/g,'')))});
})();
</script>
</body>
</html>
""";
}
