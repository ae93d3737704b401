/*
 * Registers three emitters under BuildKeys.EMITTERS, each keyed by the current plugin row id. Each
 * emitter reads generated artifacts and other log payloads from an EmitSession and writes its
 * files through that session. Fixtures writes one JSON document per artifact, plus an index.
 * WireMock turns base artifacts, recorded exchanges and the REST settings into stub mappings and a
 * sorted index. Report renders a Markdown drift report from metadata, rule, presentation, finding,
 * artifact and LLM log entries. Plugin config is read in apply, but session data is read only when
 * the registered lambda later runs.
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
import java.util.List;

/* ---- fixtures ---------------------------------------------------------- */

public final class EmitPlugins {
    private EmitPlugins() {}

    public static final class Fixtures implements Plugin {
        public String id() { return "emit.fixtures"; }

        @Override public void apply(PluginContext pc, JsonNode c) {
            // Output directory, relative to the session output root; the config can omit it,
            // giving fixtures.
            String dir = c.path("dir").asText("fixtures");
            pc.register(BuildKeys.EMITTERS, pc.rowId(), (Emitter) e -> {
                var index = Json.MAPPER.createArrayNode();
                for (JsonNode a : e.artifacts()) {
                    String obj = a.path("object").asText();
                    String variant = a.path("variant").asText("base");
                    // The base variant keeps the bare object name and any other variant adds a dot
                    // and its name, e.g. object ASSET with variant big gives ASSET.big.json. Two
                    // artifacts with the same object and variant share one file, the later write
                    // replaces the earlier, and the index lists the name twice.
                    String file = obj + (variant.equals("base") ? "" : "." + variant) + ".json";
                    ObjectNode doc = Json.MAPPER.createObjectNode();
                    ObjectNode mxh = doc.putObject("mxh");
                    mxh.put("object", obj).put("variant", variant).put("version", e.version())
                       .put("profile", e.config().profile()).put("generator", a.path("generator").asText());
                    mxh.set("provenance", a.path("provenance"));
                    // Notes are added only when the artifact has at least one, so fixtures without
                    // notes carry no notes key.
                    if (a.path("notes").size() > 0) mxh.set("notes", a.path("notes"));
                    doc.set("rows", a.path("rows"));
                    e.writeJson(dir + "/" + file, doc);
                    index.add(file);
                }
                // Written after every fixture, this index lists file names relative to dir, in
                // artifact order.
                ObjectNode idx = Json.MAPPER.createObjectNode().put("version", e.version());
                idx.set("fixtures", index);
                e.writeJson(dir + "/index.json", idx);
            });
        }
    }

    /* ---- wiremock ---------------------------------------------------- */

    public static final class WireMock implements Plugin {
        public String id() { return "emit.wiremock"; }

