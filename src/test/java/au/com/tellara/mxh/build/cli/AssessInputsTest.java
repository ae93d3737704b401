/*
 * Drives mxh assess through GenerateJobsTest.run once per input option, each on a tiny input
 * written under a per-test temporary folder. The assess helper appends --out, runs the command,
 * then reads assessment.json back and flattens each finding to a "GRADE kind OBJECT.ATTR" string,
 * so tests compare plain lists. Most tests also feed a broken variant of their input under a new
 * output folder and expect HarnessException.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.licence.Signatures;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import static au.com.tellara.mxh.build.cli.GenerateJobsTest.run;
import static org.junit.jupiter.api.Assertions.*;

/** Each input surface and option of mxh assess, on a small input of its kind. */
class AssessInputsTest {

    /**
     * JUnit gives each test its own empty folder, so output names such as a and b are reused
     * across tests without clashing.
     */
    @TempDir Path dir;

    private Path write(String rel, String text) throws Exception {
        Path p = dir.resolve(rel);
        // Creates missing parents; for a bare name such as empty.yaml the parent is dir itself,
        // which already exists, and the call does nothing.
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        return p;
    }

    /** Runs assess into {@code out} and returns the findings as "GRADE kind OBJECT.ATTR" lines. */
    private List<String> assess(String out, String... args) throws Exception {
        List<String> argv = new ArrayList<>(List.of("assess"));
        argv.addAll(Arrays.asList(args));
        // The output folder is always appended last and resolved under dir, so callers pass only a
        // short name.
        argv.addAll(List.of("--out", dir.resolve(out).toString()));
        run(0, argv.toArray(String[]::new));
        List<String> found = new ArrayList<>();
        // A missing object or attribute reads as an empty string, so such findings end in a bare
        // dot, as in "REVIEW screen-inputmode-unknown .".
        for (JsonNode f : json(out).path("findings"))
            found.add(f.path("grade").asText() + " " + f.path("kind").asText() + " " + f.path("object").asText() + "." + f.path("attribute").asText());
        return found;
    }

    private JsonNode json(String out) throws Exception {
        return Json.MAPPER.readTree(dir.resolve(out).resolve("assessment.json").toFile());
    }

    @Test
    void anExportReplacesTheShippedSourceAndNeedsItsColumns() throws Exception {
        write("ex/maxobject.csv", "OBJECTNAME\nASSET\n");
        // ASSET has ASSETNUM plus PLUSGCRITICALITY, and both rows carry MAXTYPE and LENGTH
        // columns.
        write("ex/maxattribute.csv", "OBJECTNAME,ATTRIBUTENAME,MAXTYPE,LENGTH\nASSET,ASSETNUM,UPPER,25\nASSET,PLUSGCRITICALITY,UPPER,10\n");
        String ex = dir.resolve("ex").toString();
        // With the export alone, the only finding is the PLUSGCRITICALITY column, graded
        // ENVIRONMENT as a local extension; assertEquals on the whole list rules out any other.
        assertEquals(List.of("ENVIRONMENT local-extension ASSET.PLUSGCRITICALITY"), assess("a", "--from", "9.1", "--to", "9.2", "--export", ex));
        // The add-on that carries the column explains it on both sides.
        assertEquals(List.of(), assess("b", "--from", "9.1", "--to", "9.2", "--export", ex, "--solutions", "oilandgas"));
        // Rewriting the attribute file without its MAXTYPE and LENGTH columns turns the same
        // export folder into an error.
        write("ex/maxattribute.csv", "OBJECTNAME,ATTRIBUTENAME\nASSET,ASSETNUM\n");
        assertThrows(HarnessException.class, () -> assess("c", "--from", "9.1", "--to", "9.2", "--export", ex));
    }

    @Test
    void codeInEveryLanguageIsReadForWhatTheTargetDrops() throws Exception {
        // One input per kind: a Python and a JavaScript script, each naming its object in a
        // launch-point comment, plus a Java source and a screen XML, all in one --code folder.
        write("code/LABOR_SYNC.py", "# launch point: LABOR\nif mbo.getString(\"LA10\") == \"C\": mbo.setValue(\"STATUS\", \"ACTIVE\")\n");
        write("code/WO_NOTIFY.js", "// launch point: WORKORDER\nimportPackage(Packages.psdi.server);\n");
        write("code/java/com/acme/Cron.java", "package com.acme;\nimport psdi.app.labor.LaborLegacySync;\npublic class Cron { }\n");
        write("code/wotrack.xml", "<presentation id=\"wotrack\" mboname=\"WORKORDER\"><page id=\"p\"><clientarea id=\"c\"><tabgroup id=\"g\">"
                + "<tab id=\"main\"><section id=\"s\"><textbox id=\"t1\" dataattribute=\"wonum\" inputmode=\"hidden\"/></section></tab>"
                + "</tabgroup></clientarea></page></presentation>\n");
        List<String> f = assess("a", "--from", "7.6.1.1", "--to", "9.2", "--code", dir.resolve("code").toString());
        // containsAll rather than equals, so further findings may appear; a class finding has no
        // attribute and so ends in a dot.
        assertTrue(f.containsAll(List.of("BLOCKING attribute-removed LABOR.LA10", "BLOCKING class-removed psdi.app.labor.LaborLegacySync.",
                "REVIEW screen-inputmode-unknown .", "REVIEW code-pattern CODE.nashorn-engine")), f.toString());
    }

