package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.ui.Presentation;
import au.com.tellara.mxh.ui.RoleBasedApps;

import java.util.ArrayList;
import java.util.List;

/**
 * Flags an Application Designer presentation whose application the target version's shipped
 * configuration marks as role-based.
 */
public final class RoleBasedSurface {

    /** One finding; {@code message} carries {@code {v}} where the target version belongs. */
    public record Problem(String kind, String message, String app) {
        /**
         * Replaces every {v} in the message.
         */
        public String format(String version) { return message.replace("{v}", version); }
    }

    private RoleBasedSurface() {}

    /** The problems for presentation {@code p}, read from {@code file}, against {@code target}. */
    public static List<Problem> check(Presentation p, String file, RoleBasedApps target) {
        List<Problem> problems = new ArrayList<>();
        String app = p.id();
        // A presentation without an id cannot be matched to an application, so it yields no
        // problems.
        if (app == null || app.isBlank()) return problems;
        // Only applications the target marks role-based produce a finding. Each presentation gives
        // at most one.
        if (!target.isRoleBased(app)) return problems;
        problems.add(new Problem("presentation-role-based",
                file + ": application " + app.toUpperCase()
                + " is marked ISMOBILE in the {v} shipped configuration, and this Application Designer presentation was checked as a classic screen",
                app.toUpperCase()));
        return problems;
    }
}
