/*
 * Tests the release and maintenance commands: regenerating committed files, the integration check,
 * init, change-watch stubs, the psdi shim matrix, reporting commands, pack signing and licences.
 * Every command runs in the same JVM, through run() or Main.run. Repository paths such as
 * mxh-mbo/... are relative, so these tests read files from the working directory of the test run.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

import static au.com.tellara.mxh.build.cli.GenerateJobsTest.run;
import static org.junit.jupiter.api.Assertions.*;

class ReleaseJobsTest {

    @TempDir Path dir;
    /**
     * The committed baselines and ecosystem files that the first test regenerates and compares.
     */
    static final Path CHANGES = Paths.get("mxh-mbo/src/main/resources/mxh/changes");

    @Test
    void baselinesAndEcosystemRegenerateTheCommittedFiles() throws Exception {
        run(0, "baselines", "--out", dir.resolve("baselines.json").toString());
        // Exact text equality, so any change to the generator also needs the committed file
        // regenerated.
        assertEquals(Files.readString(CHANGES.resolve("baselines.json")), Files.readString(dir.resolve("baselines.json")));
        run(0, "ecosystem", "--out", dir.resolve("ecosystem.json").toString());
        assertEquals(Files.readString(CHANGES.resolve("ecosystem.json")), Files.readString(dir.resolve("ecosystem.json")));
    }

    @Test
    void integrationCheckPassesOnItsOwnPackageAndFailsOnAnEdit() throws Exception {
        String out = dir.resolve("integration").toString();
        run(0, "integration", "--out", out);
        assertTrue(run(0, "integration", "--out", out, "--check").contains("integration package current"));
        // Overwriting one file of the package makes --check exit 1.
        Files.writeString(dir.resolve("integration/retired-claims.json"), "{}");
        run(1, "integration", "--out", out, "--check");
    }

    @Test
    void initWritesTheProjectLayerAndGeneratesOnce() throws Exception {
        Path repo = Files.createDirectories(dir.resolve("acme/scripts"));
        // A single tagged script, which init's code scan picks up.
        Files.writeString(repo.resolve("WO_SAVE.py"), "# mxh:object=WORKORDER\nmbo.setValue(\"DESCRIPTION\", \"x\")\n");
        run(0, "init", "--dir", dir.resolve("acme").toString());
        assertTrue(Files.readString(dir.resolve("acme/mxh/bundles/acme.yaml")).contains("source.code-scan"));
        // The profile puts the optional mxh-build bundle before the project's own bundle.
        assertTrue(Files.readString(dir.resolve("acme/mxh/profiles/mas-9.2.yaml")).contains("\"?mxh-build\", acme"));
        // init also runs generate once, leaving a drift report.
        assertTrue(Files.exists(dir.resolve("acme/build/mxh/9.2/reports/drift.md")));
    }

    @Test
    void changeWatchStubsWriteOneRowPerUnmodelledItem() throws Exception {
        // Only the first item is for 9.2. The stub file takes its name from the last segment of
        // the item's link.
        Files.writeString(dir.resolve("feed.md"), """
                - **[DEPRECATION] Labor user fields removed** (9.2) _(2026-06)_
                  What changed: the LA columns on LABOR are dropped.
                  https://changewatch.example/change-watch/labor-user-fields
                - **[SUPPORT] Only for an older release** (9.1) _(2025-01)_
                  https://changewatch.example/change-watch/older
                """);
        run(0, "change-watch-stubs", "--profile", "mas-9.2", "--feed", dir.resolve("feed.md").toString(), "--out", dir.resolve("stubs").toString());
        assertTrue(Files.readString(dir.resolve("stubs/labor-user-fields.yaml")).contains("since: \"9.2\""));
        // The 9.1 item gets no stub under the 9.2 profile.
        assertFalse(Files.exists(dir.resolve("stubs/older.yaml")));
    }

    @Test
    void verifyPsdiShimWritesTheMatrixAndFailsOnAGap() throws Exception {
        Path corpus = Files.createDirectories(dir.resolve("api"));
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(corpus.resolve("9.2-psdi.json.gz")))) {
            // A gzipped corpus listing only MXException, with no methods or fields.
            out.write("{\"api\":{\"psdi/util/MXException\":{\"methods\":[],\"fields\":[]}}}".getBytes());
        }
        // The shim check exits 1 and still writes the matrix, with a row for MboRemote getName().
        run(1, "verify-psdi-shim", "--corpus", corpus.toString(), "--out", dir.resolve("compat.md").toString());
        assertTrue(Files.readString(dir.resolve("compat.md")).contains("| `psdi/mbo/MboRemote` | `getName()"));
    }

    @Test
    void theReportingCommandsAnswer() {
        assertTrue(run(0, "doctor").contains("ok    packs"));
        assertTrue(run(0, "--version").contains("metadata packs 2026.12"));
        assertTrue(run(0, "help").contains("mxh help <command>"));
        assertTrue(run(0, "assess", "--help").contains("usage: mxh assess"));
        // An unknown help topic exits 1, and mcp without arguments exits 2.
        run(1, "help", "nosuch");
        run(2, "mcp");
    }

    @Test
    void packsVerifyAsStampedAndRefuseAnEditOrAForeignSignature() throws Exception {
        Path md = dir.resolve("metadata");
        // Copies the 9.1 and 9.2 packs so the edits below leave the repository untouched.
        for (String v : new String[] {"9.1", "9.2"}) {
            Files.createDirectories(md.resolve(v));
            try (var s = Files.list(Paths.get("mxh-mbo/src/main/resources/mxh/metadata", v))) {
                for (Path p : s.toList()) Files.copy(p, md.resolve(v).resolve(p.getFileName()));
            }
        }
        assertTrue(run(0, "pack", "verify", "--dir", md.toString()).contains("9.2     intact, unsigned"));
        run(0, "licence", "keygen", "--out", dir.resolve("keys").toString());
        // Signs 9.2 with a freshly generated key pair, not the publisher's.
        run(0, "pack", "sign", "--signing-key", dir.resolve("keys/mxh-signing-private.der").toString(), "--dir", md.toString(), "--version", "9.2");
        // A key that is not the publisher's signs, but its signature does not verify.
        assertTrue(run(1, "pack", "verify", "--dir", md.toString(), "--version", "9.2").contains("SIGNATURE INVALID"));
        // Editing a file of a pack makes verify exit 1.
        Files.writeString(md.resolve("9.1/LABOR.json"), "{}");
        run(1, "pack", "verify", "--dir", md.toString(), "--version", "9.1");
        // Without pack.json, verify throws instead of returning an exit code.
        Files.delete(md.resolve("9.1/pack.json"));
        HarnessException e = assertThrows(HarnessException.class, () -> Main.run(new String[] {"pack", "verify", "--dir", md.toString(), "--version", "9.1"}));
        assertTrue(e.getMessage().contains("no pack.json"), e.getMessage());
    }

    @Test
    void aKeyIssuedByAnotherPublisherIsNotInstalled() throws Exception {
        run(0, "licence", "keygen", "--out", dir.resolve("keys").toString());
        // The first printed line is the issued key, signed with the local key.
        String key = run(0, "licence", "issue", "--signing-key", dir.resolve("keys/mxh-signing-private.der").toString(), "--org", "Acme").lines().findFirst().orElseThrow();
        HarnessException e = assertThrows(HarnessException.class, () -> Main.run(new String[] {"licence", "install", "--key", key}));
        assertTrue(e.getMessage().contains("does not verify"), e.getMessage());
        // The refused install leaves the licence status unchanged.
        assertTrue(run(0, "licence", "status").contains("free to use"));
    }
}
