/*
 * Wraps one stored FakeRecord as a record view that callers reach through a lazily created
 * StatefulMboRemote mock whose default answer is an Answers.MboAnswer bound to this view. Reads
 * convert the raw stored value on demand. set and changeStatus coerce and check a value, run the
 * runtime's before-rules, store it through put, then run the after-rules; put marks the attribute
 * modified and emits an event. Relationship sets are built once per name and cached. delete and
 * undelete only toggle the record's deleted mark, and FakeMboSet.save calls validateForSave on
 * every view before anything is purged or committed.
 */
package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.DomainMeta;
import au.com.tellara.mxh.model.ObjectMeta;
import au.com.tellara.mxh.model.RelMeta;
import au.com.tellara.mxh.rules.BehaviourRule;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mockito.Mockito;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * The simulated record — one view over a {@link FakeRecord}, exposed to callers as a
 * {@code StatefulMboRemote} mock. Writes, status changes, deletes and saves run the
 * runtime's behaviour rules around the stored change.
 */
public final class FakeMbo {

    /**
     * Shared runtime that supplies the metadata, options, rules, clock and event sink used by
     * every write path below.
     */
    final FakeRuntime rt;
    final FakeMboSet set;
    /**
     * The row this view reads and writes; put, field flags and the delete mark all act on it
     * directly.
     */
    final FakeRecord rec;
    /** Relationship sets cached by name, so each call returns the same set. */
    private final Map<String, FakeMboSet> related = new HashMap<>();
    /**
     * Created on the first call to proxy() and reused afterwards, so each view hands out a single
     * mock object.
     */
    private StatefulMboRemote proxy;

    FakeMbo(FakeRuntime rt, FakeMboSet set, FakeRecord rec) {
        this.rt = rt;
        this.set = set;
        this.rec = rec;
    }

    public StatefulMboRemote proxy() {
        if (proxy == null) {
            // The mock is named object#uid, for example ASSET#7, and every call on it goes to the
            // answer bound to this view.
            proxy = Mockito.mock(StatefulMboRemote.class,
                    Mockito.withSettings().name(rec.object + "#" + rec.uid)
                            .defaultAnswer(new Answers.MboAnswer(this)));
        }
        return proxy;
    }

    public FakeRecord record() {
        return rec;
    }

    public String object() {
        return rec.object;
    }

    public FakeMboSet set() {
        return set;
    }

    /** The runtime this view belongs to. */
    public FakeRuntime runtime() {
        return rt;
    }

    AttrMeta attrMeta(String attr) {
        // Returns null both when the object has no metadata and when that metadata lacks the
        // attribute.
        return rt.objectMeta(rec.object).map(m -> m.attr(attr)).orElse(null);
    }

    // ---------------------------------------------------------------- reads

    /** Raw stored value, no coercion. */
    public Object raw(String attr) {
        return rec.get(attr);
    }

    /** Stored value rendered as a string according to the attribute's metadata. */
    public String getString(String attr) {
        return Coerce.asString(attrMeta(attr), rec.get(attr));
    }

    public boolean isNull(String attr) {
        return Where.isNull(rec.get(attr));
    }

    public boolean getBoolean(String attr) {
        // A null stored value reads as false without reaching the coercion helper.
        Object v = rec.get(attr);
        return v != null && Coerce.toBool(v);
    }

    public java.util.Date getDate(String attr) {
        Object v = rec.get(attr);
        // Null stays null rather than being converted.
        return v == null ? null : Coerce.toDate(v);
    }

    public long getLong(String attr) {
        Object v = rec.get(attr);
        // Null and empty string read as 0. Numbers go through longValue, so 12.9 becomes 12;
        // booleans map to 1 or 0; any other value is parsed as a double and cast, so "12.9" also
        // yields 12.
        if (v == null || (v instanceof String s && s.isEmpty())) {
            return 0;
        }
        return v instanceof Number n ? n.longValue()
                : v instanceof Boolean b ? (b ? 1 : 0)
                : (long) Double.parseDouble(v.toString());
    }

    public double getDouble(String attr) {
        Object v = rec.get(attr);
        // Null and empty string read as 0; anything that is not a Number is parsed from its string
        // form.
        if (v == null || (v instanceof String s && s.isEmpty())) {
            return 0;
        }
        return v instanceof Number n ? n.doubleValue() : Double.parseDouble(v.toString());
    }

    // ---------------------------------------------------------------- writes

