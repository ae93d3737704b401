/*
 * Turns each command's help data into a JSON catalogue for a form UI by merging three sources: the
 * synopsis string, the indented flag and subcommand rows, and the notes lines. commands() walks
 * Help.COMMANDS and builds one node per command through command(). command() scans the synopsis
 * into a Synopsis, parses the rows with parseLines() (which uses parseFlagLine,
 * parseSubcommandLine, finish and addEmbedded), then merges the requiredness of both sources. It
 * also derives one-of groups, the output descriptor and note blocks. Flag shapes come from flag(),
 * where kind() picks the input type and CHOICES can override it.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hand-readable command data → a structured catalogue for the form UI. A tiny
 * scanner: the hand-written FlagSpecs say facts; the synopsis says grammar.
 */
public final class UiCatalogue {

	private UiCatalogue() {}

	/** Commands left out of {@link #commands()}. */
	static final Set<String> HIDDEN = Set.of("ui");

	/** Choice flags the scanner can't infer from prose. */
	public static final Map<String, List<String>> CHOICES = Map.of(
			"structures", List.of("auto", "few", "one", "shipped"),
			"structures-plan", List.of("few", "one"));

	/**
	 * Anchored at the start; group 1 is the flag name without its dashes, beginning with a
	 * lowercase letter.
	 */
	private static final Pattern NAME = Pattern.compile("^--([a-z][a-z0-9-]*)");
	/**
	 * Lazily captures text after "Default"/"Defaults" (optionally "to") up to the first period
	 * followed by whitespace or end, so "Default 1.5." yields "1.5" rather than stopping at the
	 * inner dot.
	 */
	private static final Pattern DEFAULT =
			Pattern.compile("[Dd]efault(?:s)?\\s+(?:to\\s+)?(.+?)\\.(?:\\s|$)");
	/**
	 * Finds a "--name <value>" introduced by ";", "or" or "and"; group 1 is the name, group 2 the
	 * text inside the angle brackets.
	 */
	private static final Pattern EMBEDDED =
			Pattern.compile("(?:;|\\bor\\b|\\band\\b)\\s+--([a-z][a-z0-9-]*)\\s+<([^>]*)>");
	/**
	 * Group 1 is "[" when the flag is bracketed (optional), group 2 the name, group 3 either a
	 * "<...>" placeholder or a bare token such as "4".
	 */
	private static final Pattern IN_HEAD =
			Pattern.compile("(\\[)?--([a-z][a-z0-9-]*)(?:\\s+(<[^>]*>|[0-9A-Za-z.]+))?");

	/** Every command in {@link Help#COMMANDS}, minus {@link #HIDDEN}. */
	public static ArrayNode commands() {
		ArrayNode arr = Json.MAPPER.createArrayNode();
		// Output order follows the iteration order of Help.COMMANDS.
		for (Map.Entry<String, Help.Entry> e : Help.COMMANDS.entrySet()) {
			if (!HIDDEN.contains(e.getKey())) {
				arr.add(command(e.getKey(), e.getValue()));
			}
		}
		return arr;
	}

	/** The declared default of {@code command}'s output dir/file, or null if unknown
	 * or undeclared. */
	static String outputDefault(String command) {
		String key = Help.canonical(command);
		if (key == null) return null;
		// Builds the whole command node just to read its output descriptor; asText(null) yields
		// null when that descriptor has no default.
		ObjectNode c = command(key, Help.COMMANDS.get(key));
		return c.hasNonNull("output") ? c.get("output").path("default").asText(null) : null;
	}

