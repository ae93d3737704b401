package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeMbo;
import au.com.tellara.mxh.mbo.FakeRecord;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The shared condition engine the rules use: "does this record match, and do related
 * rows satisfy a constraint". The {@link RuleCtx} supplies cross-object related access.
 * <p>
 * Related access is <b>multi-hop</b>: {@code related.through} is a chain
 * {@code [{object, join:{thisAttr:hopAttr,…}}, …]} that walks
 * <code>record → hop₍1₎ → hop₍2₎ → … → related</code>, joining each hop through
 * {@code RuleCtx.query} before the final related predicates
 * (status / isNull / greaterThan …) apply.
 */
public final class Cond {

    /**
     * Keys are upper-cased at load and values are compared case-insensitively, so
     * {"status":"appr"} matches STATUS "APPR".
     */
    private final Map<String, String> when = new LinkedHashMap<>();
    private final Map<String, String> whenNot = new LinkedHashMap<>();
    private final List<String> whenNull;
    private final List<String> whenNotNull;
    /** Related constraint blocks, in declared order. ALL must hold. */
    private final List<JsonNode> blocks = new ArrayList<>();
    /** Conjunctive predicates on the subject record. */
    private final JsonNode compare;

    /**
     * "related" may be one object or an array of them. Any block without a non-null "object" is
     * dropped silently, so it neither counts nor blocks firing.
     */
    public Cond(JsonNode c) {
        c.path("when").fields().forEachRemaining(e -> when.put(e.getKey().toUpperCase(), e.getValue().asText()));
        c.path("whenNot").fields().forEachRemaining(e -> whenNot.put(e.getKey().toUpperCase(), e.getValue().asText()));
        this.whenNull = upper(Json.stringList(c.path("whenNull")));
        this.whenNotNull = upper(Json.stringList(c.path("whenNotNull")));
        this.compare = c.path("compare");
        JsonNode r = c.path("related");
        if (r.isArray()) {
            for (JsonNode b : r) {
                if (b.hasNonNull("object")) {
                    blocks.add(b);
                }
            }
        } else if (r.isObject() && r.hasNonNull("object")) {
            blocks.add(r);
        }
    }

    /** @return true when the record's attributes satisfy every when/whenNot/whenNull/
     * whenNotNull/compare condition (related constraints are checked by {@link #fires}). */
    public boolean matches(FakeMbo m) {
        // eq treats null as "", so a when value of "" matches an attribute that is null.
        for (Map.Entry<String, String> e : when.entrySet()) {
            if (!eq(m.getString(e.getKey()), e.getValue())) return false;
        }
        for (Map.Entry<String, String> e : whenNot.entrySet()) {
            if (eq(m.getString(e.getKey()), e.getValue())) return false;
        }
        for (String a : whenNull) {
            if (!m.isNull(a)) return false;
        }
        for (String a : whenNotNull) {
            if (m.isNull(a)) return false;
        }
        // An absent "compare" is a missing node, which iterates as empty and so adds no
        // constraint.
        for (JsonNode cmp : compare) {
            if (!compares(cmp, m, null, null)) return false;
        }
        return true;
    }

    /** @return true if any related constraint block is declared. */
    public boolean hasRelated() { return !blocks.isEmpty(); }

    /**
     * The related rows of the first block for the given record.
     */
    public List<FakeRecord> relatedRows(RuleCtx ctx, FakeMbo m) { return relatedRows(ctx, m, null); }

    /**
     * Reads only the first block. No blocks and an indeterminate first block both give an empty
     * list, and the two cannot be told apart here.
     */
    public List<FakeRecord> relatedRows(RuleCtx ctx, FakeMbo m, Object inbound) {
        if (blocks.isEmpty()) {
            return List.of();
        }
        return rows(blocks.get(0), ctx, m, inbound).rows;
    }

    /**
     * Rows of one block, plus {@code determined}: true only when every {@code through}
     * hop and the final join actually produced a join key. A block with no resolvable
     * join is <em>indeterminate</em>, not "zero rows".
     */
    private record Rows(List<FakeRecord> rows, boolean determined) { }

