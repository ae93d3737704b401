package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.ui.Control;
import au.com.tellara.mxh.ui.Presentation;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * How an app's {@code .xml} sets against the platform — the presentation's own surface.
 *
 * <p>Checks each control against:
 * <ol>
 *   <li><b>the {@code control} registry</b> of the pinned version — the control exists and
 *       responds to the properties it carries (or, without a registry entry, the control's
 *       own metadata object);</li>
 *   <li><b>the MBO the control's {@code dataattribute} binds</b>, resolved through data sources,
 *       container context and relationship hops;</li>
 *   <li><b>the {@code INPUTMODE} domain</b> — the {@code inputmode} value must be one of it.</li>
 * </ol>
 */
public final class PresentationSurface {

    /** One check verdict — {@code kind} names the check, {@code control} the control type and
     *  {@code object}/{@code attribute} the binding it concerns; {@code via} lists the followed hops. */
    public record Problem(String kind, String message, String control,
            String object, String attribute, List<String> via) {
        /**
         * A null via becomes empty, and the copy keeps later additions to the caller's list out of
         * the problem.
         */
        public Problem { via = via == null ? List.of() : List.copyOf(via); }
        public Problem(String kind, String message, String control, String object, String attribute) {
            this(kind, message, control, object, attribute, List.of());
        }
        /**
         * Every {v} is replaced at report time, so one problem can be formatted for any version.
         */
        public String format(String version) { return message.replace("{v}", version); }
    }

    /** The target the surface checks against. */
    public interface Target {
        java.util.Optional<au.com.tellara.mxh.model.ObjectMeta> object(String mboName);
        /** One relationship of {@code object} — the checker can follow a {@code dataattribute}
         *  path only if it can verify each hop; an unknown one is reported, never guessed. */
        java.util.Optional<au.com.tellara.mxh.model.RelMeta> rel(String object, String relationship);
        java.util.List<String> domainValues(String domainId);
        /** Whether this target can verify relationship names and declared relationship context. */
        boolean hasRelationships();
        /** The platform version the facts answer for — selects the presentation context rules. */
        default String version() { return ""; }
        /** Evidence for a rule that produced the object a binding is checked on. */
        default void contextRuleApplied(String ruleId, String binding, String object) {}
        /** Objects carrying an attribute named exactly {@code attr}, driving the field-set owner
         *  rule. Empty means no owner can be inferred. */
        default Set<String> objectsWith(String attr) { return Set.of(); }
    }

    /** A {@code dataattribute} path that could not be resolved, with the hop where it stopped
     *  and why. */
    public record Unresolved(String site, String binding, String hop, String reason) {}

    /** A binding whose object was reached by following relationship hops. */
    public record Followed(String site, String binding, List<String> via) {
        public Followed { via = via == null ? List.of() : List.copyOf(via); }
    }

    public record Result(List<Problem> problems, int bound,
            List<Unresolved> unresolved, List<Followed> followed,
            List<String> sigOptions, List<String> beanClasses) {
        /**
         * Only these two lists are copied here; check passes copies of the others itself.
         */
        public Result {
            unresolved = unresolved == null ? List.of() : List.copyOf(unresolved);
            followed = followed == null ? List.of() : List.copyOf(followed);
        }
        /** How many bindings could not be resolved. */
        public int unresolvedPaths() { return unresolved.size(); }
    }

    private PresentationSurface() {}

    /** Control name → the MBO whose properties that control is given. */
    public static final Map<String, String> CTRL_OBJECTS = Map.of(
            "textbox", "CTRL_TEXTBOX", "tablecol", "CTRL_TABLECOLUMN",
            "table", "CTRL_TABLE", "pushbutton", "CTRL_PUSHBUTTON",
            "dialog", "CTRL_DIALOG", "checkbox", "CTRL_CHECKBOX", "tab", "CTRL_TAB");

