/*
 * Turns an assessment's findings into a readiness model for delivery. `category` gives each
 * finding one of the four ORDER categories, and `family` groups it into a work package whose
 * title, owner, action and closure text come from fixed per-family wording or from the finding
 * itself. `project` builds category counts, one row per finding and the families sorted by
 * severity. `workPackages` reads either a stored "readiness" projection or a fresh one and tallies
 * each family's findings by indexing back into the findings array. Those indexes are positions, so
 * the findings array must keep its order between projection and `workPackages`.
 */
package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * One deterministic projection from the source of truth to the delivery-facing readiness model.
 *
 * <p>A risk is the executable/customer consequence that blocks, requires validation, requires an
 * environment decision, or is merely informational. Work-package rows reconcile exactly to the
 * findings.
 */
public final class Readiness {

    private Readiness() {}

    /**
     * A category's index here is its severity rank, where a lower index is more severe. It drives
     * the category raise in `project` and the family sort, and it seeds `counts`.
     */
    public static final List<String> ORDER =
            List.of("BLOCKING", "VALIDATION", "ENVIRONMENT", "INFORMATIONAL");

    /**
     * Any category other than the first three, including one not in ORDER, falls to "Information
     * appendix".
     */
    public static String label(String category) {
        return switch (category) {
            case "BLOCKING" -> "Resolve before cutover";
            case "VALIDATION" -> "Validation required";
            case "ENVIRONMENT" -> "Product and environment decisions";
            default -> "Information appendix";
        };
    }

    /** Groups the findings into work-package families; runtime acceptance is always reported as pending. */
    public static ObjectNode project(JsonNode assessment) {
        var result = Json.MAPPER.createObjectNode();
        result.put("model", "assessment.readiness@1").put("runtimeAcceptance", "pending");
        var counts = result.putObject("counts");
        // Every category key is seeded with zero, so all four appear in `counts` even when no
        // finding has that category.
        ORDER.forEach(k -> counts.put(k, 0));

        // Keyed by family name. Each family node is built once, from the first finding that
        // reaches it, so its owner, action and closure come from that first finding whenever the
        // family has no fixed text. The map's order is not the output order; the families are
        // sorted later.
        var families = new TreeMap<String, ObjectNode>();
        var rows = result.putArray("rows");
        int index = 0;
        // A missing "findings" field yields nothing to iterate. The result then has zero counts,
        // no rows, no families and the non-blocking recommendation.
        for (JsonNode f : assessment.path("findings")) {
            String category = category(f);
            String family = family(f);
            String key = family;
            counts.put(category, counts.path(category).asInt() + 1);
            var w = families.computeIfAbsent(key, k -> {
                var n = Json.MAPPER.createObjectNode();
                // The id is the first eight characters of `Json.sha256` over the UTF-8 family
                // name. The same family therefore gets the same id in every run, whatever its
                // findings are.
                n.put("id", "WP-" + Json.sha256(k.getBytes(StandardCharsets.UTF_8)).substring(0, 8))
                        .put("family", family).put("title", title(family)).put("category", category)
                        .put("owner", owner(family, f)).put("action", action(family, f))
                        .put("closure", closure(family, f));
                n.putArray("findingIndexes"); n.putArray("subjects"); return n;
            });
            // A family takes the most severe category among its findings. For example, if the
            // first finding is VALIDATION (rank 1) and a later one is BLOCKING (rank 0), then 0 <
            // 1 and the family becomes BLOCKING. The category never moves toward a less severe
            // one.
            if (ORDER.indexOf(category) < ORDER.indexOf(w.path("category").asText()))
                w.put("category", category);
            // blockingCount exists only to order families in the sort and is removed before
            // output.
            if (category.equals("BLOCKING")) w.put("blockingCount", w.path("blockingCount").asInt() + 1);
            ((ArrayNode) w.path("findingIndexes")).add(index);
            // The subject is "OBJECT.ATTRIBUTE", or just the object when the finding has no
            // attribute. Blank subjects are skipped, and a repeated subject is listed once per
            // family.
            String subject = f.path("object").asText()
                    + (f.has("attribute") ? "." + f.path("attribute").asText() : "");
            var subjects = (ArrayNode) w.path("subjects");
            if (!subject.isBlank() && !contains(subjects, subject)) subjects.add(subject);
            // index is written before it increments, so each row's findingIndex is that finding's
            // position in the findings array. After the loop, index equals the number of findings.
            rows.addObject().put("findingIndex", index++).put("category", category)
                    .put("workPackage", w.path("id").asText());
        }

        var output = result.putArray("families");
        // Because any blocking finding raises its family to BLOCKING, blockingCount only separates
        // BLOCKING families. For example, BLOCKING families with 2 blocking of 5 findings and 2
        // blocking of 3 findings tie on blockingCount, and the one with 5 findings comes first.
        var ordered = new ArrayList<>(families.values());
        // Within a category, source-level-unsupported leads. Others follow blocking count and
        // volume; family name remains only a deterministic tiebreak.
        ordered.sort(Comparator
                .comparingInt((ObjectNode f) -> ORDER.indexOf(f.path("category").asText()))
                .thenComparingInt(f -> f.path("family").asText().equals("source-level-unsupported") ? 0 : 1)
                .thenComparingInt(f -> -f.path("blockingCount").asInt())
                .thenComparingInt(f -> -f.path("findingIndexes").size())
                .thenComparing(f -> f.path("family").asText()));
        // blockingCount is dropped here and findingCount is added, which equals the length of
        // findingIndexes.
        for (var f : ordered) { f.remove("blockingCount"); f.put("findingCount", f.path("findingIndexes").size()); output.add(f); }

        // `category` only returns the four ORDER values, so the four per-category work-package
        // counts always add up to workPackages.
        result.put("findings", index).put("workPackages", families.size())
                .put("blockingWorkPackages", countFamilies(output, "BLOCKING"))
                .put("validationWorkPackages", countFamilies(output, "VALIDATION"))
                .put("environmentWorkPackages", countFamilies(output, "ENVIRONMENT"))
                .put("informationalWorkPackages", countFamilies(output, "INFORMATIONAL"));
        // The wording depends on the number of BLOCKING findings, not on the number of BLOCKING
        // families.
        result.put("recommendation", counts.path("BLOCKING").asInt() > 0
                ? "Proceed with upgrade planning; resolve the named incompatible dependencies before retaining those functions at cutover."
                : "Proceed with upgrade planning and complete the named validation and target-composition decisions.");
        return result;
    }

