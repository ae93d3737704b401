/*
 * Reads an assessment.json from a run directory and projects its findings, without changing them,
 * into decision.json, decision.html and actions.xlsx. run parses the options and loads the inputs,
 * then calls project. project classifies each finding through classify and contextualClassify,
 * groups the findings that need work into prioritised, numbered work items, and keeps a
 * per-finding trace keyed by the zero-based original index. Optional reviewer highlights are
 * checked against the findings and against estate source files before they are attached. html and
 * workbook both render the same Result, so they must run after project and after highlights are
 * set.
 */
package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Deterministic customer decision projection over an unchanged assessment.
 */
public final class DecisionReport {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private DecisionReport() {}

    /**
     * The HTML classification table lists these in declaration order. The work-item sort compares
     * category names as text, not by ordinal.
     */
    public enum Category {
        CONFIRMED_INCOMPATIBILITY,
        VALIDATION_REQUIRED,
        CUSTOMER_EXTENSION,
        DORMANT_DEFINITION,
        INFORMATIONAL_DELTA
    }

    /**
     * One finding with its zero-based position in the assessment's findings array and its
     * contextual category. Every originalIndex and originalIndices value in the output refers back
     * to this index.
     */
    private record Entry(int index, JsonNode source, Category category) {}

    /**
     * json is the decision.json tree; highlights are added to it later. entries holds one Entry
     * per finding in input order. items holds the work-item nodes in final sorted order, and these
     * same nodes are added to json's workItems array.
     */
    private record Result(ObjectNode json, List<Entry> entries, List<ObjectNode> items) {}

    /**
     * Options can hold several values per key, and option keeps the last one. --from is required
     * and resolved against root, and --out defaults to build/mxh-decision. Returns 0 on success;
     * failures surface as HarnessException, and other exceptions are wrapped with a
     * "decision-report: " prefix.
     */
    public static int run(Map<String, List<String>> options, Path root) {
        var fromValue = option(options, "from", null);
        if (fromValue == null) throw new HarnessException("decision-report: --from is required");
        var run = root.resolve(fromValue);
        var output = root.resolve(option(options, "out", "build/mxh-decision"));
        var assessmentFile = run.resolve("assessment.json");
        // Checked before anything is read or created, so a bad --from leaves no output directory
        // behind.
        if (!Files.isRegularFile(assessmentFile)) {
            throw new HarnessException("decision-report: assessment.json not found under " + run);
        }
        try {
            var assessment = Json.MAPPER.readTree(Files.readString(assessmentFile));
            // Rejected before createDirectories runs, so an assessment without a findings array
            // never produces an empty output folder.
            if (!assessment.path("findings").isArray())
                throw new HarnessException("decision-report: assessment has no findings array");
            Files.createDirectories(output);
            var estateValue = option(options, "estate", null);
            // Made absolute and normalised so the containment check in highlights and the prefix
            // stripping in displaySite compare against one root.
            var estate = estateValue == null ? null : root.resolve(estateValue).toAbsolutePath().normalize();
            JsonNode instances = null;
            // With --estate, the cron instance file is mandatory and must be a JSON array. Without
            // it, instances stays null and contextualClassify never moves a finding to dormant.
            if (estateValue != null) {
                var instanceFile = estate.resolve("configuration/crontaskinstance.json");
                if (!Files.isRegularFile(instanceFile)) {
                    throw new HarnessException("decision-report: --estate has no configuration/crontaskinstance.json: " + instanceFile);
                }
                instances = Json.MAPPER.readTree(Files.readString(instanceFile));
                if (!instances.isArray()) throw new HarnessException("decision-report: cron instances must be an array: " + instanceFile);
            }
            var report = project(assessment, instances);
            var highlights = option(options, "highlights", null);
            // Attached after projection. html and workbook look for this key to decide what their
            // first section shows.
            if (highlights != null) {
                report.json.set("highlights", highlights(assessment, estate, root.resolve(highlights)));
            }
            Files.writeString(output.resolve("decision.json"),
                    Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(report.json) + "\n");
            Files.writeString(output.resolve("decision.html"), html(assessment, report, estate));
            workbook(assessment, report, estate).write(output.resolve("actions.xlsx"));
            System.out.println("decision-report: " + report.entries.size() + " traced findings, " +
                    report.items.size() + " work items -> " + output);
            return 0;
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException("decision-report: " + e.getMessage(), e);
        }
    }