    /**
     * Check one parsed presentation against the registry. Each control's {@code dataattribute}
     * resolves against the object its context names (see {@link #contextObject}), then follows
     * any relationship hops in the binding. A missing attribute is reported as:
     * <ul>
     *   <li>{@code presentation-designer-attr} when complete metadata proves it absent and the
     *       object came from a designer context rule;</li>
     *   <li>{@code presentation-attr} when complete metadata proves it absent;</li>
     *   <li>{@code presentation-attr-unlisted} when the object's metadata is incomplete.</li>
     * </ul>
     * Bare attributes missing on the root object without explicit context are deferred to the
     * field-set owner pass.
     */
    public static Result check(Presentation p, String file, JsonNode registry,
            Map<String, String> ctrlMap, Target target) {
        List<Problem> problems = new java.util.ArrayList<>();
        List<Unresolved> unresolved = new java.util.ArrayList<>();
        List<Followed> followed = new java.util.ArrayList<>();
        // TreeSets keep sig options and bean classes sorted and free of duplicates.
        Set<String> sig = new TreeSet<>(); Set<String> beans = new TreeSet<>();
        int bound = 0;
        Control ctl;
        // root-context misses wait for the field-set owner pass over their container
        List<Deferred> deferred = new java.util.ArrayList<>();
        // The check at the inputmode test lowercases the value before lookup. An empty domain
        // turns the inputmode check off.
        List<String> inputModes = target.domainValues("INPUTMODE");
        if (p.beanClass() != null) beans.add(p.beanClass());
        for (var it = p.all().iterator(); it.hasNext();) {
            ctl = it.next();
            String where = file + " " + ctl;
            // Sig options are uppercased; bean classes are kept as written.
            if (ctl.attr("sigoption") != null) sig.add(ctl.attr("sigoption").toUpperCase());
            if (ctl.attr("beanclass") != null) beans.add(ctl.attr("beanclass"));
            // An unknown type yields a missing node, which is not an object.
            JsonNode desc = registry.path(ctl.type());
            if (desc.isObject()) {
                JsonNode props = desc.path("properties");
                for (String prop : ctl.attrs().keySet()) {
                    // Attributes prefixed mxh: are exempt from the registry property check.
                    if (!props.has(prop) && !prop.startsWith("mxh:"))
                        problems.add(new Problem("presentation-property", where
                                + ": <" + ctl.type() + "> has no property '" + prop + "' in the {v} control registry",
                                ctl.type(), null, prop));
                }
            } else if (!registry.isEmpty() && !ctl.type().equals("presentation")) {
                // a tag the registry does not know: wrong version for the files, or a control the pin lacks
                problems.add(new Problem("presentation-control", where + ": <" + ctl.type()
                        + "> is not a control in the {v} registry ("
                        + registry.size() + " controls)", ctl.type(), null, null));
            } else {
                // the control's own metadata object (mapping by control type)
                String ctrlObj = ctrlMap.get(ctl.type());
                // With no mapping for the type or no metadata for the object, no property check is
                // made.
                java.util.Optional<au.com.tellara.mxh.model.ObjectMeta> schema =
                        ctrlObj == null ? java.util.Optional.empty() : target.object(ctrlObj);
                if (schema.isPresent())
                    for (String prop : ctl.attrs().keySet())
                        if (!schema.get().knows(prop))
                            problems.add(new Problem("presentation-property", where
                                    + ": property '" + prop + "' is not in " + ctrlObj + " for {v}",
                                    ctl.type(), ctrlObj, prop));
            }
            String im = ctl.attr("inputmode");
            if (im != null && !inputModes.isEmpty() && !inputModes.contains(im.toLowerCase()))
                problems.add(new Problem("presentation-inputmode", where + ": inputmode '" + im
                        + "' not in INPUTMODE " + inputModes, ctl.type(), null, null));
            // binding: MBO·ATTR; containers are followed only when concretely declared
            if (ctl.dataattribute() != null && !ctl.type().equals("presentation")) {
                // Counts every bound control, including those whose binding is later unresolved.
                bound++;
                String binding = ctl.dataattribute();
                List<String> via = new java.util.ArrayList<>();
                List<String> contextRules = new java.util.ArrayList<>();
                List<String> failure = new java.util.ArrayList<>();
                String obj = contextObject(p, ctl, file, target, problems, via, contextRules, failure);
                // The stopping hop is the last hop recorded during context resolution, if any.
                if (obj == null) { unresolved.add(new Unresolved(where, binding,
                        via.isEmpty() ? null : via.get(via.size() - 1), !failure.isEmpty() ? failure.get(0)
                        : target.hasRelationships() ? "unknown-relationship" : "no-relationship-graph")); continue; }
                // follow the relationship hops of a path binding (REL.REL.ATTR)
                String[] seg = binding.split("\\.");
                String failedHop = null, failedReason = null;
                // the first hop that cannot be resolved stops the walk
                for (int i = 0; i < seg.length - 1 && obj != null; i++) {
                    String hop = obj + "." + seg[i].toUpperCase();
                    if (!target.hasRelationships()) { failedHop = hop; failedReason = "no-relationship-graph"; obj = null; break; }
                    // The hop is recorded before lookup, so a failing hop appears at the end of
                    // the problem's via.
                    via.add(hop);
                    java.util.Optional<au.com.tellara.mxh.model.RelMeta> r = target.rel(obj, seg[i]);
                    if (r.isEmpty()) { problems.add(new Problem("presentation-relationship", where + ": relationship "
                            + obj + "." + seg[i] + " unknown to the harness (import-dd brings yours)", ctl.type(),
                            obj, seg[i], List.copyOf(via)));
                        failedHop = hop; failedReason = "unknown-relationship"; obj = null; break; }
                    // The child object becomes the source for the next hop.
                    obj = r.get().child();
                }
                if (obj == null) { unresolved.add(new Unresolved(where, binding, failedHop, failedReason)); continue; }
                String attr = seg[seg.length - 1];
                java.util.Optional<au.com.tellara.mxh.model.ObjectMeta> om = target.object(obj);
                if (om.isEmpty()) {
                    problems.add(new Problem("presentation-object-unknown", where + ": object " + obj
                            + " has no {v} metadata — cannot verify " + attr, ctl.type(), obj, attr, List.copyOf(via)));
                    // a followed path ending at an object without metadata is unresolved there
                    if (!via.isEmpty()) unresolved.add(new Unresolved(where, binding, obj, "unknown-object"));
                    continue;
                }
                if (!via.isEmpty()) followed.add(new Followed(where, binding, via));
                // a bare attribute missing on the root object, with no explicit context, is
                // deferred to the field-set owner pass
                if (!om.get().knows(attr) && seg.length == 1 && contextRules.isEmpty()
                        && via.isEmpty() && obj.equalsIgnoreCase(String.valueOf(p.mboName()))
                        && !explicitContext(ctl)) { deferred.add(new Deferred(ctl, where, attr)); continue; }
                // Complete metadata without a context rule gives presentation-attr; complete
                // metadata with a rule gives presentation-designer-attr; incomplete metadata gives
                // presentation-attr-unlisted.
                if (!om.get().knows(attr)) problems.add(new Problem(
                        om.get().complete() ? contextRules.isEmpty()
                                ? "presentation-attr" : "presentation-designer-attr"
                                : "presentation-attr-unlisted",
                        where + ": " + obj + "." + attr + (om.get().complete()
                                ? " does not exist in {v}" : " is not listed in {v} metadata")
                                + (contextRules.isEmpty() ? ""
                                        : "; static context rule " + String.join(", ", contextRules)),
                        ctl.type(), obj, attr, List.copyOf(via)));
            }
        }
        // Runs after every control is seen, so deferred misses come last among the problems.
        resolveByFieldSet(p, deferred, target, problems);
        return new Result(List.copyOf(problems), bound, List.copyOf(unresolved),
                List.copyOf(followed), List.copyOf(sig), List.copyOf(beans));
    }

