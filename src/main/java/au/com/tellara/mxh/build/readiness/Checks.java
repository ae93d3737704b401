/*
 * Turns a captured system (PackageView), an optional JSON assessment of findings and an IBM
 * reference dictionary (IbmReference) into readiness Actions for a move to a target Manage
 * release. run is the entry point: it collects the capture's views, then calls each rule in a
 * fixed order and appends what the rule returns, so the result keeps that order. The rules in this
 * class share only constant fields. Each one reads tables, properties, scripts, screens and
 * reports from the capture, or findings of one kind from the assessment, and returns an empty list
 * or one Action with wording, a bucket, capped evidence and cited Sources. Shared helpers scan
 * script lines while skipping comment lines, index scripts by the object they are bound to, and
 * render names, counts and evidence for prose.
 */
package au.com.tellara.mxh.build.readiness;

import static au.com.tellara.mxh.build.readiness.PackageView.truthy;

import au.com.tellara.mxh.build.readiness.PackageView.Script;
import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The readiness rules. Each produces zero-or-one {@link Action}s from the capture, and says exactly why it fired.
 */
public final class Checks {

	/**
	 * The class has only static members, and the private constructor means it is never
	 * instantiated.
	 */
	private Checks() {
	}

	// ── references ────────────────────────────────────────────────────────────
	static final Action.Source USER_SYNC = new Action.Source(
			"IBM Community: users not syncing after upgrade",
			"https://community.ibm.com/community/user/discussion/users-not-getting-synced-after-upgrade");

	/**
	 * Each Source constant pairs a display label with a reference location, and rules pass a list
	 * of them as the last Action argument. HF9100 is cited only by userSyncProperties, next to
	 * USER_SYNC.
	 */
	static final Action.Source HF9100 = new Action.Source(
			"IBM technote 7239849 (mxe.int.dfltuser and user sync)", "https://www.ibm.com/support/pages/node/7239849");

	/**
	 * Cited by userDeletion and userLifecycle, always in the order USER_SYNC_DOC then USER_SYNC.
	 */
	static final Action.Source USER_SYNC_DOC = new Action.Source("IBM docs: user synchronisation",
			"https://www.ibm.com/docs/en/SSRHPA_cd/appsuite/admin/manage_user_sync.html");

	/**
	 * Cited by customJava at every Java level and by removedMethods.
	 */
	static final Action.Source JAVA17 = new Action.Source("IBM: Manage transition to Java 17",
			"https://www.ibm.com/support/pages/ibm-maximo-manage-transition-java-17-maximo-application-suite-91-support-announcement");

	/**
	 * Added to customJava's sources only when javaLevel returns "25", that is, for targets at 9.2
	 * or later.
	 */
	static final Action.Source JAVA25 = new Action.Source("IBM: Maximo Manage 9.2 and Java 25",
			"https://www.ibm.com/support/pages/node/7270577");

	static final Action.Source CUSTOM_ARCHIVE = new Action.Source("IBM: applying a customisation archive",
			"https://www.ibm.com/support/pages/applying-customization-archive-ibm-maximo-manage");

	static final Action.Source WORK_CENTERS = new Action.Source("IBM: Work Centers and Anywhere replacements",
			"https://www.ibm.com/support/pages/node/6830307");

	/**
	 * CRYPTO_THREAD, CRYPTO_DOC and LOGIN_ERROR are cited together and only by encryptionKeys.
	 */
	static final Action.Source CRYPTO_THREAD = new Action.Source("IBM Community: 7.6.1.2 to MAS 9.1 (encryption keys)",
			"https://community.ibm.com/community/user/question/maximo-upgrade-from-7612-to-mas-91");

	static final Action.Source CRYPTO_DOC = new Action.Source("IBM docs: Manage database encryption",
			"https://www.ibm.com/docs/en/SSRHPA_cd/appsuite/manage_deploy/c_mas_man_db_encryption.html");

	static final Action.Source LOGIN_ERROR = new Action.Source("IBM Community: login error after Manage upgrade",
			"https://community.ibm.com/community/user/discussion/login-error-after-manage-upgrade");

	/**
	 * ATTACHMENTS, ATTACHMENTS_S3 and GLOBALDIR are cited together and only by fileStorage.
	 */
	static final Action.Source ATTACHMENTS = new Action.Source("IBM: attached-document storage in Manage",
			"https://www.ibm.com/support/pages/how-set-attached-documents-file-storage-maximo-manage");

	static final Action.Source ATTACHMENTS_S3 = new Action.Source("IBM docs: attachments on object storage",
			"https://www.ibm.com/docs/en/SSLPL8_cd/com.ibm.mbs.doc/propmaint/r_attachments_s3_props.html");

	static final Action.Source GLOBALDIR = new Action.Source("IBM Community: global directory in MAS",
			"https://community.ibm.com/community/user/asset-facilities/discussion/global-directory-configuration-for-mas-8");

	static final Action.Source LEGACY_REST = new Action.Source("IBM Community: legacy REST in MAS 9",
			"https://community.ibm.com/community/user/discussion/query-data-from-mas9-using-legacy-rest-api");

	/**
	 * Cited by hostUrls with CHECKLIST and LEGACY_REST.
	 */
	static final Action.Source CONTEXT_ROOT = new Action.Source(
			"IBM Community: context root not found (mxe.int.webappurl)",
			"https://community.ibm.com/community/user/discussion/application-or-context-root-for-this-request-has-not-been-found");

	/**
	 * The most widely shared source: cited by integrationStructures, addOns, hostUrls, outbound
	 * and email, and the first entry of standardSources.
	 */
	static final Action.Source CHECKLIST = new Action.Source("IBM upgrade checklist",
			"https://www.ibm.com/docs/en/mas-cd/continuous-delivery?topic=planning-upgrade-checklist");

	/**
	 * API_LOGIN and API_KEYS are cited only by integrationAuth.
	 */
	static final Action.Source API_LOGIN = new Action.Source("IBM Community: /api/login in MAS 9",
			"https://community.ibm.com/community/user/question/support-of-maximoapilogin-in-mas9");

	static final Action.Source API_KEYS = new Action.Source("IBM docs: API keys",
			"https://www.ibm.com/docs/SSLPL8_cd/com.ibm.mif.doc/gp_intfrmwk/c_api_keys_comp.html");

	/**
	 * TIMEZONE, CRON_BUNDLE, POD_LOGS, BIRT and INVENTORY_REPORTS are each cited by one rule:
	 * timezone, cron, serverBoundScripts, reports and inventoryUpdateReports.
	 */
	static final Action.Source TIMEZONE = new Action.Source("IBM: Manage time zone setting",
			"https://www.ibm.com/support/pages/ibm-maximo-application-suite-manage-timezone-setting");

	static final Action.Source CRON_BUNDLE = new Action.Source("IBM docs: cron tasks per server bundle",
			"https://www.ibm.com/docs/SSLPL8_cd/com.ibm.mbs.doc/crontask/t_disable_crontasks_server_bundle_mas_man.html");

	static final Action.Source POD_LOGS = new Action.Source("IBM Community: MAS Manage log files",
			"https://community.ibm.com/community/user/discussion/mas-manage-log-files");

	static final Action.Source BIRT = new Action.Source("IBM Community: BIRT Designer 4.21",
			"https://community.ibm.com/community/user/discussion/anyone-got-birt-designer-421-setup-working");

	static final Action.Source INVENTORY_REPORTS = new Action.Source(
			"IBM Community: inventory update reports in MAS",
			"https://community.ibm.com/community/user/discussion/is-there-a-replacement-for-the-inventory-reports-which-updated-the-database-in-mas");

	/**
	 * Cited by addOns only.
	 */
	static final Action.Source ADD_ONS = new Action.Source("BPD Zenith: what to expect from Manage 9",
			"https://bpdzenith.com/the-bpd-blog/maximo-application-suite-9-what-to-expect-from-manage");

	/**
	 * Cited by customApplications and removedProperties.
	 */
	static final Action.Source SKIN = new Action.Source("IBM Community: skins in MAS",
			"https://community.ibm.com/community/user/discussion/mas-860-skin-change");

	/**
	 * JMS and INTEGRITY are cited by no rule, only by standardSources.
	 */
	static final Action.Source JMS = new Action.Source("IBM docs: JMS server in Manage",
			"https://www.ibm.com/docs/en/SSLPL8_cd/com.ibm.mam.doc/manage_deploy/t_configure_jms_server.html");

	static final Action.Source INTEGRITY = new Action.Source("IBM Community: Integrity Checker in MAS",
			"https://community.ibm.com/community/user/discussion/manage-811-integrity-checker-issue");

	// ── matching helpers ──────────────────────────────────────────────────────

	private static final Pattern COMMENT = Pattern.compile("^\\s*(#|//|\\*|/\\*)");

	/** Lines of script matching a pattern, comments excluded. Returns "script:line" per hit. */
	static List<String> hits(Script s, Pattern p) {
		List<String> out = new ArrayList<>();
		String[] lines = s.source().split("\n", -1);
		for (int i = 0; i < lines.length; i++)
			if (!COMMENT.matcher(lines[i]).find() && p.matcher(lines[i]).find())
				out.add(s.name() + ":" + (i + 1));
		return out;
	}

	/**
	 * True when at least one non-comment line matches. It builds the full hit list through hits
	 * rather than stopping at the first match.
	 */
	static boolean matches(Script s, Pattern p) {
		return !hits(s, p).isEmpty();
	}

	/** script → first matching "script:line" */
	static Map<String, String> scriptsMatching(PackageView pkg, Pattern p) {
		Map<String, String> out = new TreeMap<>();
		for (Script s : pkg.scripts().values()) {
			List<String> h = hits(s, p);
			if (!h.isEmpty())
				out.put(s.name(), h.get(0));
		}
		return out;
	}

	/** Evidence is capped. */
	private static final int CAP = 14;

	/**
	 * Lists of up to CAP (14) entries come back unchanged, as the same instance. Longer lists
	 * become a new list of the first 14 plus a count line, so 20 items give 14 entries and "… and
	 * 6 more", and no evidence list built through cap exceeds 15 lines.
	 */
	static List<String> cap(List<String> items) {
		if (items.size() <= CAP)
			return items;
		List<String> out = new ArrayList<>(items.subList(0, CAP));
		out.add("… and " + (items.size() - CAP) + " more");
		return out;
	}

	/** A name in backticks. */
	static String code(String s) {
		return "`" + s + "`";
	}

