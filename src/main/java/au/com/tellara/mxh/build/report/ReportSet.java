/*
 * Turns one upgrade assessment, held as a Jackson JSON tree, into a folder of documents: HTML
 * pages, an SQL query and an xlsx workbook, with PDFs as an option. writeAll is the entry point.
 * It creates the folder, writes each document in a fixed order and returns the paths in that
 * order. The technical report and the evidence appendix open with page(), append sections, and end
 * with close(). Each section builder reads one top-level key of the assessment and returns empty
 * text when that key is absent or has the wrong shape. The workbook repeats the same sections as
 * sheets.
 */
package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.model.Confidence;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The document set an upgrade assessment resolves into: the brief, the technical report, the
 * evidence appendix, the audience reports, the explorer, the preflight query and the workbook.
 * They read the assessment JSON and never the run that produced it.
 *
 * <p>There is no cost section anywhere in this file. What the report states instead is the
 * <em>structure</em> of the work.
 */
public final class ReportSet {

	/**
	 * Root of the assessment; every builder calls path on it, so it must not be null.
	 */
	private final JsonNode assessment;
	/**
	 * A null partner name drops the partner block in the header and the ownership paragraph in the
	 * footer.
	 */
	private final String partnerName;
	private final String partnerContact;

	/**
	 * Stores the three values as given, without checking them.
	 */
	public ReportSet(JsonNode assessment, String partnerName, String partnerContact) {
		this.assessment = assessment;
		this.partnerName = partnerName;
		this.partnerContact = partnerContact;
	}

	/**
	 * Same as the two-argument form with no PDF step.
	 */
	public List<Path> writeAll(Path out) {
		return writeAll(out, false);
	}

	/**
	 * @param pdf also render a PDF from the files written before it.
	 *        The HTML is still written.
	 */
	public List<Path> writeAll(Path out, boolean pdf) {
		try {
			// The folder is created before anything is resolved against it. An existing folder is
			// accepted.
			Files.createDirectories(out);
			List<Path> written = new ArrayList<>();
			// The order of these calls is the order of the returned list, and that list is also
			// what the PDF step receives.
			written.add(write(out.resolve("brief.html"), brief()));
			written.add(write(out.resolve("report.html"), report()));
			written.add(write(out.resolve("evidence.html"), evidence()));
			// Further audience-specific documents.
			written.addAll(new AudienceReports(assessment, partnerName).writeAdditional(out));
			// The explorer beside them: the same assessment, interactive.
			written.add(write(out.resolve("explorer.html"), Explorer.html(assessment)));
			// The generated inspection query goes beside the report.
			written.add(write(out.resolve("preflight-db2.sql"), Preflight.sql(assessment)));
			// The offline machine-readable form: what was proposed, who decided, and what is open.
			Path xlsx = out.resolve("findings.xlsx");
			// The workbook writes itself instead of going through write(), so its I/O failures
			// reach the generic catch below and are wrapped there.
			workbook().write(xlsx);
			written.add(xlsx);
			// The PDF step runs last, so its input holds every file above, the workbook included;
			// whatever it returns is appended after them.
			if (pdf) {
				written.addAll(Pdf.render(written));
			}
			return written;
		} catch (HarnessException e) {
			// A HarnessException, such as one from write() that already names its path, is
			// rethrown unchanged so it is not wrapped twice. Any other exception is wrapped with
			// its message.
			throw e;
		} catch (Exception e) {
			throw new HarnessException("write report set: " + e.getMessage(), e);
		}
	}

	// -------------------------------------------------------------------- executive brief

	/**
	 * The brief is served by {@link AudienceReports#executive()}.
	 */
	private String brief() {
		// Uses a fresh AudienceReports instance, separate from the one writeAll creates for the
		// additional documents.
		return new AudienceReports(assessment, partnerName).executive();
	}

	/**
	 * The route and its prerequisites, at the end of the technical report: how to get onto the new
	 * version, and what has to be true before you start.
	 */
	private String routeHtml() {
		JsonNode r = assessment.path("route");
		// A route that is missing or is not an object yields no section at all, and report() then
		// appends nothing for it.
		if (!r.isObject()) {
			return "";
		}
		StringBuilder b = new StringBuilder("<h2>The route and its prerequisites</h2>");
		JsonNode f = r.path("from");
		JsonNode t = r.path("to");
		b.append("<table class=\"meta\">");
		// row() appends its value raw, so each piece read from the assessment is escaped here
		// before it is joined.
		row(b, "Source", esc(f.path("release").asText()) + " — " + esc(f.path("dictionary").asText())
				+ "; IBM's own at this release: " + esc(f.path("stock").asText()));
		String target = esc(t.path("release").asText()) + " — " + esc(t.path("dictionary").asText());
		// The pack version is shown only when it is text. A missing "signed" reads as false
		// through asBoolean and prints "unsigned".
		if (t.path("packVersion").isTextual()) {
			target += ", metadata pack " + esc(t.path("packVersion").asText())
					+ (t.path("signed").asBoolean() ? ", signed" : ", unsigned");
		}
		row(b, "Target", target);
		List<String> chain = new ArrayList<>();
		// Each release is tagged by its dictionary flag. For example, releases A with the flag
		// true and B with it false render as "A (scripts and dictionary) → B (scripts)".
		for (JsonNode c : r.path("evidenceChain")) {
			chain.add(esc(c.path("release").asText())
					+ (c.path("dictionary").asBoolean() ? " (scripts and dictionary)" : " (scripts)"));
		}
		row(b, "Evidence between them", chain.isEmpty() ? "none carried" : String.join(" → ", chain));
		// isEmpty is also true for a missing node, so an absent or empty list of add-ons omits the
		// row.
		if (!f.path("solutionsApplied").isEmpty()) {
			List<String> sol = new ArrayList<>();
			for (JsonNode x : f.path("solutionsApplied")) {
				sol.add(esc(x.asText()));
			}
			row(b, "Add-ons applied", String.join(", ", sol));
		}
		if (f.path("scopeSignals").isTextual()) {
			row(b, "Product scope", esc(f.path("scopeSignals").asText()));
		}
		b.append("</table>");
		b.append("<p>The prerequisites of the move, each with what the package established and what to do next. "
				+ "A row whose evidence is imported was checked from what you supplied; a row with none names "
				+ "the artefact that settles it.</p>");
		b.append("<table><tr><th>Prerequisite</th><th>Established</th><th>Next</th><th>Evidence</th></tr>");
		// With no preconditions the table still prints, but only its header row.
		for (JsonNode p : r.path("preconditions")) {
			b.append("<tr><td>").append(esc(p.path("item").asText()))
					.append("</td><td>").append(esc(p.path("status").asText()))
					.append("</td><td>").append(esc(p.path("next").asText()))
					.append("</td><td><code>").append(esc(p.path("evidence").asText()))
					.append("</code></td></tr>");
		}
		return b.append("</table>").toString();
	}

