package au.com.tellara.mxh.mbo;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/** A stored row: attribute values plus per-attribute field flags and add/delete state. */
public final class FakeRecord {

    /**
     * Stored as upper-case, like the keys written through FakeMbo.put, and get upper-cases its
     * lookup, so names are case-insensitive.
     */
    final String object;
    final long uid;
    final Map<String, Object> values = new TreeMap<>();
    final java.util.Set<String> modified = new java.util.TreeSet<>();
    /** Per-attribute field flags. */
    final Map<String, Long> flags = new TreeMap<>();
    boolean toBeAdded;
    boolean toBeDeleted;

    FakeRecord(String object, long uid) {
        this.object = object.toUpperCase();
        this.uid = uid;
    }

    public String object() { return object; }
    public long uid() { return uid; }
    public Object get(String attr) { return values.get(attr.toUpperCase()); }
    /**
     * A copy, so later writes to the record do not show in it.
     */
    public Map<String, Object> snapshot() { return Collections.unmodifiableMap(new TreeMap<>(values)); }
    /** Puts back the values of an earlier snapshot, with nothing left marked modified. */
    public void restore(Map<String, Object> snapshot) { values.clear(); values.putAll(snapshot); modified.clear(); }
    public boolean isToBeAdded() { return toBeAdded; }
    public boolean isToBeDeleted() { return toBeDeleted; }

    /** All bits of {@code flag} are set on the attribute. */
    public boolean hasFlag(String attr, long flag) {
        // A multi-bit flag needs every bit present, and a flag of 0 is always true.
        return (flags.getOrDefault(attr.toUpperCase(), 0L) & flag) == flag;
    }
}
