package au.com.tellara.mxh.ui;

import au.com.tellara.mxh.mbo.FakeRecord;
import au.com.tellara.mxh.mbo.MaximoFake;
import au.com.tellara.mxh.model.AttrMeta;

import java.util.Map;
import java.util.Optional;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;

/**
 * Reads and writes one field's value, either on a business object ({@link OnMbo}) or in a plain
 * map of values ({@link OnMap}).
 */
interface Binding {
    /** Current value ("" if absent). */
    String get() throws Exception;

    /** Write a value; on an MBO a null/empty value clears it. */
    void set(String v) throws Exception;

    /** Is the attribute flagged read-only? (always false for {@link OnMap}.) */
    boolean flaggedReadonly() throws Exception;

    /** Is the attribute required by the model? (always false for {@link OnMap}.) */
    boolean requiredByModel() throws Exception;

    /** Human title for labels (the key for {@link OnMap}). */
    String title() throws Exception;

    /* ---- MboConstants flags, read reflectively from psdi.mbo.MboConstants with fallbacks. ---- */
    long READONLY = flag("READONLY", 7L);
    long REQUIRED = flag("REQUIRED", 128L);

    /**
     * Throwable is caught so that a runtime without psdi.mbo.MboConstants uses the fallback.
     */
    static long flag(String name, long dflt) {
        try { return Class.forName("psdi.mbo.MboConstants").getField(name).getLong(null); }
        catch (Throwable t) { return dflt; }
    }

    /** Value lives on an {@code MboRemote}; flags from the runtime record, required and titles from metadata. */
    final class OnMbo implements Binding {
        private final MaximoFake mx;
        private final MboRemote ctx;
        private final String path;

        OnMbo(MaximoFake mx, MboRemote ctx, String path) {
            // The path is upper-cased once here, so relationship and attribute names reach the MBO
            // upper-cased.
            this.mx = mx; this.ctx = ctx; this.path = path.toUpperCase();
        }

        /** Resolve the MboRemote that owns the attribute (walking DOT-paths), optionally materialising. */
        private MboRemote target(boolean create) throws Exception {
            // Every segment but the last names a relationship and the last names the attribute.
            // For example, "ASSET.LOCATION.DESCRIPTION" follows ASSET, then LOCATION, then reads
            // DESCRIPTION.
            String[] seg = path.split("\\.");
            MboRemote m = ctx;
            // The walk stops at the first missing link, and target then returns null.
            for (int i = 0; i < seg.length - 1 && m != null; i++) {
                MboSetRemote set = m.getMboSet(seg[i]);
                // Only the first record of each related set is followed. With create, an empty set
                // gets a new record added.
                MboRemote next = set.moveFirst();
                if (next == null && create) next = set.add();
                m = next;
            }
            return m;
        }

        private String attr() {
            // With no dot, lastIndexOf gives -1, so the whole path is the attribute.
            return path.substring(path.lastIndexOf('.') + 1);
        }

        @Override public String get() throws Exception {
            MboRemote t = target(false);
            // A missing intermediate record reads as "", not as an error.
            return t == null ? "" : t.getString(attr());
        }

        @Override public void set(String v) throws Exception {
            MboRemote t = target(true);
            // Both null and "" clear the attribute rather than storing an empty string.
            if (v == null || v.isEmpty()) t.setValueNull(attr());
            else t.setValue(attr(), v);
        }

        private Optional<FakeRecord> record() throws Exception {
            MboRemote t = target(false);
            if (t == null) return Optional.empty();
            long uid = t.getUniqueIDValue();
            // The runtime record is matched by object name and unique id, and the first match is
            // used.
            return mx.runtime().query(t.getName(), r -> r.uid() == uid).stream().findFirst();
        }

        /** The read-only flag as set on the runtime record. */
        @Override public boolean flaggedReadonly() throws Exception {
            return record().map(r -> r.hasFlag(attr(), READONLY)).orElse(false);
        }

        @Override public boolean requiredByModel() throws Exception {
            MboRemote t = target(false);
            if (t == null) return false;
            // A REQUIRED flag on the runtime record is checked before the metadata default.
            if (record().map(r -> r.hasFlag(attr(), REQUIRED)).orElse(false)) return true;
            return mx.runtime().metadata().object(t.getName()).map(o -> o.attr(attr()))
                    .map(AttrMeta::required).orElse(false);
        }

        @Override public String title() throws Exception {
            MboRemote t = target(false);
            String obj = t != null ? t.getName() : null;
            // With no target record or no metadata for the attribute, the title falls back to the
            // attribute name.
            return obj == null ? attr()
                    : mx.runtime().metadata().object(obj).map(o -> o.attr(attr()))
                        .map(AttrMeta::title).orElse(attr());
        }
    }

    /** Value lives in a plain map under the upper-cased key; no flags, and the title is the key. */
    final class OnMap implements Binding {
        private final Map<String, String> values;
        private final String key;

        /**
         * The key is upper-cased, matching Dialog's lookup by upper-cased data attribute.
         */
        OnMap(Map<String, String> values, String key) { this.values = values; this.key = key.toUpperCase(); }

        @Override public String get() { return values.getOrDefault(key, ""); }
        @Override public void set(String v) { values.put(key, v == null ? "" : v); }
        @Override public boolean flaggedReadonly() { return false; }
        @Override public boolean requiredByModel() { return false; }
        @Override public String title() { return key; }
    }
}
