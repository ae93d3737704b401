/*
 * Writes XML sync documents, and publish documents when an interface is configured, for
 * base-variant artifacts whose object has an entry in the mif settings, then an index of the
 * written files. The registered emitter looks up each object's structure and interface in
 * settings, builds row elements with rows(), wraps them with doc(), and writes through the
 * session. Message ids and timestamps derive only from the version, object, canonical rows and
 * configured epoch, so repeated builds over the same log give identical files.
 */
package au.com.tellara.mxh.build.emit;

import au.com.tellara.mxh.build.BuildKeys;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.Plugin;
import au.com.tellara.mxh.kernel.PluginContext;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MIF sync/publish documents for base artifacts whose object has an entry in
 * the "mif" settings. The index notes that the output should be validated
 * against the generated object-structure schema.
 */
public final class MifEmitter implements Plugin {
    public String id() { return "emit.mif"; }

    @Override public void apply(PluginContext pc, JsonNode c) {
        pc.register(BuildKeys.EMITTERS, pc.rowId(), (Emitter) e -> {
            JsonNode map = e.settings().path("mif");
            // The timestamp comes from build.epoch, not the clock; each Z is replaced with +00:00.
            String when = e.settings().path("build").path("epoch").asText("2026-01-01T00:00:00Z")
                .replace("Z", "+00:00");
            List<String> files = new ArrayList<>();
            for (JsonNode a : e.artifacts()) {
                if (!"base".equals(a.path("variant").asText("base"))) continue;
                String obj = a.path("object").asText();
                JsonNode m = map.path(obj);
                if (m.isMissingNode()) continue;
                String os = m.path("os").asText();
                // The publish interface is optional; when it is null, only the sync document is
                // written.
                String iface = m.path("publish").asText(null);
                // Sync rows carry action AddChange; publish rows are rebuilt without any action
                // attribute.
                String rows = rows(obj, a.path("rows"), "AddChange");
                // The first 16 characters of a hash over version, object and canonical rows,
                // shared by both documents and distinguished only by the mxh-sync- or mxh-pub-
                // prefix.
                String id = Json.sha256(e.version() + obj + Json.canonical(a.path("rows"))).substring(0, 16);
                e.write("mif/" + os + ".sync.xml",
                    doc("Sync" + os, os, rows, when, "mxh-sync-" + id, e.version()));
                files.add("mif/" + os + ".sync.xml");
                if (iface != null) {
                    e.write("mif/" + iface + ".publish.xml",
                        doc("Publish" + iface, os, rows(obj, a.path("rows"), null),
                            when, "mxh-pub-" + id, e.version()));
                    files.add("mif/" + iface + ".publish.xml");
                }
            }
            // The index is written only when at least one document was produced.
            if (!files.isEmpty()) {
                ObjectNode idx = Json.MAPPER.createObjectNode().put("version", e.version())
                    .put("note", "MIF XML convention; validate against your generated object-structure schema");
                ArrayNode arr = idx.putArray("files");
                files.forEach(arr::add);
                e.writeJson("mif/index.json", idx);
            }
        });
    }

    private static String doc(String root, String os, String rows, String when, String msgId, String version) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<" + root + " xmlns=\"http://www.ibm.com/maximo\" creationDateTime=\"" + when
            + "\" transLanguage=\"EN\" baseLanguage=\"EN\" messageID=\"" + msgId + "\">\n"
            + "  <!-- mxh fixture for Maximo " + version + " -->\n"
            + "  <" + os + "Set>\n" + rows + "  </" + os + "Set>\n"
            + "</" + root + ">\n";
    }

    /**
     * Fields are written in sorted name order, skipping underscore-prefixed and JSON-null fields,
     * with values passed through esc; e.g. {B:"x&y", A:1} gives <A>1</A> then <B>x&amp;y</B>.
     */
    private static String rows(String obj, JsonNode rows, String action) {
        StringBuilder sb = new StringBuilder();
        for (JsonNode r : rows) {
            sb.append("    <").append(obj).append(action == null ? "" : " action=\"" + action + "\"").append(">\n");
            List<String> keys = new ArrayList<>();
            r.fieldNames().forEachRemaining(keys::add);
            Collections.sort(keys);
            for (String k : keys) {
                if (k.startsWith("_") || r.get(k).isNull()) continue;
                sb.append("      <").append(k).append('>')
                  .append(esc(r.get(k).asText())).append("</").append(k).append(">\n");
            }
            sb.append("    </").append(obj).append(">\n");
        }
        return sb.toString();
    }

    private static String esc(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
