package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** {@code mxh export-sql}: print, or write, the read-only SELECTs for Db2, Oracle and SQL Server.
 *
 *  <p>The dictionary and security parts come from the shipped {@code export-dd.sql}; the launch-point
 *  and configuration parts are built from {@link Collect}'s column lists.
 *
 *  <p>It runs nothing. So it needs no database, no driver and no credential. */
public final class ExportSql {
    private ExportSql() {}

    static final List<String> PARTS = List.of("dictionary", "security", "launch-points", "configuration");

    public static int run(List<String> pos, Map<String, List<String>> opt, PrintStream console) {
        // Only the first positional argument is read; any others are ignored.
        String part = pos.isEmpty() ? "all" : pos.get(0);
        // The SQL is built before --out is looked at, so an unknown part fails before any file or
        // folder is created.
        String sql = sql(part);

        String out = Main.one(opt, "out", null);
        if (out == null) {
            console.print(sql);
            return 0;
        }
        try {
            Path file = Path.of(out);
            // A bare file name has no parent, and createDirectories cannot take null.
            if (file.getParent() != null) {
                Files.createDirectories(file.getParent());
            }
            Files.writeString(file, sql);
        } catch (Exception e) {
            throw new HarnessException("export-sql: write " + out + ": " + e.getMessage(), e);
        }
        console.println("wrote " + out + " (" + part + ")");
        return 0;
    }

    /** The SQL for one part, or {@code all}. The shipped file is split at the security-surface marker:
     *  everything before it is the dictionary part, the marker and the rest are the security part. */
    public static String sql(String part) {
        if (!part.equals("all") && !PARTS.contains(part)) {
            throw new HarnessException("export-sql: unknown part " + part + ". "
                    + "Use one of " + String.join(", ", PARTS) + " or all");
        }
        StringBuilder b = new StringBuilder();
        b.append("-- mxh ").append(Assess.engineVersion())
                .append(" export SQL: read-only SELECTs for Db2, Oracle and SQL Server.\n");
        b.append("-- Run them against a lower environment that matches production customisations.\n\n");

        String file = shipped();
        // The marker must match the shipped file character for character. Without it the whole
        // file is the dictionary part and the security part is empty.
        int cut = file.indexOf("-- OPTIONAL: the security surface");
        String dictionary = cut < 0 ? file : file.substring(0, cut);
        String security = cut < 0 ? "" : file.substring(cut);

        if (part.equals("all") || part.equals("dictionary")) {
            // Each part is stripped and followed by one blank line, so parts never run together.
            b.append(dictionary.strip()).append("\n\n");
        }
        if (part.equals("all") || part.equals("security")) {
            b.append(security.strip()).append("\n\n");
        }
        if (part.equals("all") || part.equals("launch-points")) {
            b.append("-- ---------------------------------------------------------------------------------------------\n");
            b.append("-- Launch points: write each result as a JSON array of row objects into launch-points/.\n\n");
            b.append(select("scriptlaunchpoint.json", "SCRIPTLAUNCHPOINT", Collect.LAUNCH_POINT_COLUMNS));
            b.append(select("launchpointvars.json", "LAUNCHPOINTVARS", Collect.LAUNCH_POINT_VAR_COLUMNS));
        }
        if (part.equals("all") || part.equals("configuration")) {
            b.append("-- ---------------------------------------------------------------------------------------------\n");
            b.append("-- Configuration: write each result as a JSON array of row objects into configuration/.\n");
            b.append("-- Every table is optional; export the ones you run. Review the rows for credentials first.\n\n");
            for (Object[][] group : List.of(Collect.CONFIG_TABLES, Collect.WORKFLOW_TABLES)) {
                for (Object[] t : group) {
                    // Each table row is file name, table name, column list. A row of any other
                    // shape fails with a ClassCastException here.
                    @SuppressWarnings("unchecked") List<String> cols = (List<String>) t[2];
                    b.append(select((String) t[0], (String) t[1], cols));
                }
            }
        }
        // Trailing blank lines from the last part are collapsed to a single final newline.
        return b.toString().stripTrailing() + "\n";
    }

    /** One SELECT, straight from {@link Collect}'s lists, headed by the name of the file its result
     *  goes into. */
    private static String select(String file, String table, List<String> columns) {
        // The table name is lowercased; the column names are used exactly as Collect lists them.
        return "-- " + file + "\nSELECT " + String.join(", ", columns) + " FROM " + table.toLowerCase() + ";\n\n";
    }

    /** The shipped export SQL from the classpath, else from the working tree. Failing to load it is a
     *  broken build, not a user error. */
    private static String shipped() {
        try (InputStream in = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("mxh/sql/export-dd.sql")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
            // fall through to the working tree
        }
        Path local = Path.of("sql/export-dd.sql");
        try {
            if (Files.isRegularFile(local)) {
                return Files.readString(local);
            }
        } catch (Exception ignored) {
            // nothing to read
        }
        throw new HarnessException("export-sql: the export SQL is missing from this build");
    }
}
