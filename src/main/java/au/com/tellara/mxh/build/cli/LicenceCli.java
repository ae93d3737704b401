/*
 * Implements the `mxh licence` and `mxh pack` command groups, dispatching on the first positional
 * argument and reading options from a map of option name to values. Licence commands show,
 * install, generate signing keys for and issue licence keys through Licence and Signatures. Pack
 * commands read generations either from a metadata directory or from the classpath: readRoot
 * returns null to mean the classpath, and readVersions, manifest and integrity branch on that
 * null. Stamp and sign always need a real directory through writeRoot. Each command returns 0 or 1
 * as an exit code, or throws HarnessException.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.licence.Licence;
import au.com.tellara.mxh.licence.Packs;
import au.com.tellara.mxh.licence.Signatures;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

/** {@code mxh licence} and {@code mxh pack}. See {@link au.com.tellara.mxh.licence}. */
public final class LicenceCli {
    private LicenceCli() {}

    /** Where packs are shipped in source. */
    static final String REPO_METADATA = "mxh-mbo/src/main/resources/mxh/metadata";

    /** {@code mxh licence status | install --key | keygen | issue}. */
    public static int licence(List<String> argv, Map<String, List<String>> o) {
        // With no subcommand, status runs, so a bare `mxh licence` is read-only.
        String sub = argv.isEmpty() ? "status" : argv.get(0);
        switch (sub) {
            case "status" -> {
                Licence.State s = Licence.current();
                System.out.println("packs: " + s.line());
                // The environment variable is checked first, so an installed licence file is only
                // reported when MXH_LICENCE_KEY is unset.
                System.out.println("key:   " + (System.getenv("MXH_LICENCE_KEY") != null ? "MXH_LICENCE_KEY (environment)"
                        : Files.isRegularFile(Licence.home().resolve("licence"))
                                ? Licence.home().resolve("licence") : "(none installed)"));
                System.out.println("code:  Apache-2.0 — no licence needed (see LICENSE)");
                return 0;
            }
            case "install" -> {
                // The key is trimmed before validation, and the same trimmed text is written
                // followed by a single newline.
                String key = Main.required(o, "key").trim();
                Licence.State s = Licence.fromKey(key);
                // Only the INVALID status refuses the install; any other status from
                // Licence.fromKey is written to disk.
                if (s.status() == Licence.Status.INVALID)
                    throw new HarnessException("not installed: " + s.line());
                try {
                    Files.createDirectories(Licence.home());
                    Path f = Licence.home().resolve("licence");
                    Files.writeString(f, key + "\n");
                    try {
                        // Restricts the key file to owner read and write; if that fails, the
                        // install still succeeds.
                        Files.setPosixFilePermissions(f, PosixFilePermissions.fromString("rw-------"));
                    } catch (UnsupportedOperationException | IOException ignored) {
                        // Not a POSIX filesystem; the key stays with default permissions.
                    }
                    System.out.println("installed -> " + f);
                } catch (IOException e) {
                    throw new HarnessException("install: " + e.getMessage(), e);
                }
                // Licence.reset() is called before Licence.current() so the packs line printed
                // afterwards is worked out again after the new file is written.
                Licence.reset();
                System.out.println("packs: " + Licence.current().line());
                return 0;
            }
            case "keygen" -> {
                // --out defaults to the current directory and is created if missing.
                Path dir = Paths.get(Main.one(o, "out", "."));
                try {
                    KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519");
                    KeyPair kp = g.generateKeyPair();
                    Files.createDirectories(dir);
                    Path priv = dir.resolve("mxh-signing-private.der");
                    // Key.getEncoded() for the private key gives PKCS#8 DER bytes, written raw;
                    // the public key is X.509-encoded and written as Base64 text on one line.
                    Files.write(priv, kp.getPrivate().getEncoded());
                    try {
                        Files.setPosixFilePermissions(priv,
                                PosixFilePermissions.fromString("rw-------"));
                    } catch (UnsupportedOperationException | IOException ignored) {
                        // A non POSIX filesystem; still write the key.
                    }
                    String pub = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
                    Files.writeString(dir.resolve("mxh-signing-public.txt"), pub + "\n");
                    System.out.println("private key -> " + priv + "   (never commit this)");
                    System.out.println("public key  -> " + pub);
                    System.out.println("put the public key in Licence.PUBLIC_KEY_B64, or set "
                            + "MXH_LICENCE_PUBKEY" + " to it");
                    return 0;
                } catch (GeneralSecurityException | IOException e) {
                    throw new HarnessException("keygen: " + e.getMessage(), e);
                }
            }
            case "issue" -> {
                PrivateKey priv = privateKey(Paths.get(Main.required(o, "signing-key")));
                String org = Main.required(o, "org");
                // --expiry (ISO yyyy-MM-dd) wins over --days; without either, the expiry is today
                // plus 365 days, so --days 30 gives today plus 30. A malformed date throws
                // DateTimeParseException from LocalDate.parse rather than HarnessException.
                LocalDate exp = o.containsKey("expiry")
                        ? LocalDate.parse(Main.one(o, "expiry", null))
                        : LocalDate.now().plusDays(Long.parseLong(Main.one(o, "days", "365")));
                // The default id is the first 8 characters of a random UUID, i.e. its first hex
                // group.
                String id = Main.one(o, "id", UUID.randomUUID().toString().substring(0, 8));
                // The issued key goes to stdout and the summary to stderr, so redirecting stdout
                // captures only the key.
                System.out.println(Licence.issue(priv, org,
                        Main.one(o, "tier", "subscription"), exp, id));
                System.err.println("issued " + id + " to " + org + " until " + exp);
                return 0;
            }
            default -> {
                // An unknown subcommand prints usage and returns exit code 1 without throwing.
                System.err.println("usage: mxh licence <status|install --key K|keygen [--out dir]"
                        + "|issue --signing-key F --org O [--days 365|--expiry YYYY-MM-DD]>");
                return 1;
            }
        }
    }