    /**
     * This is a linear scan comparing text values, used to keep subjects and acceptance entries
     * distinct.
     */
    private static boolean contains(ArrayNode a, String value) {
        for (JsonNode n : a) if (n.asText().equals(value)) return true;
        return false;
    }
    private static int countFamilies(ArrayNode a, String c) {
        int n = 0; for (JsonNode f : a) if (f.path("category").asText().equals(c)) n++; return n;
    }

    /**
     * Regenerates the investigation projection from the authoritative finding objects, using the
     * stored readiness projection when present.
     */
    public static ArrayNode workPackages(JsonNode assessment) {
        var result = Json.MAPPER.createArrayNode();
        // A stored "readiness" projection is trusted as is. Only when it is absent is the
        // projection recomputed from the findings.
        JsonNode projection = assessment.has("readiness") ? assessment.path("readiness") : project(assessment);
        for (JsonNode family : projection.path("families")) {
            var w = result.addObject();
            w.put("id", family.path("id").asText()).put("owner", family.path("owner").asText())
                    .put("subject", family.path("title").asText())
                    .put("firstAction", family.path("action").asText());
            w.put("blocking", 0).put("review", 0).put("environment", 0).put("decided", 0);
            var keys = w.putArray("findings"); var acceptance = w.putArray("acceptance"); var proposed = w.putObject("proposed");
            // The family's closure text always comes first. Each distinct non-blank closureTest
            // from its findings follows in finding order.
            acceptance.add(family.path("closure").asText());
            for (JsonNode index : family.path("findingIndexes")) {
                // An index beyond the array gives a missing node. All its fields then read as
                // empty, producing the key "||" and counting under an empty grade and an empty
                // disposition.
                JsonNode f = assessment.path("findings").path(index.asInt());
                // The key is kind|object|attribute, with an absent object or attribute written as
                // an empty string, for example "length-changed|WORKORDER|".
                keys.add(f.path("kind").asText() + "|" + f.path("object").asText("") + "|" + f.path("attribute").asText(""));
                String grade = f.path("grade").asText().toLowerCase(Locale.ROOT);
                w.put(grade, w.path(grade).asInt() + 1);
                // A finding with no proposed disposition is counted under the empty-string key.
                String disposition = f.path("disposition").path("proposed").asText();
                proposed.put(disposition, proposed.path(disposition).asInt() + 1);
                if (f.has("decision")) w.put("decided", w.path("decided").asInt() + 1);
                String closure = f.path("closureTest").asText(); if (!closure.isBlank()
                        && !contains(acceptance, closure)) acceptance.add(closure);
            }
        }
        return result;
    }