	/**
	 * What this assessment reached. {@code notAssessed} says what it did not do; this says what it
	 * did.
	 */
	private String coverageHtml() {
		JsonNode c = assessment.path("coverage");
		// Without a coverage object the whole section is skipped.
		if (!c.isObject()) {
			return "";
		}
		StringBuilder b = new StringBuilder("<h2>Coverage</h2><table class=\"meta\">");
		// asInt gives 0 for a missing field, so absent counts print as 0 instead of being left
		// out.
		row(b, "Objects in your dictionary", String.valueOf(c.path("objectsInventoried").asInt()));
		row(b, "Objects compared against the target", String.valueOf(c.path("objectsCompared").asInt()));
		row(b, "Objects with at least one finding", String.valueOf(c.path("objectsChanged").asInt()));
		row(b, "Objects your code, screens, rows or grants reach", String.valueOf(c.path("objectsReferenced").asInt()));
		List<String> tied = new ArrayList<>();
		// The keys are the kinds of tie, in JSON field order. For example, {"code":3,"screen":1}
		// with 2 untied renders as "3 by code, 1 by screen; 2 untied".
		Iterator<String> it = c.path("referencesTiedBy").fieldNames();
		while (it.hasNext()) {
			String k = it.next();
			tied.add(c.path("referencesTiedBy").path(k).asInt() + " by " + esc(k));
		}
		row(b, "Attribute references tied to an object",
				(tied.isEmpty() ? "none" : String.join(", ", tied)) + "; "
						+ c.path("referencesUntied").asInt() + " untied");
		b.append("</table><p class=\"note\">Every finding says how far it reaches: <b>cited</b> when a line, "
				+ "screen, row or grant names it; <b>referenced</b> when something supplied works on the object; "
				+ "<b>inventory</b> when the dictionary changed and nothing supplied goes near it. The comparison "
				+ "is the whole dictionary; the reach is the priority.</p>");
		return b.toString();
	}

	/**
	 * What the reviewer has decided, beside what was proposed. The two never merge.
	 */
	private String decisionsHtml() {
		JsonNode d = assessment.path("decisions");
		// Without a decisions object the section is skipped.
		if (!d.isObject()) {
			return "";
		}
		StringBuilder b = new StringBuilder("<h2>Decisions</h2>");
		b.append("<p>What to do about each finding. mxh proposes one of five words from the kind, the grade "
				+ "and the evidence class, and says why on the finding; the proposal is advice. A reviewer's "
				+ "decision, where the package carries one, is printed beside it and never over it.</p>");
		b.append("<table><tr><th>Disposition</th><th>Proposed by mxh</th><th>Decided by the reviewer</th></tr>");
		// There is one row for every Disposition constant, in declaration order, including those
		// with no findings. A missing count prints 0.
		for (Disposition x : Disposition.values()) {
			b.append("<tr><td><b>").append(x.label()).append("</b> — ").append(esc(x.meaning()))
					.append("</td><td>").append(d.path("proposed").path(x.name()).asInt())
					.append("</td><td>").append(d.path("reviewed").path(x.name()).asInt())
					.append("</td></tr>");
		}
		b.append("</table><p class=\"note\">").append(d.path("decided").asInt()).append(" finding(s) decided");
		// The agreeing and differing split is shown only when at least one finding was decided.
		if (d.path("decided").asInt() > 0) {
			b.append(" (").append(d.path("agreeingWithProposal").asInt()).append(" as proposed, ")
					.append(d.path("differingFromProposal").asInt()).append(" differently)");
		}
		b.append(", ").append(d.path("undecided").asInt()).append(" not yet decided");
		if (d.path("file").isTextual()) {
			b.append("; decisions read from <code>").append(esc(d.path("file").asText())).append("</code>");
		}
		b.append(".</p>");
		// A decision that names nothing in this run is listed on its own, not dropped.
		if (d.path("unmatched").size() > 0) {
			b.append("<p><b>").append(d.path("unmatched").size())
					.append(" decision(s) name a finding this run did not produce.</b> The finding moved or "
							+ "was resolved since the decision was made; the decision is kept here so nobody "
							+ "thinks it was applied.</p><ul>");
			for (JsonNode u : d.path("unmatched")) {
				b.append("<li><code>").append(esc(u.path("finding").asText())).append("</code> — ")
						.append(esc(u.path("disposition").asText())).append(" by ")
						.append(esc(u.path("by").asText())).append(" on ")
						.append(esc(u.path("on").asText())).append("</li>");
			}
			b.append("</ul>");
		}
		return b.toString();
	}

