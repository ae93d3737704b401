/*
 * Scans an exported package's workflow tables and turns what it finds into readiness actions.
 * live() builds the run set first: the active revision of each process, then every subprocess
 * reachable from those through WFSUBPROCESS rows. Each check filters its rows through Live.runs,
 * so rows that belong to revisions nothing runs are ignored. run() computes the run set once and
 * concatenates the results of roles, logic, applications and dormant, in that order. Each check
 * returns either an empty list or a single Action.
 */
package au.com.tellara.mxh.build.readiness;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BinaryOperator;
import java.util.stream.Stream;

/**
 * Readiness checks over the workflow tables: roles, scripts and classes, applications, and dormant
 * processes.
 */
final class WorkflowChecks {
  private WorkflowChecks() {}

  // --- the run set -----------------------------------------------------------------------------

  /** What actually runs: the active revision of each process, plus everything it calls. */
  record Live(Map<String, String> revision, boolean followedSubprocesses) {
    /**
     * Process names are upper-cased to match the map keys. A null or blank revision on the row
     * matches whatever revision runs; otherwise the strings must be equal. With PMWO→"3",
     * runs("pmwo","2") is false and runs("pmwo","") is true.
     */
    boolean runs(String process, String rev) {
      String r = revision.get(process.toUpperCase(Locale.ROOT));
      return r != null && (rev == null || rev.isBlank() || r.equals(rev));
    }
  }

  /** The running processes are the active ones, plus the subprocesses they call (WFSUBPROCESS). */
  static Live live(PackageView pkg) {
    // active uses put, so a later active row for the same process replaces an earlier one; enabled
    // and any keep the numerically highest revision instead.
    Map<String, String> active = new TreeMap<>();
    Map<String, String> enabled = new TreeMap<>();
    Map<String, String> any = new TreeMap<>();
    for (Map<String, String> w : pkg.table("wfprocess")) {
      String p = w.getOrDefault("processname", "").toUpperCase(Locale.ROOT);
      String rev = w.getOrDefault("processrev", "");
      if (p.isBlank()) continue;
      // Revisions compare as numbers, not text: with rows "2" and "10", any keeps "10".
      any.merge(p, rev, higherRevision());
      if (PackageView.truthy(w.getOrDefault("active", "0"))) active.put(p, rev);
      if (PackageView.truthy(w.getOrDefault("enabled", "0"))) enabled.merge(p, rev, higherRevision());
    }
    Map<String, String> live = new TreeMap<>(active);
    // Records whether subprocess calls could be traced at all; dormant stays silent without it,
    // because called processes would otherwise look unreached.
    boolean followed = pkg.has("wfsubprocess");
    // Seeded with the active processes. Each subprocess is pushed only when it is not yet in live,
    // so a cycle of calls still ends.
    Deque<String> todo = new ArrayDeque<>(active.keySet());
    while (!todo.isEmpty()) {
      String p = todo.pop();
      // Every pop rescans the whole WFSUBPROCESS table, so the cost grows with processes reached
      // times rows.
      for (Map<String, String> s : pkg.table("wfsubprocess")) {
        if (!s.getOrDefault("processname", "").equalsIgnoreCase(p)) continue;
        String rev = s.getOrDefault("processrev", "");
        if (!rev.isBlank() && !rev.equals(live.get(p))) continue; // only where the parent calls it
        String sub = s.getOrDefault("subprocessname", "").toUpperCase(Locale.ROOT);
        if (sub.isBlank() || live.containsKey(sub)) continue;
        // The highest enabled revision wins; failing that, the highest revision of any row. A
        // process with no WFPROCESS row gets "", so only rows with a blank revision then match it
        // in runs.
        String r = enabled.getOrDefault(sub, any.get(sub)); // a called process need not be the one flagged active
        live.put(sub, r == null ? "" : r);
        todo.push(sub);
      }
    }
    return new Live(live, followed);
  }

  private static BinaryOperator<String> higherRevision() {
    // On a tie the existing value a is kept.
    return (a, b) -> num(a) >= num(b) ? a : b;
  }

