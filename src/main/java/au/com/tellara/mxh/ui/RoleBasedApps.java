package au.com.tellara.mxh.ui;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A registry of applications by upper-cased name, each marked role-based or not, together with the
 * version and provenance of the list.
 */
public final class RoleBasedApps {

    /** The store the application data is read from. */
    public static final String STORE = "MAFAPPDATA";

    /** The column naming the application. */
    public static final String DEFINITION_COLUMN = "APP";

    /** The marker column. */
    public static final String MARKER = "ISMOBILE";

    /** One registered application and whether it is role-based. */
    public record App(String name, String description, boolean roleBased) {}

    private final String version;
    private final String provenance; // where the list was read from
    private final Map<String, App> byName;

    private RoleBasedApps(String version, String provenance, Collection<App> apps) {
        this.version = version;
        this.provenance = provenance;
        final Map<String, App> m = new LinkedHashMap<>();
        // Entries with a null name are skipped. Names equal after upper-casing keep the first
        // entry.
        for (App a : apps) if (a.name() != null) m.putIfAbsent(a.name().toUpperCase(), a);
        this.byName = Collections.unmodifiableMap(m);
    }

    /** Construct a registry from an explicit application list; the first entry per name wins. */
    public static RoleBasedApps of(String version, String provenance, Collection<App> apps) {
        return new RoleBasedApps(version, provenance, apps);
    }

    public String version() { return version; }
    public String provenance() { return provenance; }
    /** How many applications are registered. */
    public int applications() { return byName.size(); }

    /** The application registered under this name (case-insensitive), or empty. */
    public Optional<App> app(String name) {
        // A null name is treated as unknown, not as an error.
        return name == null ? Optional.empty() : Optional.ofNullable(byName.get(name.toUpperCase()));
    }

    /** Whether the named application is role-based; {@code false} for an unknown name. */
    public boolean isRoleBased(String mboName) {
        return app(mboName).map(App::roleBased).orElse(false);
    }

    /** The upper-cased names of the role-based applications, sorted. */
    public SortedSet<String> roleBased() {
        // Natural String order, applied to names that are already upper-cased.
        final SortedSet<String> out = new TreeSet<>();
        byName.forEach((n, a) -> { if (a.roleBased()) out.add(n); });
        return out;
    }
}