	/**
	 * Findings grouped into bodies of work with one owner. This is a grouping and not an estimate.
	 */
	private String workPackagesHtml(boolean brief) {
		JsonNode wps = assessment.path("workPackages");
		// A missing or empty array omits the section. The brief flag changes the wording and
		// decides whether per-package detail follows the table.
		if (!wps.isArray() || wps.isEmpty()) {
			return "";
		}
		StringBuilder b = new StringBuilder("<h2>Work packages</h2>");
		b.append("<p>The findings grouped into related decisions and tests with a common owner, blocking "
				+ "first. Counts are of findings, not of days; sizing a package is the partner's, against "
				+ "their own delivery model. A package's acceptance test is the closure tests of the "
				+ "findings in it" + (brief ? ", listed in the technical report" : ", listed under each package below")
				+ ".</p>");
		b.append("<table><tr><th>Package</th><th>Owner</th><th>Subject</th><th>Blocking</th>"
				+ "<th>Review</th><th>Environment</th><th>Proposed</th><th>Decided</th></tr>");
		for (JsonNode w : wps) {
			List<String> disp = new ArrayList<>();
			// Each key must be the exact name of a Disposition constant. Any other key makes
			// valueOf throw IllegalArgumentException, which writeAll wraps in a HarnessException.
			Iterator<String> it = w.path("proposed").fieldNames();
			while (it.hasNext()) {
				String k = it.next();
				disp.add(w.path("proposed").path(k).asInt() + " "
						+ Disposition.valueOf(k).label().toLowerCase(Locale.ROOT));
			}
			// The Decided cell reads "decided of N", where N is the length of the package's
			// findings array.
			b.append("<tr><td>").append(esc(w.path("id").asText()))
					.append("</td><td>").append(esc(w.path("owner").asText()))
					.append("</td><td><code>").append(esc(w.path("subject").asText())).append("</code>")
					.append("</td><td>").append(w.path("blocking").asInt())
					.append("</td><td>").append(w.path("review").asInt())
					.append("</td><td>").append(w.path("environment").asInt())
					.append("</td><td>").append(esc(String.join(", ", disp)))
					.append("</td><td>").append(w.path("decided").asInt()).append(" of ")
					.append(w.path("findings").size()).append("</td></tr>");
		}
		b.append("</table>");
		// Per-package detail (first action and acceptance tests) is written only for the full
		// report.
		if (!brief) {
			for (JsonNode w : wps) {
				b.append("<div class=\"finding\"><h3>").append(esc(w.path("id").asText())).append(" — ")
						.append(esc(w.path("owner").asText())).append(", <code>")
						.append(esc(w.path("subject").asText())).append("</code></h3><dl>");
				dt(b, "First action", w.path("firstAction").asText());
				List<String> acc = new ArrayList<>();
				for (JsonNode x : w.path("acceptance")) {
					acc.add(x.asText());
				}
				b.append("<dt>Acceptance</dt><dd><ul>");
				for (String x : acc) {
					// md escapes each acceptance line and turns its backticks into code spans, so
					// the raw text is passed in.
					b.append("<li>").append(md(x)).append("</li>");
				}
				b.append("</ul></dd></dl></div>");
			}
		}
		b.append("<p class=\"note\">Suggested order, which is advice and not a finding: packages with "
				+ "blocking findings first; within them, dictionary and migration work before code, code "
				+ "before configuration and screens, because a screen or an escalation is tested against "
				+ "the column and class it will find on the target.</p>");
		return b.toString();
	}

	private String assumptionsHtml() {
		// Fixed text; nothing in it is read from the assessment.
		return "<h2>What this assessment did not estimate</h2>"
				+ "<p>No effort, duration, cost, team size or date appears in these documents, and none "
				+ "should be read into a count. mxh measures the system. Before a proposal is written from "
				+ "it, the partner supplies:</p><ul>"
				+ "<li>the delivery model, and the rate at which each owner's findings are worked;</li>"
				+ "<li>the number of environments and the test approach, including who runs each acceptance test;</li>"
				+ "<li>the code-freeze and cutover dates, and what happens to findings raised after the freeze;</li>"
				+ "<li>whether the customisation JAR is rebuilt from source or redeployed, and by whom;</li>"
				+ "<li>the sign-off for each work package, and for the decisions above.</li></ul>";
	}