	/** Render a collection of names as `A`, `B` and `C` — backticked, joined for prose. */
	static String joinCodes(Collection<String> names, int max) {
		// Tracing names [A, B, C] with max 6: i=1 gets ", " and i=2 is the last, so " and ",
		// giving "`A`, `B` and `C`". With eight names and max 6 the sixth is joined by ", "
		// because the list exceeds max, and the tail becomes " and 2 more". An empty collection
		// gives "". A single name gives just "`A`". The order is the collection's iteration order,
		// which is sorted when callers pass TreeSet or TreeMap keys.
		List<String> l = new ArrayList<>(names);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < l.size() && i < max; i++) {
			if (i > 0)
				b.append(i == l.size() - 1 || (i == max - 1 && l.size() <= max) ? " and " : ", ");
			b.append(code(l.get(i)));
		}
		if (l.size() > max)
			b.append(" and ").append(l.size() - max).append(" more");
		return b.toString();
	}

	/**
	 * The count is printed first: plural(1, "script", "scripts") gives "1 script", and 0 or 2 give
	 * "0 scripts" and "2 scripts". Callers also pass whole phrases so the verb agrees, as in "2
	 * scripts convert".
	 */
	static String plural(int n, String one, String many) {
		return n + " " + (n == 1 ? one : many);
	}

	/** A row counts as active when its active flag is truthy or blank. */
	static boolean active(Map<String, String> row) {
		// A missing active column defaults to "1", and a present but blank value also counts as
		// active. Only a non-blank value that truthy rejects makes a row inactive.
		String a = row.getOrDefault("active", "1");
		return truthy(a) || a.isBlank();
	}

	/** object → the scripts bound to it (launch points plus ScriptAction rows). */
	static Map<String, Set<String>> scriptsByObject(PackageView pkg) {
		// Launch points are read first, then action rows, and both feed one map from uppercase
		// object name to a sorted, de-duplicated set of uppercase script names. A launch point is
		// dropped when its active flag is not truthy, with a missing flag taken as "1". Action
		// rows are not filtered by an active flag. A row with a blank object or script is skipped
		// on both paths.
		Map<String, Set<String>> out = new TreeMap<>();
		for (Map<String, String> lp : pkg.launchPoints()) {
			if (!truthy(lp.getOrDefault("active", "1")))
				continue;
			String obj = lp.getOrDefault("objectname", "").toUpperCase(Locale.ROOT);
			String sc = lp.getOrDefault("autoscript", "").toUpperCase(Locale.ROOT);
			if (obj.isBlank() || sc.isBlank())
				continue;
			out.computeIfAbsent(obj, k -> new TreeSet<>()).add(sc);
		}
		for (Map<String, String> a : pkg.table("action")) {
			if (!a.getOrDefault("value", "").endsWith("ScriptAction"))
				continue;
			String obj = a.getOrDefault("objectname", "").toUpperCase(Locale.ROOT);
			// The script name is the part of parameter before the first comma, trimmed, so
			// "MYSCRIPT, arg" gives MYSCRIPT. A parameter with no comma is taken whole.
			String sc = a.getOrDefault("parameter", "").split(",")[0].trim().toUpperCase(Locale.ROOT);
			if (obj.isBlank() || sc.isBlank())
				continue;
			out.computeIfAbsent(obj, k -> new TreeSet<>()).add(sc);
		}
		return out;
	}

	/**
	 * A null assessment yields an empty list, so every assessment-driven rule stays silent without
	 * one. path returns a missing node rather than null, so an assessment with no findings array,
	 * or a finding with no kind, matches nothing. The kind is compared exactly and
	 * case-sensitively.
	 */
	static List<JsonNode> findings(JsonNode assessment, String kind) {
		List<JsonNode> out = new ArrayList<>();
		if (assessment == null)
			return out;
		for (JsonNode f : assessment.path("findings"))
			if (f.path("kind").asText().equals(kind))
				out.add(f);
		return out;
	}

	/** Render the trailing path of a "file:line" site. */
	static String site(JsonNode s) {
		// Keeps the text after the last forward or backward slash, so the line suffix survives:
		// "scripts/a/FOO.py:12" becomes "FOO.py:12". Text with no slash is returned as is.
		String t = s.asText();
		int slash = Math.max(t.lastIndexOf('/'), t.lastIndexOf('\\'));
		return slash >= 0 ? t.substring(slash + 1) : t;
	}

	// ── the runner ────────────────────────────────────────────────────────────

	public static List<Action> run(PackageView pkg, JsonNode assessment, IbmReference ref) {
		// Every view in your capture, so that field checks can skip the columns views repeat.
		Set<String> views = new TreeSet<>();
		// A row is a view when its ISVIEW column is truthy. Names are uppercased before they are
		// stored, and the set is passed only to widenedFields and ownFields.
		for (Map<String, String> o : pkg.objects())
			if (truthy(o.getOrDefault("ISVIEW", "")))
				views.add(o.getOrDefault("OBJECTNAME", "").toUpperCase(Locale.ROOT));

		// Rules are appended in this fixed order and nothing sorts the list afterwards, so callers
		// receive actions in call order, with user and identity rules first and field checks last.
		// Each rule in this class adds either nothing or one Action.
		List<Action> out = new ArrayList<>();
		out.addAll(userDeletion(pkg));
		out.addAll(userLifecycle(pkg));
		out.addAll(userSyncProperties(pkg));
		out.addAll(encryptionKeys(pkg));
		// customJava gets the reference's target release, so its Java level and wording follow
		// that target rather than the 9.2 default of the one-argument overload.
		out.addAll(customJava(pkg, ref.target()));
		out.addAll(removedMethods(pkg, assessment));
		out.addAll(addOns(pkg));
		out.addAll(integrationStructures(pkg, assessment));
		out.addAll(anywhere(pkg, assessment));
		out.addAll(removedApplications(pkg, ref));

		// Workflow and security rules live in their own classes.
		out.addAll(WorkflowChecks.run(pkg, ref));
		out.addAll(SecurityChecks.run(pkg, assessment, ref));

		out.addAll(timezone(pkg));
		out.addAll(weekYear(pkg));
		out.addAll(fileStorage(pkg, ref));
		out.addAll(hostUrls(pkg, ref));
		out.addAll(outbound(pkg, ref));
		out.addAll(integrationAuth(pkg, ref));
		out.addAll(email(pkg));
		out.addAll(cron(pkg));
		out.addAll(serverBoundScripts(pkg));
		// behaviourChanges, removedProperties and domainValues read only the assessment, so a null
		// assessment leaves them empty.
		out.addAll(behaviourChanges(assessment));
		out.addAll(inventoryUpdateReports(pkg));
		out.addAll(reports(pkg, ref));
		out.addAll(customApplications(pkg, ref));
		out.addAll(rawSql(pkg));
		out.addAll(hardcodedUsers(pkg));
		out.addAll(vendorTools(pkg));
		out.addAll(sampleEndpoints(pkg, ref));
		out.addAll(inactiveLaunchPoints(pkg));
		out.addAll(removedProperties(assessment));
		out.addAll(adHocReports(pkg));
		// widenedFields and ownFields get the view set so that columns a view re-exposes are not
		// counted as separate fields.
		out.addAll(widenedFields(assessment, views));
		out.addAll(ownFields(assessment, views, ref));
		out.addAll(domainValues(assessment));
		return out;
	}

	// ── 1. Users are managed by Maximo, not by your code ───────────────────────

	private static final Set<String> USER_OBJECTS = Set.of("MAXUSER", "PERSON", "EMAIL", "GROUPUSER", "PHONE");

	/**
	 * Matches any call written ".delete(" or "deleteAll(" on a line. The receiver is not checked,
	 * so any such call in a bound script counts.
	 */
	private static final Pattern DELETES = Pattern.compile("\\.delete\\s*\\(|deleteAll\\s*\\(");

	/**
	 * Follows a chain: scripts bound to MAXUSER or PERSON that delete, then the ScriptAction rows
	 * that run them, then the action groups containing those actions, then the escalations that
	 * run either. Only the scripts decide whether the rule fires. Actions, groups and escalations
	 * only add triggers and evidence.
	 */
	static List<Action> userDeletion(PackageView pkg) {
		Map<String, Set<String>> byObject = scriptsByObject(pkg);

		// Scripts bound to MAXUSER or PERSON that delete records.
		Set<String> deleting = new TreeSet<>();
		// Only MAXUSER and PERSON bindings count here, not the wider USER_OBJECTS set. Names come
		// uppercased from scriptsByObject, and a name with no script in the capture is skipped by
		// the null check.
		for (String obj : List.of("MAXUSER", "PERSON"))
			for (String sc : byObject.getOrDefault(obj, Set.of())) {
				Script s = pkg.script(sc);
				if (s != null && matches(s, DELETES))
					deleting.add(s.name());
			}
		if (deleting.isEmpty())
			return List.of();

		// The actions that run these scripts, and the action groups that contain them.
		Set<String> actions = new TreeSet<>();
		// An action qualifies when its value ends in ScriptAction and its first parameter item
		// equals a deleting script's name, ignoring case. Action names are stored uppercase so
		// that group members and escalation references can be tested with contains.
		for (Map<String, String> a : pkg.table("action")) {
			String sc = a.getOrDefault("parameter", "").split(",")[0].trim();
			if (a.getOrDefault("value", "").endsWith("ScriptAction") && deleting.stream().anyMatch(d -> d.equalsIgnoreCase(sc)))
				actions.add(a.getOrDefault("action", "").toUpperCase(Locale.ROOT));
		}
		// A group qualifies when any of its member rows names a qualifying action. The group's own
		// name is collected, uppercased.
		Set<String> groups = new TreeSet<>();
		for (Map<String, String> g : pkg.table("actiongroup"))
			if (actions.contains(g.getOrDefault("member", "").toUpperCase(Locale.ROOT)))
				groups.add(g.getOrDefault("action", "").toUpperCase(Locale.ROOT));
		// With no actiongroup table in the capture, a GROUP-type action whose uppercase name
		// starts with a qualifying action's name is taken as that action's group. For example,
		// action DELUSR makes group DELUSRGRP match.
		if (!pkg.has("actiongroup"))
			// Degraded capture: fall back to the naming convention.
			for (Map<String, String> a : pkg.table("action")) {
				String name = a.getOrDefault("action", "").toUpperCase(Locale.ROOT);
				if (!a.getOrDefault("type", "").equalsIgnoreCase("GROUP"))
					continue;
				for (String act : actions)
					if (name.startsWith(act))
						groups.add(name);
			}

		List<String> evidence = new ArrayList<>();
		List<String> triggers = new ArrayList<>();
		// Escalations that run one of these actions or groups, and what each is configured to do.
		Map<String, String> escalationOf = new TreeMap<>();
		// Maps each escalation to the qualifying action or group its reference point runs, reading
		// the action column and falling back to actionname. put keeps the last match per
		// escalation, so an escalation with two qualifying reference points shows only one in
		// evidence.
		for (Map<String, String> e : pkg.table("escrefpoint")) {
			String act = e.getOrDefault("action", e.getOrDefault("actionname", "")).toUpperCase(Locale.ROOT);
			if (actions.contains(act) || groups.contains(act))
				escalationOf.put(e.getOrDefault("escalation", "").toUpperCase(Locale.ROOT), act);
		}
		// An escalation becomes a trigger only if it is in escalationOf and its active flag is
		// truthy, with a missing flag taken as "0". Its condition is quoted only when non-blank
		// after trimming.
		for (Map<String, String> e : pkg.table("escalation")) {
			String name = e.getOrDefault("escalation", "").toUpperCase(Locale.ROOT);
			if (!escalationOf.containsKey(name) || !truthy(e.getOrDefault("active", "0")))
				continue;
			String cond = e.getOrDefault("condition", "").trim();
			triggers.add("escalation " + code(name) + " on " + code(e.getOrDefault("objectname", ""))
					+ " (schedule " + code(e.getOrDefault("schedule", "")) + (cond.isEmpty() ? "" : ", condition " + code(cond)) + ")");
			evidence.add("escalation " + name + " → action " + escalationOf.get(name));
		}
		// Each deleting script adds one evidence line, with the first line that matched DELETES as
		// its "script:line" site. Script lines come after all escalation lines.
		for (String d : deleting)
			evidence.add("script " + d + " deletes a MAXUSER or PERSON record (" + hits(pkg.script(d), DELETES).get(0) + ")");

		// The email wording applies when any escalation in escalationOf has a condition containing
		// "@", active or not, or when any deleting script's source holds a quoted "@" literal in
		// either quote style.
		boolean emailPattern = pkg.table("escalation").stream().anyMatch(e -> escalationOf.containsKey(e.getOrDefault("escalation", "").toUpperCase(Locale.ROOT))
				&& e.getOrDefault("condition", "").contains("@"))
				|| deleting.stream().anyMatch(d -> pkg.script(d).source().contains("\"@\"") || pkg.script(d).source().contains("'@'"));

		// With one trigger and one script this reads "Active escalation `X` on `MAXUSER` (schedule
		// `…`) runs script `S`, which deletes user or person records." With no trigger it starts
		// "Script `S`", and with two scripts it becomes "scripts `A` and `B`, which delete".
		// Several triggers are joined with "; ".
		String found = (triggers.isEmpty() ? ""
				: ("Active " + String.join("; ", triggers) + " runs ")) + (triggers.isEmpty() ? "Script" : "script") + (deleting.size() == 1 ? " " : "s ") + joinCodes(deleting, 6)
				+ ", which delete" + (deleting.size() == 1 ? "s" : "") + " user or person records"
				+ (emailPattern ? ". The rule targets user IDs containing “@”." : ".");

		// Always MUST_FIX once any deleting script is found. Evidence is capped, so at most 15
		// lines reach the action.
		return List.of(new Action(
				"user-deletion",
				Action.Bucket.MUST_FIX,
				"Automation deletes user records",
				found,
				"In MAS, users are created in MAS and synced into Manage. " + (emailPattern
						? "With Entra ID, Okta or another SAML provider, user IDs are commonly email addresses, so this rule would delete synced users. "
						: "Automation that deletes users in Manage works against that sync. ")
						+ "Person records are referenced by work orders, labour and assignments.",
				"Deactivate the trigger in every 9.2 environment before the first user sync. Decide the MAS user-ID format, then retire the rule or rewrite it against MAS user management.",
				"The trigger is inactive in 9.2 and a test user with an email-style ID survives a full schedule cycle.",
				"Maximo admin",
				"Before first user sync",
				cap(evidence),
				List.of(USER_SYNC_DOC, USER_SYNC)));
	}

	// ── 1a. Account state maintained by automation, which MAS user sync resets ──

	private static final Pattern SETS_USER_FIELD =
			Pattern.compile("(?i)setValue\\s*\\(\\s*[\"'](status|loginid|userid)[\"']");

	/**
	 * Collects scripts on any USER_OBJECTS object that set status, loginid or userid through
	 * setValue, plus settings showing Maximo-side user management: LDAP and app-server properties,
	 * active LDAPSYNC or VMMSYNC cron instances and active MAXUSER workflows. Either source alone
	 * makes the rule fire.
	 */
	static List<Action> userLifecycle(PackageView pkg) {
		Map<String, Set<String>> byObject = scriptsByObject(pkg);
		List<String> evidence = new ArrayList<>();
		Set<String> scripts = new TreeSet<>();
		// USER_OBJECTS comes from Set.of, whose iteration order is not specified, so the order of
		// evidence lines may change between runs. The scripts set is sorted and does not change. A
		// script bound to two user objects gives two evidence lines but one name.
		for (String obj : USER_OBJECTS)
			for (String sc : byObject.getOrDefault(obj, Set.of())) {
				Script s = pkg.script(sc);
				if (s == null)
					continue;
				List<String> h = hits(s, SETS_USER_FIELD);
				// A script that also matches DELETES is left out of this rule even when it sets a
				// user field.
				if (h.isEmpty() || matches(s, DELETES))
					continue;
				scripts.add(s.name());
				evidence.add("script " + s.name() + " on " + obj + " sets a user field (" + h.get(0) + ")");
			}

		List<String> settings = new ArrayList<>();
		if (truthy(pkg.property("mxe.LDAPUserMgmt")))
			settings.add(code("mxe.LDAPUserMgmt=1") + " (users managed from LDAP)");
		if (truthy(pkg.property("mxe.useAppServerSecurity")))
			settings.add(code("mxe.useAppServerSecurity=1") + " (application-server login)");
		// Cron task names are compared uppercase. An instance counts only when its active flag is
		// truthy, with a missing flag taken as "0". Each is rendered as "TASK.INSTANCE".
		for (Map<String, String> c : pkg.table("crontaskinstance")) {
			String n = c.getOrDefault("crontaskname", "").toUpperCase(Locale.ROOT);
			if ((n.equals("LDAPSYNC") || n.equals("VMMSYNC")) && truthy(c.getOrDefault("active", "0")))
				settings.add("active cron task " + code(n + "." + c.getOrDefault("instancename", "")));
		}
		// An active workflow on MAXUSER acts on the user records MAS sync creates.
		for (Map<String, String> w : pkg.table("wfprocess"))
			if (w.getOrDefault("objectname", "").equalsIgnoreCase("MAXUSER") && truthy(w.getOrDefault("active", "0")))
				settings.add("active workflow " + code(w.getOrDefault("processname", "")) + " on MAXUSER");
		// The rule fires on either a matching script or a Maximo-side setting.
		if (scripts.isEmpty() && settings.isEmpty())
			return List.of();
		// Evidence takes the same setting texts as the prose with the backticks removed. Script
		// lines were added earlier, so they come first.
		settings.forEach(x -> evidence.add(x.replace("`", "")));

		// Either half of the sentence may be empty. With settings only, the text starts "User
		// management today:", and trim removes the trailing space left when only the script half
		// is present.
		String found = (scripts.isEmpty() ? "" : plural(scripts.size(), "script", "scripts")
				+ " on user records set status, login ID or user ID: " + joinCodes(scripts, 6) + ". ")
				+ (settings.isEmpty() ? "" : "User management today: " + String.join("; ", settings) + ".");

		// MUST_FIX when a script rewrites user fields, and REWIRE when only settings were found.
		return List.of(new Action(
				"user-lifecycle",
				scripts.isEmpty() ? Action.Bucket.REWIRE : Action.Bucket.MUST_FIX,
				"User lifecycle automation works against MAS user sync",
				found.trim(),
				"In MAS, users are created and entitled in MAS core and synced into Manage. A script that "
						+ "changes their status or login ID on arrival fights that sync; Maximo-side LDAP sync, "
						+ "application-server login and self-registration do not apply once MAS owns identity.",
				"Move onboarding rules into MAS (group mapping from your identity provider). Remove scripts "
						+ "that hardcode or reset user fields; rewrite any that must stay and test them against "
						+ "MAS sync. Retire Maximo-side LDAP sync and self-registration.",
				"A new joiner created in the identity provider can log in to Manage with the right security "
						+ "groups, without manual steps.",
				"Identity team + Maximo admin",
				"Design phase",
				cap(evidence),
				List.of(USER_SYNC_DOC, USER_SYNC)));
	}

	// ── 1b. System properties that are known to break MAS user sync ────────────

	static List<Action> userSyncProperties(PackageView pkg) {
		// Two independent property checks. Each adds a prose fragment to found and a line to
		// evidence, and the rule fires when either one does.
		List<String> found = new ArrayList<>();
		List<String> evidence = new ArrayList<>();

		String keyresponse = pkg.property("mxe.int.keyresponse");
		// A keyresponse value that truthy accepts is reported as "=1" in both prose and evidence,
		// whatever the stored text was.
		if (truthy(keyresponse)) {
			found.add(code("mxe.int.keyresponse=1"));
			evidence.add("maxprop mxe.int.keyresponse = 1");
		}

		String dflt = pkg.property("mxe.int.dfltuser");
		// Case alone decides: "mxintadm" or "MxIntAdm" is flagged because it differs from its
		// uppercase form, while "MXINTADM" is not. A null property skips the check.
		if (dflt != null && !dflt.equals(dflt.toUpperCase(Locale.ROOT))) {
			found.add(code("mxe.int.dfltuser=" + dflt) + " (not upper case)");
			evidence.add("maxprop mxe.int.dfltuser = " + dflt);
		}

		if (found.isEmpty())
			return List.of();

		// The evidence list here is not passed through cap because it holds at most two lines.
		return List.of(new Action(
				"user-sync-properties",
				Action.Bucket.MUST_FIX,
				"Property values known to break MAS user sync",
				String.join("; ", found) + ".",
				"Customers saw MAS-to-Manage user sync fail with HTTP 500 in the user-sync agent while "
						+ "mxe.int.keyresponse was 1. In 9.1, if mxe.int.dfltuser differs from that user's "
						+ "LOGINID, even only in case, sync fails and superusers lose the Security applications "
						+ "(IBM hotfix HF9100_01).",
				"Set mxe.int.keyresponse to 0 before the upgrade. Make mxe.int.dfltuser match the integration "
						+ "user's LOGINID and USERID exactly. Apply the current 9.2 fix level before activation.",
				"Users created in MAS appear in Manage within one sync cycle; superusers see the Security "
						+ "applications.",
				"Maximo admin",
				"Before first user sync",
				evidence,
				List.of(USER_SYNC, HF9100)));
	}

	// ── 1c. Encryption keys: custom → default silently rewrites every credential

	static List<Action> encryptionKeys(PackageView pkg) {
		// Three outcomes: no maxprop table gives nothing, either key property set gives nothing,
		// and otherwise one MUST_FIX action listing properties that look like stored secrets.
		if (!pkg.has("maxprop"))
			return List.of(); // without the register, claiming the keys are default would be inventing evidence
		// A non-null value for either key property is read as custom keys and silences the rule.
		// Only the absence of both is read as default keys.
		boolean custom = pkg.property("mxe.security.crypto.key") != null
				|| pkg.property("mxe.security.cryptox.key") != null;
		if (custom)
			return List.of();

		// Properties that hold secrets — anything carrying a value that is not a flag, holding a name the platform would call a credential.
		Set<String> secrets = new TreeSet<>();
		// The secret list is decorative. The rule already fires on the missing keys, and the list
		// only adds a sentence and the evidence.
		for (Map<String, String> r : pkg.table("maxprop")) {
			String n = r.getOrDefault("propname", ""), v = r.getOrDefault("propvalue", "");
			if (v.isBlank() || v.equalsIgnoreCase("None"))
				continue;
			// Values of 0, 1, true, false, y, n, or digits only, in any case, are flags and never
			// count as secrets. Blank values and "None" were skipped before this point.
			boolean flag = v.matches("(?i)0|1|true|false|y|n|\\d+");
			// The name must end in password, passwd or secret, or end in apikey, api.key or token
			// right after a dot or underscore. "mail.smtp.password" with value "abc" counts;
			// "mxe.int.token" with value "1" does not, because the value is a flag.
			if (!flag && n.matches("(?i).*(password|passwd|secret)$|.*[._](apikey|api\\.key|token)$"))
				secrets.add(n);
		}

		// Evidence is the sorted secret names and may be empty while the action still fires.
		return List.of(new Action(
				"encryption-keys",
				Action.Bucket.MUST_FIX,
				"Encryption keys change on the first MAS upgrade",
				"mxe.security.crypto.key and mxe.security.cryptox.key carry no value in the system "
						+ "properties, so the system is on IBM's default keys. "
						+ (secrets.isEmpty() ? "" : "Encrypted values in use include "
						+ joinCodes(secrets, 5) + "."),
				"On the first MAS upgrade, new keys are generated and every encrypted value is re-encrypted. "
						+ "Customers who retried a failed upgrade, or deactivated Manage before an operator "
						+ "upgrade, ended up with mismatched keys: nobody could log in, and the only way out "
						+ "lost every encrypted value.",
				"Set known MXE_SECURITY_CRYPTO_KEY and MXE_SECURITY_CRYPTOX_KEY values in the workspace "
						+ "secret before the first run and keep them with the rehearsal runbook. Keep a list of "
						+ "every encrypted value so it can be re-entered. Upgrade Manage in place; never "
						+ "deactivate it before an operator upgrade.",
				"A rehearsal upgrade run twice from the same backup ends with working logins and readable "
						+ "SMTP and endpoint passwords.",
				"Platform + Maximo admin",
				"Before the first rehearsal",
				cap(new ArrayList<>(secrets)),
				List.of(CRYPTO_THREAD, CRYPTO_DOC, LOGIN_ERROR)));
	}

	// ── 2. Custom Java is recompiled, not copied ───────────────────────────────

	private static final Pattern SCREEN_CLASS = Pattern
			.compile("\\b(beanclass|classname|mboname|controlclass)\\s*=\\s*\"([A-Za-z0-9_.$]+)\"");

	/** The Java level the platform runs on: 25 from 9.2, 17 from 9.1, otherwise 8. */
	static String javaLevel(String target) {
		try {
			MaxVersion v = MaxVersion.parse(target);
			if (v.compareTo(MaxVersion.parse("9.2")) >= 0)
				return "25";
			if (v.compareTo(MaxVersion.parse("9.1")) < 0)
				return "8";
			return "17";
		} catch (RuntimeException e) {
			return "8";
		}
	}

	/**
	 * The one-argument form assumes target "9.2", so its wording names Java 25 and cites JAVA25.
	 */
	static List<Action> customJava(PackageView pkg) {
		return customJava(pkg, "9.2");
	}

	/**
	 * Builds a map from each non-IBM class to the sorted set of places that use it, drawing on
	 * objects, fields, cron tasks, custom actions, interfaces, workflow conditions, handlers,
	 * endpoint exits, screens and supplied source or JARs. Each place is stored as "kind name".
	 * The first word later drives the per-kind counts in the prose.
	 */
	static List<Action> customJava(PackageView pkg, String target) {
		String jv = javaLevel(target);
		Map<String, Set<String>> uses = new TreeMap<>();
		// Records a class outside IBM's packages and where it is used.
		BiConsumer<String, String> add = (cls, where) -> {
			// Null, non-class text and classes that IbmReference treats as IBM's are dropped. The
			// class name is trimmed before both tests, so surrounding spaces do not split one
			// class into two entries.
			if (cls == null)
				return;
			cls = cls.trim();
			if (!IbmReference.looksLikeClass(cls) || IbmReference.ibmClass(cls))
				return;
			uses.computeIfAbsent(cls, k -> new TreeSet<>()).add(where);
		};
		for (Map<String, String> o : pkg.objects())
			add.accept(o.get("CLASSNAME"), "object " + o.getOrDefault("OBJECTNAME", ""));
		// A field with a class of its own, that is not merely the object's class written again.
		Map<String, String> objectClass = new TreeMap<>();
		// The object-to-class map is keyed by OBJECTNAME as written, and the field loop looks it
		// up the same way, with no case folding.
		for (Map<String, String> o : pkg.objects())
			objectClass.put(o.getOrDefault("OBJECTNAME", ""), o.getOrDefault("CLASSNAME", ""));
		for (Map<String, String> a : pkg.attributes()) {
			String cls = a.getOrDefault("CLASSNAME", "");
			// A field whose class equals its owning object's class is skipped, so a field that
			// only repeats its object's class is not counted twice.
			if (cls.equals(objectClass.get(a.getOrDefault("OBJECTNAME", ""))))
				continue;
			add.accept(cls, "field " + a.getOrDefault("OBJECTNAME", "") + "." + a.getOrDefault("ATTRIBUTENAME", ""));
		}
		for (Map<String, String> c : pkg.table("crontaskdef"))
			add.accept(c.get("classname"), "cron task " + c.getOrDefault("crontaskname", ""));
		for (Map<String, String> a : pkg.table("action"))
			if (a.getOrDefault("type", "").equalsIgnoreCase("CUSTOM"))
				add.accept(a.get("value"), "action " + a.getOrDefault("action", ""));
		// Both the processing class and the user-exit class of every inbound and outbound
		// interface are checked, under the same "interface NAME" label.
		for (String t : List.of("maxifacein", "maxifaceout")) {
			for (Map<String, String> i : pkg.table(t)) {
				add.accept(i.get("procclass"), "interface " + i.getOrDefault("ifacename", ""));
				add.accept(i.get("userexitclass"), "interface " + i.getOrDefault("ifacename", ""));
			}
		}
		// A workflow condition can call a class directly.
		for (Map<String, String> c : pkg.table("wfcondition"))
			add.accept(c.get("customclass"), "workflow condition " + c.getOrDefault("processname", ""));
		// Handler classes, and exit classes named in endpoint details.
		for (Map<String, String> h : pkg.table("maxhandler"))
			add.accept(h.get("handlerclass"), "handler " + h.getOrDefault("handlername", ""));
		// Only endpoint details whose property name contains EXIT, in any case, are read as class
		// names.
		for (Map<String, String> d : pkg.table("maxendpointdtl"))
			if (d.getOrDefault("property", "").toUpperCase(Locale.ROOT).contains("EXIT"))
				add.accept(d.get("value"), "endpoint " + d.getOrDefault("endpointname", ""));
		// Classes named in screen definitions.
		for (Map.Entry<String, String> e : pkg.screens().entrySet()) {
			// Each beanclass, classname, mboname or controlclass attribute in a screen's XML is a
			// candidate, taking the quoted value from group 2. The screen key is lowercased in the
			// label.
			Matcher m = SCREEN_CLASS.matcher(e.getValue());
			while (m.find())
				add.accept(m.group(2), "screen " + e.getKey().toLowerCase(Locale.ROOT));
		}
		// Classes supplied as source or JARs that nothing above already references.
		for (Map.Entry<String, String> e : pkg.javaClasses().entrySet()) {
			if (IbmReference.ibmClass(e.getKey()) || uses.containsKey(e.getKey()))
				continue;
			uses.computeIfAbsent(e.getKey(), k -> new TreeSet<>()).add(e.getValue());
		}
		if (uses.isEmpty())
			return List.of();

		// What kind of thing each class is holding up, and where the source is.
		Map<String, Integer> byKind = new TreeMap<>();
		List<String> evidence = new ArrayList<>();
		// Each class yields one evidence line with its first three places in sorted order and a
		// count of the rest, for example "a.b.FldX — field WORKORDER.X, object WORKORDER, screen
		// wotrack (+1)".
		for (Map.Entry<String, Set<String>> e : uses.entrySet()) {
			// The kind is the text before the first space, so "cron task X" counts as "cron",
			// "workflow condition P" as "workflow" and "object WORKORDER" as "object".
			for (String w : e.getValue())
				byKind.merge(w.substring(0, w.indexOf(' ')), 1, Integer::sum);
			evidence.add(e.getKey() + " — " + String.join(", ",
					new ArrayList<>(e.getValue()).subList(0, Math.min(3, e.getValue().size())))
					+ (e.getValue().size() > 3 ? " (+" + (e.getValue().size() - 3) + ")" : ""));
		}
		Set<String> packages = new TreeSet<>();
		for (String c : uses.keySet()) {
			String[] p = c.split("\\.");
			// A package label is the first two segments, plus the third when the class name has
			// more than three segments: "a.b.c.d.Cls" gives "a.b.c", while "a.b.Cls" and
			// "a.b.c.Cls" give "a.b".
			packages.add(p[0] + "." + p[1] + (p.length > 3 ? "." + p[2] : ""));
		}
		List<String> kinds = new ArrayList<>();
		// Kinds other than source and jar become phrases such as "3 objects" or "1 screen". A
		// plural kind ending in "s" would take "es". byKind is a TreeMap, so kinds appear in
		// alphabetical order.
		byKind.forEach((k, n) -> {
			if (!k.equals("source") && !k.equals("jar"))
				kinds.add(n + " " + k + (n == 1 ? "" : k.endsWith("s") ? "es" : "s"));
		});
		// Supplied classes are mentioned separately only when wired-in kinds also exist. When
		// nothing is wired in, the text says the classes "were supplied as source or JARs".
		int supplied = byKind.getOrDefault("source", 0) + byKind.getOrDefault("jar", 0);
		// The title counts classes, not places. Bucket is always MUST_FIX, and JAVA25 is cited
		// only when the Java level is "25".
		return List.of(new Action(
				"custom-java",
				Action.Bucket.MUST_FIX,
				plural(uses.size(), "custom Java class needs", "custom Java classes need") + " rebuilding",
				(uses.size() == 1 ? "A class" : "Classes") + " outside IBM's product packages, in "
						+ joinCodes(packages, 4) + ", " + (kinds.isEmpty()
								? "were supplied as source or JARs"
								: "are wired into " + String.join(", ", kinds))
						+ (supplied > 0 && !kinds.isEmpty() ? "; " + plural(supplied, "more was", "more were")
								+ " supplied as source or JARs" : "") + ".",
				"MAS does not take a businessobjects folder on a server. Custom classes ship in a "
						+ "customisation archive and must compile against the " + target + " classes they extend. "
						+ "Manage runs on Java 17 from 9.1 and on Java 25 at 9.2, and IBM asks for a recompile and a test "
						+ "pass for each move. A class that fails to load takes its object or screen down with it.",
				"Get the source, or at least the deployed JAR. Rebuild each class with Java " + jv
						+ " against the " + target + " Manage libraries and check the parent classes and methods still exist. "
						+ "Package them as a customisation archive and reference it in the Manage workspace.",
				"Every class loads in a " + target + " test environment, and each object and screen that uses one opens and saves.",
				"Java developer",
				"Before the first test upgrade",
				cap(evidence),
				jv.equals("25") ? List.of(JAVA17, JAVA25, CUSTOM_ARCHIVE) : List.of(JAVA17, CUSTOM_ARCHIVE)));
	}

	// ── 3. Removed API usage, read from your code ─────────────────────────────

	static List<Action> removedMethods(PackageView pkg, JsonNode assessment) {
		// Scripts and classes only.
		Map<String, Set<String>> bySite = new TreeMap<>();
		// Groups "method-removed" findings by the file that calls them. Only sites in .py, .js,
		// .java or .class files count, and each file maps to a sorted set of "Class.method" names.
		for (JsonNode f : findings(assessment, "method-removed"))
			for (JsonNode s : f.path("sites")) {
				// The trailing ":line" is removed first, so "lib/FOO.py:12" becomes "FOO.py"
				// before the extension test.
				String file = site(s).replaceFirst(":\\d+$", "");
				if (!file.matches("(?i).*\\.(py|js|java|class)$"))
					continue;
				// Only .py, .js and .java are removed from the name, so a .class site keeps its
				// extension in the listed name.
				String name = file.replaceFirst("\\.(py|js|java)$", "");
				// Vendor tools are reported on their own.
				if (vendorTool(name))
					continue;
				// The class part is the text after the last dot of the finding's object, and the
				// method is the attribute cut at its first "(". Object "psdi.mbo.Mbo" with
				// attribute "getFoo(String)" gives "Mbo.getFoo".
				String cls = f.path("object").asText();
				bySite.computeIfAbsent(name, k -> new TreeSet<>())
						.add(cls.substring(cls.lastIndexOf('.') + 1) + "." + f.path("attribute").asText()
								.replaceFirst("\\(.*", ""));
			}
		if (bySite.isEmpty())
			return List.of();
		List<String> evidence = new ArrayList<>();
		// One evidence line per file, such as "FOO — Mbo.getFoo, MboSet.bar", in file-name order.
		bySite.forEach((k, v) -> evidence.add(k + " — " + String.join(", ", v)));
		return List.of(new Action(
				"removed-methods",
				Action.Bucket.MUST_FIX,
				"Your code calls Maximo methods that 9.x removed",
				plural(bySite.size(), "file references", "files reference") + " classes whose methods are gone by 9.2: "
						+ joinCodes(bySite.keySet(), 6) + ".",
				"A call to a removed method fails at run time, the first time that line runs.",
				"Read each call. Replace it with the supported API, or remove the code if it is no longer needed.",
				"No supplied script or class calls a method the 9.2 API index does not carry.",
				"Script / Java developer",
				"Build",
				cap(evidence),
				List.of(JAVA17)));
	}

	// ── 4. Add-ons have to be switched on, one by one ──────────────────────────

	private static final Map<String, String> MARKERS = new LinkedHashMap<>();
	static {
		// Keys are MAXVARS variable names, matched after uppercasing. Values are product labels,
		// which addOns uses as map keys, so a product seen through a marker and through a cron
		// hint with the same label merges into one entry.
		MARKERS.put("SKDUPG", "Scheduler");
		MARKERS.put("AHUPG", "Asset Health Insights (Maximo Health)");
		MARKERS.put("MHINTUPG", "Maximo Health integration");
		MARKERS.put("TAMITBASE_UPG", "IT asset management");
		MARKERS.put("PLUSSUPG", "Spatial");
		MARKERS.put("PLUSCUPG", "Calibration");
		MARKERS.put("PLUSGUPG", "Oil and Gas");
		MARKERS.put("PLUSDUPG", "Utilities");
		MARKERS.put("PLUSTUPG", "Transportation");
		MARKERS.put("PLUSPUPG", "Service Provider");
	}

	/** Add-on products, found from MAXVARS markers, cron task classes, screens and products.json. */
	static List<Action> addOns(PackageView pkg) {
		// Gathers evidence per product label from four sources in turn: MAXVARS markers, active
		// cron instances whose class matches a package fragment, screens with the spatial map
		// control, and products.json. Any one source is enough to fire.
		Map<String, List<String>> products = new TreeMap<>();
		// maxvars markers
		for (Map<String, String> v : pkg.table("maxvars")) {
			String n = v.getOrDefault("varname", "").toUpperCase(Locale.ROOT);
			if (MARKERS.containsKey(n))
				products.computeIfAbsent(MARKERS.get(n), k -> new ArrayList<>())
						.add("MAXVARS " + n + "=" + v.getOrDefault("varvalue", ""));
		}
		// crontask classes → add-on
		Map<String, String> cronHints = new LinkedHashMap<>();
		// Hints are matched as substrings of the lowercased cron class, so "x.skd.Task" matches
		// ".skd.". A class matching several hints adds a line under each.
		cronHints.put(".skd.", "Scheduler");
		cronHints.put(".assethealth.", "Asset Health Insights (Maximo Health)");
		cronHints.put(".spatial.", "Spatial");
		cronHints.put(".tamit", "IT asset management");
		Map<String, String> classOf = new TreeMap<>();
		for (Map<String, String> c : pkg.table("crontaskdef"))
			classOf.put(c.getOrDefault("crontaskname", "").toUpperCase(Locale.ROOT),
					c.getOrDefault("classname", ""));
		// Only active instances count, with a missing flag taken as "0". A task missing from
		// crontaskdef gets class "" and matches no hint.
		for (Map<String, String> i : pkg.table("crontaskinstance")) {
			if (!truthy(i.getOrDefault("active", "0")))
				continue;
			String task = i.getOrDefault("crontaskname", "").toUpperCase(Locale.ROOT);
			String cls = classOf.getOrDefault(task, "").toLowerCase(Locale.ROOT);
			for (Map.Entry<String, String> h : cronHints.entrySet())
				if (cls.contains(h.getKey()))
					products.computeIfAbsent(h.getValue(), k -> new ArrayList<>())
							.add("active cron " + task + "." + i.getOrDefault("instancename", ""));
		}
		// A screen using spatial's map control is running spatial, regardless of what the object is called.
		for (Map.Entry<String, String> s : pkg.screens().entrySet())
			if (s.getValue().toLowerCase(Locale.ROOT).contains("<spatialdispatcherctrl"))
				products.computeIfAbsent("Spatial", k -> new ArrayList<>())
						.add("spatial control on screen " + s.getKey().toLowerCase(Locale.ROOT));

		// products.json lists every installed product, including those that left no other trace.
		JsonNode p = pkg.products();
		// Each field under "products" becomes a product keyed by its "name", falling back to the
		// field key when no name is present. Its version text goes into the evidence line.
		if (p != null)
			p.path("products").fields().forEachRemaining(e -> products
					.computeIfAbsent(e.getValue().path("name").asText(e.getKey()), k -> new ArrayList<>())
					.add("products.json " + e.getKey() + " " + e.getValue().path("version").asText()));
		if (products.isEmpty())
			return List.of();
		List<String> evidence = new ArrayList<>();
		// One evidence line per product showing up to three sources and "(+n)" for the rest. The
		// list has one line per product and is not capped.
		products.forEach((k, v) -> evidence.add(k + ": " + String.join("; ", v.subList(0, Math.min(3, v.size())))
				+ (v.size() > 3 ? " (+" + (v.size() - 3) + ")" : "")));
		// Product labels are listed in alphabetical order because products is a TreeMap.
		return List.of(new Action(
				"add-ons",
				Action.Bucket.MUST_FIX,
				"Add-ons must be enabled in 9.2 or their data goes dark",
				"Your system runs " + String.join(", ", products.keySet()) + ".",
				"In MAS these are separately enabled components of Manage, and some are licensed "
						+ "separately. If a component is not enabled in the workspace, its applications are "
						+ "not deployed and its scheduled work stops.",
				"Confirm the installed product list from the source server (applications/maximo/properties/"
						+ "product/*.xml). For each: keep it (licence and enable it in the 9.2 workspace) or "
						+ "retire it (decide what happens to its data).",
				"A signed-off product list; each kept component enabled in the 9.2 workspace; each retired "
						+ "one has a data decision.",
				"Solution architect",
				"Design phase",
				evidence,
				List.of(ADD_ONS, CHECKLIST)));
	}

	// ── 5. Integrations move data structures that 9.2 does not ship ────────────

	static List<Action> integrationStructures(PackageView pkg, JsonNode assessment) {
		// Fires only on "intobject-removed" findings. The object structures come from the finding
		// objects, and the channels from the site text after "#".
		List<JsonNode> f = findings(assessment, "intobject-removed");
		if (f.isEmpty())
			return List.of();
		Set<String> channels = new TreeSet<>(), structures = new TreeSet<>();
		for (JsonNode x : f) {
			structures.add(x.path("object").asText());
			for (JsonNode s : x.path("sites")) {
				String t = s.asText();
				// A site without "#" adds no channel, so a finding can add a structure without a
				// channel and the prose can read "0 integration channels".
				if (t.contains("#"))
					channels.add(t.substring(t.indexOf('#') + 1));
			}
		}
		// A channel whose description says it feeds a health system is the 7.6 EAM-to-Health
		// bridge. In MAS, Health reads the Manage database directly.
		long health = pkg.table("maxifaceout").stream().filter(r -> channels
				.contains(r.getOrDefault("ifacename", ""))
				&& r.getOrDefault("description", "").toLowerCase(Locale.ROOT).contains("health")).count();
		// The health wording applies when at least half the channels are outbound interfaces whose
		// description mentions health: 2 of 3 gives 4 ≥ 3 and applies, while 1 of 3 gives 2 < 3
		// and does not. With no channel it never applies.
		boolean healthBridge = health * 2 >= channels.size() && health > 0;
		return List.of(new Action(
				"integration-structures",
				Action.Bucket.MUST_FIX,
				healthBridge ? "The EAM-to-Health integration has nothing to talk to"
						: "Integration channels move object structures 9.2 does not ship",
				plural(channels.size(), "integration channel", "integration channels") + " move "
						+ plural(structures.size(), "object structure", "object structures") + " that 9.2 "
						+ "does not carry: " + joinCodes(structures, 6) + ".",
				(healthBridge ? "These channels fed a separate Maximo Health instance from 7.6. In MAS, Health "
						+ "reads the Manage database directly. " : "")
						+ "Carried forward, a channel on a missing structure fails on its first message.",
				healthBridge ? "If Health is kept, enable it in the Manage workspace and retire the channels. "
						+ "If something outside Maximo still consumes them, confirm with its owner before switching off."
						: "Retire each channel, or rebuild it on a structure 9.2 ships, and retest the receiving system.",
				"No enabled channel references a structure the target does not carry.",
				"Integration lead",
				"Build",
				cap(new ArrayList<>(channels)),
				List.of(CHECKLIST)));
	}

	// ── 6. Anywhere and Work Centres are removed ───────────────────────────────

	static List<Action> anywhere(PackageView pkg, JsonNode assessment) {
		// Combines removed objects whose name starts with ANYWHERE and that have at least one
		// site, with endpoints whose detail values mention an Anywhere server. Either fires the
		// rule. Active MobileDbGeneration instances only change the wording and the action text.
		List<String> evidence = new ArrayList<>();
		Set<String> objects = new TreeSet<>();
		for (JsonNode f : findings(assessment, "object-removed")) {
			String o = f.path("object").asText();
			// Only the first site of each finding is quoted, in "file:line" form through site.
			if (o.startsWith("ANYWHERE") && f.path("sites").size() > 0) {
				objects.add(o);
				evidence.add(o + " used at " + site(f.path("sites").get(0)));
			}
		}
		Set<String> endpoints = new TreeSet<>();
		// An endpoint counts when any detail value, lowercased, contains "maximoanywhere" or
		// ".anywhere.". The name set keeps each endpoint once even if several details match.
		for (Map<String, String> d : pkg.table("maxendpointdtl")) {
			String v = d.getOrDefault("value", "").toLowerCase(Locale.ROOT);
			if (!v.contains("maximoanywhere") && !v.contains(".anywhere."))
				continue;
			endpoints.add(d.getOrDefault("endpointname", ""));
		}
		for (String e : endpoints)
			evidence.add("endpoint " + e + " calls an Anywhere / MobileFirst server");
		if (objects.isEmpty() && endpoints.isEmpty())
			return List.of();
		List<String> mobile = new ArrayList<>();
		for (Map<String, String> i : pkg.table("crontaskinstance"))
			if (i.getOrDefault("crontaskname", "").equalsIgnoreCase("MobileDbGeneration")
					&& truthy(i.getOrDefault("active", "0")))
				mobile.add(i.getOrDefault("instancename", ""));
		// Each of the three parts is optional, and trim removes the trailing space. An
		// endpoint-only capture reads "Endpoints `E` push to an Anywhere server."
		String found = (objects.isEmpty() ? ""
				: "Anywhere administration uses " + joinCodes(objects, 4) + ", which 9.2 does not have. ")
				+ (endpoints.isEmpty() ? "" : "Endpoints " + joinCodes(endpoints, 4)
				+ " push to an Anywhere server. ")
				+ (mobile.isEmpty() ? ""
						: "You already run Maximo Mobile: " + plural(mobile.size(), "mobile database job", "mobile database jobs")
						+ " (" + joinCodes(mobile, 4) + ").");
		return List.of(new Action(
				"anywhere",
				Action.Bucket.MUST_FIX,
				"Maximo Anywhere retires",
				found.trim(),
				"Maximo Anywhere is removed in MAS and replaced by Maximo Mobile. Anywhere customisations "
						+ "have no migration tool.",
				"Remove the Anywhere screens and endpoints. Map each Anywhere app in use to its Maximo "
						+ "Mobile replacement" + (mobile.isEmpty() ? "" : ", rebuild the mobile database jobs in 9.2")
						+ " and retest the inbound handlers.",
				"No Anywhere object, screen or endpoint remains, and field users complete their journeys in "
						+ "Maximo Mobile.",
				"Mobile owner / solution architect",
				"Build",
				cap(evidence),
				List.of(WORK_CENTERS)));
	}

	// ── 6b. IBM applications that are not part of 9.2 ──────────────────────────

	private static final Set<String> WORK_CENTER_APPS = Set.of("INSPECTOR", "INSPECTORSUP", "SUPERVISOR",
			"TECHNICIAN", "BUSINESSANALYST", "DATASETDESIGNER", "MANAGEASSETS", "ADMINISTRATOR", "MMIUI");

	/**
	 * Applications installed that the target release no longer ships, with Work Centers reported apart.
	 */
	static List<Action> removedApplications(PackageView pkg, IbmReference ref) {
		// Splits installed applications that the reference marks removed into Work Centers and
		// others. OS-type applications and names starting MH or MXAPI are skipped.
		Set<String> wc = new TreeSet<>();
		Set<String> other = new TreeSet<>();
		for (Map<String, String> a : pkg.table("maxapps")) {
			String app = a.getOrDefault("app", "").toUpperCase(Locale.ROOT);
			if (!ref.removed("application", app))
				continue;
			// The application type comes from the reference's own row, not from the capture, and
			// is "" when that row has no apptype.
			String type = ref.row("application", app).path("apptype").asText("");
			if (type.equals("OS") || app.startsWith("MH") || app.startsWith("MXAPI"))
				continue;
			// An app counts as a Work Center when the reference types it "WC" or when it is in
			// WORK_CENTER_APPS, so either signal is enough.
			if (type.equals("WC") || WORK_CENTER_APPS.contains(app))
				wc.add(app);
			else
				other.add(app);
		}
		if (wc.isEmpty() && other.isEmpty())
			return List.of();
		List<String> evidence = new ArrayList<>();
		// Each evidence line carries the last release the reference saw the application in. Work
		// Centers are listed first.
		wc.forEach(a -> evidence.add("Work Center " + a + " (last shipped "
				+ ref.lastSeen("application", a) + ")"));
		other.forEach(a -> evidence.add("application " + a + " (last shipped "
				+ ref.lastSeen("application", a) + ")"));
		String found = (wc.isEmpty() ? ""
				: "Work Centers installed: " + joinCodes(wc, 8) + ". ")
				+ (other.isEmpty() ? "" : "Other IBM applications installed that "
				+ ref.target() + " does not ship: " + joinCodes(other, 8) + ".");
		// Bucket and title change with the split: any Work Center makes it MUST_FIX with the Work
		// Centers title, and only other applications make it RETEST.
		return List.of(new Action(
				"removed-applications",
				wc.isEmpty() ? Action.Bucket.RETEST : Action.Bucket.MUST_FIX,
				wc.isEmpty() ? "IBM applications you have that " + ref.target() + " does not ship"
						: "Work Centers are gone in MAS",
				found.trim(),
				(wc.isEmpty() ? "" : "IBM removed Work Centers in Manage 8.5: "
						+ "Work Execution → Technician, Work Supervisor → Approvals, Conduct an Inspection "
						+ "→ Inspections. There is no migration tool for their customisations. ")
						+ "An application the target does not ship is not there after the upgrade, along with "
						+ "its security grants and start-centre links.",
				"Check login tracking or start-centre usage to see who uses each one. Map those users to the "
						+ "replacement app and include them in UAT; remove grants to the retired apps.",
				"Every user of a retired application has a named replacement journey that passes UAT.",
				"Solution architect / business owner",
				"Design phase",
				cap(evidence),
				List.of(WORK_CENTERS)));
	}

	// ── 7. Time zones: server-zone arithmetic ─────────────────────────────────

	private static final Pattern ZONE_ASSUMPTION = Pattern.compile(
			"ZoneId\\.systemDefault\\s*\\(|TimeZone\\.getDefault\\s*\\(|ZoneId\\.of\\s*\\(\\s*[\"'][A-Za-z]+/[A-Za-z_]+[\"']|TimeZone\\.getTimeZone\\s*\\(\\s*[\"'][A-Za-z]+/[A-Za-z_]+[\"']");

	/**
	 * Fires on scripts calling ZoneId.systemDefault or TimeZone.getDefault, or passing a literal
	 * "Region/City" ID to ZoneId.of or TimeZone.getTimeZone. A literal such as "UTC" has no slash
	 * and does not match, while "Europe/London" does.
	 */
	static List<Action> timezone(PackageView pkg) {
		Map<String, String> s = scriptsMatching(pkg, ZONE_ASSUMPTION);
		if (s.isEmpty())
			return List.of();
		List<String> evidence = new ArrayList<>();
		s.forEach((k, v) -> evidence.add(v));
		// Evidence holds each matching script's first hit, in script-name order.
		return List.of(new Action(
				"timezone",
				Action.Bucket.REWIRE,
				"Scripts assume the server's time zone",
				plural(s.size(), "script converts", "scripts convert") + " dates through the server's "
						+ "default zone or a named region: " + joinCodes(s.keySet(), 8) + ".",
				"A classic Maximo server runs in a known local zone. MAS pods run on UTC unless the workspace "
						+ "says otherwise, so arithmetic that relies on the server's zone shifts every converted "
						+ "time by the difference. IBM's rule is that the server time zone must match the database "
						+ "time zone.",
				"Decide the Manage server time zone for the 9.2 workspace. Replace the conversions with explicit "
						+ "ones (for UTC: date.toInstant().atZone(ZoneOffset.UTC)). Compare converted values "
						+ "against the source system for the same records.",
				"The same record shows the same converted time in the source system and in 9.2.",
				"Script developer",
				"Build",
				cap(evidence),
				List.of(TIMEZONE)));
	}

	// ── 7b. YYYY in a date format is the week-based year ──────────────────────
	//
	// In the final days of December a week-based year belongs to the following year, so the dates are wrong today, not only after migration.
	// The fix is the letter case.

	private static final Pattern WEEK_YEAR = Pattern.compile(
			"(SimpleDateFormat|ofPattern)\\s*\\(\\s*[\"'][^\"']*YYYY");

	/**
	 * Matches SimpleDateFormat or ofPattern whose quoted pattern contains uppercase YYYY before
	 * the first closing quote. Lowercase yyyy does not match, and the check is case-sensitive.
	 */
	static List<Action> weekYear(PackageView pkg) {
		Map<String, String> s = scriptsMatching(pkg, WEEK_YEAR);
		if (s.isEmpty())
			return List.of();
		List<String> evidence = new ArrayList<>(s.values());
		return List.of(new Action(
				"week-year",
				Action.Bucket.REWIRE,
				"Date formats print the wrong year at year end",
				plural(s.size(), "script formats", "scripts format")
						+ " dates with " + code("YYYY") + ": " + joinCodes(s.keySet(), 8) + ".",
				code("YYYY") + " is the week-based year. In the last days of December it prints the next "
						+ "year. This is wrong today, not only after the upgrade.",
				"Change " + code("YYYY") + " to " + code("yyyy") + " in each pattern.",
				"A date of 30 December formats with its own year.",
				"Script developer",
				"Build",
				cap(evidence),
				List.of()));
	}

	// ── 8. Files written to a pod's local disk disappear on restart ────────────

	private static final Pattern FILE_IO = Pattern.compile(
			"java\\.io\\.File|FileInputStream|FileOutputStream|FileWriter|FileReader|java\\.nio\\.file|\\bopen\\s*\\(|os\\.path|os\\.listdir|shutil\\.");

	/**
	 * Fires on file-location properties or on scripts doing file I/O. Endpoint FILEDIR details
	 * only add evidence and never fire the rule on their own.
	 */
	static List<Action> fileStorage(PackageView pkg, IbmReference ref) {
		List<String> found = new ArrayList<>();
		List<String> evidence = new ArrayList<>();

		for (Map<String, String> r : pkg.table("maxprop")) {
			String n = r.getOrDefault("propname", ""), v = r.getOrDefault("propvalue", "");
			if (v.isBlank() || v.equalsIgnoreCase("None"))
				continue;
			String ln = n.toLowerCase(Locale.ROOT);
			// Doclink paths count by exact name, or as "mxe.doclink.path" followed by digits, so
			// "mxe.doclink.path01" matches.
			boolean doclink = ln.equals("mxe.doclink.doctypes.defpath")
					|| ln.equals("mxe.doclink.doctypes.toplevelpaths") || ln.matches("mxe\\.doclink\\.path\\d+");
			boolean ibmDir = ln.equals("mxe.int.globaldir");
			// A folder or directory property that IBM's dictionary does not define: it tells us where something expects files to live.
			boolean own = !ref.ibm("property", n) && ln.matches(".*(folder|dir|path|directory).*");
			if (!(doclink || ibmDir || own))
				continue;
			found.add(code(n + "=" + v));
			evidence.add("maxprop " + n + " = " + v);
		}

		// A path on a FILEDIR detail is where the endpoint reads or writes its files.
		for (Map<String, String> d : pkg.table("maxendpointdtl")) {
			// A FILEDIR detail with a non-blank value goes into evidence, in endpoint order,
			// between the properties and the scripts.
			if (d.getOrDefault("property", "").equalsIgnoreCase("FILEDIR") && !d.getOrDefault("value", "").isBlank())
				evidence.add("endpoint " + d.getOrDefault("endpointname", "") + " FILEDIR = "
						+ d.get("value"));
		}

		// FILE_IO matches Java file classes, java.nio.file, a call to open(, os.path, os.listdir
		// or shutil., so both Java-style and Python-style scripts are caught.
		Map<String, String> scripts = scriptsMatching(pkg, FILE_IO);
		scripts.forEach((k, v) -> evidence.add("script reads or writes files: " + v));

		if (found.isEmpty() && scripts.isEmpty())
			return List.of();
		// Property absence alone triggers the sentence about file-system attachments. Any value,
		// even one naming the file system, removes it.
		String storage = pkg.property("mxe.attachmentstorage");
		// The prose shows up to six properties followed by "and n more", while evidence goes
		// through cap.
		return List.of(new Action(
				"file-storage",
				Action.Bucket.REWIRE,
				"Attachments and file folders need a persistent volume",
				(found.isEmpty() ? ""
						: "File locations in system properties: "
								+ String.join(", ", found.subList(0, Math.min(6, found.size())))
								+ (found.size() > 6 ? " and " + (found.size() - 6) + " more" : "") + ". ")
						+ (storage == null ? "Attachments are stored on the file system. " : "")
						+ (scripts.isEmpty() ? ""
						: plural(scripts.size(), "script reads or writes", "scripts read or write") + " files directly: "
						+ joinCodes(scripts.keySet(), 6) + "."),
				"A path inside a pod lands on the container's own disk. Files written there disappear when "
						+ "the pod restarts and are invisible to the other pods, so attachments uploaded after "
						+ "cutover would vanish.",
				"Mount a shared persistent volume for attachments and one for the integration global "
						+ "directory, or move attachments to object storage. Copy the existing files and update "
						+ "DOCINFO.URLNAME to match. Point every folder property at the mounted path and test "
						+ "each file-handling script end to end.",
				"An attachment uploaded in 9.2 is still readable after the Manage pods restart.",
				"Platform + Maximo admin",
				"Build",
				cap(evidence),
				List.of(ATTACHMENTS, ATTACHMENTS_S3, GLOBALDIR)));
	}

	// ── 9. Hostnames and URLs built into properties ────────────────────────────

	private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+");

	/**
	 * Reports properties whose value holds a site-specific URL or whose name ends in "hostname"
	 * with a dotted value. Properties the reference lists as removed are skipped here.
	 */
	static List<Action> hostUrls(PackageView pkg, IbmReference ref) {
		List<String> props = new ArrayList<>();
		boolean maxrest = false;
		for (Map<String, String> r : pkg.table("maxprop")) {
			String n = r.getOrDefault("propname", ""), v = r.getOrDefault("propvalue", "");
			if (v.isBlank() || v.equalsIgnoreCase("None") || ref.removed("property", n))
				continue;
			// A value counts as a URL when it contains http(s):// and its host does not look like
			// an IBM, Sun or Oracle address. Values with "{", "<" or "[" are treated as templates
			// and skipped.
			boolean url = URL.matcher(v).find()
					&& !v.matches("(?i)https?://[^/]*(ibm\\.|sun\\.com|oracle\\.com)[^/]*.*") && !v.contains("{")
					&& !v.contains("<") && !v.contains("[");
			// "mxe.hostname = srv01.corp" counts as a host; "mxe.hostname = srv01" does not, since
			// it has no dot.
			boolean host = n.toLowerCase(Locale.ROOT).endsWith("hostname") && v.contains(".");
			if (!(url || host))
				continue;
			props.add(n + " = " + v);
			// Any counted value containing "/maxrest" switches on the extra legacy REST wording in
			// both the found text and the reason.
			if (v.contains("/maxrest"))
				maxrest = true;
		}
		if (props.isEmpty())
			return List.of();

		return List.of(new Action(
				"host-urls",
				Action.Bucket.REWIRE,
				"Hostnames and URLs baked into properties",
				plural(props.size(), "system property holds", "system properties hold") + " the current host or "
						+ "a URL on it" + (maxrest ? ", including the legacy " + code("/maxrest") + " context"
								: "") + ".",
				"9.2 gets new route hostnames. Anything that builds links, WSDLs or callbacks from these "
						+ "properties points at the old system. The properties still exist in 9.2, so nothing "
						+ "flags them: they just carry the wrong value." + (maxrest
								? " In MAS, /maxrest does not accept API keys and redirects to the login page."
								: ""),
				"Set each property for the 9.2 routes. mxe.int.webappurl points at the MEA bundle route and "
						+ "the MEA pod needs a restart after the change. Move anything still calling /maxrest "
						+ "to /maximo/api.",
				"No property value names the old host, and a WSDL fetched from 9.2 carries the new address.",
				"Platform + Maximo admin",
				"Build",
				cap(props),
				List.of(CHECKLIST, CONTEXT_ROOT, LEGACY_REST)));
	}

	// ── 10. Outbound calls: egress and certificates, secrets in plain text ─────

	static List<Action> outbound(PackageView pkg, IbmReference ref) {
		// Your endpoints whose URL points at an external host.
		Set<String> endpoints = new TreeSet<>();
		// Lists your own endpoints whose URL property points at an external host, and your own
		// properties whose names suggest credentials. Endpoints the reference knows as IBM's are
		// skipped, and either list fires the rule.
		List<String> evidence = new ArrayList<>();
		for (Map<String, String> d : pkg.table("maxendpointdtl")) {
			String name = d.getOrDefault("endpointname", "");
			String v = d.getOrDefault("value", "");
			// IBM-shipped endpoints are skipped.
			if (ref.ibm("endpoint", name))
				continue;
			// Only details whose property name contains URL in any case are read.
			if (!d.getOrDefault("property", "").toUpperCase(Locale.ROOT).contains("URL"))
				continue;
			Matcher m = URL.matcher(v);
			// Values with "{" or "<" are templates. A value containing "param:" is kept only when
			// it is a plain lowercase host URL with a path.
			if (!m.find() || v.contains("{") || v.contains("<") || (v.contains("param:") && !v.matches("https?://[a-z0-9.-]+/.*")))
				continue;
			String host = m.group().replaceFirst("https?://", "").split("[/:?]")[0];
			// Hosts containing localhost are skipped, and add returning false keeps only the first
			// external URL per endpoint.
			if (host.isBlank() || host.contains("localhost") || !endpoints.add(name))
				continue;
			evidence.add("endpoint " + name + " → " + host);
		}
		// Credentials in properties you added, not in the platform's own.
		Set<String> secrets = new TreeSet<>();
		// Unlike encryptionKeys, the name only has to contain apikey, api.key, token, secret or
		// password anywhere, and the value is not checked. The pattern is compiled again for each
		// row.
		for (Map<String, String> r : pkg.table("maxprop")) {
			String n = r.getOrDefault("propname", "");
			if (ref.ibm("property", n))
				continue;
			if (Pattern.compile("(?i)apikey|api\\.key|token|secret|password").matcher(n).find())
				secrets.add(n);
		}
		for (String s : secrets)
			evidence.add("your own property " + s + " holds a credential");
		if (endpoints.isEmpty() && secrets.isEmpty())
			return List.of();

		return List.of(new Action(
				"outbound",
				Action.Bucket.REWIRE,
				"Outbound calls need network egress and certificates",
				(endpoints.isEmpty() ? "" : plural(endpoints.size(), "of your endpoints calls", "of your endpoints call")
						+ " an external host: " + joinCodes(endpoints, 6) + ". ")
						+ (secrets.isEmpty() ? "" : "Credentials sit in your own system properties: "
						+ joinCodes(secrets, 4) + "."),
				"MAS pods need network egress to each external host and its certificate chain in the Manage "
						+ "truststore; certificates in the WebSphere truststore do not carry over, and calls fail "
						+ "with \"PKIX path building failed\". A plain system property is readable by every "
						+ "administrator.",
				"Allow egress from the Manage namespace to each host, import each certificate into Manage, and "
						+ "move credentials to encrypted properties. Retest each call.",
				"Every outbound call succeeds from 9.2 without a TLS error.",
				"Platform + integration lead",
				"Build",
				cap(evidence),
				List.of(CHECKLIST)));
	}

	// ── 11. Inbound callers: API keys ──────────────────────────────────────────

	static List<Action> integrationAuth(PackageView pkg, IbmReference ref) {
		// Evidence comes from the app-server security flag, a wildcard CORS origin, the
		// integration user, your own inbound services and scripts using session or basic login.
		// Any single entry fires the rule, so setting mxe.useAppServerSecurity or mxe.int.dfltuser
		// alone is enough.
		List<String> evidence = new ArrayList<>();
		// mxe.useAppServerSecurity decides whether users log in with a Maximo account or with
		// the application server's credentials.
		String asSec = pkg.property("mxe.useAppServerSecurity");
		// Any non-null value is reported and labelled by truthy as application-server or native
		// login.
		if (asSec != null)
			evidence.add("mxe.useAppServerSecurity = " + asSec
					+ (truthy(asSec) ? " (application-server login)" : " (native Maximo login)"));
		// A wildcard CORS origin accepts requests from any origin.
		String origin = pkg.property("mxe.oslc.aclalloworigin");
		// Only the exact value "*" counts; a list of origins that contains "*" does not.
		if ("*".equals(origin))
			evidence.add("mxe.oslc.aclalloworigin = * (any origin)");
		String dflt = pkg.property("mxe.int.dfltuser");
		if (dflt != null)
			evidence.add("mxe.int.dfltuser = " + dflt);
		Set<String> services = new TreeSet<>();
		// An inbound interface counts as your own when it names an object structure the reference
		// does not know as IBM's. Interfaces with a blank structure are skipped.
		for (Map<String, String> i : pkg.table("maxifacein")) {
			String os = i.getOrDefault("intobjectname", "");
			if (!os.isBlank() && !ref.ibm("intobject", os))
				services.add(i.getOrDefault("ifacename", ""));
		}
		for (String s : services)
			evidence.add("your own enterprise service " + s + " receives external data");
		// Scripts are matched case-insensitively for MAXAUTH, /maxrest/, j_security_check or
		// /api/login, and each adds its first hit.
		Map<String, String> auth = scriptsMatching(pkg,
				Pattern.compile("(?i)maxauth|/maxrest/|j_security_check|/api/login"));
		auth.forEach((k, v) -> evidence.add("script uses session or basic login: " + v));
		if (evidence.isEmpty())
			return List.of();

		// The found text always names the integration user, or says "not set", even when the rule
		// fired only on a script.
		return List.of(new Action(
				"integration-auth",
				Action.Bucket.REWIRE,
				"Integration callers need API keys",
				"Inbound integration today: " + (services.isEmpty() ? ""
						: plural(services.size(), "enterprise service", "enterprise services")
						+ " of your own (" + joinCodes(services, 4) + "); ")
						+ "integration user " + (dflt == null ? "not set" : code(dflt))
						+ ("*".equals(origin) ? "; CORS open to any origin" : "") + ".",
				"In MAS, people log in through MAS SSO and native session login is gone. Calls that send a "
						+ "Maximo user and password (MAXAUTH or basic) are redirected to the login page. "
						+ "System-to-system calls use API keys.",
				"List every external caller. Issue each an API key tied to a dedicated integration user and "
						+ "send it as the apikey header. Restrict CORS to known origins.",
				"Every external caller authenticates to 9.2 with an API key.",
				"Integration lead",
				"Build",
				cap(evidence),
				List.of(API_LOGIN, API_KEYS)));
	}

	// ── 12. Email in and out is configured in MAS core and in Manage ────────────

	static List<Action> email(PackageView pkg) {
		// Evidence comes from the SMTP host, active INBOUNDCOMM workflows, active LSNRCRON
		// listeners and the count of communication templates. Any one of them fires the rule.
		List<String> evidence = new ArrayList<>();
		String host = pkg.property("mail.smtp.host");
		// propertyPresent is checked separately from property, so a property present with an empty
		// value is reported as "(empty)" rather than ignored.
		boolean smtpKnown = pkg.propertyPresent("mail.smtp.host");
		if (smtpKnown)
			evidence.add("mail.smtp.host = " + (host == null ? "(empty)" : host));
		for (Map<String, String> w : pkg.table("wfprocess"))
			if (w.getOrDefault("objectname", "").equalsIgnoreCase("INBOUNDCOMM") && truthy(w.getOrDefault("active",
					"0")))
				evidence.add("active inbound email workflow " + w.getOrDefault("processname", ""));
		for (Map<String, String> i : pkg.table("crontaskinstance"))
			if (i.getOrDefault("crontaskname", "").equalsIgnoreCase("LSNRCRON") && truthy(i.getOrDefault("active", "0")))
				evidence.add("active email listener " + i.getOrDefault("instancename", ""));
		// Templates are counted by row, active or not, and appear as one summary line.
		int templates = pkg.table("commtemplate").size();
		if (templates > 0)
			evidence.add(plural(templates, "communication template", "communication templates"));
		if (evidence.isEmpty())
			return List.of();

		return List.of(new Action(
				"email",
				Action.Bucket.REWIRE,
				"Email in and out",
				(smtpKnown ? "SMTP host " + (host == null ? "is empty in this capture" : code(host)) + ". " : "")
						+ (templates > 0
								? plural(templates, "communication template sends", "communication templates send")
										+ " mail."
								: ""),
				"SMTP is configured in MAS core as well as in Manage, and MAS needs it before the first admin "
						+ "user is created. The mail relay needs network egress and its certificate imported. "
						+ "Email listeners run as cron tasks and must land on the cron pods.",
				"Set SMTP in MAS and in Manage for 9.2; allow egress and import the relay certificate. "
						+ "Recreate each email listener with its mailbox credentials.",
				"A communication template sends from 9.2 and an inbound email creates its record.",
				"Platform + Maximo admin",
				"Build",
				cap(evidence),
				List.of(CHECKLIST)));
	}

	// ── 13. Cron tasks: where they run, how often, and whether they should ───────

	static List<Action> cron(PackageView pkg) {
		// Needs the crontaskinstance table. Only active instances, with a missing flag taken as
		// "0", are counted, and with none active the rule stays silent even if the table has rows.
		if (!pkg.has("crontaskinstance"))
			return List.of();
		List<String> frequent = new ArrayList<>();
		List<String> scripted = new ArrayList<>();
		int active = 0;
		Map<String, String> classOf = new TreeMap<>();
		for (Map<String, String> c : pkg.table("crontaskdef"))
			classOf.put(c.getOrDefault("crontaskname", "").toUpperCase(Locale.ROOT), c.getOrDefault("classname", ""));
		for (Map<String, String> i : pkg.table("crontaskinstance")) {
			if (!truthy(i.getOrDefault("active", "0")))
				continue;
			active++;
			String task = i.getOrDefault("crontaskname", ""), inst = i.getOrDefault("instancename", "");
			String sch = i.getOrDefault("schedule", "");
			// A schedule starting "30s," is taken as every 30 seconds and reported because 30 <
			// 60. "120s," or one in minutes such as "5m," does not match. The pattern is compiled
			// for each instance.
			Matcher m = Pattern.compile("^(\\d+)s,").matcher(sch);
			if (m.find() && Integer.parseInt(m.group(1)) < 60)
				frequent.add(task + "." + inst + " every " + m.group(1) + "s");
			// An instance is scripted when its task's class in crontaskdef ends in ScriptCrontask.
			// Task names are compared uppercase.
			if (classOf.getOrDefault(task.toUpperCase(Locale.ROOT), "").endsWith("ScriptCrontask"))
				scripted.add(task + "." + inst);
		}
		if (active == 0)
			return List.of();
		// Evidence lists frequent schedules, then scripted instances, then a note when
		// mxe.crontask.donotrun is null.
		List<String> evidence = new ArrayList<>();
		frequent.forEach(evidence::add);
		scripted.forEach(s -> evidence.add("scripted cron " + s));
		// Without this property every pod may run any cron task.
		if (pkg.property("mxe.crontask.donotrun") == null)
			evidence.add("mxe.crontask.donotrun is empty: every server may run every task");

		// With 12 active, 2 frequent and 1 scripted the text reads "12 cron task instances are
		// active, 2 of them more often than once a minute, 1 scripted one."
		return List.of(new Action(
				"cron",
				Action.Bucket.REWIRE,
				"Cron tasks on multiple pods",
				plural(active, "cron task instance is", "cron task instances are") + " active"
						+ (frequent.isEmpty() ? "" : ", " + frequent.size() + " of them more often than once a minute")
						+ (scripted.isEmpty() ? "" : ", " + plural(scripted.size(), "scripted one", "scripted ones"))
						+ ".",
				"In MAS, an active cron task runs on every server bundle that can run it unless it is "
						+ "restricted. Very frequent tasks on several pods compete for the same rows.",
				"Assign cron work to the cron bundle with mxe.crontask.donotrun / dorun per bundle. Check the "
						+ "very frequent schedules are still needed.",
				"Each cron task runs on the bundle chosen for it and nowhere else.",
				"Platform + Maximo admin",
				"Build",
				cap(evidence),
				List.of(CRON_BUNDLE)));
	}

	// ── 14. Scripts that assume a WebSphere server on a known host ──────────────

	private static final Pattern SERVER_BOUND = Pattern.compile(
			"com\\.ibm\\.websphere|com\\.ibm\\.ws\\.|System\\.getProperty\\s*\\(|java\\.io\\.tmpdir|getMXServer\\s*\\(\\s*\\)\\s*\\.getName|:9080|:9443|Runtime\\.getRuntime");

	/**
	 * SERVER_BOUND matches WebSphere packages, System.getProperty, java.io.tmpdir,
	 * getMXServer().getName, ports 9080 and 9443, and Runtime.getRuntime. Matching scripts go into
	 * a mutable copy so that vendor tools can be removed before the count.
	 */
	static List<Action> serverBoundScripts(PackageView pkg) {
		Map<String, String> s = new TreeMap<>(scriptsMatching(pkg, SERVER_BOUND));
		// Vendor tools are reported on their own.
		s.keySet().removeIf(Checks::vendorTool);
		if (s.isEmpty())
			return List.of();
		return List.of(new Action(
				"server-bound-scripts",
				Action.Bucket.REWIRE,
				"Scripts that assume a WebSphere server",
				plural(s.size(), "script reads", "scripts read") + " server settings, ports or JVM properties of "
						+ "the classic server: " + joinCodes(s.keySet(), 6) + ".",
				"Manage runs on WebSphere Liberty in pods. WebSphere APIs are gone, server names are the same "
						+ "on every pod, ports and temp folders belong to the pod, and logs go to pod output "
						+ "rather than SystemOut.log.",
				"Rewrite each reference against the supported API, or remove it. Read logs in OpenShift or "
						+ "through the logging API.",
				"Each script runs in 9.2 without depending on the old server.",
				"Script developer",
				"Build",
				cap(new ArrayList<>(s.values())),
				List.of(POD_LOGS)));
	}

	// ── 15. Documented behaviour changes your artefacts touch ───────────────────

	static List<Action> behaviourChanges(JsonNode assessment) {
		// Turns each "behaviour-change" finding with at least one site into one evidence line.
		// Findings without sites are skipped, so a change that touches nothing you supplied is not
		// reported.
		List<String> evidence = new ArrayList<>();
		for (JsonNode f : findings(assessment, "behaviour-change")) {
			if (f.path("sites").size() == 0)
				continue;
			String m = f.path("message").asText();
			// The message is cut before " Trigger:" when that text appears after the first
			// character, so "X now sorts by date. Trigger: …" becomes "X now sorts by date.".
			int t = m.indexOf(" Trigger:");
			String what = (t > 0 ? m.substring(0, t) : m).trim();
			Set<String> where = new LinkedHashSet<>();
			// Up to three distinct site files, with line numbers removed, are kept in first-seen
			// order. Two sites in the same file count once toward the three.
			for (JsonNode s : f.path("sites")) {
				where.add(site(s).replaceFirst(":\\d+$", ""));
				if (where.size() == 3)
					break;
			}
			evidence.add(what + " — used in " + String.join(", ", where));
		}
		if (evidence.isEmpty())
			return List.of();
		return List.of(new Action(
				"behaviour-changes",
				Action.Bucket.RETEST,
				"IBM behaviour changes your screens and scripts touch",
				plural(evidence.size(), "documented behaviour change lands", "documented behaviour changes land")
						+ " on screens or scripts you supplied.",
				"IBM changed how these work between your release and the target. Nothing fails at upgrade; "
						+ "users see a different result.",
				"Add a test case for each to SIT and walk it with the business owner.",
				"Each change has a passed test case and a signed-off business outcome.",
				"Test lead",
				"SIT / UAT",
				evidence,
				List.of()));
	}

	// ── 16. BIRT reports and their designer ────────────────────────────────────

	/** Inventory_ABC/EOQ/ROP "update" reports, whose Update action was removed. */
	static List<Action> inventoryUpdateReports(PackageView pkg) {
		// The lowercased file name must match the whole pattern, so
		// "Inventory_ABC_update.rptdesign" counts and "inv_abc_update.rptdesign" does not.
		List<String> r = pkg.reports().stream()
				.filter(n -> n.toLowerCase(Locale.ROOT).matches("inventory_(abc|eoq|rop).*update.*"))
				.toList();
		if (r.isEmpty())
			return List.of();
		return List.of(new Action(
				"inventory-update-reports",
				Action.Bucket.RETEST,
				"Inventory analysis reports no longer update the database",
				plural(r.size(), "ABC, EOQ or ROP “update” report is", "ABC, EOQ and ROP “update” reports are")
						+ " installed.",
				"IBM removed the Update action from these reports in Manage 8.3 as a security fix. Planners "
						+ "who set ABC type, EOQ or reorder point through them lose that path.",
				"Ask planners whether they use them. Agree a replacement (manual update, an import, or IBM's "
						+ "inventory optimisation offering).",
				"Planners have a tested way to update ABC, EOQ and reorder point in 9.2.",
				"Inventory owner",
				"Design phase",
				r,
				List.of(INVENTORY_REPORTS)));
	}

	/**
	 * BIRT report designs installed, and which of them are your own rather than IBM's or ad-hoc.
	 */
	static List<Action> reports(PackageView pkg, IbmReference ref) {
		// Fires whenever any report is installed, even when none is your own. Own reports are
		// those the reference does not list as IBM files (compared uppercase) that are neither
		// ad-hoc nor libraries.
		if (pkg.reports().isEmpty())
			return List.of();
		Set<String> ibm = ref.reportFiles();
		List<String> own = pkg.reports().stream()
				.filter(n -> !ibm.contains(n.toUpperCase(Locale.ROOT))
						&& !adHoc(n)
						// Report libraries are not standalone reports.
						&& !n.toLowerCase(Locale.ROOT).contains(".rptlibrary"))
				.toList();
		// With 40 installed and 3 own the text reads "40 report designs are installed; 3 are your
		// own." Evidence lists the own reports only.
		return List.of(new Action(
				"birt-reports",
				Action.Bucket.RETEST,
				"BIRT reports move to a newer BIRT",
				plural(pkg.reports().size(), "report design is", "report designs are") + " installed; "
						+ plural(own.size(), "is", "are") + " your own.",
				"7.6.1 runs BIRT 4.3.1; Manage 9.2 runs BIRT 4.21. Reports move with the database, but "
						+ "designer versions must match and some report features behave differently.",
				"Run every custom report in 9.2 and compare its output with the source system. Use the BIRT "
						+ "Designer version that matches 9.2.",
				"Each custom report runs in 9.2 and its output matches the source.",
				"Report developer",
				"SIT",
				cap(own),
				List.of(BIRT)));
	}

	// ── 17. Applications of yours that are not part of any IBM release ─────────

	static List<Action> customApplications(PackageView pkg, IbmReference ref) {
		// Collects applications the reference has never seen in any IBM release. OS-type
		// applications, those whose main table starts with ANYWHERE and names starting MAXANYWH
		// are skipped first.
		Set<String> apps = new TreeSet<>();
		for (Map<String, String> a : pkg.table("maxapps")) {
			String app = a.getOrDefault("app", "").toUpperCase(Locale.ROOT), main = a.getOrDefault("maintbname", "")
					.toUpperCase(Locale.ROOT);
			if (a.getOrDefault("apptype", "").equalsIgnoreCase("OS") || main.startsWith("ANYWHERE"))
				continue;
			if (app.startsWith("MAXANYWH"))
				continue;
			// An application in no harvested release is one IBM never shipped: it is yours.
			if (!app.isBlank() && !ref.ibm("application", app))
				apps.add(app);
		}
		if (apps.isEmpty())
			return List.of();
		return List.of(new Action(
				"custom-applications",
				Action.Bucket.RETEST,
				"Your own applications",
				plural(apps.size(), "application is", "applications are")
						+ " not shipped in any harvested IBM release: " + joinCodes(apps, 10) + ".",
				"Your applications carry across, but every classic screen moves to the new Carbon look in 9.x "
						+ "and their custom beans and scripts run on the new platform.",
				"Walk each application with a user in 9.2 and test its main journeys.",
				"Each application's main journeys pass UAT.",
				"Test lead",
				"UAT",
				cap(new ArrayList<>(apps)),
				List.of(SKIN)));
	}

	// ── 18. Raw SQL from scripts: dialect and DB2 assumptions ──────────────────

	static List<Action> rawSql(PackageView pkg) {
		// A script counts when a non-comment line calls .execute( or executeUpdate( and its source
		// contains DBShortcut anywhere, comments included. Vendor tools are skipped.
		Map<String, String> s = new TreeMap<>();
		for (Script sc : pkg.scripts().values()) {
			if (vendorTool(sc.name()))
				continue;
			// The pattern is compiled for each script. Only the first execute line becomes the
			// evidence site.
			List<String> h = hits(sc, Pattern.compile("\\.execute\\s*\\(|executeUpdate\\s*\\("));
			if (!h.isEmpty() && sc.source().contains("DBShortcut"))
				s.put(sc.name(), h.get(0));
		}
		if (s.isEmpty())
			return List.of();
		return List.of(new Action(
				"raw-sql",
				Action.Bucket.CLEAN_UP,
				"Scripts that run SQL directly",
				plural(s.size(), "script runs", "scripts run") + " SQL through DBShortcut: "
						+ joinCodes(s.keySet(), 8) + ".",
				"Direct SQL bypasses Maximo's business rules and ties the script to one database dialect and "
						+ "schema name.",
				"Delete the ones that are one-off tools. Rewrite the rest with MboSets, or confirm the SQL "
						+ "runs on the 9.2 database.",
				"No script runs SQL that has not been tested on the 9.2 database.",
				"Script developer",
				"Build",
				cap(new ArrayList<>(s.values())),
				List.of()));
	}

	// ── 19. Hardcoded individual users in code ─────────────────────────────────

	private static final Pattern HARDCODED_USER = Pattern
			.compile("(?i)getString\\s*\\(\\s*[\"'](userid|personid|loginid)[\"']\\s*\\)\\s*(==|\\.equals\\s*\\()\\s*[\"'][A-Za-z0-9_.@-]+[\"']");

	/**
	 * HARDCODED_USER matches getString("userid"), "personid" or "loginid" compared with == or
	 * .equals( to a quoted literal, such as mbo.getString("personid") == "X123". A comparison
	 * through a variable does not match.
	 */
	static List<Action> hardcodedUsers(PackageView pkg) {
		Map<String, String> s = scriptsMatching(pkg, HARDCODED_USER);
		if (s.isEmpty())
			return List.of();
		return List.of(new Action(
				"hardcoded-users",
				Action.Bucket.CLEAN_UP,
				"Scripts that name individual users",
				plural(s.size(), "script compares", "scripts compare") + " a user or person ID with a fixed "
						+ "value: " + joinCodes(s.keySet(), 6) + ".",
				"User IDs may change when MAS takes over identity, and a script keyed on a person breaks "
						+ "when they leave.",
				"Delete one-off scripts; drive the rest from a security group or a domain.",
				"No script names an individual user.",
				"Script developer",
				"Build",
				cap(new ArrayList<>(s.values())),
				List.of()));
	}

	// ── 20. Third-party developer tooling, installed as scripts ────────────────

	/** True if the script belongs to a third-party deploy utility, judged by its name prefix. */
	static boolean vendorTool(String script) {
		// Names are uppercased before the prefix test, so a mixed-case script name with either
		// prefix still counts. removedMethods, serverBoundScripts and rawSql use this to leave
		// these scripts to vendorTools.
		String s = script.toUpperCase(Locale.ROOT);
		return s.startsWith("NAVIAM.AUTOSCRIPT") || s.startsWith("SHARPTREE.AUTOSCRIPT");
	}

	static List<Action> vendorTools(PackageView pkg) {
		Set<String> s = new TreeSet<>();
		for (Script sc : pkg.scripts().values())
			if (vendorTool(sc.name()))
				s.add(sc.name());
		if (s.isEmpty())
			return List.of();
		// Keeps the highest version literal across all tool scripts. Starting from "" works
		// because compareVersions ranks any version above the empty string.
		String version = "";
		for (String n : s) {
			// Only literals with at least one dot count, such as version: '1.4.2'. The
			// digits-and-dots shape means compareVersions never gets a non-numeric part from here.
			Matcher m = Pattern.compile("version\\s*:\\s*['\"]([0-9]+(\\.[0-9]+)+)['\"]").matcher(pkg.script(n).source());
			while (m.find())
				if (compareVersions(m.group(1), version) > 0)
					version = m.group(1);
		}
		return List.of(new Action(
				"vendor-tools",
				Action.Bucket.CLEAN_UP,
				"Developer tools installed as scripts",
				plural(s.size(), "script belongs", "scripts belong") + " to a third-party deploy utility"
						+ (version.isEmpty() ? "" : " (version " + version + ")") + ".",
				"These tools call Maximo internals directly and are versioned by their vendor. Migrating them "
						+ "carries old internals into 9.2.",
				"Leave them out of the migration and install the vendor's current MAS-compatible release on 9.2.",
				"The current release of the tool is installed on 9.2; the old scripts are not migrated.",
				"Maximo admin",
				"Build",
				cap(new ArrayList<>(s)),
				List.of()));
	}

	/** Compare dotted version strings numerically rather than lexically: 8.0.10.9 vs 8.0.9.9. */
	static int compareVersions(String a, String b) {
		if (b.isEmpty())
			return 1;
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q)
				return Integer.compare(p, q);
		}
		return 0;
	}

	// ── 21. IBM endpoints you have configured but do not call ──────────────────

	/**
	 * IBM-shipped endpoints that still carry placeholder values.
	 */
	static List<Action> sampleEndpoints(PackageView pkg, IbmReference ref) {
		// Groups detail values by endpoint, then keeps IBM-known endpoints in maxendpoint whose
		// details hold a placeholder: "{", "<", ":port" or "param:". An IBM endpoint with no
		// detail rows has no placeholder.
		Map<String, List<String>> dtl = new TreeMap<>();
		for (Map<String, String> d : pkg.table("maxendpointdtl"))
			dtl.computeIfAbsent(d.getOrDefault("endpointname", ""), k -> new ArrayList<>())
					.add(d.getOrDefault("value", ""));
		Set<String> samples = new TreeSet<>();
		for (Map<String, String> e : pkg.table("maxendpoint")) {
			String n = e.getOrDefault("endpointname", "");
			if (!ref.ibm("endpoint", n))
				continue;
			boolean placeholder = dtl.getOrDefault(n, List.of()).stream()
					.anyMatch(v -> v.contains("{") || v.contains("<") || v.contains(":port") || v.contains("param:"));
			if (placeholder)
				samples.add(n);
		}
		// Reported only when at least three endpoints carry placeholders.
		if (samples.size() < 3)
			return List.of();
		// Reached only with three or more such endpoints, so two give no action.
		return List.of(new Action(
				"sample-endpoints",
				Action.Bucket.CLEAN_UP,
				"IBM sample endpoints you don't use",
				plural(samples.size(), "IBM-shipped endpoint still carries", "IBM-shipped endpoints still carry")
						+ " placeholder values.",
				"They ship with Maximo and carry no configuration of yours. Configuring them for 9.2 is wasted effort.",
				"Leave them unconfigured. Import certificates only for the endpoints you actually call.",
				"Only endpoints you use are configured in 9.2.",
				"Integration lead",
				"Build",
				cap(new ArrayList<>(samples)),
				List.of()));
	}

	// ── 22. Inactive launch points: carried across, still unread ───────────────

	/** Launch points switched off in the capture. */
	static List<Action> inactiveLaunchPoints(PackageView pkg) {
		// A launch point with no active column is taken as active through the "1" default. Only a
		// present value that truthy rejects lists it.
		List<String> off = new ArrayList<>();
		for (Map<String, String> lp : pkg.launchPoints())
			if (!truthy(lp.getOrDefault("active", "1")))
				off.add(lp.getOrDefault("launchpointname", ""));
		if (off.isEmpty())
			return List.of();
		return List.of(new Action(
				"inactive-launch-points",
				Action.Bucket.CLEAN_UP,
				"Inactive launch points",
				plural(off.size(), "launch point is", "launch points are") + " switched off.",
				"Inactive launch points migrate, show up in every review and hide which scripts actually run.",
				"Delete the ones nobody needs before the migration.",
				"Only launch points in use remain.",
				"Maximo admin",
				"Before migration",
				cap(off),
				List.of()));
	}

	// ── 23. System properties the platform no longer defines ───────────────────

	/** Properties set in the capture that the 9.2 dictionary no longer defines. */
	static List<Action> removedProperties(JsonNode assessment) {
		// Each "property-removed" finding becomes "name = value" with a lowercased name. The value
		// is the text between "to `" and the next backtick in the message: a message ending "set
		// to `abc`" gives " = abc". Without that phrase only the name is listed.
		List<String> props = new ArrayList<>();
		for (JsonNode f : findings(assessment, "property-removed")) {
			String m = f.path("message").asText();
			Matcher v = Pattern.compile("to `([^`]*)`").matcher(m);
			props.add(f.path("object").asText().toLowerCase(Locale.ROOT)
					+ (v.find() ? " = " + v.group(1) : ""));
		}
		if (props.isEmpty())
			return List.of();
		return List.of(new Action(
				"removed-properties",
				Action.Bucket.CLEAN_UP,
				"Properties 9.2 no longer has",
				plural(props.size(), "property you set is", "properties you set are")
						+ " not defined in 9.2 — mostly old UI, applet and server settings.",
				"The values are ignored on the target. Classic skins are gone in MAS; the Carbon look is "
						+ "the only option.",
				"Nothing to migrate. Tell users the look changes.",
				"Users have seen the 9.2 look before UAT.",
				"Maximo admin",
				"Before UAT",
				cap(props),
				List.of(SKIN)));
	}

	// ── 24. User-created ad-hoc reports ─────────────────────────────────────────

	/** True if the report file is one users created as an ad-hoc (query-based) report. */
	static boolean adHoc(String report) {
		// Ad-hoc report files end in a long numeric timestamp.
		return report.matches("(?i)[A-Z0-9]+_[A-Z0-9._]*?\\d{9,}\\.rptdesign");
	}

	/**
	 * adHoc needs letters or digits, an underscore, then at least nine digits before ".rptdesign",
	 * in any case: "WO_123456789.rptdesign" counts, while "WO_LIST.rptdesign" and
	 * "WO_12345.rptdesign" do not.
	 */
	static List<Action> adHocReports(PackageView pkg) {
		List<String> r = pkg.reports().stream().filter(Checks::adHoc).toList();
		if (r.isEmpty())
			return List.of();
		return List.of(new Action(
				"ad-hoc-reports",
				Action.Bucket.CLEAN_UP,
				"User-created ad-hoc reports",
				plural(r.size(), "report is", "reports are") + " ad-hoc (query-based) reports users created.",
				"Many are one-offs. Migrating and retesting them all is effort nobody asked for.",
				"Ask owners which they still use; keep those and drop the rest before migration.",
				"Only ad-hoc reports with a named owner remain.",
				"Report owner",
				"Before migration",
				cap(r),
				List.of()));
	}

	// ── 25. Columns you widened ────────────────────────────────────────────────

	static List<Action> widenedFields(JsonNode assessment, Set<String> views) {
		// Groups "length-changed" findings where your length exceeds IBM's into families keyed
		// "attribute|ibm|yours", each with the sorted set of objects carrying it. Findings on
		// views are skipped.
		Map<String, int[]> fam = new TreeMap<>();
		Map<String, Set<String>> objs = new TreeMap<>();
		for (JsonNode f : findings(assessment, "length-changed")) {
			String o = f.path("object").asText();
			// Your views re-expose IBM's columns; they are reported as the columns, not again.
			if (views.contains(o))
				continue;
			// The message must contain "length A → B", with A read as yours and B as IBM's.
			// Findings without it, or where A ≤ B, are ignored.
			Matcher m = Pattern.compile("length (\\d+) → (\\d+)").matcher(f.path("message").asText());
			if (!m.find())
				continue;
			int yours = Integer.parseInt(m.group(1)), ibm = Integer.parseInt(m.group(2));
			if (yours <= ibm)
				continue;
			String a = f.path("attribute").asText();
			// The same attribute at two different widths forms two families, so DESCRIPTION
			// widened to 200 in one place and to 250 in another is listed twice.
			fam.putIfAbsent(a + "|" + ibm + "|" + yours, new int[] { ibm, yours });
			objs.computeIfAbsent(a + "|" + ibm + "|" + yours, k -> new TreeSet<>()).add(o);
		}
		if (fam.isEmpty())
			return List.of();
		// Most widely repeated families lead.
		List<String> keys = new ArrayList<>(fam.keySet());
		// Families on more objects come first, and ties fall back to key order. For example, a
		// family on 5 objects leads one on 2.
		keys.sort((x, y) -> objs.get(y).size() != objs.get(x).size() ? objs.get(y).size() - objs.get(x).size() : x.compareTo(y));
		List<String> evidence = new ArrayList<>();
		for (String k : keys) {
			int[] v = fam.get(k);
			evidence.add(k.split("\\|")[0] + ": IBM " + v[0] + " → yours " + v[1] + " (" + plural(objs.get(k).size(), "object", "objects") + ")");
		}
		// total adds the object counts of all families, so it counts columns, while fam.size()
		// counts families.
		int total = objs.values().stream().mapToInt(Set::size).sum();
		List<String> top = new ArrayList<>();
		// The prose names the attributes of the top six families. The same attribute can appear
		// twice if it has two widths.
		for (String k : keys.subList(0, Math.min(6, keys.size())))
			top.add(k.split("\\|")[0]);
		return List.of(new Action(
				"widened-fields",
				Action.Bucket.CHECK,
				"Key fields you widened",
				"Your team widened " + plural(fam.size(), "IBM field", "IBM fields")
						+ " across " + plural(total, "column", "columns") + "; the biggest families are "
						+ joinCodes(top, 6) + ".",
				"The upgrade keeps your lengths on existing columns. The risk is columns IBM adds in 8.x "
						+ "and 9.x that hold the same values but arrive at IBM's default length: a value "
						+ "written into a shorter new column fails or truncates.",
				"After the first test upgrade, list every attribute that is \"same as\" one of these fields "
						+ "and compare lengths. Widen any new column that came in short, and check the "
						+ "receiving side of each integration that carries them.",
				"Every attribute sharing a widened field's domain has the widened length.",
				"DBA",
				"After the first test upgrade",
				cap(evidence),
				List.of()));
	}

	// ── 26. Your own objects and fields adding to an IBM table ──────────────────

	/**
	 * IBM objects that exist only because an add-on is installed. A harvested dictionary carries nothing for them, so they would otherwise be reported as yours.
	 */
	private static final Pattern IBM_ADD_ON_OBJECT = Pattern
			.compile("^(ANYWHERE|L_ANYWHERE|AW[A-Z]|MAXAP|PLUS[A-Z])");

	/**
	 * Reports objects and fields the reference does not know as IBM's. Objects matching
	 * IBM_ADD_ON_OBJECT and fields on views are counted apart and only change the wording. The
	 * rule fires only when real custom objects or fields remain.
	 */
	static List<Action> ownFields(JsonNode assessment, Set<String> views, IbmReference ref) {
		Set<String> objects = new TreeSet<>(), fields = new TreeSet<>();
		int echoes = 0, addOn = 0;
		for (JsonNode f : findings(assessment, "local-extension-object")) {
			String o = f.path("object").asText();
			// IBM objects are dropped first. Of the rest, names starting ANYWHERE, L_ANYWHERE, AW
			// plus a letter, MAXAP or PLUS plus a letter are counted as add-on objects, not as
			// yours.
			if (ref.ibmObject(o))
				continue;
			// An add-on object that no harvest carries is IBM's, not yours. Counted apart.
			if (IBM_ADD_ON_OBJECT.matcher(o).find()) {
				addOn++;
				continue;
			}
			objects.add(o);
		}
		// Fields come from both "local-extension" and "product-scope" findings. A blank attribute
		// or an IBM field is skipped, and a field on a view only adds to echoes.
		for (String kind : List.of("local-extension", "product-scope"))
			for (JsonNode f : findings(assessment, kind)) {
				String o = f.path("object").asText(), a = f.path("attribute").asText();
				if (a.isBlank() || ref.ibmField(o, a))
					continue;
				if (views.contains(o)) {
					echoes++;
					continue;
				}
				fields.add(o + "." + a);
			}
		if (objects.isEmpty() && fields.isEmpty())
			return List.of();
		// Evidence lists only the custom objects. Custom fields appear only as a count in the
		// found text.
		List<String> evidence = new ArrayList<>();
		objects.forEach(o -> evidence.add("object " + o));
		return List.of(new Action(
				"own-fields",
				Action.Bucket.CHECK,
				"Your own objects and fields carry across",
				plural(objects.size(), "custom object", "custom objects") + " and "
						+ plural(fields.size(), "custom field", "custom fields") + " on IBM tables."
						+ (echoes == 0 ? "" : " Views repeat your fields automatically (" + echoes
						+ " view columns); that is expected, not a separate issue.")
						+ (addOn == 0 ? "" : " " + plural(addOn, "further object is", "further objects are")
						+ " IBM add-on objects (Anywhere, AppPoints, industry solutions) that no harvested "
						+ "dictionary carries; they follow the add-on decision."),
				"These are yours and the upgrade keeps them.",
				"After the test upgrade, confirm they exist and the scripts that use them run.",
				"Every custom object and field exists in 9.2 and its scripts run.",
				"DBA + script developer",
				"After the first test upgrade",
				cap(evidence),
				List.of()));
	}

	// ── 27. Domain values 9.2 no longer carries ────────────────────────────────

	static List<Action> domainValues(JsonNode assessment) {
		// The regex matches the whole text, so only an empty attribute or "null" in any case is
		// skipped. A value such as "NULLIFIED" still counts.
		List<String> evidence = new ArrayList<>();
		for (JsonNode f : findings(assessment, "domain-value-missing"))
			// Skip findings whose value is blank or the literal "null".
			if (!f.path("attribute").asText().matches("(?i)|null"))
				evidence.add(f.path("object").asText() + " value " + f.path("attribute").asText());
		if (evidence.isEmpty())
			return List.of();
		return List.of(new Action(
				"domain-values",
				Action.Bucket.CHECK,
				"Domain values the 9.2 domain does not carry",
				plural(evidence.size(), "value you use is", "values you use are")
						+ " missing from the 9.2 domain.",
				"A record holding a value its domain no longer lists fails validation on its next save.",
				"Re-add your own values after the upgrade; map IBM values IBM replaced "
						+ "(for example user types to licence types).",
				"Every value in use is valid in its 9.2 domain.",
				"Maximo admin",
				"After the first test upgrade",
				evidence,
				List.of()));
	}

	// ── constants for the report ──────────────────────────────────────────────

	/** The standard pre-upgrade steps that do not depend on anything in the capture. */
	public static List<String[]> standardSteps() {
		// Each entry is a two-element array of step and reason, in the order the report is meant
		// to show them. None of them reads the capture.
		return List.of(new String[] {
				"Run Integrity Checker on a copy of production and clear every error",
				"The Manage upgrade stops on dictionary inconsistencies. In MAS, run it through the Manage Tools API, not the GUI tool." },
				new String[] { "Take the capture from production", "A capture from a development system may differ from production." },
				new String[] { "Do a full test upgrade on a production copy before design sign-off",
						"It surfaces what no static check can: data volumes, long-running scripts, UPDATEDB failures." },
				new String[] { "Confirm the database version the 9.2 workspace supports",
						"MAS supports a narrower database range than 7.6." },
				new String[] { "Clean duplicate or missing primary emails in MAXUSER, PERSON and EMAIL",
						"Duplicate emails are a common cause of MAS user-sync failures." },
				new String[] { "Disable custom database triggers and commit pending database configuration",
						"IBM upgrade checklist step." },
				new String[] { "Map every user to an AppPoints licence type",
						"MAS licenses by AppPoints per user type." },
				new String[] { "If you use JMS queues, move them to the Liberty JMS bundle or Kafka with a persistent store",
						"WebSphere SIBus is gone; the default Liberty store is lost on pod restart." },
				new String[] { "Train users on the new UI and start centres",
						"9.x changes the look of every classic screen." });
	}

	/** Sources cited for the standard steps. */
	public static List<Action.Source> standardSources() {
		// The sources behind the standard steps, including JMS and INTEGRITY, which no rule cites.
		return List.of(CHECKLIST, INTEGRITY, JMS, USER_SYNC);
	}
}