    /**
     * Each item needs non-blank title, role, decision, action and acceptance strings. Each
     * findingRefs entry must match a finding by kind, object and attribute. Each sourceChecks
     * entry must pass against a file under --estate. Items with no evidence rows are rejected, so
     * every emitted highlight carries at least one checked row. Any failure aborts the whole
     * report, not only that highlight.
     */
    private static ArrayNode highlights(JsonNode assessment, Path estate, Path file) throws Exception {
        var source = Json.MAPPER.readTree(Files.readString(file));
        if (!source.isArray()) throw new HarnessException("decision-report: --highlights must be a JSON array");
        var result = Json.MAPPER.createArrayNode();
        for (var item : source) {
            for (var field : List.of("title", "role", "decision", "action", "acceptance")) {
                // A valid field skips the throw. The first missing or blank field stops the run,
                // and the message names that field.
                if (item.path(field).isTextual() && !item.path(field).asText().isBlank()) continue;
                throw new HarnessException("decision-report: highlight requires " + field);
            }
            var output = result.addObject();
            for (var field : List.of("title", "role", "decision", "action", "acceptance")) {
                output.put(field, item.path(field).asText());
            }
            var evidence = output.putArray("evidence");
            for (var ref : item.path("findingRefs")) {
                // i is incremented only on a non-match, and the loop breaks at the first match, so
                // i ends up as the matched finding's zero-based index in findings.
                boolean found = false;
                int i = 0;
                for (var finding : assessment.path("findings")) {
                    // A missing attribute reads as "" on both sides, so a ref with no attribute
                    // matches a finding with no attribute. Only the first matching finding is
                    // cited.
                    if (!finding.path("kind").asText().equals(ref.path("kind").asText()) ||
                            !finding.path("object").asText().equals(ref.path("object").asText()) ||
                            !finding.path("attribute").asText("").equals(ref.path("attribute").asText(""))) {
                        i++;
                        continue;
                    }
                    var row = evidence.addObject();
                    row.put("originalIndex", i);
                    row.put("description", finding.path("kind").asText() + " · " + subject(finding) +
                            " · " + finding.path("confidence").asText());
                    found = true;
                    break;
                }
                if (!found) {
                    throw new HarnessException("decision-report: highlight finding not in assessment: " +
                            ref.path("kind").asText() + " " + ref.path("object").asText() + "." +
                            ref.path("attribute").asText(""));
                }
            }
            for (var check : item.path("sourceChecks")) {
                // A highlight that has sourceChecks fails whenever --estate was not given, even if
                // its findingRefs matched.
                if (estate == null) throw new HarnessException("decision-report: sourceChecks require --estate");
                var sourceFile = check.path("path").asText();
                var must = check.path("contains").asText();
                var mustNot = check.path("notContains").asText();
                // Comparing the two isBlank results rejects both the case where neither is given
                // and the case where both are, so exactly one of contains or notContains is set.
                if (sourceFile.isBlank() || must.isBlank() == mustNot.isBlank()) {
                    throw new HarnessException("decision-report: sourceChecks require path and exactly one of contains/notContains");
                }
                // normalize collapses ".." segments, so a path such as "../other/file" falls
                // outside estate and fails the lexical startsWith check. toRealPath below then
                // catches symbolic links that lead outside.
                Path cited = estate.resolve(sourceFile).normalize();
                if (!cited.startsWith(estate) || !Files.isRegularFile(cited)) {
                    throw new HarnessException("decision-report: source evidence not found: " + sourceFile);
                }
                if (!cited.toRealPath().startsWith(estate.toRealPath())) {
                    throw new HarnessException("decision-report: source evidence leaves --estate: " + sourceFile);
                }
                var text = Files.readString(cited);
                // && binds tighter than ||. The check fails when required text is absent or when
                // forbidden text is present.
                if (!must.isBlank() && !text.contains(must) || !mustNot.isBlank() && text.contains(mustNot)) {
                    throw new HarnessException("decision-report: source evidence check failed: " + sourceFile);
                }
                var row = evidence.addObject();
                row.put("source", sourceFile);
                // Falls back to the path itself when the check has no description.
                row.put("description", check.path("description").asText(sourceFile));
            }
            if (evidence.isEmpty()) {
                throw new HarnessException("decision-report: highlight has no checked evidence: " + item.path("title").asText());
            }
        }
        return result;
    }

