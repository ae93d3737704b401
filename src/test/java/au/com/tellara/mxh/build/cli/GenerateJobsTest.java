/*
 * Tests generate, replay, verify and dump-config, and serving generated fixtures over HTTP. run()
 * is the helper the other test classes here import. It calls Main.run in the same JVM with
 * System.out captured, so one call checks the exit code and returns the printed text. Commands
 * expected to throw are called through Main.run directly inside assertThrows.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.mbo.MaximoFake;
import au.com.tellara.mxh.rest.OslcServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class GenerateJobsTest {

    @TempDir Path dir;

    /** Runs a command as Main does and returns what it printed. */
    static String run(int expect, String... argv) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush with UTF-8, so every line printed reaches buf in the encoding read back below.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            // The message supplier builds the output only on failure, so a wrong exit code shows
            // what was printed.
            assertEquals(expect, Main.run(argv), () -> buf.toString(StandardCharsets.UTF_8));
        } finally {
            // Restores the real stream even when the assertion fails, so later output is not
            // swallowed.
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    @Test
    void generateReplaysAndVerifiesAgainstItsLock() throws Exception {
        String a = dir.resolve("a").toString(), b = dir.resolve("b").toString();
        assertTrue(run(0, "generate", "--profile", "mas-9.2", "--out", a).contains("mas-9.2: 4 artefacts"));
        run(0, "generate", "--profile", "mas-9.2", "--out", b);
        // Two runs into separate folders give identical lock files, so generation does not vary
        // between runs.
        assertEquals(Files.readString(dir.resolve("a/9.2/mxh.lock.json")), Files.readString(dir.resolve("b/9.2/mxh.lock.json")));
        assertTrue(run(0, "replay", "--profile", "mas-9.2", "--out", a).contains("identical to lock"));
        assertTrue(run(0, "verify", "--profiles", "mas-9.2", "--out", a).contains("mas-9.2: ok"));
        // Editing one report makes verify exit 1 and name that file.
        Files.writeString(dir.resolve("a/9.2/reports/drift.md"), "edited");
        assertTrue(run(1, "verify", "--profiles", "mas-9.2", "--out", a).contains("reports/drift.md modified"));
    }

    @Test
    void anErrorFindingFailsTheBuildUnlessAllowed() throws Exception {
        Path code = Files.createDirectories(dir.resolve("code"));
        // The tag comment assigns the script to WORKORDER, and reading NOSUCHATTR produces the
        // single error finding.
        Files.writeString(code.resolve("wo.py"), "# mxh:object=WORKORDER\nmbo.getString(\"NOSUCHATTR\")\n");
        String set = "source.code-scan.dirs=[" + code + "]";
        // The finding fails the build with exit 1, and --allow-errors turns the same run into exit
        // 0.
        assertTrue(run(1, "generate", "--profile", "mas-9.2", "--out", dir.toString(), "--set", set).contains("1 error finding"));
        run(0, "generate", "--profile", "mas-9.2", "--out", dir.toString(), "--set", set, "--allow-errors");
    }

    @Test
    void dumpConfigShowsTheOverlayAndRefusesAnUnknownRow() {
        String yaml = run(0, "dump-config", "--profile", "mas-9.2", "--set", "fake.options.user=TESTER");
        // The overlaid value appears in the YAML, and the --set argument is recorded as a list
        // item.
        assertTrue(yaml.contains("user: TESTER") && yaml.contains("- --set fake.options.user=TESTER"), yaml);
        assertThrows(HarnessException.class, () -> Main.run(new String[] {"dump-config", "--profile", "mas-9.2", "--set", "no.row.x=1"}));
    }

    @Test
    void serveAnswersQueriesAndWritesOverTheGeneratedFixtures() throws Exception {
        run(0, "generate", "--profile", "mas-9.2", "--out", dir.toString());
        HttpClient http = HttpClient.newHttpClient();
        try (MaximoFake mx = MaximoFake.boot("mas-9.2")) {
            // Loads the generated fixture folder into the in-memory instance and expects 3 back.
            assertEquals(3, Main.loadFixtureDir(mx, dir.resolve("9.2/fixtures"), false));
            // Port 0 lets the system choose a free port, which baseUrl() reports.
            OslcServer srv = OslcServer.start(mx, 0);
            try {
                String base = srv.baseUrl() + "/maximo/oslc/os/";
                // %22 encodes the quotes of the where value.
                String got = http.send(HttpRequest.newBuilder(URI.create(base + "mxasset?lean=1&oslc.select=assetnum&oslc.where=assetnum=%22A1001%22")).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
                assertTrue(got.contains("\"assetnum\":\"A1001\"") && got.contains("\"totalCount\":1"), got);
                // The next page keeps the filter, and a page number below 1 is the client's error.
                String page = http.send(HttpRequest.newBuilder(URI.create(base + "mxwo?lean=1&oslc.pageSize=1&oslc.where=status=%22WAPPR%22")).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
                // Takes the nextPage link from the first page, with page size 1, to check that it
                // still carries the status filter.
                String next = page.replaceAll(".*\"nextPage\":\\{\"href\":\"([^\"]+)\".*", "$1");
                got = http.send(HttpRequest.newBuilder(URI.create(next)).build(), HttpResponse.BodyHandlers.ofString()).body();
                assertTrue(got.contains("\"wonum\":\"WO1002\""), next + " " + got);
                // Page numbers start at 1, so pageno=0 gets 400.
                assertEquals(400, http.send(HttpRequest.newBuilder(URI.create(base + "mxwo?pageno=0")).build(),
                        HttpResponse.BodyHandlers.ofString()).statusCode());
                // A refused POST leaves no row behind, and the next valid one adds exactly one.
                int before = mx.rows("WORKORDER").size();
                HttpResponse<String> bad = http.send(HttpRequest.newBuilder(URI.create(base + "mxwo?lean=1"))
                        .POST(HttpRequest.BodyPublishers.ofString("{\"wonum\":\"WO8\",\"siteid\":\"BEDFORD\",\"orgid\":\"EAGLENA\",\"status\":\"NOPE\"}")).build(),
                        HttpResponse.BodyHandlers.ofString());
                assertEquals(400, bad.statusCode(), bad.body());
                HttpResponse<String> post = http.send(HttpRequest.newBuilder(URI.create(base + "mxwo?lean=1"))
                        .POST(HttpRequest.BodyPublishers.ofString("{\"wonum\":\"WO9\",\"siteid\":\"BEDFORD\",\"orgid\":\"EAGLENA\",\"status\":\"WAPPR\"}")).build(),
                        HttpResponse.BodyHandlers.ofString());
                assertEquals(201, post.statusCode(), post.body());
                assertEquals(before + 1, mx.rows("WORKORDER").size());
                // The created row's address, used as the PATCH target.
                String href = post.body().replaceAll(".*\"href\":\"([^\"]+)\".*", "$1");
                // A refused PATCH leaves the row's values as they were.
                HttpResponse<String> patch = http.send(HttpRequest.newBuilder(URI.create(href + "?lean=1")).header("x-method-override", "PATCH")
                        .POST(HttpRequest.BodyPublishers.ofString("{\"description\":\"new text\",\"status\":\"CLOSE\"}")).build(), HttpResponse.BodyHandlers.ofString());
                assertTrue(patch.body().contains("rule.wo-status-transitions"), patch.body());
                assertTrue(mx.rows("WORKORDER").stream().noneMatch(w -> "new text".equals(w.get("DESCRIPTION"))));
            } finally {
                // The server is closed before try-with-resources closes the instance it serves.
                srv.close();
            }
        }
    }
}