	static ObjectNode command(String name, Help.Entry e) {
		ObjectNode n = Json.MAPPER.createObjectNode();
		n.put("name", name);
		n.put("group", e.group().name().toLowerCase());
		n.put("groupTitle", e.group().title());
		n.put("summary", e.summary());
		n.put("synopsis", e.synopsis());

		Synopsis syn = Synopsis.scan(e.synopsis());
		List<ObjectNode> flags = new ArrayList<>();
		List<ObjectNode> subs = new ArrayList<>();
		// Fills flags and subs in row order; embedded flags are appended after the rows.
		parseLines(e.flags(), flags, subs);

		// Dedupe and mark synopsis-required flags that have no default.
		Set<String> seen = new LinkedHashSet<>();
		List<ObjectNode> outFlags = new ArrayList<>();
		for (ObjectNode f : flags) {
			String fn = f.get("name").asText();
			// On duplicate names the first row wins and later ones are dropped.
			if (!seen.add(fn)) continue;
			boolean described = f.path("required").asBoolean();
			boolean hasDefault = f.hasNonNull("default");
			// A flag the synopsis lists as required stays optional when its description declares a
			// default, e.g. "Defaults to dist." keeps --out optional.
			if (!described && syn.required.contains(fn) && !hasDefault) f.put("required", true);
			outFlags.add(f);
		}
		// A synopsis flag that no FlagSpec/subcommand row mentions still gets an entry.
		ArrayNode fa = n.putArray("flags");
		outFlags.forEach(fa::add);
		for (String fn : syn.all) {
			if (seen.contains(fn)) continue;
			// Synopsis-only flags take the synopsis placeholder as value, so a flag written
			// without "<...>" becomes a bool with an empty description.
			ObjectNode f = flag(fn, syn.values.get(fn), "");
			if (syn.required.contains(fn)) f.put("required", true);
			fa.add(f);
			seen.add(fn);
		}

		ArrayNode sa = n.putArray("subcommands");
		subs.forEach(sa::add);
		// True only when the command has subcommand rows and the synopsis opens with "name <...>".
		n.put("positionalRequired", !subs.isEmpty() && syn.positionalRequired);

		ArrayNode oneOf = n.putArray("oneOf");
		for (List<String> group : syn.oneOf) {
			ArrayNode g = oneOf.addArray();
			group.forEach(g::add);
		}

		// The conventional output flag: --out whose value mentions a file is a file
		// output, anything else a directory; its declared default is copied as is.
		ObjectNode output = null;
		for (ObjectNode f : outFlags) {
			if (!f.get("name").asText().equals("out")) continue;
			output = Json.MAPPER.createObjectNode();
			output.put("flag", "out");
			boolean file = f.path("value").asText("").toLowerCase().contains("file");
			output.put("kind", file ? "file" : "dir");
			if (f.hasNonNull("default")) output.put("default", f.get("default").asText());
			break;
		}
		// The key is always present, null when the command has no --out flag.
		if (output != null) n.set("output", output); else n.putNull("output");

		ArrayNode notes = n.putArray("notes");
		for (ObjectNode b : blocks(e.notes())) notes.add(b);
		return n;
	}

	// --------------------------------------------------------------- parsing
	/** Walk the flag/subcommand rows, re-joining wrapped description lines. */
	private static void parseLines(List<String> lines, List<ObjectNode> flags, List<ObjectNode> subs) {
		// current is the row that indented continuation lines attach to; desc accumulates its
		// description until the next row starts.
		ObjectNode current = null;
		StringBuilder desc = new StringBuilder();
		for (String line : lines) {
			if (line.isBlank()) continue;
			boolean continuation = Character.isWhitespace(line.charAt(0));
			if (continuation) {
				if (current != null) desc.append(' ').append(line.trim());
				continue;
			}
			finish(current, desc);
			desc.setLength(0);
			Matcher m = NAME.matcher(line);
			if (m.find()) {
				current = parseFlagLine(line, m.group(1));
				// The temporary "_text" field seeds the description and is removed so it never
				// reaches the output.
				desc.append(current.remove("_text").asText());
				flags.add(current);
			} else if (Character.isLetter(line.charAt(0))) {
				current = parseSubcommandLine(line);
				desc.append(current.remove("_text").asText());
				subs.add(current);
			} else {
				// Clearing current also drops this row's continuation lines.
				current = null; // any other row is ignored
			}
		}
		// The last row has no following row to trigger finish, so it is finished here.
		finish(current, desc);
		// A description may declare another flag inline ("; --repeat <n>"); add it
		// as a flag of its own unless it is already listed.
		for (ObjectNode f : new ArrayList<>(flags)) addEmbedded(f, flags);
	}

	private static ObjectNode parseFlagLine(String line, String name) {
		// Skips the two dashes and the name, leaving e.g. "  <dir>  Output directory." for
		// "--out".
		String rest = line.substring(name.length() + 2);
		String trimmed = rest.stripLeading();
		String value = null;
		String text;
		if (trimmed.startsWith("<")) {
			int close = trimmed.indexOf('>');
			// Without a closing ">" the whole remainder is description and the flag has no value.
			if (close > 0) {
				value = trimmed.substring(1, close);
				text = trimmed.substring(close + 1);
			} else {
				text = trimmed;
			}
		} else {
			// A bare token counts only if followed by two or more spaces or the end: "--mode FAST
			// Use fast mode" gives value FAST, while "--quiet  Suppress output" stops after
			// "Suppress" and stays a bool.
			Matcher t = Pattern.compile("^(\\S+)(\\s{2,}|$)").matcher(trimmed);
			if (t.find() && looksLikeValue(t.group(1))) {
				value = t.group(1);
				text = trimmed.substring(t.end(1));
			} else {
				text = trimmed;
			}
		}
		ObjectNode f = flag(name, value, text.strip());
		f.put("_text", text.strip());
		return f;
	}