    @Test
    void aJarOfCompiledCustomisationsIsReadForRemovedApi() throws Exception {
        // Sync calls a static method on a stubbed class and a method chain on MXServer; the stub
        // is compiled alongside, while MXServer must come from the test classpath handed over with
        // -cp.
        Path src = write("src/com/acme/Sync.java", "package com.acme;\npublic class Sync {\n"
                + "  void run() throws Exception { psdi.app.labor.LaborLegacySync.sync(); psdi.server.MXServer.getMXServer().getSystemUserInfo(); }\n}\n");
        Path stub = write("stub/psdi/app/labor/LaborLegacySync.java", "package psdi.app.labor;\npublic class LaborLegacySync { public static void sync() {} }\n");
        Path classes = Files.createDirectories(dir.resolve("classes"));
        // Zero is the compiler's success status; getSystemJavaCompiler returns null on a runtime
        // without a compiler, so this test needs a JDK.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(),
                "-cp", System.getProperty("java.class.path"), stub.toString(), src.toString()));
        Path jar = dir.resolve("custom.jar");
        try (JarOutputStream j = new JarOutputStream(Files.newOutputStream(jar))) {
            // Only Sync.class goes into the jar, so the stub class is referenced by it but not
            // supplied.
            j.putNextEntry(new JarEntry("com/acme/Sync.class"));
            j.write(Files.readAllBytes(classes.resolve("com/acme/Sync.class")));
        }
        List<String> f = assess("a", "--from", "9.1", "--to", "9.2", "--java-jars", jar.toString());
        assertTrue(f.contains("BLOCKING class-removed psdi.app.labor.LaborLegacySync."), f.toString());
        assertTrue(f.stream().anyMatch(x -> x.startsWith("BLOCKING method-removed psdi.server.MXServer")), f.toString());
    }

    @Test
    void configurationLaunchPointsAndSecurityAreCheckedInFlagForm() throws Exception {
        // Three surfaces in flag form: a configuration property, a launch point on LABOR whose
        // variable binds LA10, and a read-only restriction on LABOR.LA10 for one group.
        write("cfg/maxpropvalue.json", "[{\"propname\": \"mxe.useAppServerSecurity\", \"propvalue\": \"0\"}]");
        write("lp/scriptlaunchpoint.json", "[{\"launchpointname\": \"LP1\", \"autoscript\": \"S1\", \"launchpointtype\": \"OBJECT\", \"objectname\": \"LABOR\"}]");
        write("lp/launchpointvars.json", "[{\"launchpointname\": \"LP1\", \"autoscript\": \"S1\", \"varname\": \"v\", \"varbindingvalue\": \"LA10\"}]");
        write("sec/securityrestrict.json", "[{\"groupname\": \"TECH\", \"objectname\": \"LABOR\", \"attributename\": \"LA10\", \"app\": \"LABOR\", \"type\": \"READONLY\"}]");
        List<String> f = assess("a", "--from", "7.6.1.1", "--to", "9.2", "--configuration", dir.resolve("cfg").toString(),
                "--launch-points", dir.resolve("lp").toString(), "--security", dir.resolve("sec").toString());
        // The property name comes back upper-cased as the finding's object.
        assertTrue(f.stream().anyMatch(x -> x.startsWith("REVIEW property-removed MXE.USEAPPSERVERSECURITY")), f.toString());
        assertTrue(f.stream().anyMatch(x -> x.contains("launchpoint-binding-absent LABOR.LA10")), f.toString());
        assertTrue(f.stream().anyMatch(x -> x.contains("restriction-attribute-missing LABOR.LA10")), f.toString());
        // The must-fix restriction action stands without an application grant table.
        assertTrue(Files.readString(dir.resolve("a/readiness.json")).contains("security-restrictions"));
        // Adding a group-membership table to the same security folder makes assess fail, here run
        // into a separate output folder b.
        write("sec/groupmembership.json", "[{\"groupname\": \"TECH\", \"userid\": \"JSMITH\"}]");
        assertThrows(HarnessException.class, () -> assess("b", "--from", "9.1", "--to", "9.2", "--security", dir.resolve("sec").toString()));
    }

    @Test
    void roleBasedAppsAndObjectStructuresAreCheckedThroughTheirStructures() throws Exception {
        // The role-based app selects la10 from the mxlabor structure in lower case; findings
        // report it upper-cased as LABOR.LA10.
        write("maf/app.xml", "<maximo-application id=\"tech\"><maximo-datasource id=\"ds\" object-structure=\"mxlabor\" selected-attributes=\"laborcode,la10\"/></maximo-application>\n");
        write("os/MXLABOR.json", "{\"type\": \"object\", \"properties\": {\"laborcode\": {\"type\": \"string\"}, \"la10\": {\"type\": \"string\"}}}");
        List<String> f = assess("a", "--from", "9.1", "--to", "9.2", "--role-based-apps", dir.resolve("maf").toString());
        assertTrue(f.contains("BLOCKING maf-attribute-missing LABOR.LA10"), f.toString());
        // Limited to WORKORDER, LABOR is reached only through the structure that publishes it.
        f = assess("b", "--from", "9.1", "--to", "9.2", "--object-structures", dir.resolve("os").toString(), "--objects", "WORKORDER");
        // Exactly one finding, graded REVIEW rather than the BLOCKING of the role-based app run.
        assertEquals(List.of("REVIEW attribute-absent LABOR.LA10"), f);
        // Only WORKORDER counts as assessed, even though the finding lands on LABOR.
        assertEquals(1, json("b").path("objectsAssessed").asInt());
    }

    @Test
    void aPackageCarriesItsDecisionsAndPreflightAssessesNothing() throws Exception {
        // A package folder: one script that reads LA10, a decisions file, and a manifest naming
        // the supplied code folder and one not-supplied surface with its note.
        write("pkg/scripts/LABOR_SYNC.py", "# launch point: LABOR\nmbo.getString(\"LA10\")\n");
        write("pkg/decisions.yaml", "- {finding: attribute-removed LABOR.LA10, decision: change, by: J. Smith, on: 2026-12-15}\n");
        Path manifest = write("pkg/manifest.yaml", "customer: Acme\nestate: {release: \"9.1\", exported: \"2026-12-01\"}\ntarget: {release: \"9.2\"}\n"
                + "supplied: {code: [scripts]}\nnot_supplied: {security: not exported yet}\ndecisions: decisions.yaml\n");
        String pkg = dir.resolve("pkg").toString();
        // Here --from names the package folder and no --to is given.
        assess("a", "--from", pkg);
        // The decision recorded as change in decisions.yaml shows on the first finding as the
        // upper-case disposition CHANGE.
        assertEquals("CHANGE", json("a").at("/findings/0/decision/disposition").asText());

        // Preflight writes preflight.md, which quotes the not-supplied note, and writes no
        // assessment.json.
        run(0, "assess", "--from", pkg, "--preflight", "--out", dir.resolve("p").toString());
        assertTrue(Files.readString(dir.resolve("p/preflight.md")).contains("not exported yet"));
        assertFalse(Files.exists(dir.resolve("p/assessment.json")));

        write("empty.yaml", "");
        // An empty --decisions file takes the place of the package's own, so the finding carries
        // no decision at all.
        assess("b", "--from", pkg, "--decisions", dir.resolve("empty.yaml").toString());
        assertTrue(json("b").at("/findings/0/decision").isMissingNode());
        // A decision entry with no finding key is an error.
        write("nofinding.yaml", "- {decision: retire, by: J. Smith, on: 2026-12-15}\n");
        assertThrows(HarnessException.class, () -> assess("c", "--from", pkg, "--decisions", dir.resolve("nofinding.yaml").toString()));
        // The manifest now declares a security folder that the package does not contain, which
        // makes assess fail.
        Files.writeString(manifest, Files.readString(manifest).replace("code: [scripts]", "code: [scripts], security: security"));
        assertThrows(HarnessException.class, () -> assess("d", "--from", pkg));
    }

    @Test
    void aBaselineReportsWhatMovedAndASignedLockVerifies() throws Exception {
        // getParent gives the code folder that both runs read.
        Path code = write("code/LABOR_SYNC.py", "# launch point: LABOR\nmbo.getString(\"LA10\")\n").getParent();
        assess("first", "--from", "9.1", "--to", "9.2", "--code", code.toString());
        // Between runs the script switches from reading LA10 to STATUS, so the second run differs
        // from the baseline.
        Files.writeString(code.resolve("LABOR_SYNC.py"), "# launch point: LABOR\nmbo.getString(\"STATUS\")\n");
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // Raw encoded private-key bytes, PKCS#8 DER for this key type.
        Path pem = dir.resolve("key.der");
        Files.write(pem, keys.getPrivate().getEncoded());
        assess("second", "--from", "9.1", "--to", "9.2", "--code", code.toString(), "--baseline", dir.resolve("first").toString(), "--sign", pem.toString());
        // The first change of the first changed finding is reported as a text line starting with
        // its grade.
        assertTrue(json("second").at("/sinceLastAssessment/changed/0/changes/0").asText().startsWith("grade: BLOCKING"));
        ObjectNode lock = (ObjectNode) Json.MAPPER.readTree(dir.resolve("second/mxh.lock.json").toFile());
        assertTrue(Signatures.valid(lock, keys.getPublic()));
        // Editing runId after signing must break the signature.
        lock.put("runId", "edited");
        assertFalse(Signatures.valid(lock, keys.getPublic()));
    }
}
