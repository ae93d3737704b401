package au.com.tellara.mxh.kernel;

import java.nio.file.Path;

/**
 * The path a finding, lock or report cites a file under: inside the input package being assessed,
 * the package's own name and the path within it; else relative to the root; always with '/'.
 */
public final class Citation {
    private Citation() {}

    private static volatile Path pkg;

    /** Sets (or, with null, clears) the package that citations are made within. */
    public static void withinPackage(Path packageDir) {
        pkg = packageDir == null ? null : packageDir.toAbsolutePath().normalize();
    }

    public static String of(Path file, Path root) {
        Path f = file.toAbsolutePath().normalize();
        Path p = pkg;
        String s;
        if (p != null && f.startsWith(p)) {
            String name = p.getFileName() == null ? p.toString() : p.getFileName().toString();
            s = f.equals(p) ? name : name + "/" + p.relativize(f);
        } else {
            Path r = root.toAbsolutePath().normalize();
            s = !f.startsWith(r) ? f.toString() : f.equals(r) ? "." : r.relativize(f).toString();
        }
        return s.replace('\\', '/');
    }
}
