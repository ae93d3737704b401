package au.com.tellara.mxh.licence;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Pack manifests: a {@code pack.json} beside a directory of block documents,
 * holding the pack name, its packVersion, the version it was built for, a
 * sha256 per file and, once signed, an Ed25519 signature.
 */
public final class Packs {

    public static final String MANIFEST = "pack.json";

    /** A manifest, as read from a directory or from the classpath. */
    public record Manifest(String pack, String packVersion, String version,
                           String tier, String publisher, String created,
                           Map<String, String> files, String signature, JsonNode raw) {}

    private Packs() {}

    /** Where the bundled packs live on the classpath. */
    private static final String ROOT_PREFIX = "mxh/";

    /**
     * The pack.json bundled for {@code version}, or {@code null} where there is
     * none. A manifest that is present but unreadable throws.
     */
    public static Manifest fromClasspath(ClassLoader cl, String version) {
        // Looks for mxh/metadata/<version>/pack.json.
        try (InputStream in = cl.getResourceAsStream(ROOT_PREFIX + "metadata/" + version + "/" + MANIFEST)) {
            return in == null ? null : parse(Json.MAPPER.readTree(readAll(in)));
        } catch (IOException e) {
            throw new HarnessException("pack manifest for " + version + ": " + e.getMessage(), e);
        }
    }

    /**
     * Every pack version found under {@code mxh/metadata} on the classpath,
     * oldest to newest.
     */
    public static List<String> versionsOnClasspath(ClassLoader cl) {
        // The set merges versions found in several classpath roots. Because the comparator breaks
        // ties by string, "1.0" and "1.00" both survive.
        Set<String> found = new TreeSet<>(VERSION_ORDER);
        try {
            for (URL url : Collections.list(cl.getResources(ROOT_PREFIX + "metadata"))) {
                // Roots with any other protocol are skipped.
                if ("jar".equals(url.getProtocol()))  fromJar(url, found);
                else if ("file".equals(url.getProtocol())) fromDirectory(Paths.get(url.toURI()), found);
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new HarnessException("scan classpath for packs: " + e.getMessage(), e);
        }
        return List.copyOf(found);
    }

    /**
     * Numeric, not lexical: as a string {@code 10.0} sorts before
     * {@code 2.0}, and the newest pack would not be the last one.
     */
    private static final Comparator<String> VERSION_ORDER = (a, b) -> {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing or non-numeric segment counts as -1, so "2" sorts before "2.0" and "2.x"
            // before "2.0".
            int l = i < x.length ? intOr(x[i], -1) : -1;
            int r = i < y.length ? intOr(y[i], -1) : -1;
            if (l != r) return Integer.compare(l, r);
        }
        return a.compareTo(b);
    };