    public void set(String attrIn, Object value, long flags) throws MXException {
        // The order of steps matters: the value is coerced and length-checked before the read-only
        // and domain checks, and rules run only after all of these pass, so a rejected value never
        // reaches put or any rule. The upper-cased name is used for metadata, flags and storage
        // alike.
        String attr = attrIn.toUpperCase();
        Optional<ObjectMeta> om = rt.objectMeta(rec.object);
        AttrMeta am = om.map(m -> m.attr(attr)).orElse(null);
        // When the object has no metadata at all, any attribute is accepted silently; only
        // attributes missing from loaded metadata are checked.
        if (om.isPresent() && am == null) {
            // unknown attribute: an error when the metadata is complete, otherwise recorded as loose
            if (om.get().complete()) {
                throw new MXApplicationException("mxh", "unknownAttribute",
                        new Object[]{rec.object, attr, rt.version.toString()});
            }
            rt.loose(rec.object, attr, "attribute not in the loaded metadata");
        }
        Object stored;
        try {
            // Any RuntimeException from coercion is rethrown as a badValue error carrying the
            // attribute's type name, or ? when the type is unknown.
            stored = Coerce.toStored(am, value);
        } catch (RuntimeException e) {
            throw new MXApplicationException("mxh", "badValue",
                    new Object[]{rec.object, attr, String.valueOf(value),
                            am == null ? "?" : am.type().name()});
        }
        // Length is measured on the coerced value and only for text attributes with a positive
        // length; with a length of 10, an 11-character value throws lengthExceeded.
        if (rt.options.enforceLength() && am != null && am.type().isText()
                && am.length() > 0 && Coerce.textLength(stored) > am.length()) {
            throw new MXApplicationException("mxh", "lengthExceeded",
                    new Object[]{rec.object, attr, am.length(), Coerce.textLength(stored)});
        }
        // flag bit 1 skips validation, bit 8 skips actions
        boolean validate = (flags & 1L) == 0;
        boolean action = (flags & 8L) == 0;
        // The read-only flag holds even when validation is skipped; only the NOACCESSCHECK bit in
        // flags bypasses it.
        if (rec.hasFlag(attr, FakeRuntime.READONLY)
                && (flags & FakeRuntime.NOACCESSCHECK) == 0) {
            throw new MXApplicationException("mxh", "readonly",
                    new Object[]{rec.object, attr});
        }
        // Null values and writes with validation skipped bypass the domain check.
        if (validate && stored != null && rt.options.enforceDomains()) {
            checkDomain(attr, stored);
        }
        // STATUS writes fire the status-change rules instead of the set-value rules, with the
        // previous status read before the store. Unlike changeStatus, this path writes no
        // STATUSDATE or history row.
        if (attr.equals("STATUS")) {
            String from = getString("STATUS");
            if (validate) {
                for (BehaviourRule r : rt.rules()) {
                    r.beforeStatusChange(rt.ruleCtx(r), this, from, String.valueOf(stored));
                }
            }
            put(attr, stored);
            if (action) {
                for (BehaviourRule r : rt.rules()) {
                    r.afterStatusChange(rt.ruleCtx(r), this, from, String.valueOf(stored));
                }
            }
            return;
        }
        // A before-rule can throw to veto the write; because put comes after the rules, a veto
        // leaves the stored value unchanged.
        if (validate) {
            for (BehaviourRule r : rt.rules()) {
                r.beforeSetValue(rt.ruleCtx(r), this, attr, stored);
            }
        }
        put(attr, stored);
        if (action) {
            for (BehaviourRule r : rt.rules()) {
                r.afterSetValue(rt.ruleCtx(r), this, attr, stored);
            }
        }
    }

    /** Rejects a value outside the attribute's domain, accepting synonyms and internal-value mappings. */
    private void checkDomain(String attr, Object stored) throws MXException {
        Optional<String> dom = rt.metadata().domainOf(rec.object, attr);
        // An attribute with no domain, or a domain that lists no values, is not constrained at
        // all.
        if (dom.isEmpty()) return;
        Optional<DomainMeta> dm = rt.metadata().domain(dom.get());
        if (dm.isEmpty() || dm.get().values().isEmpty()) return;
        String v = String.valueOf(stored);
        if (dm.get().values().contains(v) || dm.get().synonyms().containsKey(v)) return;
        // As a last step the value is mapped through the runtime's domains. The result is accepted
        // only if it differs from the upper-cased input and is itself a listed value, so an input
        // that maps to itself falls through to the error.
        String internal = rt.domains().internal(dm.get().name(), v);
        if (!internal.equals(v.toUpperCase()) && dm.get().values().contains(internal)) return;
        // The error message lists every allowed value joined by commas.
        throw new MXApplicationException("mxh", "notInDomain",
                new Object[]{rec.object, attr, v, dm.get().name(), String.join(",", dm.get().values())});
    }

