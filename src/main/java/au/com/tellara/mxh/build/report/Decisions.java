package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * What a reviewer decided about a finding: the disposition, who decided it, when, and why.
 *
 * <p>The decisions are read from a YAML or JSON file, keyed by finding, and are read alongside an
 * assessment. They change nothing the assessment contains.
 */
public final class Decisions {

	/** @param key {@code kind|object|attribute} */
	public record Decision(String key, Disposition disposition, String by, String on, String rationale, String source) {}

	private final Map<String, Decision> byKey;
	private final Path file;

	private Decisions(Map<String, Decision> byKey, Path file) {
		this.byKey = byKey;
		this.file = file;
	}

	public static Decisions none() {
		return new Decisions(Map.of(), null);
	}

	public boolean isEmpty() {
		return byKey.isEmpty();
	}

	public int size() {
		return byKey.size();
	}

	public Path file() {
		return file;
	}

	public Decision forKey(String key) {
		return byKey.get(key);
	}

	public Map<String, Decision> all() {
		return byKey;
	}

	/**
	 * Read a decisions file. A malformed file is fatal rather than ignored.
	 */
	public static Decisions read(Path file) {
		if (file == null) {
			return none();
		}
		if (!Files.isRegularFile(file)) {
			throw new HarnessException("decisions file " + file + " does not exist");
		}
		JsonNode root;
		try {
			// A .json file is read as JSON, anything else as YAML.
			String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
			root = name.endsWith(".json") ? Json.MAPPER.readTree(file.toFile()) : Json.YAML.readTree(file.toFile());
		} catch (Exception e) {
			throw new HarnessException("cannot parse " + file + ": " + e.getMessage(), e);
		}
		// An empty document gives no decisions but still records the file.
		if (root == null || root.isNull() || root.isMissingNode()) {
			return new Decisions(Map.of(), file);
		}
		// A mapping without a decisions list yields a missing node and falls into the error below.
		JsonNode list = root.isArray() ? root : root.path("decisions");
		if (!list.isArray()) {
			throw new HarnessException(file + " must be a list of decisions, or a mapping with a `decisions` list");
		}
		// LinkedHashMap keeps file order, which all() and unmatched() return.
		Map<String, Decision> out = new LinkedHashMap<>();
		int i = 0;
		for (JsonNode n : list) {
			// i is 1-based. It numbers entries in error messages and in each decision's source,
			// "name#i".
			i++;
			String where = file + " decision " + i;
			// The alternate field names are tried in order, and the first non-blank value wins.
			String finding = text(n, "finding", "key");
			if (finding.isBlank()) {
				throw new HarnessException(where + ": `finding` is required (kind object.attribute)");
			}
			String key = key(finding);
			Disposition d = Disposition.parse(text(n, "decision", "disposition"));
			if (d == null) {
				throw new HarnessException(where + " (" + finding + "): `decision` must be one of "
						+ "retain, change, replace, retire, investigate");
			}
			String by = text(n, "by", "reviewer");
			if (by.isBlank()) {
				throw new HarnessException(where + " (" + finding + "): `by` is required — a decision with "
						+ "nobody's name on it is a proposal, and mxh already makes one");
			}
			String on = text(n, "on", "date");
			if (on.isBlank()) {
				throw new HarnessException(where + " (" + finding + "): `on` is required (YYYY-MM-DD)");
			}
			// Must be an ISO date, not just text shaped like one.
			try {
				// Only a real yyyy-MM-dd calendar day passes. A day past the end of its month is
				// rejected.
				LocalDate.parse(on);
			} catch (DateTimeParseException e) {
				throw new HarnessException(where + " (" + finding + "): `on` is not a date: " + on);
			}
			String rationale = text(n, "rationale", "why", "reason");
			// Duplicates are detected after normalisation, so "k obj.attr" and "k|OBJ|ATTR"
			// collide. Field errors in the second entry are reported before the duplicate.
			if (out.containsKey(key)) {
				throw new HarnessException(where + ": " + finding + " is decided twice");
			}
			out.put(key, new Decision(key, d, by, on, rationale, file.getFileName().toString() + "#" + i));
		}
		return new Decisions(out, file);
	}

	/**
	 * A decision is keyed as {@code kind|object|attribute}. The finding is given either in that
	 * pipe form or as {@code KIND OBJECT.ATTRIBUTE}; object and attribute are upper-cased.
	 */
	static String key(String finding) {
		// For example, "k obj.attr" gives "k|OBJ|ATTR", "k|obj" gives "k|OBJ|", and "k" gives
		// "k||". The kind is never upper-cased. Pipe fields after the third are dropped.
		String s = finding.trim();
		if (s.contains("|")) {
			String[] p = s.split("\\|", -1);
			return p[0].trim()
					+ "|"
					+ (p.length > 1 ? p[1].trim().toUpperCase(Locale.ROOT) : "")
					+ "|"
					+ (p.length > 2 ? p[2].trim().toUpperCase(Locale.ROOT) : "");
		}
		// "KIND OBJECT.ATTRIBUTE" splits at the dot. A rest with more than one dot or with a
		// parenthesis has no attribute and is kept whole.
		String[] p = s.split("\\s+", 2);
		String kind = p[0];
		if (p.length == 1) {
			return kind + "||";
		}
		String rest = p[1].trim();
		int dot = rest.indexOf('.');
		// dot > 0 keeps a rest with a leading dot whole. A kept-whole rest, such as "k a.b.c"
		// giving "k|a.b.c|", is not upper-cased.
		if (dot > 0 && rest.indexOf('.', dot + 1) < 0 && !rest.contains("(")) {
			return kind + "|" + rest.substring(0, dot).toUpperCase(Locale.ROOT)
					+ "|" + rest.substring(dot + 1).toUpperCase(Locale.ROOT);
		}
		return kind + "|" + rest + "|";
	}

	/** Decisions for a finding that is not in this assessment. */
	public List<Decision> unmatched(Set<String> keysProduced) {
		List<Decision> out = new ArrayList<>();
		for (Decision d : byKey.values()) {
			if (!keysProduced.contains(d.key())) {
				out.add(d);
			}
		}
		return out;
	}

	private static String text(JsonNode n, String... names) {
		for (String k : names) {
			String v = n.path(k).asText("").trim();
			if (!v.isEmpty()) {
				return v;
			}
		}
		return "";
	}
}
