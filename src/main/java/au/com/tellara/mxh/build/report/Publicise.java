package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.build.Releases;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Keeps an assessment's method in the build pipeline. The customer receives what was found,
 * not how it was inferred: the shipped-dictionary comparison, the schema-tree arithmetic, the
 * lab-harvest logic and the working-set's own jargon have no place in a letter to them.
 *
 * <p>This rewrites method wording into plain statements and drops method-only lines from
 * "Not assessed". It never reads the customer's system and never looks up a release in IBM's
 * documentation.
 */
public final class Publicise {

    private Publicise() {}

    /**
     * The replacement follows Matcher.replaceAll rules: $1 inserts the first captured group, so a
     * literal dollar sign or backslash in a replacement would need escaping.
     */
    private record Rule(Pattern from, String to) {}

    /** Ordered: specific phrasings before the general ones that would pre-empt them. */
    private static final List<Rule> RULES = List.of(
        new Rule(Pattern.compile(
                "corroborated by (\\d[\\d.]*) · [A-Za-z0-9_./-]+\\.dbc( \\(\\+\\d+ more\\))?"),
                "corroborated by IBM's upgrade script, $1"),
        new Rule(Pattern.compile(
                "(\\d[\\d.]*) · [A-Za-z0-9_./-]+\\.dbc( \\(\\+\\d+ more\\))?"),
                "IBM upgrade script, $1"),
        new Rule(Pattern.compile("its `\\.dbc` script is the evidence"),
                "the add-on's own definition is the evidence"),
        new Rule(Pattern.compile("`\\.dbc` script"), "definition"),
        new Rule(Pattern.compile("`\\.dbc`"), "definition"),
        new Rule(Pattern.compile("\\.dbc script"), "definition"),
        new Rule(Pattern.compile("[A-Za-z0-9_./-]*V\\d{4,5}_\\d+\\.dbc"), "an IBM upgrade script"),
        new Rule(Pattern.compile("compiled classes, [\\d.]+->([\\d.]+)"), "IBM's API at $1"),
        new Rule(Pattern.compile("shipped configuration, [^;|]*?manageadmin:[^ ]+[^;|]*"),
                 "IBM's shipped configuration, source vs target"),
        new Rule(Pattern.compile(
                "shipped configuration, ([\\d.]+) \\(nearest shipped to [\\d.]+\\) vs ([\\d.]+)"),
                "IBM's shipped configuration, $1 vs $2"),
        new Rule(Pattern.compile("\\(nearest shipped to [\\d.]+\\)"), ""),
        new Rule(Pattern.compile("\\(pre-V\\d+ dump = [\\d.]+ schema\\)"), ""),
        new Rule(Pattern.compile(",? harvested from [A-Za-z0-9:./_-]+( maxdemo)?"), ""),
        new Rule(Pattern.compile(
                "ibm:cp\\.icr\\.io/[^ ,)]+|cp/manage/manageadmin:[^ ,)]+"),
                "mxh's shipped evidence"),
        new Rule(Pattern.compile("maxdemo in mxh's shipped evidence"), "mxh's shipped evidence"),
        new Rule(Pattern.compile(
                "derived: the nearest shipped dictionary plus every column IBM's scripts up to "
                        + "([\\d.]+) add — see Not assessed"),
                "mxh's shipped evidence at $1"),
        new Rule(Pattern.compile("derived: [^|]*"), "mxh's shipped evidence"),
        new Rule(Pattern.compile(", which is the ([\\d.]+) script series"), ", which is $1"),
        new Rule(Pattern.compile("the (V\\d+) series"), "$1"),
        new Rule(Pattern.compile("the ([\\d.]+) control registry"), "the $1 release"),
        new Rule(Pattern.compile("(\\d[\\d.]*) control registry"), "IBM's $1 screen definitions"),
        new Rule(Pattern.compile("which the ([\\d.]+) registry does not define"),
                "which $1 does not define"),
        new Rule(Pattern.compile(
                "The target's own registry \\(([A-C]\\d?)\\)"), "The target ($1)"),
        new Rule(Pattern.compile("the nearest registry to [\\d.]+"), "the nearest release"),
        new Rule(Pattern.compile(
                "role-based applications at \\d[\\d.]*, the nearest release"),
                "role-based applications at the nearest shipped release"),
        new Rule(Pattern.compile(
                "role-based applications at \\d[\\d.]* \\((\\d+) element kinds; the nearest release\\)"),
                "role-based applications at the nearest shipped release ($1 element kinds)"),
        new Rule(Pattern.compile(
                "at version (\\d[\\d.]*) in \\d[\\d.]*; this definition says version (\\d[\\d.]*)"),
                "at a newer build than this definition ($2)"),
        new Rule(Pattern.compile(
                "at version \\d[\\d.]* in \\d[\\d.]*\\. The upgrade"),
                "at a newer build. The upgrade"),
        new Rule(Pattern.compile("re-applied on \\d[\\d.]* rather than carried over"),
                "re-applied on IBM's build rather than carried over"),
        // Working-set paths must not leak.
        new Rule(Pattern.compile("(?i)\\b(corpus/|tools/|mxh/changes/|mxh/maf/)[A-Za-z0-9_./-]+"),
                "mxh's shipped evidence"));