    /**
     * Findings are visited in order, and each gets a contextual category, a count under
     * "categories" and a "trace" row. Findings that are not informational are grouped by key.
     * LinkedHashMap keeps groups in first-seen order, and each group's first entry supplies the
     * subject, owner, priority, action, acceptance and missing-evidence text for the whole item.
     * Confidence, evidence and sites are merged across the group as sorted, de-duplicated sets.
     */
    private static Result project(JsonNode assessment, JsonNode instances) {
        var root = Json.MAPPER.createObjectNode();
        root.put("runId", assessment.path("runId").asText());
        root.put("from", assessment.path("from").asText());
        root.put("to", assessment.path("to").asText());
        root.put("assessment", "assessment.json (unchanged; original finding index is zero-based)");
        if (instances != null) root.put("instanceEvidence", "configuration/crontaskinstance.json from --estate");
        root.put("signoff", "Not a live-system test or cutover sign-off. Confirm target configuration and rerun on the upgraded estate.");
        var categories = root.putObject("categories");
        var trace = root.putArray("trace");
        var entries = new java.util.ArrayList<Entry>();
        var groups = new LinkedHashMap<String, java.util.List<Entry>>();
        int index = 0;
        for (var finding : assessment.path("findings")) {
            var category = contextualClassify(finding, instances);
            var entry = new Entry(index++, finding, category);
            entries.add(entry);
            // A category not yet present reads as 0, so the first hit stores 1. Categories with no
            // findings never appear in "categories"; html then shows 0 for them.
            categories.put(category.name(), categories.path(category.name()).asInt() + 1);
            var t = trace.addObject();
            t.put("originalIndex", entry.index);
            t.put("originalGrade", finding.path("grade").asText());
            t.put("category", category.name());
            t.put("kind", finding.path("kind").asText());
            t.put("subject", subject(finding));
            t.put("confidence", finding.path("confidence").asText());
            t.put("evidence", finding.path("evidence").asText());
            // Added only when contextualClassify changed the category, that is when the base
            // classification was not already dormant.
            if (category == Category.DORMANT_DEFINITION && classify(finding) != Category.DORMANT_DEFINITION) {
                t.put("instanceEvidence", "all supplied instances explicitly active=0 in configuration/crontaskinstance.json");
            }
            t.set("sites", finding.path("sites").deepCopy());
            // Informational findings still appear in the trace and the counts but never become
            // work items.
            if (category == Category.INFORMATIONAL_DELTA) continue;
            // The key is category|owner|kind, plus |object for confirmed and dormant findings, so
            // those categories get one item per object. Other categories merge every object
            // sharing kind and owner. For example, two validation-required method-removed findings
            // on different objects with the same owner form one item titled "method-removed
            // candidates".
            var key = category + "|" + finding.path("owner").asText() + "|" + finding.path("kind").asText()
                    + (category == Category.CONFIRMED_INCOMPATIBILITY || category == Category.DORMANT_DEFINITION
                    ? "|" + finding.path("object").asText() : "");
            groups.computeIfAbsent(key, ignored -> new java.util.ArrayList<>()).add(entry);
        }
        var items = root.putArray("workItems");
        var projected = new java.util.ArrayList<ObjectNode>();
        for (var group : groups.values()) {
            var first = group.get(0).source;
            var category = group.get(0).category;
            var item = Json.MAPPER.createObjectNode();
            item.put("category", category.name());
            item.put("subject", category == Category.CONFIRMED_INCOMPATIBILITY || category == Category.DORMANT_DEFINITION
                    ? first.path("object").asText(first.path("kind").asText())
                    : first.path("kind").asText() + " candidates");
            item.put("kind", first.path("kind").asText());
            // The default applies only when the group's first finding has no owner. The grouping
            // key used "" in that case, so all owner-less findings of the same key still share
            // this item.
            item.put("owner", first.path("owner").asText("Partner technical lead"));
            item.put("priority", priority(category, first));
            item.put("action", action(category, first));
            item.put("acceptance", acceptance(category, first));
            // TreeSet sorts and de-duplicates, so confidences "B1", "A2", "A2" become "A2, B1".
            var confidence = new TreeSet<String>();
            for (var e : group) confidence.add(e.source.path("confidence").asText());
            item.put("confidence", String.join(", ", confidence));
            item.put("missingEvidence", missing(category, first));
            var originals = item.putArray("originalIndices");
            var locations = new TreeSet<String>();
            var evidence = new TreeSet<String>();
            for (var e : group) {
                originals.add(e.index);
                evidence.add(e.source.path("evidence").asText());
                for (var site : e.source.path("sites")) locations.add(site.asText());
            }
            var sites = item.putArray("sites");
            locations.forEach(sites::add);
            var evidenceArray = item.putArray("evidence");
            evidence.forEach(evidenceArray::add);
            item.put("findingCount", group.size());
            projected.add(item);
        }
        // Sorts by priority ascending (1 first), then by category name, subject and kind as text.
        // List.sort is stable, so full ties keep first-seen group order.
        projected.sort(Comparator.comparingInt((ObjectNode o) -> o.path("priority").asInt())
                .thenComparing(o -> o.path("category").asText())
                .thenComparing(o -> o.path("subject").asText())
                .thenComparing(o -> o.path("kind").asText()));
        int counter = 1;
        for (var item : projected) {
            // Ids are assigned only after sorting, so WI-0001 is always the top-priority item. The
            // format pads to four digits and widens beyond 9999.
            item.put("id", "WI-" + String.format(Locale.ROOT, "%04d", counter++));
            items.add(item);
        }
        return new Result(root, entries, projected);
    }

