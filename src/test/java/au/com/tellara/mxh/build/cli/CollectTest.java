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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static au.com.tellara.mxh.build.cli.GenerateJobsTest.run;
import static org.junit.jupiter.api.Assertions.*;

/** Collect from the stand-in Maximo database (stubs/maximo-db) loaded into an embedded H2. */
class CollectTest {

    @TempDir Path dir;
    String url;
    String driverJar;

    @BeforeEach
    void database() throws Exception {
        url = "jdbc:h2:" + dir.resolve("maximo") + ";NON_KEYWORDS=VALUE";
        try (Connection c = DriverManager.getConnection(url, "maximo", "")) {
            c.createStatement().execute("RUNSCRIPT FROM '" + Paths.get("stubs/maximo-db/maximo.sql").toAbsolutePath() + "'");
        }
        driverJar = Paths.get(org.h2.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    private String collect(String out, String... more) {
        List<String> a = new ArrayList<>(List.of("collect", "--out", dir.resolve(out).toString(), "--release", "7.6.1.3", "--to", "9.2",
                "--db-url", url, "--db-user", "maximo", "--jdbc-jar", driverJar, "--db-password-env", "MXH_TEST_NO_SUCH_VARIABLE"));
        a.addAll(List.of(more));
        return run(0, a.toArray(String[]::new));
    }

    @Test
    void collectsAPackageThatAssessReadsAndDeclaresWhatTheDatabaseLacks() throws Exception {
        assertTrue(collect("pkg").contains("code 2"));
        var manifest = Json.YAML.readTree(dir.resolve("pkg/manifest.yaml").toFile());
        assertTrue(manifest.path("not_supplied").path("configuration.KPIMAIN").asText().contains("KPIMAIN"));
        assertTrue(Files.readString(dir.resolve("pkg/security/groupmembership.json")).contains("\"usercount\" : 2"));
        assertFalse(Files.readString(dir.resolve("pkg/security/groupmembership.json")).contains("JSMITH"));

        run(0, "assess", "--from", dir.resolve("pkg").toString(), "--out", dir.resolve("rep").toString());
        String md = Files.readString(dir.resolve("rep/assessment.md"));
        assertTrue(md.contains("scripts/LABOR_SYNC.py"), md);
        assertTrue(md.contains("launch point LABOR_SYNC_LP"), md);
    }

    @Test
    void anSmpFolderGivesProductsAndDeployedClassesAndAWrongPasswordStops() throws Exception {
        Path smp = dir.resolve("smp");
        try (Stream<Path> s = Files.walk(Paths.get("stubs/smp"))) {
            for (Path p : s.toList()) {
                Path to = smp.resolve(Paths.get("stubs/smp").relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        Path cls = Files.createDirectories(smp.resolve("maximo/applications/maximo/businessobjects/classes/com/acme"));
        try (var in = getClass().getResourceAsStream("/psdi/mbo/MboConstants.class")) {
            Files.write(cls.resolve("AcmeWO.class"), in.readAllBytes());
        }
        collect("pkg", "--smp", smp.toString());
        assertEquals("7.6.1.3", Json.MAPPER.readTree(dir.resolve("pkg/configuration/products.json").toFile()).at("/products/maximo/version").asText());
        assertTrue(Files.exists(dir.resolve("pkg/java-jars/deployed-classes.jar")));

        // PATH is set everywhere and is not the database's password.
        HarnessException e = assertThrows(HarnessException.class, () -> Main.run(new String[] {"collect", "--out", dir.resolve("bad").toString(),
                "--release", "7.6.1.3", "--to", "9.2", "--db-url", url, "--db-user", "maximo", "--jdbc-jar", driverJar, "--db-password-env", "PATH"}));
        assertTrue(e.getMessage().startsWith("cannot connect"), e.getMessage());
        assertFalse(e.getMessage().contains(System.getenv("PATH")));
        assertFalse(Files.exists(dir.resolve("bad")));
    }

    @Test
    void everySelectExportSqlPrintsRunsOnTheStandIn() throws Exception {
        List<String> failed = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^SELECT [^;]+").matcher(ExportSql.sql("all"));
        try (Connection c = DriverManager.getConnection(url, "maximo", "")) {
            while (m.find()) {
                try {
                    c.createStatement().executeQuery(m.group()).close();
                } catch (SQLException e) {
                    failed.add(m.group().replaceAll(".* FROM (\\w+).*", "$1"));
                }
            }
        }
        assertEquals(List.of("maxifacein", "maxhandler", "kpimain"), failed);
        assertTrue(ExportSql.sql("security").contains("COUNT(*) AS usercount"));
        assertFalse(ExportSql.sql("dictionary").contains("maxgroup"));
        assertThrows(HarnessException.class, () -> ExportSql.sql("nosuch"));
    }
}
