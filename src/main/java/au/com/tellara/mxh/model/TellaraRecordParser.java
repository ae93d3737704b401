package au.com.tellara.mxh.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Tellara's knowledge-base records into objects the checker consumes
 * offline.
 *
 * <p>Two record shapes are known.</p>
 *
 * <p><b>Shape A</b> is an object header, then one line per attribute.</p>
 *
 * <p><b>Shape B</b> uses a different syntax: an attribute count line rather
 * than a declared count in the header, and per-attribute scale, required and
 * persistence stated explicitly. It is parsed into the same {@link ObjectMeta}.</p>
 *
 * <p>Two deliberate choices:</p>
 * <ul>
 *   <li>Whether the record captured every attribute it declares is kept as a
 *       flag, so a finding that depends on a missing attribute can say so.</li>
 *   <li>The record's own content is <b>not</b> corrected; it is kept as stated.</li>
 * </ul>
 */
public final class TellaraRecordParser {

    /**
     * Static entry points only; the class is never instantiated.
     */
    private TellaraRecordParser() {}

    // ---- Shape B ----
    // Different syntax for the same kind of object, parsed into the same
    // ObjectMeta so the harness does not care which shape it was given.

    private static final Pattern OBJECT_B = Pattern.compile(
            "On Maximo ([0-9.]+), database object ([A-Z0-9_]+) is implemented by class ([\\w.$]+)");

    /**
     * MULTILINE lets ^ match at any line start; only the first count line found is used.
     */
    private static final Pattern COUNT_B = Pattern.compile(
            "^Attributes \\((\\d+)\\):", Pattern.MULTILINE);

    /**
     * Groups: 1 version, 2 object, 3 attribute, 4 title, 5 type, 6 length, 7 scale, 8 required, 9
     * persistence. The greedy title stops at the last ") of Maximo type", so a title with brackets
     * still matches.
     */
    private static final Pattern ATTR_B = Pattern.compile(
            "On Maximo ([0-9.]+), object ([A-Z0-9_]+) has attribute ([A-Z0-9_]+) \\((.*)\\) of Maximo type ([A-Z]+), length (\\d+), scale (\\d+); it is (required|optional) and (persistent|non-persistent)\\.?\\s*$");

    private static final Pattern SLUG = Pattern.compile(
            "^slug:\\s*(\\S+)", Pattern.MULTILINE);

    /**
     * Only the first "Web:" line counts. It becomes the provenance entry "tellara:<link>", or
     * "tellara:record" when there is none.
     */
    private static final Pattern URL = Pattern.compile(
            "^Web:\\s*(\\S+)", Pattern.MULTILINE);

    /**
     * Parses a db-object record; falls back to Shape B when no Shape-A header is found.
     *
     * @param recordText the text of the record.
     */
    public static ObjectMeta parse(String recordText) {
        Matcher om = OBJECT.matcher(recordText);
        // With no Shape-A header the record is tried as Shape B, which throws when that header is
        // missing too.
        if (!om.find()) return parseB(recordText);
        String version = om.group(1);
        String name = om.group(2);
        String entity = om.group(3);
        String cls = om.group(4);
        boolean persistent = om.group(5).equals("persistent");
        // A digit run beyond int range throws NumberFormatException here.
        int declared = Integer.parseInt(om.group(6));

        Map<String, AttrMeta> attrs = new LinkedHashMap<>();
        // \R splits on any line break, so CRLF and LF records parse alike.
        for (String raw : recordText.split("\\R")) {
            String line = raw.trim();
            // The list marker is removed before the bold prefix, so "- **Established fact:** ..."
            // reduces to the bare sentence.
            if (line.startsWith("- ")) line = line.substring(2);
            if (line.startsWith("**Established fact:**")) {
                line = line.substring("**Established fact:**".length()).trim();
            }
            Matcher am = ATTR.matcher(line);
            // In ATTR, group 2 is the attribute and group 3 the object. Lines about other objects
            // are skipped.
            if (!am.matches() || !am.group(3).equals(name)) continue;
            String flags = am.group(6) == null ? "" : am.group(6);
            // The scale, when stated, is one of the flags.
            int scale = 0;
            // Example: flags ", required, scale 2" give scale 2. With no scale flag it stays 0.
            Matcher sm = Pattern.compile("scale (\\d+)").matcher(flags);
            if (sm.find()) scale = Integer.parseInt(sm.group(1));
            AttrMeta a = new AttrMeta(
                    am.group(2),
                    MaxType.parse(am.group(4)),
                    Integer.parseInt(am.group(5)),
                    scale,
                    flags.contains("required"),
                    !flags.contains("non-persistent"),
                    am.group(7));
            // A record can describe an attribute twice; the first occurrence wins.
            attrs.putIfAbsent(a.name(), a);
        }
        List<String> prov = new ArrayList<>();
        Matcher u = URL.matcher(recordText);
        // Example: "Web: x" gives "tellara:x".
        prov.add("tellara:" + (u.find() ? u.group(1) : "record"));

        // Example: declared 12, captured 10 gives false. Capturing more than declared still counts
        // as complete, and a declared count of 0 is always complete.
        return new ObjectMeta(name, "mbo", entity, cls, persistent, declared,
                attrs.size() >= declared,   // complete unless the record names more than it captured
                version, prov, attrs);
    }

