/*
 * Turns a migration package's security tables and an assessment document into Action
 * recommendations about access control. run reads security/groupmembership into per-group member
 * counts. It reads security/applicationauth into two lookups: the applications each group holds,
 * and the groups behind each application-and-option grant. It then passes these to six checks,
 * each returning an empty list or a single Action. Group, application and option codes are
 * upper-cased with Locale.ROOT so keys from different tables match. Sorted maps and sets keep the
 * evidence in alphabetical order unless a check re-sorts it.
 */
package au.com.tellara.mxh.build.readiness;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Security and access: grants to retired applications, grants to removed options, user
 * administration under the platform's identity ownership, empty groups, licensing and data
 * restrictions.
 */
final class SecurityChecks {

    private SecurityChecks() {
    }

    /**
     * Reference attached to the licensing action so readers can look up the AppPoints tiers; it is
     * package-visible, not private.
     */
    static final Action.Source APP_POINTS =
            new Action.Source("IBM docs: AppPoints", "https://www.ibm.com/docs/en/SSRHPA_cd/appsuite/reference/app_points.html");

    /** Applications that maintain user, person and group records. */
    private static final Set<String> USER_ADMIN_APPS = Set.of("USER", "SECURGROUP", "PERSON", "PERSONGR");

    /** Options that change user or group records. */
    private static final Set<String> WRITE_OPTIONS =
            Set.of("INSERT", "SAVE", "DELETE", "DUPLICATE", "INACTIVATE", "STATUS", "CHANGESTATUS",
                    "APPLYCHANGES", "APPLYSEC");

    /**
     * The order of the check calls below fixes the order of actions in the returned list.
     */
    static List<Action> run(PackageView pkg, JsonNode assessment, IbmReference ref) {
        Map<String, Integer> members = new TreeMap<>();
        for (Map<String, String> m : pkg.table("security/groupmembership")) {
            // A missing or unparsable usercount becomes 0 through num; a group listed twice keeps
            // the last row's count because put overwrites.
            members.put(m.getOrDefault("groupname", "").toUpperCase(Locale.ROOT), num(m.getOrDefault("usercount", "0")));
        }
        // Without application grants only the checks that do not read the grants are run: empty
        // groups and data restrictions.
        if (!pkg.has("security/applicationauth")) {
            List<Action> partial = new ArrayList<>(emptyGroups(pkg, members, ref));
            partial.addAll(restrictions(assessment));
            return partial;
        }
        // appsOf maps group to applications; grants maps "APP|OPTION" to groups. For example, a
        // row with groupname "maint", app "wotrack" and optionname "read" adds WOTRACK under MAINT
        // and MAINT under "WOTRACK|READ"; a blank option gives the key "WOTRACK|".
        Map<String, Set<String>> appsOf = new TreeMap<>();
        Map<String, Set<String>> grants = new TreeMap<>();
        for (Map<String, String> g : pkg.table("security/applicationauth")) {
            String group = g.getOrDefault("groupname", "").toUpperCase(Locale.ROOT);
            String app = g.getOrDefault("app", "").toUpperCase(Locale.ROOT);
            // Rows without a group or application are dropped, but a blank option is kept.
            if (group.isBlank() || app.isBlank()) {
                continue;
            }
            appsOf.computeIfAbsent(group, k -> new TreeSet<>()).add(app);
            grants.computeIfAbsent(app + "|" + g.getOrDefault("optionname", "").toUpperCase(Locale.ROOT), k -> new TreeSet<>())
                    .add(group);
        }
        List<Action> out = new ArrayList<>();
        out.addAll(retiredApplications(appsOf, members, ref));
        out.addAll(removedOptions(grants, ref));
        out.addAll(userAdministration(grants, members));
        out.addAll(emptyGroups(pkg, members, ref));
        out.addAll(licensing(appsOf, members));
        out.addAll(restrictions(assessment));
        return out;
    }