    /**
     * The checks run in order, so a BLOCKING grade wins even for target-composition kinds.
     * `family` calls this method for length-changed findings, so the two always agree on widened
     * fields.
     */
    public static String category(JsonNode f) {
        // The grade decides BLOCKING; target-composition kinds and the ENVIRONMENT grade decide
        // ENVIRONMENT; the rest is validation unless nothing depends on it.
        String kind = f.path("kind").asText();
        if (f.path("grade").asText().equals("BLOCKING")) return "BLOCKING";

        if (kind.equals("screen-field-target-witness")
                || kind.equals("product-scope")
                || f.path("grade").asText().equals("ENVIRONMENT")) return "ENVIRONMENT";

        if (kind.equals("type-changed") || kind.equals("required-changed")) return "VALIDATION";
        if (kind.equals("length-changed")) {
            // The arrow may be "→", "-" or "->". For example, "length 20 -> 40" with no sites
            // gives INFORMATIONAL, while "length 40 → 20", a widening with sites, or a message the
            // pattern does not match gives VALIDATION.
            var m = Pattern.compile("length (\\d+) (?:→|->?) (\\d+)").matcher(f.path("message").asText());
            if (m.find() && Integer.parseInt(m.group(2)) > Integer.parseInt(m.group(1))
                    && f.path("sites").isEmpty()) return "INFORMATIONAL";
            return "VALIDATION";
        }
        // A target-presence differential is validation only when the verified source anchor
        // exists. For inventory-only definitions there is no source statement to accompany the
        // task, so reporting it as a customer task would add noise.
        if (f.path("reach").asText().equals("inventory") && f.path("sites").isEmpty())
            return "INFORMATIONAL";
        return "VALIDATION";
    }

    private static String family(JsonNode f) {
        String k = f.path("kind").asText(), o = f.path("object").asText(), a = f.path("attribute").asText();
        // This is checked before the kind, so any finding on an object starting with ANYWHERE or
        // AW goes to mobile-transition whatever its kind.
        if (o.startsWith("ANYWHERE") || o.startsWith("AW")) return "mobile-transition";
        if (k.equals("screen-owner-unresolved") || k.equals("screen-field-designer-context"))
            return "screen-ownership";
        if (k.equals("screen-field-target-witness") || k.equals("target-presence-review")
                || k.equals("domain-value-target-witness")) return "target-product-composition";
        if (k.equals("screen-control-unknown") || k.equals("screen-property-unknown"))
            return "control-providers";
        if (k.equals("product-scope")) {
            // Product-scope findings split by object prefix. For example, "APMxyz" goes to health,
            // "SKDxyz" goes to scheduler, and anything else goes to target composition.
            return (o.startsWith("AH") || o.startsWith("APM") || o.startsWith("AIO"))
                    ? "health-product-composition"
                    : o.startsWith("SKD") ? "scheduler-product-composition"
                            : "target-product-composition";
        }
        if (k.equals("type-changed") || k.equals("length-changed")) {
            // The match is case-insensitive and on a substring, so an attribute such as
            // "ORDERUNIT" or "PURCHASEUOM" falls into this family.
            if (a.matches("(?i).*(MEASUREUNIT|ISSUEUNIT|ORDERUNIT|UNITOFMEASURE|UOM).*"))
                return "unit-of-measure";
            if (o.equals("CTRLCONDITION") && a.equals("CONDITIONNUM")) return "condition-identifiers";
            if ((o.equals("MAXUSER") && a.equals("LOGINID"))
                    || (o.equals("ADDUSER") && a.equals("USERNAME"))) return "identity-transition";
            // A length change that `category` reports as INFORMATIONAL (widened with no sites)
            // becomes widened-fields. Every other length change becomes field-lengths.
            if (k.equals("length-changed")) return category(f).equals("INFORMATIONAL")
                    ? "widened-fields" : "field-lengths";
            return "data-types";
        }
        if (k.equals("required-changed")) return "generated-required-values";
        // A kind with no mapping becomes its own family name, and `title` then derives its title
        // from that name.
        return k;
    }

