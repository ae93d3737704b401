package au.com.tellara.mxh.build.cli;
import au.com.tellara.mxh.build.readiness.PackageView;
import au.com.tellara.mxh.build.readiness.ReadinessReport;
import au.com.tellara.mxh.build.report.Decisions;
import au.com.tellara.mxh.build.report.Disposition;
import au.com.tellara.mxh.build.report.Explorer;
import au.com.tellara.mxh.build.report.Pdf;
import au.com.tellara.mxh.build.report.Readiness;
import au.com.tellara.mxh.build.report.Remediation;
import au.com.tellara.mxh.build.report.ReportSet;
import au.com.tellara.mxh.build.report.Rerun;
import au.com.tellara.mxh.build.source.PresentationSurface;
import au.com.tellara.mxh.build.source.RelationshipGraph;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.SchemaCheck;
import au.com.tellara.mxh.mbo.ComposedBaseline;
import au.com.tellara.mxh.model.Confidence;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;

public final class Assess {

    /** One assessment finding. */
    private record Finding(String grade, String kind, String object, String attribute, String message,
                           Confidence confidence,
                           String evidence, java.util.List<String> sites) {
                               /**
                                * Rejected here so that every later reader can call
                                * confidence.name() or add it to a TreeSet without a null check.
                                * The message names the kind, object and attribute so the faulty
                                * producer can be found.
                                */
                               Finding {
                                   if (confidence == null) {
                                       throw new HarnessException(
                                               "finding without an evidence-confidence class: " + kind + " " + object
                                                       + "." + attribute
                                                       + " — every finding must state what proves it (see Confidence)");
                                   }
                               }
                           }

    /** Which solutions were {@code applied} vs merely available. */
    record Detection(java.util.List<String> applied, java.util.List<String> declared, java.util.Map<String, String> evidence,
                     /**
                      * Solutions carrying a dictionary identical to one already applied, keyed to the one standing in for
                      * it — reported, but not folded into the comparison a second time.
                      */
                     java.util.Map<String, String> sameFootprint,
                     /** Available solutions nobody applied. */
                     java.util.List<String> availableButNotSeen) {
                     }

    /** Outcome of comparing the shipped configuration between the two releases. */
    private record ConfigScan(boolean ran, int entities, int differences, int referenced,
            java.util.List<String> compared, java.util.List<String> notCompared) {

        /**
         * Stands for a release pair with no shipped configuration. ran=false makes the summary row
         * point at Not assessed instead of printing zero counts.
         */
        static final ConfigScan NONE = new ConfigScan(false, 0, 0, 0, java.util.List.of(), java.util.List.of());
    }