    /** A root-context attribute deferred to the field-set owner pass
     *  (presentation.field-set-owner@1). */
    private record Deferred(Control ctl, String where, String attr) {}

    /** Whether the control or an enclosing container explicitly declares the active object's
     *  source: runtime datasource, parent datasource, authored MBO, relationship or designer MBO. */
    private static boolean explicitContext(Control ctl) {
        // Stops below the root presentation tag, so the app's own mboname never counts as explicit
        // context.
        for (Control c = ctl; c != null && !c.type().equals("presentation"); c = c.parent())
            for (String k : new String[] {"datasrc", "parentdatasrc", "mboname",
                    "relationship", "designermboname"}) if (c.attr(k) != null) return true;
        return false;
    }

    /** Owner-inference pass: deferred root-context consumers are resolved against the single
     *  object (other than the root MBO) that carries every bare attribute their table or dialog
     *  binds. Without such an owner the miss is reported against the root object. */
    private static void resolveByFieldSet(Presentation p, List<Deferred> deferred,
            Target target, List<Problem> problems) {
        // Keeps first-seen container order. Controls outside any table or dialog share the null
        // key and always fall back to the root object.
        Map<Control, List<Deferred>> byContainer = new java.util.LinkedHashMap<>();
        for (Deferred d : deferred) {
            Control box = d.ctl().ancestor("table", "dialog");
            byContainer.computeIfAbsent(box, k -> new java.util.ArrayList<>()).add(d);
        }
        for (var e : byContainer.entrySet()) {
            String owner = e.getKey() == null ? null : ownerOf(e.getKey(), p, target);
            for (Deferred d : e.getValue()) {
                if (owner == null) {
                    problems.add(rootMiss(d, p.mboName().toUpperCase(), target)); continue;
                }
                // Evidence is recorded whenever an owner is inferred, even when the attribute then
                // resolves.
                target.contextRuleApplied(FIELD_SET_RULE, d.where(), owner);
                Optional<au.com.tellara.mxh.model.ObjectMeta> om = target.object(owner);
                if (om.isPresent() && om.get().knows(d.attr())) continue;
                problems.add(new Problem("presentation-attr", d.where() + ": " + owner + "." + d.attr()
                        + " does not exist in {v}; owner inferred from the fields <" + e.getKey().type()
                        + " id=" + e.getKey().id() + "> binds (" + FIELD_SET_RULE + ")",
                        d.ctl().type(), owner, d.attr()));
            }
        }
    }

