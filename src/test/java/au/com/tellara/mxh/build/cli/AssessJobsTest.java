/*
 * Runs assess and the commands that follow it end to end over two small Python scripts, one
 * reading LA10 and one clean. The assess helper fixes releases 9.1 to 9.2 and the code folder,
 * appends extra options, and returns run's text so tests can search its summary. Tests check
 * written files, the cited script line, byte-identical workbooks, closure counts, target evidence,
 * and that bad input throws HarnessException.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static au.com.tellara.mxh.build.cli.GenerateJobsTest.run;
import static org.junit.jupiter.api.Assertions.*;

class AssessJobsTest {

    @TempDir Path dir;

    /** A script on LABOR that reads LA10, which 9.2 drops, and a clean one. */
    private Path scripts(String name) throws Exception {
        Path s = Files.createDirectories(dir.resolve(name));
        // LA10 is read on the script's third line, after the launch-point comment and the
        // assignment, which is why the finding's site ends in LABOR_SYNC.py:3.
        Files.writeString(s.resolve("LABOR_SYNC.py"), "# launch point: LABOR\nlabor = mbo\nif labor.getString(\"LA10\") == \"C\":\n    labor.setValue(\"WORKSITE\", \"B\")\n");
        // Touches only DESCRIPTION on WORKORDER, so the summary still counts 1 blocking.
        Files.writeString(s.resolve("WO_CLEAN.py"), "# launch point: WORKORDER\nmbo.setValue(\"DESCRIPTION\", \"x\")\n");
        return s;
    }

    private String assess(Path code, String out, String... more) {
        String[] base = {"assess", "--from", "9.1", "--to", "9.2", "--code", code.toString(), "--out", dir.resolve(out).toString()};
        // Copies base into a longer array and places the extra options after --out.
        String[] argv = java.util.Arrays.copyOf(base, base.length + more.length);
        System.arraycopy(more, 0, argv, base.length, more.length);
        return run(0, argv);
    }

    @Test
    void assessCitesTheScriptLineAndWritesTheSameWorkbookTwice() throws Exception {
        Path code = scripts("scripts");
        assertTrue(assess(code, "a").contains("1 blocking"));
        assess(code, "b");
        for (String f : new String[] {"readiness.html", "assessment.md", "brief.html", "report.html", "evidence.html", "explorer.html", "mxh.lock.json"})
            assertTrue(Files.exists(dir.resolve("a").resolve(f)), f);
        var finding = Json.MAPPER.readTree(dir.resolve("a/assessment.json").toFile()).path("findings").path(0);
        assertEquals("LA10", finding.path("attribute").asText());
        assertTrue(finding.path("sites").path(0).asText().endsWith("LABOR_SYNC.py:3"), finding.toString());
        // Two runs into separate folders must give the same findings.xlsx bytes, so the workbook
        // holds nothing that varies between runs.
        assertArrayEquals(Files.readAllBytes(dir.resolve("a/findings.xlsx")), Files.readAllBytes(dir.resolve("b/findings.xlsx")));
        // Main.run is called directly so the HarnessException surfaces: first with no --to, then
        // with a target release of 9.9 that assess refuses.
        assertThrows(HarnessException.class, () -> Main.run(new String[] {"assess", "--from", "9.1"}));
        assertThrows(HarnessException.class, () -> Main.run(new String[] {"assess", "--from", "9.1", "--to", "9.9"}));
    }

    @Test
    void verifyClosureClosesTheFindingOnlyOnceTheScriptIsFixed() throws Exception {
        Path code = scripts("scripts");
        assess(code, "base");
        Path export = Files.createDirectories(dir.resolve("export"));
        // The export lists LABOR with only LABORCODE, so LA10 is absent from it.
        Files.writeString(export.resolve("maxobject.csv"), "OBJECTNAME\nASSET\nLABOR\nLOCATIONS\nWORKORDER\n");
        Files.writeString(export.resolve("maxattribute.csv"), "OBJECTNAME,ATTRIBUTENAME,MAXTYPE\nASSET,ASSETNUM,UPPER\nLABOR,LABORCODE,UPPER\nLOCATIONS,LOCATION,UPPER\nWORKORDER,WONUM,UPPER\n");
        String[] argv = {"verify-closure", "--baseline", dir.resolve("base").toString(), "--code", code.toString(),
                "--export", export.toString(), "--out", dir.resolve("c").toString()};
        // The script still reads LA10, so the one finding stays open.
        assertTrue(run(0, argv).contains("0 of 1 closed, 1 not closed"));
        Files.writeString(code.resolve("LABOR_SYNC.py"), "# launch point: LABOR\nlabor = mbo\nlabor.setValue(\"WORKSITE\", \"B\")\n");
        // Once the script stops reading LA10, the same arguments report the finding closed.
        assertTrue(run(0, argv).contains("1 of 1 closed"));
    }

    @Test
    void publishAndDecisionReportsFollowAnAssessment() throws Exception {
        assess(scripts("scripts"), "a");
        assertTrue(run(0, "publish-report", "--from", dir.resolve("a").toString(), "--out", dir.resolve("pub").toString())
                .contains("no script, source, registry, derivation or non-GA release named"));
        // The published copy of assessment.json must not contain the text .dbc.
        assertFalse(Files.readString(dir.resolve("pub/assessment.json")).contains(".dbc"));
        run(0, "decision-report", "--from", dir.resolve("a").toString(), "--out", dir.resolve("dec").toString());
        for (String f : new String[] {"decision.html", "decision.json", "actions.xlsx"}) assertTrue(Files.exists(dir.resolve("dec").resolve(f)), f);

        // A customer name that carries method vocabulary cannot be rewritten away, so publishing refuses.
        Path pkg = Files.createDirectories(dir.resolve("pkg"));
        Files.move(dir.resolve("scripts"), pkg.resolve("scripts"));
        Files.writeString(pkg.resolve("manifest.yaml"), "customer: Harvest Foods\nestate: {release: \"9.1\", exported: \"2026-12-01\"}\n"
                + "target: {release: \"9.2\"}\nsupplied: {code: [scripts]}\n");
        // Assessing this package succeeds; the refusal comes only at publish-report.
        run(0, "assess", "--from", pkg.toString(), "--out", dir.resolve("h").toString());
        assertThrows(HarnessException.class, () -> Main.run(new String[] {"publish-report", "--from", dir.resolve("h").toString(), "--out", dir.resolve("hp").toString()}));
    }

    @Test
    void targetEvidenceWitnessesAFieldAndRefusesABadSnapshot() throws Exception {
        Path code = scripts("scripts");
        Path lab = Files.createDirectories(dir.resolve("lab"));
        Files.writeString(lab.resolve("maxattribute.csv"), "OBJECTNAME,ATTRIBUTENAME,LENGTH,REQUIRED\nLABOR,LA10,10,0\n");
        // Hash of the snapshot file's exact bytes, which the manifest below must list for it.
        String sha = Json.sha256(Files.readAllBytes(lab.resolve("maxattribute.csv")));
        String manifest = "{\"release\":\"%s\",\"capturedAt\":\"2026-12-10\",\"complete\":%s,\"files\":{\"maxattribute.csv\":\"%s\"}}";
        Files.writeString(lab.resolve("target-evidence.json"), manifest.formatted("9.2", true, sha));
        // With LA10 present in the 9.2 snapshot, the finding drops from blocking to review as
        // target-presence-review.
        assertTrue(assess(code, "a", "--target-evidence", lab.toString()).contains("0 blocking, 1 review"));
        assertEquals("target-presence-review", Json.MAPPER.readTree(dir.resolve("a/assessment.json").toFile()).at("/findings/0/kind").asText());

        // Three bad manifests: marked incomplete, captured from 9.1 instead of the 9.2 target, and
        // a file hash that does not match.
        for (String bad : new String[] {manifest.formatted("9.2", false, sha), manifest.formatted("9.1", true, sha), manifest.formatted("9.2", true, "00")}) {
            Files.writeString(lab.resolve("target-evidence.json"), bad);
            // The manifest text serves as the assertion message, naming which variant failed to
            // throw.
            assertThrows(HarnessException.class, () -> assess(code, "b", "--target-evidence", lab.toString()), bad);
        }
    }
}
