package au.com.tellara.mxh.build.cli;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Stand-ins and mxh runs in child processes, for the jobs that read their host from the environment. */
final class Processes {
    private Processes() {}

    /** Starts a stand-in and returns it; its first printed line goes into {@code first}. */
    static Process standIn(List<String> cmd, StringBuilder first) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        first.append(new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8)).readLine());
        return p;
    }

    /** mxh in a child JVM, in {@code cwd}, with {@code env} added; checks the exit code and returns the output. */
    static String mxh(Path cwd, Map<String, String> env, int expect, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(cwd.toFile()).redirectErrorStream(true);
        pb.environment().remove("OPENROUTER_API_KEY");
        pb.environment().putAll(env);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(expect, p.waitFor(), out);
        return out;
    }

    /** NAME=value as a one-entry map. */
    static Map<String, String> kv(CharSequence line) {
        String[] p = line.toString().split("=", 2);
        return Map.of(p[0], p[1]);
    }
}