  /**
   * Unparsable or null input yields -1, so any numeric revision outranks it.
   */
  private static int num(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return -1;
    }
  }

  // --- the four checks -------------------------------------------------------------------------

  static List<Action> run(PackageView pkg, IbmReference ref) {
    // Without WFPROCESS there is no run set, so no check runs, even if the other tables are
    // present.
    if (!pkg.has("wfprocess")) return List.of();
    Live live = live(pkg);
    List<Action> out = new ArrayList<>();
    out.addAll(roles(pkg, live));
    out.addAll(logic(pkg, live));
    out.addAll(applications(pkg, live, ref));
    out.addAll(dormant(pkg, live));
    return out;
  }

  static List<Action> roles(PackageView pkg, Live live) {
    // Counts assignment rows per role and collects the processes that use each role, for running
    // revisions only.
    if (!pkg.has("wfassignment")) return List.of();
    Map<String, Set<String>> used = new TreeMap<>();
    Map<String, Integer> nodes = new TreeMap<>();
    for (Map<String, String> a : pkg.table("wfassignment")) {
      if (!live.runs(a.getOrDefault("processname", ""), a.getOrDefault("processrev", ""))) continue;
      String role = a.getOrDefault("roleid", "").toUpperCase(Locale.ROOT);
      if (role.isBlank()) continue;
      used.computeIfAbsent(role, k -> new TreeSet<>()).add(a.getOrDefault("processname", "").toUpperCase(Locale.ROOT));
      nodes.merge(role, 1, Integer::sum);
    }
    if (used.isEmpty()) return List.of();
    Map<String, Map<String, String>> roles = new TreeMap<>();
    // Keyed by upper-cased role name; a duplicate role name keeps its last row.
    for (Map<String, String> r : pkg.table("maxrole"))
      roles.put(r.getOrDefault("maxrole", "").toUpperCase(Locale.ROOT), r);
    List<String> evidence = new ArrayList<>();
    Set<String> individual = new TreeSet<>();
    for (var e : used.entrySet()) {
      Map<String, String> r = roles.get(e.getKey());
      String how = "";
      if (r != null) {
        String type = r.getOrDefault("type", "").toUpperCase(Locale.ROOT);
        String value = r.getOrDefault("value", "");
        how = " — resolves by " + type.toLowerCase(Locale.ROOT) + (value.isBlank() ? "" : " " + value);
        // A type such as PERSON marks the role as naming an individual, while one containing GROUP
        // does not; any such role raises the action to MUST_FIX.
        if (type.contains("PERSON") && !type.contains("GROUP")) individual.add(e.getKey());
        // A custom resolver is flagged only when the reference does not list its class as
        // IBM-shipped.
        if (type.contains("CUSTOM") && !IbmReference.ibmClass(value)) how += " (custom class)";
      }
      // Lists at most four process names, alphabetically; with six processes the line ends "(+2)".
      evidence.add(e.getKey() + how + " — " + plural(nodes.get(e.getKey()), "assignment node", "assignment nodes")
          + " in " + String.join(", ", new ArrayList<>(e.getValue()).subList(0, Math.min(4, e.getValue().size())))
          + (e.getValue().size() > 4 ? " (+" + (e.getValue().size() - 4) + ")" : ""));
    }
    // The role with the most assignment nodes. Stream.max keeps the first of equal elements, so a
    // tie goes to the alphabetically first role.
    String top = used.keySet().stream().max((x, y) -> nodes.get(x) - nodes.get(y)).orElse("");
    boolean must = !individual.isEmpty();
    return List.of(new Action(
        "workflow-roles",
        must ? Action.Bucket.MUST_FIX : Action.Bucket.RETEST,
        "Workflow assignments resolve through roles",
        "Running workflows assign work through " + plural(used.size(), "role", "roles") + "; "
            + code(top) + " alone carries " + plural(nodes.get(top), "assignment node", "assignment nodes") + "."
            + (roles.isEmpty() ? " The role definitions were not supplied, so how each one resolves is not known yet."
                : "")
            + (individual.isEmpty() ? "" : " " + joinCodes(individual, 4) + " name an individual person."),
        "A role turns into people at run time: a person, a person group, a field on the record, "
            + "or a custom class. Once MAS owns identity, user and person IDs may change and leavers "
            + "disappear, so a role that resolves to nobody leaves work orders stuck in workflow with no "
            + "assignee.",
        "Export MAXROLE for these roles. For each, confirm who it resolves to in a 9.2 test system after "
            + "the first user sync; replace roles that name individuals with person groups, and retest "
            + "custom-class roles after the Java rebuild.",
        "Every role used by a running workflow resolves to at least one active person in 9.2.",
        "Workflow owner + identity team",
        "After the first user sync",
        cap(evidence), List.of(Checks.USER_SYNC_DOC)));
  }

  /**
   * Collects the scripts and non-IBM classes that running workflows call from condition nodes and
   * action rows, then reports them together for retest.
   */
  static List<Action> logic(PackageView pkg, Live live) {
    Set<String> scripts = new TreeSet<>();
    Set<String> classes = new TreeSet<>();
    Set<String> actions = new TreeSet<>();
    List<String> evidence = new ArrayList<>();
    Map<String, String> titles = new TreeMap<>();
    // Node titles keyed "PROCESS|revision|nodeid" so that a condition row can look up the title of
    // its own node.
    for (Map<String, String> n : pkg.table("wfnode"))
      titles.put(n.getOrDefault("processname", "").toUpperCase(Locale.ROOT) + "|" + n.getOrDefault("processrev", "") + "|" + n.getOrDefault("nodeid", ""), n.getOrDefault("title", ""));
    for (Map<String, String> c : pkg.table("wfcondition")) {
      String p = c.getOrDefault("processname", "");
      if (!live.runs(p, c.getOrDefault("processrev", ""))) continue;
      String cls = c.getOrDefault("customclass", "").trim();
      if (cls.isEmpty()) continue;
      // For a script condition the script name comes from the node title before the first colon,
      // e.g. "CHKAPPR: check approval" gives CHKAPPR. A node with no title gives an empty name and
      // is skipped.
      if (cls.endsWith("ScriptCustomCondition")) {
        String t = titles.getOrDefault(p.toUpperCase(Locale.ROOT) + "|" + c.getOrDefault("processrev", "") + "|" + c.getOrDefault("nodeid", ""), "");
        String sc = t.contains(":") ? t.substring(0, t.indexOf(':')).trim() : t.trim();
        // scripts.add is false for a script already seen, so each script gets only one evidence
        // line.
        if (!sc.isEmpty() && scripts.add(sc)) evidence.add(p + " condition runs script " + sc);
        continue;
      }
      // Any other class counts only if the reference does not know it as IBM-shipped.
      if (!IbmReference.ibmClass(cls) && classes.add(cls)) evidence.add(p + " condition runs class " + cls);
    }
    Map<String, Map<String, String>> byName = new TreeMap<>();
    for (Map<String, String> a : pkg.table("action"))
      byName.put(a.getOrDefault("action", "").toUpperCase(Locale.ROOT), a);
    for (Map<String, String> w : pkg.table("wfaction")) {
      if (!live.runs(w.getOrDefault("processname", ""), w.getOrDefault("processrev", ""))) continue;
      String name = w.getOrDefault("action", "").toUpperCase(Locale.ROOT);
      if (name.isBlank()) continue;
      // The action is counted before its definition is looked up, so actions with no ACTION row
      // still add to the total while contributing no script or class.
      actions.add(name);
      Map<String, String> a = byName.get(name);
      if (a == null) continue;
      String value = a.getOrDefault("value", "");
      if (value.endsWith("ScriptAction")) {
        // The script name is the first comma-separated part of the parameter: "MYSCRIPT,arg" gives
        // MYSCRIPT.
        String sc = a.getOrDefault("parameter", "").split(",")[0].trim();
        if (!sc.isEmpty() && scripts.add(sc)) evidence.add(w.getOrDefault("processname", "") + " action " + name + " runs script " + sc);
        continue;
      }
      if ("CUSTOM".equalsIgnoreCase(a.getOrDefault("type", "")) && !IbmReference.ibmClass(value)
          && classes.add(value))
        evidence.add(w.getOrDefault("processname", "") + " action " + name + " runs class " + value);
    }
    // A count of actions alone never produces the action; at least one script or non-IBM class is
    // needed.
    if (scripts.isEmpty() && classes.isEmpty()) return List.of();
    return List.of(new Action(
        "workflow-logic",
        Action.Bucket.RETEST,
        "Scripts and classes that decide running workflows",
        "Running workflows perform " + plural(actions.size(), "action", "actions")
            + ". Their routing and actions call "
            + (scripts.isEmpty() ? "" : plural(scripts.size(), "script", "scripts"))
            + (classes.isEmpty() ? "" : (scripts.isEmpty() ? "" : " and ")
                + plural(classes.size(), "custom class", "custom classes"))
            + ": " + joinCodes(Stream.concat(scripts.stream(), classes.stream()).toList(), 6) + ".",
        "A workflow keeps running after the upgrade, but every script and class it calls runs on the "
            + "new platform. A script that fails inside a workflow stops the record at that node, "
            + "usually with a message only the assignee sees.",
        "Walk each running workflow end to end in a 9.2 test system, through every branch these "
            + "scripts decide. Fix the scripts other checks flag first.",
        "Each running workflow reaches each of its stop nodes in 9.2 on a test record.",
        "Workflow owner + script developer",
        "SIT",
        cap(evidence), List.of()));
  }

  static List<Action> applications(PackageView pkg, Live live, IbmReference ref) {
    Map<String, Set<String>> apps = new TreeMap<>();
    // Both assignment and interaction rows carry the application that the task opens; each
    // application maps to the processes that open it.
    for (String t : List.of("wfassignment", "wfinteraction"))
      for (Map<String, String> r : pkg.table(t)) {
        if (!live.runs(r.getOrDefault("processname", ""), r.getOrDefault("processrev", ""))) continue;
        String app = r.getOrDefault("app", "").toUpperCase(Locale.ROOT);
        if (!app.isBlank()) apps.computeIfAbsent(app, k -> new TreeSet<>()).add(r.getOrDefault("processname", "").toUpperCase(Locale.ROOT));
      }
    Set<String> gone = new TreeSet<>();
    // Only applications the reference reports as removed from the target release are kept.
    for (String a : apps.keySet()) if (ref.removed("application", a)) gone.add(a);
    if (gone.isEmpty()) return List.of();
    List<String> evidence = new ArrayList<>();
    for (String a : gone)
      evidence.add(a + " (last shipped " + ref.lastSeen("application", a) + ") opened by "
          + String.join(", ", apps.get(a)));
    return List.of(new Action(
        "workflow-applications",
        Action.Bucket.MUST_FIX,
        "Workflow tasks open applications " + ref.target() + " does not ship",
        "Running workflows send assignees to " + joinCodes(gone, 6) + ", which " + ref.target() + " does not ship.",
        "An assignment or interaction that opens a missing application cannot be completed from the inbox.",
        "Point each node at the replacement application, and retest the assignment from the workflow inbox.",
        "Every task and interaction node in a running workflow opens an application 9.2 ships.",
        "Workflow owner",
        "Build",
        evidence, List.of(Checks.WORK_CENTERS)));
  }

  static List<Action> dormant(PackageView pkg, Live live) {
    // Counts WFPROCESS rows per process name, across all revisions and whatever their flags.
    Map<String, Integer> revisions = new TreeMap<>();
    for (Map<String, String> w : pkg.table("wfprocess")) {
      String p = w.getOrDefault("processname", "").toUpperCase(Locale.ROOT);
      if (!p.isBlank()) revisions.merge(p, 1, Integer::sum);
    }
    Set<String> idle = new TreeSet<>();
    // A process is idle when it has rows but never entered the run set.
    for (String p : revisions.keySet()) if (!live.revision().containsKey(p)) idle.add(p);
    int total = revisions.values().stream().mapToInt(Integer::intValue).sum();
    // Suppressed when subprocess calls were not traced, since processes reached only by a call
    // would otherwise be reported as idle.
    if (idle.isEmpty() || !live.followedSubprocesses()) return List.of();
    return List.of(new Action(
        "workflow-dormant",
        Action.Bucket.CLEAN_UP,
        "Workflows nothing runs",
        plural(revisions.size(), "workflow process has", "workflow processes have") + " "
            + plural(total, "revision", "revisions") + "; "
            + plural(live.revision().size(), "process runs", "processes run") + " (active, or called by one that is). "
            + plural(idle.size(), "process is", "processes are") + " not reached by anything: "
            + joinCodes(idle, 8) + ".",
        "Dormant processes migrate, show up in every review and make it harder to see which workflow "
            + "is live.",
        "Confirm no open records still sit in these processes (WFINSTANCE), then disable or delete "
            + "them before the migration.",
        "Only running workflows and their subprocesses remain enabled.",
        "Workflow owner",
        "Before migration",
        cap(new ArrayList<>(idle)), List.of()));
  }

  /**
   * These helpers only forward to Checks, so the wording and limits stay the same as in the other
   * checks.
   */
  private static List<String> cap(List<String> l) { return Checks.cap(l); }
  private static String code(String s) { return Checks.code(s); }
  private static String joinCodes(Collection<String> n, int max) { return Checks.joinCodes(n, max); }
  private static String plural(int n, String one, String many) { return Checks.plural(n, one, many); }
}