    /**
     * Each hop fans out over every source row and concatenates the results without de-duplicating.
     * A row reached through two sources is therefore counted twice.
     */
    private Rows rows(JsonNode related, RuleCtx ctx, FakeMbo m, Object inbound) {
        // Walk the multi-hop chain: record →hop1→ hop2 … →rel
        List<Object> level = new ArrayList<>(); // FakeMbo on the first pass, FakeRecord after
        level.add(m);
        for (JsonNode hop : related.path("through")) {
            List<Object> next = new ArrayList<>();
            boolean joined = false;
            for (Object src : level) {
                Map<String, Object> k = joinKey(hop.path("join"), src, inbound);
                if (k == null) {
                    continue;
                }
                joined = true;
                // Each hop has its own join, and that join may also bind $value to the inbound
                // value.
                next.addAll(ctx.query(hop.path("object").asText().toUpperCase(), k));
            }
            if (!joined) {
                return new Rows(List.of(), false); // no join key to this hop ⇒ indeterminate
            }
            // Returning here skips the final join and all related-side predicates.
            if (next.isEmpty()) {
                return new Rows(List.of(), true);  // chain joined, genuinely no rows
            }
            level = next; // rows are records from here
        }
        List<FakeRecord> rows = new ArrayList<>();
        boolean joined = false;
        for (Object src : level) {
            Map<String, Object> key = joinKey(related.path("join"), src, inbound);
            if (key == null) {
                continue; // join attrs unresolvable on this path — skip it
            }
            joined = true;
            // "where" literals are merged into the key after the join terms, so a where entry with
            // the same upper-cased name replaces the joined value. joinKey returns a new map for
            // each source, so mutating it here is contained.
            related.path("where").fields().forEachRemaining(e -> key.put(e.getKey().toUpperCase(), whereValue(e.getValue())));
            rows.addAll(ctx.query(related.path("object").asText().toUpperCase(), key));
        }
        if (!joined) {
            return new Rows(List.of(), false);     // no join key resolved ⇒ indeterminate
        }
        // Related-side predicates applied in memory. Status attr defaults to STATUS.
        List<String> statusIn = upper(Json.stringList(related.path("statusIn")));
        List<String> statusNotIn = upper(Json.stringList(related.path("statusNotIn")));
        List<String> notNull = upper(Json.stringList(related.path("notNull")));
        List<String> isNull = upper(Json.stringList(related.path("isNull")));
        String sa = related.path("statusAttr").asText("STATUS").toUpperCase();
        JsonNode overlaps = related.path("overlaps");
        List<FakeRecord> out = new ArrayList<>();
        outer:
        for (FakeRecord r : rows) {
            Object v = r.get(sa);
            // A missing status reads as "". statusIn therefore drops such rows unless "" is
            // listed, and statusNotIn keeps them.
            String sv = v == null ? "" : String.valueOf(v).toUpperCase();
            if (!statusIn.isEmpty() && !statusIn.contains(sv)) continue;
            if (!statusNotIn.isEmpty() && statusNotIn.contains(sv)) continue;
            // An empty string counts as null for both notNull and isNull.
            for (String a : notNull) if (r.get(a) == null || String.valueOf(r.get(a)).isEmpty()) continue outer;
            for (String a : isNull) if (r.get(a) != null && !String.valueOf(r.get(a)).isEmpty()) continue outer;
            // whereNot: every named related-side key must differ from the literal (case-insensitive).
            for (Map.Entry<String, JsonNode> e : iterate(related.path("whereNot"))) {
                // A missing attribute compares as "", so whereNot {"X":""} drops every row that
                // lacks X.
                if (eq(str(r.get(e.getKey().toUpperCase())), e.getValue().asText())) continue outer;
            }
            // greaterThan: related-side attr must be > literal (skip row if it isn't a number or is ≤).
            for (Map.Entry<String, JsonNode> e : iterate(related.path("greaterThan"))) {
                Object cv = r.get(e.getKey().toUpperCase());
                // Only Number instances pass; a numeric string fails. A non-numeric literal reads
                // as 0.0.
                if (!(cv instanceof Number n) || n.doubleValue() <= e.getValue().asDouble()) continue outer;
            }
            // compare[]: conjunctive predicates on the triggering record vs. this related row.
            for (JsonNode cmp : related.path("compare")) {
                // Here unprefixed terms resolve on the related row, and $parent.X resolves on the
                // triggering record.
                if (!compares(cmp, m, r, inbound)) continue outer;
            }
            if (overlaps.isObject() && !overlaps(overlaps, m, r, inbound)) continue;
            out.add(r);
        }
        return new Rows(out, true);
    }

    /** A JSON boolean key value as 1/0, or text. */
    private static String whereValue(JsonNode v) {
        // true becomes "1" and false becomes "0". Every other node type is passed on as text.
        return v.isBoolean() ? (v.asBoolean() ? "1" : "0") : v.asText();
    }

