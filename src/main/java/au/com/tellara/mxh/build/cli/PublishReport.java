package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.build.report.Publicise;
import au.com.tellara.mxh.build.report.ReportSet;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * {@code publish-report}: produce a shareable rendering of an assessment from the output directory of
 * an {@code mxh assess} run.
 *
 * <p>The findings are read from {@code assessment.json} and passed through {@link Publicise}; the
 * result, and every page written from it, is checked for a surviving leak, and the command fails
 * rather than publish one.
 */
public final class PublishReport {

    private PublishReport() {}

    public static int run(Map<String, List<String>> o, Path root) {
        Path from = root.resolve(Main.required(o, "from"));
        // --out wins over --output, and build/mxh-public is used when neither option is given.
        Path out = root.resolve(Main.one(o, "out", Main.one(o, "output", null) == null
                ? "build/mxh-public" : Main.one(o, "output", null)));
        // Only the presence of --pdf matters; any value given with it is ignored.
        boolean pdf = o.containsKey("pdf");

        Path json = from.resolve("assessment.json");
        if (!Files.isRegularFile(json)) {
            throw new HarnessException("publish-report: no assessment.json under " + from
                    + "; give the output directory of an mxh assess run");
        }

        try {
            // The two checks on pub run before anything is written. The markdown and page checks
            // run after assessment.json is already in out, so a failure there leaves earlier files
            // in place.
            ObjectNode pub = Publicise.apply(Json.MAPPER.readTree(Files.readString(json)));

            // the method must not be named in the public rendering, or nothing is written
            List<String> leaks = Publicise.leaks(pub);
            if (!leaks.isEmpty()) {
                throw new HarnessException("publish-report: the public rendering still names the method at "
                        + leaks.size() + " place(s); the first: " + leaks.get(0)
                        + " — add a rule to Publicise before publishing");
            }
            // no release that is not generally available may be named either
            String target = pub.path("to").asText("");
            List<String> nonGa = Publicise.nonGaLeaks(pub, target);
            if (!nonGa.isEmpty()) {
                throw new HarnessException("publish-report: the public rendering names a release that is not "
                        + "generally available at " + nonGa.size() + " place(s); the first: " + nonGa.get(0)
                        + " — add a rule to Publicise before publishing");
            }

            Files.createDirectories(out);
            Files.writeString(out.resolve("assessment.json"),
                    Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(pub) + "\n");
            Path md = from.resolve("assessment.md");
            if (Files.isRegularFile(md)) {
                String pubMd = Publicise.applyToMarkdown(Files.readString(md));
                // the rewritten markdown is held to the same check
                if (Publicise.leaks(pubMd, target)) {
                    throw new HarnessException("publish-report: assessment.md still names the method, "
                            + "or a release that is not generally available, after the rewrite; "
                            + "add a rule to Publicise");
                }
                Files.writeString(out.resolve("assessment.md"), pubMd);
            }
            // every written html/md page is checked as well
            List<Path> written = new ReportSet(pub, Main.one(o, "partner", null),
                    Main.one(o, "contact", null)).writeAll(out, pdf);
            for (Path p : written) {
                String name = p.getFileName().toString();
                if ((name.endsWith(".html") || name.endsWith(".md"))
                        && Publicise.leaks(Files.readString(p), target)) {
                    for (Path w : written) {
                        Files.deleteIfExists(w);
                    }
                    throw new HarnessException("publish-report: " + name + " still names the method, "
                            + "or a release that is not generally available; add a rule to Publicise "
                            + "before publishing");
                }
            }
            // A runId shorter than 16 characters makes substring throw here, after every file is
            // written. That surfaces as a publish-report HarnessException.
            System.out.println("published " + pub.path("findings").size() + " finding(s) at run "
                    + pub.path("runId").asText().substring(0, 16) + " into " + out
                    + ": assessment.json, assessment.md, " + written.size()
                    + " page(s); no script, source, registry, derivation or non-GA release named");
            return 0;
        } catch (HarnessException e) {
            // A HarnessException is rethrown unchanged so its message is not prefixed twice.
            throw e;
        } catch (Exception e) {
            throw new HarnessException("publish-report: " + e.getMessage(), e);
        }
    }
}
