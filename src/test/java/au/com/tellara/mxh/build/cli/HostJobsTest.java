/*
 * Tests the commands that reach an outside host, each against a local Python server from stubs/
 * started by Processes.standIn. Each server's first printed line is either a base URL or a
 * NAME=value pair, which kv turns into an environment entry. Commands that read their host from
 * the environment run in a child JVM via Processes.mxh, with dir as the working directory, so
 * relative output such as build/mxh lands under the temp folder. record and generate run in
 * process against an OslcServer over MaximoFake.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.mbo.MaximoFake;
import au.com.tellara.mxh.model.MetadataIO;
import au.com.tellara.mxh.rest.OslcServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import static au.com.tellara.mxh.build.cli.GenerateJobsTest.run;
import static au.com.tellara.mxh.build.cli.Processes.kv;
import static au.com.tellara.mxh.build.cli.Processes.mxh;
import static au.com.tellara.mxh.build.cli.Processes.standIn;
import static org.junit.jupiter.api.Assertions.*;

/** The jobs that talk to a host: each against its stand-in under stubs/. */
class HostJobsTest {

    @TempDir Path dir;

    @Test
    void llmTextFillsValuesFromTheChatApiThenFromItsCacheAndSkipsWithoutAKey() throws Exception {
        Files.createDirectories(dir.resolve("mxh/profiles"));
        Files.createDirectories(dir.resolve("mxh/bundles"));
        // A project layer under dir/mxh: profile llm stacks three bundles, and the llm bundle asks
        // gen.llm-text to fill WORKORDER.DESCRIPTION.
        Files.writeString(dir.resolve("mxh/profiles/llm.yaml"), "id: llm\nversion: \"9.2\"\nbundles: [mas-9.2, mxh-build, llm]\n");
        Files.writeString(dir.resolve("mxh/bundles/llm.yaml"), "id: llm\nrows:\n  - {id: gen.llm-text, phase: build, "
                + "config: {targets: [{object: WORKORDER, attr: DESCRIPTION, context: pump maintenance}]}}\n");
        // mxh removes OPENROUTER_API_KEY from the child environment, so with no key and no cache
        // the row is skipped and the run still exits 0.
        mxh(dir, Map.of(), 0, "generate", "--profile", "llm");
        assertTrue(Files.readString(dir.resolve("build/mxh/9.2/mxh.log.jsonl")).contains("no OPENROUTER_API_KEY and no cache entry"));

        StringBuilder base = new StringBuilder();
        Process chat = standIn(List.of("python3", "stubs/openrouter/server.py"), base);
        try {
            // kv gives an immutable one-entry map, so it is copied before the key is added.
            Map<String, String> env = new java.util.HashMap<>(kv(base));
            env.put("OPENROUTER_API_KEY", "test-key");
            mxh(dir, env, 0, "generate", "--profile", "llm");
        } finally {
            chat.destroy();
        }
        // The generated value starts from the target's context text.
        assertTrue(Files.readString(dir.resolve("build/mxh/9.2/fixtures/WORKORDER.json")).contains("pump maintenance 1"));
        // With the fixture deleted and the base URL pointing where no server is expected, the same
        // value can only come from the cache the previous run filled.
        Files.delete(dir.resolve("build/mxh/9.2/fixtures/WORKORDER.json"));
        mxh(dir, Map.of("OPENROUTER_API_KEY", "test-key", "OPENROUTER_BASE_URL", "http://127.0.0.1:9/none"), 0, "generate", "--profile", "llm");
        assertTrue(Files.readString(dir.resolve("build/mxh/9.2/fixtures/WORKORDER.json")).contains("pump maintenance 1"));
    }