    /**
     * Parses as a double and truncates, so "12.7" gives 12 and "1e3" gives 1000. Any failure,
     * including an empty string or a null (the NullPointerException from trim is caught), gives 0.
     */
    private static int num(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Groups absent from members add 0. A person in two groups is counted twice, which is why the
     * messages say "up to" so many memberships.
     */
    private static int users(Set<String> groups, Map<String, Integer> members) {
        int total = 0;
        for (String g : groups) {
            total += members.getOrDefault(g, 0);
        }
        return total;
    }

    /** Grants to applications the target release does not ship. */
    static List<Action> retiredApplications(Map<String, Set<String>> appsOf, Map<String, Integer> members, IbmReference ref) {
        // app -> holding groups
        Map<String, Set<String>> byApp = new TreeMap<>();
        // Inverts group-to-applications into application-to-groups, keeping only applications
        // judged retired.
        for (Map.Entry<String, Set<String>> e : appsOf.entrySet()) {
            for (String app : e.getValue()) {
                // Anywhere applications count as retired alongside the ones IBM removed.
                boolean anywhere = app.startsWith("AW") && !ref.atTarget("application", app) || app.startsWith("MAXANYWH");
                // Applications whose reference apptype is "OS", or whose code starts with MXAPI or
                // MH, are skipped even when removed or matched above.
                if (ref.row("application", app).path("apptype").asText("").equals("OS") || app.startsWith("MXAPI") || app.startsWith("MH")) {
                    continue;
                }
                // An application qualifies if the reference marks it removed or the Anywhere rule
                // matched.
                if (ref.removed("application", app) || anywhere) {
                    byApp.computeIfAbsent(app, k -> new TreeSet<>()).add(e.getKey());
                }
            }
        }
        if (byApp.isEmpty()) {
            return List.of();
        }
        Set<String> groups = new TreeSet<>();
        byApp.values().forEach(groups::addAll);
        List<String> evidence = new ArrayList<>();
        List<String> apps = new ArrayList<>(byApp.keySet());
        // Orders applications by members reached, descending, with ties alphabetical. With APPA
        // and APPB at 40 and APPC at 90, the order is APPC, APPA, APPB.
        apps.sort((x, y) -> users(byApp.get(y), members) != users(byApp.get(x), members)
                ? users(byApp.get(y), members) - users(byApp.get(x), members) : x.compareTo(y));
        for (String a : apps) {
            // Each line reads like "APP — 2 groups, up to 15 members". The "last shipped" suffix
            // is added only when lastSeen returns a value.
            evidence.add(a + " — " + plural(byApp.get(a).size(), "group", "groups")
                    + ", up to " + plural(users(byApp.get(a), members), "member", "members")
                    + (ref.lastSeen("application", a) == null ? "" : " (last shipped " + ref.lastSeen("application", a) + ")"));
        }
        // The summary counts each distinct group once, even when it holds several retired
        // applications. Its membership total also sums each such group once.
        return List.of(new Action("security-retired-apps", Action.Bucket.CLEAN_UP,
                "Security grants to applications " + ref.target() + " does not ship",
                plural(groups.size(), "security group grants", "security groups grant") + " access to "
                        + plural(byApp.size(), "application", "applications") + " the target does not ship, reaching up to "
                        + plural(users(groups, members), "group membership", "group memberships") + ".",
                "The grants migrate and point at nothing. The people behind them are the users of the retired applications: they need the replacement app granted before cutover, or they lose that part of their job.",
                "For each application, grant its replacement (Work Centers and Anywhere map to Maximo Mobile and the role-based apps) to the same groups, then remove the old grants.",
                "No group grants an application the target does not ship, and each affected group has its replacement.",
                "Security admin", "Build", cap(evidence), List.of(Checks.WORK_CENTERS)));
    }

    /** Grants to options IBM removed from applications still present in the target. */
    static List<Action> removedOptions(Map<String, Set<String>> grants, IbmReference ref) {
        Map<String, Set<String>> gone = new TreeMap<>();
        for (Map.Entry<String, Set<String>> e : grants.entrySet()) {
            // Relies on every key containing '|', as run builds them.
            String app = e.getKey().substring(0, e.getKey().indexOf('|'));
            // Only applications the target carries are considered here. Grants on applications
            // that are gone entirely fall to retiredApplications.
            if (!ref.atTarget("application", app)) {
                continue; // the application itself is not at the target
            }
            // The whole "APP|OPTION" key is the sigoption lookup code.
            if (ref.removed("sigoption", e.getKey())) {
                gone.put(e.getKey(), e.getValue());
            }
        }
        if (gone.isEmpty()) {
            return List.of();
        }
        List<String> evidence = new ArrayList<>();
        // The separator becomes a dot for display, e.g. "WOTRACK.OPTION — 3 groups".
        gone.forEach((k, v) -> evidence.add(k.replace('|', '.') + " — " + plural(v.size(), "group", "groups")));
        return List.of(new Action("security-removed-options", Action.Bucket.CLEAN_UP,
                "Grants to options IBM removed",
                plural(gone.size(), "signature option granted in your groups is", "signature options granted in your groups are")
                        + " not in " + ref.target() + ".",
                "The option is gone from the application, so the grant does nothing. A menu item or button someone relied on may have moved or been replaced.",
                "Remove the grants; for each option people used, find where the 9.2 application puts that function.",
                "No group grants an option the target does not carry.", "Security admin", "Build", cap(evidence), List.of()));
    }

    /**
     * Reports every group that holds a write option on one of the user-administration
     * applications.
     */
    static List<Action> userAdministration(Map<String, Set<String>> grants, Map<String, Integer> members) {
        // Groups holding a write option on a user-administration application.
        Set<String> groups = new TreeSet<>();
        for (Map.Entry<String, Set<String>> e : grants.entrySet()) {
            String app = e.getKey().substring(0, e.getKey().indexOf('|'));
            // The text after '|' is the option; it is empty when the grant row had none, and an
            // empty option never matches WRITE_OPTIONS.
            String opt = e.getKey().substring(e.getKey().indexOf('|') + 1);
            // "PERSON|SAVE" qualifies; "PERSON|READ" does not, so read-only grants are ignored.
            if (USER_ADMIN_APPS.contains(app) && WRITE_OPTIONS.contains(opt)) {
                groups.addAll(e.getValue());
            }
        }
        if (groups.isEmpty()) {
            return List.of();
        }
        List<String> evidence = new ArrayList<>();
        for (String g : groups) {
            evidence.add(g + " — " + plural(members.getOrDefault(g, 0), "member", "members"));
        }
        return List.of(new Action("security-user-admin", Action.Bucket.REWIRE,
                "Who administers users once MAS owns identity",
                plural(groups.size(), "group can", "groups can") + " change users, people or security groups today, reaching up to "
                        + plural(users(groups, members), "group membership", "group memberships") + ".",
                "In MAS, users are created, entitled and deactivated in MAS core and synced into Manage; Manage keeps security groups and person records. Edits made in Manage's user screens are overwritten by the next sync.",
                "Decide who administers users in MAS and who keeps group maintenance in Manage. Narrow the Manage user-screen grants to match, and brief the service desk.",
                "User creation runs through MAS for everyone, and Manage grants on user screens match the agreed split.",
                "Security admin + identity team", "Design phase", cap(evidence), List.of(Checks.USER_SYNC_DOC)));
    }

    static List<Action> emptyGroups(PackageView pkg, Map<String, Integer> members, IbmReference ref) {
        // Without the membership table, every group would look empty, so both tables are required
        // before anything is reported.
        if (!pkg.has("security/groupmembership") || !pkg.has("security/maxgroup")) {
            return List.of();
        }
        Set<String> empty = new TreeSet<>();
        for (Map<String, String> g : pkg.table("security/maxgroup")) {
            String n = g.getOrDefault("groupname", "").toUpperCase(Locale.ROOT);
            // A group counts as empty when it has no membership row or a count of 0 or less.
            // Groups for which ref.ibm returns true are left out.
            if (!n.isBlank() && members.getOrDefault(n, 0) <= 0 && !ref.ibm("securitygroup", n)) {
                empty.add(n);
            }
        }
        if (empty.isEmpty()) {
            return List.of();
        }
        return List.of(new Action("security-empty-groups", Action.Bucket.CLEAN_UP,
                "Security groups nobody is in",
                plural(empty.size(), "group of your own has", "groups of your own have") + " no members.",
                "Empty groups migrate, carry grants into every licence and access review, and hide which groups matter.",
                "Confirm none is used as a workflow role, person-group default or start-centre template, then delete them.",
                "Only groups with members or a documented purpose remain.", "Security admin", "Before migration",
                cap(new ArrayList<>(empty)), List.of()));
    }

    static List<Action> licensing(Map<String, Set<String>> appsOf, Map<String, Integer> members) {
        // Groups with members, largest first, with the number of applications each opens.
        if (members.isEmpty()) {
            return List.of();
        }
        List<String> groups = new ArrayList<>(members.keySet());
        // Groups recording zero users are dropped before sorting.
        groups.removeIf(g -> members.get(g) == 0);
        if (groups.isEmpty()) {
            return List.of();
        }
        // Sorts by member count, descending, then alphabetically. The comparison uses equals
        // because the counts are boxed Integers. Counts of 30, 30 and 80 for GB, GA and GC give
        // GC, GA, GB.
        groups.sort((x, y) -> !members.get(y).equals(members.get(x))
                ? members.get(y) - members.get(x) : x.compareTo(y));
        List<String> evidence = new ArrayList<>();
        for (String g : groups) {
            // The application count comes from appsOf. A group with members but no grants shows 0
            // applications.
            evidence.add(g + " — " + plural(members.get(g), "member", "members")
                    + ", " + plural(appsOf.getOrDefault(g, Set.of()).size(), "application", "applications"));
        }
        // The summary names at most the first five groups of the sorted list.
        return List.of(new Action("security-licensing", Action.Bucket.CHECK,
                "Security groups decide the AppPoints bill",
                plural(groups.size(), "group has", "groups have") + " members; the largest are " + Checks.joinCodes(groups.subList(0, Math.min(5, groups.size())), 5) + ".",
                "MAS licenses each user by the applications their groups open, and from 9.2 the entitlement is worked out from that access. A large group that opens one premium application can move every member into the higher tier.",
                "Take the largest groups first: list the applications each opens, map them to AppPoints tiers with the licence owner, and split groups where a few members need the premium apps.",
                "Each group has an agreed licence tier and the AppPoints estimate is signed off.",
                "Licence owner + security admin", "Design phase", cap(evidence), List.of(APP_POINTS)));
    }

    /**
     * Collects both restriction finding kinds from the assessment into one evidence list. The
     * headline count is the sum across both kinds.
     */
    static List<Action> restrictions(JsonNode assessment) {
        List<String> evidence = new ArrayList<>();
        for (String kind : List.of("restriction-attribute-missing", "restriction-object-missing")) {
            for (JsonNode f : Checks.findings(assessment, kind)) {
                // The evidence is "OBJECT.ATTRIBUTE", or just the object when the finding has no
                // attribute.
                evidence.add(f.path("object").asText() + (f.path("attribute").asText().isBlank() ? "" : "." + f.path("attribute").asText()));
            }
        }
        if (evidence.isEmpty()) {
            return List.of();
        }
        return List.of(new Action("security-restrictions", Action.Bucket.MUST_FIX,
                "Data restrictions on fields the target does not have",
                plural(evidence.size(), "data restriction points", "data restrictions point") + " at a field or object 9.2 does not carry.",
                "A restriction on a missing field fails when the screen or record loads, and a hidden or read-only rule silently stops protecting the data.",
                "Rewrite each restriction against the 9.2 field, or remove it.",
                "Every data restriction names a field or object 9.2 carries.", "Security admin", "Build", cap(evidence), List.of()));
    }

    /**
     * Thin delegates to the shared Checks helpers so every check words and trims its evidence the
     * same way.
     */
    private static String plural(int n, String one, String many) {
        return Checks.plural(n, one, many);
    }

    private static List<String> cap(List<String> l) {
        return Checks.cap(l);
    }
}
