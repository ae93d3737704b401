package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.MaxType;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Field-value conversion against the attribute metadata: incoming values are stored in a
 * type-faithful form (booleans, longs, doubles, dates as {@code java.util.Date}, case-folded
 * strings), and stored values are rendered as display strings (dates in UTC, decimals at
 * column scale).
 */
final class Coerce {

    private Coerce() {}

    static Object toStored(AttrMeta meta, Object v) {
        if (v == null) {
            return null;
        }
        MaxType t = meta == null ? MaxType.UNKNOWN : meta.type();
        // Without metadata the value is kept as given, except a Date is copied so later caller
        // changes do not alter the stored value.
        if (t == MaxType.UNKNOWN) {
            return v instanceof Date d ? new Date(d.getTime()) : v;
        }
        if (t.isBoolean()) {
            return toBool(v);
        }
        if (t.isWholeNumber()) {
            // Text goes through double after dropping comma grouping, so "1,234.9" stores 1234
            // (truncated toward zero).
            return v instanceof Number n ? n.longValue()
                    : (long) Double.parseDouble(v.toString().replace(",", ""));
        }
        if (t.isDecimal()) {
            return v instanceof Number n ? n.doubleValue()
                    : Double.parseDouble(v.toString().replace(",", ""));
        }
        if (t.isTemporal()) {
            return toDate(v);
        }
        // A Date given for a text field is stored in ISO instant form.
        String s = v instanceof Date d ? d.toInstant().toString() : v.toString();
        if (t == MaxType.UPPER) {
            s = s.toUpperCase();
        }
        if (t == MaxType.LOWER) {
            s = s.toLowerCase();
        }
        return s;
    }

    static boolean toBool(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            // Uses intValue, so 0.5 truncates to 0 and reads as false.
            return n.intValue() != 0;
        }
        String s = v.toString().trim().toUpperCase();
        // Any other text, including "N" or an empty string, is false.
        return s.equals("Y") || s.equals("1") || s.equals("TRUE") || s.equals("YES");
    }

    /** Normalises a value to a {@link Date}; accepts Date, Instant, epoch millis and ISO-8601 text (UTC when no offset). */
    static Date toDate(Object v) {
        if (v instanceof Date d) {
            return new Date(d.getTime());
        }
        if (v instanceof Instant ins) {
            return Date.from(ins);
        }
        if (v instanceof Number n) {
            return new Date(n.longValue());
        }
        String s = v.toString().trim();
        // Order matters: explicit offset first, then a Z instant, then a local date-time taken as
        // UTC, then a date at UTC midnight. Last comes a bare time on 1970-01-01 UTC, e.g. "10:30"
        // becomes 1970-01-01T10:30Z.
        try {
            return Date.from(OffsetDateTime.parse(s).toInstant());
        } catch (Exception e) { /* try next */ }
        try {
            return Date.from(Instant.parse(s));
        } catch (Exception e) { /* try next */ }
        try {
            return Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC));
        } catch (Exception e) { /* try next */ }
        try {
            return Date.from(LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC));
        } catch (Exception e) { /* try next */ }
        try {
            return Date.from(LocalTime.parse(s).atDate(LocalDate.of(1970, 1, 1))
                    .toInstant(ZoneOffset.UTC));
        } catch (Exception e) { /* give up */ }
        throw new IllegalArgumentException("not a date/time: " + s);
    }

    /** The display string of a field value per its declared type. */
    static String asString(AttrMeta meta, Object stored) {
        if (stored == null) {
            // Null renders as an empty string, never "null".
            return "";
        }
        if (stored instanceof Boolean b) {
            return b ? "Y" : "N";
        }
        if (stored instanceof Date d) {
            // A date with no metadata renders as a full ISO instant.
            MaxType t = meta == null ? MaxType.DATETIME : meta.type();
            Instant i = d.toInstant();
            return switch (t) {
                case DATE -> DateTimeFormatter.ISO_LOCAL_DATE.format(i.atZone(ZoneOffset.UTC));
                case TIME -> DateTimeFormatter.ISO_LOCAL_TIME.format(i.atZone(ZoneOffset.UTC));
                default -> i.toString();
            };
        }
        if (stored instanceof Double dbl && meta != null && meta.scale() > 0) {
            // Scale 2 renders 3.14159 as "3.14"; String.format uses the default locale, so the
            // decimal separator can vary.
            return String.format("%." + meta.scale() + "f", dbl);
        }
        return stored.toString();
    }

    /** The length of a stored string value (0 when the value is not a string). */
    static int textLength(Object stored) {
        return stored instanceof String s ? s.length() : 0;
    }
}
