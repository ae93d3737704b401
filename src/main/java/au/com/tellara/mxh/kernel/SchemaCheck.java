package au.com.tellara.mxh.kernel;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Validates a document against a JSON Schema.
 *
 * A deliberately small subset: {@code $ref} within the schema,
 * {@code type}, {@code required}, {@code properties}, {@code additionalProperties},
 * {@code items}, {@code enum}, {@code minLength}.
 *
 * It is <em>not</em> a full JSON Schema validator, and it must not be mistaken
 * for one: every keyword it does not recognise is rejected with an exception
 * rather than silently treated as passing.
 */
public final class SchemaCheck {

    /** Keywords this validator applies. */
    private static final List<String> ENFORCED =
        List.of("$ref", "type", "required", "properties", "additionalProperties", "items", "enum", "minLength");

    /** Descriptive only: no effect on validation either way, so ignoring them is not an omission. */
    private static final List<String> ANNOTATIONS = List.of(
        "$schema", "$id", "title", "description", "$defs",
        "examples", "default", "deprecated", "readOnly", "writeOnly", "$comment");

    private final JsonNode root;
    private final List<String> errors = new ArrayList<>();

    private SchemaCheck(JsonNode root) { this.root = root; }

    /** Returns every violation, each naming the path it occurred at. Empty means valid. */
    public static List<String> validate(JsonNode schema, JsonNode doc) {
        // A fresh instance per call, so errors never carry over between calls. The root is kept so
        // $ref can resolve against the whole schema.
        SchemaCheck c = new SchemaCheck(schema);
        c.check(schema, doc, "");
        return c.errors;
    }

    /** Throws with the full list, so an author sees every problem in one cycle. */
    public static void require(JsonNode schema, JsonNode doc, String what) {
        List<String> errs = validate(schema, doc);
        if (!errs.isEmpty())
            throw new HarnessException(what + " does not match its schema:\n  " + String.join("\n  ", errs));
    }

    private void check(JsonNode s, JsonNode v, String at) {
        // A $ref replaces its node: keywords beside it are neither applied nor checked for being
        // unknown.
        if (s.has("$ref")) {
            String ref = s.path("$ref").asText();
            JsonNode target = resolve(ref);
            if (target == null) { errors.add(at + ": schema references " + ref + ", which is not in this schema"); return; }
            check(target, v, at);
            return;
        }
        // An unknown keyword is a fault in the schema, not the document, so it throws instead of
        // joining the error list.
        for (Iterator<String> it = s.fieldNames(); it.hasNext(); ) {
            String k = it.next();
            if (ENFORCED.contains(k) || ANNOTATIONS.contains(k)) continue;
            throw new HarnessException("schema at " + (at.isEmpty() ? "/" : at) + " uses \"" + k
                + "\", which SchemaCheck does not implement. Implement it or drop it — a keyword this validator ignores is a rule the schema claims to enforce and does not.");
        }
        // After a type mismatch the other keywords would only add noise, so this node stops here.
        if (s.has("type") && !typeMatches(s.get("type"), v)) { errors.add(at + ": expected " + s.get("type") + ", got " + kind(v)); return; }
        if (s.has("enum")) {
            boolean ok = false;
            for (JsonNode e : s.get("enum")) if (e.equals(v)) { ok = true; break; }
            if (!ok) errors.add(at + ": " + v + " is not one of " + s.get("enum"));
        }
        if (s.has("minLength") && v.isTextual() && v.asText().length() < s.get("minLength").asInt())
            errors.add(at + ": must not be empty");

        // required, properties and additionalProperties apply only when the value is an object.
        // Other values skip them.
        if (v.isObject()) {
            for (JsonNode r : s.path("required"))
                if (!v.has(r.asText())) errors.add(at + "/" + r.asText() + ": required, and absent");
            JsonNode props = s.path("properties");
            // Only a literal false closes the object. Any other value leaves undeclared properties
            // unchecked.
            boolean closed = s.path("additionalProperties").isBoolean() && !s.path("additionalProperties").asBoolean();
            for (Iterator<String> it = v.fieldNames(); it.hasNext(); ) {
                String k = it.next();
                if (props.has(k)) check(props.get(k), v.get(k), at + "/" + k);
                else if (closed) errors.add(at + "/" + k + ": not a property this schema declares");
            }
        }
        // Every element is checked against the one items schema, and the index becomes the path
        // segment, as in "/list/2".
        if (v.isArray() && s.has("items"))
            for (int i = 0; i < v.size(); i++) check(s.get("items"), v.get(i), at + "/" + i);
    }

    private JsonNode resolve(String ref) {
        // Only local pointers beginning "#/" resolve. Anything else is reported as not in this
        // schema.
        if (!ref.startsWith("#/")) return null;
        JsonNode n = root;
        for (String seg : ref.substring(2).split("/")) {
            // ~1 is decoded before ~0, so "~01" becomes "~1" and not "/".
            n = n.path(seg.replace("~1", "/").replace("~0", "~"));
            if (n.isMissingNode()) return null;
        }
        return n;
    }

    private static boolean typeMatches(JsonNode type, JsonNode v) {
        if (type.isArray()) {
            for (JsonNode t : type) if (is(t.asText(), v)) return true;
            return false;
        }
        return is(type.asText(), v);
    }

    private static boolean is(String t, JsonNode v) {
        return switch (t) {
            case "object"  -> v.isObject();
            case "array"   -> v.isArray();
            case "string"  -> v.isTextual();
            // A number parsed as 1.0 is not integral in Jackson, so it fails "integer".
            case "integer" -> v.isIntegralNumber();
            case "number"  -> v.isNumber();
            case "boolean" -> v.isBoolean();
            case "null"    -> v.isNull();
            // An unknown type name is a schema fault, so it throws instead of being recorded.
            default -> throw new HarnessException("unknown JSON Schema type: " + t);
        };
    }

    private static String kind(JsonNode v) {
        if (v.isObject()) return "object";
        if (v.isArray()) return "array";
        if (v.isTextual()) return "string";
        if (v.isIntegralNumber()) return "integer";
        if (v.isNumber()) return "number";
        if (v.isBoolean()) return "boolean";
        if (v.isNull()) return "null";
        return "missing";
    }
}