    /**
     * Rules are checked in order and the first match wins. A config-class-removed finding with
     * confidence A2, reach cited and at least one site is confirmed. If the same finding has reach
     * inventory, it skips the first three rules and becomes informational.
     */
    public static Category classify(JsonNode finding) {
        var kind = finding.path("kind").asText();
        var reach = finding.path("reach").asText();
        var confidence = finding.path("confidence").asText();
        if (kind.equals("config-class-removed") && confidence.equals("A2") &&
                reach.equals("cited") && finding.path("sites").size() > 0) {
            return Category.CONFIRMED_INCOMPATIBILITY;
        }
        if (kind.equals("local-extension") || kind.equals("local-extension-object") ||
                kind.equals("config-local-extension") || kind.equals("screen-field-local-extension") ||
                kind.equals("local-vendor-collision")) {
            return Category.CUSTOMER_EXTENSION;
        }
        // Needs a JSON boolean false, so an active value given as the string "false" does not
        // count. The evidence must also mention "inactive" in any letter case.
        if (finding.path("active").isBoolean() && !finding.path("active").asBoolean() &&
                finding.path("evidence").asText().toLowerCase(Locale.ROOT).contains("inactive")) {
            return Category.DORMANT_DEFINITION;
        }
        // && binds tighter than ||. A finding is informational when reach is inventory, or when it
        // has no sites and reach is not cited. A cited finding without sites therefore stays
        // validation-required.
        if (reach.equals("inventory") || finding.path("sites").isEmpty() && !reach.equals("cited")) {
            return Category.INFORMATIONAL_DELTA;
        }
        return Category.VALIDATION_REQUIRED;
    }

    // A confirmed incompatibility becomes dormant when every supplied instance of its cron task is inactive.
    private static Category contextualClassify(JsonNode finding, JsonNode instances) {
        var base = classify(finding);
        if (base != Category.CONFIRMED_INCOMPATIBILITY || instances == null) return base;
        var evidence = finding.path("evidence").asText();
        var marker = "cron task ";
        int at = evidence.indexOf(marker);
        String definition = "";
        if (at >= 0) {
            definition = evidence.substring(at + marker.length()).split("[;, ]")[0];
        }
        if (definition.isEmpty()) return base;
        int matched = 0;
        for (var instance : instances) {
            if (!definition.equalsIgnoreCase(instance.path("crontaskname").asText())) continue;
            matched++;
            var active = instance.path("active").asText();
            // Any matching instance whose active is neither "0" nor "false" keeps the base
            // category immediately. An instance with no active value reads as "" and so counts as
            // active.
            if (!active.equals("0") && !active.equalsIgnoreCase("false")) return base;
        }
        // If no instance matched, nothing proves the task is dormant, so the category stays
        // confirmed.
        return matched > 0 ? Category.DORMANT_DEFINITION : base;
    }

    /**
     * 1 is the most urgent. Category checks come before kind checks, so a dormant config-removed
     * finding still gets 4. local-vendor-collision, which classify puts in CUSTOMER_EXTENSION, is
     * tested before the extension rule and so gets 2 instead of 3. The value is computed from the
     * group's first finding only.
     */
    private static int priority(Category category, JsonNode finding) {
        if (category == Category.CONFIRMED_INCOMPATIBILITY) return 1;
        if (category == Category.DORMANT_DEFINITION) return 4;
        if (finding.path("kind").asText().equals("config-removed")) return 1;
        if (finding.path("kind").asText().equals("local-vendor-collision")) return 2;
        if (category == Category.CUSTOMER_EXTENSION) return 3;
        if (finding.path("kind").asText().equals("method-removed") ||
                finding.path("kind").asText().equals("relationship-removed")) return 2;
        return finding.path("grade").asText().equals("BLOCKING") ? 2 : 3;
    }

    /**
     * Uses the object, or the kind when there is no object, plus ".attribute" only when attribute
     * is a string. Object OBJ with attribute STATUS gives "OBJ.STATUS".
     */
    private static String subject(JsonNode finding) {
        return finding.path("object").asText(finding.path("kind").asText()) +
                (finding.path("attribute").isTextual() ? "." + finding.path("attribute").asText() : "");
    }

    /**
     * Category texts are tried first, then kind texts, then the finding's own requiredAction, then
     * a generic sentence. Confirmed incompatibilities have no branch of their own, so they fall
     * through to the kind rules or requiredAction.
     */
    private static String action(Category category, JsonNode finding) {
        if (category == Category.DORMANT_DEFINITION) {
            return "Recorded cron instances are inactive. Confirm production instance state and whether to retire or migrate this definition; do not replace the class solely because the definition exists.";
        }
        if (category == Category.CUSTOMER_EXTENSION) {
            return "Establish whether this definition belongs to the customer or an installed solution; compare effective source and target schemas and migrate/test its dependents. Stock-target absence alone is not removal.";
        }
        if (finding.path("kind").asText().equals("config-removed")) {
            return "Inspect the cited script branch and effective target application configuration; a sampled maxdemo absence alone does not prove the application is unavailable. Change only an affected live branch.";
        }
        if (finding.path("kind").asText().startsWith("screen-")) {
            return "Resolve the screen binding/control against the actual target application and migrated customer metadata; only change it after verifying the reached object and field.";
        }
        if (finding.path("kind").asText().equals("method-removed")) {
            return "Inspect the cited source for an actual call (a class-name reference alone is insufficient); compile against target APIs and replace a proven call.";
        }
        if (finding.path("kind").asText().equals("type-changed")) {
            return "Trace the cited read/write and consumers of this type, including comparisons and integrations; determine whether behaviour changes before changing code.";
        }
        return finding.path("requiredAction").asText("Investigate the cited dependency against the upgraded target.");
    }

