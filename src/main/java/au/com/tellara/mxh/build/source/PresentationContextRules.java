package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.ui.Control;

import com.fasterxml.jackson.databind.JsonNode;

import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

/** Small applicability predicates implementing the rules cited by presentation provenance. */
public final class PresentationContextRules {
    private static final String RESOURCE = "/mxh/rules/presentation-context-v1.json";
    public static final String ID;
    private static final byte[] BYTES; private static final JsonNode RULE; public static final String SHA256;
    static {
        // Order matters: RULE parses BYTES, ID reads RULE and SHA256 hashes BYTES. A failure here
        // fails class initialisation.
        BYTES = bytes(); RULE = document(); ID = RULE.path("ruleId").asText(); SHA256 = digest();
    }

    public record Match(String object, String ruleId) {}

    private PresentationContextRules() {}

    /** Applies a rule only when the version is targeted and the control itself carries the
     *  designer object and bean class of a listed context, with no runtime source of its own. */
    public static Match match(Control c, String version) {
        boolean supported = false;
        // The version must match a targetVersions entry exactly. A document with no targetVersions
        // never matches.
        for (JsonNode v : RULE.path("targetVersions")) if (v.asText().equals(version)) supported = true;
        if (!supported) return null;
        // A runtime datasource or authored MBO kind is stronger provenance than a designer hint.
        for (String override: new String[]{"datasrc", "parentdatasrc", "mboname", "relationship"})
            if (c.attr(override) != null) return null;
        String object = c.attr("designermboname"), bean = c.attr("beanclass");
        if (object == null || bean == null) return null;
        // Only the designer object is trimmed and uppercased; control type and bean class must
        // match exactly as written.
        object = object.trim().toUpperCase(Locale.ROOT);
        for (JsonNode row : RULE.path("contexts"))
            if (row.path("controlType").asText().equals(c.type())
                    && row.path("beanClass").asText().equals(bean)
                    && row.path("designerObject").asText().equals(object)) return new Match(object, ID);
        return null;
    }

    private static byte[] bytes() {
        try (var in = PresentationContextRules.class.getResourceAsStream(RESOURCE)) {
            if (in == null) throw new IllegalStateException("Missing presentation context rule " + RESOURCE);
            return in.readAllBytes();
        } catch (Exception e) { throw new IllegalStateException("Cannot read presentation context rule", e); }
    }

    private static JsonNode document() {
        try { return Json.MAPPER.readTree(BYTES); }
        catch (Exception e) { throw new IllegalStateException("Invalid presentation context rule", e); }
    }

    private static String digest() {
        // Hex SHA-256 of the exact resource bytes, so any byte change, whitespace included,
        // changes it.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(BYTES)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
}
