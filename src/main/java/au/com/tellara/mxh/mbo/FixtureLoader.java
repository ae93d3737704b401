package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Load a fixture JSON into the runtime as pre-existing data. Each row goes through
 * {@link FakeRuntime#insertRaw}.
 *
 * <p>Input shapes:
 * <pre>
 * { "mxh":{"object":"PM"}, "rows":[ {...}, ... ] }                 // flat
 * { "mxh":{"object":"PM"}, "member":[ {...}, ... ] }                // member shape
 * { "objects": { "PM":[...], "WOCHANGE":[...] } }                   // multi-object
 * </pre>
 * Keys starting with "_", the "href" key, keys containing ":" and nested objects or arrays are
 * ignored — they are not columns. Column names are uppercased.
 */
public final class FixtureLoader {

    private FixtureLoader() {}

    /** Load into a runtime; returns the number of rows inserted. */
    public static int load(FakeRuntime rt, InputStream in, String name) {
        JsonNode root;
        try {
            root = Json.MAPPER.readTree(in);
        } catch (Exception e) {
            // Parse failures are wrapped with the fixture name.
            throw new HarnessException("bad fixture " + name, e);
        }
        int n = 0;
        // "objects" takes precedence. When it is present, mxh.object, rows and member are ignored.
        if (root.has("objects")) {
            Iterator<Map.Entry<String, JsonNode>> it = root.get("objects").fields();
            while (it.hasNext()) {
                Map.Entry<String, JsonNode> e = it.next();
                n += rows(rt, e.getKey(), e.getValue());
            }
            return n;
        }
        // asText(null) yields null when mxh.object is absent.
        String obj = root.path("mxh").path("object").asText(null);
        if (obj == null) {
            throw new HarnessException("fixture " + name + " has no mxh.object and no objects{}");
        }
        // "rows" wins over "member". If both are missing, path gives a missing node that iterates
        // as empty, so 0 rows load.
        JsonNode rows = root.has("rows") ? root.get("rows") : root.path("member");
        return rows(rt, obj, rows);
    }

    private static int rows(FakeRuntime rt, String object, JsonNode rows) {
        int n = 0;
        for (JsonNode r : rows) {
            Map<String, Object> vals = new LinkedHashMap<>();
            r.fields().forEachRemaining(e -> {
                JsonNode v = e.getValue();
                String k = e.getKey();
                if (k.startsWith("_") || k.equals("href") || k.contains(":") || v.isContainerNode()) return;
                // Integral numbers become Long and other numbers Double. A JSON null stays null,
                // so applyDefaults may still fill that column.
                vals.put(k.toUpperCase(),
                        v.isNull() ? null
                                : v.isBoolean() ? v.booleanValue()
                                : v.isIntegralNumber() ? Long.valueOf(v.longValue())
                                : v.isNumber() ? Double.valueOf(v.doubleValue())
                                : v.asText());
            });
            // The object name is passed as written; insertRaw uppercases it.
            rt.insertRaw(object, vals);
            n++;
        }
        return n;
    }
}