    /** min of block 0 (default 1). */
    public int relatedMin() { return blocks.isEmpty() ? 1 : blocks.get(0).path("min").asInt(1); }

    /**
     * True when the record matches and every related block is determined and its row
     * count is within bounds: at most {@code max} when {@code max} is given, otherwise at
     * least {@code min} (default 1).
     */
    public boolean fires(RuleCtx ctx, FakeMbo m) { return fires(ctx, m, null); }

    /**
     * matches() runs first, so related queries run only for records that already match.
     */
    public boolean fires(RuleCtx ctx, FakeMbo m, Object inbound) {
        if (!matches(m)) {
            return false;
        }
        for (JsonNode b : blocks) {
            Rows rs = rows(b, ctx, m, inbound);
            if (!rs.determined) {
                return false; // indeterminate ⇒ does not fire (covers min AND max)
            }
            int n = rs.rows.size();
            // When "max" is present, "min" is ignored. {min:2,max:5} checks only n ≤ 5, so zero
            // rows still fire.
            if (b.has("max")) {
                if (n > b.path("max").asInt()) {
                    return false;
                }
            } else if (n < b.path("min").asInt(1)) {
                return false;
            }
        }
        return true;
    }

    // ---- compare[] engine ---------------------------------------------------------

    /** Evaluates one {@code compare[]} predicate. A missing/unresolved operand fails it. */
    private static boolean compares(JsonNode cmp, FakeMbo m, FakeRecord r, Object inbound) {
        // A non-object entry passes vacuously.
        if (!cmp.isObject()) {
            return true;
        }
        // A missing "left" or "right" reads as "", which term() resolves to null, so the predicate
        // fails.
        Object a = term(cmp.path("left").asText(), m, r, inbound);
        Object b = term(cmp.path("right").asText(), m, r, inbound);
        if (a == null || b == null) {
            return false;
        }
        Integer c = compareValues(a, b);
        if (c == null) {
            return false;
        }
        // The op is case-insensitive. Any unrecognised op falls back to equality.
        switch (cmp.path("op").asText("eq").toLowerCase()) {
            case "ne", "neq", "!=":  return c != 0;
            case "gt", ">":          return c > 0;
            case "gte", "ge", ">=":  return c >= 0;
            case "lt", "<":          return c < 0;
            case "lte", "le", "<=":  return c <= 0;
            default:                 return c == 0; // eq
        }
    }

    /**
     * Interval collision: two date/time ranges overlap when neither wholly precedes the
     * other. Any missing bound is treated as open-ended; if every bound is unresolvable
     * there is no collision.
     */
    private static boolean overlaps(JsonNode o, FakeMbo m, FakeRecord r, Object inbound) {
        // The checks are strict <, so ranges that only touch still collide. An end of 10:00
        // against a withStart of 10:00 overlaps.
        Long s1 = millis(term(o.path("start").asText(), m, r, inbound));
        Long e1 = millis(term(o.path("end").asText(), m, r, inbound));
        Long s2 = millis(term(o.path("withStart").asText(), m, r, inbound));
        Long e2 = millis(term(o.path("withEnd").asText(), m, r, inbound));
        if (e1 != null && s2 != null && e1 < s2) return false; // one ends before the other starts
        if (e2 != null && s1 != null && e2 < s1) return false;
        return s1 != null || s2 != null || e1 != null || e2 != null; // at least one bound to compare
    }

    /**
     * Resolves a comparand term: {@code $value} → the inbound value being set;
     * {@code !LITERAL!} → the literal (case preserved); {@code $parent.X} → the
     * triggering record's {@code X}; otherwise a field on the related row {@code r} (or,
     * with no related row, the triggering record). Returns null when unresolvable.
     */
    private static Object term(String t, FakeMbo m, FakeRecord r, Object inbound) {
        if (t == null || t.isEmpty()) {
            return null;
        }
        // $value is checked before the !literal! form. "!" alone (length 1) falls through to a
        // field lookup, and "!!" yields the empty string.
        if ("$value".equals(t)) {
            return inbound;
        }
        if (t.length() > 1 && t.startsWith("!") && t.endsWith("!")) {
            return t.substring(1, t.length() - 1);
        }
        // The $parent. prefix is matched case-insensitively. The remaining name is upper-cased and
        // read raw.
        if (t.regionMatches(true, 0, "$parent.", 0, 8)) {
            return m == null ? null : m.raw(t.substring(8).toUpperCase());
        }
        return r != null ? r.get(t.toUpperCase()) : (m == null ? null : m.raw(t.toUpperCase()));
    }

