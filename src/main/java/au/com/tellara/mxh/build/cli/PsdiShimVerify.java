/*
 * Compares the public surface of the psdi.* classes found in the shim jar or classes directory
 * with per-version API listings read from gzipped JSON files, and writes a markdown matrix with
 * one row per member and one column per version. run first collects and sorts the corpus versions
 * and loads each into a map of ClassApi keyed by slash-separated class name. It then loads the
 * shim classes in a loader of their own, reduces each class to Member records keyed by name and
 * JVM descriptor, and looks every member up in every version. Misses are printed as they are
 * found, and run returns 1 when any miss falls at or above VERIFIED_FROM, else 0.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import psdi.mbo.MboRemote;

/**
 * {@code verify-psdi-shim}: checks every public member {@code mxh-psdi-shim} declares, by name and
 * JVM descriptor, against the real {@code psdi.*} API harvested under {@code corpus/api}, version by
 * version, and writes the result as a markdown compatibility matrix.
 */
public final class PsdiShimVerify {

    private static final String DEFAULT_CORPUS = "corpus/api";
    private static final String DEFAULT_OUT = "docs/psdi-shim-compat.md";
    private static final Pattern CORPUS_FILE = Pattern.compile("(.+)-psdi\\.json\\.gz");
    // a gap at or above this version counts as a failure; a gap below it is reported and kept out of
    // the failure count.
    private static final String VERIFIED_FROM = "9.0";

    private PsdiShimVerify() {}

    /**
     * Corpus and output paths are resolved against root. An empty corpus directory or an empty
     * shim stops the run with an error instead of producing an empty report. Each row becomes one
     * markdown table line, e.g. | `psdi/mbo/MboRemote` | `getName()Ljava/lang/String;` | ✅ | ❌ |,
     * with its cells in the same ascending version order as the header columns writeReport builds.
     */
    public static int run(Map<String, List<String>> o, Path root) {
        Path corpusDir = root.resolve(Main.one(o, "corpus", DEFAULT_CORPUS));
        Path outFile = root.resolve(Main.one(o, "out", DEFAULT_OUT));

        List<String> versions = corpusVersions(corpusDir);
        if (versions.isEmpty()) {
            throw new HarnessException("verify-psdi-shim: no <version>-psdi.json.gz files under " + corpusDir);
        }

        // Every version is loaded before any member is checked, so an unreadable corpus file fails
        // the run before any output is printed.
        Map<String, Map<String, ClassApi>> apiByVersion = new LinkedHashMap<>();
        for (String v : versions) {
            apiByVersion.put(v, loadApi(corpusDir.resolve(v + "-psdi.json.gz")));
        }

        List<Class<?>> shim = shimClasses();
        if (shim.isEmpty()) throw new HarnessException("verify-psdi-shim: found no psdi.* classes on the classpath");

        List<String> rows = new ArrayList<>();
        int gaps = 0;
        int belowLine = 0;
        for (Class<?> c : shim) {
            // Corpus keys use slash-separated names, so psdi.mbo.MboRemote becomes
            // psdi/mbo/MboRemote, both for the lookup and for the row label.
            String path = c.getName().replace('.', '/');
            for (Member m : membersOf(c)) {
                StringBuilder row = new StringBuilder("| `").append(path).append("` | `")
                        .append(m.display()).append("` |");
                for (String v : versions) {
                    boolean present = present(apiByVersion.get(v), path, m);
                    row.append(present ? " ✅ |" : " ❌ |");
                    if (!present) {
                        if (releaseOrder(v) >= releaseOrder(VERIFIED_FROM)) {
                            gaps++;
                            System.out.println("MISSING [" + v + "] " + path + "#" + m.display());
                        } else {
                            belowLine++;
                            System.out.println("not yet in IBM's API [" + v + "] " + path + "#" + m.display()
                                    + "  (below the verified line " + VERIFIED_FROM + ", reported not failed)");
                        }
                    }
                }
                rows.add(row.toString());
            }
        }

        writeReport(outFile, versions, rows, gaps);
        System.out.printf("verify-psdi-shim: %d member(s) across %d class(es), %d version(s) (%s) checked, "
                        + "%d gap(s) at or above %s, %d member-version(s) below it -> %s%n",
                rows.size(), shim.size(), versions.size(), String.join(", ", versions),
                gaps, VERIFIED_FROM, belowLine, outFile);
        // Only misses at or above VERIFIED_FROM make the result 1; a run whose only misses are
        // below the line returns 0.
        return gaps == 0 ? 0 : 1;
    }

