package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.kernel.HarnessException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The optional PDF copy of the report pages, rendered with a headless
 * Chrome, Chromium or Edge rather than a bundled PDF engine.
 *
 * <p>If a browser is on the system (or named by {@code MXH_BROWSER}) the
 * pages are printed to PDF; if not, the tool fails naming the fix rather
 * than producing a degraded or broken file.</p>
 */
public final class Pdf {

    /** Names the headless browser to render with. */
    public static final String ENV = "MXH_BROWSER";

    /**
     * Built once when the class loads, so the environment is read at startup only. Order matters:
     * the first candidate that runs is used, so PATH names come before Mac bundles and Windows
     * install paths.
     */
    private static final List<String> CANDIDATES = candidates();

    /** How long one browser may take to write one page, in seconds. */
    static final long RENDER_SECONDS = 120L;

    private static List<String> candidates() {
        List<String> list = new ArrayList<>(List.of(
                "chrome-headless-shell", "google-chrome", "google-chrome-stable",
                "chromium", "chromium-browser", "microsoft-edge", "microsoft-edge-stable",
                "chrome.exe", "msedge.exe",
                "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome",
                "/Applications/Chromium.app/Contents/MacOS/Chromium",
                "/Applications/Microsoft Edge.app/Contents/MacOS/Microsoft Edge"));
        // Windows installs to Program Files, so neither PATH names nor a Mac
        // bundle path exists there; ask where Windows says it installed instead.
        for (String envName : List.of("ProgramFiles", "ProgramFiles(x86)", "LocalAppData")) {
            String root = System.getenv(envName);
            if (root != null && !root.isBlank()) {
                list.add(root + "\\Google\\Chrome\\Application\\chrome.exe");
                list.add(root + "\\Microsoft\\Edge\\Application\\msedge.exe");
                list.add(root + "\\Chromium\\Application\\chrome.exe");
            }
        }
        // Fixed fallbacks for when the Program Files variables are unset. They may repeat a path
        // added above, which only costs another version check.
        list.add("C:\\Program Files\\Google\\Chrome\\Application\\chrome.exe");
        list.add("C:\\Program Files (x86)\\Google\\Chrome\\Application\\chrome.exe");
        list.add("C:\\Program Files\\Microsoft\\Edge\\Application\\msedge.exe");
        list.add("C:\\Program Files (x86)\\Microsoft\\Edge\\Application\\msedge.exe");
        return List.copyOf(list);
    }

    private Pdf() {}

    /** Print every supplied HTML page to a sibling {@code .pdf}. Returns the PDFs written. */
    public static List<Path> render(List<Path> pages) {
        return render(pages, browser());
    }

    /** Print every page with an explicit browser, validating it first. */
    public static List<Path> render(List<Path> pages, String browser) {
        // Checked even when browser() already chose it, since callers may pass any string.
        if (!runnable(browser)) {
            throw new HarnessException("pdf: " + browser + " will not run. Set " + ENV
                    + " to a Chrome, Chromium or Edge binary, or leave it unset and let mxh look for one.");
        }
        List<Path> out = new ArrayList<>();
        for (Path page : pages) {
            if (!page.getFileName().toString().endsWith(".html")) {
                // Only HTML pages are printed; anything else, such as PDFs
                // left beside them by an earlier run, is skipped.
                continue;
            }
            out.add(render(browser, page));
        }
        return out;
    }

    private static Path render(String browser, Path page) {
        return render(browser, page, RENDER_SECONDS);
    }