    /**
     * Follows the same order as action, but type-changed has no acceptance branch, so it uses the
     * finding's closureTest or the generic sentence.
     */
    private static String acceptance(Category category, JsonNode finding) {
        if (category == Category.DORMANT_DEFINITION) {
            return "Production instance flags and usage confirmed; owner records retirement or reactivation with a supported replacement and target schedule test.";
        }
        if (category == Category.CUSTOMER_EXTENSION) {
            return "Installed-solution inventory and effective target schema establish ownership and collision outcome; dependent migration/import scenario passes or owner records a justified no-change.";
        }
        if (finding.path("kind").asText().equals("config-removed")) {
            return "Effective target app configuration and cited code branch are checked; exercised target scenario passes or code change is tested.";
        }
        if (finding.path("kind").asText().startsWith("screen-")) {
            return "Open the cited screen in the upgraded system and verify the bound value/control, or record the corrected binding with a passing screen test.";
        }
        if (finding.path("kind").asText().equals("method-removed")) {
            return "A cited actual call is replaced and the customisation compiles and executes against target APIs, or source review records that no call exists.";
        }
        return finding.path("closureTest").asText("Record a passing target test or documented no-impact decision.");
    }

    /**
     * Confirmed incompatibility has its own text here, unlike in action and acceptance. Screen and
     * method-removed kinds are checked only after all category rules.
     */
    private static String missing(Category category, JsonNode finding) {
        if (category == Category.DORMANT_DEFINITION) return "Production status and whether a future schedule/feature is required; inactive capture is not proof of permanent retirement.";
        if (category == Category.CONFIRMED_INCOMPATIBILITY) return "Target runtime execution and replacement-class decision; static incompatibility is not a reproduced outage.";
        if (category == Category.CUSTOMER_EXTENSION) return "Installed solutions, source ownership, effective target metadata and dependent use.";
        if (finding.path("kind").asText().startsWith("screen-")) return "Inherited datasrc, relationship/bean resolution, feature ownership and activation, and target render.";
        if (finding.path("kind").asText().equals("method-removed")) return "Proof of an actual call, target compilation and execution; class reference is not a call.";
        return "Target runtime/migrated metadata and owner decision on the cited dependency.";
    }

