package au.com.tellara.mxh.build.cli;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs commands from the page.
 *
 * <p>Every run is this jar started again in a child JVM.
 *
 * <ol>
 *   <li>The line is split into words by {@link #tokenize}, so a quoted value such as
 *       {@code --code "C:\mxh-code"} reaches the command as one word.</li>
 *   <li>Only {@code mxh}'s own commands run. Anything else is refused before a process is
 *       started.</li>
 *   <li>The command is started directly as a process, never through a shell.</li>
 * </ol>
 */
final class UiRuns {

    /** Retained output per run. Past it the process keeps running; its text simply stops. */
    static final int MAX_OUTPUT_CHARS = 4 * 1024 * 1024;

    /** Commands running at once, across the whole page. */
    static final int MAX_RUNNING = 4;

    /** Retained runs. Past it the oldest finished ones are dropped, running ones never. */
    static final int MAX_KEPT = 60;

    /** Words {@code mxh} itself answers without doing anything. */
    private static final Set<String> BUILT_IN = Set.of("help", "--help", "-h", "--version", "-V");

    /**
     * Variables a command may not be given from the page: ones that change which Java runs or how,
     * where programs and files are looked up, and {@code mxh}'s own launch settings.
     */
    private static final Pattern FORBIDDEN_ENV = Pattern.compile(
            "(?i)^(_?JAVA.*|JDK_.*|LD_.*|DYLD_.*|PATH.*|CLASSPATH|HOME|USERPROFILE|COMSPEC"
                    + "|SYSTEMROOT|TMP|TEMP|TMPDIR|MXH_JAR|MXH_JAVA_OPTS|MXH_BROWSER|MXH_HOME"
                    + "|MXH_LICENCE_PUBKEY)$");

    /** What a variable name looks like at all. */
    private static final Pattern ENV_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]{0,63}$");

    /** Variables commands read by convention, which take no value flag. */
    private static final Set<String> KNOWN_ENV = Set.of(
            "MXH_APIKEY", "MXH_DB_PASSWORD", "MXH_LICENCE_KEY", "MXH_TELLARA_TOKEN",
            "MXH_TELLARA_MCP_URL", "OPENROUTER_API_KEY", "OPENROUTER_BASE_URL");

    /** Source of run ids. */
    private final SecureRandom random = new SecureRandom();

    /**
     * Set once from the constructor. Every child process starts in this directory, and relative
     * output paths are resolved against it, so the files a run writes are the files that are
     * listed and served.
     */
    private final Path workDir;
    /**
     * Insertion order is start order, so eviction scans from the oldest and newestFirst only has
     * to reverse. Guarded by this object's monitor.
     */
    private final LinkedHashMap<String, Run> runs = new LinkedHashMap<>();

    /** Raised when the page asks for something it may not have. */
    static final class Refused extends RuntimeException {

        /**
         * The status the page is answered with: 400 for a request that is refused as given, 429
         * when too many commands are running.
         */
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One run.
     *
     * <p>A run is in one of these states:
     *
     * <ul>
     *   <li>{@code running} &mdash; the jar has been started and has not yet ended.</li>
     *   <li>{@code stopping} &mdash; a stop has been asked for and the process is being ended.</li>
     *   <li>{@code done} &mdash; the command ended on its own, with whatever code it chose.</li>
     *   <li>{@code stopped} &mdash; the command ended after a stop was asked for.</li>
     *   <li>{@code failed} &mdash; the process could not be started.</li>
     * </ul>
     */
    static final class Run {
        final String id;
        final List<String> args;
        final long startedAt = System.currentTimeMillis();
        volatile long endedAt;
        volatile Integer exit;
        volatile String state = "running";
        /** Set once output past the limit has been dropped. */
        volatile boolean truncated;
        /**
         * chunks, chars and process are guarded by this run's monitor; the volatile fields above
         * are read without it.
         */
        private final List<Chunk> chunks = new ArrayList<>();
        private int chars;
        private Process process;
        /** Where this run writes to the file system, when it can be named. */
        final Path output;
        final String outputKind;

        Run(String id, List<String> args, Path output, String outputKind) {
            this.id = id;
            this.args = List.copyOf(args);
            this.output = output;
            this.outputKind = outputKind;
        }

        synchronized void append(char stream, String text) {
            // Once the limit is reached, every later append only sets the flag, so the process is
            // never blocked or slowed by a full buffer.
            if (chars >= MAX_OUTPUT_CHARS) {
                truncated = true;
                return;
            }
            // With chars at 4,194,300 and a 100-character piece, only the first 4 characters are
            // kept, and chars ends at exactly MAX_OUTPUT_CHARS.
            if (chars + text.length() > MAX_OUTPUT_CHARS) {
                text = text.substring(0, MAX_OUTPUT_CHARS - chars);
                truncated = true;
            }
            chars += text.length();
            chunks.add(new Chunk(stream, text));
        }

        /** A copy of the chunks from {@code index} on, so new output can be re-sent cheaply. */
        synchronized List<Chunk> from(int index) {
            // An index past the end yields an empty list, and a negative index is read as 0, so a
            // page can pass any index it holds.
            if (index >= chunks.size()) return List.of();
            return new ArrayList<>(chunks.subList(Math.max(index, 0), chunks.size()));
        }

        synchronized int size() {
            return chunks.size();
        }

        boolean active() {
            // A stopping run still counts, so it holds its slot under MAX_RUNNING and is never
            // evicted until its process has ended.
            return state.equals("running") || state.equals("stopping");
        }
    }

    /** One retained piece of output with its stream. */
    record Chunk(char stream, String text) {}

    UiRuns(Path workDir) {
        this.workDir = workDir;
    }

    /**
     * Split one line into words.
     *
     * <p>Double quotes group a word and honour {@code \"} and {@code \\} inside them; single quotes
     * group a word and honour nothing. A quote left open is refused.
     *
     * <p>A leading {@code mxh} or {@code mxh.cmd} is dropped.
     */
    static List<String> tokenize(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inTok = false;
        char q = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside single quotes every character is literal until the closing quote.
            if (q == '\'') {
                if (c == '\'') q = 0;
                else cur.append(c);
            } else if (q == '"') {
                if (c == '"') q = 0;
                else if (c == '\\' && i + 1 < line.length()
                        && (line.charAt(i + 1) == '"' || line.charAt(i + 1) == '\\')) {
                    cur.append(line.charAt(++i));
                } else cur.append(c);
            } else if (c == '\'' || c == '"') {
                // An opening quote starts a word even if nothing follows it, so "" and '' each
                // yield an empty word.
                q = c;
                inTok = true;
            } else if (Character.isWhitespace(c)) {
                if (inTok) {
                    out.add(cur.toString());
                    cur.setLength(0);
                    inTok = false;
                }
            } else {
                cur.append(c);
                inTok = true;
            }
        }
        // Checked before the last word is added, so an open quote never yields a partial word.
        if (q != 0) throw new Refused(400, "a quote was opened and never closed");
        if (inTok) out.add(cur.toString());
        // Only the first word is dropped: "mxh mxh" leaves "mxh" as the command, which check then
        // refuses.
        if (!out.isEmpty() && (out.get(0).equals("mxh") || out.get(0).equals("mxh.cmd"))) {
            out.remove(0);
        }
        return out;
    }

    /**
     * Render one word for a command line.
     *
     * <p>Plain words are left alone. Any other word is put in double quotes, Windows-style: runs of
     * backslashes before a quote or the end are doubled, so the closing quote is not escaped, and
     * quotes inside are escaped.
     */
    static String quote(String token) {
        // The empty word fails the pattern and becomes "". Backslash is in the plain set, so
        // Windows paths stay unquoted.
        if (!token.isEmpty() && token.matches("[A-Za-z0-9_@%+=:,./\\\\-]+")) return token;
        // Backslashes are doubled only before a quote or the end. For example, x\" becomes
        // "x\\\"", and a b\ becomes "a b\\".
        String body = token.replaceAll("(\\\\+)(?=\"|$)", "$1$1").replace("\"", "\\\"");
        return "\"" + body + "\"";
    }

    /** The line to paste back to a terminal, exactly as the page ran it. */
    static String line(List<String> args) {
        StringBuilder sb = new StringBuilder("mxh");
        for (String a : args) sb.append(' ').append(quote(a));
        return sb.toString();
    }

    /**
     * Start a command. Returns at once; output arrives on the run.
     *
     * <p>{@code env} may carry only names in {@link #KNOWN_ENV} and names given as the value of a
     * {@code --*-env} flag on the command line. Anything else is refused rather than set.
     */
    Run start(List<String> args, Map<String, String> env) {
        // Both checks run before anything is recorded, so a refused request leaves no run behind.
        check(args);
        Map<String, String> safeEnv = checkEnv(args, env == null ? Map.of() : env);
        String cmd = args.get(0);
        Path output = outputOf(cmd, args);
        String kind = output == null ? null : outputKindOf(cmd);
        Run run;
        // Counting and inserting happen under one lock, so two starts at once cannot both pass the
        // limit.
        synchronized (this) {
            long running = runs.values().stream().filter(Run::active).count();
            if (running >= MAX_RUNNING) {
                throw new Refused(429, "four commands are already running; stop one or wait for it to finish");
            }
            run = new Run(newId(), args, output, kind);
            runs.put(run.id, run);
            // Only finished runs are dropped, oldest first. The break ends the loop when every
            // remaining run is active.
            while (runs.size() > MAX_KEPT) {
                String oldest = runs.entrySet().stream().filter(e -> !e.getValue().active())
                        .map(Map.Entry::getKey).findFirst().orElse(null);
                if (oldest == null) break;
                runs.remove(oldest);
            }
        }
        List<String> command = new ArrayList<>();
        // The child runs the same Java installation and classpath as this process, never one
        // looked up on PATH.
        command.add(Path.of(System.getProperty("java.home"), "bin",
                windows() ? "java.exe" : "java").toString());
        // The pumps decode as UTF-8, so the child is told to write UTF-8.
        command.add("-Dfile.encoding=UTF-8");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(Main.class.getName());
        command.addAll(args);
        // The child inherits this process's environment, with only the checked values laid over
        // it.
        ProcessBuilder pb = new ProcessBuilder(command).directory(workDir.toFile());
        pb.environment().putAll(safeEnv);
        try {
            Process p = pb.start();
            // Set under the run's lock because stop and stopAll read it under that lock from other
            // threads.
            synchronized (run) {
                run.process = p;
            }
            Thread out = pump(run, p.getInputStream(), 'o');
            Thread err = pump(run, p.getErrorStream(), 'e');
            Thread watch = new Thread(() -> {
                int code;
                try {
                    code = p.waitFor();
                } catch (InterruptedException ie) {
                    p.destroyForcibly();
                    code = -1;
                }
                // The pumps are joined before the state changes, so a run seen as done or stopped
                // already holds its last output. Each join waits at most 3 seconds.
                join(out);
                join(err);
                run.exit = code;
                run.endedAt = System.currentTimeMillis();
                // The state is written last, so a reader that sees done or stopped also sees exit
                // and endedAt.
                synchronized (run) {
                    run.state = run.state.equals("stopping") ? "stopped" : "done";
                }
            }, "mxh-ui-watch-" + run.id);
            watch.setDaemon(true);
            watch.start();
        } catch (IOException e) {
            // A start failure is recorded on the run instead of being thrown. The run stays listed
            // as failed and does not count as active.
            run.append('e', "mxh: could not start the command: " + e.getMessage() + "\n");
            run.exit = -1;
            run.endedAt = System.currentTimeMillis();
            run.state = "failed";
        }
        return run;
    }

    /** Stop a run. Graceful first: close its input and wait, then destroy, then force. */
    void stop(Run run) {
        Process p;
        synchronized (run) {
            p = run.process;
            // A no-op for a run that never started or has already ended.
            if (p == null || !run.active()) return;
            run.state = "stopping";
        }
        Thread t = new Thread(() -> {
            try {
                // Closing standard input first lets a command that is waiting on input end on its
                // own.
                p.getOutputStream().close();
            } catch (IOException ignored) {
            }
            try {
                // The worst case is about 1.5 s, then destroy, then 3 s more, then a forced end:
                // roughly 4.5 s in all.
                if (!p.waitFor(1500, TimeUnit.MILLISECONDS)) {
                    p.destroy();
                    if (!p.waitFor(3000, TimeUnit.MILLISECONDS)) p.destroyForcibly();
                }
            } catch (InterruptedException ie) {
                p.destroyForcibly();
            }
        }, "mxh-ui-stop-" + run.id);
        t.setDaemon(true);
        t.start();
    }

    /** Force-end every run whose process is still alive. */
    void stopAll() {
        List<Run> all;
        synchronized (this) {
            all = new ArrayList<>(runs.values());
        }
        for (Run r : all) {
            Process p;
            synchronized (r) {
                p = r.process;
            }
            // The state is not changed here. The watch thread records such a run as done, because
            // it was never marked stopping.
            if (p != null && p.isAlive()) p.destroyForcibly();
        }
    }

    synchronized Run get(String id) {
        return runs.get(id);
    }

    /** Newest first. */
    synchronized List<Run> newestFirst() {
        List<Run> l = new ArrayList<>(runs.values());
        Collections.reverse(l);
        return l;
    }

    /** What may be run at all, and the words it may not have. */
    static void check(List<String> args) {
        if (args == null || args.isEmpty()) {
            throw new Refused(400, "type a command, for example: assess --from 7.6.1.3 --to 9.2");
        }
        // These limits are checked before the command name, so an oversized request is refused the
        // same way for any command.
        if (args.size() > 200) throw new Refused(400, "too many arguments");
        for (String a : args) {
            if (a.length() > 8192) throw new Refused(400, "an argument is too long");
        }
        String cmd = args.get(0);
        // A hidden command is refused even though Help knows it.
        if (UiCatalogue.HIDDEN.contains(cmd)) {
            throw new Refused(400, "mxh " + cmd + " is the page you are on");
        }
        // Built-in words skip the catalogue lookup entirely.
        if (BUILT_IN.contains(cmd)) return;
        if (Help.canonical(cmd) == null) {
            throw new Refused(400, "unknown command " + cmd + ". Commands: "
                    + String.join(", ", Help.COMMANDS.keySet().stream()
                    .filter(k -> !UiCatalogue.HIDDEN.contains(k)).toList()));
        }
    }

    /** Keep only the variables this command may be given, and refuse the rest by name. */
    static Map<String, String> checkEnv(List<String> args, Map<String, String> env) {
        // The count limit applies to what was sent, before any name is checked.
        if (env.size() > 8) throw new Refused(400, "too many environment values");
        Set<String> named = new HashSet<>(KNOWN_ENV);
        // A flag that is the last word names nothing. For example, --db-env MY_PASS allows MY_PASS
        // to be set.
        for (int i = 0; i + 1 < args.size(); i++) {
            if (args.get(i).startsWith("--") && args.get(i).endsWith("-env")) {
                named.add(args.get(i + 1));
            }
        }
        Map<String, String> ok = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : env.entrySet()) {
            String k = e.getKey();
            // A name starts with a letter or underscore and is at most 64 characters long.
            if (!ENV_NAME.matcher(k).matches()) {
                throw new Refused(400, k + " cannot be set from the page");
            }
            // Checked before the allowed names, so naming PATH or JAVA_HOME with a --*-env flag
            // still does not let it through.
            if (FORBIDDEN_ENV.matcher(k).matches()) {
                throw new Refused(400, k + " cannot be set from the page");
            }
            if (!named.contains(k)) {
                throw new Refused(400, k + " is not one this command reads. Name it with a --*-env flag first");
            }
            // A null value is refused with the same message as an overlong one.
            if (e.getValue() == null || e.getValue().length() > 8192) {
                throw new Refused(400, "the value for " + k + " is too long");
            }
            ok.put(k, e.getValue());
        }
        return ok;
    }

    /**
     * Where a command writes, or {@code null} when it writes nowhere.
     *
     * <p>Named either by its {@code --out} / {@code --output} flag or by what the catalogue says
     * the command defaults to, resolved against the working directory the run itself runs in. A
     * flag followed by another flag falls back to the default.
     */
    Path outputOf(String command, List<String> args) {
        String key = Help.canonical(command);
        if (key == null) return null;
        String intended = UiCatalogue.outputDefault(key);
        // With no catalogue default and no flag, the run writes nowhere that can be named.
        if (intended == null && !hasOutFlag(args)) return null;
        String value = null;
        // Starts at 1 to skip the command itself. The last --out/--output wins, and a flag that is
        // the last word is not read.
        for (int i = 1; i + 1 < args.size(); i++) {
            if (args.get(i).equals("--out") || args.get(i).equals("--output")) {
                value = args.get(i + 1);
            }
        }
        // For example, "--out --force" falls back to the catalogue default.
        if (value == null || value.startsWith("--")) value = intended;
        // A bare "true" names no path.
        if (value == null || value.isBlank() || value.equals("true")) return null;
        try {
            // A value the platform cannot parse as a path throws a runtime exception and yields
            // null, not a refusal.
            return workDir.resolve(value).normalize();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean hasOutFlag(List<String> args) {
        for (String a : args) {
            if (a.equals("--out") || a.equals("--output")) return true;
        }
        return false;
    }

    /** What that place is: a file, or a directory of them. */
    private static String outputKindOf(String command) {
        String key = Help.canonical(command);
        // An unknown command, or one with no output entry, is treated as a directory.
        if (key == null) return "dir";
        JsonNode out = UiCatalogue.command(key, Help.COMMANDS.get(key)).get("output");
        return out == null || out.isNull() ? "dir" : out.path("kind").asText("dir");
    }

    /** The files a run wrote, relative to where it wrote them, depth-bounded. */
    static List<Path> listOutput(Run run) throws IOException {
        Path out = run.output;
        if (out == null || !Files.exists(out)) return List.of();
        // A single file is listed by its name alone, matching serveRoot, which serves from its
        // parent.
        if (Files.isRegularFile(out)) return List.of(out.getFileName());
        List<Path> files = new ArrayList<>();
        /* Depth 3, hidden entries skipped, at most 400 files. */
        try (Stream<Path> walk = Files.walk(out, 3)) {
            walk.filter(Files::isRegularFile)
                .filter(p -> {
                    // Any dot-prefixed component excludes the file, so .git/config is skipped
                    // along with .env.
                    for (Path part : out.relativize(p)) {
                        if (part.toString().startsWith(".")) return false;
                    }
                    return true;
                })
                .sorted()
                .limit(400)
                .forEach(p -> files.add(out.relativize(p)));
        }
        return files;
    }

    /** Where a run's files may be served from: its own output root, and nothing above it. */
    static Path serveRoot(Run run) {
        if (run.output == null) return null;
        return Files.isRegularFile(run.output) ? run.output.getParent() : run.output;
    }

    private String newId() {
        // Five random bytes give a 10-character hex id.
        byte[] b = new byte[5];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static boolean windows() {
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    private static void join(Thread t) {
        try {
            // A bounded wait, so a pump whose stream never closes cannot keep a run active
            // forever.
            t.join(3000);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Copy one stream into the run as it arrives.
     *
     * <p>Read in blocks of characters rather than by lines, so a partial line such as progress
     * output rewritten with {@code \r} shows at once.
     */
    private Thread pump(Run run, InputStream in, char stream) {
        Thread t = new Thread(() -> {
            /* On standard error, the JVM's "Picked up ..." notices at the start are dropped. */
            StringBuilder banner = stream == 'e' ? new StringBuilder() : null;
            // Standard output has no banner, so it starts already past it.
            boolean past = banner == null;
            char[] buf = new char[4096];
            try (Reader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                int n;
                while ((n = rd.read(buf)) >= 0) {
                    String s = new String(buf, 0, n);
                    if (!past) {
                        banner.append(s);
                        /* Hold the start until it can be decided: a read may end mid-line. */
                        s = dropJvmBanner(banner, false);
                        // Still undecided: keep holding the text and read more.
                        if (s == null) continue;
                        past = true;
                    }
                    if (!s.isEmpty()) run.append(stream, s);
                }
                // The stream ended while text was still held, so it is decided now with last set.
                if (!past) {
                    String rest = dropJvmBanner(banner, true);
                    if (rest != null && !rest.isEmpty()) run.append(stream, rest);
                }
            } catch (IOException ignored) {
            }
        }, "mxh-ui-pump-" + run.id + stream);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Remove the JVM's {@code Picked up } lines from the front of {@code sb}, once it can be decided.
     *
     * <p>Returns {@code null} while it still cannot, because {@code sb} may hold only part of a
     * line. When it can be, whatever text follows the notices is returned and {@code sb} is cleared.
     */
    static String dropJvmBanner(StringBuilder sb, boolean last) {
        String marker = "Picked up ";
        // Each notice line is removed whole, including its newline; removal repeats while the
        // buffer still starts with the marker.
        while (sb.indexOf(marker) == 0) {
            int nl = sb.indexOf("\n");
            if (nl < 0) {
                /* An unterminated notice line at the end of the stream is dropped whole. */
                if (last) {
                    sb.setLength(0);
                    return "";
                }
                return null;
            }
            sb.delete(0, nl + 1);
        }
        // Empty after the notices: wait for more, unless the stream has ended.
        if (sb.length() == 0) return last ? "" : null;
        // Text such as "Pick" might still grow into the marker, so it is held until more arrives.
        if (!last && marker.startsWith(sb.toString())) return null;
        String s = sb.toString();
        sb.setLength(0);
        return s;
    }
}
