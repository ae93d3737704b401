package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The answer to "what has actually moved since the last time we looked" — the
 * single question a customer re-running the assessment exists to get answered.
 *
 * <p>Compared on what a finding <em>is</em>, not the words it was written in:
 * object, kind and attribute. Compare on the message and every run with a
 * changed filename or a resolution warning would report the whole system as
 * newly observed.
 *
 * <p>What the buckets can and cannot claim:
 * <ul>
 *   <li><b>verifiedResolved</b> — observed then, not observed now, and the
 *       finding's own citation was looked at again. The customer changed
 *       something, and the evidence of it is a re-read of that source. This is
 *       the only grade this comparison gives that.</li>
 *   <li><b>notReassessed</b> — not observed now, but the evidence that would
 *       have found it was not looked at again in this run.</li>
 *   <li><b>invalidatedByEvidenceCorrection</b> — not observed now, but
 *       mxh's own knowledge of the target release or its assessment rules
 *       changed between the two runs. Nothing about the customer's system is
 *       claimed to have moved.</li>
 *   <li><b>noLongerObserved</b> — not observed now, and the finding cited no
 *       sites to check this run's coverage against. We looked, we did not
 *       see it. It is <em>not</em> a fix.</li>
 *   <li><b>changed</b> — still present, and saying something different
 *       (grade, confidence, message, evidence, or the sites it cites).</li>
 *   <li><b>remaining</b> — identical in both runs. Not accepted, not in
 *       progress, not any state at all: this carries no review state.</li>
 *   <li><b>newlyObserved</b> — not in the baseline. On an unchanged system this
 *       usually means an input was supplied this time that was not last time.</li>
 * </ul>
 */