	/** A bare second token is the flag's value only when it reads as one. */
	private static boolean looksLikeValue(String tok) {
		// && binds tighter than ||: a token qualifies if it has "=", "[" or "/", or is all
		// uppercase with at least one letter, so "N" qualifies and "123" does not.
		return tok.contains("=") || tok.contains("[") || tok.contains("/")
				|| tok.equals(tok.toUpperCase()) && tok.chars().anyMatch(Character::isLetter);
	}

	private static ObjectNode parseSubcommandLine(String line) {
		// The head and description are separated by the first run of two or more spaces.
		String[] parts = line.split("\\s{2,}", 2);
		String head = parts[0].strip();
		String text = parts.length > 1 ? parts[1].strip() : "";
		String name = head.split("\\s+")[0];
		ObjectNode s = Json.MAPPER.createObjectNode();
		s.put("name", name);
		s.put("head", head); // the row's own usage line as written
		ArrayNode flags = s.putArray("flags");
		// For "run --target <env> [--jobs 4]", target is required with value "env", and jobs is
		// optional with default "4" and value "value".
		Matcher m = IN_HEAD.matcher(head.substring(name.length()));
		while (m.find()) {
			ObjectNode f = Json.MAPPER.createObjectNode();
			f.put("name", m.group(2));
			String v = m.group(3);
			if (v == null) f.putNull("value");
			else if (v.startsWith("<")) f.put("value", v.substring(1, v.length() - 1));
			else { f.putNull("value"); f.put("default", v); f.put("value", "value"); }
			f.put("required", m.group(1) == null);
			flags.add(f);
		}
		s.put("_text", text);
		return s;
	}

	/** Attach the accumulated description and derive default/required/repeatable. */
	private static void finish(ObjectNode node, StringBuilder desc) {
		// Null when no row has started yet or the last row was ignored.
		if (node == null) return;
		String d = desc.toString().strip();
		node.put("description", d);
		if (node.has("kind")) { // FlagSpec rows only
			// Requiredness needs the word at the start; repeatability may appear anywhere,
			// case-insensitively.
			if (d.toLowerCase().startsWith("required")) node.put("required", true);
			if (d.toLowerCase().contains("repeatable")) node.put("repeatable", true);
			Matcher m = DEFAULT.matcher(d);
			if (m.find()) {
				// Cuts the default at the first comma before a lowercase word and collapses
				// remaining ", ": "Default 1.0, 2.0, if unset." gives "1.0,2.0".
				String def = m.group(1).strip().split(",\\s+(?=[a-z])", 2)[0]
						.replaceAll(",\\s+", ",");
				if (!def.isBlank()) node.put("default", def);
			}
		}
	}

	private static void addEmbedded(ObjectNode host, List<ObjectNode> flags) {
		Matcher m = EMBEDDED.matcher(host.path("description").asText(""));
		while (m.find()) {
			String fn = m.group(1);
			boolean known = false;
			// Checks the live list, so a flag embedded twice, or already declared, is added only
			// once.
			for (ObjectNode f : flags) if (f.get("name").asText().equals(fn)) known = true;
			if (!known) {
				// "; --repeat <n>" in --run's description adds flag repeat with value "n" (kind
				// number) and the description "See --run: …".
				flags.add(flag(fn, m.group(2),
						"See --" + host.get("name").asText() + ": "
								+ host.path("description").asText("")));
			}
		}
	}

	// --------------------------------------------------------------- shapes
	static ObjectNode flag(String name, String value, String description) {
		// Starts every flag as optional and non-repeatable; finish and command() may later set
		// either.
		ObjectNode f = Json.MAPPER.createObjectNode();
		f.put("name", name);
		if (value == null) f.putNull("value"); else f.put("value", value);
		f.put("description", description);
		f.put("required", false);
		f.put("repeatable", false);
		f.put("kind", kind(name, value));
		List<String> choices = CHOICES.get(name);
		// A listed name becomes a choice whatever kind() returned.
		if (choices != null) {
			ArrayNode a = f.putArray("choices");
			choices.forEach(a::add);
			f.put("kind", "choice");
		}
		return f;
	}

	/**
	 * Checks run in order, so a null value is always a bool even for a name like "profile"; "--set
	 * <k=v>" is kv, and "<files>" matches "file" and becomes a path.
	 */
	static String kind(String name, String value) {
		if (value == null) return "bool";
		if (name.equals("set")) return "kv";
		if (name.endsWith("-env")) return "env";
		if (name.equals("profile")) return "profile";
		String v = value.toLowerCase();
		if (v.equals("n")) return "number";
		for (String p : new String[] {"dir", "file", "path", "zip", "pem", "jar"}) {
			if (v.contains(p)) return "path";
		}
		if (v.equals("version") || name.equals("version") || name.equals("release")
				|| name.equals("base") || name.equals("to")) return "version";
		return "text";
	}