        @Override public void apply(PluginContext pc, JsonNode c) {
            // Prefix for every stub URL path except recorded ones.
            String base = c.path("basePath").asText("/maximo/oslc");
            pc.register(BuildKeys.EMITTERS, pc.rowId(), (Emitter) e -> {
                // osMap gives each object its object-structure name and keys gives its key
                // attribute. A missing settings section yields missing nodes, so lookups below
                // return null.
                JsonNode osMap = e.settings().path("rest").path("objectStructures");
                JsonNode keys = e.settings().path("build").path("keys");
                List<String> files = new ArrayList<>();

                for (JsonNode a : e.artifacts()) {
                    // Only base variants whose object has an object-structure entry become stubs;
                    // others are skipped without output.
                    if (!"base".equals(a.path("variant").asText("base"))) continue;
                    String obj = a.path("object").asText();
                    String os = osMap.path(obj).asText(null);
                    if (os == null) continue;
                    // First metadata/os payload whose name matches the object structure; when
                    // there is none, no required-attribute defaults are added below.
                    JsonNode osMeta = e.of("metadata/os").stream()
                        .filter(x -> x.path("name").asText().equals(os)).findFirst().orElse(null);

                    // GET collection on the object structure
                    ArrayNode members = Json.MAPPER.createArrayNode();
                    // Each row becomes one member, with underscore-prefixed keys dropped and the
                    // rest lowercased, e.g. row {ASSETNUM: P1, _src: x} gives member {assetnum:
                    // P1}.
                    for (JsonNode r : a.path("rows")) {
                        ObjectNode m = members.addObject();
                        r.fields().forEachRemaining(f -> {
                            if (!f.getKey().startsWith("_")) m.set(f.getKey().toLowerCase(), f.getValue());
                        });
                        if (osMeta != null) osMeta.path("attrs").fields().forEachRemaining(f -> {
                            // Only attributes marked required and absent from the member are
                            // filled: false for YORN, 0 for INTEGER, DECIMAL and AMOUNT, and an
                            // empty string for any other type.
                            if (!f.getValue().path("required").asBoolean() || m.has(f.getKey())) return;
                            String t = f.getValue().path("type").asText();
                            if (t.equals("YORN")) m.put(f.getKey(), false);
                            else if (t.equals("INTEGER") || t.equals("DECIMAL") || t.equals("AMOUNT")) m.put(f.getKey(), 0);
                            else m.put(f.getKey(), "");
                        });
                    }
                    // WireMock picks the lowest priority number first, so this collection stub (5)
                    // ranks below recordings (3) and single-member stubs (1). It matches only when
                    // the request has no oslc.where parameter.
                    ObjectNode coll = mapping("GET", base + "/os/" + os, 5);
                    ((ObjectNode) coll.path("request")).putObject("queryParameters")
                        .putObject("oslc.where").put("absent", true);
                    ObjectNode body = ((ObjectNode) coll.path("response")).putObject("jsonBody");
                    body.set("member", members);
                    body.putObject("responseInfo").put("totalCount", members.size());
                    files.add(write(e, obj + ".collection", coll));

                    // One where-clause stub per member, matched on the object's key attribute
                    String keyAttr = keys.path(obj).asText(null);
                    // With no key attribute configured for the object, no per-member stubs are
                    // written.
                    if (keyAttr != null) {
                        for (JsonNode m : members) {
                            // Read from the lowercased member field; a member without it gives an
                            // empty string, so the clause becomes key="".
                            String kv = m.path(keyAttr.toLowerCase()).asText();
                            ObjectNode one = mapping("GET", base + "/os/" + os, 1);
                            ((ObjectNode) one.path("request")).putObject("queryParameters")
                                .putObject("oslc.where")
                                .put("equalTo", keyAttr.toLowerCase() + "=\"" + kv + "\"");
                            ObjectNode b = ((ObjectNode) one.path("response")).putObject("jsonBody");
                            b.putArray("member").add(m);
                            b.putObject("responseInfo").put("totalCount", 1);
                            // Characters other than letters, digits, underscore and hyphen become
                            // underscores in the file name, e.g. key "PUMP 10/A" gives
                            // ASSET.where.PUMP_10_A.json. A name already taken gets a numeric suffix.
                            String name = obj + ".where." + kv.replaceAll("[^A-Za-z0-9_-]", "_");
                            String unique = name;
                            // The suffix starts at 2, so a second ASSET.where.P1 becomes
                            // ASSET.where.P1.2 and a third ASSET.where.P1.3. The check compares
                            // against paths already returned by write, which carry the mappings/
                            // prefix and .json suffix.
                            for (int n = 2; files.contains("mappings/" + unique + ".json"); n++) unique = name + "." + n;
                            files.add(write(e, unique, one));
                        }
                    }
                }

                // Recorded exchanges become mappings.
                int i = 0;
                // Recordings are numbered from 0 in log order (recorded.0, recorded.1, ...). Each
                // takes its method from the request, defaulting to GET, and copies the whole
                // response node.
                for (JsonNode rec : e.of("source/recording")) {
                    ObjectNode m = mapping(rec.path("request").path("method").asText("GET"),
                        rec.path("request").path("path").asText(), 3);
                    m.set("response", rec.path("response"));
                    files.add(write(e, "recorded." + i++, m));
                }

                // 404 stub for /oslc/listmcptools when the profile does not have that endpoint.
                JsonNode rest = e.settings().path("rest");
                // The 404 stub is written unless listMcpToolsEndpoint reads as true; a missing
                // flag counts as false.
                if (!rest.path("listMcpToolsEndpoint").asBoolean(false)) {
                    // Matches any method at top priority; the body carries the rest evidence node.
                    ObjectNode m = mapping("ANY", base + "/listmcptools", 1);
                    ObjectNode r = (ObjectNode) m.path("response");
                    r.put("status", 404);
                    r.putObject("jsonBody").put("mxh", "/oslc/listmcptools is not present before 9.2")
                        .set("evidence", rest.path("evidence"));
                    files.add(write(e, "version.listmcptools-absent", m));
                }

                ObjectNode idx = Json.MAPPER.createObjectNode().put("version", e.version());
                var arr = idx.putArray("mappings");
                // Sorting keeps the index order independent of artifact and recording order.
                files.stream().sorted().forEach(arr::add);
                e.writeJson("wiremock/index.json", idx);
            });
        }