public record Rerun(
        String baselineRunId,
        String runId,
        List<Item> verifiedResolved,
        List<Item> notReassessed,
        List<Item> invalidatedByEvidenceCorrection,
        List<Item> noLongerObserved,
        List<Item> changed,
        List<Item> remaining,
        List<Item> newlyObserved) {

    /**
     * was carries the field differences for changed items, or the reason for a gone item's bucket.
     * It is written out as "changes".
     */
    public record Item(String key, String grade, String kind, String object, String attribute, String message,
                       List<String> was) {
    }

    /**
     * Copies make the record's lists immutable. List.copyOf throws on a null list or a null
     * element.
     */
    public Rerun {
        verifiedResolved = List.copyOf(verifiedResolved);
        notReassessed = List.copyOf(notReassessed);
        invalidatedByEvidenceCorrection = List.copyOf(invalidatedByEvidenceCorrection);
        noLongerObserved = List.copyOf(noLongerObserved);
        changed = List.copyOf(changed);
        remaining = List.copyOf(remaining);
        newlyObserved = List.copyOf(newlyObserved);
    }

    /**
     * @param toPackSignature the content-pack signature the current run resolved
     *                        for its target, or null to skip the pack comparison.
     */
    public static Rerun compare(Path baseline, JsonNode now, String runId, Set<String> coveredFiles,
                                String toPackSignature) {
        JsonNode before = readAssessment(baseline);
        // Absent from/to on both sides compare equal as "", so two unattributed reports are
        // allowed through.
        for (String field : List.of("from", "to")) {
            if (!before.path(field).asText("").equals(now.path(field).asText(""))) {
                throw new HarnessException("the baseline assesses " + before.path("from").asText() + " → "
                        + before.path("to").asText() + " and this run assesses " + now.path("from").asText()
                        + " → " + now.path("to").asText() + ". Comparing them would report every finding as resolved "
                        + "or newly observed, which says nothing about remediation.");
            }
        }
        requireSameEstate(before.path("customer").asText(""), now.path("customer").asText(""));
        // True when the dictionary export is present as text in exactly one of the two runs.
        // Present in both, or absent in both, counts as not moved.
        boolean dictionarySurfaceMoved = before.path("export").isTextual() != now.path("export").isTextual();
        String baselineSignature = baselineToPackSignature(baseline, now.path("to").asText(""));
        // Both signatures must be known. A null from either side turns the pack comparison off
        // rather than treating unknown as changed.
        boolean evidenceCorrected = toPackSignature != null && baselineSignature != null
                && !toPackSignature.equals(baselineSignature);

        // Two findings with the same key in one report collapse to the later one, kept at the
        // first one's position.
        Map<String, JsonNode> was = index(before);
        Map<String, JsonNode> is = index(now);

        List<Item> verified = new ArrayList<>(), notReassessed = new ArrayList<>(),
                invalidated = new ArrayList<>(), noLonger = new ArrayList<>(), changed = new ArrayList<>(),
                remaining = new ArrayList<>(), fresh = new ArrayList<>();

        // Order matters here: the first rule that matches decides the bucket. Evidence-resolution
        // changes win over an unresolved screen binding, which wins over a presentation-rule
        // change, and only then does coverage get a say.
        was.forEach((key, b) -> {
            JsonNode a = is.get(key);
            if (a == null) {
                // Gone. Was it looked at this time, or was the evidence that
                // would have found it never supplied? Those are not the same
                // fact, and conflating them reads the tool as claiming fixes it
                // cannot have verified.
                if (evidenceResolutionChanged(before, now) && correctedKind(b.path("kind").asText())) {
                    invalidated.add(item(key, b, List.of("assessment evidence-resolution rule changed; "
                            + "this is an assessment correction, not customer remediation")));
                    return;
                }
                // Tested before the presentation-rule check, so a screen finding whose binding
                // went unresolved this run is reported as not reassessed even if presentation
                // rules also changed.
                if (uncheckedScreenBinding(b, now)) {
                    notReassessed.add(item(key, b, List.of(
                            "not reassessed: a matching screen binding is unresolved in this run")));
                    return;
                }
                // Applies to screen findings whether or not the evidence-resolution rule moved,
                // since the set comparison covers every presentation rule, not just that one.
                if ((b.path("kind").asText().startsWith("screen-field")
                        || b.path("kind").asText().startsWith("screen-path-field"))
                        && !ruleSignatures(before).equals(ruleSignatures(now))) {
                    invalidated.add(item(key, b, List.of("presentation rule evidence changed; "
                            + "this is an assessment correction, not customer remediation")));
                    return;
                }
                classifyGone(b, coveredFiles, evidenceCorrected, baselineSignature, toPackSignature,
                        dictionarySurfaceMoved,
                        verified, notReassessed, invalidated, noLonger);
                return;
            }
            List<String> diffs = differences(b, a);
            if (diffs.isEmpty()) {
                remaining.add(item(key, a, List.of()));
            } else {
                changed.add(item(key, a, diffs));
            }
        });
        // New findings keep the current report's finding order.
        is.forEach((key, a) -> {
            if (!was.containsKey(key)) {
                fresh.add(item(key, a, List.of()));
            }
        });

        // Null when the baseline has no readable lock file. toJson then omits the field and
        // markdown skips the run-id line.
        String baselineId = baselineRunId(baseline);
        return new Rerun(baselineId, runId, verified, notReassessed, invalidated, noLonger, changed, remaining,
                fresh);
    }

    /**
     * Sorted set of id:sha256 for presentation rules only. Added, removed or rehashed rules all
     * make the sets differ, and their listed order does not.
     */
    private static Set<String> ruleSignatures(JsonNode report) {
        var result = new java.util.TreeSet<String>();
        for (JsonNode r : report.path("engine").path("appliedRules")) {
            if (r.path("id").asText().startsWith("presentation.")) {
                result.add(r.path("id").asText() + ":" + r.path("sha256").asText());
            }
        }
        return result;
    }

    private static boolean evidenceResolutionChanged(JsonNode before, JsonNode now) {
        return !evidenceResolutionSignature(before).equals(evidenceResolutionSignature(now));
    }

    /**
     * Only the first matching rule counts. "" when none, so a rule present in one run and absent
     * in the other reads as changed.
     */
    private static String evidenceResolutionSignature(JsonNode report) {
        for (JsonNode r : report.path("engine").path("appliedRules")) {
            if (r.path("id").asText().startsWith("assessment.evidence-resolution@")) {
                return r.path("id").asText() + ":" + r.path("sha256").asText();
            }
        }
        return "";
    }

    private static boolean correctedKind(String kind) {
        return kind.startsWith("screen-field") || kind.startsWith("screen-path-field")
                || kind.equals("domain-value-missing") || kind.equals("config-class-removed")
                || kind.startsWith("local-extension") || kind.equals("local-vendor-collision")
                || kind.equals("config-local-extension") || kind.equals("object-removed")
                || kind.equals("attribute-removed") || kind.equals("attribute-absent");
    }

    /**
     * True only for screen findings with an attribute, when some unresolved binding this run ends
     * in that attribute (case-insensitive) and sits in a file the finding cites. For example,
     * binding "Order.Status" has leaf "Status" and matches attribute "status".
     */
    private static boolean uncheckedScreenBinding(JsonNode finding, JsonNode now) {
        String kind = finding.path("kind").asText();
        if (!kind.startsWith("screen-field") && !kind.startsWith("screen-path-field")) {
            return false;
        }
        String attribute = finding.path("attribute").asText();
        if (attribute.isEmpty()) {
            return false;
        }
        for (JsonNode unresolved : now.path("coverage").path("presentationUnresolved")) {
            String binding = unresolved.path("binding").asText();
            // With no '.', lastIndexOf gives -1 and the whole binding is the leaf.
            String leaf = binding.substring(binding.lastIndexOf('.') + 1);
            if (!leaf.equalsIgnoreCase(attribute)) {
                continue;
            }
            String site = unresolved.path("site").asText();
            for (JsonNode sourceSite : finding.path("sites")) {
                String file = siteFile(sourceSite.asText());
                // A site matches either the bare file or the file followed by " <", so "Orders.xml
                // <form>" counts for a finding citing "Orders.xml:12".
                if (site.equals(file) || site.startsWith(file + " <")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void classifyGone(JsonNode b, Set<String> coveredFiles, boolean evidenceCorrected,
                                     String baselineSignature, String toPackSignature,
                                     boolean dictionarySurfaceMoved,
                                     List<Item> verified, List<Item> notReassessed,
                                     List<Item> invalidated, List<Item> noLonger) {
        // A changed target pack invalidates every gone finding of any kind, ahead of coverage,
        // because the finding may have vanished from mxh's evidence rather than from the
        // customer's code.
        if (evidenceCorrected) {
            invalidated.add(item(keyOf(b), b, List.of(
                    "target pack signature: " + baselineSignature + " → " + toPackSignature)));
            return;
        }
        String kind = b.path("kind").asText();
        // Only kinds Remediation knows and reads from the customer dictionary are held back. Other
        // kinds fall through to the site check.
        if (dictionarySurfaceMoved && Remediation.knows(kind)
                && Remediation.forKind(kind).readFrom() == Remediation.ReadFrom.CUSTOMER_DICTIONARY) {
            notReassessed.add(item(keyOf(b), b, List.of(
                    "not reassessed: it is read off the customer's own dictionary, and that export was supplied "
                            + "to one of the two runs and not the other")));
            return;
        }
        List<String> sites = new ArrayList<>();
        for (JsonNode s : b.path("sites")) {
            sites.add(s.asText());
        }
        if (sites.isEmpty()) {
            noLonger.add(item(keyOf(b), b, List.of()));
            return;
        }
        // One covered site is enough to count as re-read. Sites and covered files are compared by
        // file only, after siteFile strips the location.
        boolean anyCovered = sites.stream().anyMatch(s -> coveredFiles.contains(siteFile(s)));
        if (anyCovered) {
            verified.add(item(keyOf(b), b, List.of()));
        } else {
            notReassessed.add(item(keyOf(b), b, List.of(
                    "not reassessed: none of its cited sources were part of this run's scan")));
        }
    }

    /**
     * The prior interpretation, from the previous run directory. Refuses the
     * report file on its own — the directory is what is expected.
     */
    public static JsonNode readAssessment(Path baseline) {
        Path f = baseline.resolve("assessment.json");
        // The baseline must be the previous output directory. Passing assessment.json itself fails
        // here because resolve would look for a file beneath it.
        if (!java.nio.file.Files.isRegularFile(f)) {
            throw new HarnessException("no assessment.json in " + baseline
                    + " — --baseline takes the output directory of the previous assessment, not the report file");
        }
        try {
            return Json.MAPPER.readTree(f.toFile());
        } catch (Exception e) {
            throw new HarnessException("read baseline " + f + ": " + e.getMessage(), e);
        }
    }

    /**
     * Refuses to compare two different customers, when both assessments say
     * who the estate belongs to. An unattributed side is not accused of
     * anything; a mismatch is, because a baseline owned by the wrong customer
     * produces a table of apparent fixes and regressions that describes nobody's
     * system.
     */
    static void requireSameEstate(String baselineCustomer, String nowCustomer) {
        String a = baselineCustomer == null ? "" : baselineCustomer;
        String b = nowCustomer == null ? "" : nowCustomer;
        // Blank on either side skips the check. Only two non-blank, unequal names are refused.
        if (!a.isBlank() && !b.isBlank() && !a.equals(b)) {
            throw new HarnessException("the baseline is customer \"" + a + "\" and this run is \"" + b + "\". "
                    + "Comparing different customers' systems would report one's fixes as the other's, and one's "
                    + "new problems as regressions in a system that was never assessed.");
        }
    }

    /**
     * "src/A.java:42" gives "src/A.java", and "lib/x.jar!com/Foo.class" gives "lib/x.jar". A '!'
     * is looked for first, so colons inside a JAR entry never matter. A colon at index 0 leaves
     * the site whole.
     */
    static String siteFile(String site) {
        // Keeps the file: drops everything from '!' on, or else from the last ':' on.
        int bang = site.indexOf('!');
        if (bang >= 0) {
            return site.substring(0, bang);
        }
        int colon = site.lastIndexOf(':');
        return colon > 0 ? site.substring(0, colon) : site;
    }

    public ObjectNode toJson() {
        ObjectNode n = Json.MAPPER.createObjectNode();
        if (baselineRunId != null) {
            n.put("baselineRunId", baselineRunId);
        }
        n.put("runId", runId);
        put(n, "verifiedResolved", verifiedResolved);
        put(n, "notReassessed", notReassessed);
        put(n, "invalidatedByEvidenceCorrection", invalidatedByEvidenceCorrection);
        put(n, "noLongerObserved", noLongerObserved);
        put(n, "changed", changed);
        put(n, "remaining", remaining);
        put(n, "newlyObserved", newlyObserved);
        return n;
    }

    /** Ordered, and ordered honestly — the weakest claim never outranks a real one. */
    public String markdown() {
        StringBuilder b = new StringBuilder("## Since the last assessment\n\n");
        b.append("| | |\n|---|---|\n")
                .append("| Verified resolved | ").append(verifiedResolved.size()).append(" |\n")
                .append("| Not reassessed | ").append(notReassessed.size()).append(" |\n")
                .append("| Invalidated by evidence correction | ").append(invalidatedByEvidenceCorrection.size()).append(" |\n")
                .append("| No longer observed | ").append(noLongerObserved.size()).append(" |\n")
                .append("| Changed | ").append(changed.size()).append(" |\n")
                .append("| Remaining | ").append(remaining.size()).append(" |\n")
                .append("| Newly observed | ").append(newlyObserved.size()).append(" |\n\n");
        if (baselineRunId != null) {
            // Ids are cut to their first 16 characters. Shorter ids print whole.
            b.append("Baseline run `").append(baselineRunId, 0, Math.min(16, baselineRunId.length()))
                    .append("`, this run `").append(runId, 0, Math.min(16, runId.length())).append("`. ");
        }
        b.append("*Remaining* means identical in both runs — not accepted, not in progress, unchanged.\n\n");

        section(b, "Verified resolved", verifiedResolved,
                "In the previous assessment, not in this one, and the same source or JAR was scanned again — "
                        + "the strongest claim this comparison makes: we looked at the same evidence and it is not there.");
        section(b, "Not reassessed", notReassessed,
                "In the previous assessment, not in this one, but the file or JAR that produced it "
                        + "was not part of this run's scan at all. This is *not* a fix — supply the same surface again "
                        + "to find out whether it still applies.");
        section(b, "Invalidated by evidence correction", invalidatedByEvidenceCorrection,
                "In the previous assessment, not in this one, because mxh's own shipped evidence for the "
                        + "target release changed between the two runs. Nothing about the customer's system is claimed "
                        + "to have moved.");
        section(b, "No longer observed", noLongerObserved,
                "In the previous assessment and not in this one, with no code-coverage signal to verify "
                        + "against — typically a dictionary-only finding. Read as \"not seen this time\", not as a confirmed fix.");
        section(b, "Changed", changed, "Still present, and saying something different.");
        section(b, "Newly observed", newlyObserved,
                "Not in the previous assessment. A new finding on an unchanged system usually means an input was "
                        + "supplied this time that was not last time.");
        return b.toString();
    }

    private static void section(StringBuilder b, String title, List<Item> items, String blurb) {
        b.append("### ").append(title).append(" — ").append(items.size()).append("\n\n").append(blurb).append("\n\n");
        if (items.isEmpty()) {
            b.append("_None._\n\n");
            return;
        }
        for (Item i : items) {
            b.append("- **").append(i.kind()).append("** — ").append(i.message()).append("\n");
            for (String d : i.was()) {
                b.append("  - ").append(d).append("\n");
            }
        }
        b.append("\n");
    }

    private static void put(ObjectNode n, String name, List<Item> items) {
        ArrayNode arr = n.putArray(name);
        for (Item i : items) {
            ObjectNode o = arr.addObject();
            o.put("key", i.key()).put("grade", i.grade()).put("kind", i.kind());
            if (i.object() != null) {
                o.put("object", i.object());
            }
            if (i.attribute() != null) {
                o.put("attribute", i.attribute());
            }
            o.put("message", i.message());
            // "changes" is written only when there is something in it.
            if (!i.was().isEmpty()) {
                ArrayNode w = o.putArray("changes");
                i.was().forEach(w::add);
            }
        }
    }

    private static Map<String, JsonNode> index(JsonNode doc) {
        Map<String, JsonNode> m = new LinkedHashMap<>();
        for (JsonNode f : doc.path("findings")) {
            m.put(keyOf(f), f);
        }
        return m;
    }

    /** The identity: what the finding is about. Deliberately not its sites. */
    static String keyOf(JsonNode f) {
        // For example "attribute-removed|Order|Status". Missing object or attribute leave empty
        // slots, as in "object-removed|Order|". Sites are excluded so a moved citation shows as
        // changed rather than as gone plus new.
        return f.path("kind").asText() + "|" + f.path("object").asText("") + "|" + f.path("attribute").asText("");
    }

    private static List<String> differences(JsonNode before, JsonNode after) {
        List<String> out = new ArrayList<>();
        // Compared as text, so a field missing on one side and "" on the other is not a
        // difference.
        for (String field : List.of("grade", "confidence", "message", "evidence")) {
            String b = before.path(field).asText(""), a = after.path(field).asText("");
            if (!b.equals(a)) {
                out.add(field + ": " + b + " → " + a);
            }
        }
        // Jackson array equality is ordered, so reordering the same sites counts as a change. The
        // line reports counts only, so it can read "3 → 3".
        if (!before.path("sites").equals(after.path("sites"))) {
            out.add("sites: " + before.path("sites").size() + " → " + after.path("sites").size());
        }
        return out;
    }

    private static Item item(String key, JsonNode f, List<String> diffs) {
        // asText(null) keeps absent object and attribute as null, which put() then omits from the
        // JSON.
        return new Item(key, f.path("grade").asText(), f.path("kind").asText(), f.path("object").asText(null),
                f.path("attribute").asText(null), f.path("message").asText(), diffs);
    }

    /** The id a directory resolves to, for labelling a comparison honestly. */
    public static String baselineRunId(Path baseline) {
        Path lock = baseline.resolve("mxh.lock.json");
        if (!java.nio.file.Files.isRegularFile(lock)) {
            return null;
        }
        try {
            return Json.MAPPER.readTree(lock.toFile()).path("runId").asText(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The target pack signature the baseline run recorded, or null when there is none. */
    public static String baselineToPackSignature(Path baseline, String to) {
        Path lock = baseline.resolve("mxh.lock.json");
        if (!java.nio.file.Files.isRegularFile(lock)) {
            return null;
        }
        try {
            // Read from inputs.packs.<to>.signature in the baseline lock. Blank or missing becomes
            // null, which disables the pack comparison. An unreadable lock does the same.
            String sig = Json.MAPPER.readTree(lock.toFile()).path("inputs").path("packs")
                    .path(to).path("signature").asText("");
            return sig.isBlank() ? null : sig;
        } catch (Exception e) {
            return null;
        }
    }
}
