/*
 * Builds an upgrade-readiness report from a list of actions and writes it as HTML, Markdown and
 * JSON files. write() narrows the release list to the target, asks Checks.run for the actions and
 * renders all three files from one ReadinessReport. Every rendering groups the actions through
 * byBucket(), whose order is the Bucket enum's declaration order. The Markdown and HTML pages also
 * share plan() and basis(), so the three views list the same items. The assessment may be null,
 * and its headline fields then render as empty strings; the package view is read without a null
 * check.
 */
package au.com.tellara.mxh.build.readiness;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Renders the readiness action list as HTML, Markdown and JSON — three
 * views of one model.
 *
 * <p>There is no templating engine: the page is one string builder.
 */
public final class ReadinessReport {

    /**
     * Unmodifiable snapshot of the caller's list, in the order Checks.run produced; each rendering
     * walks it in that order.
     */
    private final List<Action> actions;
    /**
     * May be null; from(), to(), customer() and basis() check for it before reading.
     */
    private final JsonNode assessment;
    private final PackageView pkg;

    /**
     * List.copyOf throws on a null list or null element and detaches the report from later changes
     * to the caller's list.
     */
    public ReadinessReport(List<Action> actions, JsonNode assessment, PackageView pkg) {
        this.actions = List.copyOf(actions);
        this.assessment = assessment;
        this.pkg = pkg;
    }

    /** Writes the three files into {@code out} and returns their paths. */
    public static List<Path> write(Path out, JsonNode assessment, PackageView pkg,
                                   List<String> releases, String target,
                                   Function<String, JsonNode> resource) {
        // Reference the releases up to and including the target; all of them if the target is not listed.
        int t = releases.indexOf(target);
        // For releases [a, b, c, d] and target c, indexOf gives 2 and the window is subList(0, 3)
        // = [a, b, c]; for an unlisted target it is all four. subList is a view backed by the
        // caller's list.
        List<String> window = t < 0 ? releases : releases.subList(0, t + 1);
        IbmReference ref = new IbmReference(window, target, resource);
        // Checks.run sits outside the try block, so a failure there escapes as is and is not
        // wrapped in HarnessException.
        ReadinessReport r = new ReadinessReport(Checks.run(pkg, assessment, ref), assessment, pkg);
        try {
            // createDirectories makes any missing parents and does nothing if the directory
            // already exists.
            Files.createDirectories(out);
            Path html = out.resolve("readiness.html");
            Path md = out.resolve("readiness.md");
            Path json = out.resolve("readiness.json");
            // Files.writeString encodes as UTF-8, which matches the charset the page declares, and
            // replaces any earlier report of the same name.
            Files.writeString(html, r.html());
            Files.writeString(md, r.markdown());
            // The trailing newline ends the pretty-printed JSON file with a line break, as the
            // other two files do.
            Files.writeString(json, Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(r.json()) + "\n");
            // Returned in the fixed order html, md, json.
            return List.of(html, md, json);
        } catch (Exception e) {
            // Any I/O or serialisation failure inside the try block is rethrown as
            // HarnessException, with the cause kept and its message prefixed.
            throw new HarnessException("write readiness report: " + e.getMessage(), e);
        }
    }

    public List<Action> actions() {
        return actions;
    }

    /** The actions grouped for the page, always in the same order. */
    Map<Action.Bucket, List<Action>> byBucket() {
        // EnumMap iterates in the enum's ordinal order, so every view lists buckets in the same
        // sequence.
        Map<Action.Bucket, List<Action>> m = new EnumMap<>(Action.Bucket.class);
        for (Action.Bucket b : Action.Bucket.values()) {
            // Every bucket is seeded with an empty list, so get() on any bucket never returns null
            // and an empty bucket still appears with count 0.
            m.put(b, new ArrayList<>());
        }
        for (Action a : actions) {
            // Actions keep their relative order inside each bucket.
            m.get(a.bucket()).add(a);
        }
        return m;
    }