    /** Stable family titles; unknown families are titled from their own name. */
    public static String title(String family) {
        return switch (family) {
            case "screen-ownership" -> "Resolve screen datasource and bean ownership";
            case "control-providers" -> "Verify IBM and vendor control providers";
            case "target-product-composition" -> "Confirm the intended target product composition";
            case "health-product-composition" -> "Confirm Health ownership and target definitions";
            case "scheduler-product-composition" -> "Confirm Scheduler ownership and target definitions";
            case "unit-of-measure" -> "Validate unit codes and their consumers";
            case "condition-identifiers" -> "Validate condition identifier length and case";
            case "identity-transition" -> "Confirm MAS identity and user provisioning";
            case "mobile-transition" -> "Anywhere retirement and mobile transition";
            case "field-lengths" -> "Preserve customer lengths and validate interfaces";
            case "widened-fields" -> "Wider fields with no supplied consumer reference";
            case "data-types" -> "Validate changed datatypes against actual usage";
            case "generated-required-values" -> "Verify defaults, generated values and insert paths";
            default -> {
                // Hyphens become spaces and the first letter is uppercased, so "schema-drift"
                // becomes "Schema drift".
                String text = family.replace('-', ' ');
                yield text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
            }
        };
    }

    /**
     * Fixed owners cover the families listed here. Any other family uses the owner field of the
     * first finding that created the family.
     */
    private static String owner(String family, JsonNode f) {
        if (family.equals("screen-ownership") || family.equals("control-providers"))
            return "Partner, against the target system";
        // This one check covers target-, health- and scheduler-product-composition.
        if (family.contains("product-composition")) return "Solution architect / product owner";
        if (family.equals("mobile-transition")) return "Mobile owner / solution architect";
        if (family.equals("unit-of-measure") || family.equals("condition-identifiers")
                || family.equals("field-lengths")) return "DBA / integration lead";
        if (family.equals("identity-transition")) return "MAS identity owner";
        return f.path("owner").asText();
    }

    private static String action(String family, JsonNode f) {
        return switch (family) {
            case "screen-ownership" ->
                "Resolve the exact control's datasource, relationship and bean owner. Reuse source, stock and lab evidence before assigning a customer change.";
            case "control-providers" ->
                "Confirm installed base, add-on and vendor providers; compare supported properties and exercise the affected controls.";
            case "target-product-composition", "health-product-composition",
                 "scheduler-product-composition" ->
                "Confirm source products and intended target component versions. Compare the affected definitions and lab-present fields against that composition before assigning customer changes.";
            case "mobile-transition" ->
                "Decide whether Anywhere administration remains in scope. Retire its dependent screens or migrate the required capability to the supported mobile solution.";
            case "unit-of-measure" ->
                "Check case-normalisation collisions and values across the unit-code family; validate linked consumers before changing stored values.";
            case "condition-identifiers" ->
                "Check identifiers exceeding the target length, case collisions and consumers of those identifiers.";
            case "identity-transition" ->
                "Agree the MAS identity source, user-name mapping and provisioning path; exercise the customer user-management script.";
            case "field-lengths" ->
                "Compare the upgraded customer metadata with its source extensions, then validate values and external receiver contracts.";
            case "widened-fields" ->
                "Retain as release context. No supplied consumer depends on the narrower definition.";
            // Families without fixed wording take the first finding's requiredAction, which may be
            // empty.
            default -> f.path("requiredAction").asText();
        };
    }

    /**
     * Families not listed here, control-providers among them, take the closureTest of the family's
     * first finding.
     */
    private static String closure(String family, JsonNode f) {
        return switch (family) {
            case "screen-ownership" ->
                "Each cited control has an evidenced owner and field, with a successful render/value check on the intended target.";
            case "target-product-composition", "health-product-composition",
                 "scheduler-product-composition" ->
                "Product ownership and target versions are recorded; affected definitions and consumers are verified on that composition.";
            case "mobile-transition" ->
                "The owner approves retirement or replacement, dependent Anywhere references are removed or migrated, and the replacement business journey passes acceptance.";
            case "unit-of-measure" ->
                "No unresolved normalisation collision remains; affected unit references and consumer tests pass.";
            case "condition-identifiers" ->
                "All retained identifiers fit the intended target definition and their consumers resolve correctly.";
            case "widened-fields" -> "Recorded as information; revisit if an additional consumer is supplied.";
            default -> f.path("closureTest").asText();
        };
    }
}