    /** Sets or clears a field flag on one attribute of this record. */
    public void setFieldFlag(String attr, long flag, boolean state) {
        String a = attr.toUpperCase();
        // Flags are bit masks: setting ORs the flag in and clearing ANDs its complement, so other
        // bits survive. With current flags 5, clearing 4 leaves 1.
        long cur = rec.flags.getOrDefault(a, 0L);
        rec.flags.put(a, state ? (cur | flag) : (cur & ~flag));
    }

    /** Sets or clears a field flag on the listed attributes, or on all others when not inclusive. */
    public void setFieldFlag(String[] attrs, boolean inclusive, long flag, boolean state) {
        if (inclusive) {
            for (String a : attrs) setFieldFlag(a, flag, state);
            return;
        }
        // `false` = apply to every OTHER attribute of this record
        java.util.Set<String> except = new java.util.HashSet<>();
        for (String a : attrs) except.add(a.toUpperCase());
        // The candidates are the attributes that hold a stored value plus every attribute in the
        // object's metadata; the TreeSet drops duplicates, and exclusions are matched upper-cased.
        java.util.Set<String> all = new java.util.TreeSet<>(rec.values.keySet());
        rt.objectMeta(rec.object).ifPresent(m -> all.addAll(m.attributes().keySet()));
        for (String a : all) if (!except.contains(a)) setFieldFlag(a, flag, state);
    }

    public void put(String attr, Object stored) {
        // Low-level store used by set and changeStatus. It bypasses coercion, checks and rules,
        // but still marks the attribute modified, which makes validateForSave treat the record as
        // changed, and emits an MBO_SET event with the value rendered as a string.
        rec.values.put(attr.toUpperCase(), stored);
        rec.modified.add(attr.toUpperCase());
        var n = Json.MAPPER.createObjectNode()
                .put("object", rec.object).put("uid", rec.uid).put("attr", attr.toUpperCase());
        n.put("value", Coerce.asString(attrMeta(attr), stored));
        rt.ctx.events().emit(FakeRuntime.MBO_SET, n);
    }

    // ---------------------------------------------------------------- status

    /** Changes STATUS (and STATUSDATE where known), writes the configured status history,
     *  emits a status event and runs the before/after status rules unless the flags skip them. */
    public void changeStatus(String status, java.util.Date date, String memo, long flags) throws MXException {
        // As in set, bit 1 of flags skips the domain check and the before-rules, and bit 8 skips
        // the after-rules. The old status is captured before any write, so the rules and the event
        // both see it.
        String from = getString("STATUS");
        String to = status == null ? null : status.toUpperCase();
        if ((flags & 1L) == 0 && to != null && rt.options.enforceDomains()) {
            checkDomain("STATUS", to);
        }
        if ((flags & 1L) == 0) {
            for (BehaviourRule r : rt.rules()) {
                r.beforeStatusChange(rt.ruleCtx(r), this, from, to);
            }
        }
        // A null date falls back to the runtime's clock, and the same instant is used for
        // STATUSDATE and the history row.
        java.util.Date when = date == null ? rt.now() : date;
        put("STATUS", to);
        // STATUSDATE is written when the metadata lists it, and also when the object has no
        // metadata.
        if (rt.objectMeta(rec.object).map(m -> m.knows("STATUSDATE")).orElse(true)) {
            put("STATUSDATE", when);
        }
        // History is written after the record's own fields are stored, so copied columns reflect
        // the new status and date, and before the after-rules run.
        writeHistory(to, when, memo);
        var n = Json.MAPPER.createObjectNode()
                .put("object", rec.object).put("uid", rec.uid).put("from", from).put("to", to);
        if (memo != null) n.put("memo", memo);
        rt.ctx.events().emit(FakeRuntime.MBO_STATUS, n);
        if ((flags & 8L) == 0) {
            for (BehaviourRule r : rt.rules()) {
                r.afterStatusChange(rt.ruleCtx(r), this, from, to);
            }
        }
    }