    /**
     * Builds one standalone page in a StringBuilder. Text taken from the assessment, highlights or
     * items goes through esc, while counts are appended as numbers. The first section shows the
     * highlights when present and non-empty, otherwise the top five work items. The full register,
     * the per-category counts and the scope details follow.
     */
    private static String html(JsonNode assessment, Result report, Path estate) {
        var b = new StringBuilder();
        b.append("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"/><title>Upgrade decision report</title>");
        b.append("<style>body{font:16px/1.5 system-ui;max-width:1050px;margin:3em auto;padding:0 1em;color:#172334}")
         .append("table{border-collapse:collapse;width:100%}td,th{border-bottom:1px solid #ddd;padding:.6em;text-align:left;vertical-align:top}")
         .append("h1,h2{color:#153b54}code{overflow-wrap:anywhere} .warning{background:#fff4d9;padding:1em}")
         .append("details{margin:.7em 0;padding:.5em;border:1px solid #dce3ea;border-radius:5px}summary{cursor:pointer;font-weight:600} .eyebrow{color:#526474;text-transform:uppercase;letter-spacing:.08em;font-size:.8em}")
         .append("@media print{body{margin:1em}tr{break-inside:avoid}}</style></head><body>");
        b.append("<h1>Upgrade decision report</h1>")
         .append("<p>").append(esc(assessment.path("customer").asText("Customer")))
         .append(" · ").append(esc(assessment.path("from").asText()))
         .append(" → ").append(esc(assessment.path("to").asText()))
         .append(" · run <code>").append(esc(assessment.path("runId").asText())).append("</code></p>");
        b.append("<p class=\"warning\"><b>Not a live-system test or cutover sign-off.</b> A confirmed incompatibility means a cited configured dependency on a directly verified missing target class, not an observed failure on the upgraded customer system. ")
         .append("Original BLOCKING grades are not counts of confirmed outages. No finding outside the assessed surfaces proves safety.</p>");
        b.append("<h2>What to do first</h2><p class=\"eyebrow\">Customer decision queue · owner and closure test</p>");
        // isEmpty is true both when the key is missing and when the array is empty, so an empty
        // --highlights file also leads to the fallback table.
        if (!report.json.path("highlights").isEmpty()) {
            b.append("<table><tr><th>Decision and accountable role</th><th>Next action</th><th>Acceptance / closure</th></tr>");
            int ordinal = 1;
            for (var highlight : report.json.path("highlights")) {
                b.append("<tr><td><b>").append(ordinal++).append(". ").append(esc(highlight.path("title").asText()))
                        .append("</b><br/>").append(esc(highlight.path("role").asText()))
                        .append("<br/>").append(esc(highlight.path("decision").asText())).append("</td><td>")
                        .append(esc(highlight.path("action").asText())).append("</td><td>").append(esc(highlight.path("acceptance").asText()))
                        .append("<details><summary>Checked evidence</summary><ul>");
                for (var evidence : highlight.path("evidence")) {
                    b.append("<li>").append(esc(evidence.path("description").asText()));
                    if (evidence.has("originalIndex")) b.append(" (original finding #").append(evidence.path("originalIndex").asInt()).append(")");
                    if (evidence.has("source")) b.append(" · <code>").append(esc(evidence.path("source").asText())).append("</code>");
                    b.append("</li>");
                }
                b.append("</ul></details></td></tr>");
            }
            b.append("</table>");
        } else {
            b.append("<p>Confirm configured app/script dependencies and solution ownership first; then verify screen datasource and business-use context. Supply --highlights with evidence-checked reviewer decisions for a customer-specific first-page queue.</p>");
            b.append("<table><tr><th>Priority / decision</th><th>Accountable role and next action</th><th>Acceptance</th></tr>");
            // min keeps subList in range when there are fewer than five items; zero items gives a
            // table with only its header row.
            for (var item : report.items.subList(0, Math.min(5, report.items.size()))) {
                b.append("<tr><td>").append(esc(item.path("id").asText())).append(" · ")
                        .append(esc(label(item.path("category").asText()))).append(" · ").append(esc(item.path("subject").asText()))
                        .append("</td><td>").append(esc(item.path("owner").asText())).append(": ")
                        .append(esc(item.path("action").asText())).append("</td><td>")
                        .append(esc(item.path("acceptance").asText())).append("</td></tr>");
            }
            b.append("</table>");
        }
        b.append("<p><b>Assessed:</b> ").append(assessment.path("objectsAssessed").asInt()).append(" objects / ")
         .append(assessment.path("filesScanned").asInt()).append(" files. <b>Unknown:</b> ")
         .append(assessment.path("notSupplied").size()).append(" unsupplied surfaces and ")
         .append(assessment.path("notAssessed").size()).append(" stated assessment limits. Details follow the action register.</p>");
        b.append("<h2>Work-item register</h2><p>All ").append(report.items.size())
         .append(" grouped work items. Evidence, source sites and missing proof expand per row; the workbook retains every original finding, grade and exact source citation.</p>");
        b.append("<table><tr><th>Priority / decision / subject</th><th>Owner, next action and closure</th><th>Evidence</th></tr>");
        for (var item : report.items) {
            b.append("<tr><td><b>").append(esc(item.path("id").asText())).append(" · P").append(item.path("priority").asInt()).append("</b><br/>")
                    .append(esc(label(item.path("category").asText()))).append("<br/><code>").append(esc(item.path("subject").asText())).append("</code> · ")
                    .append(esc(item.path("kind").asText())).append(" (").append(item.path("findingCount").asInt()).append(")</td><td>")
                    .append("<b>").append(esc(item.path("owner").asText())).append("</b><br/>")
                    .append(esc(item.path("action").asText())).append("<br/><b>Close:</b> ")
                    .append(esc(item.path("acceptance").asText())).append("</td><td>")
                    .append("<details><summary>").append(esc(item.path("confidence").asText())).append(" · ").append(item.path("sites").size()).append(" cited sites</summary>")
                    .append("<b>Read from:</b> ");
            int shown = 0;
            // Shows at most three evidence strings. On the fourth, shown++ == 3 appends the
            // workbook pointer and stops. Paths are shortened by displayEvidence.
            for (var evidence : item.path("evidence")) { if (shown++ == 3) { b.append("… see workbook; "); break; } b.append(esc(displayEvidence(evidence.asText(), estate))).append("; "); }
            b.append("<br/><b>Sites:</b> ");
            shown = 0;
            // Shows at most five sites, then the remainder count. With 8 sites, five appear and
            // then "… 3 more in workbook".
            for (var site : item.path("sites")) { if (shown++ == 5) { b.append("… ").append(item.path("sites").size()-5).append(" more in workbook; "); break; } b.append("<code>").append(esc(displaySite(site.asText(), estate))).append("</code>; "); }
            b.append("<br/><b>Missing:</b> ").append(esc(item.path("missingEvidence").asText())).append("</details></td></tr>");
        }
        b.append("</table>");
        b.append("<h2>Scope and evidence limits</h2><p>These are boundaries, not clearance. Informational differences are not work orders; inactive definitions require explicit instance evidence, not an absent site. No cutover decision can be inferred from the raw inventory grade.</p>");
        b.append("<table><tr><th>Decision classification</th><th>Original observations</th></tr>");
        for (var category : Category.values()) {
            b.append("<tr><td>").append(esc(label(category.name()))).append("</td><td>")
                    .append(report.json.path("categories").path(category.name()).asInt()).append("</td></tr>");
        }
        b.append("</table>");
        b.append("<details><summary>Supplied and missing surfaces (").append(assessment.path("supplied").size()).append(" / ").append(assessment.path("notSupplied").size()).append(")</summary><ul>");
        for (var supplied : assessment.path("supplied")) b.append("<li>Supplied: ").append(esc(supplied.asText())).append("</li>");
        for (var missing : assessment.path("notSupplied")) b.append("<li><b>").append(esc(missing.path("surface").asText())).append("</b>: ")
                .append(esc(missing.path("reason").asText())).append("</li>");
        b.append("</ul></details>");
        b.append("<details><summary>Technical assessment limits (").append(assessment.path("notAssessed").size()).append(" recorded)</summary><p>Summaries below. Full original text is retained in assessment.json and the workbook scope sheet.</p><ul>");
        for (var limitation : assessment.path("notAssessed")) {
            String text = limitation.asText();
            int split = text.indexOf(": ");
            // A limitation counts as a list when ": " appears at index 1 to 219 and the next up to
            // 220 characters after it hold at least three commas. Then only the label is shown, so
            // "Scripts: a, b, c, d" becomes "Scripts — itemized evidence in assessment.json".
            if (split > 0 && split < 220 && text.substring(split + 2, Math.min(text.length(), split + 220)).chars().filter(c -> c == ',').count() >= 3) {
                b.append("<li>").append(esc(text.substring(0, split))).append(" — itemized evidence in assessment.json</li>");
                continue;
            }
            // Other texts are cut to 220 characters, backing up to the last space at or before
            // index 220 when that space lies past index 80. A 300-character text with its last
            // such space at 210 is cut at 210 and gets the marker; texts of 220 or fewer keep
            // their full length with no marker.
            int cut = Math.min(text.length(), 220);
            if (cut < text.length()) { int space = text.lastIndexOf(' ', cut); if (space > 80) cut = space; }
            b.append("<li>").append(esc(text.substring(0, cut))).append(cut < text.length() ? "… (full detail in assessment.json)" : "").append("</li>");
        }
        b.append("</ul></details>");
        b.append("</body></html>\n");
        return b.toString();
    }

    /**
     * Sheets are added in this order: First decisions (only when a highlights array is attached),
     * Action register, Affected sites, Original findings, and Scope and unknowns. In the action
     * register, sites are capped at 5, evidence at 3 and original indices at 12. The Affected
     * sites sheet lists every site of every item, and Original findings has one row per finding in
     * input order.
     */
    private static Workbook workbook(JsonNode assessment, Result report, Path estate) {
        var workbook = new Workbook();
        // Tests isArray rather than emptiness, so an empty highlights array still yields a First
        // decisions sheet with only its header row, unlike the html fallback.
        if (report.json.path("highlights").isArray()) {
            var first = workbook.sheet("First decisions", List.of("Order", "Decision", "Accountable role", "Why", "Next action", "Acceptance", "Checked evidence"));
            int ordinal = 1;
            for (var highlight : report.json.path("highlights")) {
                var evidence = new java.util.ArrayList<String>();
                for (var item : highlight.path("evidence")) {
                    evidence.add(item.path("description").asText() + (item.has("originalIndex") ? " (#" + item.path("originalIndex").asInt() + ")" : ""));
                }
                first.row(List.of(String.valueOf(ordinal++), highlight.path("title").asText(), highlight.path("role").asText(),
                        highlight.path("decision").asText(), highlight.path("action").asText(), highlight.path("acceptance").asText(),
                        String.join("\n", evidence)));
            }
        }
        // Status and Reviewer notes are written as empty strings so reviewers can fill them in.
        var actions = workbook.sheet("Action register", List.of("ID", "Priority", "Category", "Subject", "Kind", "Finding count", "Owner", "Affected source sites", "Evidence", "Confidence", "Next action", "Acceptance test", "Missing evidence", "Original indices", "Status", "Reviewer notes"));
        for (var item : report.items) {
            actions.row(List.of(item.path("id").asText(), item.path("priority").asText(), label(item.path("category").asText()),
                    item.path("subject").asText(), item.path("kind").asText(), item.path("findingCount").asText(), item.path("owner").asText(),
                    sampleSites(item.path("sites"), estate, 5), sample(item.path("evidence"), 3), item.path("confidence").asText(), item.path("action").asText(),
                    item.path("acceptance").asText(), item.path("missingEvidence").asText(), sample(item.path("originalIndices"), 12), "", ""));
        }
        var sites = workbook.sheet("Affected sites", List.of("Work item", "Source site"));
        for (var item : report.items) for (var site : item.path("sites")) sites.row(item.path("id").asText(), displaySite(site.asText(), estate));
        var original = workbook.sheet("Original findings", List.of("Index", "Original grade", "Decision category", "Kind", "Object", "Attribute", "Original observation", "Evidence class", "Evidence", "Reach", "Affected source sites", "Original action", "Original closure test"));
        for (var entry : report.entries) {
            var f = entry.source;
            original.row(List.of(String.valueOf(entry.index), f.path("grade").asText(), entry.category.name(),
                    f.path("kind").asText(), f.path("object").asText(""), f.path("attribute").asText(""), f.path("message").asText(),
                    f.path("confidence").asText(), f.path("evidence").asText(), f.path("reach").asText(), join(f.path("sites")), f.path("requiredAction").asText(), f.path("closureTest").asText()));
        }
        var scope = workbook.sheet("Scope and unknowns", List.of("Surface", "Status or reason"));
        for (var supplied : assessment.path("supplied")) scope.row(supplied.asText(), "supplied");
        for (var missing : assessment.path("notSupplied")) scope.row(missing.path("surface").asText(), missing.path("reason").asText());
        for (var limitation : assessment.path("notAssessed")) scope.row("not assessed", limitation.asText());
        return workbook;
    }

    /**
     * Newline-joined text of every value; a missing or empty node gives "".
     */
    private static String join(JsonNode values) {
        var result = new java.util.ArrayList<String>();
        for (var value : values) result.add(value.asText());
        return String.join("\n", result);
    }

    /**
     * Keeps the first max values and adds a "+N more" line. With 15 indices and max 12, it gives
     * 12 lines and then "+3 more; see decision.json / Affected sites".
     */
    private static String sample(JsonNode values, int max) {
        var result = new java.util.ArrayList<String>();
        int count = 0;
        for (var value : values) { if (count++ == max) break; result.add(value.asText()); }
        if (values.size() > max) result.add("+" + (values.size() - max) + " more; see decision.json / Affected sites");
        return String.join("\n", result);
    }

    /**
     * Same capping as sample, with each site shortened by displaySite.
     */
    private static String sampleSites(JsonNode values, Path estate, int max) {
        var result = new java.util.ArrayList<String>();
        int count = 0;
        for (var value : values) { if (count++ == max) break; result.add(displaySite(value.asText(), estate)); }
        if (values.size() > max) result.add("+" + (values.size() - max) + " more; see Affected sites");
        return String.join("\n", result);
    }

    /**
     * Returns the path relative to the estate. Backslashes become slashes, then the exact estate
     * root prefix is stripped. Otherwise everything up to the first "/<estate dir>/" is cut, so
     * with estate /work/est, "C:\copy\est\scripts\a.py" becomes "scripts/a.py". Without an estate,
     * or when no marker is found, the value is unchanged.
     */
    private static String displaySite(String value, Path estate) {
        if (estate == null) return value;
        String site = value.replace('\\', '/');
        String root = estate.toString().replace('\\', '/').concat("/");
        if (site.startsWith(root)) return site.substring(root.length());
        String marker = "/" + estate.getFileName() + "/";
        int at = site.indexOf(marker);
        return at < 0 ? site : site.substring(at + marker.length());
    }

    /**
     * Removes every occurrence of the estate root followed by "/". If a "/<estate dir>/" path
     * still remains, the text is cut at the last ';' before it, or failing that the last '(', or
     * else at the marker itself. A note is then appended. For example, "read x; copy /tmp/est/f"
     * with estate dir est becomes "read x (additional source in technical appendix)".
     */
    private static String displayEvidence(String value, Path estate) {
        if (estate == null) return value;
        String text = value.replace(estate.toString().replace('\\', '/') + "/", "");
        String marker = "/" + estate.getFileName() + "/";
        int at = text.indexOf(marker);
        if (at < 0) return text;
        int clause = text.lastIndexOf(';', at);
        if (clause < 0) clause = text.lastIndexOf('(', at);
        return (clause < 0 ? text.substring(0, at) : text.substring(0, clause)) +
                " (additional source in technical appendix)";
    }

    /**
     * Names other than CUSTOMER_EXTENSION become lower case with spaces, so VALIDATION_REQUIRED
     * becomes "validation required".
     */
    private static String label(String category) {
        if (category.equals("CUSTOMER_EXTENSION")) return "Customer/solution extension candidate";
        return category.toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * & is replaced first so the entities produced by the later replacements are not escaped
     * again.
     */
    private static String esc(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * The last value wins, so "--out a --out b" gives "b". The fallback is returned when the key
     * is absent or its list is empty.
     */
    private static String option(Map<String, List<String>> options, String key, String fallback) {
        var values = options.get(key);
        return values == null || values.isEmpty() ? fallback : values.get(values.size() - 1);
    }

}