    /**
     * Compares two non-null operands. Numbers compare numerically (a numeric string vs a
     * number too), date-like values by instant, booleans by truthiness, and otherwise a
     * case-insensitive string compare.
     */
    private static Integer compareValues(Object a, Object b) {
        // Numeric comparison is tried first, so "10" vs "9" compares 10 > 9 rather than by string
        // order.
        Double da = num(a), db = num(b);
        if (da != null && db != null) {
            return Double.compare(da, db);
        }
        Long ta = millis(a), tb = millis(b);
        if (ta != null && tb != null) {
            return Long.compare(ta, tb);
        }
        // Reached only when neither side is numeric or date-like. true equals "Y", "yes" and 1
        // here, because num() rejects the Boolean.
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        // The final fallback is a case-insensitive string order.
        return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
    }

    /** Truthiness: Y/1/true/yes. */
    private static boolean bool(Object v) {
        if (v instanceof Boolean bo) {
            return bo;
        }
        String s = String.valueOf(v).trim().toUpperCase();
        return s.equals("Y") || s.equals("1") || s.equals("TRUE") || s.equals("YES");
    }

    /** Numeric view of a number / numeric string, else null. */
    private static Double num(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        if (v instanceof Boolean) {
            return null;
        }
        try {
            return Double.valueOf(String.valueOf(v).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Epoch millis for a date-like operand — a {@link Date}/{@code Instant}, or an ISO-8601
     * string — else null. Tries datetime / date / time forms; a bare date is the value at
     * midnight UTC; a bare time is a fixed 1970-01-01 instant so times still order+overlap.
     */
    private static Long millis(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date d) {
            return d.getTime();
        }
        if (v instanceof Instant i) {
            return i.toEpochMilli();
        }
        // Numbers are never read as epoch millis, so a number against a date string falls through
        // to string compare.
        if (v instanceof Number) {
            return null;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        // Offset-bearing forms are tried first. A zone-less datetime is then taken as UTC.
        try {
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (RuntimeException ignored) {
            /* fall through */
        }
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (RuntimeException ignored) {
            /* fall through */
        }
        try {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException ignored) {
            /* fall through */
        }
        try {
            return LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException ignored) {
            /* fall through */
        }
        try {
            // "08:30" becomes 30,600,000 ms. Bare times therefore order sensibly only against
            // other bare times.
            return LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1))
                    .toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The map is relatedAttr→sourceAttr. The key side is upper-cased, but the source attribute is
     * read exactly as written. If any join value is null or empty, the whole key is null and the
     * source is skipped. An empty join gives an empty key, not null, so the query carries no join
     * terms.
     */
    private static Map<String, Object> joinKey(JsonNode join, Object src, Object inbound) {
        Map<String, Object> key = new LinkedHashMap<>();
        for (Map.Entry<String, JsonNode> e : iterate(join)) {
            String from = e.getValue().asText();
            Object v = "$value".equals(from) ? inbound
                    : (src instanceof FakeMbo mb ? mb.raw(from) : ((FakeRecord) src).get(from));
            if (v == null || String.valueOf(v).isEmpty()) return null;
            key.put(e.getKey().toUpperCase(), v);
        }
        return key;
    }

    /**
     * Copies the fields into a list so they can be used in a for-each. A missing node yields
     * nothing.
     */
    private static Iterable<Map.Entry<String, JsonNode>> iterate(JsonNode n) {
        List<Map.Entry<String, JsonNode>> l = new ArrayList<>();
        n.fields().forEachRemaining(l::add);
        return l;
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    /**
     * null and "" are equal, and the match is case-insensitive.
     */
    static boolean eq(String a, String b) {
        return (a == null ? "" : a).equalsIgnoreCase(b == null ? "" : b);
    }

    static List<String> upper(List<String> in) {
        List<String> out = new ArrayList<>(in.size());
        for (String s : in) {
            out.add(s.toUpperCase());
        }
        return out;
    }

    /**
     * Resolves a status value list to upper-cased internal values through the domain
     * (values pass through unchanged when no domain is given).
     */
    static Set<String> statuses(RuleCtx ctx, String domain, List<String> raw) {
        Set<String> out = new LinkedHashSet<>();
        for (String s : raw) {
            // Without a domain, values are only upper-cased. With a domain, each is mapped through
            // ctx.internal first.
            out.add((domain == null || domain.isEmpty()) ? s.toUpperCase() : ctx.internal(domain, s).toUpperCase());
        }
        return out;
    }
}