	private String dependenciesHtml() {
		JsonNode deps = assessment.path("dependencies");
		// A missing or empty dependencies array omits the section.
		if (!deps.isArray() || deps.isEmpty()) {
			return "";
		}
		StringBuilder b = new StringBuilder("<h2>What depends on each object</h2>");
		b.append("<p>Every cited site of every finding, arranged by the object it depends on. Change the "
				+ "object's columns and these are the places that notice. The count is of findings on the "
				+ "object; a site appears once however many findings cite it.</p>");
		b.append("<table><tr><th>Object</th><th>Findings</th><th>Depends on it</th></tr>");
		for (JsonNode d : deps) {
			List<String> parts = new ArrayList<>();
			// "dependents" maps a kind of site to an array of site names. For example,
			// {"script":["A","B"]} renders as "script (2): A, B", with each name in a code span.
			// An object with no kinds prints the dictionary-only sentence instead.
			Iterator<String> it = d.path("dependents").fieldNames();
			while (it.hasNext()) {
				String k = it.next();
				JsonNode sites = d.path("dependents").path(k);
				List<String> names = new ArrayList<>();
				for (JsonNode x : sites) {
					names.add("<code>" + esc(x.asText()) + "</code>");
				}
				parts.add(esc(k) + " (" + sites.size() + "): " + String.join(", ", names));
			}
			b.append("<tr><td><code>").append(esc(d.path("object").asText())).append("</code></td><td>")
					.append(d.path("findings").asInt()).append("</td><td>")
					.append(parts.isEmpty() ? "no supplied site cites it — the finding is dictionary-only"
							: String.join("; ", parts))
					.append("</td></tr>");
		}
		return b.append("</table>").toString();
	}

	/** The proposed and decided rows, each only where the finding carries it. */
	private static void dispositionRows(StringBuilder b, JsonNode f) {
		// Each of the two rows is written only when its object is present. Both names must be
		// exact Disposition constant names, or valueOf throws.
		JsonNode p = f.path("disposition");
		if (p.isObject()) {
			// A missing proposed rationale reads as the empty string, so the row then ends with "
			// — ".
			dt(b, "Proposed", Disposition.valueOf(p.path("proposed").asText()).label()
					+ " — " + p.path("rationale").asText());
		}
		JsonNode d = f.path("decision");
		if (d.isObject()) {
			String line = Disposition.valueOf(d.path("disposition").asText()).label()
					+ " by " + d.path("by").asText() + " on " + d.path("on").asText();
			// The reviewer's rationale is optional and is appended only when it is text.
			if (d.path("rationale").isTextual()) {
				line += " — " + d.path("rationale").asText();
			}
			dt(b, "Decided", line);
		}
	}

	private String firstAction(String owner) {
		for (String g : List.of("BLOCKING", "REVIEW", "ENVIRONMENT")) {
			for (JsonNode f : of(g)) {
				if (owner.equals(f.path("owner").asText("—"))) {
					return f.path("requiredAction").asText();
				}
			}
		}
		return "";
	}

	private List<JsonNode> strongest(int n) {
		List<JsonNode> all = new ArrayList<>();
		for (JsonNode f : assessment.path("findings")) {
			all.add(f);
		}
		all.sort(Comparator.comparingInt((JsonNode f) -> gradeRank(f.path("grade").asText()))
				.thenComparing(f -> f.path("confidence").asText())
				.thenComparingInt(f -> f.path("sites").isEmpty() ? 1 : 0));
		return all.subList(0, Math.min(n, all.size()));
	}

	private static int gradeRank(String g) {
		return switch (g) {
			case "BLOCKING" -> 0;
			case "REVIEW" -> 1;
			default -> 2;
		};
	}

	private String gradeRow(String grade, String meaning) {
		return "<tr><td><span class=\"g " + grade.toLowerCase() + "\">" + grade + "</span></td><td>"
				+ count(grade) + "</td><td>" + meaning + "</td></tr>";
	}

	// -------------------------------------------------------------------- technical report

	private String report() {
		// The page opens with the header and front matter. The grade sections follow, then
		// decisions, work packages, dependencies and the route, and close() finishes the page.
		StringBuilder b = page("Upgrade assessment — " + customer(), "Technical findings");
		b.append("<p class=\"lede\">").append(esc(assessment.path("from").asText())).append(" → ")
				.append(esc(assessment.path("to").asText())).append(", across ")
				.append(assessment.path("objectsAssessed").asInt()).append(" object(s) and ")
				.append(assessment.path("filesScanned").asInt()).append(" source file(s). ")
				.append("Each finding states what was observed and where it was read from, then the grade "
						+ "— mxh's reading of it — and the recommended action and closure test, which are advice.</p>");

		b.append(coverageHtml());
		// The three grades are covered in this fixed order, and each gets its own heading with a
		// count.
		for (String grade : List.of("BLOCKING", "REVIEW", "ENVIRONMENT")) {
			List<JsonNode> all = of(grade);
			// What the estate reaches, in full; the rest of the dictionary, in one compact table.
			List<JsonNode> list = all.stream().filter(f -> !"inventory".equals(f.path("reach").asText(""))).toList();
			List<JsonNode> rest = all.stream().filter(f -> "inventory".equals(f.path("reach").asText(""))).toList();
			b.append("<h2>").append(title(grade)).append(" — ").append(all.size()).append("</h2>");
			// An empty grade still prints its heading with a count of 0, followed by "None.".
			if (all.isEmpty()) {
				b.append("<p class=\"none\">None.</p>");
				continue;
			}
			// The split note appears only when some findings go to the compact table.
			if (!rest.isEmpty()) {
				b.append("<p class=\"note\">").append(list.size()).append(" on objects your code, screens, rows "
						+ "or grants reach, in full below; ").append(rest.size()).append(" on the rest of the "
						+ "dictionary, in the table after them.</p>");
			}
			for (JsonNode f : list) {
				b.append("<div class=\"finding\">");
				// The lower-cased grade becomes the CSS class, matching the .g.blocking, .g.review
				// and .g.environment rules.
				b.append("<h3><span class=\"g ").append(grade.toLowerCase()).append("\">").append(grade)
						.append("</span> ").append(esc(f.path("kind").asText())).append("</h3>");
				b.append("<p>").append(md(f.path("message").asText())).append("</p>");
				b.append("<dl>");
				dt(b, "Read from", f.path("confidence").asText() + " · " + f.path("evidence").asText());
				// The code-sites row is omitted when the sites array is empty or missing.
				if (!f.path("sites").isEmpty()) {
					List<String> sites = new ArrayList<>();
					for (JsonNode s : f.path("sites")) {
						sites.add(s.asText());
					}
					dt(b, "In your code", String.join(", ", sites));
				}
				dt(b, "Owner", f.path("owner").asText());
				dt(b, "Recommended action", f.path("requiredAction").asText());
				dt(b, "Closed when", f.path("closureTest").asText());
				dispositionRows(b, f);
				b.append("</dl></div>");
			}
			if (!rest.isEmpty()) {
				b.append("<h3>The rest of the dictionary — ").append(rest.size()).append(" ")
						.append(title(grade).toLowerCase(Locale.ROOT)).append(" finding(s) on objects nothing "
								+ "supplied references</h3>")
						.append("<p class=\"note\">The same comparison and the same evidence, listed compactly "
								+ "because no line, screen, row or grant of yours names them.</p>")
						.append("<table class=\"compact\"><tr><th>Kind</th><th>Object.attribute</th>"
								+ "<th>Observed</th><th>Evidence</th><th>Proposed</th></tr>");
				for (JsonNode f : rest) {
					b.append("<tr><td>").append(esc(f.path("kind").asText())).append("</td><td><code>")
							.append(esc(name(f))).append("</code></td><td>").append(md(f.path("message").asText()))
							.append("</td><td>").append(esc(f.path("confidence").asText())).append(" · ")
							.append(esc(f.path("evidence").asText())).append("</td><td>")
							.append(f.path("disposition").path("proposed").isTextual()
									? Disposition.valueOf(f.path("disposition").path("proposed").asText()).label() : "")
							.append("</td></tr>");
				}
				b.append("</table>");
			}
		}
		// Each of these builders returns empty text when its key is absent, so the report simply
		// ends earlier.
		b.append(decisionsHtml());
		b.append(workPackagesHtml(false));
		b.append(dependenciesHtml());
		b.append(routeHtml());
		return close(b);
	}