    /**
     * "Not assessed" is about simulation (did it render; did a trigger fire) and about what an
     * upgrade either way needs. It is not about how mxh found things.
     */
    private static final Pattern METHOD_LINE = Pattern.compile(
            "(?i)mxh ships no|was decided against|script series|bucket|harvest|corpus|registry|"
                    + "derived|tokenised|\\.dbc|manageadmin");

    /** Returns a clean copy with method wording rewritten and method-only "Not assessed" lines dropped. */
    public static ObjectNode apply(JsonNode assessment) {
        // Works on a deep copy so the caller's assessment keeps its method wording. The cast
        // requires the root to be a JSON object.
        var out = (ObjectNode) assessment.deepCopy();
        // Rewriting runs before the filter, so the filter sees rewritten text. A line whose method
        // wording a rule has already translated no longer matches and is kept.
        rewrite(out);
        if (out.get("notAssessed") instanceof ArrayNode na) {
            // putArray replaces the field with an empty array while na still holds the old
            // entries. Entries come back as text, and a notAssessed that is not an array is left
            // as rewritten.
            var kept = out.putArray("notAssessed");
            for (JsonNode n : na) {
                if (!METHOD_LINE.matcher(n.asText()).find()) kept.add(n.asText());
            }
        }
        return out;
    }

    /**
     * Markdown is public apart from its appendix. This removes only method-only lines from "Not
     * assessed"; runtime boundaries and target prerequisites are retained.
     */
    public static String applyToMarkdown(String md) {
        var b = new StringBuilder();
        boolean inNotAssessed = false;
        // The -1 limit keeps trailing empty strings, so blank lines at the end survive; every
        // piece then gets a newline. Example: "a\n" splits to "a" and "", builds "a\n\n", and the
        // trim below restores "a\n".
        for (String line : md.split("\n", -1)) {
            // Only a level-two heading switches sections. "### " does not start with "## ", so
            // subsections stay inside Not assessed.
            if (line.startsWith("## ")) inNotAssessed = line.startsWith("## Not assessed");
            // Unlike apply, the method-line test here runs on the raw line before rewriting, and
            // only bullet lines are dropped. Other lines in the section are rewritten and kept.
            if (inNotAssessed && line.startsWith("- ")
                    && METHOD_LINE.matcher(line).find()) continue;
            b.append(text(line)).append('\n');
        }
        String s = b.toString();
        // Drops the one extra newline the loop adds after a trailing empty piece. Input with no
        // final newline gains one: "a" becomes "a\n".
        return s.endsWith("\n\n") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Independent of RULES: it tests the output, so method wording that no rule translates still
     * shows up here.
     */
    private static final Pattern LEAK = Pattern.compile(
            "(?i)\\.dbc\\b|manageadmin|cp\\.icr\\.io|harvest|corpus/|tools/|mxh/changes|mxh/maf|"
                    + "derived:|script series|control registry|maxdemo");

    /** Every string naming a not-GA release other than the target. */
    public static List<String> nonGaLeaks(JsonNode doc, String target) {
        var out = new ArrayList<String>();
        for (String v : Releases.NOT_GA) {
            if (v.equals(target)) continue;
            // The look-arounds stop a release matching inside a longer number. For a release 9.1,
            // "19.1" and "9.1.2" do not match, while "9.1." ending a sentence does.
            Pattern p = Pattern.compile("(?<![\\d.])" + Pattern.quote(v) + "(?![\\d.]*\\d)");
            findAll(doc, "", p, out);
        }
        return out;
    }

    /**
     * Paths read like ".findings[3].message"; a textual root is reported with an empty path.
     */
    private static void findAll(JsonNode n, String path, Pattern p, List<String> out) {
        if (n.isTextual()) {
            if (p.matcher(n.asText()).find()) out.add(path + ": " + n.asText());
        } else if (n.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
                var e = it.next();
                findAll(e.getValue(), path + "." + e.getKey(), p, out);
            }
        } else if (n.isArray()) {
            for (int i = 0; i < n.size(); i++) findAll(n.get(i), path + "[" + i + "]", p, out);
        }
    }