    /**
     * Print one page and bound the wait. A renderer still running after
     * {@code timeoutSeconds} is stopped and the render fails.
     */
    static Path render(String browser, Path page, long timeoutSeconds) {
        // Output sits beside the page, so report.html becomes report.pdf. Only a trailing .html is
        // replaced.
        Path pdf = page.resolveSibling(
                page.getFileName().toString().replaceFirst("\\.html$", ".pdf"));
        Path profile;
        try {
            // A fresh profile per page keeps renders apart from each other and from any browser
            // profile already in use.
            profile = Files.createTempDirectory("mxh-pdf");
        } catch (Exception e) {
            throw new HarnessException("pdf: cannot create a temporary profile", e);
        }
        List<String> cmd = List.of(browser, "--headless", "--no-sandbox", "--disable-gpu",
                "--no-pdf-header-footer", "--user-data-dir=" + profile,
                "--print-to-pdf=" + pdf.toAbsolutePath(), page.toAbsolutePath().toUri().toString());
        Path log = null;
        try {
            // A PDF left by an earlier run is removed first, so only this render's output can pass
            // the checks below.
            Files.deleteIfExists(pdf);
            // Output to a file, not a pipe, so an unread pipe can never
            // keep the renderer (or waitFor) from finishing.
            log = Files.createTempFile("mxh-pdf", ".log");
            Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                    .redirectOutput(log.toFile()).start();
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                // Bounded on the wall clock, not on the process's own exit.
                stop(process);
                throw new HarnessException("pdf: " + browser + " did not finish rendering " + page
                        + " within " + timeoutSeconds + " seconds, so it was stopped. Set " + ENV
                        + " to another Chrome, Chromium, Edge or chrome-headless-shell binary, or leave"
                        + " --pdf off: the same pages are written as HTML.");
            }
            String output = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            // A zero exit alone is not enough: an absent or empty PDF also fails the render.
            // exitValue is read only after waitFor reported the process finished; earlier it would
            // throw IllegalThreadStateException.
            if (process.exitValue() != 0 || !Files.isRegularFile(pdf)
                    || Files.size(pdf) == 0) {
                throw new HarnessException("pdf: " + browser + " failed to render " + page + "\n" + output);
            }
            return pdf;
        } catch (HarnessException e) {
            // Rethrown as is, so the specific messages above are not wrapped a second time by the
            // generic catch below.
            throw e;
        } catch (Exception e) {
            throw new HarnessException("pdf: rendering " + page + " with " + browser + ": " + e.getMessage(), e);
        } finally {
            // Remove the temporary profile and log, best effort.
            deleteTree(profile);
            if (log != null) {
                try { Files.deleteIfExists(log); } catch (Exception ignored) { /* best effort */ }
            }
        }
    }

    /** Stop a renderer and everything it started, the descendants first. */
    private static void stop(Process process) {
        // Descendants are collected while the renderer is still alive. Once it dies they may no
        // longer be listed as its descendants, and would be left running.
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    /** Whether a headless browser was found, without failing when not. */
    public static Optional<String> find() {
        String declared = System.getenv(ENV);
        if (declared != null && !declared.isBlank()) {
            // A declared binary is not trusted just because it is set: it
            // has to run.
            return runnable(declared) ? Optional.of(declared) : Optional.empty();
        }
        for (String candidate : CANDIDATES) {
            if (runnable(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    private static String browser() {
        String declared = System.getenv(ENV);
        if (declared != null && !declared.isBlank()) {
            if (!runnable(declared)) {
                throw new HarnessException(ENV + " is set to " + declared
                        + ", which will not run. Point it at a Chrome, Chromium or Edge binary.");
            }
            return declared;
        }
        for (String candidate : CANDIDATES) {
            if (runnable(candidate)) {
                return candidate;
            }
        }
        throw new HarnessException("pdf: no browser found to render with. mxh prints the report pages with"
                + " a headless Chrome, Chromium or Edge rather than bundling a PDF engine, so install one"
                + " of those and re-run, or set " + ENV + " to its path. Without --pdf the same pages are written as HTML and print from any browser.");
    }

    private static boolean runnable(String binary) {
        try {
            // A binary that does not report its version in time is not used.
            Process process = new ProcessBuilder(binary, "--version")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The version check has its own 20-second bound, separate from the render timeout.
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                stop(process);
                return false;
            }
            return process.exitValue() == 0;
        } catch (Exception e) {
            // A binary that cannot be started, such as a name not on PATH, makes start() throw and
            // counts as not runnable.
            return false;
        }
    }

    private static void deleteTree(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse order puts every entry before its parent directory, so each directory is
            // already empty when it is deleted.
            walk.sorted(Comparator.reverseOrder()).forEach(path -> {
                try { Files.deleteIfExists(path); } catch (Exception ignored) { /* best effort */ }
            });
        } catch (Exception ignored) {
            // The temp dir is best-effort; a leftover profile is cosmetic.
        }
    }
}
