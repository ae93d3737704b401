package au.com.tellara.mxh.ui;

import au.com.tellara.mxh.mbo.MaximoFake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMboRemote;

/**
 * A presented screen bound to a {@link MaximoFake} and a current record. Controls are addressed
 * by id (or dataattribute), and failures are typed {@link UiException}s naming an id.
 *
 * <p>Actions resolve in order: a handler registered via {@link #on}; then the screen bean's
 * event method; then the default (SAVE persists the record); otherwise a loud
 * {@link UiException}. Actions and value changes are recorded in the {@linkplain #log() action log},
 * in order, so a scenario reads as a user journal.
 */
public final class Screen
{
    /** Handler for a Maximo event name. */
    @FunctionalInterface public interface Handler { void handle(Event e) throws Exception; }

    /** The event a handler receives: which named event, from which control, inside which dialog. */
    public record Event(Screen screen, String name, Control source, Dialog dialog) {
        public MboRemote mbo() { return screen.mbo(); }
    }

    private final MaximoFake                mx;
    private final Presentation              p;
    private MboRemote                       mbo;
    /**
     * A null set grants every sigoption. An empty set (grantOnly with no arguments) denies every
     * control that names one.
     */
    private Set<String>                     granted; // null = everything granted
    private final Map<String, Handler>      handlers    = new HashMap<>();
    private final Map<String, Dialog>       openDialogs = new LinkedHashMap<>();
    private final List<String>              log         = new ArrayList<>();
    private final Optional<BeanDriver>      bean;

    private Screen(MaximoFake mx, Presentation p, MboRemote mbo) {
        this.mx = mx; this.p = p; this.mbo = mbo;
        this.bean = BeanDriver.create(p.beanClass(), this);
    }

    public static Screen open(MaximoFake mx, Presentation p, MboRemote mbo) { return new Screen(mx, p, mbo); }

    /** The bound fake, for direct assertions on its data. */
    public MaximoFake fake() { return mx; }

    public Presentation presentation() { return p; }

    /** The record the screen is on; record fields bind against it. */
    public MboRemote mbo() { return mbo; }

    /** Navigate the screen to another record. */
    public Screen select(MboRemote record) { this.mbo = record; return this; }

    /** The action journal: every user action and every value set, in order. */
    public List<String> log() { return Collections.unmodifiableList(log); }

    /** Whether the screen's bean class resolved to a driven bean. */
    public boolean beanActive() { return bean.isPresent(); }

    /** Recorded bean client session calls, in order. */
    public List<String> clientSessionCalls() { return bean.map(BeanDriver::sessionCalls).orElse(java.util.List.of()); }

    /** Restrict which SIGOPTIONs are granted (those not listed raise a loud "no access"); unset = all. */
    public Screen grantOnly(String... sigoptions) {
        // This replaces any earlier grant rather than adding to it. Names are upper-cased so the
        // lookup in granted() is case-insensitive.
        granted = new HashSet<>();
        for (String s : sigoptions) granted.add(s.toUpperCase());
        return this;
    }

    boolean granted(String sigoption) {
        // A control with no sigoption is always allowed, whatever has been granted.
        return sigoption == null || granted == null || granted.contains(sigoption.toUpperCase());
    }

    /** Register the handler for a Maximo event name (e.g. a toolbar {@code mxevent="SAVE"}). */
    public Screen on(String event, Handler h) { handlers.put(event.toLowerCase(), h); return this; }

    /** A record field by id OR dataattribute (top-level record tabs only — dialog and table
     *  controls are reachable via {@link #dialog}/{@link #table}, list tabs are skipped). Throws if absent. */
    public Field field(String idOrAttr) {
        // An id match counts only if the control is bound. An unbound id falls through to the
        // dataattribute search below.
        Control c = p.control(idOrAttr).filter(x -> x.dataattribute() != null).orElse(null);
        if (c == null) {
            // The first bound control in p.all() order wins. Table, dialog and tablebody controls,
            // controls outside a tab, and list tabs are excluded.
            for (Control x : p.all())
                if (idOrAttr.equalsIgnoreCase(x.dataattribute()) && x.ancestor("table", "dialog", "tablebody") == null
                    && x.ancestor("tab") != null && !"list".equals(tabType(x))) { c = x; break; }
        }
        if (c == null) throw new UiException(idOrAttr, "no bound control '" + idOrAttr + "' on the record tabs of " + p.id());
        // An id match can land inside a dialog, because only the fallback search excludes dialogs.
        if (c.ancestor("dialog") != null)
            throw new UiException(idOrAttr, idOrAttr + " is inside dialog "
                + c.ancestor("dialog").id() + " — use dialog(id).field(..)");
        return new Field(this, c, new Binding.OnMbo(mx, contextFor(c), c.dataattribute()));
    }