    /** Field-set owner inference: the single object carrying every un-pathed attribute bound in
     *  one container, after the root MBO is set aside. */
    public static final String FIELD_SET_RULE = "presentation.field-set-owner@1";

    private static String ownerOf(Control box, Presentation p, Target target) {
        Set<String> fields = new TreeSet<>();
        box.walk(c -> {
            String a = c.dataattribute();
            // A direct child is judged by the container's context, a deeper one by its own
            // ancestry. Dotted bindings are never part of the field set.
            if (a != null && !a.contains(".") && !explicitContext(c.parent() == box ? box : c)) fields.add(a);
        });
        // Fewer than two bare fields are too little to infer an owner.
        if (fields.size() < 2) return null;
        Set<String> candidates = null;
        for (String f : fields) {
            Set<String> with = new TreeSet<>();
            for (String o : target.objectsWith(f)) with.add(o.toUpperCase());
            // The first field seeds the candidates and each later field intersects them. An empty
            // set ends the search early.
            if (candidates == null) candidates = with; else candidates.retainAll(with);
            if (candidates.isEmpty()) return null;
        }
        // The root is removed after the intersection: {WORKORDER, ASSET} with root WORKORDER
        // leaves ASSET.
        candidates.remove(String.valueOf(p.mboName()).toUpperCase());
        return candidates.size() == 1 ? candidates.iterator().next() : null;
    }

    private static Problem rootMiss(Deferred d, String obj, Target target) {
        // A root object without metadata counts as incomplete, so the miss is reported as
        // unlisted.
        boolean complete = target.object(obj).map(au.com.tellara.mxh.model.ObjectMeta::complete).orElse(false);
        return new Problem(complete ? "presentation-attr" : "presentation-attr-unlisted",
                d.where() + ": " + obj + "." + d.attr() + (complete ? " does not exist in {v}" : " is not listed in {v} metadata"),
                d.ctl().type(), obj, d.attr());
    }