    @Test
    void refreshTellaraWritesRecordsThatCompileIntoPackFiles() throws Exception {
        StringBuilder url = new StringBuilder();
        Process mcp = standIn(List.of("python3", "stubs/tellara-mcp/server.py", "stubs/tellara-mcp/records"), url);
        String out;
        try {
            // NOSUCH has no record, which is reported in the output without failing the run.
            out = mxh(dir, kv(url), 0, "refresh-tellara", "--version", "9.2", "--objects", "WORKORDER,NOSUCH");
        } finally {
            mcp.destroy();
        }
        assertTrue(out.contains("no record for NOSUCH at 9.2"), out);
        // Compiles the snapshots the refresh wrote into pack files for 9.2.
        run(0, "compile-snapshots", "--version", "9.2", "--snapshots", dir.resolve("snapshots/tellara").toString(), "--dest", dir.resolve("packs").toString());
        try (var in = Files.newInputStream(dir.resolve("packs/9.2/WORKORDER.json"))) {
            assertEquals(25, MetadataIO.read(in).attr("WONUM").length());
        }
    }

    @Test
    void recordReadsTheRestApiAndGenerateSeedsFromIt() throws Exception {
        Path inputs = dir.resolve("inputs");
        // The server closes before the instance, in reverse order of opening.
        try (MaximoFake mx = MaximoFake.boot("mas-9.2"); OslcServer srv = OslcServer.start(mx)) {
            mx.insert("ASSET", Map.of("ASSETNUM", "P100", "SITEID", "BEDFORD", "STATUS", "OPERATING", "SERIALNUM", "SN-42"));
            // --scrub SERIALNUM removes that value from the recording, and --schema writes the
            // object structure's JSON schema. --http records one extra request.
            run(0, "record", "--base", srv.baseUrl() + "/maximo", "--version", "9.2", "--os", "mxasset", "--object", "ASSET",
                    "--schema", "--scrub", "SERIALNUM", "--http", "/oslc/os/mxwo?lean=1", "--out", inputs.toString());
        }
        String recorded = Files.readString(inputs.resolve("recorded/9.2/mxasset.ASSET.json"));
        // The row is kept but its serial number is not.
        assertTrue(recorded.contains("P100") && !recorded.contains("SN-42"), recorded);
        assertTrue(Files.exists(inputs.resolve("jsonschemas/9.2/mxasset.json")));

        run(0, "generate", "--profile", "mas-9.2", "--out", dir.resolve("out").toString(),
                "--set", "source.recorded.dir=" + inputs.resolve("recorded/{version}"),
                "--set", "source.jsonschema.dir=" + inputs.resolve("jsonschemas/{version}"));
        assertTrue(Files.readString(dir.resolve("out/9.2/fixtures/ASSET.json")).contains("P100"));
        // The extra recorded request becomes a WireMock mapping.
        assertTrue(Files.exists(dir.resolve("out/9.2/wiremock/mappings/recorded.0.json")));
    }

    @Test
    void importDdWritesTheOverlayAndNamesAMissingColumn() throws Exception {
        Path dd = Files.createDirectories(dir.resolve("dd"));
        Files.writeString(dd.resolve("maxobject.csv"), "OBJECTNAME,CLASSNAME\nACMEINSPECT,psdi.mbo.custapp.CustomMboSet\n");
        // Header names are matched regardless of case.
        Files.writeString(dd.resolve("maxattribute.csv"), "objectname,attributename,maxtype,length\nACMEINSPECT,RESULT,ALN,10\n");
        run(0, "import-dd", "--version", "9.2", "--dir", dd.toString(), "--dest", dir.resolve("overlay").toString());
        try (var in = Files.newInputStream(dir.resolve("overlay/9.2/ACMEINSPECT.json"))) {
            assertEquals(10, MetadataIO.read(in).attr("RESULT").length());
        }
        // ATTRNAME does not stand for ATTRIBUTENAME, and MAXTYPE is absent, so the error names
        // both missing columns.
        Files.writeString(dd.resolve("maxattribute.csv"), "OBJECTNAME,ATTRNAME\nACMEINSPECT,RESULT\n");
        HarnessException e = assertThrows(HarnessException.class, () -> Main.run(new String[] {"import-dd", "--version", "9.2",
                "--dir", dd.toString(), "--dest", dir.resolve("overlay2").toString()}));
        assertTrue(e.getMessage().contains("no ATTRIBUTENAME, MAXTYPE column"), e.getMessage());
    }
}