    private String customer() {
        // Handles both shapes: {"customer":{"name":"N"}} yields "N", and {"customer":"N"} yields
        // "N" because path("name") is missing there and asText falls back to the customer text
        // itself.
        String c = assessment == null ? "" : assessment.path("customer").path("name").asText(assessment.path("customer").asText(""));
        // A blank name or that exact placeholder title yields "", and callers take "" to mean no
        // customer line or prefix.
        return c.isBlank() || c.equals("Customer upgrade assessment") ? "" : c;
    }

    private String from() {
        // asText() on a missing "from" field gives "".
        return assessment == null ? "" : assessment.path("from").asText();
    }

    private String to() {
        return assessment == null ? "" : assessment.path("to").asText();
    }

    public ObjectNode json() {
        ObjectNode n = Json.MAPPER.createObjectNode();
        // "readiness@1" labels the shape of this JSON object for whatever reads it.
        n.put("model", "readiness@1").put("from", from()).put("to", to());
        ObjectNode counts = n.putObject("counts");
        // Counts are keyed by enum constant name and include buckets with zero actions.
        byBucket().forEach((b, l) -> counts.put(b.name(), l.size()));
        ArrayNode arr = n.putArray("actions");
        for (Action a : actions) {
            ObjectNode o = arr.addObject();
            o.put("id", a.id()).put("bucket", a.bucket().name()).put("title", a.title())
                    .put("found", a.found()).put("why", a.why()).put("do", a.todo()).put("doneWhen", a.doneWhen())
                    .put("owner", a.owner()).put("when", a.when());
            ArrayNode ev = o.putArray("evidence");
            a.evidence().forEach(ev::add);
            ArrayNode src = o.putArray("sources");
            for (Action.Source s : a.sources()) {
                src.addObject().put("label", s.label()).put("url", s.url());
            }
        }
        ArrayNode std = n.putArray("standardSteps");
        // Each standard step is a two-element array: index 0 is the step, index 1 the reason.
        for (String[] s : Checks.standardSteps()) {
            std.addObject().put("step", s[0]).put("why", s[1]);
        }
        ArrayNode read = n.putArray("read");
        // pkg.read() lists what was taken from the input package; a null pkg throws here.
        pkg.read().forEach(read::add);
        return n;
    }

    // ---- Markdown ----

    public String markdown() {
        StringBuilder b = new StringBuilder();
        // Nothing in the Markdown view is escaped; titles and text go in exactly as the model
        // holds them.
        b.append("# Upgrade readiness — ").append(from()).append(" → ").append(to()).append("\n\n");
        if (!customer().isEmpty()) {
            b.append(customer()).append("\n\n");
        }
        Map<Action.Bucket, List<Action>> m = byBucket();
        // The counts table lists every bucket, empty ones too, unlike the detail sections below,
        // which skip them.
        b.append("| ").append(String.join(" | ", m.keySet().stream().map(bk -> bk.heading).toList())).append(" |\n|");
        // One "---|" per bucket keeps the separator row as wide as the header row.
        m.keySet().forEach(bk -> b.append("---|"));
        b.append("\n| ").append(String.join(" | ", m.values().stream().map(l -> String.valueOf(l.size())).toList())).append(" |\n\n");

        b.append("## Plan on a page\n\n| # | Action | Owner | When |\n|---|---|---|---|\n");
        int i = 1;
        // Numbering starts at 1 and runs over the capped list from plan().
        for (Action a : plan()) {
            b.append("| ").append(i++).append(" | ").append(a.title()).append(" | ")
                    .append(a.owner()).append(" | ").append(a.when()).append(" |\n");
        }
        for (Map.Entry<Action.Bucket, List<Action>> e : m.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            b.append("\n## ").append(e.getKey().heading).append("\n");
            for (Action a : e.getValue()) {
                b.append("\n### ").append(a.title()).append("\n\n");
                b.append("**Found.** ").append(a.found()).append("\n\n");
                b.append("**Why it matters.** ").append(a.why()).append("\n\n");
                b.append("**Do this.** ").append(a.todo()).append("\n\n");
                b.append("**Done when.** ").append(a.doneWhen()).append("\n\n");
                b.append("**Owner.** ").append(a.owner()).append(" · **When.** ").append(a.when()).append("\n");
                if (!a.evidence().isEmpty()) {
                    // The raw <details> block lets Markdown viewers that accept inline HTML fold
                    // long evidence lists.
                    b.append("\n<details><summary>Evidence (").append(a.evidence().size()).append(")</summary>\n\n");
                    for (String ev : a.evidence()) {
                        b.append("- ").append(ev).append("\n");
                    }
                    b.append("\n</details>\n");
                }
                if (!a.sources().isEmpty()) {
                    b.append("\nSources: ");
                    List<String> s = new ArrayList<>();
                    for (Action.Source x : a.sources()) {
                        // Each source becomes a Markdown link [label](url), joined with middle
                        // dots.
                        s.add("[" + x.label() + "](" + x.url() + ")");
                    }
                    b.append(String.join(" · ", s)).append("\n");
                }
            }
        }
        b.append("\n## Standard upgrade steps\n\n| Step | Why |\n|---|---|\n");
        for (String[] s : Checks.standardSteps()) {
            b.append("| ").append(s[0]).append(" | ").append(s[1]).append(" |\n");
        }
        b.append("\n## What this is based on\n\n").append(basis()).append("\n");
        return b.toString();
    }

