/*
 * Checks that the collect command builds the same package from each of its sources: a JDBC
 * database, a REST server, pages saved from that server, and a zipped migration package. It also
 * checks the scripts collect writes. The database is an H2 file under the temp folder, loaded from
 * a SQL script before every test, so collect() can rely on url and driverJar being set. Packages
 * are compared through contents(), which turns each data file into an unordered set of rows. Some
 * tests then hand a package to assess, to show the package can be read. Failing runs are checked
 * through the exception Main.run throws and through the output folder not existing.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static au.com.tellara.mxh.build.cli.GenerateJobsTest.run;
import static au.com.tellara.mxh.build.cli.Processes.mxh;
import static au.com.tellara.mxh.build.cli.Processes.standIn;
import static org.junit.jupiter.api.Assertions.*;

/** Collect from the stand-in Maximo database (stubs/maximo-db) loaded into an embedded H2. */
class CollectTest {

    /**
     * JUnit gives each test a fresh folder, so the database file, packages and reports of one test
     * never reach another.
     */
    @TempDir Path dir;
    String url;
    String driverJar;

    @BeforeEach
    void database() throws Exception {
        // A file database outlives this connection, so collect's own connection sees the rows.
        // NON_KEYWORDS=VALUE lets H2 accept VALUE as a plain identifier instead of a reserved
        // word.
        url = "jdbc:h2:" + dir.resolve("maximo") + ";NON_KEYWORDS=VALUE";
        try (Connection c = DriverManager.getConnection(url, "maximo", "")) {
            // The script path is resolved against the test run's working directory.
            c.createStatement().execute("RUNSCRIPT FROM '" + Paths.get("stubs/maximo-db/maximo.sql").toAbsolutePath() + "'");
        }
        // Finds the jar or folder the H2 driver was loaded from, which collect receives as
        // --jdbc-jar. Going through toURI decodes escaped characters such as spaces.
        driverJar = Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    private String collect(String out, String... more) {
        // H2 creates the user on first connect with an empty password, so the password variable
        // named here is expected to be unset.
        List<String> a = new ArrayList<>(List.of("collect", "--out", dir.resolve(out).toString(), "--release", "7.6.1.3", "--to", "9.2",
                "--db-url", url, "--db-user", "maximo", "--jdbc-jar", driverJar, "--db-password-env", "MXH_TEST_NO_SUCH_VARIABLE"));
        // Extra arguments such as --smp come after the fixed ones.
        a.addAll(List.of(more));
        return run(0, a.toArray(String[]::new));
    }

    @Test
    void collectsAPackageThatAssessReadsAndDeclaresWhatTheDatabaseLacks() throws Exception {
        assertTrue(collect("pkg").contains("code 2"));
        var manifest = Json.YAML.readTree(dir.resolve("pkg/manifest.yaml").toFile());
        // The kpimain query fails on this database (see the SELECT test), so the manifest records
        // the configuration.KPIMAIN surface as not supplied.
        assertTrue(manifest.path("not_supplied").path("configuration.KPIMAIN").asText().contains("KPIMAIN"));
        // Group membership is exported as a count per group, and the file must hold no individual
        // user ID.
        assertTrue(Files.readString(dir.resolve("pkg/security/groupmembership.json")).contains("\"usercount\" : 2"));
        assertFalse(Files.readString(dir.resolve("pkg/security/groupmembership.json")).contains("JSMITH"));

        // The report must name the collected script file and its launch point, which shows the
        // script rows reached the package.
        run(0, "assess", "--from", dir.resolve("pkg").toString(), "--out", dir.resolve("rep").toString());
        String md = Files.readString(dir.resolve("rep/assessment.md"));
        assertTrue(md.contains("scripts/LABOR_SYNC.py"), md);
        assertTrue(md.contains("launch point LABOR_SYNC_LP"), md);
    }

    @Test
    void anSmpFolderGivesProductsAndDeployedClassesAndAWrongPasswordStops() throws Exception {
        Path smp = dir.resolve("smp");
        // Copies the stubs/smp tree into the temp folder so files can be added without touching
        // the repository. The walk lists each folder before its contents, so every folder exists
        // before files are copied into it.
        try (Stream<Path> s = Files.walk(Paths.get("stubs/smp"))) {
            for (Path p : s.toList()) {
                Path to = smp.resolve(Paths.get("stubs/smp").relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        Path cls = Files.createDirectories(smp.resolve("maximo/applications/maximo/businessobjects/classes/com/acme"));
        // Any valid class file serves here; the bytes come from a class on the test classpath.
        try (var in = getClass().getResourceAsStream("/psdi/mbo/MboConstants.class")) {
            byte[] bytes = in.readAllBytes();
            Files.write(cls.resolve("AcmeWO.class"), bytes);
            // A class with no classes folder above it is packed under its own name.
            Files.write(smp.resolve("maximo/Loose.class"), bytes);
        }
        collect("pkg", "--smp", smp.toString());
        // The product version comes from the SMP folder, and the class under the classes folder is
        // packed into deployed-classes.jar.
        assertEquals("7.6.1.3", Json.MAPPER.readTree(dir.resolve("pkg/configuration/products.json").toFile()).at("/products/maximo/version").asText());
        assertTrue(Files.exists(dir.resolve("pkg/java-jars/deployed-classes.jar")));

        // PATH is set everywhere and is not the database's password.
        HarnessException e = assertThrows(HarnessException.class, () -> Main.run(new String[] {"collect", "--out", dir.resolve("bad").toString(),
                "--release", "7.6.1.3", "--to", "9.2", "--db-url", url, "--db-user", "maximo", "--jdbc-jar", driverJar, "--db-password-env", "PATH"}));
        // The wrong password must stop collect with a connect error whose message does not echo
        // the variable's value. No package folder may be left behind.
        assertTrue(e.getMessage().startsWith("cannot connect"), e.getMessage());
        assertFalse(e.getMessage().contains(System.getenv("PATH")));
        assertFalse(Files.exists(dir.resolve("bad")));
    }

    @Test
    void everySelectExportSqlPrintsRunsOnTheStandIn() throws Exception {
        List<String> failed = new ArrayList<>();
        // With (?m), ^SELECT matches at the start of any line, and [^;]+ can run across line
        // breaks up to the statement's semicolon.
        Matcher m = Pattern.compile("(?m)^SELECT [^;]+").matcher(ExportSql.sql("all"));
        try (Connection c = DriverManager.getConnection(url, "maximo", "")) {
            while (m.find()) {
                try {
                    // The result set is closed at once, since only whether the query runs matters.
                    c.createStatement().executeQuery(m.group()).close();
                } catch (SQLException e) {
                    // Keeps only the table name, for example "SELECT * FROM kpimain" becomes
                    // "kpimain". The greedy .* makes it the last " FROM " on the line.
                    failed.add(m.group().replaceAll(".* FROM (\\w+).*", "$1"));
                }
            }
        }
        // List equality, so exactly these three queries fail, and in the order the SQL prints
        // them.
        assertEquals(List.of("maxifacein", "maxhandler", "kpimain"), failed);
        // The security section counts users rather than listing them, the dictionary section never
        // reads maxgroup, and an unknown section name is an error.
        assertTrue(ExportSql.sql("security").contains("COUNT(*) AS usercount"));
        assertFalse(ExportSql.sql("dictionary").contains("maxgroup"));
        assertThrows(HarnessException.class, () -> ExportSql.sql("nosuch"));
    }

    /** Each data file of a package as a set of rows (JSON array elements, or lines), so row order does not count. */
    private static Map<String, Set<String>> contents(Path pkg) throws Exception {
        // A TreeMap and TreeSets keep paths and rows sorted, so a failed comparison prints in a
        // stable order.
        Map<String, Set<String>> out = new TreeMap<>();
        try (Stream<Path> s = Files.walk(pkg)) {
            for (Path p : s.filter(Files::isRegularFile).toList()) {
                String rel = pkg.relativize(p).toString();
                // The manifest and .mxh-dd files are skipped, at the top or at any depth, so only
                // data files are compared.
                if (rel.equals("manifest.yaml") || rel.startsWith(".mxh-dd") || rel.contains("/.mxh-dd/")) continue;
                Set<String> rows = new TreeSet<>();
                // Each top-level element is stored in canonical form, so key order does not count.
                // Identical rows collapse into one entry.
                if (rel.endsWith(".json")) Json.MAPPER.readTree(p.toFile()).forEach(n -> rows.add(Json.canonical(n)));
                else rows.addAll(Files.readAllLines(p));
                out.put(rel, rows);
            }
        }
        return out;
    }

    @Test
    void theRestApiAndPagesSavedFromItGiveTheDatabasesPackage() throws Exception {
        collect("db");
        StringBuilder base = new StringBuilder();
        // The server script takes the key it accepts, and its first printed line is the base URL.
        Process api = standIn(List.of("python3", "stubs/maximo-rest/server.py", "k3y"), base);
        try {
            // Runs in a child JVM with dir as the working directory, so the relative --out rest
            // lands under dir. The key is passed through MXH_APIKEY.
            mxh(dir, Map.of("MXH_APIKEY", "k3y"), 0, "collect", "--out", "rest", "--release", "7.6.1.3", "--to", "9.2", "--url", base.toString());
            // A key the server refuses ends the run with exit code 2.
            assertTrue(mxh(dir, Map.of("MXH_APIKEY", "wrong"), 2, "collect", "--out", "bad", "--release", "7.6.1.3", "--to", "9.2",
                    "--url", base.toString()).contains("refused the apikey"));
            // Saved the way mxh-capture.ps1 saves them: <structure>/<page>.json, UTF-8 with a byte order mark.
            var http = java.net.http.HttpClient.newHttpClient();
            for (Collect.Structure st : Collect.FEW) {
                var res = http.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "/api/os/" + st.name().toLowerCase()
                        + "?lean=1&oslc.select=*&oslc.pageSize=100&pageno=1")).header("apikey", "k3y").build(), java.net.http.HttpResponse.BodyHandlers.ofString());
                Files.createDirectories(dir.resolve("capture").resolve(st.name()));
                Files.writeString(dir.resolve("capture").resolve(st.name()).resolve("1.json"), "\uFEFF" + res.body());
            }
        } finally {
            // Stops the Python process even when a check above fails.
            api.destroy();
        }
        // The REST route and the saved pages must each give the database's package, file for file
        // and row for row.
        assertEquals(contents(dir.resolve("db")), contents(dir.resolve("rest")));
        run(0, "collect", "--out", dir.resolve("captured").toString(), "--release", "7.6.1.3", "--to", "9.2", "--captured", dir.resolve("capture").toString());
        assertEquals(contents(dir.resolve("db")), contents(dir.resolve("captured")));

        // A capture with only the security pages serves no surface a package needs.
        try (Stream<Path> s = Files.list(dir.resolve("capture"))) {
            // Deletes every structure folder except MXH_SECURITY. Reverse order deletes entries
            // before their folders, since a folder that is not empty cannot be deleted.
            for (Path p : s.filter(p -> !p.getFileName().toString().equals("MXH_SECURITY")).toList())
                Files.walk(p).sorted(java.util.Comparator.reverseOrder()).forEach(x -> x.toFile().delete());
        }
        // A capture that serves no needed surface makes collect throw and create no output folder.
        assertThrows(HarnessException.class, () -> Main.run(new String[] {"collect", "--out", dir.resolve("empty").toString(),
                "--release", "7.6.1.3", "--to", "9.2", "--captured", dir.resolve("capture").toString()}));
        assertFalse(Files.exists(dir.resolve("empty")));
    }

    @Test
    void aMigrationManagerPackageGivesAPackageAssessReads() throws Exception {
        Path zip = dir.resolve("mm.zip");
        try (var z = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip))) {
            z.putNextEntry(new java.util.zip.ZipEntry("DMMAXOBJECTCFG.xml"));
            // Defines a LABOR attribute LA10 as ALN with length 10.
            z.write(("<SyncDMMAXOBJECTCFG><DMMAXOBJECTCFGSet><MAXOBJECTCFG><OBJECTNAME>LABOR</OBJECTNAME>"
                    + "<MAXATTRIBUTECFG><OBJECTNAME>LABOR</OBJECTNAME><ATTRIBUTENAME>LA10</ATTRIBUTENAME><MAXTYPE>ALN</MAXTYPE><LENGTH>10</LENGTH></MAXATTRIBUTECFG>"
                    + "</MAXOBJECTCFG></DMMAXOBJECTCFGSet></SyncDMMAXOBJECTCFG>").getBytes());
            z.putNextEntry(new java.util.zip.ZipEntry("DMAUTOSCRIPT.xml"));
            // Defines a jython script on LABOR whose one source line reads LA10, with a launch
            // point attached.
            z.write(("<SyncDMAUTOSCRIPT><DMAUTOSCRIPTSet><AUTOSCRIPT><AUTOSCRIPT>LABOR_SYNC</AUTOSCRIPT><SCRIPTLANGUAGE>jython</SCRIPTLANGUAGE>"
                    + "<SOURCE>mbo.getString(\"LA10\")</SOURCE><SCRIPTLAUNCHPOINT><LAUNCHPOINTNAME>LP</LAUNCHPOINTNAME><AUTOSCRIPT>LABOR_SYNC</AUTOSCRIPT>"
                    + "<OBJECTNAME>LABOR</OBJECTNAME></SCRIPTLAUNCHPOINT></AUTOSCRIPT></DMAUTOSCRIPTSet></SyncDMAUTOSCRIPT>").getBytes());
        }
        run(0, "collect", "--out", dir.resolve("pkg").toString(), "--release", "9.1", "--to", "9.2", "--package", zip.toString());
        run(0, "assess", "--from", dir.resolve("pkg").toString(), "--out", dir.resolve("rep").toString());
        assertTrue(Files.readString(dir.resolve("rep/assessment.md")).contains("scripts/LABOR_SYNC.py:1"));
    }

    @Test
    void theGeneratedScriptsNameTheStructuresCollectReads() throws Exception {
        for (String plan : new String[] {"few", "one"}) {
            Path d = dir.resolve(plan);
            // Writes the create and remove scripts for the chosen plan into d.
            run(0, "collect", "--structures-script", d.toString(), "--structures-plan", plan);
            // py_compile checks syntax only, and the merged error stream puts Python's error text
            // into the failure message.
            Process py = new ProcessBuilder("python3", "-m", "py_compile", d.resolve("mxh-structures-create.py").toString(),
                    d.resolve("mxh-structures-remove.py").toString()).redirectErrorStream(true).start();
            assertEquals(0, py.waitFor(), new String(py.getInputStream().readAllBytes()));
            for (Collect.Structure st : plan.equals("few") ? Collect.FEW : Collect.ONE)
                assertTrue(Files.readString(d.resolve("mxh-structures-create.py")).contains("\"" + st.name() + "\""), st.name());
        }
        run(0, "collect", "--capture-script", dir.toString());
        String ps = Files.readString(dir.resolve("mxh-capture.ps1"));
        // The capture script must quote each structure of the few plan and mention SHA256.
        for (Collect.Structure st : Collect.FEW) assertTrue(ps.contains("'" + st.name() + "'"), st.name());
        assertTrue(ps.contains("SHA256"));
    }
}