    private static int intOr(String s, int fallback) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return fallback; }
    }

    private static void fromJar(URL url, Set<String> into) throws IOException {
        JarURLConnection c = (JarURLConnection) url.openConnection();
        // Without this the connection may hand back a shared cached JarFile, which the
        // try-with-resources below would close for everyone.
        c.setUseCaches(false);
        try (JarFile jar = c.getJarFile()) {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                String[] part = e.nextElement().getName().split("/");
                // Only entries exactly four segments deep count,
                // mxh/metadata/<version>/<name>.json. Directory entries and deeper files are
                // ignored.
                if (part.length == 4 && part[0].equals("mxh") && part[1].equals("metadata") && part[3].endsWith(".json"))
                    into.add(part[2]);
            }
        }
    }

    private static void fromDirectory(Path dir, Set<String> into) throws IOException {
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> s = Files.list(dir)) {
            // A directory counts if it holds a block file or a pack.json. An unreadable pack.json
            // throws here.
            for (Path d : s.filter(Files::isDirectory).toList())
                if (!list(d).isEmpty() || read(d) != null)
                    into.add(d.getFileName().toString());
        }
    }

    /**
     * Checks each file the bundled manifest lists against its sha256.
     * Empty means intact.
     */
    public static List<String> verifyClasspath(ClassLoader cl, String version) {
        Manifest m = fromClasspath(cl, version);
        // Unlike fromClasspath, a missing manifest is an error here.
        if (m == null) throw new HarnessException("no pack.json on the classpath for " + version);

        List<String> bad = new ArrayList<>();
        for (Map.Entry<String, String> e : m.files().entrySet()) {
            // Manifest keys are relative to the version directory.
            String path = ROOT_PREFIX + "metadata/" + version + "/" + e.getKey();
            try (InputStream in = cl.getResourceAsStream(path)) {
                if (in == null) { bad.add(e.getKey() + " (missing)"); continue; }
                // HexFormat gives lowercase hex and the comparison is exact, so the manifest must
                // hold lowercase digests.
                if (!sha256(readAll(in)).equals(e.getValue())) bad.add(e.getKey() + " (modified)");
            } catch (IOException io) {
                throw new HarnessException("read " + path + ": " + io.getMessage(), io);
            }
        }
        return bad;
    }

    /** The manifest in a directory, or {@code null} where there is none. */
    public static Manifest read(Path dir) {
        Path f = dir.resolve(MANIFEST);
        if (!Files.isRegularFile(f)) return null;
        try { return parse(Json.MAPPER.readTree(Files.readAllBytes(f))); }
        catch (IOException e) { throw new HarnessException("pack manifest " + f + ": " + e.getMessage(), e); }
    }

    static Manifest parse(JsonNode n) {
        // A TreeMap, so files are always visited in name order.
        Map<String, String> files = new TreeMap<>();
        n.path("files").fields().forEachRemaining(e -> files.put(e.getKey(), e.getValue().asText()));
        return new Manifest(
            n.path("pack").asText(), n.path("packVersion").asText(), n.path("version").asText(),
            n.path("tier").asText("subscription"), n.path("publisher").asText(""),
            n.path("created").asText(""), files,
            n.path("signature").asText(null), n);
    }

    /** Stamps a draft manifest from the block files present. Unsigned until {@link #sign}. */
    public static Manifest stamp(Path dir, String pack, String packVersion, String version, String tier, String publisher) {
        ObjectNode files = Json.MAPPER.createObjectNode();
        // The key uses forward slashes on every OS, so it matches what verify computes and the
        // classpath paths. Only top-level files are listed.
        for (Path p : list(dir)) files.put(dir.relativize(p).toString().replace('\\', '/'), sha256(readAll(p)));
        ObjectNode m = Json.MAPPER.createObjectNode()
            .put("pack", pack).put("packVersion", packVersion).put("version", version)
            .put("tier", tier).put("publisher", publisher)
            .put("created", LocalDate.now().toString());
        m.set("files", files);
        // Overwrites any existing pack.json, which drops a previous signature.
        write(dir, m);
        return parse(m);
    }

    /** Signs the manifest with {@code key} and writes it back. */
    public static void sign(Path dir, PrivateKey key) {
        // Signs the node exactly as read from disk.
        write(dir, Signatures.signed((ObjectNode) requireManifest(dir).raw(), key));
    }

    /**
     * Checks every listed file's hash, and that no unlisted block file is
     * present. Empty means intact.
     */
    public static List<String> verify(Path dir) {
        Manifest m = requireManifest(dir);
        List<String> bad = new ArrayList<>();

        for (Map.Entry<String, String> e : m.files().entrySet()) {
            Path p = dir.resolve(e.getKey());
            if (!Files.isRegularFile(p)) { bad.add(e.getKey() + " (missing)"); continue; }
            if (!sha256(readAll(p)).equals(e.getValue())) bad.add(e.getKey() + " (modified)");
        }
        // The second pass finds block files the manifest does not list. pack.json itself is
        // excluded by list.
        for (Path p : list(dir)) {
            String rel = dir.relativize(p).toString().replace('\\', '/');
            if (!m.files().containsKey(rel)) bad.add(rel + " (not in manifest)");
        }
        return bad;
    }

    /** Checks the manifest's signature against the publisher key. */
    public static boolean signatureValid(Manifest m) {
        return signatureValid(m, null);
    }

    /**
     * Against {@code given}, or the publisher key where that is {@code null}.
     * Any failure counts as invalid.
     */
    public static boolean signatureValid(Manifest m, PublicKey given) {
        // A missing or malformed publisher key, or a raw node that is not an object, also gives
        // false.
        try { return Signatures.valid((ObjectNode) m.raw(), given != null ? given : Licence.publicKey()); }
        catch (RuntimeException e) { return false; }
    }

    private static Manifest requireManifest(Path dir) {
        Manifest m = read(dir);
        if (m == null) throw new HarnessException("no " + MANIFEST + " in " + dir + " — run: mxh pack stamp --dir " + dir);
        return m;
    }

    private static java.util.List<Path> list(Path dir) {
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted, so stamping and verifying list files in a stable order.
            return s.filter(Files::isRegularFile)
                .filter(p -> p.getFileName().toString().endsWith(".json"))
                .filter(p -> !p.getFileName().toString().equals(MANIFEST))
                .sorted().toList();
        } catch (IOException e) { throw new HarnessException("pack dir " + dir + ": " + e.getMessage(), e); }
    }

    private static void write(Path dir, ObjectNode m) {
        // Canonical form plus a trailing newline, so re-stamping unchanged files gives the same
        // file.
        try { Files.writeString(dir.resolve(MANIFEST), Json.canonical(m) + "\n"); }
        catch (IOException e) { throw new HarnessException("write manifest: " + e.getMessage(), e); }
    }

    static String sha256(byte[] b) {
        try { return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); }
        catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    private static byte[] readAll(Path p) { try { return Files.readAllBytes(p); } catch (IOException e) { throw new HarnessException("read " + p, e); } }

    private static byte[] readAll(InputStream in) {
        try (java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream()) { in.transferTo(o); return o.toByteArray(); }
        catch (IOException e) { throw new HarnessException("read stream", e); }
    }
}