    private static String tabType(Control c) {
        Control t = c.ancestor("tab"); return t == null ? null : t.attr("type");
    }

    /** The mbo a control binds against: the first child record for relationship tabs, else the
     *  screen record. (Applied consistently by field() and save(), so behaviour is self-consistent.) */
    private MboRemote contextFor(Control c) {
        Control tab = c.ancestor("tab");
        if (tab != null && tab.attr("relationship") != null)
            try { MboRemote m = mbo.getMboSet(tab.attr("relationship")).moveFirst();
                  if (m != null) return m; }
            catch (Exception e) { throw new UiException(tab.id(),
                    "tab relationship " + tab.attr("relationship") + ": " + e.getMessage()); }
        return mbo;
    }

    /** A standard table on this screen, its data resolved from relationship/datasrc/mboname. */
    public Table table(String id) throws Exception {
        Control c = p.control(id).filter(x -> x.type().equals("table"))
                .orElseThrow(() -> new UiException(id, "no table '" + id + "' in " + p.id()));
        return new Table(this, c, setFor(c));
    }

    private MboSetRemote setFor(Control table) throws Exception {
        // A table's relationship is resolved from its tab's context, so on a relationship tab it
        // reads that tab's first child record.
        if (table.attr("relationship") != null) return contextFor(table).getMboSet(table.attr("relationship"));
        String ds = table.attr("datasrc");
        if (ds != null) {
            Control d = p.control(ds).orElseThrow(() -> new UiException(ds, "datasrc " + ds + " not found"));
            // A datasrc relationship is resolved from the screen record, not from the tab context.
            if (d.attr("relationship") != null) return mbo.getMboSet(d.attr("relationship"));
            if (d.attr("mboname") != null) return mx.set(d.attr("mboname"), d.attr("whereclause"));
        }
        // Both list-tab tables and the root's resultstableid table read the screen's main object
        // set.
        if ("list".equals(tabType(table)) || (p.root().attr("resultstableid") != null
                && p.root().attr("resultstableid").equals(table.id())))
            return mx.set(p.mboName());   // the primary data source
        if (table.attr("mboname") != null) return mx.set(table.attr("mboname"));
        // No loose fallback to the screen record.
        throw new UiException(table.id(), "cannot resolve the data for table " + table.id()
                + " (no relationship/datasrc/mboname)");
    }

    /** An opened dialog, bound to an Mbo context (relationship → its first row, or a new one;
     *  a known mboname → a new object). */
    public Dialog dialog(String id) throws Exception {
        // Reopening returns the same Dialog, so entered values survive until dialogok or
        // dialogcancel closes it.
        Dialog open = openDialogs.get(id);
        if (open != null) return open;
        Control c = p.control(id).filter(x -> x.type().equals("dialog"))
                .orElseThrow(() -> new UiException(id, "no dialog '" + id + "' in " + p.id()));
        if (!granted(c.attr("sigoption")))
            throw new UiException(id, "dialog " + id + " needs sigoption " + c.attr("sigoption"));
        MboRemote ctx = null;
        if (c.attr("relationship") != null) {
            MboSetRemote set = mbo.getMboSet(c.attr("relationship"));
            // With an empty relationship, a new row is added to that set and the dialog edits it.
            ctx = set.moveFirst() != null ? set.moveFirst() : set.add();
        } else if (c.attr("mboname") != null
            && mx.runtime().metadata().object(c.attr("mboname")).isPresent()) {
            // An unknown mboname leaves ctx null rather than failing.
            ctx = mx.set(c.attr("mboname")).add();
        }   // else: a dialog backed only by its own fields — no underlying mbo
        Dialog d = new Dialog(this, c, ctx);
        openDialogs.put(id, d);
        log.add("open dialog " + id);
        return d;
    }

    /** A user click on a control: checks its sigoption, then opens the targeted dialog if it has
     *  no mxevent, else dispatches the mxevent. */
    public Screen click(String controlId) throws Exception {
        Control c = p.control(controlId).orElseThrow(() -> new UiException(controlId, "no control '" + controlId + "'"));
        if (!granted(c.attr("sigoption")))
            throw new UiException(controlId, "no access: sigoption " + c.attr("sigoption") + " not granted for " + controlId);
        String ev = c.attr("mxevent");
        // A targetid without an mxevent only opens the dialog. No event is dispatched or logged.
        if (ev == null && c.attr("targetid") != null) { dialog(c.attr("targetid")); return this; }
        if (ev == null) throw new UiException(controlId, controlId + " has no mxevent");
        Control dlg = c.ancestor("dialog");
        // A control inside a dialog dispatches with that dialog, opening it first if it is not yet
        // open.
        dispatch(ev, c, dlg != null ? dialog(dlg.id()) : null);
        return this;
    }