    /** Where pack data comes from: a directory of generations, or the jar. */
    static Path readRoot(Map<String, List<String>> o) {
        // An explicit --dir must be an existing directory or the command fails. Without it, the
        // repository path relative to the working directory is tried, and null means "read from
        // the classpath".
        String given = Main.one(o, "dir", null);
        if (given != null) {
            Path d = Paths.get(given);
            if (!Files.isDirectory(d)) throw new HarnessException("no metadata directory at " + d);
            return d;
        }
        Path repo = Paths.get(REPO_METADATA);
        return Files.isDirectory(repo) ? repo : null;
    }

    /** The generations to operate on. */
    static List<String> readVersions(Path root, Map<String, List<String>> o) {
        List<String> want = o.get("version");
        // For a directory root, versions() has already applied --version. For the classpath, the
        // list is filtered here, which is why the filter passes everything when root is non-null.
        List<String> all = root != null
                ? versions(root, o).stream().map(d -> d.getFileName().toString()).toList()
                : Packs.versionsOnClasspath(LicenceCli.class.getClassLoader());
        return all.stream().filter(v -> root != null || want == null || want.contains(v)).toList();
    }

    /** A manifest, whether the generation is on disk or in the jar. */
    static Packs.Manifest manifest(Path root, String version) {
        // May return null for a generation without a manifest; list reports that as an unstamped
        // source build.
        return root != null ? Packs.read(root.resolve(version))
                : Packs.fromClasspath(LicenceCli.class.getClassLoader(), version);
    }

    /** Problems with a generation, whether on disk or in the jar. */
    static List<String> integrity(Path root, String version) {
        // Returns the list of problems found; an empty list means the generation is intact.
        return root != null ? Packs.verify(root.resolve(version))
                : Packs.verifyClasspath(LicenceCli.class.getClassLoader(), version);
    }

