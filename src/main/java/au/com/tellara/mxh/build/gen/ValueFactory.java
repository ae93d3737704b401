/*
 * Produces one JSON value for a metadata attribute, choosing its shape from the attribute's type,
 * length and scale and from the variant name. Every random choice comes from the caller's
 * SplittableRandom, so the same generator state gives the same value; dates and times are offsets
 * from the epoch given at construction. Text is cut to the attribute length after it is built.
 * literal separately turns configured strings into typed nodes.
 */
package au.com.tellara.mxh.build.gen;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.MaxType;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.SplittableRandom;

/**
 * Deterministic, length-aware value generation per MBS type: respects numeric
 * ranges/precision and text length for a given random source.
 */
final class ValueFactory {
    private static final String[] VERBS = {"Inspect", "Replace", "Repair", "Check", "Calibrate",
        "Lubricate", "Clean", "Test"};
    private static final String[] NOUNS = {"pump seal", "valve", "motor bearing", "filter",
        "drive belt", "gearbox", "sensor", "coupling"};
    private static final String[] FAULTS = {"leak", "noise", "vibration", "overheating",
        "low pressure", "trip", "corrosion", "wear"};

    private final Instant epoch;

    ValueFactory(Instant epoch) {
        this.epoch = epoch;
    }

    /** Generates a value for an attribute under a given data-shape variant. */
    JsonNode value(AttrMeta attr, SplittableRandom rng, String kase) {
        // Unknown types are treated as ALN, and a missing length defaults to 10.
        MaxType type = attr.type() == MaxType.UNKNOWN ? MaxType.ALN : attr.type();
        int len = attr.length() > 0 ? attr.length() : 10;
        boolean max = "maxlen".equals(kase);
        if (type.isBoolean()) {
            return BooleanNode.valueOf(max || rng.nextBoolean());
        }
        if (type.isWholeNumber()) {
            // The cap is 10 to the power min(len, 9), minus 1, limited to Short.MAX_VALUE for
            // SMALLINT; length 4 gives 9999, and random draws never exceed 1000.
            long cap = (long) Math.min(Math.pow(10, Math.min(len, 9)) - 1,
                type == MaxType.SMALLINT ? Short.MAX_VALUE : Long.MAX_VALUE);
            return LongNode.valueOf(max ? cap : rng.nextLong(0, Math.min(cap, 1000) + 1));
        }
        if (type == MaxType.DURATION) {
            // Non-max durations are quarter steps from 0 to 40.0.
            return DoubleNode.valueOf(max ? 9999.75 : rng.nextInt(0, 161) / 4.0);
        }
        if (type.isDecimal()) {
            int scale = attr.scale() > 0 ? attr.scale() : 2;
            // Leaves room for the scale digits: length 8 with scale 2 gives a cap of 999999.99;
            // random values run from 0 to 999.99 and are capped.
            double cap = Math.pow(10, Math.max(1, Math.min(len, 12) - scale)) - Math.pow(10, -scale);
            double value = max
                ? cap
                : Math.min(rng.nextInt(0, 100000) / 100.0, cap);
            value = Math.round(value * Math.pow(10, scale)) / Math.pow(10, scale);
            return DoubleNode.valueOf(value);
        }
        if (type == MaxType.DATE) {
            // Non-max dates are 0 to 365 days after the epoch's UTC date.
            LocalDate date = max ? LocalDate.of(2028, 2, 29)
                : LocalDate.ofInstant(epoch, ZoneOffset.UTC).plusDays(rng.nextInt(0, 366));
            return TextNode.valueOf(date.toString());
        }
        if (type == MaxType.DATETIME) {
            Instant instant = max ? Instant.parse("2026-12-31T23:59:59Z")
                : epoch.plusSeconds(900L * rng.nextInt(0, 35040));
            return TextNode.valueOf(instant.toString());
        }
        if (type == MaxType.TIME) {
            return TextNode.valueOf(max ? "23:59:59"
                : LocalTime.of(rng.nextInt(6, 18), 15 * rng.nextInt(0, 4)).toString() + ":00");
        }
        return TextNode.valueOf(text(attr, type, len, rng, kase));
    }

    private static String text(AttrMeta attr, MaxType type, int len, SplittableRandom rng, String kase) {
        String result;
        if ("maxlen".equals(kase)) {
            // Fills the full length: length 5 gives MXHZZ and length 2 gives MX.
            result = ("MXH" + "Z".repeat(len)).substring(0, len);
        } else if ("unicode".equals(kase)) {
            result = "Caf\u00e9 \u00fcn\u00efc\u00f8d\u00e9 \u2013 test \u2713";
        } else if (type == MaxType.GL) {
            result = String.format("%04d-%03d-%03d", rng.nextInt(1000, 10000),
                rng.nextInt(100, 1000), rng.nextInt(100, 1000));
        } else if (attr.name().contains("DESC") || attr.name().equals("MEMO")) {
            result = VERBS[rng.nextInt(VERBS.length)] + " " + NOUNS[rng.nextInt(NOUNS.length)]
                + " - " + FAULTS[rng.nextInt(FAULTS.length)];
        } else {
            // Name abbreviation plus a number from 1 to 99999, truncated below if it is too long.
            result = abbrev(attr.name()) + Integer.toString(rng.nextInt(1, 100000));
        }
        if (type == MaxType.UPPER) {
            result = result.toUpperCase();
        }
        if (type == MaxType.LOWER) {
            result = result.toLowerCase();
        }
        // Truncation comes after case mapping, so the result never exceeds len.
        return result.length() > len ? result.substring(0, len) : result;
    }

    private static String abbrev(String attrName) {
        // Vowels and underscores are removed: LOCATION becomes LCTN and then LCT; AREA leaves only
        // R, so it falls back to ARE.
        String stripped = attrName.replaceAll("[AEIOU_]", "");
        return (stripped.length() >= 3 ? stripped.substring(0, 3)
            : attrName.substring(0, Math.min(3, attrName.length()))).toUpperCase();
    }

    /** Coerce a YAML string to a typed JSON node ("42" → number). */
    static JsonNode literal(String raw) {
        // Parses as YAML, so "42" becomes a number and "true" a boolean; anything that fails to
        // parse stays text.
        try {
            return Json.YAML.readTree(raw);
        } catch (Exception e) {
            return TextNode.valueOf(raw);
        }
    }
}