    /**
     * The short list: the must-fix actions first, then the rewiring ones,
     * capped at 14 entries.
     */
    List<Action> plan() {
        // Two passes over the actions put every must-fix item ahead of every rewire item and keep
        // the original order within each group.
        List<Action> p = new ArrayList<>();
        for (Action a : actions) {
            if (a.bucket() == Action.Bucket.MUST_FIX) {
                p.add(a);
            }
        }
        for (Action a : actions) {
            if (a.bucket() == Action.Bucket.REWIRE) {
                p.add(a);
            }
        }
        // With 10 must-fix and 8 rewire actions the list has 18 entries, and the cap keeps the 10
        // must-fix plus the first 4 rewire. The result is a view of the local list.
        return p.subList(0, Math.min(14, p.size()));
    }

    private String basis() {
        StringBuilder b = new StringBuilder();
        // An empty read list gives the wording "nothing beyond the assessment" instead of an empty
        // sentence.
        b.append("Read from the input package: ")
                .append(pkg.read().isEmpty() ? "nothing beyond the assessment" : String.join(", ", pkg.read()))
                .append(". ");
        b.append("Compared with IBM's ").append(to()).append(" Manage metadata, IBM's configuration across every release mxh covers, IBM documentation and technotes, and issues other customers reported on the same move (sources on each item). ");
        b.append("Scripts are read, never run; a match in a comment is ignored.");
        // The "Not supplied" sentence appears only when notSupplied is a non-empty array.
        if (assessment != null && assessment.path("notSupplied").isArray() && assessment.path("notSupplied").size() > 0) {
            List<String> ns = new ArrayList<>();
            for (JsonNode n : assessment.path("notSupplied")) {
                // Each entry is expected to be an object with a "surface" field; a missing field
                // adds an empty string.
                ns.add(n.path("surface").asText());
            }
            b.append(" Not supplied: ").append(String.join(", ", ns)).append(".");
        }
        return b.toString();
    }

    // ---- HTML ----

