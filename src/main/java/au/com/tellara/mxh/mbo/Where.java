/*
 * Compiles a restricted where-clause string into a predicate over fake records. The text is split
 * on top-level AND. Each piece has stray and enclosing parentheses removed and is matched against
 * one pattern that yields attribute, operator and right-hand side. Each piece becomes a predicate,
 * and a record must satisfy all of them. Bind variables are read from the owner's current record
 * at parse time, not when the predicate runs. Values are compared as strings after normalising
 * with str.
 */
package au.com.tellara.mxh.mbo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small evaluator for the subset of MAXIMO where-clauses the fake sees:
 * {@code ATTR = 'value'}, {@code ATTR = :BIND}, {@code ATTR IN (...)},
 * {@code ATTR is null}, {@code ATTR is not null}, chained with AND, with
 * parentheses around groups stripped. Anything richer throws.
 * Join-qualified attribute names ({@code a.X}) are reduced to {@code X}.
 */
final class Where {
    private Where() {}

    /**
     * Group 1 is the attribute (letters, digits, underscore, dot). Group 2 is the operator, where
     * word operators need leading whitespace. Group 3 is the lazily matched remainder.
     */
    private static final Pattern CLAUSE = Pattern.compile(
            "(?i)^\\s*([A-Z0-9_.]+)\\s*(=|!=|<>|\\s+in\\s+|\\s+is\\s+not\\s+null|\\s+is\\s+null)\\s*(.*?)\\s*$");

    static java.util.function.Predicate<FakeRecord> parse(String where, FakeMbo owner) {
        // A null or blank clause matches every record.
        if (where == null || where.isBlank()) return r -> true;
        List<java.util.function.Predicate<FakeRecord>> preds = new ArrayList<>();
        for (String part : splitAnd(where)) {
            String p = stripParens(stripUnbalanced(part.trim()));
            Matcher m = CLAUSE.matcher(p);
            if (!m.matches())
                throw new UnsupportedOperationException("mxh fake where: unsupported clause '" + p + "'");
            String attr = m.group(1).toUpperCase();
            // Drops a join qualifier, e.g. "a.STATUS" becomes "STATUS".
            if (attr.contains(".")) attr = attr.substring(attr.lastIndexOf('.') + 1);
            // Normalises the operator, e.g. " IN " becomes "in" and " IS  NOT NULL" becomes "is
            // not null".
            String op = m.group(2).trim().toLowerCase().replaceAll("\\s+", " ");
            String rhs = m.group(3);
            String a = attr;
            switch (op) {
                // An empty string counts as null, as isNull defines.
                case "is null"      -> preds.add(r -> isNull(r.get(a)));
                case "is not null"  -> preds.add(r -> !isNull(r.get(a)));
                case "in" -> {
                    Set<String> vals = new HashSet<>();
                    String inner = stripParens(rhs.trim());
                    // Splits only on commas followed by an even number of quotes, i.e. outside
                    // quoted text, e.g. ('A,B', 'C') gives 'A,B' and 'C'.
                    for (String v : inner.split(",(?=(?:[^']*'[^']*')*[^']*$)")) vals.add(literal(v.trim(), owner));
                    preds.add(r -> vals.contains(str(r.get(a))));
                }
                case "=", "!=", "<>" -> {
                    String val = literal(rhs, owner);
                    // "!=" and "<>" both negate. Because Objects.equals is used, a null stored
                    // value never equals a quoted literal, so ATTR != 'X' matches records where
                    // ATTR is null.
                    boolean neg = !op.equals("=");
                    preds.add(r -> neg != Objects.equals(str(r.get(a)), val));
                }
                default -> throw new UnsupportedOperationException("mxh fake where: op " + op);
            }
        }
        return r -> preds.stream().allMatch(x -> x.test(r));
    }

    /** Split on top-level AND (case-insensitive), ignoring ANDs inside quotes. */
    private static List<String> splitAnd(String w) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuote = false;
        // simple scan with quote tracking
        cur.setLength(0);
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            // Each quote flips the state, so a doubled escaped quote flips twice and leaves the
            // state unchanged.
            if (c == '\'') inQuote = !inQuote;
            // AND must be surrounded by single spaces. i += 4 plus the loop increment skips all
            // five characters.
            if (!inQuote && i + 5 <= w.length()
                    && w.regionMatches(true, i, " and ", 0, 5)) {
                out.add(cur.toString()); cur.setLength(0); i += 4; continue;
            }
            if (!inQuote && i + 4 <= w.length() && w.regionMatches(true, i, " or ", 0, 4))
                throw new UnsupportedOperationException("mxh fake where: OR not supported — split into two sets");
            cur.append(c);
        }
        out.add(cur.toString());
        return out;
    }

    private static String stripParens(String s) {
        while (s.startsWith("(") && s.endsWith(")")) s = s.substring(1, s.length() - 1).trim();
        return s;
    }

    /** Drop a leading "(" or trailing ")" left unmatched after splitting a grouped clause. */
    private static String stripUnbalanced(String s) {
        // After splitting "(A = 'x' AND B = 'y')", the first piece "(A = 'x'" has one more "("
        // than ")", so only its leading paren is dropped.
        long open = s.chars().filter(ch -> ch == '(').count();
        long close = s.chars().filter(ch -> ch == ')').count();
        while (open > close && s.startsWith("(")) { s = s.substring(1).trim(); open--; }
        while (close > open && s.endsWith(")")) { s = s.substring(0, s.length() - 1).trim(); close--; }
        return s;
    }

    private static String literal(String raw, FakeMbo owner) {
        raw = raw.trim();
        // A bind such as ":SITEID" reads SITEID from the owner's record, so parsing without an
        // owner fails.
        if (raw.startsWith(":")) {
            if (owner == null) throw new UnsupportedOperationException("bind " + raw + " without owner");
            return str(owner.record().get(raw.substring(1)));
        }
        if (raw.startsWith("'") && raw.endsWith("'"))
            return raw.substring(1, raw.length() - 1).replace("''", "'");
        return raw;  // bare number/identifier
    }

    static boolean isNull(Object v) { return v == null || (v instanceof String s && s.isEmpty()); }

    /** Normalise a stored value to the string comparison domain. */
    static String str(Object v) {
        if (v == null) return null;
        if (v instanceof Boolean b) return b ? "1" : "0";
        // Whole doubles become integer text, e.g. 5.0 becomes "5" so it matches a bare 5 in a
        // clause, while 5.5 stays "5.5". Booleans compare as "1"/"0".
        if (v instanceof Double d && d == Math.rint(d)) return String.valueOf(d.longValue());
        return v.toString();
    }
}