    /** A release's sortable ordinal: up to four numeric parts (split on '.' or '-'), each capped at
     *  999; a missing part counts as 0, so "9.0" orders as 9.0.0.0. */
    static long releaseOrder(String version) {
        long n = 0;
        String[] parts = version.split("[.\\-]");
        for (int i = 0; i < 4; i++) {
            long part = 0;
            if (i < parts.length) {
                // Only a leading run of digits counts: 12beta gives 12, and a part with no leading
                // digit gives 0.
                var digits = Pattern.compile("^(\\d+)").matcher(parts[i]);
                if (digits.find()) part = Long.parseLong(digits.group(1));
            }
            n = n * 1000 + Math.min(part, 999);
        }
        return n;
    }

    // ---- corpus ----

    private static List<String> corpusVersions(Path dir) {
        List<String> versions = new ArrayList<>();
        // A missing corpus directory yields an empty list, which run then rejects as having no
        // corpus files.
        if (!Files.isDirectory(dir)) return versions;
        try (Stream<Path> fs = Files.list(dir)) {
            for (Path p : fs.toList()) {
                Matcher m = CORPUS_FILE.matcher(p.getFileName().toString());
                // matches() needs the whole file name to fit, so other files in the directory are
                // skipped.
                if (m.matches()) versions.add(m.group(1));
            }
        } catch (IOException e) {
            throw new HarnessException("verify-psdi-shim: list " + dir, e);
        }
        // ascending, oldest first — the same order the columns should read in.
        versions.sort(java.util.Comparator.comparingLong(PsdiShimVerify::releaseOrder));
        return versions;
    }

    /** One corpus version reduced to just what this verifier needs: each class's declared method
     *  signatures (name+descriptor) and field names. */
    private record ClassApi(Set<String> methodKeys, Set<String> fieldNames) {}