    static String esc(String s) {
        // Ampersands must be replaced first; done later, the "&" of each entity just produced
        // would turn into "&amp;". Null gives an empty string. Single quotes pass through, so the
        // result suits element text and double-quoted attributes only.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Escapes, then renders the {@code `code`} spans the model deliberately contains. */
    static String inline(String s) {
        // Escaping first leaves backticks untouched and keeps the inserted <code> tags from being
        // escaped. "run `a<b`" becomes "run <code>a&lt;b</code>"; an empty pair `` or a lone
        // backtick is left as literal text.
        return esc(s).replaceAll("`([^`]+)`", "<code>$1</code>");
    }

    /**
     * Maps each bucket to the one-letter class used by the CSS for border, tag and count colours:
     * r red, a amber, b blue, g green. RETEST and CHECK share the blue class.
     */
    private static final Map<Action.Bucket, String> CLS = new LinkedHashMap<>();

    static {
        CLS.put(Action.Bucket.MUST_FIX, "r");
        CLS.put(Action.Bucket.REWIRE, "a");
        CLS.put(Action.Bucket.RETEST, "b");
        CLS.put(Action.Bucket.CLEAN_UP, "g");
        CLS.put(Action.Bucket.CHECK, "b");
    }

    public String html() {
        Map<Action.Bucket, List<Action>> m = byBucket();
        StringBuilder b = new StringBuilder();
        b.append("<!doctype html>\n<html lang=\"en\">\n<head>\n<meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n")
                .append("<title>Upgrade Readiness ").append(esc(from())).append(" → ").append(esc(to())).append("</title>\n")
                .append("<style>\n").append(CSS).append("</style>\n</head>\n<body>\n<main>\n");

        // A customer name adds an "N: " prefix to the heading; otherwise the heading starts at
        // "upgrade readiness".
        b.append("<h1>").append(customer().isEmpty() ? "" : esc(customer()) + ": ").append("upgrade readiness, ")
                .append(esc(from())).append(" → ").append(esc(to())).append("</h1>\n");
        b.append("<p class=\"sub\">Every item names the script, property, escalation or object it comes from, and says what to do, who owns it and how you know it is done.</p>\n");

        // Headline counts, in the order the buckets sort.
        b.append("<div class=\"kpis\">");
        for (Map.Entry<Action.Bucket, List<Action>> e : m.entrySet()) {
            // Locale.ROOT keeps lower-casing of the heading independent of the default locale.
            b.append("<div class=\"kpi\"><b class=\"").append(CLS.get(e.getKey())).append("\">")
                    .append(e.getValue().size()).append("</b><span>").append(esc(e.getKey().heading.toLowerCase(Locale.ROOT))).append("</span></div>");
        }
        b.append("</div>\n");

        // Lead with the must-fix items, then the plan.
        List<Action> must = m.get(Action.Bucket.MUST_FIX);
        // m.get never returns null here, because byBucket() seeds every bucket.
        if (!must.isEmpty()) {
            b.append("<h2>The short version</h2>\n<ol class=\"plan\">");
            for (Action a : must) {
                b.append("<li><b>").append(inline(a.title())).append(".</b> ").append(inline(a.found())).append("</li>");
            }
            b.append("</ol>\n");
        }
        List<Action> plan = plan();
        if (!plan.isEmpty()) {
            b.append("<h2>Plan on a page</h2>\n<div class=\"wrap\"><table><tr><th>#</th><th>Action</th><th>Owner</th><th>When</th></tr>");
            int i = 1;
            for (Action a : plan) {
                // Each row links to "#" plus the action's id, the same escaped id that card() puts
                // on the item's div, so the link jumps to that card.
                b.append("<tr><td>").append(i++).append("</td><td><a href=\"#").append(esc(a.id())).append("\">")
                        .append(inline(a.title())).append("</a></td><td>").append(esc(a.owner())).append("</td><td>")
                        .append(esc(a.when())).append("</td></tr>");
            }
            b.append("</table></div>\n");
        }

        // Sections are numbered only across non-empty buckets, so the numbers have no gaps.
        int section = 1;
        for (Map.Entry<Action.Bucket, List<Action>> e : m.entrySet()) {
            if (e.getValue().isEmpty()) {
                continue;
            }
            b.append("<h2>").append(section++).append(". ").append(esc(e.getKey().heading)).append("</h2>\n");
            for (Action a : e.getValue()) {
                card(b, a);
            }
        }

        b.append("<h2>Standard upgrade steps</h2>\n<div class=\"wrap\"><table><tr><th>Step</th><th>Why</th></tr>");
        for (String[] s : Checks.standardSteps()) {
            // Standard steps go through esc rather than inline, so any backticks in them show as
            // literal characters.
            b.append("<tr><td>").append(esc(s[0])).append("</td><td>").append(esc(s[1])).append("</td></tr>");
        }
        b.append("</table></div>\n<p class=\"src\">");
        List<String> ss = new ArrayList<>();
        for (Action.Source s : Checks.standardSources()) {
            ss.add("<a href=\"" + esc(s.url()) + "\">" + esc(s.label()) + "</a>");
        }
        b.append(String.join(" · ", ss)).append("</p>\n");

        // basis() goes through inline, so backticked text in it is shown as code.
        b.append("<h2>What this is based on</h2>\n<p class=\"note\">").append(inline(basis())).append("</p>\n");
        b.append("</main>\n</body>\n</html>\n");
        return b.toString();
    }

    private static void card(StringBuilder b, Action a) {
        // The same class letter colours both the card's left border and its tag pill.
        String c = CLS.get(a.bucket());
        b.append("<div class=\"item ").append(c).append("\" id=\"").append(esc(a.id())).append("\">\n");
        b.append("<h3><span class=\"tag ").append(c).append("\">").append(esc(a.bucket().tag)).append("</span>")
                .append(inline(a.title())).append("</h3>\n<dl>");
        dd(b, "Found", inline(a.found()));
        dd(b, "Why it matters", inline(a.why()));
        dd(b, "Do this", inline(a.todo()));
        dd(b, "Done when", inline(a.doneWhen()));
        dd(b, "Owner · when", esc(a.owner()) + " · " + esc(a.when()));
        if (!a.evidence().isEmpty()) {
            // Evidence lists of six or fewer items start expanded and longer ones start collapsed;
            // the summary says "1 item" or "N items".
            StringBuilder ev = new StringBuilder("<details").append(a.evidence().size() <= 6 ? " open" : "")
                    .append("><summary>").append(a.evidence().size()).append(a.evidence().size() == 1 ? " item" : " items").append("</summary><ul>");
            for (String x : a.evidence()) {
                ev.append("<li>").append(inline(x)).append("</li>");
            }
            // Evidence entries are run through inline before they are wrapped, because dd()
            // inserts its value unescaped.
            dd(b, "Evidence", ev.append("</ul></details>").toString());
        }
        if (!a.sources().isEmpty()) {
            List<String> s = new ArrayList<>();
            for (Action.Source x : a.sources()) {
                s.add("<a href=\"" + esc(x.url()) + "\">" + esc(x.label()) + "</a>");
            }
            dd(b, "Sources", "<span class=\"src\">" + String.join(" · ", s) + "</span>");
        }
        b.append("</dl>\n</div>\n");
    }

    private static void dd(StringBuilder b, String k, String v) {
        // Neither k nor v is escaped here; callers pass literal labels and values they have
        // already escaped or inlined.
        b.append("<dt>").append(k).append("</dt><dd>").append(v).append("</dd>");
    }

    /**
     * Light colours are the default. The dark-scheme query replaces them unless the root element
     * has data-theme="light", and data-theme="dark" forces the dark values. html() sets neither,
     * so the system preference decides. Below 600px wide, each card's two-column term list becomes
     * one column.
     */
    private static final String CSS =
            ":root{--bg:#fbfaf7;--fg:#1c1b19;--muted:#5d5a53;--line:#e2ded5;--card:#fff;"
            + "--red:#b42318;--redbg:#fdecea;--amb:#9a5b00;--ambbg:#fff4e0;--blu:#1f5aa6;--blubg:#e8f0fb;"
            + "--grn:#1d6b3a;--grnbg:#e6f4ea;--code:#f3f1ec}\n"
            + "@media (prefers-color-scheme:dark){:root:not([data-theme=\"light\"]){--bg:#15140f;--fg:#ece9e2;--muted:#a8a398;"
            + "--line:#2f2d27;--card:#1d1c17;--red:#ff8a80;--redbg:#3a1714;--amb:#ffc46b;--ambbg:#3a2a10;--blu:#8db8ff;"
            + "--blubg:#14243d;--grn:#7fd69b;--grnbg:#123020;--code:#26241e}}\n"
            + ":root[data-theme=\"dark\"]{--bg:#15140f;--fg:#ece9e2;--muted:#a8a398;--line:#2f2d27;--card:#1d1c17;"
            + "--red:#ff8a80;--redbg:#3a1714;--amb:#ffc46b;--ambbg:#3a2a10;--blu:#8db8ff;--blubg:#14243d;--grn:#7fd69b;--grnbg:#123020;--code:#26241e}\n"
            + "*{box-sizing:border-box}\n"
            + "body{margin:0;background:var(--bg);color:var(--fg);font:16px/1.55 system-ui,-apple-system,\"Segoe UI\",Roboto,sans-serif}\n"
            + "main{max-width:980px;margin:0 auto;padding:32px 16px 80px}\n"
            + "h1{font-size:28px;line-height:1.2;margin:0 0 6px}\nh2{font-size:21px;margin:44px 0 10px;padding-top:12px;border-top:1px solid var(--line)}\n"
            + "h3{font-size:17px;margin:0 0 6px}\n"
            + ".sub{color:var(--muted);margin:0 0 20px}\n"
            + "code{background:var(--code);padding:1px 5px;border-radius:4px;font-size:.88em;word-break:break-word}\n"
            + "table{width:100%;border-collapse:collapse;margin:10px 0;font-size:14.5px}\n"
            + "th,td{text-align:left;vertical-align:top;padding:8px;border-bottom:1px solid var(--line)}\n"
            + "th{font-weight:600;color:var(--muted);font-size:13px;text-transform:uppercase;letter-spacing:.03em}\n"
            + ".wrap{overflow-x:auto}\n"
            + ".item{background:var(--card);border:1px solid var(--line);border-left:5px solid var(--line);border-radius:8px;padding:14px 16px;margin:12px 0}\n"
            + ".item.r{border-left-color:var(--red)}.item.a{border-left-color:var(--amb)}.item.b{border-left-color:var(--blu)}.item.g{border-left-color:var(--grn)}\n"
            + ".item dl{display:grid;grid-template-columns:120px 1fr;gap:4px 12px;margin:8px 0 0}\n"
            + ".item dt{color:var(--muted);font-size:13px;font-weight:600;padding-top:2px}\n"
            + ".item dd{margin:0}\n"
            + ".item ul{margin:6px 0;padding-left:20px}\n"
            + "@media(max-width:600px){.item dl{grid-template-columns:1fr}.item dt{padding-top:6px}}\n"
            + ".tag{display:inline-block;font-size:12px;font-weight:600;padding:2px 8px;border-radius:99px;margin-right:6px;vertical-align:2px}\n"
            + ".tag.r{background:var(--redbg);color:var(--red)}.tag.a{background:var(--ambbg);color:var(--amb)}"
            + ".tag.b{background:var(--blubg);color:var(--blu)}.tag.g{background:var(--grnbg);color:var(--grn)}\n"
            + ".kpis{display:grid;grid-template-columns:repeat(auto-fit,minmax(160px,1fr));gap:10px;margin:18px 0}\n"
            + ".kpi{background:var(--card);border:1px solid var(--line);border-radius:8px;padding:12px 14px}\n"
            + ".kpi b{display:block;font-size:26px;line-height:1.1}.kpi b.r{color:var(--red)}.kpi b.a{color:var(--amb)}"
            + ".kpi b.b{color:var(--blu)}.kpi b.g{color:var(--grn)}\n"
            + ".kpi span{color:var(--muted);font-size:13px}\n"
            + ".note,.src{color:var(--muted);font-size:14px}\n"
            + "ol.plan li{margin:6px 0}\n"
            + "a{color:var(--blu)}\nsummary{cursor:pointer;color:var(--muted);font-size:14px}\n";
}