    /**
     * Shape B. The header does not state the physical table, so the entity is
     * left {@code null}.
     */
    private static ObjectMeta parseB(String recordText) {
        // The record matches neither shape.
        Matcher om = OBJECT_B.matcher(recordText);
        if (!om.find()) {
            throw new IllegalArgumentException(
                    "not an Tellara db-object record (no object header found)");
        }
        String version = om.group(1);
        String name = om.group(2);
        String cls = om.group(3);

        Map<String, AttrMeta> attrs = new LinkedHashMap<>();
        for (String raw : recordText.split("\\R")) {
            String line = raw.trim();
            if (line.startsWith("- ")) line = line.substring(2);
            Matcher am = ATTR_B.matcher(line);
            // Group order differs from ATTR: here 2 is the object and 3 the attribute.
            if (!am.matches() || !am.group(2).equals(name)) continue;
            String title = am.group(4);
            AttrMeta a = new AttrMeta(
                    am.group(3),
                    MaxType.parse(am.group(5)),
                    Integer.parseInt(am.group(6)),
                    Integer.parseInt(am.group(7)),
                    am.group(8).equals("required"),
                    am.group(9).equals("persistent"),
                    // A title that merely repeats the attribute name carries no title.
                    title.equals(am.group(3)) ? null : title);
            attrs.putIfAbsent(a.name(), a);
        }

        // Without a count line, the declared count is the number captured.
        Matcher cm = COUNT_B.matcher(recordText);
        // Example: "Attributes (5):" with 3 captured gives 5, which is incomplete. Without a count
        // line, complete is always true.
        int declared = cm.find() ? Integer.parseInt(cm.group(1)) : attrs.size();

        // Shape B never states persistence at the object level, so it is
        // derived: an object with any persistent attribute is a persistent object.
        boolean persistent = attrs.values().stream().anyMatch(AttrMeta::persistent);

        List<String> prov = new ArrayList<>();
        Matcher u = URL.matcher(recordText);
        prov.add("tellara:" + (u.find() ? u.group(1) : "record"));

        // The entity is null; ObjectMeta's NON_NULL leaves it out of the JSON.
        return new ObjectMeta(name, "mbo", null, cls, persistent, declared,
                attrs.size() >= declared, version, prov, attrs);
    }

    // ---- Shape A ----

    private static final Pattern OBJECT = Pattern.compile(
            "In Maximo ([0-9.]+), the ([A-Z0-9_]+) database object \\(entity ?([A-Z0-9_]*)\\) is implemented by the Java class ([\\w.$]+), is (persistent|non-persistent)(?:, a view)?, and defines (\\d+) attributes");

    // (?:, [a-z0-9 -]+)* lets the flag list span several commas
    // ("view, computed, non-persistent") without swallowing the title, which is
    // always quoted. Without it a computed non-persistent attribute fails the
    // whole line and drops out of the record.
    private static final Pattern ATTR = Pattern.compile(
            "In Maximo ([0-9.]+), the ([A-Z0-9_]+) attribute of the ([A-Z0-9_]+) object is of Maximo type ([A-Z]+), length (\\d+)((?:, [a-z0-9 -]+)*?)(?: \\(titled \"([^\"]*)\"\\))?\\.?\\s*$");

    /**
     * MULTILINE with a lazy capture: "Values: A, B, C." yields "A, B, C" without the final period.
     */
    private static final Pattern DOMAIN = Pattern.compile(
            "On Maximo ([0-9.]+), domain ([A-Z0-9_]+) is an? ([A-Z]+) domain\\. Values: ([^\\n]*?)\\.\\s*$",
            Pattern.MULTILINE);

    /** Parse a domain record into its name, type and values. */
    public static DomainMeta parseDomain(String recordText) {
        Matcher m = DOMAIN.matcher(recordText);
        if (!m.find()) {
            throw new IllegalArgumentException("not an Tellara domain record");
        }
        List<String> values = new ArrayList<>();
        // Items are trimmed and blank ones dropped: "A, ,B" gives [A, B].
        for (String v : m.group(4).split(",")) {
            if (!v.isBlank()) values.add(v.trim());
        }
        Matcher u = URL.matcher(recordText);
        // Domain records carry no synonyms, so the map is always empty here.
        return new DomainMeta(m.group(2), m.group(3), values, Map.of(),
                m.group(1), List.of("tellara:" + (u.find() ? u.group(1) : "record")));
    }

    /**
     * Returns the first "slug:" line's token, or empty when the record has none.
     */
    public static Optional<String> slug(String recordText) {
        Matcher m = SLUG.matcher(recordText);
        return m.find() ? Optional.of(m.group(1)) : Optional.empty();
    }
}