    /** Records the run's inputs and command; the run id is the hash of the inputs. */
    private static ObjectNode lock(Path out, Path root, String from, String to, AssessManifest man, Path export, Scan scan,
            Map<String, java.util.List<String>> argv,
            boolean scriptsOnly, Set<String> scope, java.util.List<String> appliedSolutions) {
        ObjectNode inputs = Json.MAPPER.createObjectNode();
        inputs.put("from", from);
        inputs.put("to", to);
        if (man != null) {
            // Only manifest.yaml's content is hashed here. Without a manifest, neither this key
            // nor customer appears in the inputs.
            inputs.put("manifest", Json.sha256(read(man.dir().resolve("manifest.yaml"))));
            inputs.put("customer", man.customer());
        }
        inputs.put("scriptsOnly", scriptsOnly);
        // Hashes the bytes of the rule resource, so any edit to that rule file changes the run id
        // even when every customer input is identical.
        inputs.put("evidenceResolutionRule", investigatedRuleDigest("assessment.evidence-resolution@2"));
        ArrayNode scopeArr = inputs.putArray("scope");
        // Sorted through a TreeSet so the order in which scope arrives cannot change the canonical
        // form or the run id, and a repeated name is recorded once.
        new java.util.TreeSet<>(scope).forEach(scopeArr::add);
        // Recorded because the solution columns folded into the comparison are
        // themselves an input to the result: a different confirmed solution set
        // must not reproduce this run's identity.
        ArrayNode solutionsArr = inputs.putArray("solutions");
        // Same sorting and de-duplication as scope. Two runs with the same solutions listed in a
        // different order keep one identity.
        new java.util.TreeSet<>(appliedSolutions).forEach(solutionsArr::add);
        ObjectNode files = inputs.putObject("files");
        // Keyed by the cited form of each path. Two paths that cite to the same text would leave
        // only the later hash.
        for (Path p : sortedInputs(export, scan)) {
            files.put(cite(p, root), Json.sha256(read(p)));
        }
        ObjectNode packs = inputs.putObject("packs");
        for (String v : java.util.List.of(from, to)) {
            JsonNode idx = resource("mxh/metadata/" + v + "/pack.json");
            // A release with no pack.json resource contributes no packs entry rather than failing
            // the run.
            if (idx != null) {
                packs.putObject(v).put("pack", idx.path("pack").asText())
                        .put("packVersion", idx.path("packVersion").asText()).put("signature", packIdentity(idx));
            }
        }
        ObjectNode lock = Json.MAPPER.createObjectNode();
        // The run id hashes only the canonical inputs object. The command below and the outputs
        // that sealOutputs adds later are attached after hashing, so two invocations that resolve
        // to the same inputs share a run id however their arguments were spelled.
        lock.put("runId", Json.sha256(Json.canonical(inputs)));
        lock.set("inputs", inputs);
        ObjectNode cmd = lock.putObject("command");
        // Sorted by option name so the recorded command reads the same whatever order the
        // arguments came in. An option given several values is joined with single spaces.
        new java.util.TreeMap<>(argv).forEach((k, vals) -> cmd.put("--" + k, String.join(" ", vals)));
        return lock;
    }

    /** Hashes every regular file in the output directory except the lock itself. */
    static void sealOutputs(ObjectNode lock, Path out) {
        // putObject replaces any existing outputs object, so sealing twice keeps only the latest
        // hashes.
        ObjectNode outputs = lock.putObject("outputs");
        // Files.list is not recursive. Only regular files directly in out are hashed, not files in
        // subdirectories.
        try (var walk = Files.list(out)) {
            walk.filter(Files::isRegularFile)
                    .filter(p -> !p.getFileName().toString().equals("mxh.lock.json"))
                    .sorted()
                    .forEach(p -> outputs.put(p.getFileName().toString(), Json.sha256(read(p))));
        } catch (Exception e) {
            throw new HarnessException("hash outputs in " + out, e);
        }
    }

    /**
     * Every file the assessment read, plus the files of a customer export
     * (skipping {@code .mxh-dd}), in a stable order.
     */
    private static List<Path> sortedInputs(Path export, Scan scan) {
        // The TreeSet keeps paths sorted and counts a file once when it was both read by the scan
        // and found in the export. A null export, or one that is not a directory, adds nothing.
        java.util.Set<Path> all = new java.util.TreeSet<>(scan.read);
        if (export != null && Files.isDirectory(export)) {
            try (var walk = Files.walk(export)) {
                // A substring test on the whole path, so a directory with that text anywhere in
                // its name excludes everything beneath it.
                walk.filter(Files::isRegularFile).filter(p -> !p.toString().contains(".mxh-dd")).forEach(all::add);
            } catch (Exception e) {
                throw new HarnessException("hash export " + export, e);
            }
        }
        return java.util.List.copyOf(all);
    }

    /** Read one file or fail with path context rather than a checked-exception stack. */
    static byte[] read(Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (Exception e) {
            throw new HarnessException("read " + p, e);
        }
    }

