/*
 * Builds a read-only Db2 preflight script as one string from a report's JSON and never runs it. A
 * fixed header comes first, then up to five checks in a fixed order, PF-01 to PF-05, each added
 * only when the report supports it. PF-01 and PF-04 depend on which readiness family names are
 * present; PF-02, PF-03 and PF-05 depend on findings of particular kinds. Lengths are parsed from
 * each finding's message text, and object and attribute names are copied into SQL literals only
 * when they pass the identifier check.
 */
package au.com.tellara.mxh.build.report;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run-specific preflight SQL. Generated from report findings and
 * deliberately read-only; every returned row is a review candidate.
 */
public final class Preflight {

    private Preflight() {}

    /**
     * A report with no matching families or findings produces only the header comment block.
     */
    public static String sql(JsonNode report) {
        StringBuilder sb = new StringBuilder("-- MXH data preflight | Db2 | run "
                + report.path("runId").asText() + "\n"
                + "-- Read-only statements. Generated, not executed. Run with the approved schema/search path.\n"
                + "-- Source checks identify candidates; acceptance requires the intended upgraded customer target.\n"
                + "-- A returned row is a review candidate, not automatic permission to change data.\n\n");

        // Derive the check list from the readiness families, projecting
        // them when the report does not carry them.
        Set<String> families = new TreeSet<>();
        // The families are only tested with contains, so the TreeSet just drops duplicate family
        // names; its ordering does not affect the output.
        JsonNode readiness = report.has("readiness")
                ? report.path("readiness") : Readiness.project(report);
        for (JsonNode family : readiness.path("families")) {
            families.add(family.path("family").asText());
        }
        if (families.contains("unit-of-measure")) {
            // UPPER collapses capitalisation; it intentionally does not claim
            // that a literal space/underscore/hyphen difference is a defect.
            sb.append("-- PF-01 | Unit-code normalisation: source data. Review collisions and all linked consumers.\n"
                    + "SELECT UPPER(MEASUREUNITID) AS NORMALISED_CODE, COUNT(DISTINCT MEASUREUNITID) AS VARIANTS\n"
                    + "FROM MEASUREUNIT GROUP BY UPPER(MEASUREUNITID) "
                    + "HAVING COUNT(DISTINCT MEASUREUNITID) > 1;\n"
                    + "-- Inventory the actual same-as family before selecting its persistent consumers for data checks.\n"
                    + "SELECT OBJECTNAME, ATTRIBUTENAME, MAXTYPE, LENGTH, PERSISTENT, "
                    + "SAMEASOBJECT, SAMEASATTRIBUTE\n"
                    + "FROM MAXATTRIBUTE WHERE UPPER(SAMEASOBJECT) = 'MEASUREUNIT'\n"
                    + "OR (UPPER(OBJECTNAME) = 'MEASUREUNIT' AND UPPER(ATTRIBUTENAME) = 'MEASUREUNITID')\n"
                    + "ORDER BY OBJECTNAME, ATTRIBUTENAME;\n\n");
        }

        // Each matching finding appends its own PF-02 block, so two such findings for
        // CTRLCONDITION.CONDITIONNUM produce the block twice.
        for (JsonNode f : report.path("findings")) {
            if (f.path("object").asText().equals("CTRLCONDITION")
                    && f.path("attribute").asText().equals("CONDITIONNUM")
                    && f.path("kind").asText().equals("length-changed")) {
                // A message without a parsable length pair contributes no PF-02 block.
                int[] lengths = lengths(f);
                if (lengths == null) {
                    continue;
                }
                // lengths[1] is the target length, so a message "length 20 → 12" yields WHERE
                // LENGTH(CONDITIONNUM) > 12. Unlike PF-03, this block is emitted whether the
                // length shrinks or grows.
                sb.append("-- PF-02 | Condition identifiers: source values beyond the compared target length.\n"
                        + "SELECT CONDITIONNUM, LENGTH(CONDITIONNUM) AS ACTUAL_LENGTH FROM CTRLCONDITION\n"
                        + "WHERE LENGTH(CONDITIONNUM) > " + lengths[1] + ";\n"
                        + "SELECT UPPER(CONDITIONNUM) AS NORMALISED_ID, COUNT(DISTINCT CONDITIONNUM) AS VARIANTS\n"
                        + "FROM CTRLCONDITION GROUP BY UPPER(CONDITIONNUM) "
                        + "HAVING COUNT(DISTINCT CONDITIONNUM) > 1;\n\n");
            }
        }

        List<String> rows = new ArrayList<>();
        for (JsonNode f : report.path("findings")) {
            if (!f.path("kind").asText().equals("length-changed")) {
                continue;
            }
            int[] lengths = lengths(f);
            String object = f.path("object").asText();
            String attribute = f.path("attribute").asText();
            // Only shrinking lengths, and only plain identifiers go into the SQL.
            if (lengths == null || !(lengths[0] > lengths[1])
                    || !identifier(object) || !identifier(attribute)) {
                continue;
            }
            // For a message "length 100 → 50" on ASSET.DESCRIPTION this adds
            // ('ASSET','DESCRIPTION',100); "length 50 → 100" was skipped above because only a
            // shrink is kept.
            rows.add("('" + object + "','" + attribute + "'," + lengths[0] + ")");
        }
        // The LEFT JOIN with the IS NULL test also reports attributes absent from the target
        // metadata, besides those whose target length is below the source length. Target names are
        // uppercased to match the uppercase literals.
        if (!rows.isEmpty()) {
            // This statement reads target metadata, so it runs only after the upgrade.
            sb.append("-- PF-03 | Run AFTER upgrade: identify source lengths not preserved in target metadata.\n"
                    + "-- Includes installation-specific lengths; a smaller result needs a business/data decision.\n"
                    + "WITH EXPECTED (OBJECTNAME, ATTRIBUTENAME, SOURCE_LENGTH) AS (VALUES\n"
                    + String.join(",\n", rows) + ")\n"
                    + "SELECT E.OBJECTNAME, E.ATTRIBUTENAME, E.SOURCE_LENGTH, M.LENGTH AS TARGET_LENGTH, "
                    + "M.MAXTYPE, M.PERSISTENT\n"
                    + "FROM EXPECTED E LEFT JOIN MAXATTRIBUTE M ON UPPER(M.OBJECTNAME)=E.OBJECTNAME\n"
                    + "AND UPPER(M.ATTRIBUTENAME)=E.ATTRIBUTENAME\n"
                    + "WHERE M.ATTRIBUTENAME IS NULL OR M.LENGTH < E.SOURCE_LENGTH\n"
                    + "ORDER BY E.OBJECTNAME, E.ATTRIBUTENAME;\n\n");
        }

        if (families.contains("identity-transition")) {
            sb.append("-- PF-04 | Identity candidates. MAS identity owner defines accepted case and uniqueness scope.\n"
                    + "SELECT UPPER(LOGINID) AS NORMALISED_LOGIN, COUNT(DISTINCT LOGINID) AS VARIANTS\n"
                    + "FROM MAXUSER GROUP BY UPPER(LOGINID) HAVING COUNT(DISTINCT LOGINID) > 1;\n"
                    + "-- SQL does not prove identity synchronisation or provisioning behaviour; exercise both on the target.\n\n");
        }

        // Collects one OR term per required-changed finding whose names pass the identifier check;
        // no length is needed here.
        List<String> required = new ArrayList<>();
        for (JsonNode f : report.path("findings")) {
            if (!f.path("kind").asText().equals("required-changed")) {
                continue;
            }
            String object = f.path("object").asText();
            String attribute = f.path("attribute").asText();
            if (!identifier(object) || !identifier(attribute)) {
                continue;
            }
            required.add("(UPPER(OBJECTNAME)='" + object
                    + "' AND UPPER(ATTRIBUTENAME)='" + attribute + "')");
        }
        if (!required.isEmpty()) {
            // As the last section, this block ends with a single newline rather than a blank line.
            sb.append("-- PF-05 | Run AFTER upgrade: required/default/autokey metadata.\n"
                    + "-- Confirm generation and the actual insert path; metadata alone cannot prove an insert succeeds.\n"
                    + "SELECT OBJECTNAME, ATTRIBUTENAME, REQUIRED, DEFAULTVALUE, AUTOKEYNAME, PERSISTENT\n"
                    + "FROM MAXATTRIBUTE WHERE " + String.join(" OR\n", required)
                    + "\nORDER BY OBJECTNAME, ATTRIBUTENAME;\n");
        }
        return sb.toString();
    }

    /**
     * Accepts only an uppercase letter followed by uppercase letters, digits or underscores, so
     * lowercase names, spaces and quotes are rejected and that finding is left out of the SQL.
     */
    private static boolean identifier(String s) {
        return s.matches("[A-Z][A-Z0-9_]*");
    }

    /** The source and target lengths stated in a finding's message, or null. */
    private static int[] lengths(JsonNode finding) {
        // Reads only the first "length N → M" match in the message, with N as the source length
        // and M as the target length. A digit run too large for an int makes parseInt throw
        // NumberFormatException.
        Matcher m = Pattern.compile("length (\\d+) \u2192 (\\d+)")
                .matcher(finding.path("message").asText());
        return m.find() ? new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) } : null;
    }
}
