package au.com.tellara.mxh.build;

import java.util.List;
import java.util.Set;

/** Known releases and the ones left out of an ordinary build. */
public final class Releases {
    private Releases() {}

    /** Shipped releases. */
    public static final List<String> SHIPPED = List.of("7.5.0", "7.6.1.1", "9.0", "9.1", "9.2", "9.3");

    /** Releases that are not generally available. */
    public static final Set<String> NOT_GA = Set.of("9.3");

    /** Whether {@code version} is generally available, i.e. not listed in {@link #NOT_GA}. */
    public static boolean generallyAvailable(String version) {
        // This is an exact string match, so "9.3.0" counts as generally available.
        return !NOT_GA.contains(version);
    }
}