    private static void write(Path out, String from, String to, Path export, Map<String, ObjectMeta> src,
                              Map<String, ObjectMeta> dst, Set<String> scope, Scan scan, List<Finding> f, List<String> notAssessed,
                              Detection det, ComposedBaseline composed, AssessManifest man, Path root, Path baseline,
                              String runId, boolean pdf, ConfigScan config,
                              int launchPointCount, RelationshipGraph graph,
                              List<PresentationSurface.Followed> followedPaths,
                              Decisions decisions, ObjectNode route, java.util.Set<String> referenced) {
        try {
            Files.createDirectories(out);
            // Objects known on either side of the comparison.
            java.util.Set<String> knownObjects = new java.util.HashSet<>(src.keySet());
            knownObjects.addAll(dst.keySet());
            ObjectNode json = findingsJson(from, to, export, src, dst, scope, scan, f, notAssessed, man, root, runId,
                    launchPointCount, decisions, route, knownObjects, referenced);
            if (scan.targetEvidence.supplied()) {
                json.set("targetEvidence", scan.targetEvidence.summary());
            }
            // The readiness view and work packages are derived from the finished
            // record and written into it, so the reports read one derivation.
            json.set("readiness", Readiness.project(json));
            json.set("workPackages", Readiness.workPackages(json));
            StringBuilder b = new StringBuilder();
            b.append("# Upgrade assessment — ").append(from).append(" → ").append(to).append("\n\n");
            b.append("| | |\n|---|---|\n");
            if (man != null) {
                // The default customer name is shown as a neutral heading.
                b.append("| Customer | ").append(man.customer().equals("Customer estate") ? "Customer upgrade assessment" : man.customer()).append(" |\n");
                b.append("| Export taken | ").append(man.exported()).append(" |\n");
            }
            b.append("| Assessed | ").append(json.path("assessedAt").asText()).append(" |\n");
            b.append("| Produced by | mxh ").append(json.path("engine").path("version").asText())
                    .append(json.path("engine").path("packVersion").isTextual()
                    ? ", metadata pack " + json.path("engine").path("packVersion").asText() : "")
                    .append(" |\n");
            b.append("| Run id | `").append(runId).append("` |\n");
            if (man != null && man.disclosure() != null) {
                b.append("| Disclosure | ").append(man.disclosure()).append(" |\n");
            }
            // Three cases. With an export, the source is the customer's. With no export and an
            // empty source map, only the upgrade scripts were compared. Otherwise the shipped
            // from-release dictionary stands in.
            String fromLine = export != null
                    ? "customer export at `" + cite(export, root) + "` (" + src.size() + " objects)"
                    : src.isEmpty() ? from + " — **IBM upgrade scripts only**, no source dictionary compared"
                            : "shipped " + from + " dictionary (" + src.size() + " objects)";
            b.append("| From | ").append(fromLine).append(" |\n");
            b.append("| To | shipped ").append(to).append(" dictionary (").append(dst.size()).append(" objects) |\n");
            b.append("| Code scanned | ").append(scan.files).append(" file(s), ").append(scan.attrSites.size())
                    .append(" attribute reference(s), ").append(scan.relationships.size()).append(" relationship(s), ")
                    .append(scan.psdiTypes.size()).append(" psdi type(s)")
                    .append(scan.untied > 0
                            ? ", " + scan.untied + " reference(s) not tied to an object — see *Not assessed*" : "")
                    .append(" |\n");
            b.append("| Objects assessed | ").append(scope.size()).append(" |\n");
            b.append("| Relationship graph | ").append(relationshipGraphLine(graph, followedPaths)).append(" |\n");
            // The row is omitted entirely when no launch-point bindings were checked.
            if (launchPointCount > 0) {
                b.append("| Launch-point bindings | ").append(launchPointCount)
                        .append(" checked against the target dictionary |\n");
            }
            b.append("| Shipped configuration | ")
                    .append(config.ran()
                            ? config.entities() + " entity(s) compared, " + config.differences() + " difference(s), "
                                    + config.referenced() + " named by the supplied code"
                            : "not carried for this release pair — see *Not assessed*")
                    .append(" |\n");
            b.append("| Industry solutions | ")
                    .append(det.applied().isEmpty() ? "Not confirmed" : String.join(", ", det.applied()))
                    .append(" |\n\n");
            b.append(routeMarkdown(route));
            b.append("## Industry solutions\n\n");
            if (det.applied().isEmpty()) {
                b.append("The installed add-on composition is not confirmed. ")
                        .append(route.path("from").path("scopeSignals").asText(""))
                        .append(" Confirm the installed products and declare the intended composition before "
                                + "interpreting base-pack gaps as customer changes.\n\n");
            } else {
                b.append(
                        "Their columns are folded into both sides of the comparison, because the same add-on ships for both releases.\n\n");
                det.evidence().forEach((k, v) -> b.append("- **").append(k).append("** — ").append(v).append("\n"));
                if (composed.composed()) {
                    b.append("\n**Composed baseline.** ").append(composed.footprints().size())
                            .append(" add-on dictionaries were composed into one starting point. ")
                            .append(composed.agreed().size())
                            .append(" column(s) are contributed by more than one of them and every add-on that "
                                    + "states a definition states the same one; ")
                            .append(composed.undetermined().size())
                            .append(" are defined differently by two of them. For those, which definition this "
                                    + "system carries depends on which add-on installed last — nothing IBM ships "
                                    + "records that — so the baseline leaves the column's type unknown rather than "
                                    + "picking one, and the difference is reported rather than resolved.\n");
                    java.util.List<ComposedBaseline.Column> contested = composed.undetermined();
                    if (!contested.isEmpty()) {
                        b.append("\n**Contested columns — the register.** Each of these is load-bearing and not "
                                + "solely owned: two of your add-ons state different definitions, so removing one "
                                + "add-on need not remove the column, and which definition is live depends on "
                                + "install order. Settle each on the target with "
                                + "`select * from maxattribute where objectname = ? and attributename = ?`.\n\n");
                        b.append("| Column | Contested by | Stated definitions |\n|---|---|---|\n");
                        for (ComposedBaseline.Column c : contested) {
                            b.append("| `").append(c.key()).append("` | ")
                                    .append(String.join(", ", c.owners())).append(" | ")
                                    .append(String.join("; ", c.statements())).append(" |\n");
                        }
                        b.append("\n");
                    }
                    if (!composed.contestedObjects().isEmpty()) {
                        b.append("**Contested objects.** More than one add-on *creates* each of these, "
                                + "with its own definition and its own implementing class, so neither the class "
                                + "nor the definition is derivable from what IBM ships — read `MAXOBJECT.CLASSNAME` "
                                + "on the target: ");
                        b.append(String.join(", ", composed.contestedObjects().stream()
                                .map(co -> "`" + co.object() + "` (" + String.join(", ", co.owners()) + ")")
                                .toList()));
                        b.append(".\n\n");
                    }
                }
                // Findings on columns an add-on contributed, grouped by that add-on.
                Map<String, java.util.List<String>> attributed = solutionAttribution(det.applied(), f);
                if (!attributed.isEmpty()) {
                    b.append("\n**Findings on add-on columns.** These are not IBM base columns — the add-on "
                            + "named put them there, and its `.dbc` script is the evidence. That decides "
                            + "whose desk the fix lands on before anybody opens the code.\n\n");
                    attributed.forEach((name, cols) -> b.append("- **").append(name).append("** — ")
                            .append(cols.size()).append(" finding(s): ").append(String.join(", ", cols))
                            .append("\n"));
                    b.append("\nA column two add-ons both contribute is listed under both, because which one "
                            + "a system carries is not in the data IBM ships.\n");
                }
                b.append("\nImplementing classes are **not** derived from them: no solution's `.dbc` declares a "
                        + "classname on a base object, so the class chain for a stack is not in the data IBM "
                        + "ships. Take it from the target system's own `MAXOBJECT.CLASSNAME`.");
                if (composed.composed()) {
                    b.append(" Where more than one of these add-ons extends the same base object, this "
                            + "assessment marks that object's class unknown rather than carrying IBM's, which "
                            + "is not what an add-on leaves behind.");
                }
                b.append("\n\n");
            }
            if (!det.sameFootprint().isEmpty()) {
                b.append("_Covered by an add-on already applied — identical shipped dictionary, composed once: ");
                b.append(String.join(", ", det.sameFootprint().entrySet().stream()
                        .map(e -> e.getKey() + " (same as " + e.getValue() + ")").toList()));
                b.append("._\n\n");
            }
            if (!composed.unknown().isEmpty()) {
                b.append("_Named but not carried by mxh, so nothing of theirs is in this comparison: ")
                        .append(String.join(", ", composed.unknown())).append("._\n\n");
            }
            b.append("_Available and not applied: ").append(String.join(", ", det.availableButNotSeen())).append("._\n\n");
            // Compared against a previous assessment only when a baseline was given.
            Rerun rerun = null;
            if (baseline != null) {
                java.util.Set<String> coveredFiles = new java.util.HashSet<>();
                for (Path p : scan.read) {
                    coveredFiles.add(cite(p, root));
                }
                JsonNode toPack = resource("mxh/metadata/" + to + "/pack.json");
                String toSig = toPack == null ? null : packIdentity(toPack);
                // A missing or blank target pack identity is passed as null rather than as an
                // empty string.
                rerun = Rerun.compare(baseline, json, runId, coveredFiles,
                        toSig != null && !toSig.isBlank() ? toSig : null);
            }
            if (rerun != null) {
                b.append(rerun.markdown());
            }
            b.append(coverageMarkdown(json));
            // Only these three grades get a section. A finding with any other grade is rendered in
            // none of them, though confidenceKey still counts it.
            List<String> partitions = new java.util.ArrayList<>(List.of("BLOCKING", "REVIEW", "ENVIRONMENT"));
            for (String g : partitions) {
                List<Finding> all = f.stream().filter(x -> x.grade.equals(g)).toList();
                List<Finding> list = all.stream()
                        .filter(x -> !reachOf(x, referenced).equals("inventory")).toList();
                List<Finding> rest = all.stream()
                        .filter(x -> reachOf(x, referenced).equals("inventory")).toList();
                // The heading counts all findings of the grade, so an empty grade still gets its
                // heading with 0 and a None line.
                b.append("## ").append(title(g)).append(" — ").append(all.size()).append("\n\n");
                b.append(blurb(g)).append("\n\n");
                if (all.isEmpty()) {
                    b.append("_None._\n\n");
                    continue;
                }
                // Findings on objects nothing supplied reaches are tabulated
                // compactly after the reached ones.
                if (!rest.isEmpty()) {
                    b.append(list.size()).append(" on objects your code, screens, rows or grants reach, "
                            + "in full below; ").append(rest.size()).append(" on the rest of the dictionary, "
                            + "in the table after them.\n\n");
                }
                for (Finding x : list) {
                    b.append("- **").append(x.kind).append("** — ").append(x.message).append("  \n");
                    b.append("  _evidence: ").append(x.confidence.name()).append(" · ").append(x.evidence)
                            .append("_");
                    if (!x.sites.isEmpty()) {
                        b.append("  \n  your code: ");
                        b.append(String.join(", ", x.sites.stream().map(s -> "`" + s + "`").toList()));
                    }
                    // Owner, action, closure test and proposed disposition are derived
                    // from the finding, not recorded by hand.
                    Remediation r = Remediation.forKind(x.kind);
                    b.append("  \n  owner: ").append(r.owner().label());
                    b.append("  \n  action: ").append(r.action());
                    b.append("  \n  done when: ").append(r.closureTest());
                    Disposition.Proposal prop = Disposition.propose(x.kind, x.grade, x.confidence,
                            !x.sites.isEmpty());
                    b.append("  \n  proposed: **").append(prop.disposition().label()).append("** — ")
                            .append(prop.rationale());
                    Decisions.Decision dec = decisions.forKey(keyOf(x));
                    if (dec != null) {
                        b.append("  \n  decided: **").append(dec.disposition().label()).append("** by ")
                                .append(dec.by()).append(" on ").append(dec.on())
                                .append(dec.rationale().isBlank() ? "" : " — " + dec.rationale());
                    }
                    b.append("\n");
                }
                if (!rest.isEmpty()) {
                    b.append("\n**The rest of the dictionary — ").append(rest.size()).append(" ")
                            .append(title(g).toLowerCase(java.util.Locale.ROOT))
                            .append(" finding(s) on objects nothing supplied references.** The same comparison, the same evidence; listed compactly because no line, screen, row or grant of yours names them.\n\n");
                    b.append("| Kind | Object.attribute | Observed | Evidence | Proposed |\n|---|---|---|---|---|\n");
                    for (Finding x : rest) {
                        // Findings on unreached objects are proposed as if they had no code sites,
                        // whatever their site list holds.
                        Disposition.Proposal prop = Disposition.propose(x.kind, x.grade, x.confidence, false);
                        b.append("| ").append(x.kind).append(" | `")
                                .append(x.object == null ? "" : x.object)
                                .append(x.attribute == null ? "" : "." + x.attribute).append("` | ")
                                .append(x.message.replace("|", "\\|").replaceAll("\\s+", " "))
                                .append(" | ").append(x.confidence.name()).append(" · ")
                                .append(x.evidence.replace("|", "\\|")).append(" | ")
                                .append(prop.disposition().label()).append(" |\n");
                    }
                }
                b.append("\n");
            }
            // Decisions, work packages and dependencies follow the findings.
            b.append(decisionsMarkdown(json));
            b.append(workPackagesMarkdown(json));
            b.append(dependenciesMarkdown(json));
            b.append("## Not assessed\n\nA clean report above means only what was actually checked. It does not\n"
                    + "mean the upgrade is safe.\n\n");
            for (String n : notAssessed) {
                b.append("- ").append(n).append("\n");
            }
            // Last: the key to the evidence-confidence classes used above.
            b.append(confidenceKey(f));
            Files.writeString(out.resolve("assessment.md"), b.toString());
            // Added after assessment.md is composed, which already carries rerun.markdown(). The
            // JSON record gets the same comparison and is schema-checked with it.
            if (rerun != null) {
                json.set("sinceLastAssessment", rerun.toJson());
            }
            // Validated before assessment.json is written, so a record that fails the schema is
            // never written as JSON. assessment.md is already on disk at that point.
            SchemaCheck.require(schema(), json, "assessment.json");
            Files.writeString(out.resolve("assessment.json"), Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(json) + "\n");
            // Every audience report is rendered from the one record, stamped with
            // the partner's name and contact when the manifest gives them.
            AssessManifest.Partner p = man == null ? null : man.partner();
            new ReportSet(json, p == null ? null : p.name(), p == null ? null : p.contact()).writeAll(out, pdf);
            // Without a manifest, the package view is built from the export alone.
            PackageView view = man == null ? PackageView.read(null, List.of(), null, null, export)
                    : PackageView.read(man.configuration(), man.code(), man.presentation(),
                    man.launchPoints(), man.dictionary(), man.javaJars(), man.security());
            List<Path> readiness = ReadinessReport.write(out, json, view,
                    shippedVersions(), to, Assess::resource);
            Path readinessJson = out.resolve("readiness.json");
            // The explorer receives readiness data only if ReadinessReport actually wrote
            // readiness.json, and null otherwise.
            Files.writeString(out.resolve("explorer.html"),
                    Explorer.html(json, Files.isRegularFile(readinessJson)
                            ? Json.MAPPER.readTree(readinessJson.toFile()) : null, root));
            if (pdf) {
                // Only the first readiness path is rendered to PDF. When pdf is set,
                // ReadinessReport.write must return at least one path.
                Pdf.render(java.util.List.of(readiness.get(0)));
            }
        } catch (HarnessException e) {
            throw e;
        } catch (Exception e) {
            throw new HarnessException("write assessment: " + e, e);
        }
    }

