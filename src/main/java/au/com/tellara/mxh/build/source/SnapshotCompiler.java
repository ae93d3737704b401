/*
 * Compiles one version's Metadata snapshots into a map from output file name to JSON text, and can
 * write that map to disk. compile parses each top-level .md snapshot into a per-object file, adds
 * domains.json when a domains subdirectory exists, and builds index.json last from the keys
 * already collected. write puts every entry under one directory, and main chains compile and write
 * from command-line arguments. Read, parse and serialisation failures surface as HarnessException.
 */
package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.TellaraRecordParser;
import au.com.tellara.mxh.model.DomainMeta;
import au.com.tellara.mxh.model.MetadataIO;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Expand the Metadata snapshots for one version into the per-object JSON mxh ships, plus
 * {@code domains.json} (when domain snapshots exist) and {@code index.json}.
 */
public final class SnapshotCompiler {

    private SnapshotCompiler() {}

    /** Compile {@code snapshotsRoot/<version>/} into {@code {<object>.json ..., domains.json, index.json}}. */
    public static Map<String, String> compile(Path snapshotsRoot, String version) {
        Path dir = snapshotsRoot.resolve(version);
        if (!Files.isDirectory(dir)) throw new HarnessException("no snapshots for " + version + " at " + dir);
        // A TreeMap keeps the keys sorted, so the object list in index.json comes out in name
        // order.
        Map<String, String> out = new TreeMap<>();

        try (Stream<Path> files = Files.list(dir)) {
            // Files.list does not recurse, so only .md files directly in the version directory are
            // read here. If two snapshots parse to the same object name, the later path's JSON
            // replaces the earlier one.
            for (Path p : files.filter(f -> f.toString().endsWith(".md")).sorted().toList()) {
                ObjectMeta m = TellaraRecordParser.parse(Files.readString(p));
                out.put(m.name() + ".json", MetadataIO.toJson(m));
            }
        } catch (IOException e) { throw new HarnessException("read snapshots " + dir, e); }

        Path ddir = dir.resolve("domains");
        if (Files.isDirectory(ddir)) {
            ObjectNode doms = Json.MAPPER.createObjectNode().put("version", version);
            ObjectNode dn = doms.putObject("domains");
            try (Stream<Path> files = Files.list(ddir)) {
                for (Path p : files.filter(f -> f.toString().endsWith(".md")).sorted().toList()) {
                    DomainMeta d = TellaraRecordParser.parseDomain(Files.readString(p));
                    // Domains are keyed by their parsed name, so a repeated name keeps only the
                    // last file in path order.
                    dn.set(d.name(), Json.MAPPER.valueToTree(d));
                }
            } catch (IOException e) { throw new HarnessException("read domains " + ddir, e); }
            try {
                out.put("domains.json", Json.MAPPER.copy().enable(SerializationFeature.INDENT_OUTPUT)
                        .writeValueAsString(doms) + "\n");
            } catch (Exception e) { throw new HarnessException("domains", e); }
        }

        ObjectNode idx = Json.MAPPER.createObjectNode();
        idx.put("version", version);
        idx.put("source", "snapshots/tellara/" + version);
        ArrayNode objs = idx.putArray("objects");
        // index.json is built after domains.json, so that key is filtered out. index.json is not
        // yet in the map. For example, "ASSET.json" is listed as "ASSET".
        out.keySet().stream().filter(k -> !k.equals("domains.json")).forEach(k -> objs.add(k.replace(".json", "")));
        if (out.containsKey("domains.json")) idx.put("domains", "domains.json");
        try {
            // copy() gives indented output without changing the shared MAPPER's settings, and a
            // trailing newline ends the text.
            out.put("index.json", Json.MAPPER.copy().enable(SerializationFeature.INDENT_OUTPUT)
                    .writeValueAsString(idx) + "\n");
        } catch (Exception e) { throw new HarnessException("index", e); }
        return out;
    }

    /** Write the compiled tree into {@code outDir} (created if absent). */
    public static void write(Map<String, String> files, Path outDir) {
        try {
            Files.createDirectories(outDir);
            // Each key is a bare file name resolved against outDir, and an existing file of that
            // name is overwritten.
            for (var e : files.entrySet()) Files.writeString(outDir.resolve(e.getKey()), e.getValue());
        } catch (IOException e) { throw new HarnessException("write " + outDir, e); }
    }

    /** {@code java SnapshotCompiler <snapshotsRoot> <version> <outDir>}. */
    public static void main(String[] args) {
        // The arguments are, in order, the snapshots root, the version and the output directory.
        write(compile(Path.of(args[0]), args[1]), Path.of(args[2]));
    }
}