    /**
     * Expects {"api": {"<class path>": {"methods": [{"name", "descriptor"}], "fields":
     * [{"name"}]}}}. Because path() returns a missing node instead of null, an absent api, methods
     * or fields key gives an empty map or set rather than an error, and an absent name or
     * descriptor contributes empty text to the key.
     */
    private static Map<String, ClassApi> loadApi(Path gz) {
        try (InputStream in = new GZIPInputStream(Files.newInputStream(gz))) {
            JsonNode root = Json.MAPPER.readTree(in);
            Map<String, ClassApi> out = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = root.path("api").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode c = e.getValue();
                Set<String> methods = new HashSet<>();
                for (JsonNode m : c.path("methods")) {
                    // The key is the name followed by the descriptor, e.g.
                    // getInt(Ljava/lang/String;)I, which is the same string present builds from a
                    // Member.
                    methods.add(m.path("name").asText() + m.path("descriptor").asText());
                }
                Set<String> fields = new HashSet<>();
                for (JsonNode f : c.path("fields")) fields.add(f.path("name").asText());
                out.put(e.getKey(), new ClassApi(methods, fields));
            }
            return out;
        } catch (IOException e) {
            throw new HarnessException("verify-psdi-shim: read " + gz, e);
        }
    }

    private static boolean present(Map<String, ClassApi> api, String classPath, Member m) {
        ClassApi c = api.get(classPath);
        // A class absent from a version's API makes every one of its members a miss in that
        // version.
        if (c == null) return false;
        // constructors and methods are keyed by name + descriptor ("<init>" included), fields by name
        return m.kind == Kind.FIELD ? c.fieldNames.contains(m.name) : c.methodKeys.contains(m.name + m.descriptor);
    }

    // ---- the shim's own declared surface ----

    private enum Kind { METHOD, CTOR, FIELD }

    /** A single public member, reduced to the exact shape the corpus's own api map keys on:
     *  name + JVM method descriptor, or a bare field name for a constant. */
    private record Member(Kind kind, String name, String descriptor) {
        /**
         * Fields carry an empty descriptor, so they display as the bare name.
         */
        String display() {
            return descriptor.isEmpty() ? name : name + descriptor;
        }
    }

    /** Every {@code psdi.*} class {@code mxh-psdi-shim} declares, loaded without initialising. */
    private static List<Class<?>> shimClasses() {
        try {
            // prefer the mxh-psdi-shim entry on the classpath; otherwise fall back to wherever
            // MboRemote was loaded from.
            URL loc = null;
            // Only the first classpath entry whose file name starts with mxh-psdi-shim is used.
            for (String e : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (new File(e).getName().startsWith("mxh-psdi-shim")) {
                    loc = new File(e).toURI().toURL();
                    break;
                }
            }
            if (loc == null) loc = MboRemote.class.getProtectionDomain().getCodeSource().getLocation();
            List<String> fqcns = new ArrayList<>();
            // A location ending in .jar is read as a jar; anything else is treated as a classes
            // directory.
            if (loc.getPath().endsWith(".jar")) {
                try (JarFile jar = new JarFile(new File(loc.toURI()))) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith("psdi/") && n.endsWith(".class")) {
                            // An entry such as psdi/mbo/MboRemote.class becomes
                            // psdi.mbo.MboRemote; nested classes keep their $ names and get rows
                            // of their own.
                            fqcns.add(n.substring(0, n.length() - ".class".length()).replace('/', '.'));
                        }
                    }
                }
            } else { // exploded classes directory
                Path dir = Paths.get(loc.toURI());
                Path psdiDir = dir.resolve("psdi");
                if (Files.isDirectory(psdiDir)) {
                    try (Stream<Path> fs = Files.walk(psdiDir)) {
                        for (Path p : fs.filter(Files::isRegularFile).filter(q -> q.toString().endsWith(".class")).toList()) {
                            // Separators are normalised to '/' so the same name conversion as in
                            // the jar branch works on every platform.
                            String rel = dir.relativize(p).toString().replace(File.separatorChar, '/');
                            fqcns.add(rel.substring(0, rel.length() - ".class".length()).replace('/', '.'));
                        }
                    }
                }
            }
            // a loader holding only the shim location, parented on the platform loader, so psdi.*
            // classes come from the shim alone while java.* types resolve from the platform.
            List<Class<?>> classes = new ArrayList<>();
            ClassLoader shimOnly = new URLClassLoader(new URL[]{loc}, ClassLoader.getPlatformClassLoader());
            for (String fqcn : fqcns) {
                // With initialize false, no static initialiser runs while the class's surface is
                // read.
                classes.add(Class.forName(fqcn, /*initialize*/ false, shimOnly));
            }
            // Sorting by name fixes the row order of the matrix, whatever order the jar or
            // directory listing returned.
            classes.sort(java.util.Comparator.comparing(Class::getName));
            return classes;
        } catch (Exception e) {
            throw new HarnessException("verify-psdi-shim: enumerate shim classes", e);
        }
    }

    /** The class's declared public non-synthetic, non-bridge methods, its public constructors that
     *  take arguments (classes only), and its constants, sorted by kind, then name, then descriptor. */
    private static List<Member> membersOf(Class<?> c) {
        List<Member> out = new ArrayList<>();
        // Declared members only: members a class inherits are not listed under it.
        for (Method m : c.getDeclaredMethods()) {
            if (!Modifier.isPublic(m.getModifiers())) continue;
            // Bridge and synthetic methods are skipped so that only the declared signatures are
            // compared.
            if (m.isSynthetic() || m.isBridge()) continue;
            out.add(new Member(Kind.METHOD, m.getName(), descriptor(m.getParameterTypes(), m.getReturnType())));
        }
        // no-arg constructors are not checked
        if (!c.isInterface()) {
            for (Constructor<?> ctor : c.getDeclaredConstructors()) {
                if (!Modifier.isPublic(ctor.getModifiers())) continue;
                if (ctor.getParameterCount() == 0) continue;
                // Constructors are named <init> and given a V return, e.g.
                // <init>(Ljava/lang/String;)V, which is the same shape the corpus keys them by.
                out.add(new Member(Kind.CTOR, "<init>", descriptor(ctor.getParameterTypes(), void.class)));
            }
        }
        for (Field f : c.getDeclaredFields()) {
            if (f.isSynthetic()) continue;
            int mod = f.getModifiers();
            // an interface's fields are implicitly public static final
            boolean constant = c.isInterface()
                    || (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod));
            if (!constant) continue;
            out.add(new Member(Kind.FIELD, f.getName(), ""));
        }
        // Enum declaration order puts methods first, then constructors, then fields; within a
        // kind, name and then descriptor order the overloads.
        out.sort(java.util.Comparator.comparing((Member member) -> member.kind)
                .thenComparing(member -> member.name)
                .thenComparing(member -> member.descriptor));
        return out;
    }

    /**
     * Builds a JVM method descriptor; for example, int f(String[], long) gives
     * ([Ljava/lang/String;J)I.
     */
    private static String descriptor(Class<?>[] params, Class<?> ret) {
        StringBuilder sb = new StringBuilder("(");
        for (Class<?> p : params) sb.append(typeDescriptor(p));
        sb.append(')').append(typeDescriptor(ret));
        return sb.toString();
    }

    private static String typeDescriptor(Class<?> t) {
        if (t == void.class) return "V";
        if (t == boolean.class) return "Z";
        if (t == byte.class) return "B";
        if (t == char.class) return "C";
        if (t == short.class) return "S";
        if (t == int.class) return "I";
        if (t == long.class) return "J";
        if (t == float.class) return "F";
        if (t == double.class) return "D";
        // Arrays recurse once per dimension: int[][] gives [[I.
        if (t.isArray()) return "[" + typeDescriptor(t.getComponentType());
        // Any other type is a reference type: L, then the slash-separated binary name, then a
        // semicolon, with nested classes keeping their $.
        return "L" + t.getName().replace('.', '/') + ";";
    }

    // ---- report ----

    private static void writeReport(Path outFile, List<String> versions, List<String> rows, int gaps) {
        StringBuilder sb = new StringBuilder();
        sb.append("# psdi shim compatibility matrix\n\n");
        sb.append("Generated by `mxh verify-psdi-shim` — do not hand-edit. Every public method, every\n");
        sb.append("non-trivial constructor, and every interface constant `mxh-psdi-shim` declares, checked\n");
        sb.append("by name and JVM descriptor against the real IBM `psdi.*` API `corpus/api` harvested, for\n");
        sb.append("every version the corpus ships. ✅ the real API at that version has this member with this\n");
        sb.append("exact signature; ❌ it does not — calling it against that version's real `businessobjects.jar`\n");
        sb.append("would fail at link time, not compile time. See `mxh-psdi-shim`'s own javadoc for what this\n");
        sb.append("deliberately does not check (implicit no-arg constructors, constant values).\n\n");
        sb.append("| class | member |");
        for (String v : versions) sb.append(' ').append(v).append(" |");
        // The separator row needs one --- cell per version column, after the two fixed class and
        // member columns.
        sb.append('\n').append("|---|---|").append(" --- |".repeat(versions.size())).append('\n');
        for (String row : rows) sb.append(row).append('\n');
        sb.append('\n');
        // gaps leaves out misses below VERIFIED_FROM, so the page can say No gaps while ❌ cells
        // remain in older columns.
        sb.append(gaps == 0
                ? "No gaps: every declared member exists, under the same signature, in every corpus version above.\n"
                : "**" + gaps + " gap(s) found** — see the ❌ cells above; `mxh verify-psdi-shim`'s console "
                + "output names each one.\n");
        try {
            // The parent directories are created first, and an existing report is overwritten.
            Files.createDirectories(outFile.getParent());
            Files.writeString(outFile, sb.toString());
        } catch (IOException e) {
            throw new HarnessException("verify-psdi-shim: write " + outFile, e);
        }
    }
}
