package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.report.Pdf;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.licence.Licence;
import au.com.tellara.mxh.licence.Packs;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * {@code mxh doctor}: one screen that says whether this folder is ready to assess. A problem that
 * blocks the run is a FAIL with the thing to do that fixes it; the rest are notes.
 */
public final class Doctor {
    private Doctor() {}

    enum Level { OK, NOTE, FAIL }

    record Check(Level level, String name, String detail) {}

    /** One line for {@code mxh version}: the engine and the metadata it ships. */
    public static String versionLine() {
        return "mxh " + Assess.engineVersion() + " (metadata packs " + packVersion() + ")";
    }

    /**
     * This reads only the 9.2 pack. "none found" means that resource is missing or unreadable.
     */
    static String packVersion() {
        var pack = JsonPack.read();
        return pack == null ? "none found" : pack.version();
    }

    public static int run(Map<String, List<String>> options, PrintStream out) {
        List<Check> checks = checks(options);
        out.println(versionLine());
        for (Check c : checks) {
            // Each tag is four characters and names are padded to nine, so the details line up in
            // one column.
            String tag = switch (c.level()) { case OK -> "ok  "; case NOTE -> "note"; case FAIL -> "FAIL"; };
            out.println("  " + tag + "  " + String.format("%-9s", c.name()) + c.detail());
        }
        boolean ready = checks.stream().noneMatch(c -> c.level() == Level.FAIL);
        out.println(ready
                ? "ready: mxh assess --from <your package> --output <folder>"
                : "not ready: fix the FAIL line(s) above, then run mxh doctor again");
        // Notes never change the exit code; only a FAIL gives 1.
        return ready ? 0 : 1;
    }

    static List<Check> checks(Map<String, List<String>> options) {
        List<Check> c = new ArrayList<>();

        // feature() is the major number. For example, 17.0.9 gives 17.
        int feature = Runtime.version().feature();
        c.add(feature >= 17
                ? new Check(Level.OK, "java", Runtime.version() + " (" + System.getProperty("java.home") + ")")
                : new Check(Level.FAIL, "java",
                        Runtime.version() + ": mxh needs Java 17 or newer first on PATH"));

        // Where the jar itself lives, so an unexpected mxh.jar on PATH is visible.
        c.add(new Check(Level.OK, "jar", jarLocation()));

        // Packs: missing packs, or a pack failing integrity or signature, is a FAIL.
        Path root = LicenceCli.readRoot(options);
        List<String> versions = LicenceCli.readVersions(root, options);
        if (versions.isEmpty()) {
            c.add(new Check(Level.FAIL, "packs",
                    "no metadata packs found in this build. Use the released mxh.jar, or set MXH_JAR to it"));
        } else {
            List<String> bad = new ArrayList<>();
            for (String v : versions) {
                Packs.Manifest m = LicenceCli.manifest(root, v);
                // A version with no manifest is skipped. It is not reported as bad and still
                // appears in the OK line.
                if (m == null) {
                    continue;
                }
                if (!LicenceCli.integrity(root, v).isEmpty()) {
                    bad.add(v + " integrity");
                }
                // A manifest without a signature passes. Only a signature that is present and
                // invalid fails.
                if (m.signature() != null && !Packs.signatureValid(m)) {
                    bad.add(v + " signature");
                }
            }
            c.add(bad.isEmpty()
                    ? new Check(Level.OK, "packs", String.join(", ", versions) + ": integrity ok, signatures valid")
                    : new Check(Level.FAIL, "packs",
                            "failed: " + String.join(", ", bad) + ". Reinstall mxh.jar; a pack that fails is not evidence"));
        }

        // Licence. A licence that is not ok is a note, not a FAIL.
        Licence.State state = Licence.current();
        c.add(state.ok()
                ? new Check(Level.OK, "licence", state.line())
                : new Check(Level.NOTE, "licence", state.line()
                        + ". Renew the key, or remove " + Licence.home().resolve("licence")
                        + " and unset MXH_LICENCE_KEY"));

        // PDF. Optional: reports are written as HTML, only --pdf needs a browser.
        var browser = Pdf.find();
        c.add(browser.isPresent()
                ? new Check(Level.OK, "pdf", browser.get() + " (used by --pdf)")
                : new Check(Level.NOTE, "pdf",
                        "no Chrome, Chromium or Edge found. Reports are written as HTML; for --pdf install one or set MXH_BROWSER"));

        // Console encoding. On Windows a console that is not UTF-8 gets a note pointing at chcp 65001.
        Charset cs = Charset.defaultCharset();
        // A missing os.name counts as not Windows.
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        // The stdout.encoding property is preferred, with the default charset name as fallback.
        // Outside Windows the check is always OK, whatever the charset.
        if (windows && !"UTF-8".equalsIgnoreCase(System.getProperty("stdout.encoding", cs.name()))) {
            c.add(new Check(Level.NOTE, "console",
                    "not UTF-8. Run chcp 65001 first so CSV exports and findings print correctly"));
        } else {
            c.add(new Check(Level.OK, "console", cs.name()));
        }
        return c;
    }

    private static String jarLocation() {
        try {
            CodeSource src = Doctor.class.getProtectionDomain().getCodeSource();
            // toURI turns the URL into a filesystem path, decoding escapes such as %20. Any
            // failure here reports "unknown" rather than stopping the report.
            return src == null ? "unknown" : Path.of(src.getLocation().toURI()).toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    private record JsonPack(String version) {
        static JsonPack read() {
            try (InputStream in = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("mxh/metadata/9.2/pack.json")) {
                if (in == null) {
                    return null;
                }
                // A pack.json without packVersion gives "unknown", which is distinct from "none
                // found" when the file itself is absent.
                return new JsonPack(Json.MAPPER.readTree(in).path("packVersion").asText("unknown"));
            } catch (Exception e) {
                return null;
            }
        }
    }
}