    /** Describes the relationship graph sources and how many screen bindings were followed through them. */
    private static String relationshipGraphLine(RelationshipGraph graph,
            List<PresentationSurface.Followed> followed) {
        if (graph.isEmpty()) {
            return "none available — relationship paths on screens were not followed";
        }
        java.util.List<String> have = new java.util.ArrayList<>();
        if (graph.hasCustomerGraph()) {
            have.add("their own MAXRELATIONSHIP extract, " + graph.customerRelationships()
                    + " rows, which wins every hop it defines");
        }
        if (graph.hasShippedGraph()) {
            have.add(graph.shippedSource() + ", "
                    + graph.shippedRelationships() + " rows, harvested from "
                    + (graph.shippedProvenance() == null ? "that release's own dump" : graph.shippedProvenance()));
        }
        // With both graphs present, the customer extract is named first, matching the rule that it
        // wins every hop it defines.
        String line = String.join(", then ", have);
        if (followed.isEmpty()) {
            return line + "; no screen field binds through a relationship";
        }
        // Bindings that need the shipped graph for at least one hop.
        long shipped = followed.stream()
                .filter(x -> weakestOrigin(x.via(), graph) == RelationshipGraph.Origin.SHIPPED).count();
        return line + "; " + followed.size() + " screen binding(s) followed through it, "
                + (followed.size() - shipped) + " entirely on their own rows and " + shipped
                + " needing the shipped graph for at least one hop";
    }