    /** Adds a row to the configured status-history object, copying the listed attributes
     *  from this record. Does nothing when no history is configured for this object. */
    private void writeHistory(String to, java.util.Date when, String memo) {
        FakeOptions.StatusHistory h = rt.options.statusHistory().get(rec.object);
        if (h == null) return;
        // The new row is marked toBeAdded. STATUS, CHANGEDATE and CHANGEBY are written after the
        // copied columns, so they replace any copied column of the same name.
        FakeRecord hr = rt.newRecord(h.object());
        hr.toBeAdded = true;
        for (String c : h.copy()) {
            hr.values.put(c.toUpperCase(), rec.get(c));
        }
        hr.values.put("STATUS", to);
        hr.values.put("CHANGEDATE", when);
        hr.values.put("CHANGEBY", rt.options.user());
        if (memo != null) hr.values.put("MEMO", memo);
    }

    // ---------------------------------------------------------------- relations

    /** The child set for a declared relationship of this record, cached per view. */
    public FakeMboSet related(String relName) throws MXException {
        // Names are upper-cased before lookup, so "assetspec" and "ASSETSPEC" return the same
        // cached set; an unknown relationship throws and caches nothing.
        String rel = relName.toUpperCase();
        FakeMboSet cached = related.get(rel);
        if (cached != null) {
            return cached;
        }
        RelMeta rm = rt.metadata().rel(rec.object, rel)
                .orElseThrow(() -> new MXApplicationException("mxh", "unknownRelationship",
                        new Object[]{rec.object, rel,
                                "add it under row metadata.relationships in a profile patch"}));
        // The child set is owned by this view and filtered by the relationship alone, with no
        // extra where clause.
        FakeMboSet s = new FakeMboSet(rt, rm.child(), this, rm, null);
        related.put(rel, s);
        return s;
    }

    /** A new, uncached set of {@code object} filtered by {@code where}, owned by this record. */
    public FakeMboSet adhoc(String name, String object, String where) {
        // Each call builds a fresh set with no relationship, so only the where clause, evaluated
        // against this record, filters it.
        return new FakeMboSet(rt, object, this, null, where);
    }

    // ---------------------------------------------------------------- lifecycle

    public void delete(long flags) throws MXException {
        // Only before-delete rules run, and bit 1 skips them; the record is merely marked here,
        // and FakeMboSet.save purges it later.
        if ((flags & 1L) == 0) {
            for (BehaviourRule r : rt.rules()) {
                r.beforeDelete(rt.ruleCtx(r), this);
            }
        }
        rec.toBeDeleted = true;
    }

    public void undelete() {
        // Clears the mark without running any rules.
        rec.toBeDeleted = false;
    }

    /** Checks required attributes and runs the before-save rules for an added or modified,
     *  not deleted record. */
    void validateForSave() throws MXException {
        // Deleted records, and records neither added nor modified, are skipped entirely, so
        // unchanged rows never trigger the required checks or the before-save rules.
        if (rec.toBeDeleted || (!rec.toBeAdded && rec.modified.isEmpty())) {
            return;
        }
        // First pass: any attribute whose field flags include REQUIRED must hold a non-null value,
        // whatever the options say.
        for (Map.Entry<String, Long> f : rec.flags.entrySet()) {
            if ((f.getValue() & FakeRuntime.REQUIRED) == FakeRuntime.REQUIRED
                    && Where.isNull(rec.get(f.getKey()))) {
                throw new MXApplicationException("mxh", "requiredMissing", new Object[]{rec.object, f.getKey()});
            }
        }
        // Second pass, only when enabled, covers required persistent attributes from metadata. A
        // qualifying plain text attribute is filled in place rather than rejected, so validation
        // itself can change the record.
        if (rt.options.enforceRequiredOnSave()) {
            Optional<ObjectMeta> om = rt.objectMeta(rec.object);
            if (om.isPresent()) {
                for (AttrMeta a : om.get().attributes().values()) {
                    if (a.required() && a.persistent() && Where.isNull(rec.get(a.name()))) {
                        // a plain text attribute with no key, default or domain is filled with ""
                        if (a.keySeq() == 0 && a.type().isText() && a.defaultValue() == null
                                && rt.metadata().domainOf(rec.object, a.name()).isEmpty()) {
                            rec.values.put(a.name(), "");
                            continue;
                        }
                        throw new MXApplicationException("mxh", "requiredMissing",
                                new Object[]{rec.object, a.name()});
                    }
                }
            }
        }
        // Before-save rules run only after both required checks have passed.
        for (BehaviourRule r : rt.rules()) {
            r.beforeSave(rt.ruleCtx(r), this);
        }
    }

    @Override
    public String toString() {
        // Shows object#uid followed by the full value map.
        return rec.object + "#" + rec.uid + rec.values;
    }
}
