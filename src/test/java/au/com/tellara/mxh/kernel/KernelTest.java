/*
 * Tests the kernel: Composer turning profiles, bundles, home patches and overlays into a
 * ComputedConfig; Context boot per phase; the EventLog hash chain; and MaxVersion ordering. Tests
 * that call searchDir first write YAML fixtures under profiles/ and bundles/ in the temp
 * directory. Tests without it compose the "mas-9.2" profile from the composer's defaults.
 */
package au.com.tellara.mxh.kernel;

import au.com.tellara.mxh.build.BuildKeys;
import au.com.tellara.mxh.model.MaxVersion;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class KernelTest {

    @TempDir Path dir;

    /**
     * Fails the test with NoSuchElementException if no row has that id.
     */
    private Row row(ComputedConfig c, String id) {
        return c.rows().stream().filter(r -> r.id.equals(id)).findFirst().orElseThrow();
    }

    @Test
    void bundlesThenHomePatchesThenOverlaysInThatOrder() throws Exception {
        Files.createDirectories(dir.resolve("profiles"));
        Files.createDirectories(dir.resolve("bundles"));
        // The "?" prefix lets the absent bundle be skipped, unlike "nosuch" in the next test,
        // which is an error.
        Files.writeString(dir.resolve("profiles/p.yaml"), "id: p\nversion: \"9.2\"\nbundles: [mas-9.2, \"?absent\", acme]\n");
        // The second patch targets a row that does not exist but is marked optional, so it must
        // not fail the compose.
        Files.writeString(dir.resolve("bundles/acme.yaml"),
                "id: acme\npatches:\n  - {op: merge, id: fake.options, config: {unknownObjects: lenient, user: ACME}}\n"
                        + "  - {op: merge, id: nosuch.row, optional: true, config: {a: 1}}\n");
        Path home = dir.resolve("patches.yaml");
        // user is set three times, ACME by the bundle, HOME here and SET by the overlay, and the
        // last one wins.
        Files.writeString(home, "patches:\n  - {op: merge, id: fake.options, config: {user: HOME}}\n");
        ComputedConfig c = new Composer().searchDir(dir).homePatches(home)
                .overlay("fake.options.user=SET").overlay("rule.wo-status-transitions.disabled=true").compose("p");
        Row o = row(c, "fake.options");
        assertEquals("SET", o.config.path("user").asText());
        assertEquals("lenient", o.config.path("unknownObjects").asText());
        // Four origin entries, one for each source that touched the row: where it is defined, the
        // acme merge, the home patch and the user overlay.
        assertEquals(4, o.origin.size(), o.origin.toString());
        assertTrue(row(c, "rule.wo-status-transitions").disabled);
        // Size minus two equals four means six layers in total.
        assertEquals(4, c.layers().size() - 2, c.layers().toString());
        assertTrue(c.toYaml().contains("origin"));
        // The hash tree leaves origins out.
        assertFalse(Json.canonical(c.toTree()).contains("origin"));
    }

    @Test
    void missingBundlesAndUnknownRowsAreErrors() throws Exception {
        Files.createDirectories(dir.resolve("profiles"));
        Files.writeString(dir.resolve("profiles/p.yaml"), "id: p\nversion: \"9.2\"\nbundles: [nosuch]\n");
        // A bundle without "?" that cannot be found is an error, and the message names it.
        HarnessException e = assertThrows(HarnessException.class, () -> new Composer().searchDir(dir).compose("p"));
        assertTrue(e.getMessage().contains("bundle nosuch"), e.getMessage());
        // An overlay key that names no row fails at compose time.
        assertThrows(HarnessException.class, () -> new Composer().overlay("no.such.row.x=1").compose("mas-9.2"));
        assertThrows(HarnessException.class, () -> new Composer().compose("nosuch-profile"));
    }

    @Test
    void runtimeBootSkipsBuildRowsAndUnknownPluginsNameTheRow() throws Exception {
        // Both contexts boot from the same config. The runtime phase registers no generators, and
        // the build phase registers only gen.deterministic.
        ComputedConfig c = new Composer().compose("mas-9.2");
        try (Context rt = Context.boot(c, Phase.RUNTIME, EventLog.memory());
             Context bd = Context.boot(c, Phase.BUILD, EventLog.memory())) {
            assertTrue(rt.registry(BuildKeys.GENERATORS).all().isEmpty());
            assertEquals(List.of("gen.deterministic"), List.copyOf(bd.registry(BuildKeys.GENERATORS).ids()));
        }
        Files.createDirectories(dir.resolve("profiles"));
        Files.createDirectories(dir.resolve("bundles"));
        Files.writeString(dir.resolve("profiles/q.yaml"), "id: q\nversion: \"9.2\"\nbundles: [b]\n");
        // Composing with an unknown plugin succeeds; only boot fails, and its message must name
        // the row.
        Files.writeString(dir.resolve("bundles/b.yaml"), "id: b\nrows:\n  - {id: my.row, plugin: no.such.plugin}\n");
        ComputedConfig q = new Composer().searchDir(dir).compose("q");
        HarnessException e = assertThrows(HarnessException.class, () -> Context.boot(q, Phase.RUNTIME, EventLog.memory()));
        assertTrue(e.getMessage().contains("my.row"), e.getMessage());
    }

    @Test
    void aBrokenLogChainIsRefused() throws Exception {
        Path f = dir.resolve("log.jsonl");
        EventLog log = EventLog.create(f);
        log.append("a", Json.MAPPER.createObjectNode().put("n", 1));
        log.append("b", Json.MAPPER.createObjectNode().put("n", 2));
        // Reading the file back must give the same head as the log that wrote it.
        assertEquals(log.head(), EventLog.read(f).head());
        // Changing the first event's payload breaks the chain, so read refuses the file.
        Files.writeString(f, Files.readString(f).replace("\"n\":1", "\"n\":3"));
        assertThrows(HarnessException.class, () -> EventLog.read(f));
    }

    @Test
    void versionsOrderNumerically() {
        // Parts compare as numbers, so 2 is below 10 even though "10" sorts before "2" as text.
        assertTrue(MaxVersion.parse("9.2.2").compareTo(MaxVersion.parse("9.2.10")) < 0);
        assertTrue(MaxVersion.parse("7.6.1.2").within("7.6", "9.2"));
        // A null lower bound is open, and 9.3 is above the upper bound 9.2.
        assertFalse(MaxVersion.parse("9.3").within(null, "9.2"));
        assertThrows(IllegalArgumentException.class, () -> MaxVersion.parse("9.x"));
    }
}