    /** Closing key describing each evidence-confidence class the findings use. */
    private static String confidenceKey(List<Finding> f) {
        // A TreeSet of the enum orders classes by declaration order and lists each class once,
        // however many findings use it.
        java.util.TreeSet<Confidence> used = new java.util.TreeSet<>();
        for (Finding x : f) {
            used.add(x.confidence);
        }
        StringBuilder b = new StringBuilder(
                "\n---\n\n**What proves each finding.** Every finding above carries an evidence-confidence class. "
                        + "It is not a second severity: the grade says how much a finding hurts, the class says how much "
                        + "weight it will bear. A blocking finding on weak evidence is a claim a customer can knock down, "
                        + "which is worse than not making it.\n\n");
        // With no findings, only the heading paragraph and a short note are returned. The closing
        // environment-dependent sentence is not added.
        if (used.isEmpty()) {
            b.append("_No findings, so no evidence classes to describe._\n");
            return b.toString();
        }
        for (Confidence c : used) {
            // Counted per class for the label. For example, three findings of one class and one of
            // another print "(3 findings)" and "(1 finding)".
            long n = f.stream().filter(fd -> fd.confidence == c).count();
            b.append("- **").append(c.name()).append(" — ").append(c.summary()).append("** (").append(n)
                    .append(n == 1 ? " finding" : " findings").append("). ").append(c.permittedWording())
                    .append("  \n  _Not from this: ").append(c.prohibitedConclusion()).append("_\n");
        }
        b.append("\nAnything that cannot be attributed to the release is graded environment-dependent "
                + "rather than presented as an upgrade breaker.\n");
        return b.toString();
    }

    private static String investigatedRuleDigest(String id) {
        // Only these four ids are known. Any other id fails with IllegalArgumentException before
        // any resource lookup.
        String name = switch (id) {
        case "presentation.section-context@1" -> "presentation-section-v1.json";
        case "presentation.field-set-owner@1" -> "presentation-field-set-v1.json";
        case "assessment.investigated-severity@1" -> "assessment-severity-v1.json";
        case "assessment.evidence-resolution@2" -> "evidence-resolution-v2.json";
        default -> throw new IllegalArgumentException("Unknown assessment rule " + id);
        };
        // The leading slash makes this an absolute classpath path, resolved from the root rather
        // than from Assess's package.
        try (InputStream in = Assess.class.getResourceAsStream("/mxh/rules/" + name)) {
            // A missing rule resource fails the run rather than hashing nothing, so the run id
            // always covers the rule text.
            if (in == null) {
                throw new IllegalStateException("Missing rule resource " + name);
            }
            return Json.sha256(in.readAllBytes());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