    /** Strings that should have been translated and were not — asserts the output, not the rules. */
    public static List<String> leaks(JsonNode doc) {
        var out = new ArrayList<String>();
        find(doc, "", out);
        return out;
    }

    /** A line of prose carries the same rule: method vocabulary must not survive into it. */
    public static boolean leaks(String text) {
        return LEAK.matcher(text).find();
    }

    /**
     * A line is also invalid if it names any not-GA build other than the target.
     */
    public static boolean leaks(String text, String target) {
        // Same look-arounds as nonGaLeaks; the target itself may appear.
        if (leaks(text)) return true;
        for (String v : Releases.NOT_GA) {
            if (v.equals(target)) continue;
            if (Pattern.compile("(?<![\\d.])" + Pattern.quote(v) + "(?![\\d.]*\\d)")
                    .matcher(text).find()) {
                return true;
            }
        }
        return false;
    }

    private static void find(JsonNode n, String path, List<String> out) {
        if (n.isTextual()) {
            if (LEAK.matcher(n.asText()).find()) out.add(path + ": " + n.asText());
        } else if (n.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = n.fields(); it.hasNext(); ) {
                var e = it.next();
                find(e.getValue(), path + "." + e.getKey(), out);
            }
        } else if (n.isArray()) {
            for (int i = 0; i < n.size(); i++) find(n.get(i), path + "[" + i + "]", out);
        }
    }

    // ---- walk ----

    private static void rewrite(JsonNode n) {
        if (n instanceof ObjectNode o) {
            // Names are copied first, so values are replaced only after the field iterator is no
            // longer in use.
            var names = new ArrayList<String>();
            o.fieldNames().forEachRemaining(names::add);
            for (String k : names) {
                JsonNode v = o.get(k);
                if (v.isTextual()) o.set(k, TextNode.valueOf(text(v.asText())));
                else rewrite(v);
            }
        } else if (n instanceof ArrayNode a) {
            for (int i = 0; i < a.size(); i++) {
                JsonNode v = a.get(i);
                if (v.isTextual()) a.set(i, TextNode.valueOf(text(v.asText())));
                else rewrite(v);
            }
        }
    }

    /**
     * Each rule runs on the previous rule's output, which is why specific patterns come first. The
     * second rule would otherwise consume the version and script name that the first needs after
     * "corroborated by".
     */
    static String text(String s) {
        // Rules apply once, in order; spacing and punctuation are tidied only if something changed.
        String t = s;
        for (Rule r : RULES) t = r.from().matcher(t).replaceAll(r.to());
        // Returning the original instance when no rule matched leaves untouched strings with their
        // own spacing and punctuation.
        if (t.equals(s)) return s;
        // Removed phrases leave gaps such as double spaces, " ," or an empty "()", and these
        // collapse them.
        return t.replaceAll("  +", " ").replaceAll(" ,", ",").replaceAll(",\\s*;", ";")
                .replaceAll(" ;", ";").replaceAll(" \\)", ")").replaceAll("\\(\\s*\\)", "");
    }
}
