/*
 * Presents the records of one object as a cursor-style set that callers reach through a lazily
 * created MboSetRemote mock answered by Answers.SetAnswer. The first read queries the runtime with
 * a predicate built from the owner's relationship and the where clause, wraps each record in one
 * view per record, and sorts the views if an order is set; reset makes the next read query again.
 * add creates a record with defaults and keys taken from the owner. save validates every view
 * before purging deleted records and clearing the add and modified marks.
 */
package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.model.ObjectMeta;
import au.com.tellara.mxh.model.RelMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.mockito.Mockito;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The simulated result set — a lazily-loaded, filtered view over the records of one object,
 * exposed to callers as an {@code MboSetRemote} mock. A child set is filtered by its
 * relationship's joins, constants and where clause against the owner record.
 */
public final class FakeMboSet {

    final FakeRuntime rt;
    final String object;
    final FakeMbo owner;     // parent view for child/filtered sets
    final RelMeta rel;        // relationship driving the filter, if a child set
    /**
     * Extra where clause, parsed against the owner whenever the filter is built; a change takes
     * effect only on the next load.
     */
    private String where;
    private String orderBy;
    /**
     * Loaded views in order, including deleted ones until save; count and sum skip those, while
     * get, navigation and views() still return them.
     */
    private final List<FakeMbo> views = new ArrayList<>();
    /**
     * Keyed by record identity rather than equals, so each record gets one view in this set and
     * repeated loads reuse it.
     */
    private final Map<FakeRecord, FakeMbo> byRecord = new IdentityHashMap<>();
    /**
     * -1 means before the first row; current() returns null whenever the cursor is out of range.
     */
    private int cursor = -1;
    private boolean loaded;
    private MboSetRemote proxy;

    FakeMboSet(FakeRuntime rt, String object, FakeMbo owner, RelMeta rel, String where) {
        this.rt = rt;
        this.object = object.toUpperCase();
        this.owner = owner;
        this.rel = rel;
        this.where = where;
        rt.objectMeta(this.object); // metadata looked up at construction
    }

    public MboSetRemote proxy() {
        if (proxy == null) {
            proxy = Mockito.mock(MboSetRemote.class,
                    Mockito.withSettings().name(object + "Set" + (rel != null ? "(" + rel.name() + ")" : ""))
                            .defaultAnswer(new Answers.SetAnswer(this)));
        }
        return proxy;
    }

    public String object() {
        return object;
    }

    public FakeMbo owner() {
        return owner;
    }

    // ---------------------------------------------------------------- loading

    private Predicate<FakeRecord> filter() {
        Predicate<FakeRecord> p = r -> true;
        if (rel != null && owner != null) {
            for (Map.Entry<String, String> j : rel.join().entrySet()) {
                String childAttr = j.getKey();
                // The owner's value is read once when the filter is built, not per record, so
                // owner changes made after loading are not seen until reset.
                String parentVal = Where.str(owner.rec.get(j.getValue()));
                p = p.and(r -> java.util.Objects.equals(Where.str(r.get(childAttr)), parentVal));
            }
            for (Map.Entry<String, String> c : rel.constants().entrySet()) {
                String a = c.getKey();
                String v = c.getValue();
                p = p.and(r -> java.util.Objects.equals(Where.str(r.get(a)), v));
            }
        }
        if (rel != null && owner != null && rel.where() != null && !rel.where().isBlank()) {
            p = p.and(Where.parse(rel.where(), owner));
        }
        return p.and(Where.parse(where, owner));
    }

    private void ensureLoaded() {
        if (loaded) {
            return;
        }
        // The query runs once per reset. Before the view list is replaced, added but unsaved
        // records from the previous list are appended, so a reset does not lose them.
        var recs = rt.query(object, filter());
        // records added but not yet saved stay visible in their set
        for (FakeMbo v : views) {
            if (v.rec.toBeAdded && !recs.contains(v.rec)) {
                recs.add(v.rec);
            }
        }
        // Clearing the list loses no views: byRecord keeps them, so viewOf returns the same view
        // for a record seen before.
        views.clear();
        for (FakeRecord r : recs) {
            views.add(viewOf(r));
        }
        if (orderBy != null) {
            sort();
        }
        loaded = true;
    }

    /** identity-mapped view — one view per record within this set */
    FakeMbo viewOf(FakeRecord r) {
        return byRecord.computeIfAbsent(r, k -> new FakeMbo(rt, this, k));
    }