    /** Resolve the MBO a control's {@code dataattribute} is on: the root is the object of the
     *  nearest {@code datasrc}, a designer context rule's object, or the app's {@code mboname};
     *  every {@code table}/{@code tab}/{@code dialog}/{@code section} below it that declares
     *  {@code relationship} or {@code mboname} then retargets it, outermost first. Returns
     *  {@code null} when the context cannot be resolved, adding to {@code failure} a reason the
     *  relationship graph does not give. */
    private static String contextObject(Presentation p, Control ctl, String file,
            Target target, List<Problem> problems, List<String> via, List<String> contextRules, List<String> failure) {
        String source = null; Control sourceControl = null; String designerObject = null;
        // Walks up from the control itself. The nearest datasrc, or a designer rule whose object
        // has complete metadata, ends the walk.
        for (Control c = ctl; c != null; c = c.parent()) {
            if (c.attr("datasrc") != null) { source = c.attr("datasrc"); sourceControl = c; break; }
            PresentationContextRules.Match rule = PresentationContextRules.match(c, target.version());
            if (rule == null || target.object(rule.object()).filter(au.com.tellara.mxh.model.ObjectMeta::complete).isEmpty()) continue;
            designerObject = rule.object(); sourceControl = c; contextRules.add(rule.ruleId());
            target.contextRuleApplied(rule.ruleId(), file + " " + ctl, rule.object());
            break;
        }
        // A null app mboname leaves obj null unless a datasource or container sets it.
        String obj = designerObject == null ? p.mboName() : designerObject;
        // MAINRECORD, in any case, means the app's root object.
        if (source != null && !source.equalsIgnoreCase("MAINRECORD")) {
            Control definition = null;
            for (Control c : p.all())
                if (c.type().equals("datasrc") && source.equalsIgnoreCase(c.attr("id"))) { definition = c; break; }
            // A datasrc id with no matching definition leaves the binding unresolved.
            if (definition == null) { failure.add("unknown-datasource"); return null; }
            if (definition.attr("mboname") == null) {
                String rel = definition.attr("relationship");
                // A relationship datasource is resolved only from the app's mboname.
                if (rel == null || p.mboName() == null || !target.hasRelationships()) return null;
                via.add(p.mboName().toUpperCase() + "." + rel.toUpperCase());
                var resolved = target.rel(p.mboName(), rel);
                if (resolved.isEmpty()) return null;
                obj = resolved.get().child();
            } else obj = definition.attr("mboname").toUpperCase();
        }
        var chain = new java.util.ArrayDeque<Control>();
        // Walks from the parent up to, but not including, the source control. Pushing onto the
        // deque makes later iteration outermost first.
        for (Control c = ctl == sourceControl ? null : ctl.parent(); c != null && c != sourceControl;
                c = c.parent())
            if (java.util.Set.of("table","tab","dialog","section").contains(c.type())
                    && (c.attr("relationship") != null || c.attr("mboname") != null)) chain.push(c);
        for (Control c : chain) {
            // Section evidence is recorded before the section is resolved, so it is kept even when
            // resolution fails.
            if (c.type().equals("section"))
                target.contextRuleApplied("presentation.section-context@1", file + " " + ctl,
                        "section " + c.attr("id") + "; parent=" + obj + "; relationship=" + c.attr("relationship")
                                + "; mboname=" + c.attr("mboname"));
            if (c.attr("relationship") != null) {
                // A container naming only a relationship resolves only when the parent object is
                // known and the relationship can be proven.
                if (!target.hasRelationships()) return null;
                String rel = c.attr("relationship").toUpperCase();
                // A hop is recorded only when the parent object is known.
                if (obj != null) via.add(obj + "." + rel);
                java.util.Optional<au.com.tellara.mxh.model.RelMeta> r =
                        obj == null ? Optional.empty() : target.rel(obj, c.attr("relationship"));
                if (r.isEmpty()) {
                    problems.add(new Problem("presentation-relationship-context", file + " " + c
                            + ": relationship " + obj + "." + c.attr("relationship").toUpperCase()
                            + " unknown to the harness (import-dd brings yours)", c.type(),
                            obj, c.attr("relationship").toUpperCase(), List.copyOf(via)));
                    // Reported once here; the caller then records the binding as unresolved at the
                    // last recorded hop.
                    return null;
                }
                obj = r.get().child();
            } else obj = c.attr("mboname").toUpperCase();
        }
        return obj;
    }
}