	// -------------------------------------------------------------------- evidence appendix

	private String evidence() {
		StringBuilder b = page("Evidence appendix — " + customer(), "What each finding was read from");
		b.append("<p class=\"lede\">Grouped by evidence-confidence class, strongest first. Each class states the "
				+ "wording it licenses and the conclusion it does not, so a sentence quoted from this "
				+ "assessment can be checked against what produced it.</p>");
		b.append("<p class=\"note\">Sources are named, never quoted: script filenames, dictionary pairs and "
				+ "registry names. No IBM documentation text appears in this assessment or in the "
				+ "product that produced it.</p>");

		// TreeMap orders the classes by their name as a string. Findings keep their assessment
		// order within a class. A missing confidence groups under the empty string.
		Map<String, List<JsonNode>> byClass = new TreeMap<>();
		for (JsonNode f : assessment.path("findings")) {
			byClass.computeIfAbsent(f.path("confidence").asText(), k -> new ArrayList<>()).add(f);
		}
		byClass.forEach((cls, list) -> {
			Confidence c = Confidence.parse(cls);
			// The class name is appended without escaping; the summary beside it is escaped.
			b.append("<h2>").append(cls).append(" — ").append(esc(c.summary()))
					.append(" (").append(list.size()).append(")</h2>");
			b.append("<p class=\"may\"><b>May be stated as:</b> ").append(md(c.permittedWording())).append("</p>");
			b.append("<p class=\"maynot\"><b>May not be concluded:</b> ").append(md(c.prohibitedConclusion()))
					.append("</p>");
			b.append("<table><tr><th>Finding</th><th>Read from</th></tr>");
			for (JsonNode f : list) {
				b.append("<tr><td>").append(esc(f.path("kind").asText())).append(" — ").append(esc(name(f)))
						.append("</td><td>").append(esc(f.path("evidence").asText())).append("</td></tr>");
			}
			b.append("</table>");
		});
		return close(b);
	}

	// -------------------------------------------------------------------- spreadsheet