    private void sort() {
        Comparator<FakeMbo> cmp = null;
        // The order text is a comma list of attributes, each with an optional desc; "PRIORITY
        // desc, WONUM" sorts by PRIORITY descending, then WONUM ascending. Nulls sort first before
        // reversal, so a desc key puts them last.
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            String a = t[0].toUpperCase();
            boolean desc = t.length > 1 && t[1].equalsIgnoreCase("desc");
            Comparator<FakeMbo> c = Comparator.comparing(
                    m -> comparable(m.rec.get(a)), Comparator.nullsFirst(Comparator.naturalOrder()));
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            views.sort(cmp);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable comparable(Object v) {
        // Values that are not Comparable are compared by their string form.
        return v == null ? null : (v instanceof Comparable c ? c : v.toString());
    }

    // ---------------------------------------------------------------- reads

    public List<FakeMbo> views() {
        ensureLoaded();
        return Collections.unmodifiableList(views);
    }

    public int count() {
        ensureLoaded();
        // Deleted but unsaved records are excluded, so count can be smaller than views().size().
        return (int) views.stream().filter(v -> !v.rec.toBeDeleted).count();
    }

    public boolean isEmpty() {
        return count() == 0;
    }

    public FakeMbo moveFirst() {
        ensureLoaded();
        cursor = 0;
        return current();
    }

    public FakeMbo moveNext() {
        ensureLoaded();
        // Past the end the cursor keeps growing and current() returns null.
        cursor += 1;
        return current();
    }

    public FakeMbo moveLast() {
        ensureLoaded();
        // On an empty set this leaves the cursor at -1 and returns null.
        cursor = views.size() - 1;
        return current();
    }

    public FakeMbo current() {
        return cursor >= 0 && cursor < views.size() ? views.get(cursor) : null;
    }

    public FakeMbo get(int i) {
        ensureLoaded();
        return i >= 0 && i < views.size() ? views.get(i) : null;
    }

    public FakeMbo add(long flags) {
        // Loading first means the new view is appended after the queried rows.
        ensureLoaded();
        FakeRecord r = rt.newRecord(object);
        r.toBeAdded = true;
        Optional<ObjectMeta> om = rt.objectMeta(object);
        om.ifPresent(m -> rt.applyDefaults(r, m));
        if (owner != null) {
            if (rel != null) {
                // Join attributes are copied from the owner so the new child passes the
                // relationship filter. Defaults are applied first, so join values replace them.
                rel.join().forEach((childAttr, parentAttr) ->
                        r.values.put(childAttr.toUpperCase(), owner.rec.get(parentAttr)));
            }
            // inherit the owner's ORGID / SITEID where not already set and known to the object
            for (String k : List.of("ORGID", "SITEID")) {
                if (!r.values.containsKey(k) && owner.rec.get(k) != null
                        && om.map(m -> m.knows(k)).orElse(true)) {
                    r.values.put(k, owner.rec.get(k));
                }
            }
        }
        FakeMbo v = viewOf(r);
        views.add(v);
        // The cursor moves to the new row, so current() returns it.
        cursor = views.size() - 1;
        return v;
    }

    // ---------------------------------------------------------------- set ops

    public void setWhere(String w) {
        // Does not reload; on a set that is already loaded, the new clause applies only after
        // reset.
        this.where = w;
    }

    public String getWhere() {
        return where == null ? "" : where;
    }

    public void setOrderBy(String o) {
        this.orderBy = o;
        // Before loading, ensureLoaded applies the order instead; a null order keeps the current
        // order.
        if (loaded && o != null) {
            sort();
        }
    }

    public void reset() {
        // Keeps views and byRecord, so unsaved added records and existing views survive the
        // reload.
        loaded = false;
        cursor = -1;
    }

    /** Validates every record first (see {@link FakeMbo#validateForSave}); a failure throws
     *  before anything is purged or committed. */
    public void save() throws MXException {
        ensureLoaded();
        for (FakeMbo v : views) {
            v.validateForSave();
        }
        // Iterates over a copy because deleted views are removed from the list during the loop;
        // their records are purged from the runtime.
        for (FakeMbo v : new ArrayList<>(views)) {
            if (v.rec.toBeDeleted) {
                rt.purge(v.rec);
                views.remove(v);
                byRecord.remove(v.rec);
            } else {
                v.rec.toBeAdded = false;
                v.rec.modified.clear();
            }
        }
    }

    public void deleteAll(long flags) throws MXException {
        // Loads the set first; if a before-delete rule throws, the loop stops and the records
        // before it stay marked.
        for (FakeMbo v : views()) {
            v.delete(flags);
        }
    }

    public double sum(String attr) {
        // Deleted records are skipped, and null or empty values count as 0 through getDouble.
        return views().stream().filter(v -> !v.rec.toBeDeleted).mapToDouble(v -> v.getDouble(attr)).sum();
    }

    @Override
    public String toString() {
        // Shows ? until the set is loaded, so printing never triggers a query.
        return object + "Set[" + (loaded ? views.size() : "?") + "]";
    }
}
