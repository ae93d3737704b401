package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.kernel.HarnessException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The security and role surface of the customer's CURRENT system, parsed from an operator export.
 *
 * <p>Only groups, grants, restrictions, membership counts and one-way user hashes are read. A file
 * carrying a {@code userid} column is refused rather than parsed (see {@link #read}).</p>
 *
 * <p><strong>Application authorisation</strong> — {@code APPLICATIONAUTH}, group membership,
 * {@code MAXGROUP}: which groups hold which option on which application. <strong>Record
 * security</strong> — {@code SECURITYRESTRICT}: restrictions a group has on an object or attribute.
 * This class reads and reports; it raises nothing.</p>
 */
public final class SecuritySurface {

    /** A security group: its name, description, all-sites flag and member count. */
    public record Group(String name, String description, boolean authAllSites, int activeUsers) {}

    /** An authorisation grant: a group holding an option on an application. */
    public record Grant(String group, String app, String option) {}

    /** A restriction row from {@code SECURITYRESTRICT}. */
    public record Restriction(String group, String object, String attribute, String app, String type) {}

    /**
     * Who can reach what: each group's applications, user counts per application, the applications
     * whose main table is a given object, and, where hashes were supplied, the distinct hashed members
     * per application.
     */
    public record Reach(Map<String,Set<String>> apps, Map<String,Integer> usersByApp,
                        Map<String,Set<String>> appsByObject,
                        Map<String,Set<String>> membersByApp) {

        /** Is there a per-person population to answer from? */
        public boolean distinct() { return !membersByApp.isEmpty(); }

        /**
         * Users who reach {@code app}: the distinct hashed members where known, otherwise the sum of
         * the granted groups' counts.
         */
        public int usersOf(String app) {
            Set<String> m = membersByApp.get(app);
            // Without hashes for this application, the group counts are summed, so a person in two
            // granted groups counts twice.
            return m != null ? m.size() : usersByApp.getOrDefault(app, 0);
        }

        /**
         * Users who reach any application whose main table is {@code object}.
         *
         * <p>Empty when no such application, or none with known users, is catalogued — emptiness says
         * "unknown", zero would claim "nobody reaches this".</p>
         */
        public OptionalInt usersFor(String object) {
            // A null object looks up "", which never matches, because main-table keys are
            // non-empty. The result is then empty.
            Set<String> a = appsByObject.get(object == null ? "" : object.toUpperCase());
            if (a == null || a.isEmpty()) return OptionalInt.empty();
            // Once any hashes exist, only hashed applications count. For example, A reached by
            // {h1,h2} and B by {h2,h3} gives 3, not 4.
            if (distinct()) {
                // Union, not sum: a person in several reaching applications counts once.
                Set<String> people = new HashSet<>();
                boolean any = false;
                for (String app : a) {
                    Set<String> m = membersByApp.get(app);
                    if (m != null) { people.addAll(m); any = true; }
                }
                // No reaching application has hashes: unknown, not zero.
                return any ? OptionalInt.of(people.size()) : OptionalInt.empty();
            }
            int n = 0; boolean any = false;
            for (String app : a) {
                Integer u = usersByApp.get(app);
                if (u != null) { n += u; any = true; }
            }
            return any ? OptionalInt.of(n) : OptionalInt.empty();
        }
    }

    /**
     * Groups that share exactly the same set of applications.
     *
     * @param activeUsers the sum of the groups' member counts
     */
    public record Persona(String label, List<String> groups, Set<String> apps, int activeUsers) {}

    /**
     * The parsed state; {@link #empty} when no export directory was given.
     */
    public record Read(List<Group> groups, List<Restriction> restrictions,
                       List<Grant> grants, Reach reach, List<Persona> personas,
                       List<Path> filesRead) {

        public static Read empty() {
            return new Read(List.of(), List.of(), List.of(),
                    new Reach(Map.of(), Map.of(), Map.of(), Map.of()), List.of(), List.of());
        }

        /** Nothing was supplied: the report says "unknown", never "secure". */
        public boolean absent() { return groups.isEmpty() && restrictions.isEmpty() && grants.isEmpty(); }
    }

    private static final ObjectMapper M = new ObjectMapper();

    private SecuritySurface() {}

    /**
     * Parse the current system's security extract. Refuses a {@code userid} column.
     *
     * @param dir          directory of {@code <object>.json} files
     * @param targetConfig the target's configuration, used to map applications to their main tables;
     *                     may be {@code null}
     */
    public static Read read(Path dir, JsonNode targetConfig) {
        if (dir == null || !Files.isDirectory(dir)) return Read.empty();
        List<Path> filesRead = new ArrayList<>();
        Map<String, Group> groups = new TreeMap<>();
        List<Restriction> restrictions = new ArrayList<>();
        List<Grant> grants = new ArrayList<>();
        // group -> distinct member hashes; a set, so repeated rows count once.
        Map<String, java.util.Set<String>> memberHashes = new TreeMap<>();
        Map<String, Integer> members = new TreeMap<>(); // group -> member count
        try {
            // Hashed membership rows, where supplied, take precedence over declared counts.
            Path fh = first(dir, "groupmembers.json", "GROUPMEMBERS.json");
            if (fh != null) {
                filesRead.add(fh);
                for (JsonNode n : M.readTree(fh.toFile())) {
                    String g = text(n, "groupname").toUpperCase(), h = text(n, "userhash", "hash");
                    // The whole read stops at the first row carrying a userid. Rows already read
                    // are discarded with it.
                    if (!text(n, "userid").isBlank())
                        throw new HarnessException(fh + " carries a `userid` column. This surface takes one-way hashes only (`userhash`): "
                                + "re-export with a SHA-256 of the user id, never the id.");
                    if (!g.isBlank() && !h.isBlank()) memberHashes.computeIfAbsent(g, k -> new java.util.HashSet<>()).add(h);
                }
                // A hashed group's count is its number of distinct hashes.
                memberHashes.forEach((g, hs) -> members.merge(g, hs.size(), Integer::sum));
            }
            Path f = first(dir, "groupmembership.json", "GROUPMEMBERSHIP.json", "groupuser.json");
            if (f != null) {
                filesRead.add(f);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String g = text(n, "groupname").toUpperCase();
                    if (g.isBlank()) continue;
                    if (!text(n, "userid").isBlank())
                        throw new HarnessException(f + " carries a `userid` column. This surface takes aggregated counts only \u2014 "
                                + "re-export with `SELECT groupname, COUNT(*) AS usercount ... GROUP BY groupname`. "
                                + "Personally identifying data that never arrives cannot leak, and the report needs the count, not the names.");
                    // Declared counts are used only for groups without hashed rows.
                    if (!memberHashes.containsKey(g))
                        members.merge(g, (int) n.path("usercount").asLong(0), Integer::sum);
                }
            }
            // MAXGROUP is read after both membership files, so each group is built with its final
            // member count.
            f = first(dir, "maxgroup.json", "MAXGROUP.json");
            if (f != null) {
                filesRead.add(f);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String g = text(n, "groupname").toUpperCase();
                    if (g.isBlank()) continue;
                    groups.put(g, new Group(g, text(n, "description"),
                            flag(n, "authallsites"), members.getOrDefault(g, 0)));
                }
            }
            f = first(dir, "applicationauth.json", "APPLICATIONAUTH.json");
            if (f != null) {
                filesRead.add(f);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String g = text(n, "groupname").toUpperCase(), app = text(n, "app").toUpperCase();
                    if (!g.isBlank() && !app.isBlank())
                        grants.add(new Grant(g, app, text(n, "optionname").toUpperCase()));
                }
            }
            f = first(dir, "securityrestrict.json", "SECURITYRESTRICT.json");
            if (f != null) {
                filesRead.add(f);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String obj = text(n, "objectname").toUpperCase();
                    if (obj.isBlank()) continue;
                    restrictions.add(new Restriction(text(n, "groupname").toUpperCase(), obj,
                            text(n, "attributename").toUpperCase(), text(n, "app").toUpperCase(), text(n, "type")));
                }
            }
        } catch (HarnessException e) {
            // Rethrown unchanged, so the userid refusal reaches the caller with its own message
            // rather than wrapped.
            throw e;
        } catch (Exception e) {
            throw new HarnessException("read security surface " + dir, e);
        }
        // Groups named only by grants or restrictions are still groups.
        for (Grant g : grants)
            groups.computeIfAbsent(g.group(), k -> new Group(k, "", false, members.getOrDefault(k, 0)));
        for (Restriction r : restrictions)
            if (!r.group().isBlank()) groups.computeIfAbsent(r.group(), k -> new Group(k, "", false, members.getOrDefault(k, 0)));

        Reach reach = reach(groups, grants, targetConfig, memberHashes);
        return new Read(List.copyOf(groups.values()), List.copyOf(restrictions),
                List.copyOf(grants), reach, personas(groups, reach), List.copyOf(filesRead));
    }

    /**
     * @param targetConfig the target's configuration; {@code null} leaves
     *        {@link Reach#appsByObject} empty
     */
    private static Reach reach(Map<String, Group> groups, List<Grant> grants, JsonNode targetConfig,
                               Map<String, java.util.Set<String>> memberHashes) {
        Map<String, Set<String>> apps = new TreeMap<>();
        for (Grant g : grants) apps.computeIfAbsent(g.group(), k -> new TreeSet<>()).add(g.app());

        Map<String, Integer> usersByApp = new TreeMap<>();
        for (var e : apps.entrySet()) {
            int n = groups.containsKey(e.getKey()) ? groups.get(e.getKey()).activeUsers() : 0;
            // Groups with no positive count add nothing. An application reached only by them is
            // absent from usersByApp rather than 0.
            if (n <= 0) continue;
            for (String app : e.getValue()) usersByApp.merge(app, n, Integer::sum);
        }

        Map<String, Set<String>> byObject = new TreeMap<>();
        JsonNode ents = targetConfig == null ? null : targetConfig.path("kinds").path("application").path("entities");
        if (ents != null && ents.isObject())
            ents.fields().forEachRemaining(en -> {
                String main = en.getValue().path("maintbname").asText("").trim().toUpperCase();
                // Several applications can share one main table, and all of them are collected
                // under it.
                if (!main.isEmpty()) byObject.computeIfAbsent(main, k -> new TreeSet<>()).add(en.getKey().toUpperCase());
            });

        // App -> the distinct hashed people who reach it. Empty where no hashes were given, which
        // leaves the plain sums as the estimate.
        Map<String, Set<String>> membersByApp = new TreeMap<>();
        for (var e : apps.entrySet()) {
            var hs = memberHashes.get(e.getKey());
            if (hs == null) continue;
            // A hash shared by two granted groups is added once per application, because
            // membersByApp holds sets.
            for (String app : e.getValue()) membersByApp.computeIfAbsent(app, k -> new java.util.HashSet<>()).addAll(hs);
        }
        // A count-only group granted an application that also has hashed members adds one
        // placeholder per declared member, so its users are not dropped from that population.
        for (var e : apps.entrySet()) {
            if (memberHashes.containsKey(e.getKey())) continue;
            int n = groups.containsKey(e.getKey()) ? groups.get(e.getKey()).activeUsers() : 0;
            for (String app : e.getValue()) {
                Set<String> m = membersByApp.get(app);
                if (m != null) for (int i = 0; i < n; i++) m.add("#" + e.getKey() + "#" + i);
            }
        }
        return new Reach(apps, usersByApp, byObject, membersByApp);
    }

    /**
     * Groups bundled by identical application sets, most users first.
     */
    private static List<Persona> personas(Map<String, Group> groups, Reach reach) {
        Map<Set<String>, List<String>> byApps = new LinkedHashMap<>();
        // Sorted group names keep persona labels and the first-seen order the same on every run.
        for (String g : new TreeSet<>(groups.keySet())) {
            Set<String> a = reach.apps().getOrDefault(g, Set.of());
            if (a.isEmpty()) continue;                 // a group with no grants forms no persona
            // Sets compare by content, so groups with the same applications land on one key
            // whatever their order.
            byApps.computeIfAbsent(new LinkedHashSet<>(a), k -> new ArrayList<>()).add(g);
        }
        List<Persona> out = new ArrayList<>();
        for (var e : byApps.entrySet()) {
            int users = 0;
            // g came from groups, so the lookup always finds it.
            for (String g : e.getValue()) users += groups.get(g).activeUsers();
            out.add(new Persona(String.join(" + ", e.getValue()), List.copyOf(e.getValue()),
                                Set.copyOf(e.getKey()), users));
        }
        // Most people first; the label breaks the tie so the report does not depend on map order.
        out.sort((x, y) -> y.activeUsers() != x.activeUsers()
                ? Integer.compare(y.activeUsers(), x.activeUsers()) : x.label().compareTo(y.label()));
        return List.copyOf(out);
    }

    private static Path first(Path dir, String... names) {
        for (String n : names) if (Files.isRegularFile(dir.resolve(n))) return dir.resolve(n);
        return null;
    }
    private static String text(JsonNode n, String... names) {
        // Returns the first non-empty value among the names. A missing field gives "".
        for (String k : names) { String v = n.path(k).asText("").trim(); if (!v.isEmpty()) return v; }
        return "";
    }
    private static boolean flag(JsonNode n, String name) {
        String v = n.path(name).asText("").trim();
        // Only "1", Y or true (either case) count as set. Anything else, including a missing
        // field, is false.
        return v.equals("1") || v.equalsIgnoreCase("Y") || v.equalsIgnoreCase("true");
    }
}