	/**
	 * One row per finding, with the proposed disposition and its reason, the reviewer's decision, and
	 * blank Status and Notes columns; then sheets for work packages, dependencies, the route, what was
	 * not assessed and what changed since the last run.
	 */
	private Workbook workbook() {
		// Sheets appear in the workbook in the order they are created below.
		Workbook w = new Workbook();
		Workbook.Sheet f = w.sheet("Findings", List.of(
				"Severity", "Reach", "Kind", "Object", "Attribute", "Finding",
				"Evidence class", "Evidence", "In your code", "Owner",
				"Required action", "Closure test",
				"Proposed", "Why", "Decided", "Decided by", "Decided on", "Reviewer's rationale",
				"Work package", "Status", "Notes", "Readiness category"));
		// finding key → work package id, read from the assessment rather than recomputed here.
		Map<String, String> packageOf = new LinkedHashMap<>();
		// Every key listed in a package's findings maps to that package's id. A key listed in two
		// packages ends up with the later one, because put overwrites.
		for (JsonNode wp : assessment.path("workPackages")) {
			for (JsonNode k : wp.path("findings")) {
				packageOf.put(k.asText(), wp.path("id").asText());
			}
		}
		for (JsonNode n : assessment.path("findings")) {
			List<String> sites = new ArrayList<>();
			for (JsonNode s : n.path("sites")) {
				sites.add(s.asText());
			}
			// The key takes the form kind|object|attribute, with missing parts empty. For example,
			// kind K on object O with no attribute gives "K|O|". The package lookup finds a match
			// only if the assessment lists package keys in the same form.
			String key = n.path("kind").asText() + "|" + n.path("object").asText("")
					+ "|" + n.path("attribute").asText("");
			JsonNode p = n.path("disposition");
			JsonNode d = n.path("decision");
			// The 22 values follow the header order above. Status and Notes are left empty for
			// whoever works the sheet.
			f.row(List.of(
					n.path("grade").asText(),
					n.path("reach").asText(""),
					n.path("kind").asText(),
					n.path("object").asText(""),
					n.path("attribute").asText(""),
					n.path("message").asText(),
					n.path("confidence").asText(),
					n.path("evidence").asText(),
					String.join("\n", sites),
					n.path("owner").asText(),
					n.path("requiredAction").asText(),
					n.path("closureTest").asText(),
					p.isObject() ? Disposition.valueOf(p.path("proposed").asText()).label() : "",
					p.path("rationale").asText(""),
					d.isObject() ? Disposition.valueOf(d.path("disposition").asText()).label() : "",
					d.path("by").asText(""),
					d.path("on").asText(""),
					d.path("rationale").asText(""),
					packageOf.getOrDefault(key, ""),
					"",     // Status, left blank
					"",
					Readiness.label(Readiness.category(n))));
		}
		// The other report sections, as sheets.
		if (assessment.path("workPackages").isArray() && !assessment.path("workPackages").isEmpty()) {
			Workbook.Sheet wp = w.sheet("Work packages", List.of("Package", "Owner", "Subject", "Blocking",
					"Review", "Environment", "Findings", "Decided", "First action", "Acceptance"));
			for (JsonNode x : assessment.path("workPackages")) {
				List<String> acc = new ArrayList<>();
				for (JsonNode t : x.path("acceptance")) {
					acc.add(t.asText());
				}
				wp.row(List.of(
						x.path("id").asText(),
						x.path("owner").asText(),
						x.path("subject").asText(),
						String.valueOf(x.path("blocking").asInt()),
						String.valueOf(x.path("review").asInt()),
						String.valueOf(x.path("environment").asInt()),
						String.valueOf(x.path("findings").size()),
						String.valueOf(x.path("decided").asInt()),
						x.path("firstAction").asText(),
						String.join("\n", acc)));
			}
		}
		// There is one row per site, so an object with several kinds and sites repeats its object
		// name and finding count on each row.
		if (assessment.path("dependencies").isArray() && !assessment.path("dependencies").isEmpty()) {
			Workbook.Sheet dep = w.sheet("Dependencies", List.of("Object", "Findings", "Kind of site", "Site"));
			for (JsonNode x : assessment.path("dependencies")) {
				Iterator<String> it = x.path("dependents").fieldNames();
				while (it.hasNext()) {
					String k = it.next();
					for (JsonNode site : x.path("dependents").path(k)) {
						dep.row(List.of(x.path("object").asText(), String.valueOf(x.path("findings").asInt()),
								k, site.asText()));
					}
				}
			}
		}
		// There is a route sheet only when the route is an object; without preconditions it has
		// only its header.
		if (assessment.path("route").isObject()) {
			Workbook.Sheet rt = w.sheet("Route", List.of("Prerequisite", "Established", "Next", "Evidence"));
			for (JsonNode x : assessment.path("route").path("preconditions")) {
				rt.row(List.of(x.path("item").asText(), x.path("status").asText(),
						x.path("next").asText(), x.path("evidence").asText()));
			}
		}
		// This sheet is always added, even when there is nothing to list.
		Workbook.Sheet na = w.sheet("Not assessed", List.of("What was not checked"));
		for (JsonNode n : assessment.path("notAssessed")) {
			na.row(n.asText());
		}
		JsonNode since = assessment.path("sinceLastAssessment");
		if (since.isObject()) {
			Workbook.Sheet s = w.sheet("Since last run", List.of("Bucket", "Kind", "Object", "Attribute", "Finding", "What changed"));
			// The buckets are read in this fixed order. Any other key under sinceLastAssessment is
			// not written.
			for (String bucket : List.of("verifiedResolved", "notReassessed", "invalidatedByEvidenceCorrection",
					"noLongerObserved", "changed", "remaining", "newlyObserved")) {
				for (JsonNode i : since.path(bucket)) {
					List<String> changes = new ArrayList<>();
					for (JsonNode c : i.path("changes")) {
						changes.add(c.asText());
					}
					s.row(List.of(bucket, i.path("kind").asText(), i.path("object").asText(""),
							i.path("attribute").asText(""), i.path("message").asText(),
							String.join("\n", changes)));
				}
			}
		}
		return w;
	}

	// -------------------------------------------------------------------- html scaffolding

	private StringBuilder page(String title, String kind) {
		// Returns an open builder with the body and main elements still open; the caller must
		// finish it with close().
		StringBuilder b = new StringBuilder("<!doctype html>\n<html lang=\"en\"><head><meta charset=\"utf-8\"/>");
		b.append("<title>").append(esc(title)).append("</title><style>")
				.append(CSS).append("</style>");
		b.append("</head><body><header>");
		// The contact line is shown only under a partner name, never on its own.
		if (partnerName != null) {
			b.append("<div class=\"partner\"><b>").append(esc(partnerName)).append("</b>");
			if (partnerContact != null) {
				b.append("<br/>").append(esc(partnerContact));
			}
			b.append("</div>");
		}
		b.append("<h1>").append(esc(title)).append("</h1><p class=\"kind\">").append(esc(kind)).append("</p>");
		// The disclosure box appears only when the assessment carries the disclosure as text.
		if (assessment.path("disclosure").isTextual()) {
			b.append("<p class=\"disclosure\">").append(esc(assessment.path("disclosure").asText())).append("</p>");
		}
		// The date, version and run id identify *this* document.
		b.append(frontMatter());
		b.append("</header><main>");
		return b;
	}