    /** {@code mxh pack list | verify | stamp | sign}. */
    public static int pack(List<String> argv, Map<String, List<String>> o) {
        String sub = argv.isEmpty() ? "list" : argv.get(0);
        switch (sub) {
            case "list" -> {
                Path root = readRoot(o);
                List<String> found = readVersions(root, o);
                // An empty result is an error rather than an empty listing; the message says
                // whether the jar or a directory was searched.
                if (found.isEmpty()) throw new HarnessException("no packs found"
                        + (root == null ? " in this build" : " at " + root));
                for (String v : found) {
                    Packs.Manifest m = manifest(root, v);
                    // An unstamped generation is listed but skipped for integrity and signature
                    // checks.
                    if (m == null) {
                        System.out.println(pad(v) + "(unstamped — source build)");
                        continue;
                    }
                    List<String> bad = integrity(root, v);
                    // The signature column is "unsigned" when the manifest has no signature;
                    // otherwise it reports whether Packs.signatureValid accepts it.
                    System.out.println(pad(v) + m.pack() + " " + m.packVersion()
                            + "  files=" + m.files().size() + "  integrity="
                            + (bad.isEmpty() ? "ok" : bad.size() + " problem(s)")
                            + "  signature=" + (m.signature() == null ? "unsigned"
                            : Packs.signatureValid(m) ? "valid" : "INVALID"));
                }
                System.out.println("packs: " + Licence.current().line());
                return 0;
            }
            case "verify" -> {
                Path root = readRoot(o);
                List<String> found = readVersions(root, o);
                if (found.isEmpty()) throw new HarnessException("no packs found"
                        + (root == null ? " in this build" : " at " + root));
                int rc = 0;
                for (String v : found) {
                    List<String> bad = integrity(root, v);
                    Packs.Manifest m = manifest(root, v);
                    // sig is true only when a manifest exists, carries a signature, and that
                    // signature checks out.
                    boolean sig = m != null && m.signature() != null && Packs.signatureValid(m);
                    System.out.println(pad(v) + (bad.isEmpty() ? "intact" : "FAILED")
                            + (sig ? ", signature valid" : m != null && m.signature() != null
                            ? ", SIGNATURE INVALID" : ", unsigned"));
                    for (String b : bad) System.out.println("    " + b);
                    // The exit code becomes 1 on any integrity problem or on a present but invalid
                    // signature. An unsigned or unstamped generation with no integrity problems
                    // leaves it at 0.
                    if (!bad.isEmpty() || m != null && m.signature() != null && !sig) rc = 1;
                }
                return rc;
            }
            case "stamp" -> {
                Path root = writeRoot(o);
                String packName = Main.one(o, "pack", "mas-metadata");
                // The default pack version is today's ISO date cut to year and month, with the
                // dash replaced by a dot.
                String packVersion = Main.one(o, "pack-version",
                        LocalDate.now().toString().substring(0, 7).replace('-', '.'));
                String tier = Main.one(o, "tier", "free");
                String publisher = Main.one(o, "publisher", "Vendorco Inc");
                // Each generation directory's own name is passed to Packs.stamp as its version.
                for (Path d : versions(root, o)) {
                    Packs.Manifest m = Packs.stamp(d, packName, packVersion,
                            d.getFileName().toString(), tier, publisher);
                    System.out.println(pad(d.getFileName().toString()) + "stamped "
                            + m.pack() + " " + m.packVersion() + " (" + m.files().size()
                            + " files, tier=" + tier + ")");
                }
                return 0;
            }
            case "sign" -> {
                Path root = writeRoot(o);
                PrivateKey priv = privateKey(Paths.get(Main.required(o, "signing-key")));
                // Each selected generation directory is signed in place with the same private key.
                for (Path d : versions(root, o)) {
                    Packs.sign(d, priv);
                    System.out.println(pad(d.getFileName().toString()) + "signed");
                }
                return 0;
            }
            default -> {
                System.err.println("usage: mxh pack <list|verify|stamp|sign>"
                        + " [--dir <metadata root>] [--version 9.2] [--tier <label>] [--signing-key F]");
                return 1;
            }
        }
    }

    private static Path writeRoot(Map<String, List<String>> o) {
        // Unlike readRoot, there is no classpath fallback: stamping and signing write files, so
        // the directory, defaulting to the repository path, must exist.
        Path d = Paths.get(Main.one(o, "dir", REPO_METADATA));
        if (!Files.isDirectory(d))
            throw new HarnessException("no metadata directory at " + d
                    + " — stamp and sign write files, so they need a checkout of the"
                    + " metadata, not a jar. Pass --dir <metadata root>.");
        return d;
    }

    /** The pack directories to operate on: the given generations, else all of them. */
    private static List<Path> versions(Path root, Map<String, List<String>> o) {
        List<String> want = o.get("version");
        // Lists only the immediate subdirectories. The stream is closed by try-with-resources.
        // Sorting compares path names as strings, so "10.0" sorts before "9.2".
        try (Stream<Path> s = Files.list(root)) {
            return s.filter(Files::isDirectory)
                    .filter(d -> want == null || want.contains(d.getFileName().toString()))
                    .sorted().toList();
        } catch (IOException e) {
            throw new HarnessException("scan " + root + ": " + e.getMessage(), e);
        }
    }

    private static PrivateKey privateKey(Path f) {
        return Signatures.privateKey(f);
    }

    private static String pad(String s) {
        // Left-justifies to 8 characters for column alignment; longer names are not truncated, so
        // they push later columns right.
        return String.format("%-8s", s);
    }
}