	/** Notes lines → paragraph blocks, with each indented line a code block. */
	static List<ObjectNode> blocks(List<String> notes) {
		// Consecutive unindented lines join with single spaces into one paragraph; each indented
		// line becomes its own code block, flushed after any pending paragraph so order is kept.
		List<ObjectNode> out = new ArrayList<>();
		StringBuilder para = new StringBuilder();
		for (String line : notes) {
			// A blank or whitespace-only line ends the paragraph and never starts a code block.
			if (line.isBlank()) { flush(out, para); continue; }
			boolean code = !line.isEmpty() && Character.isWhitespace(line.charAt(0));
			if (code) {
				flush(out, para);
				ObjectNode b = Json.MAPPER.createObjectNode();
				b.put("code", true);
				b.put("text", line.strip());
				out.add(b);
			} else {
				if (para.length() > 0) para.append(' ');
				para.append(line.strip());
			}
		}
		flush(out, para);
		return out;
	}

	private static void flush(List<ObjectNode> out, StringBuilder para) {
		// The empty check keeps blank lines and back-to-back code lines from producing empty
		// paragraphs.
		if (para.length() == 0) return;
		ObjectNode b = Json.MAPPER.createObjectNode();
		b.put("code", false);
		b.put("text", para.toString());
		out.add(b);
		para.setLength(0);
	}

	// --------------------------------------------------------------- scanner
	/** What a synopsis string declares: flags, requiredness, one-of groups. */
	static final class Synopsis {
		/**
		 * Flags outside brackets and parentheses, plus sole alternatives of a group.
		 */
		final Set<String> required = new LinkedHashSet<>();
		/**
		 * Every flag in order of appearance, whether required, optional or grouped.
		 */
		final Set<String> all = new LinkedHashSet<>();
		/**
		 * Placeholder text of flags followed by "<...>", without the angle brackets.
		 */
		final Map<String, String> values = new LinkedHashMap<>();
		final List<List<String>> oneOf = new ArrayList<>();
		boolean positionalRequired;

		/** Flags outside brackets and parentheses are required; a parenthesised group
		 * {@code (--a | --b)} becomes a one-of group, or a required flag if it has
		 * only one alternative. */
		static Synopsis scan(String s) {
			Synopsis out = new Synopsis();
			// Bracket, parenthesis and angle depths; brackets and parentheses inside "<...>" are
			// ignored. first marks that the next flag heads an alternative, so "(--a <x> --b |
			// --c)" yields the group [a, c] and b is only listed in all.
			int br = 0, pa = 0, an = 0;
			List<String> alts = null;
			boolean first = false;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
					case '[' -> { if (an == 0) br++; }
					case ']' -> { if (an == 0 && br > 0) br--; }
					case '<' -> an++;
					case '>' -> { if (an > 0) an--; }
					case '(' -> {
						// Parentheses count only outside brackets, and only the outermost one
						// opens a group.
						if (an == 0 && br == 0 && ++pa == 1) { alts = new ArrayList<>(); first = true; }
					}
					case ')' -> {
						if (an == 0 && br == 0 && pa > 0 && --pa == 0 && alts != null) {
							if (alts.size() > 1) out.oneOf.add(alts);
							else if (alts.size() == 1) out.required.add(alts.get(0));
							alts = null;
						}
					}
					case '|' -> { if (an == 0 && br == 0 && pa == 1) first = true; }
					case '-' -> {
						// Dashes count as a flag only at the start or after a space, "[" or "(".
						if (s.startsWith("--", i) && (i == 0 || " [(".indexOf(s.charAt(i - 1)) >= 0)) {
							Matcher m = NAME.matcher(s.substring(i));
							if (m.find()) {
								String fn = m.group(1);
								out.all.add(fn);
								Matcher v = Pattern.compile("^--" + Pattern.quote(fn)
										+ "\\s+(<[^>]*>)").matcher(s.substring(i));
								if (v.find()) out.values.put(fn, v.group(1).substring(1, v.group(1).length() - 1));
								if (br == 0 && pa == 0) out.required.add(fn);
								else if (br == 0 && pa == 1 && first && alts != null) {
									alts.add(fn);
									first = false;
								}
								// Skips past the name so its inner hyphens are not rescanned.
								i += m.end() - 1;
							}
						}
					}
					default -> { }
				}
			}
			// Matches a leading word followed by a lowercase placeholder such as "release
			// <plan|apply>".
			Matcher pos = Pattern.compile("^[a-z-]+\\s+<[a-z|-]+>").matcher(s);
			out.positionalRequired = pos.find();
			return out;
		}
	}
}
