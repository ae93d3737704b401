/*
 * Reads an assessment package's YAML manifest into an immutable record, and rejects bad input with
 * a HarnessException whose message says what to fix. read finds manifest.yaml, or else
 * manifest.yml, and parses it into a Jackson tree through Json.YAML. It then checks the versions,
 * customer, export date, solutions, supplied surfaces, not_supplied, partner and decisions in that
 * order, so the first problem met is the one reported. Surface paths are resolved against the
 * package directory and must exist. The at, text, version, path and existing helpers share the
 * tree walking and path checks, and notAssessedLines turns the declared gaps into report
 * sentences.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.MaxVersion;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The input package an assessment of a real system is built from — the shape of
 * {@code manifest.yaml} in the package directory.
 *
 * <p>A missing or malformed key says what to do next rather than failing opaquely.
 */
public record AssessManifest(
        String customer,
        String from,
        String to,
        List<String> solutions,
        String exported,

        /* the surfaces, resolved relative to the manifest and checked to exist */
        Path dictionary,
        List<Path> code,
        Path presentation,
        Path objectStructures,
        Path launchPoints,
        Path security,
        Path configuration,
        Path roleBasedApps,
        List<Path> javaJars,

        List<NotSupplied> notSupplied,
        Partner partner,
        String disclosure,
        Path decisions,

        /** the directory the manifest was read from */
        Path dir) {

    /** A surface the customer declined to supply, with the reason that becomes a sentence in the report. */
    public record NotSupplied(String surface, String reason) {}

    /**
     * Built by read only when partner.name has text, so name is never null there; contact is null
     * when absent or blank.
     */
    public record Partner(String name, String contact) {}

    /** The surface keys we know how to read. */
    private static final List<String> SUPPLIED_KEYS = List.of(
            "dictionary", "code", "presentation", "object-structures", "launch-points",
            "security", "configuration", "role-based-apps", "java-jars");

    /** The name of the manifest file in the package directory. */
    public static final String FILE = "manifest.yaml";

    /** Whether this directory is an input package. */
    public static boolean isPackage(Path dir) {
        // Checks the two file names in the same order as read, so any directory accepted here
        // gives read a file to open.
        return Files.isRegularFile(dir.resolve(FILE)) || Files.isRegularFile(dir.resolve("manifest.yml"));
    }

    /**
     * Reads {@code manifest.yaml} (or {@code manifest.yml}) from an input package.
     *
     * @throws HarnessException naming the key and what to do, for anything that
     *         would otherwise surface as a stack trace
     */
    public static AssessManifest read(Path dir) {
        // When neither file exists, f is the .yml path and the check below throws with a message
        // that names manifest.yaml.
        Path f = Files.isRegularFile(dir.resolve(FILE)) ? dir.resolve(FILE) : dir.resolve("manifest.yml");
        if (!Files.isRegularFile(f)) {
            throw new HarnessException(dir + " has no " + FILE + ". An assess input package is a "
                    + "directory containing manifest.yaml and the surfaces it declares; see docs/cli-reference.md.");
        }
        com.fasterxml.jackson.databind.JsonNode m;
        try {
            // Any failure while reading or parsing, including I/O, is rethrown as a
            // HarnessException that carries the cause.
            m = Json.YAML.readTree(f.toFile());
        } catch (Exception e) {
            throw new HarnessException("cannot parse " + f + ": " + e.getMessage(), e);
        }
        // An empty document or a top-level list or scalar is rejected, because every lookup below
        // expects a mapping.
        if (m == null || !m.isObject()) {
            throw new HarnessException(f + " is empty or is not a mapping");
        }

        // Each release is parsed on its own first, so a bad one is named before the comparison
        // runs; equal releases also fail because the test is >= 0.
        String from = version(m, "estate.release");
        String to = version(m, "target.release");
        if (MaxVersion.parse(from).compareTo(MaxVersion.parse(to)) >= 0) {
            throw new HarnessException("target.release (" + to + ") is not later than estate.release ("
                    + from + "). An assessment describes a move forward; there is nothing here to compare.");
        }

        // text treats a blank string, an explicit null or a nested block as absent, so customer
        // set to spaces also lands here.
        String customer = text(m, "customer");
        if (customer == null) {
            throw new HarnessException("customer is required — it names the system this assessment is "
                    + "about, and it appears on every page of the report");
        }

        String exported = text(m, "estate.exported");
        if (exported == null) {
            throw new HarnessException("estate.exported is required — a dictionary export is a photograph "
                    + "of a system on a day, and a reader needs to know which day");
        }
        // Parsed only to check the ISO yyyy-MM-dd form; the record keeps the trimmed text, not the
        // LocalDate.
        try {
            LocalDate.parse(exported);
        } catch (DateTimeParseException e) {
            throw new HarnessException("estate.exported is not a date: " + exported + " (expected YYYY-MM-DD)");
        }

        List<String> solutions = new ArrayList<>();
        // path returns a missing node for absent keys and that yields no elements, so solutions is
        // optional; entries are trimmed and lowercased, blanks and nested items are dropped, and
        // duplicates are kept.
        for (com.fasterxml.jackson.databind.JsonNode s : m.path("estate").path("solutions")) {
            String v = s.asText("").trim().toLowerCase();
            if (!v.isEmpty()) {
                solutions.add(v);
            }
        }

        com.fasterxml.jackson.databind.JsonNode supplied = m.path("supplied");
        // An absent key, a scalar, a list or an empty mapping all fail here.
        if (!supplied.isObject() || supplied.isEmpty()) {
            throw new HarnessException("supplied is required and must list at least one surface: "
                    + String.join(", ", SUPPLIED_KEYS));
        }

        // Unknown keys are rejected before any path is resolved, so a misspelt key such as
        // dictonary fails here instead of being quietly ignored.
        Iterator<String> it = supplied.fieldNames();
        while (it.hasNext()) {
            String k = it.next();
            if (!SUPPLIED_KEYS.contains(k)) {
                throw new HarnessException("supplied." + k + " is not a surface this command understands "
                        + "(known: " + String.join(", ", SUPPLIED_KEYS) + "). A surface mxh cannot read "
                        + "belongs under not_supplied with a reason, so the report can say it was not assessed.");
            }
        }

        // The single-path surfaces give null when absent or null; a list or mapping under one of
        // them fails in path.
        Path dictionary = path(dir, supplied, "dictionary", "supplied.dictionary");
        Path presentation = path(dir, supplied, "presentation", "supplied.presentation");
        Path objectStructures = path(dir, supplied, "object-structures", "supplied.object-structures");
        Path launchPoints = path(dir, supplied, "launch-points", "supplied.launch-points");
        Path security = path(dir, supplied, "security", "supplied.security");
        Path configuration = path(dir, supplied, "configuration", "supplied.configuration");
        Path roleBasedApps = path(dir, supplied, "role-based-apps", "supplied.role-based-apps");

        // code and java-jars take either one string or a list of strings; any other shape adds
        // nothing.
        List<Path> code = new ArrayList<>();
        com.fasterxml.jackson.databind.JsonNode c = supplied.path("code");
        if (c.isArray()) {
            for (int i = 0; i < c.size(); i++) {
                // The index is part of the field name, so an error reads, for example,
                // supplied.code[2] points at ...
                code.add(existing(dir, c.get(i).asText(), "supplied.code[" + i + "]"));
            }
        } else if (c.isTextual()) {
            code.add(existing(dir, c.asText(), "supplied.code"));
        }
        List<Path> javaJars = new ArrayList<>();
        com.fasterxml.jackson.databind.JsonNode jj = supplied.path("java-jars");
        if (jj.isArray()) {
            for (int i = 0; i < jj.size(); i++) {
                javaJars.add(existing(dir, jj.get(i).asText(), "supplied.java-jars[" + i + "]"));
            }
        } else if (jj.isTextual()) {
            javaJars.add(existing(dir, jj.asText(), "supplied.java-jars"));
        }

        // At least one of these two is needed; a package that supplies only security, for example,
        // fails here.
        if (dictionary == null && code.isEmpty()) {
            throw new HarnessException("supplied declares neither a dictionary nor any code. There is "
                    + "nothing to assess: without a dictionary the system is our shipped one, and without "
                    + "code no difference can be tied to a line they own.");
        }

        List<NotSupplied> not = new ArrayList<>();
        com.fasterxml.jackson.databind.JsonNode ns = m.path("not_supplied");
        // not_supplied is optional, since a missing node has no field names; its keys are not
        // checked against SUPPLIED_KEYS, so any surface name may be declared.
        Iterator<String> notIt = ns.fieldNames();
        while (notIt.hasNext()) {
            String k = notIt.next();
            // A scalar reason is trimmed; a nested list or mapping yields an empty string and so
            // counts as no reason.
            String reason = ns.path(k).asText("").trim();
            if (reason.isEmpty()) {
                throw new HarnessException("not_supplied." + k + " has no reason. \"Not supplied\" without a "
                        + "reason is indistinguishable from an oversight, and the report prints the reason.");
            }
            // has is true even for a supplied key whose value is null, so that case is also
            // reported as a conflict.
            if (supplied.has(k)) {
                throw new HarnessException(k + " is declared both under supplied and under not_supplied. "
                        + "Which is it?");
            }
            not.add(new NotSupplied(k, reason));
        }

        Partner partner = null;
        String partnerName = text(m, "partner.name");
        // partner.contact stays optional; a partner mapping whose name is missing or blank is the
        // only partner shape that fails.
        if (partnerName != null) {
            partner = new Partner(partnerName, text(m, "partner.contact"));
        } else if (m.path("partner").isObject()) {
            throw new HarnessException("partner.name is required when a partner block is present — a "
                    + "contact block with nobody's name on it is worse than none");
        }

        String disclosure = text(m, "disclosure");
        Path decisions = null;
        // decisions is optional, but when it is given it must name an existing path.
        String dec = text(m, "decisions");
        if (dec != null) {
            decisions = existing(dir, dec, "decisions");
        }

        // List.copyOf makes every list in the record unmodifiable.
        return new AssessManifest(customer, from, to, List.copyOf(solutions), exported,
                dictionary, List.copyOf(code), presentation, objectStructures, launchPoints,
                security, configuration, roleBasedApps, List.copyOf(javaJars), List.copyOf(not),
                partner, disclosure, decisions, dir);
    }

    /** One line per declared gap, for the report's "not assessed" section. */
    public List<String> notAssessedLines() {
        List<String> out = new ArrayList<>();
        for (NotSupplied n : notSupplied) {
            // For records built by read, customer is never null, because read rejects a missing
            // customer.
            out.add("`" + n.surface() + "` was declared not supplied by " + customer + " — " + n.reason() + ".");
        }
        return out;
    }

    private static com.fasterxml.jackson.databind.JsonNode at(com.fasterxml.jackson.databind.JsonNode m, String dotted) {
        com.fasterxml.jackson.databind.JsonNode n = m;
        // path never returns null: a missing segment gives a missing node and the rest of the walk
        // stays missing, so partner.name with no partner block ends in a missing node; a key that
        // itself contains a dot cannot be reached.
        for (String seg : dotted.split("\\.")) {
            n = n.path(seg);
        }
        return n;
    }

    private static String text(com.fasterxml.jackson.databind.JsonNode m, String dotted) {
        com.fasterxml.jackson.databind.JsonNode n = at(m, dotted);
        // Only scalars count, and numbers become text, so release: 7.6 gives "7.6"; a null node
        // yields the empty default, and blank results become null.
        String v = n.isValueNode() ? n.asText("").trim() : "";
        return v.isEmpty() ? null : v;
    }

    private static String version(com.fasterxml.jackson.databind.JsonNode m, String dotted) {
        String v = text(m, dotted);
        if (v == null) {
            throw new HarnessException(dotted + " is required");
        }
        try {
            // Only RuntimeException is turned into the message, since that is what a parse failure
            // is expected to throw.
            MaxVersion.parse(v); // validate only; the raw text is what is kept
        } catch (RuntimeException e) {
            throw new HarnessException(dotted + " is not a Maximo version: " + v);
        }
        return v;
    }

    private static Path path(Path dir, com.fasterxml.jackson.databind.JsonNode supplied, String key, String field) {
        com.fasterxml.jackson.databind.JsonNode n = supplied.path(key);
        // An explicit null is treated the same as an absent key.
        if (n.isMissingNode() || n.isNull()) {
            return null;
        }
        if (!n.isTextual()) {
            throw new HarnessException(field + " must be a single path");
        }
        return existing(dir, n.asText(), field);
    }

    private static Path existing(Path dir, String raw, String field) {
        String v = raw == null ? "" : raw.trim();
        if (v.isEmpty()) {
            throw new HarnessException(field + " is empty");
        }
        // Path.resolve returns v itself when v is absolute; normalize removes "." and ".."
        // segments.
        Path p = dir.resolve(v).normalize();
        // Only existence is checked, so a file or a directory is accepted for any surface.
        if (!Files.exists(p)) {
            throw new HarnessException(field + " points at " + v + ", which does not exist under "
                    + dir + ". Paths in manifest.yaml are relative to the manifest, so the package "
                    + "can be moved.");
        }
        return p;
    }
}