	/** The identity block. Plain key/value rows, because this is a record and not a layout. */
	private String frontMatter() {
		StringBuilder b = new StringBuilder("<table class=\"meta\">");
		// The move row is always present; missing ends print as empty strings.
		row(b, "Move", esc(assessment.path("from").asText()) + " → " + esc(assessment.path("to").asText()));
		if (assessment.path("estateExported").isTextual()) {
			row(b, "Export taken", esc(assessment.path("estateExported").asText()));
		}
		if (assessment.path("assessedAt").isTextual()) {
			// Every T and every Z in the value is replaced, so a timestamp of the form dateTtimeZ
			// reads as "date time UTC".
			row(b, "Assessed", esc(assessment.path("assessedAt").asText()
					.replace("T", " ").replace("Z", " UTC")));
		}
		JsonNode engine = assessment.path("engine");
		if (engine.isObject()) {
			// A missing engine version prints as "dev".
			String v = "mxh " + esc(engine.path("version").asText("dev"));
			if (engine.path("packVersion").isTextual()) {
				v += " · metadata pack " + esc(engine.path("packVersion").asText());
			}
			row(b, "Produced by", v);
		}
		if (assessment.path("runId").isTextual()) {
			row(b, "Run id", "<code>" + esc(assessment.path("runId").asText()) + "</code>");
		}
		row(b, "Scope", assessment.path("objectsAssessed").asInt() + " object(s), "
				+ assessment.path("filesScanned").asInt() + " source file(s)");
		// Supplied and declared-not-supplied are shown only when "supplied" is an array. The
		// entries of notSupplied are objects, and only their surface is printed.
		if (assessment.path("supplied").isArray()) {
			List<String> s = new ArrayList<>();
			for (JsonNode n : assessment.path("supplied")) {
				s.add(esc(n.asText()));
			}
			List<String> ns = new ArrayList<>();
			for (JsonNode n : assessment.path("notSupplied")) {
				ns.add(esc(n.path("surface").asText()));
			}
			row(b, "Supplied", s.isEmpty() ? "—" : String.join(", ", s));
			if (!ns.isEmpty()) {
				row(b, "Declared not supplied", String.join(", ", ns));
			}
		}
		// Always printed, with a count of 0 when nothing is listed.
		row(b, "Not assessed", assessment.path("notAssessed").size() + " item(s) — see the last section");
		return b.append("</table>").toString();
	}

	/**
	 * Appends both strings raw. Every caller passes a literal key and escapes the value itself.
	 */
	private static void row(StringBuilder b, String k, String v) {
		b.append("<tr><th>").append(k).append("</th><td>").append(v).append("</td></tr>");
	}

	/**
	 * Closes what page() opened. The ownership paragraph is added only when a partner name is set.
	 */
	private String close(StringBuilder b) {
		b.append("</main><footer>");
		b.append("<p>Produced by <b>mxh</b> (Sample Vendor Co.) from the assessment package named above. "
				+ "Every statement here is derived from that package and from mxh's target evidence; "
				+ "nothing is estimated.</p>");
		if (partnerName != null) {
			b.append("<p>").append(esc(partnerName)).append(" retains ownership of the engagement — workshops, "
					+ "estimates, statement of work, infrastructure, licensing, data, performance and "
					+ "implementation.</p>");
		}
		b.append("<p>IBM, Maximo and MAS are trademarks of International Business Machines Corporation. "
				+ "This assessment is not produced, endorsed, certified or supported by IBM.</p>");
		b.append("</footer></body></html>\n");
		return b.toString();
	}

	// -------------------------------------------------------------------- helpers

	private String customer() {
		// asText with a default returns that default for a missing or null customer. For example,
		// "from" of X gives "X system". The placeholder name "Customer estate" is swapped for a
		// generic title.
		String name = assessment.path("customer").asText(assessment.path("from").asText() + " system");
		return name.equals("Customer estate") ? "Customer upgrade assessment" : name;
	}

	/**
	 * Exact, case-sensitive match on grade; the order of the findings is kept.
	 */
	private List<JsonNode> of(String grade) {
		List<JsonNode> out = new ArrayList<>();
		for (JsonNode f : assessment.path("findings")) {
			if (grade.equals(f.path("grade").asText())) {
				out.add(f);
			}
		}
		return out;
	}

	private int count(String grade) {
		return of(grade).size();
	}

	private int countReach(String reach) {
		int n = 0;
		for (JsonNode f : assessment.path("findings")) {
			if (reach.equals(f.path("reach").asText(""))) {
				n++;
			}
		}
		return n;
	}

	private Map<String, Integer> byOwner() {
		// Owners in order of first appearance.
		Map<String, Integer> m = new LinkedHashMap<>();
		for (JsonNode f : assessment.path("findings")) {
			m.merge(f.path("owner").asText("—"), 1, Integer::sum);
		}
		return m;
	}

	/**
	 * For example, object O with attribute A gives "O.A", and O alone gives "O". With no object
	 * the finding's message stands in for its name.
	 */
	private static String name(JsonNode f) {
		String o = f.path("object").asText("");
		String at = f.path("attribute").asText("");
		if (o.isEmpty()) {
			return f.path("message").asText();
		}
		return at.isEmpty() ? o : o + "." + at;
	}

