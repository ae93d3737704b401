/*
 * Turns an upgrade-assessment JSON tree into five standalone HTML pages: an executive brief plus
 * programme, architecture, engineering and assurance views. All five share one stylesheet, header,
 * navigation, route line and footer. The constructor fixes the assessment and a readiness tree,
 * and every body method reads from these two. render chooses the title and audience label for a
 * view name, writes the shared frame, hands off to exactly one body method, then closes with the
 * footer and a small filter script. executive returns the brief as a string, while writeAdditional
 * writes the other four pages into a directory.
 */
package au.com.tellara.mxh.build.report;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AudienceReports {
  /**
   * Embedded whole into every page, so each HTML file renders without external assets. Narrow
   * screens collapse the card and step grids to one column. Print rules hide the navigation and
   * filter buttons, start .page-two on a fresh A4 page and hide closed details blocks. The .card
   * and .pill modifiers for blocking and validation match the lowercased category names that cards
   * and decision emit.
   */
  private static final String CSS = """
:root{--blue:#135bcc;--ink:#15243b;--muted:#56667d;--line:#dce5f0;--pale:#f2f6fc;--red:#a73236;--amber:#805e1b}
*{box-sizing:border-box}body{margin:0 auto;max-width:1100px;background:#fff;color:var(--ink);font:15px/1.55 Arial,Helvetica,sans-serif;padding:34px 48px}header{display:flex;align-items:center;justify-content:space-between;border-bottom:2px solid var(--blue);padding-bottom:20px}.brand{font-weight:800;letter-spacing:2px;display:flex;align-items:center;gap:10px}.mark{display:inline-block;width:24px;height:24px;background:var(--blue);box-shadow:8px -6px 0 #c2d6f7}.brand-product{font-weight:400;color:var(--blue);border-left:1px solid var(--line);padding-left:15px;margin-left:8px}.edition{font-size:11px;text-align:right;color:var(--muted)}nav{display:flex;gap:18px;flex-wrap:wrap;padding:17px 0;font-size:12px}a{color:var(--blue);text-decoration:none}a:hover{text-decoration:underline}nav [aria-current]{font-weight:700;border-bottom:2px solid var(--blue)}main{padding-top:18px}.eyebrow{font-size:10px;font-weight:700;letter-spacing:2px;color:var(--blue)}h1{font-size:47px;line-height:1.08;letter-spacing:-1.8px;font-weight:750;max-width:740px;margin:14px 0 22px}h2{font-size:23px;line-height:1.2;letter-spacing:-.5px;margin:32px 0 16px}h3{font-size:17px;line-height:1.3;margin:10px 0 8px}p{margin:8px 0 12px}.route{display:flex;gap:15px;align-items:center;margin-bottom:22px}.route>span{font-size:18px;font-weight:700}.route>b{color:var(--blue)}.route small{color:var(--muted);border-left:1px solid var(--line);padding-left:18px;font-size:11px}.verdict{background:var(--pale);border-left:4px solid var(--blue);padding:18px 24px;margin:20px 0}.verdict p{font-size:20px;line-height:1.4;max-width:820px;margin:8px 0 0}.cards{display:grid;grid-template-columns:repeat(3,1fr);gap:15px;margin:24px 0 10px}.card{padding:17px 20px;border:1px solid var(--line);border-radius:9px;border-top:3px solid var(--blue)}.card.blocking{border-top-color:var(--red)}.card.validation{border-top-color:var(--amber)}.number{font-size:44px;line-height:1.1;letter-spacing:-2px;margin-bottom:9px}.card b{font-size:13px;display:block}.card small{color:var(--muted);display:block;font-size:10px;margin-top:5px}.caption{color:var(--muted);font-size:11px;line-height:1.5}.decision{border:1px solid var(--line);border-radius:8px;padding:17px 20px;margin:12px 0;break-inside:avoid}.decision-head{display:flex;justify-content:space-between;align-items:center}.pill{display:inline-block;border-radius:4px;padding:3px 7px;color:var(--blue);background:#edf3fc;font-size:9px;font-weight:700;letter-spacing:.3px}.pill.blocking{background:#fcf0f0;color:var(--red)}.pill.validation{background:#fff5df;color:var(--amber)}.count{color:var(--muted);font-size:10px}.decision p{font-size:12px;line-height:1.5}.owner{font-size:10px;color:var(--blue);font-weight:700}.acceptance{border-top:1px solid var(--line);padding-top:10px;color:var(--muted)}.scope-strip{margin:20px 0;display:flex;gap:20px;padding:14px 0;border-top:1px solid var(--line);border-bottom:1px solid var(--line);font-size:11px;flex-wrap:wrap}.steps{display:grid;grid-template-columns:repeat(3,1fr);gap:22px;margin:24px 0}.steps b{font-size:12px;color:var(--blue)}.steps p{font-size:12px;color:var(--muted)}table{border-collapse:collapse;width:100%;font-size:12px;margin:20px 0}th,td{padding:11px 12px;text-align:left;border-bottom:1px solid var(--line);vertical-align:top}th{background:var(--pale);font-size:10px;font-weight:700}aside{border:1px solid #c7d8ee;background:#f7faff;border-radius:8px;padding:18px 22px;margin:24px 0;font-size:13px}aside p{font-size:12px;margin-bottom:0}.lede{font-size:18px;line-height:1.6;color:var(--muted);max-width:870px}.legal{font-size:9px;color:var(--muted);margin-top:24px}.hash{font:9px/1.4 monospace;overflow-wrap:anywhere}footer{border-top:1px solid var(--line);padding-top:16px;margin-top:30px;display:flex;justify-content:space-between;font-size:9px;color:var(--muted)}details{margin-top:10px;font-size:11px}summary{cursor:pointer;color:var(--blue)}.subjects{padding:12px 0}code{font:10px monospace;background:var(--pale);padding:2px;overflow-wrap:anywhere}li{margin:8px 0;overflow-wrap:anywhere}.filters{display:flex;gap:8px;flex-wrap:wrap;margin:22px 0}.filters button{background:white;color:var(--blue);border:1px solid #bed0e8;border-radius:20px;padding:8px 13px;cursor:pointer;font:11px Arial}button:hover{background:var(--pale)}[hidden]{display:none!important}
@media(max-width:650px){body{padding:22px}h1{font-size:36px}.cards,.steps{grid-template-columns:1fr}.route{flex-wrap:wrap}.route small{border:0;padding:0}.decision-head{gap:10px}footer{display:block}}
@media print{@page{size:A4;margin:15mm 16mm}body{padding:0;max-width:none;font-size:10pt}header{padding-bottom:10px}nav,.filters{display:none}main{padding-top:20px}h1{font-size:34pt;max-width:160mm;margin:10px 0 15px}h2{font-size:16pt;margin:22px 0 12px}h3{font-size:12pt}.verdict{margin:15px 0;padding:13px 18px}.verdict p{font-size:14pt}.cards{gap:10px;margin-top:18px}.card{padding:12px 14px}.number{font-size:29pt}.card b{font-size:9pt}.card small{font-size:7pt}.decision{padding:12px 15px;margin:9px 0}.decision p{font-size:9pt}.page-two{break-before:page;padding-top:8mm}.caption{font-size:8pt}.scope-strip{margin:14px 0;padding:9px 0}.route small{font-size:8pt}.steps{gap:15px}.steps p{font-size:9pt}table{font-size:9pt}th,td{padding:8px}.lede{font-size:12pt}aside{padding:14px}footer{font-size:7pt}a{color:inherit}details:not([open]){display:none}tr{break-inside:avoid}h2,h3{break-after:avoid}}
""";
  /**
   * Source of the route, scope counts, coverage, findings array, target evidence and rule
   * provenance; findingIndexes in readiness point into its findings array.
   */
  private final JsonNode assessment;
  /**
   * Holds families, per-category counts, the recommendation and the work-package totals; every
   * family list and observation count on the pages comes from here.
   */
  private final JsonNode readiness;
  /**
   * May be null; null drops both the "Prepared with" header line and the ownership sentence in the
   * legal note.
   */
  private final String partner;

  public AudienceReports(JsonNode assessment, String partner) {
    this.assessment = assessment;
    this.partner = partner;
    // A readiness node embedded in the assessment takes precedence; only when the key is absent is
    // one computed by Readiness.project from the whole assessment.
    this.readiness = assessment.has("readiness")
        ? assessment.path("readiness") : Readiness.project(assessment);
  }

  /**
   * Writes the four audience views as <view>.html under out and returns their paths in writing
   * order. The brief is not written here; its HTML comes from executive. Existing files of the
   * same name are replaced. If a write fails, the exception escapes and the files already written
   * stay on disk.
   */
  public List<Path> writeAdditional(Path out) throws Exception {
    List<Path> written = new ArrayList<>();
    for (String view : List.of("programme", "architecture", "engineering", "assurance")) {
      Path target = out.resolve(view + ".html");
      Files.writeString(target, render(view));
      written.add(target);
    }
    return written;
  }

  /**
   * Returns the brief page as a string, leaving the file name to the caller; the navigation in
   * every page links to it as brief.html.
   */
  public String executive() {
    return render("brief");
  }

  /**
   * Any name other than the four explicit ones falls through every switch and the final else, so
   * it renders as the assurance view. The same name selects the title, the audience label, the
   * highlighted navigation link and the body.
   */
  private String render(String view) {
    String title = switch (view) {
      case "brief" -> "Your upgrade. A clear way forward.";
      case "programme" -> "The delivery plan.";
      case "architecture" -> "The architecture decisions.";
      case "engineering" -> "The verification playbook.";
      default -> "The evidence behind the decision.";
    };
    String audience = switch (view) {
      case "brief" -> "Executive brief";
      case "programme" -> "Programme & delivery";
      case "architecture" -> "Architecture & technical leadership";
      case "engineering" -> "Development, data & testing";
      default -> "Assurance & handover";
    };
    // The audience label doubles as the browser tab title, escaped like every other text value
    // taken from data.
    StringBuilder html = new StringBuilder("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"/>")
        .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"/><title>")
        .append(escape(audience)).append(" | MXH</title><style>").append(CSS).append("</style></head><body>");
    // The partner text is escaped before insertion, because it is caller-supplied and lands inside
    // markup.
    html.append("<header><div class=\"brand\"><span class=\"mark\"></span>TELLARA <span class=\"brand-product\">MXH</span></div><div class=\"edition\">")
        .append(escape(audience)).append(partner == null ? "" : "<br/>Prepared with " + escape(partner))
        .append("</div></header>");
    html.append("<nav aria-label=\"Report views\">");
    // Links are bare relative file names, so all pages must sit in one directory alongside
    // report.html and findings.xlsx. The current view gets aria-current, which the CSS turns bold
    // and underlined. "brief" is labelled Executive, and other names are capitalised by cap, e.g.
    // "programme" becomes "Programme".
    for (String viewName : List.of("brief", "programme", "architecture", "engineering", "assurance"))
      html.append("<a ").append(viewName.equals(view) ? "aria-current=\"page\" " : "")
          .append("href=\"").append(viewName).append(".html\">").append(escape(viewName.equals("brief") ? "Executive" : cap(viewName))).append("</a>");
    html.append("<a href=\"report.html\">All findings</a><a href=\"findings.xlsx\">Workbook</a></nav>");
    // Missing from or to fields read as empty strings through path().asText(), leaving a bare
    // arrow rather than failing.
    html.append("<main><div class=\"eyebrow\">MAXIMO UPGRADE ASSESSMENT</div><h1>").append(escape(title)).append("</h1>")
        .append("<div class=\"route\"><span>").append(escape(assessment.path("from").asText()))
        .append("</span><b>\u2192</b><span>Manage ").append(escape(assessment.path("to").asText()))
        .append("</span><small>").append(escape(customer())).append("</small></div>");
    if (view.equals("brief")) executiveBody(html);
    else if (view.equals("programme")) programmeBody(html);
    else if (view.equals("architecture")) architectureBody(html);
    else if (view.equals("engineering")) engineeringBody(html);
    else assuranceBody(html);
    // The footer shows at most the first 12 characters of runId. Math.min keeps substring in
    // range, so an 8-character id is shown whole and a missing runId gives an empty string instead
    // of an exception.
    html.append("<p class=\"legal\">MXH is not produced, endorsed, certified or supported by IBM. ")
        .append(partner == null ? "" : escape(partner) + " retains ownership of the engagement. ")
        .append("Counts of findings, not of days.</p></main><footer><span>Tellara \u00b7 MXH \u00b7 ")
        .append(escape(audience)).append("</span><span>Run ")
        .append(escape(assessment.path("runId").asText().substring(0, Math.min(12, assessment.path("runId").asText().length()))))
        .append(" \u00b7 ").append(escape(assessment.path("assessedAt").asText())).append("</span></footer>");
    // Filter buttons hide decisions whose data-category does not match the chosen category.
    html.append("<script>//<![CDATA[\n"
      + "document.querySelectorAll('[data-filter]').forEach(function(b){b.addEventListener('click',function(){document.querySelectorAll('[data-category]').forEach(function(r){r.hidden=b.dataset.filter!=='ALL'&&r.dataset.category!==b.dataset.filter;});});});\n//]]></script></body></html>");
    return html.toString();
  }

  /**
   * The executive page opens with a verdict, headline cards and up to four decision summaries
   * without closure detail. It then gives a scope strip, a second printed page with the delivery
   * steps and workstream table, and optional lab and coverage notes.
   */
  private void executiveBody(StringBuilder html) {
    html.append("<section class=\"verdict\"><div class=\"eyebrow\">RECOMMENDED NEXT MOVE</div><p>")
        .append(escape(readiness.path("recommendation").asText())).append("</p></section>");
    cards(html);
    html.append("<p class=\"caption\">").append(readiness.path("findings").asInt())
        .append(" observations organised into ").append(readiness.path("workPackages").asInt())
        .append(" work packages. A work package groups related decisions and tests; it is not an effort estimate.</p>");
    html.append("<h2>Decisions that move the programme forward</h2><div class=\"decision-list\">");
    // Counts the non-informational families rendered so far, so only the first four in array order
    // appear.
    int shown = 0;
    for (JsonNode family : readiness.path("families")) {
      // The INFORMATIONAL test short-circuits before shown++, so informational families never use
      // up a slot. For other families the old value is compared: with shown at 0, 1, 2 and 3 the
      // family renders, and from 4 on every later family is skipped while the loop runs to the
      // end.
      if (family.path("category").asText().equals("INFORMATIONAL") || shown++ >= 4) continue;
      decision(html, family, false);
    }
    // supplied.size() counts array elements or object fields; an absent key, like absent numeric
    // fields, gives 0.
    html.append("</div><div class=\"scope-strip\"><b>Assessment scope</b><span>")
        .append(assessment.path("objectsAssessed").asInt()).append(" objects</span><span>")
        .append(assessment.path("filesScanned").asInt()).append(" source files</span><span>")
        .append(assessment.path("supplied").size()).append(" supplied surfaces</span></div>");
    html.append("<section class=\"page-two\"><div class=\"eyebrow\">FROM FINDINGS TO DELIVERY</div>")
        .append("<h2>Clear ownership. A test for every decision.</h2>");
    html.append("<div class=\"steps\"><article><b>Settle scope</b><p>Agree retained business functions, target products and the named compatibility decisions.</p></article>")
        .append("<article><b>Validate and deliver</b><p>Run the data checks, complete technical work packages and exercise the affected journeys.</p></article>")
        .append("<article><b>Prove closure</b><p>Reassess the upgraded export and record target-runtime and business acceptance.</p></article></div>");
    html.append("<h2>Where the work goes</h2><table><thead><tr><th>Workstream</th><th>Packages</th><th>Purpose</th></tr></thead><tbody>");
    // One row per category in Readiness.ORDER, including categories with no families, which show 0
    // packages; the Packages column counts families, not observations.
    for (String category : Readiness.ORDER) {
      html.append("<tr><td>").append(escape(Readiness.label(category))).append("</td><td>")
          .append(familyCount(category)).append("</td><td>").append(escape(categoryPurpose(category)))
          .append("</td></tr>");
    }
    html.append("</tbody></table>");
    // The lab aside appears only when targetEvidence exists, and its numbers default to 0 when
    // individual fields are missing.
    if (assessment.has("targetEvidence")) {
      JsonNode target = assessment.path("targetEvidence");
      html.append("<aside><b>Grounded in an additional running Manage ")
          .append(escape(target.path("release").asText())).append(" lab</b><p>")
          .append(target.path("objects").asInt()).append(" objects \u00b7 ")
          .append(target.path("attributes").asInt()).append(" attributes \u00b7 ")
          .append(target.path("relationships").asInt())
          .append(" relationships. Positive lab evidence informs the assessment; the customer's target acceptance remains a delivery milestone.</p></aside>");
    }
    html.append("<p class=\"caption\">The programme view contains the complete work list. The assurance view contains coverage, provenance and remaining evidence requests. Budgets and dates are agreed against the work packages.</p></section>");
    // at() yields a missing node when coverage or presentationUnresolved is absent, and isEmpty
    // treats that like an empty array, so the caption appears only when at least one unresolved
    // occurrence is recorded.
    if (!assessment.at("/coverage/presentationUnresolved").isEmpty()) {
      html.append("<p class=\"caption\">Coverage boundary: ")
          .append(assessment.at("/coverage/presentationUnresolved").size())
          .append(" presentation-binding occurrences remain unresolved by static analysis. These are coverage gaps, tracked separately from the finding counts.</p>");
    }
  }

  /**
   * Unlike the brief, this view lists every non-informational family with its closure criterion
   * and evidence, and adds filter buttons above them.
   */
  private void programmeBody(StringBuilder html) {
    cards(html);
    filters(html);
    html.append("<p class=\"lede\">Assign the owner roles, agree sequencing, and track the stated acceptance criteria. Every work package links back to its original findings.</p>");
    // Families keep readiness array order; INFORMATIONAL ones are left for the assurance view's
    // information register.
    for (JsonNode family : readiness.path("families"))
      if (!family.path("category").asText().equals("INFORMATIONAL")) decision(html, family, true);
    html.append("<aside><b>Planning sequence</b><p>Confirm product composition and retained functions first; resolve bindings and preflight data next; then implement, test the target and capture business acceptance. Effort and dependencies are agreed by the delivery team.</p></aside>");
  }

  /**
   * Shows the coverage measures, the recorded product scope signals and only BLOCKING and
   * ENVIRONMENT families in full detail.
   */
  private void architectureBody(StringBuilder html) {
    html.append("<p class=\"lede\">The customer's source export defines the starting estate. The signed target pack supplies the release comparison; additional lab evidence resolves specific questions without silently changing the customer's product scope.</p>");
    html.append("<h2>Source, target and reach</h2><table><tr><th>Measure</th><th>Recorded basis</th></tr>");
    // words() turns each coverage key into its label: "referencesUntied" becomes "references
    // Untied", then "references untied", then "References untied". Absent measures show 0.
    for (String key : List.of("objectsInventoried", "objectsCompared", "objectsChanged", "objectsReferenced", "referencesUntied"))
      html.append("<tr><td>").append(escape(words(key))).append("</td><td>")
          .append(assessment.path("coverage").path(key).asInt()).append("</td></tr>");
    html.append("</table><aside><b>Product scope</b><p>").append(escape(assessment.at("/route/from/scopeSignals").asText()))
        .append("</p></aside><h2>Architecture decisions</h2>");
    for (JsonNode family : readiness.path("families")) {
      // Both category tests must fail for a family to be skipped, so VALIDATION and INFORMATIONAL
      // families do not appear here.
      if (!family.path("category").asText().equals("BLOCKING") && !family.path("category").asText().equals("ENVIRONMENT")) continue;
      decision(html, family, true);
    }
    html.append("<h2>Evidence resolution</h2><p>Use customer context, target definitions, IBM change evidence, exact stock configuration and version-aligned lab evidence. Escalate unresolved ownership to a named test. A field-name match alone never closes a binding.</p>");
    html.append("<h2>Detailed dependency register</h2><p><a href=\"report.html\">Open every finding, dependency and source location</a>, or use the workbook for ownership and planning.</p>");
  }

  /**
   * Links the generated preflight SQL file, then lists all non-informational families in detail
   * under filter buttons, like the programme view.
   */
  private void engineeringBody(StringBuilder html) {
    html.append("<p class=\"lede\">Each work package carries an action and a closure test. Record the target version, product composition, result and evidence when a test is executed.</p>");
    html.append("<aside><b>Data preflight</b><p><a href=\"preflight-db2.sql\">Open the generated read-only Db2 checks</a>. They cover the applicable unit-code, condition-identifier, length-preservation, identity and required/default families. The SQL has not been executed; each check states whether it uses source data or the upgraded customer target.</p></aside>");
    filters(html);
    for (JsonNode family : readiness.path("families"))
      if (!family.path("category").asText().equals("INFORMATIONAL")) decision(html, family, true);
    html.append("<aside><b>Automation scripts, reports, screens and workflows</b><p>Use the affected source locations to select target-version tests. Static compatibility evidence, harness execution, target-runtime execution and business acceptance are recorded separately.</p></aside>");
  }

  /**
   * Shows per-category observation counts, optional lab witness details, coverage gaps and items
   * not assessed, rule hashes, and the INFORMATIONAL families that the other views leave out.
   */
  private void assuranceBody(StringBuilder html) {
    html.append("<p class=\"lede\">One assessed result, one set of counts, and a trace from every decision to its evidence.</p><h2>Classification contract</h2><table><tr><th>Outcome</th><th>Meaning</th><th>Observations</th></tr>");
    // The Observations column reads readiness counts per category, while the brief's table counts
    // families per category; the two numbers measure different things.
    for (String category : Readiness.ORDER)
      html.append("<tr><td>").append(escape(Readiness.label(category))).append("</td><td>")
          .append(escape(categoryPurpose(category))).append("</td><td>")
          .append(readiness.path("counts").path(category).asInt()).append("</td></tr>");
    html.append("</table><h2>Verification state</h2><p>These reports record assessment evidence and proposed closure tests. Runtime execution and business acceptance are pending unless a separate result explicitly records them. A corrected assessment finding is an evidence correction, not completed customer remediation.</p>");
    if (assessment.has("targetEvidence")) {
      JsonNode target = assessment.path("targetEvidence");
      html.append("<h2>Target lab witness</h2><table><tr><th>Release</th><td>")
          .append(escape(target.path("release").asText())).append(" / ")
          .append(escape(target.path("maxupg").asText())).append("</td></tr><tr><th>Captured</th><td>")
          .append(escape(target.path("capturedAt").asText())).append("</td></tr>");
      // Each field of labComponents becomes a header and value row in the object's field order; if
      // labComponents is absent the iterator is empty and no rows are added.
      target.path("labComponents").fields().forEachRemaining(x -> html.append("<tr><th>")
          .append(escape(x.getKey())).append("</th><td>").append(escape(x.getValue().asText())).append("</td></tr>"));
      html.append("</table><h3>Witness boundaries</h3><ul>");
      for (JsonNode limitation : target.path("limitations")) html.append("<li>").append(escape(limitation.asText())).append("</li>");
      html.append("</ul><p>").append(target.path("attributesWithoutLength").asInt())
          .append(" attribute records lack numeric length values; ")
          .append(target.path("attributesWithoutRequiredFlag").asInt())
          .append(" lack required flags. Those missing values do not replace signed metadata.</p>");
    }
    html.append("<h2>Assessment coverage and evidence requests</h2><ul>");
    // This count comes from the size of the stored array, so an absent coverage entry reports 0
    // occurrences.
    html.append("<li>").append(assessment.at("/coverage/presentationUnresolved").size())
        .append(" unresolved presentation-binding occurrences are retained individually under coverage.presentationUnresolved in assessment.json. They are not successful checks or additional confirmed defects.</li>");
    for (JsonNode item : assessment.path("notAssessed")) html.append("<li>").append(escape(item.asText())).append("</li>");
    html.append("</ul><h2>Rule provenance</h2><table><tr><th>Rule</th><th>SHA-256</th></tr>");
    // One row per applied rule with its id and SHA-256 text; the hash cell uses the .hash class so
    // long digests wrap anywhere.
    for (JsonNode rule : assessment.path("engine").path("appliedRules"))
      html.append("<tr><td>").append(escape(rule.path("id").asText())).append("</td><td class=\"hash\">")
          .append(escape(rule.path("sha256").asText())).append("</td></tr>");
    html.append("</table><h2>Information register</h2>");
    // INFORMATIONAL families render only here, each with full detail, so between the views every
    // family category has a home.
    for (JsonNode family : readiness.path("families"))
      if (family.path("category").asText().equals("INFORMATIONAL")) decision(html, family, true);
    html.append("<p><a href=\"evidence.html\">Evidence appendix</a> \u00b7 <a href=\"assessment.json\">Machine-readable assessment</a> \u00b7 <a href=\"mxh.lock.json\">Input and output hashes</a></p>");
  }

  /**
   * Builds one card for each of the first three categories in Readiness.ORDER. The large number is
   * the family (work package) count and the small line is the observation count from readiness
   * counts. The lowercased category becomes the CSS modifier class.
   */
  private void cards(StringBuilder html) {
    html.append("<div class=\"cards\">");
    for (String category : Readiness.ORDER.subList(0, 3))
      html.append("<article class=\"card ").append(category.toLowerCase(Locale.ROOT)).append("\"><div class=\"number\">")
          .append(familyCount(category)).append("</div><b>").append(escape(Readiness.label(category)))
          .append("</b><small>").append(readiness.path("counts").path(category).asInt())
          .append(" underlying observations</small></article>");
    html.append("</div>");
  }

  /**
   * Rescans the whole families array on every call; a category with no families, or one not
   * present, returns 0.
   */
  private int familyCount(String category) {
    int matches = 0;
    for (JsonNode family : readiness.path("families"))
      if (family.path("category").asText().equals(category)) matches++;
    return matches;
  }

  /**
   * Renders one family as an article whose data-category holds the raw category string, which the
   * filter script compares with a button's data-filter. With detail false, only the pill,
   * observation count, title, action and owner are shown. With detail true, the closure criterion
   * and a collapsible list of subjects and underlying findings are added.
   */
  private void decision(StringBuilder html, JsonNode family, boolean detail) {
    html.append("<article class=\"decision\" data-category=\"")
        .append(escape(family.path("category").asText())).append("\"><div class=\"decision-head\"><span class=\"pill ")
        .append(escape(family.path("category").asText().toLowerCase(Locale.ROOT))).append("\">")
        .append(escape(Readiness.label(family.path("category").asText()))).append("</span><span class=\"count\">")
        .append(family.path("findingCount").asInt()).append(" observations</span></div><h3>")
        .append(escape(family.path("title").asText())).append("</h3><p>")
        .append(escape(family.path("action").asText())).append("</p><div class=\"owner\">Owner \u00b7 ")
        .append(escape(family.path("owner").asText())).append("</div>");
    if (detail) {
      html.append("<p class=\"acceptance\"><b>Closed when</b> ")
          .append(escape(family.path("closure").asText()))
          .append("</p><details><summary>").append(escape(family.path("id").asText()))
          .append(" \u00b7 affected subjects and evidence</summary><div class=\"subjects\">");
      for (JsonNode subject : family.path("subjects")) html.append("<code>").append(escape(subject.asText())).append("</code> ");
      html.append("</div><ol>");
      for (JsonNode index : family.path("findingIndexes")) {
        // Each index is a position in the assessment's findings array. An out-of-range or
        // non-numeric index resolves to a missing node whose fields read as empty strings,
        // producing a blank list item rather than an error.
        JsonNode finding = assessment.path("findings").path(index.asInt());
        // The attribute part, e.g. ".STATUS" after the object name, is added only when the finding
        // has an attribute key.
        html.append("<li><b>").append(escape(finding.path("object").asText()))
            .append(finding.has("attribute") ? "." + escape(finding.path("attribute").asText()) : "")
            .append("</b> \u00b7 ").append(escape(finding.path("kind").asText())).append("<p>")
            .append(escape(finding.path("message").asText())).append("</p><small>")
            .append(escape(finding.path("confidence").asText())).append(" \u00b7 ")
            .append(escape(finding.path("evidence").asText())).append("</small></li>");
      }
      html.append("</ol></details>");
    }
    html.append("</article>");
  }

  /**
   * The ALL button unhides every element with data-category. The other buttons carry the first
   * three ORDER categories unescaped and uncased, so they must match decision's data-category text
   * exactly for the script's equality test to show anything.
   */
  private void filters(StringBuilder html) {
    html.append("<div class=\"filters\"><button data-filter=\"ALL\">All work</button>");
    for (String category : Readiness.ORDER.subList(0, 3))
      html.append("<button data-filter=\"").append(category).append("\">").append(escape(Readiness.label(category))).append("</button>");
    html.append("</div>");
  }

  /**
   * asText with a default covers a missing or null customer field, and the literal "Customer
   * estate" is also replaced, so both render as the same generic label.
   */
  private String customer() {
    String value = assessment.path("customer").asText("Customer upgrade assessment");
    return value.equals("Customer estate") ? "Customer upgrade assessment" : value;
  }

  /**
   * Any category other than the three named ones, including INFORMATIONAL or an unknown value,
   * gets the informational description.
   */
  private static String categoryPurpose(String category) {
    return switch (category) {
      case "BLOCKING" -> "A demonstrated incompatible dependency or unmet prerequisite. Resolve or retire the affected function before cutover.";
      case "VALIDATION" -> "A named data, binding, provider or behaviour check settles the consequence. A failure has not been established.";
      case "ENVIRONMENT" -> "Confirm products, extensions and installation-specific definitions against the intended target.";
      default -> "Release context and uncited inventory differences, retained for traceability.";
    };
  }

  /**
   * Requires a non-empty string, since substring(0, 1) throws on ""; the callers pass fixed view
   * names and fixed coverage keys.
   */
  private static String cap(String text) {
    return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
  }

  /**
   * Splits camelCase only where a lowercase letter meets an uppercase one, so a run of capitals
   * such as "DBName" stays joined before lowercasing.
   */
  private static String words(String text) {
    return cap(text.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT));
  }

  /**
   * The ampersand must be replaced first. Otherwise the entities produced by the later
   * replacements would be escaped again, turning "<" into "&amp;lt;". Both quote characters are
   * escaped so the result is also usable inside attribute values.
   */
  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
  }
}