        /**
         * Request matches on method and exact urlPath; the response defaults to status 200 with a
         * JSON content type. Callers extend it by casting the request and response nodes back to
         * ObjectNode.
         */
        private static ObjectNode mapping(String method, String urlPath, int priority) {
            ObjectNode m = Json.MAPPER.createObjectNode().put("priority", priority);
            m.putObject("request").put("method", method).put("urlPath", urlPath);
            m.putObject("response").put("status", 200).putObject("headers")
                .put("Content-Type", "application/json");
            return m;
        }

        /**
         * Returns the path relative to wiremock/, the form used both in the index and in the
         * name-collision check.
         */
        private static String write(EmitSession e, String name, ObjectNode m) {
            String rel = "mappings/" + name + ".json";
            e.writeJson("wiremock/" + rel, m);
            return rel;
        }
    }

    /* ---- report (drift report from the build log) --------------------- */

    public static final class Report implements Plugin {
        public String id() { return "emit.report"; }

        @Override public void apply(PluginContext pc, JsonNode c) {
            pc.register(BuildKeys.EMITTERS, pc.rowId(), (Emitter) e -> {
                StringBuilder md = new StringBuilder();
                md.append("# mxh report \u2014 ").append(e.config().profile())
                  .append(" (Maximo ").append(e.version()).append(")\n\n");
                md.append("_Generated from the build log; `mxh replay` reproduces this file exactly._\n\n");
                md.append("## Layers\n\n");
                for (String l : e.config().layers()) md.append("- ").append(l).append('\n');

                // One table row per object across all metadata/summary payloads; the Attributes
                // column shows known over declared, e.g. 12/15.
                md.append("\n## Metadata provenance\n\n| Object | Class | Attributes | Source |\n|---|---|---|---|\n");
                for (JsonNode o : e.of("metadata/summary")) for (JsonNode m : o.path("objects"))
                    md.append("| ").append(m.path("name").asText())
                      .append(" | `").append(m.path("className").asText()).append("`")
                      .append(" | ").append(m.path("known").asInt()).append('/').append(m.path("declared").asInt())
                      .append(" | ").append(String.join("<br>", Json.stringList(m.path("provenance"))))
                      .append(" |\n");

                for (JsonNode o : e.of("metadata/summary")) {
                    // Each summary payload with domains adds its own Domains heading, so two such
                    // payloads give two sections.
                    if (o.path("domains").size() > 0) {
                        md.append("\n## Domains\n\n| Domain | Values | Provenance |\n|---|---|---|\n");
                        for (JsonNode d : o.path("domains"))
                            md.append("| ").append(d.path("name").asText())
                              .append(" | ").append(String.join(", ", Json.stringList(d.path("values"))))
                              .append(" | ").append(String.join("<br>", Json.stringList(d.path("provenance"))))
                              .append(" |\n");
                        md.append("\nBindings: ");
                        List<String> b = new ArrayList<>();
                        // Each binding renders as `key`→value, in the order of the bindings
                        // object.
                        o.path("bindings").fields().forEachRemaining(f ->
                            b.add("`" + f.getKey() + "`\u2192" + f.getValue().asText()));
                        md.append(String.join(", ", b)).append('\n');
                    }
                    JsonNode cov = o.path("fakeCoverage");
                    // The coverage line appears only when the summary has a fakeCoverage node, and
                    // the method-count clause only when MboRemoteMethods is present.
                    if (!cov.isMissingNode())
                        md.append("\nFake coverage: ").append(cov.path("mboMethodNames").asInt())
                          .append(" MboRemote method names faked")
                          .append(cov.has("MboRemoteMethods")
                              ? " (businessobjects.jar 9.2 exposes " + cov.path("MboRemoteMethods").asInt()
                                    + " MboRemote methods incl. overloads)" : "")
                          .append("; un-faked calls fail loudly in strict mode.\n");
                }

                md.append("\n## Behaviour rules\n\n");
                // Active rules are listed before inactive ones, each group in log order.
                for (JsonNode r : e.of("rule/active")) rule(md, r, "ACTIVE");
                for (JsonNode r : e.of("rule/inactive")) rule(md, r, "inactive here");

                List<JsonNode> pres = e.of("presentation/summary");
                // The Presentations table is omitted entirely when the log has no presentation
                // summaries.
                if (!pres.isEmpty()) {
                    md.append("\n## Presentations\n\n| File | App | MBO | Controls | Bound | Problems | "
                              + "Sigoptions | Bean classes |\n|---|---|---|---|---|---|---|---|\n");
                    for (JsonNode x : pres)
                        md.append("| ").append(x.path("file").asText())
                          .append(" | ").append(x.path("app").asText())
                          .append(" | ").append(x.path("mbo").asText())
                          .append(" | ").append(x.path("controls").asInt())
                          .append(" | ").append(x.path("bound").asInt())
                          .append(" | ").append(x.path("problems").asInt())
                          .append(" | ").append(String.join(", ", Json.stringList(x.path("sigoptions"))))
                          .append(" | ").append(String.join(", ", Json.stringList(x.path("beanclasses"))))
                          .append(" |\n");
                }

                // The jdk and rest settings share one json block; pretty falls back to compact
                // output if serialization fails.
                md.append("\n## Version settings\n\n```json\n")
                  .append(pretty(e.settings().path("jdk"))).append("\n")
                  .append(pretty(e.settings().path("rest"))).append("\n```\n");

                md.append("\n## Findings\n\n");
                List<JsonNode> f = e.of(BuildKeys.FINDING.name());
                if (f.isEmpty()) md.append("None.\n");
                else {
                    md.append("| Severity | Kind | Message |\n|---|---|---|\n");
                    // Pipes in messages are escaped so they do not split the table cell.
                    for (JsonNode x : f)
                        md.append("| ").append(x.path("severity").asText())
                          .append(" | ").append(x.path("kind").asText())
                          .append(" | ").append(x.path("message").asText().replace("|", "\\|")).append(" |\n");
                }

                md.append("\n## Artefacts\n\n| Object | Variant | Rows | Generator | Notes |\n|---|---|---|---|---|\n");
                // Rows shows the size of the rows node, which is 0 when missing; notes are joined
                // with semicolons and their pipes escaped.
                for (JsonNode a : e.artifacts())
                    md.append("| ").append(a.path("object").asText())
                      .append(" | ").append(a.path("variant").asText())
                      .append(" | ").append(a.path("rows").size())
                      .append(" | ").append(a.path("generator").asText())
                      .append(" | ").append(String.join("; ", Json.stringList(a.path("notes")))
                          .replace("|", "\\|"))
                      .append(" |\n");

                List<JsonNode> llm = e.of(BuildKeys.LLM.name());
                if (!llm.isEmpty()) {
                    md.append("\n## LLM exchanges (build-time only)\n\n");
                    // Each exchange shows either the skip reason or the accepted count with a
                    // cache or live marker, then the first 12 characters of the prompt hash.
                    for (JsonNode x : llm)
                        md.append("- ").append(x.path("model").asText())
                          .append(" \u2192 ").append(x.path("object").asText()).append('.')
                          .append(x.path("attr").asText())
                          .append(x.has("skipped") ? " \u2014 skipped: " + x.path("skipped").asText()
                              : " \u2014 accepted " + x.path("accepted").asInt()
                                  + (x.path("cached").asBoolean() ? " (cache)" : " (live)"))
                          .append(" `").append(x.path("promptSha256").asText().substring(0, 12)).append("`\n");
                }
                // The report goes through write rather than writeJson, so the Markdown is stored
                // exactly as built.
                e.write("reports/drift.md", md.toString());
            });
        }

        /**
         * Appends one bullet per rule with its state and since value, "-" when since is absent,
         * then nested bullets for evidence followed by assumptions.
         */
        private static void rule(StringBuilder md, JsonNode r, String state) {
            md.append("- **").append(r.path("rule").asText()).append("** (").append(state)
              .append(", since ").append(r.path("since").asText("-")).append(") \u2014 ")
              .append(r.path("summary").asText()).append('\n');
            for (String ev : Json.stringList(r.path("evidence")))
                md.append("  - evidence: ").append(ev).append('\n');
            for (String as : Json.stringList(r.path("assumptions")))
                md.append("  - assumption: ").append(as).append('\n');
        }

        private static String pretty(JsonNode n) {
            try { return Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(n); }
            catch (Exception e) { return n.toString(); }
        }
    }
}
