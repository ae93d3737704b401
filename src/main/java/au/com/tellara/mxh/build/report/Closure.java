package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The post-upgrade closure record of a baseline assessment.
 *
 * <p>Every finding of the baseline assessment is resolved against what was read from the
 * upgraded system into one of three states:
 *
 * <ul>
 * <li><b>closed</b> — looked for again, in the same evidence, and not there;
 * <li><b>not closed</b> — looked for again and still there;
 * <li><b>could not be checked</b> — neither established, and each line under it says why.
 * </ul>
 *
 * <p>A surface that was not supplied to the run never makes a finding {@code closed}.
 *
 * @param baselineRunId the run the baseline assessment was produced by
 * @param runId this closure run's id
 * @param customer the customer key
 * @param from the version the system was taken from
 * @param to the version it was upgraded to
 * @param read what was read from the upgraded system
 */
public record Closure(
		String baselineRunId,
		String runId,
		String customer,
		String from,
		String to,
		String read,
		List<Closure.Item> closed,
		List<Closure.Item> notClosed,
		List<Closure.Item> notChecked) {

	/**
	 * These three strings are each Item's state value and also the names of the three arrays in
	 * toJson, so renaming one changes the JSON record.
	 */
	public static final String CLOSED = "closed";
	public static final String NOT_CLOSED = "notClosed";
	public static final String NOT_CHECKED = "notChecked";
	/**
	 * The two screen-path kinds are prefixes of finding keys. screen() swaps one for the other to
	 * build the sibling key it also looks up.
	 */
	private static final String PATH_OWN = "screen-path-field-missing";
	private static final String PATH_SHIPPED = "screen-path-field-missing-shipped-graph";

	/**
	 * One baseline finding, resolved against the upgraded system.
	 *
	 * @param key the finding's key in the baseline assessment
	 * @param state {@code closed}, {@code notClosed} or {@code notChecked}
	 * @param grade the baseline finding's grade
	 * @param observed what was looked at and what it said, one line per clause
	 */
	public record Item(
			String key,
			String state,
			String grade,
			String kind,
			String object,
			String attribute,
			String message,
			String confidence,
			String closureTest,
			List<String> observed) {
		/**
		 * List.copyOf freezes the lines and throws NullPointerException on a null list or a null
		 * line, so observed must be non-null with no null entries.
		 */
		public Item {
			observed = List.copyOf(observed);
		}
	}

	/**
	 * Each list is frozen the same way. A null list or null item fails construction.
	 */
	public Closure {
		closed = List.copyOf(closed);
		notClosed = List.copyOf(notClosed);
		notChecked = List.copyOf(notChecked);
	}

	/** What was read from the upgraded system. */
	public interface Estate {
		boolean dictionarySupplied();

		boolean dictionaryWhole();

		String dictionaryScale();

		String description();

		boolean declaresObject(String object);

		Attr attribute(String object, String attribute);

		boolean relationshipsSupplied();

		boolean declaresRelationship(String parent, String name);

		boolean codeSupplied();

		boolean screensSupplied();

		Set<String> coveredFiles();

		boolean namesType(String type);

		boolean namesAttribute(String object, String attribute);

		boolean namesObject(String object);

		boolean namesRelationship(String name);

		boolean namesConfig(String name);

		Set<String> screenProblems();

		Set<String> screenPathsNotFollowed();

		/**
		 * One column of the data dictionary.
		 *
		 * @param type the declared attribute type
		 * @param length the declared length
		 * @param scale the declared scale, {@code 0} where there is none
		 * @param required whether the attribute is required
		 * @param persistent whether the attribute is persistent
		 */
		record Attr(String type, int length, int scale, boolean required, boolean persistent) {
			@Override
			public String toString() {
				// For example, Attr("ALN", 20, 0, true, true) prints "ALN(20), required", and
				// Attr("DECIMAL", 10, 2, false, false) prints "DECIMAL(10,2), non-persistent". A
				// scale of 0 or below is left out.
				return type + "(" + length + (scale > 0 ? "," + scale : "") + ")"
						+ (required ? ", required" : "") + (persistent ? "" : ", non-persistent");
			}
		}
	}

	/**
	 * Resolve a baseline assessment against the upgraded system.
	 *
	 * @param baseline the assessment from before the move
	 * @param estate what was read after it
	 * @param runId this closure run's id
	 * @param customer the customer key; required when the baseline names a customer
	 * @throws HarnessException when the baseline names a customer and none is supplied, or the
	 *     two do not name the same system
	 */
	public static Closure of(Path baseline, Estate estate, String runId, String customer) {
		JsonNode before = Rerun.readAssessment(baseline);

		String baselineCustomer = before.path("customer").asText("");
		// A customer is demanded only when the baseline names one. A baseline with no customer
		// accepts a null or blank one.
		if (!baselineCustomer.isBlank() && (customer == null || customer.isBlank())) {
			throw new HarnessException("the baseline assessment is customer \"" + baselineCustomer
					+ "\". Pass --customer to confirm this upgraded system is the same one: a closure record"
					+ " that cannot say whose system it is about is one nobody can file.");
		}
		Rerun.requireSameEstate(baselineCustomer, customer);

		List<Item> closed = new ArrayList<>();
		List<Item> notClosed = new ArrayList<>();
		List<Item> notChecked = new ArrayList<>();
		// A baseline with no findings array iterates nothing and yields an empty record with a
		// total of 0.
		for (JsonNode f : before.path("findings")) {
			Item i = classify(f, estate);
			switch (i.state()) {
				case CLOSED -> closed.add(i);
				case NOT_CLOSED -> notClosed.add(i);
				// Every state other than closed and notClosed is filed as notChecked.
				default -> notChecked.add(i);
			}
		}
		// The baseline's customer wins when it has one; otherwise the value passed in is kept,
		// which may be null.
		return new Closure(
				Rerun.baselineRunId(baseline),
				runId,
				baselineCustomer.isBlank() ? customer : baselineCustomer,
				before.path("from").asText(""),
				before.path("to").asText(""),
				estate.description(),
				closed,
				notClosed,
				notChecked);
	}

	/** What one clause of a finding's closure condition came to. */
	private enum Verdict {
		MET,
		UNMET,
		UNCHECKED
	}

	/** A clause's verdict, with the line that will be printed under the finding. */
	private record Clause(Verdict verdict, String note) {}

	private static Clause met(String note) {
		return new Clause(Verdict.MET, note);
	}

	private static Clause unmet(String note) {
		return new Clause(Verdict.UNMET, note);
	}

	private static Clause unchecked(String note) {
		return new Clause(Verdict.UNCHECKED, note);
	}

	private static Item classify(JsonNode f, Estate e) {
		// obj and attr default to "", so the clause helpers can call isBlank and concatenate
		// without null checks.
		String kind = f.path("kind").asText();
		String obj = f.path("object").asText("");
		String attr = f.path("attribute").asText("");

		// A finding kind this build has no closure check for cannot be checked.
		if (!Remediation.knows(kind)) {
			return item(
					f,
					NOT_CHECKED,
					List.of("this build has no closure check for finding kind '" + kind
							+ "' — it was produced by a different version of mxh"));
		}

		// Each clause is answered from a surface that was handed in; a surface that was not is
		// answered "not checked", never closed.
		Remediation r = Remediation.forKind(kind);
		List<Clause> clauses = new ArrayList<>();
		// Setting either switches state() from "every clause met" to "any clause met".
		boolean either = false;
		switch (r.check()) {
			case TYPE_UNREFERENCED -> clauses.add(code(f, e, "names " + obj, () -> e.namesType(obj)));
			case TYPE_REFERENCE_OR_OPEN_QUESTION -> {
				Clause c = code(f, e, "names " + obj, () -> e.namesType(obj));
				// A type still named in code is downgraded from UNMET to UNCHECKED, because a name
				// alone does not show the removed member is called. MET and UNCHECKED pass through
				// unchanged.
				clauses.add(c.verdict() == Verdict.UNMET
						? unchecked(c.note() + ", and a scan cannot see whether the removed member is the one being called")
						: c);
			}
			case ATTRIBUTE_GONE_AND_UNUSED -> {
				clauses.add(attributeAbsent(e, obj, attr));
				clauses.add(code(f, e, "reads or writes " + obj + "." + attr, () -> e.namesAttribute(obj, attr)));
			}
			case OBJECT_GONE_AND_UNUSED -> {
				clauses.add(objectAbsent(e, obj));
				clauses.add(code(f, e, "names " + obj, () -> e.namesObject(obj)));
			}
			case RELATIONSHIP_GONE_AND_UNUSED -> {
				// Keyed on (object, attribute): attribute carries the relationship name.
				clauses.add(relationshipAbsent(e, obj, attr));
				clauses.add(code(f, e, "traverses " + attr, () -> e.namesRelationship(attr)));
			}
			case ATTRIBUTE_PRESENT_OR_UNUSED -> {
				// Either the column is still declared, or nothing still uses it.
				either = true;
				clauses.add(attributePresent(e, obj, attr));
				Clause unused = code(f, e, "reads or writes " + obj + "." + attr, () -> e.namesAttribute(obj, attr));
				// Only a MET "unused" verdict is overridden, and only for a named attribute. A
				// blank attr would make a screen key with an empty last field.
				if (unused.verdict() == Verdict.MET && !attr.isBlank()) {
					// A column is not unused while a supplied screen still binds it.
					if (e.screenProblems().contains("screen-field-local-extension|" + obj + "|" + attr)) {
						unused = unmet("a supplied screen still binds "
								+ obj + "." + attr);
					} else if (e.screenPathsNotFollowed().contains(attr.toUpperCase())) {
						// A screen reaches the column through a relationship path this run could
						// not follow, so whether it is still used is not established.
						unused = unchecked("a supplied screen binds " + attr
								+ " through a relationship path this run could not follow, so whether a screen"
								+ " still uses the column was not established");
					}
				}
				// Both clauses are recorded. Under either, a still-declared column closes the
				// finding even if code or screens still use it.
				clauses.add(unused);
			}
			case OBJECT_PRESENT_OR_UNUSED -> {
				either = true;
				clauses.add(objectPresent(e, obj));
				clauses.add(code(f, e, "names " + obj, () -> e.namesObject(obj)));
			}
			case ATTRIBUTE_PRESENT_OR_OPEN_QUESTION -> {
				Clause c = attributePresent(e, obj, attr);
				clauses.add(c.verdict() == Verdict.UNMET
						? unchecked(c.note() + ", and whether the launch point was re-pointed at one that does is not in any"
								+ " surface a closure run reads")
						: c);
			}
			case CONFIG_UNREFERENCED_OR_OPEN_QUESTION -> {
				// Whether the row was re-created on the target is not in any surface a closure run reads.
				Clause c = code(f, e, "names " + obj, () -> e.namesConfig(obj));
				clauses.add(c.verdict() == Verdict.UNMET
						? unchecked(c.note()
								+ ", and whether the row was re-created on the target system is not in any surface an export carries")
						: c);
			}
			case SCREEN_CLEAN -> clauses.add(screen(f, e));
			case ATTRIBUTE_PRESENT_THEN_ON_THE_SYSTEM -> {
				// The rest of the test is an action on the running system, which is not checked here.
				Clause c = attributePresent(e, obj, attr);
				clauses.add(c);
				// The running-system clause is added only when the column is declared. An
				// undeclared column in a whole dictionary therefore comes out notClosed, not
				// notChecked.
				if (c.verdict() == Verdict.MET) {
					clauses.add(unchecked("the screen rendering with the field populated is an action on the running system,"
							+ " which mxh reading an export does not perform"));
				}
			}
			case ON_THE_SYSTEM -> clauses.add(unchecked("the closure test is an action on the running system,"
					+ " which mxh reading an export does not perform"));
		}

		// The observed lines keep clause order, which matches the order of the closure condition.
		return item(f, state(clauses, either), clauses.stream().map(Clause::note).toList());
	}

	/**
	 * The finding's state, from its clauses. Normally every clause must be met; with
	 * {@code either}, one met clause is enough.
	 */
	private static String state(List<Clause> clauses, boolean either) {
		// With either, a single MET closes the finding. Otherwise UNCHECKED outranks UNMET:
		// [UNMET, UNCHECKED] is notChecked. Without either, UNMET outranks UNCHECKED: [MET, UNMET,
		// UNCHECKED] is notClosed and [MET, UNCHECKED] is notChecked. An empty list gives closed
		// without either and notClosed with it.
		boolean anyMet = clauses.stream().anyMatch(c -> c.verdict() == Verdict.MET);
		boolean anyUnmet = clauses.stream().anyMatch(c -> c.verdict() == Verdict.UNMET);
		boolean anyUnchecked = clauses.stream().anyMatch(c -> c.verdict() == Verdict.UNCHECKED);

		if (either) {
			if (anyMet) {
				return CLOSED;
			}
			return anyUnchecked ? NOT_CHECKED : NOT_CLOSED;
		}
		if (anyUnmet) {
			return NOT_CLOSED;
		}
		return anyUnchecked ? NOT_CHECKED : CLOSED;
	}

	/**
	 * A clause answered by scanning the supplied code again. Not established when no code was
	 * supplied, or when a file the finding was found in was not part of this run's scan.
	 */
	private static Clause code(JsonNode f, Estate e, String verb, BooleanSupplier stillNames) {
		// Missing code is checked before coverage, so the note names the absent surface rather
		// than listing every file as unscanned.
		if (!e.codeSupplied()) {
			return unchecked("no code was supplied to this run, so whether anything still " + verb + " was not established");
		}
		// A single unscanned site file is enough to leave the clause unchecked, even when the
		// other files were rescanned.
		List<String> missed = uncoveredSites(f, e);
		if (!missed.isEmpty()) {
			return unchecked("not reassessed: " + String.join(", ", missed) + " carried this finding and "
					+ (missed.size() == 1 ? "was" : "were") + " not part of this run's scan");
		}
		return stillNames.getAsBoolean()
				? unmet("the code supplied still " + verb)
				: met("nothing in the code supplied " + verb);
	}

	/** The files a finding's sites are in that this run did not scan. */
	private static List<String> uncoveredSites(JsonNode f, Estate e) {
		// Sites in the same file name that file once, in first-seen order, so the note lists each
		// file a single time.
		Set<String> missed = new LinkedHashSet<>();
		for (JsonNode s : f.path("sites")) {
			String file = Rerun.siteFile(s.asText());
			if (!e.coveredFiles().contains(file)) {
				missed.add(file);
			}
		}
		return List.copyOf(missed);
	}

	/** Met when the upgraded dictionary no longer declares the attribute. */
	private static Clause attributeAbsent(Estate e, String obj, String attr) {
		// The object gate runs first, so an object missing from the export is never read as
		// evidence that its attribute was dropped.
		Clause gate = dictionaryGate(e, obj);
		if (gate != null) {
			return gate;
		}
		Estate.Attr a = e.attribute(obj, attr);
		if (a != null) {
			return unmet("the upgraded dictionary still declares " + obj + "." + attr + " as " + a);
		}
		// A missing attribute counts as gone only when the export is the whole dictionary. In a
		// scoped extract, absence proves nothing.
		return e.dictionaryWhole()
				? met("the upgraded dictionary does not declare " + obj + "." + attr)
				: unchecked(scoped(e) + ", so " + obj + "." + attr + " being absent from it is not evidence that it is"
						+ " absent from the system");
	}

	/** Met when the upgraded dictionary declares the attribute. */
	private static Clause attributePresent(Estate e, String obj, String attr) {
		Clause gate = dictionaryGate(e, obj);
		if (gate != null) {
			return gate;
		}
		Estate.Attr a = e.attribute(obj, attr);
		if (a != null) {
			return met("the upgraded dictionary declares " + obj + "." + attr + " as " + a);
		}
		return e.dictionaryWhole()
				? unmet("the upgraded dictionary does not declare " + obj + "." + attr)
				: unchecked(scoped(e) + ", so " + obj + "." + attr + " being absent from it is not evidence that it is"
						+ " absent from the system");
	}

	/** Met when the upgraded dictionary no longer declares the object. */
	private static Clause objectAbsent(Estate e, String obj) {
		// The gate is not reused here because the object's absence is itself the answer.
		if (!e.dictionarySupplied()) {
			return noDictionary();
		}
		if (e.declaresObject(obj)) {
			return unmet("the upgraded dictionary still declares object " + obj);
		}
		return e.dictionaryWhole()
				? met("the upgraded dictionary does not declare object " + obj)
				: unchecked(scoped(e) + ", so " + obj + " being absent from it is not evidence that it is"
						+ " absent from the system");
	}

	/** Met when the upgraded dictionary declares the object. */
	private static Clause objectPresent(Estate e, String obj) {
		if (!e.dictionarySupplied()) {
			return noDictionary();
		}
		if (e.declaresObject(obj)) {
			return met("the upgraded dictionary declares object " + obj);
		}
		return e.dictionaryWhole()
				? unmet("the upgraded dictionary does not declare object " + obj)
				: unchecked(scoped(e) + ", so " + obj + " being absent from it is not evidence that it is"
						+ " absent from the system");
	}

	/**
	 * Met when the upgraded dictionary no longer carries the relationship. Not established when
	 * the baseline does not name the relationship or the export carries no relationship extract.
	 */
	private static Clause relationshipAbsent(Estate e, String parent, String name) {
		if (!e.dictionarySupplied()) {
			return noDictionary();
		}
		// The blank-name test comes after the dictionary test, so a run with no dictionary reports
		// that first.
		if (name.isBlank()) {
			return unchecked("the baseline does not name the relationship, so there is nothing to look up"
					+ " — it was produced by a version of mxh that recorded only the parent object");
		}
		// The relationship answer does not depend on dictionaryWhole; only the presence of a
		// relationship extract matters.
		if (!e.relationshipsSupplied()) {
			return unchecked("the export carries no maxrelationship extract, so whether " + name + " still exists was not established");
		}
		return e.declaresRelationship(parent, name)
				? unmet("the upgraded dictionary still carries relationship " + name + " on " + parent)
				: met("the upgraded dictionary does not carry relationship " + name + " on " + parent);
	}

	/** Met when the supplied screens no longer produce the finding. */
	private static Clause screen(JsonNode f, Estate e) {
		if (!e.screensSupplied()) {
			return unchecked("no Application Designer presentation was supplied to this run, so the screen was not looked at again");
		}
		// A screen this run did not scan cannot be found clean.
		List<String> missed = uncoveredSites(f, e);
		if (!missed.isEmpty()) {
			return unchecked("not reassessed: " + String.join(", ", missed) + " carried this finding and "
					+ (missed.size() == 1 ? "was" : "were") + " not part of this run's scan");
		}
		// The two screen-path kinds describe the same missing field, so the finding is also
		// matched against the other kind's key.
		String key = Rerun.keyOf(f);
		// For example, "screen-path-field-missing-shipped-graph|OBJ|F" pairs with
		// "screen-path-field-missing|OBJ|F". The "|" in each prefix test stops the shorter kind
		// from matching the longer one. Keys of any other kind get themselves as sibling.
		String sibling = key.startsWith(PATH_SHIPPED + "|")
				? PATH_OWN + key.substring(PATH_SHIPPED.length())
				: key.startsWith(PATH_OWN + "|")
						? PATH_SHIPPED + key.substring(PATH_OWN.length())
						: key;
		// A problem reported under either kind keeps the finding open.
		if (e.screenProblems().contains(key) || e.screenProblems().contains(sibling)) {
			return unmet("the " + f.path("kind").asText() + " is still there when the screens supplied now are checked"
					+ " against the target's own registry");
		}
		// A field bound through a path this run could not follow is not found clean either.
		String attr = f.path("attribute").asText("").toUpperCase();
		if (!attr.isBlank() && e.screenPathsNotFollowed().contains(attr)) {
			return unchecked("the screen still binds " + attr + " through a relationship path this run could not"
					+ " follow, so whether the field is still missing was not established — supply the system's own"
					+ " MAXRELATIONSHIP rows with the export");
		}
		return met("the screens supplied now no longer produce it when checked against the target's own registry");
	}

	/**
	 * Returns a not-established clause when no dictionary was supplied or it does not carry the
	 * object at all; otherwise {@code null}.
	 */
	private static Clause dictionaryGate(Estate e, String obj) {
		if (!e.dictionarySupplied()) {
			return noDictionary();
		}
		if (!e.declaresObject(obj)) {
			return unchecked("the export carries no object " + obj + " at all, so what the upgraded system declares"
					+ " about it was not established");
		}
		return null;
	}

	private static Clause noDictionary() {
		return unchecked("no data-dictionary export of the upgraded system was supplied, so what it declares was not established");
	}

	private static String scoped(Estate e) {
		return "the export is a scoped extract (" + e.dictionaryScale() + ")";
	}

	/**
	 * object, attribute, confidence and closureTest become null when the finding lacks them, so
	 * toJson and markdown leave them out. grade, kind and message become "" instead.
	 */
	private static Item item(JsonNode f, String state, List<String> observed) {
		return new Item(
				Rerun.keyOf(f),
				state,
				f.path("grade").asText(),
				f.path("kind").asText(),
				f.path("object").asText(null),
				f.path("attribute").asText(null),
				f.path("message").asText(),
				f.path("confidence").asText(null),
				f.path("closureTest").asText(null),
				observed);
	}

	public int total() {
		return closed.size() + notClosed.size() + notChecked.size();
	}

	/** The machine-readable record. */
	public ObjectNode toJson() {
		ObjectNode n = Json.MAPPER.createObjectNode();
		// baselineRunId is omitted when null, and customer is omitted when null or blank.
		if (baselineRunId != null) {
			n.put("baselineRunId", baselineRunId);
		}
		n.put("runId", runId);
		if (customer != null && !customer.isBlank()) {
			n.put("customer", customer);
		}
		n.put("from", from);
		n.put("to", to);
		n.put("read", read);
		// findings is always the sum of the three arrays' sizes.
		n.put("findings", total());
		put(n, CLOSED, closed);
		put(n, NOT_CLOSED, notClosed);
		put(n, NOT_CHECKED, notChecked);
		return n;
	}

	private static void put(ObjectNode n, String name, List<Item> items) {
		ArrayNode arr = n.putArray(name);
		for (Item i : items) {
			ObjectNode o = arr.addObject();
			o.put("key", i.key()).put("state", i.state()).put("grade", i.grade()).put("kind", i.kind());
			if (i.object() != null) {
				o.put("object", i.object());
			}
			if (i.attribute() != null) {
				o.put("attribute", i.attribute());
			}
			o.put("message", i.message());
			if (i.confidence() != null) {
				o.put("confidence", i.confidence());
			}
			if (i.closureTest() != null) {
				o.put("closureTest", i.closureTest());
			}
			ArrayNode obs = o.putArray("observed");
			i.observed().forEach(obs::add);
		}
	}

	public String markdown() {
		StringBuilder b = new StringBuilder("# Post-upgrade closure record");
		if (customer != null && !customer.isBlank()) {
			b.append(" — ").append(customer);
		}
		b.append("\n\n");
		b.append("| | |\n|---|---|\n")
				.append("| Move assessed | ").append(from).append(" → ").append(to).append(" |\n")
				.append("| Read from the upgraded system | ").append(read).append(" |\n")
				.append("| Findings in the assessment | ").append(total()).append(" |\n")
				.append("| Closed | ").append(closed.size()).append(" |\n")
				.append("| Not closed | ").append(notClosed.size()).append(" |\n")
				.append("| Could not be checked | ").append(notChecked.size()).append(" |\n\n");

		if (baselineRunId != null) {
			// Both ids are cut to their first 16 characters. Shorter ids print whole.
			b.append("Assessment run `").append(baselineRunId, 0, Math.min(16, baselineRunId.length()))
					.append("`, this check `").append(runId, 0, Math.min(16, runId.length())).append("`.\n\n");
		}

		// States what "closed" means in this record.
		b.append("**Closed** means the finding was looked for again, in the same evidence it was"
				+ " found in, and is not there — every line under it says what was looked at and"
				+ " what it said. It does not mean somebody ran the published closure test on the"
				+ " live system: where that test is an import, an insert or a judgement about what a"
				+ " line of code now means, the finding is below under *could not be checked*, with"
				+ " the test quoted. A surface that was not supplied to this run produces"
				+ " *could not be checked*, never *closed*.\n\n");

		section(b, "Closed", closed,
				"Looked for again, in the same evidence, and not there.",
				"checked: ");
		section(b, "Not closed", notClosed,
				"Looked for again and still there. The same probe that found it the first time found it again.",
				"checked: ");
		section(b, "Could not be checked", notChecked,
				"Neither established. Each line says why — a surface that was not supplied, a"
						+ " source that was not scanned again, or a test that is an action on the running system.",
				"");
		return b.toString();
	}

	/**
	 * The label prefixes each observed line: "checked: " for closed and not-closed items, nothing
	 * for unchecked ones, whose lines already say why.
	 */
	private static void section(StringBuilder b, String title, List<Item> items, String blurb, String label) {
		b.append("## ").append(title).append(" — ").append(items.size()).append("\n\n")
				.append(blurb).append("\n\n");
		// An empty section still prints its heading with a count of 0.
		if (items.isEmpty()) {
			b.append("_None._\n\n");
			return;
		}
		for (Item i : items) {
			b.append("- **").append(i.kind()).append("** — ").append(i.message());
			if (i.confidence() != null) {
				// The two trailing spaces before the newline make a Markdown line break inside the
				// list item.
				b.append("  \n  _evidence: ").append(i.confidence()).append("_");
			}
			b.append("\n");
			for (String o : i.observed()) {
				b.append("  - ").append(label).append(o).append("\n");
			}
			if (i.closureTest() != null) {
				b.append("  - done when: ").append(i.closureTest()).append("\n");
			}
		}
		b.append("\n");
	}
}