    /** Fire a named Maximo event directly (handler, then bean method, then default). */
    public Screen event(String name) throws Exception {
        // The root control stands as the source, so errors name the screen.
        dispatch(name, p.root(), null);
        return this;
    }

    /** A user-driven save: enforce the required input modes of visible record fields (empty
     *  required field → loud error), then raise the SAVE event, which defaults to persisting the
     *  screen record. */
    public Screen save() throws Exception {
        // Only record-tab fields are checked: dialog and table controls, controls outside a tab
        // and list tabs are skipped.
        for (Control c : p.all()) {
            // These are the same record-tab rules field() applies, so save checks what field() can
            // reach.
            if (c.dataattribute() == null || c.ancestor("dialog", "table") != null
                || c.ancestor("tab") == null || "list".equals(tabType(c))) continue;
            // Binding through contextFor checks relationship-tab fields against their child
            // record.
            Field f = new Field(this, c, new Binding.OnMbo(mx, contextFor(c), c.dataattribute()));
            // Hidden fields are never enforced. The first empty required field throws, and SAVE is
            // not dispatched.
            if (f.visible() && Set.of("required", "passwordrequired").contains(f.effectiveInputmode())
                && f.value().isEmpty())
                throw new UiException(c.id(), "required field '" + f.label() + "' (" + c.dataattribute() + ") is empty");
        }
        dispatch("SAVE", p.root(), null);
        return this;
    }

    void defaultSave() throws Exception {   // the conventional SAVE: persist the screen record
        mbo.getThisMboSet().save();
        log.add("saved " + mbo.getName());
    }

    void fireDataChange(Field f) {
        log.add("set " + f.control().dataattribute() + "=" + f.value());
    }

    void dispatch(String event, Control source, Dialog dialog) throws Exception {
        // Handler keys are lower-case. The original name is still passed to the bean, the log and
        // the Event.
        String ev = event.toLowerCase();
        log.add("event " + event + (dialog != null ? " in " + dialog.id() : ""));
        // A "name:dialogid" handler takes precedence over the plain event handler inside that
        // dialog.
        Handler h = dialog != null
            ? handlers.getOrDefault(ev + ":" + dialog.id().toLowerCase(), handlers.get(ev))
            : handlers.get(ev);
        // A handler replaces both the bean and the default. Only ok and cancel then close the
        // dialog.
        if (h != null) { h.handle(new Event(this, event, source, dialog)); closeIfDone(ev, dialog); return; }
        // Bean event methods are tried only for screen-level events, never for events inside a
        // dialog.
        if (bean.isPresent() && dialog == null) {
            Optional<Boolean> r = bean.get().fire(event);
            // An empty result means the bean has no such method. Either that or true falls through
            // to the defaults.
            if (r.isPresent() && !r.get()) return;   // the bean halted the event: no default runs
        }
        // Defaults for generic actions.
        switch (ev) {
            case "save" -> defaultSave();
            case "dialogcancel" -> closeIfDone(ev, dialog);
            case "dialogok" -> {
                if (dialog == null) throw new UiException(source.id(), "dialogok outside a dialog");
                // Convention: OK on a STATUS dialog raises the status change (with the
                // dialog's MEMO) — an explicit handler always takes precedence, so other dialogs
                // still demand theirs.
                if (dialog.fields().stream().anyMatch(c -> "STATUS".equals(c.dataattribute()))
                    && mbo instanceof StatefulMboRemote st) {
                    // Without a MEMO field the memo passed is null.
                    String memo = dialog.fields().stream().anyMatch(c -> "MEMO".equals(c.dataattribute()))
                        ? dialog.value("MEMO") : null;
                    st.changeStatus(dialog.value("STATUS"), null, memo);
                    closeIfDone(ev, dialog); return;
                }
                throw new UiException(dialog.id(), "no handler for dialogok on dialog " + dialog.id()
                    + " — register screen.on(\"dialogok:" + dialog.id() + "\", e -> ...)");
            }
            default -> {
                // A bare event whose name is a dialog id on this screen opens that dialog.
                if (dialog == null && p.control(event).filter(x -> x.type().equals("dialog")).isPresent()) {
                    dialog(event);
                    return;
                }
                throw new UiException(source.id(), "no handler for event " + event + ": register screen.on(\""
                    + event + "\", ...) or implement public int " + event.toUpperCase() + "() on "
                    + (p.beanClass() == null ? "a bean" : p.beanClass()));
            }
        }
    }

    private void closeIfDone(String ev, Dialog d) {
        // Other events leave the dialog open and registered.
        if (d != null && (ev.equals("dialogok") || ev.equals("dialogcancel"))) {
            openDialogs.remove(d.id());
            log.add("close dialog " + d.id());
        }
    }
}