	/**
	 * The value goes through md, which escapes it, so callers pass raw text. Escaping it first
	 * would print entities such as &amp;amp; literally. The term is appended as is and is always a
	 * literal in this class.
	 */
	private static void dt(StringBuilder b, String term, String value) {
		b.append("<dt>").append(term).append("</dt><dd>").append(md(value)).append("</dd>");
	}

	private static String title(String g) {
		// Any grade other than the first two, including an unknown one, gets the third title.
		return switch (g) {
			case "BLOCKING" -> "Blocking";
			case "REVIEW" -> "Review required";
			default -> "Environment-dependent";
		};
	}

	private static Path write(Path p, String html) {
		try {
			// Files.writeString encodes in UTF-8, which matches the charset declared in each page,
			// and replaces any existing file.
			Files.writeString(p, html);
			return p;
		} catch (Exception e) {
			// The message names the path, and writeAll passes this exception on unchanged.
			throw new HarnessException("write " + p, e);
		}
	}

	private static String esc(String s) {
		// "&" is replaced first; replacing it later would turn the "&lt;" produced for "<" into
		// "&amp;lt;". Null becomes the empty string, so absent text renders as nothing.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}

	/**
	 * The one inline convention mxh emits in finding text: backtick-quoted identifiers (column names,
	 * scripts, dictionary entries). Applied once, after escaping, so a quoted identifier cannot open
	 * an HTML tag and a literal {@code <} stays literal.
	 */
	private static String md(String s) {
		// For example, "col `A` & `B" becomes "col <code>A</code> &amp; <code>B</code>". Escaping
		// first leaves the backticks intact for the loop.
		String e = esc(s);
		StringBuilder b = new StringBuilder(e.length());
		boolean open = false;
		for (int i = 0; i < e.length(); i++) {
			char c = e.charAt(i);
			if (c != '`') {
				b.append(c);
			} else {
				b.append(open ? "</code>" : "<code>");
				open = !open;
			}
		}
		// An odd number of backticks would leave a code span open into the rest of the page, so it
		// is closed here.
		if (open) {
			b.append("</code>");
		}
		return b.toString();
	}

	/**
	 * This stylesheet is embedded in the head of every page built by page(). The print rules apply
	 * when the page is printed.
	 */
	private static final String CSS = """
			:root { --ink:#111; --muted:#555; --rule:#d4d4d4; --block:#b3261e; --review:#8a6100; --env:#40566d; }
			* { box-sizing: border-box; }
			body { font: 11pt/1.5 "IBM Plex Sans", system-ui, sans-serif; color: var(--ink);
			       margin: 0 auto; max-width: 46em; padding: 2em 1.5em; }
			header { border-bottom: 2px solid var(--ink); padding-bottom: 1em; margin-bottom: 1.5em; }
			.partner { float: right; text-align: right; font-size: 0.85em; color: var(--muted); }
			h1 { font-size: 1.7em; margin: 0 0 .2em; }
			h2 { font-size: 1.2em; margin: 2em 0 .6em; border-bottom: 1px solid var(--rule);
			     padding-bottom: .25em; }
			h3 { font-size: 1em; margin: 0 0 .4em; }
			.kind, .note { color: var(--muted); font-size: .9em; margin: .2em 0; }
			.disclosure { border: 1px solid var(--ink); padding: .5em .7em; margin: .8em 0 .4em;
			              font-size: .92em; font-weight: 600; }
			table.meta { width: auto; font-size: .85em; margin: .6em 0 0; }
			table.meta th, table.meta td { border: 0; padding: .1em 1.2em .1em 0; }
			table.meta th { background: none; color: var(--muted); font-weight: 600; white-space: nowrap; }
			.lede { font-size: 1.05em; }
			.none { color: var(--muted); font-style: italic; }
			table { border-collapse: collapse; width: 100%; margin: 1em 0; font-size: .92em; }
			th, td { border: 1px solid var(--rule); padding: .45em .6em; text-align: left;
			         vertical-align: top; }
			th { background: #f4f4f4; }
			.g { font-weight: 700; font-size: .8em; letter-spacing: .04em; }
			table.compact { font-size: .8em; }
			.g.blocking { color: var(--block); } .g.review { color: var(--review); }
			.g.environment { color: var(--env); }
			.finding { border-left: 3px solid var(--rule); padding: .1em 0 .1em 1em; margin: 1.2em 0; }
			.finding.blocking { border-left-color: var(--block); }
			dl { margin: .5em 0 0; font-size: .92em; }
			dt { font-weight: 600; color: var(--muted); margin-top: .4em; }
			dd { margin: 0 0 0 0; }
			.may { color: #1a5c2a; } .maynot { color: var(--block); }
			footer { margin-top: 3em; padding-top: 1em; border-top: 1px solid var(--rule);
			         color: var(--muted); font-size: .8em; }
			code { font-family: "IBM Plex Mono", ui-monospace, monospace; font-size: .92em; }
			@page { size: A4; margin: 18mm 16mm; }
			@media print {
			  body { max-width: none; padding: 0; font-size: 10pt; }
			  /* A finding split across a page break loses its closure test, which is the half that
			     matters; a heading alone at the foot of a page is just untidy. */
			  .finding, tr { break-inside: avoid; }
			  h2, h3 { break-after: avoid; }
			  footer { position: running(footer); }
			}
			""";
}
