package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.kernel.Context;
import au.com.tellara.mxh.kernel.EventType;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.DomainMeta;
import au.com.tellara.mxh.model.MaxVersion;
import au.com.tellara.mxh.model.MetadataRegistry;
import au.com.tellara.mxh.model.ObjectMeta;
import au.com.tellara.mxh.rules.BehaviourRule;
import au.com.tellara.mxh.rules.RuleCtx;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.mockito.invocation.InvocationOnMock;

import psdi.util.MXApplicationException;

/**
 * Mutable state of one faked Maximo install: the table store, uid/clock/options, the resolved
 * version, the domain maps and access to the registered behaviour rules.
 *
 * <p>Calls on a faked object that have no answer go through {@link #unknownMethod}: they throw
 * {@link UnsupportedOperationException} naming the owner and method, unless the options are lenient.
 */
public final class FakeRuntime {

    /** Durable — an attribute was set on a record. */
    public static final EventType<ObjectNode> MBO_SET    = EventType.durable("mbo/set", ObjectNode.class);
    /** Durable — a status change. */
    public static final EventType<ObjectNode> MBO_STATUS = EventType.durable("mbo/status", ObjectNode.class);
    /** Durable — a rule rejected. */
    public static final EventType<ObjectNode> RULE_REJECT = EventType.durable("rule/reject", ObjectNode.class);
    /**
     * Durable: a rule warned. Emitted by warn, which never throws.
     */
    public static final EventType<ObjectNode> RULE_WARN   = EventType.durable("rule/warn", ObjectNode.class);
    /** Durable — metadata was missing; reported, not thrown. */
    public static final EventType<ObjectNode> LOOSE = EventType.durable("mbo/loose", ObjectNode.class);

    final Context ctx;
    final MetadataRegistry meta;
    final FakeOptions options;
    final Domains domains;
    final MaxVersion version;

    // ordered by table name for a stable snapshot
    private final Map<String, List<FakeRecord>> tables = new TreeMap<>();
    /**
     * Each newRecord takes the next value, so uids are unique within one runtime: the first record
     * gets 1000, the second 1001.
     */
    private long nextUid = 1000L;
    /**
     * Added to the options clock by now(). It only changes through advanceClock.
     */
    private long clockOffsetMs;

    FakeRuntime(Context ctx) {
        this.ctx = ctx;
        // Each service falls back to a built-in default only when its registry has no entries.
        // Otherwise the registered service is used.
        this.meta = ctx.registry(MboKeys.METADATA).all().isEmpty()
                ? new MetadataRegistry(ctx.config().version())
                : ctx.service(MboKeys.METADATA);
        this.options = ctx.registry(MboKeys.OPTIONS).all().isEmpty() ? FakeOptions.defaults()
                : ctx.service(MboKeys.OPTIONS);
        this.domains = ctx.registry(MboKeys.DOMAINS).all().isEmpty() ? new Domains()
                : ctx.service(MboKeys.DOMAINS);
        this.version = MaxVersion.parse(ctx.config().version());
        // domain synonyms from the metadata are added to the domain maps
        for (DomainMeta d : meta.domains()) {
            // Runs after domains is chosen, so synonyms go into whichever Domains is in use,
            // registered or new.
            d.synonyms().forEach((ext, in) -> domains.put(d.name(), ext, in));
        }
    }

    // read from psdi.mbo.MboConstants when it is on the classpath, else the fallback value
    static final long READONLY = constant("READONLY", 7);
    static final long REQUIRED = constant("REQUIRED", 128);
    static final long NOACCESSCHECK = constant("NOACCESSCHECK", 2);

    private static long constant(String name, long dflt) {
        try {
            // getLong(null) reads a static field. Any Throwable, such as a missing class or field,
            // yields the fallback instead.
            return Class.forName("psdi.mbo.MboConstants").getField(name).getLong(null);
        } catch (Throwable t) { return dflt; }
    }

    // ── store ────────────────────────────────────────────────────────────────────────────

    List<FakeRecord> table(String object) {
        // Names are uppercased, so "workorder" and "WORKORDER" share one list.
        return tables.computeIfAbsent(object.toUpperCase(), k -> new ArrayList<>());
    }

    /** Non-deleted rows of an object matching the predicate (insertion order). */
    public List<FakeRecord> query(String object, Predicate<FakeRecord> filter) {
        List<FakeRecord> out = new ArrayList<>();
        // Rows marked toBeDeleted stay in the table but are hidden here. Only purge removes them.
        for (FakeRecord r : table(object)) if (!r.toBeDeleted && filter.test(r)) out.add(r);
        return out;
    }

    /** Convenience: rows whose listed attrs equal the given values (string-compared). */
    public List<FakeRecord> query(String object, Map<String, ?> equals) {
        // Both sides go through Where.str before comparing. An empty map matches every non-deleted
        // row, because allMatch is true on an empty stream.
        return query(object, r -> equals.entrySet().stream()
                .allMatch(e -> java.util.Objects.equals(Where.str(r.get(e.getKey())), Where.str(e.getValue()))));
    }

    FakeRecord newRecord(String object) {
        // The uid is taken before the row is stored and before any caller values are set.
        FakeRecord r = new FakeRecord(object, nextUid++);
        // synthesize an identity (WORKORDERID-style) without the user sequence table
        meta.object(object).ifPresent(m -> {
            // The identity attribute is the object name plus "ID", e.g. WORKORDER gives
            // WORKORDERID. It is set to the uid only when its type is a whole number.
            AttrMeta id = m.attr(r.object + "ID");
            if (id != null && id.type().isWholeNumber()) r.values.put(id.name(), r.uid);
        });
        table(object).add(r);
        return r;
    }

    // ── insert & defaults ────────────────────────────────────────────────────────────────

    FakeRecord insertRaw(String object, Map<String, ?> values) {
        String obj = object.toUpperCase();
        // Looked up before newRecord, so a strict failure on an unknown object consumes no uid and
        // adds no row.
        Optional<ObjectMeta> om = objectMeta(obj);
        FakeRecord r = newRecord(obj);
        for (Map.Entry<String, ?> e : values.entrySet()) {
            String a = e.getKey().toUpperCase();
            AttrMeta am = om.map(m -> m.attr(a)).orElse(null);
            // A key with no attribute metadata is coerced with a null AttrMeta.
            r.values.put(a, Coerce.toStored(am, e.getValue()));
        }
        // Runs after the caller's values, so it fills only what is still unset. An explicit null
        // counts as unset.
        om.ifPresent(m -> applyDefaults(r, m));
        return r;
    }

    /** Fill required persistent attributes that are still unset. */
    void applyDefaults(FakeRecord r, ObjectMeta m) {
        for (AttrMeta a : m.attributes().values()) {
            if (!a.required() || !a.persistent()) continue;
            if (r.values.get(a.name()) != null) continue;
            if (a.defaultValue() != null && !a.defaultValue().isBlank()) {
                r.values.put(a.name(), a.defaultValue());
                continue;
            }
            // no metadata default: key and domain-bound attributes stay unset, others get a
            // neutral value by type or name
            if (a.keySeq() > 0) continue;
            if (meta.domainOf(m.name(), a.name()).isPresent()) continue;
            if (a.type().isBoolean()) { r.values.put(a.name(), false); continue; }
            // Numeric names ending in ID are skipped and stay unset. Otherwise a whole number gets
            // 0L and any other number 0d.
            if (a.type().isNumeric() && !a.name().endsWith("ID")) { r.values.put(a.name(), a.type().isWholeNumber() ? (Object) 0L : 0d); continue; }
            // Uses the fake clock, so advanceClock shifts these defaults too.
            if (a.type().isTemporal()) { r.values.put(a.name(), now()); continue; }
            if (a.name().endsWith("BY")) { r.values.put(a.name(), options.user()); continue; }
            if (a.name().equals("LANGCODE")) { r.values.put(a.name(), "EN"); }
        }
    }

    /**
     * Unlike toBeDeleted, this drops the row from the table entirely.
     */
    public void purge(FakeRecord r) { table(r.object).remove(r); }

    // ── metadata access with the strict/loose contract ────────────────────────────────────

    Optional<ObjectMeta> objectMeta(String object) {
        Optional<ObjectMeta> m = meta.object(object);
        if (m.isEmpty()) {
            // Strict throws. Lenient emits a LOOSE event and returns empty, so callers must handle
            // a missing ObjectMeta.
            if (options.strictObjects()) {
                throw new IllegalStateException("mxh: no metadata for object " + object
                        + " in " + version + " — add it to the snapshot or set"
                        + " fake.options.unknownObjects=lenient");
            }
            loose(object, null, "unknown object");
        }
        return m;
    }

    void loose(String object, String attr, String why) {
        ObjectNode n = Json.MAPPER.createObjectNode().put("object", object).put("reason", why);
        if (attr != null) n.put("attr", attr);
        ctx.events().emit(LOOSE, n);
    }

    // ── rules ─────────────────────────────────────────────────────────────────────────────

    List<BehaviourRule> rules() { return ctx.registry(MboKeys.RULES).all(); }

    // ── rule services ─────────────────────────────────────────────────────────────────────

    public RuleCtx ruleCtx(BehaviourRule rule) { return new RuleCtx(this, rule); }

    /** A Maximo-realistic rejection: a MXApplicationException carrying the rule's group and key. */
    public psdi.util.MXApplicationException reject(BehaviourRule rule, String object, Object... params) {
        // Emits the event and returns the exception without throwing it; the caller throws. Params
        // are recorded with String.valueOf, so null becomes "null".
        ObjectNode n = Json.MAPPER.createObjectNode()
                .put("rule", rule.spec().id())
                .put("key", rule.spec().key())
                .put("object", object);
        ArrayNode ev = n.putArray("evidence");
        rule.spec().evidence().forEach(ev::add);
        ArrayNode ps = n.putArray("params");
        for (Object p : params) ps.add(String.valueOf(p));
        ctx.events().emit(RULE_REJECT, n);
        return new psdi.util.MXApplicationException(rule.spec().group(), rule.spec().key(), params);
    }

    public void warn(BehaviourRule rule, String object, Object... params) {
        ObjectNode n = Json.MAPPER.createObjectNode()
                .put("rule", rule.spec().id()).put("object", object)
                .put("outcome", "warn").put("version", version.toString())
                .put("summary", rule.spec().summary());
        ArrayNode ev = n.putArray("evidence");
        rule.spec().evidence().forEach(ev::add);
        ArrayNode ps = n.putArray("params");
        for (Object p : params) ps.add(String.valueOf(p));
        ctx.events().emit(RULE_WARN, n);
    }

    // ── clock ────────────────────────────────────────────────────────────────────────────

    public Date now() { return new Date(options.clock().toEpochMilli() + clockOffsetMs); }
    /**
     * Offsets accumulate, and a negative value moves the clock back.
     */
    public void advanceClock(long ms) { clockOffsetMs += ms; }

    public MaxVersion version() { return version; }

    public Domains domains() { return domains; }
    public FakeOptions options() { return options; }
    public MetadataRegistry metadata() { return meta; }

    RuntimePlugins.MxServerConfig mxServerConfig() {
        // With nothing registered: no properties, and a null insert site and org.
        return ctx.registry(MboKeys.MXSERVER).all().isEmpty()
                ? new RuntimePlugins.MxServerConfig(Map.of(), null, null)
                : ctx.service(MboKeys.MXSERVER);
    }

    public Map<String, String> mxProperties() { return mxServerConfig().properties(); }

    public Context context() { return ctx; }

    // ── strict/lenient method dispatch ────────────────────────────────────────────────────

    /**
     * A faked object's call we have no answer for. Throws {@link UnsupportedOperationException}
     * when the options are strict; {@code fake.options.unknownMethods=lenient} switches to
     * Mockito's defaults.
     */
    Object unknownMethod(InvocationOnMock inv, String owner) throws Throwable {
        // When not strict, Mockito's default answer applies: null, zero, false or an empty
        // collection.
        if (options.strictMethods()) {
            throw new UnsupportedOperationException("mxh: " + owner + "."
                    + inv.getMethod().getName() + " is not faked. Stub it with"
                    + " Mockito.doReturn(..).when(mbo)." + inv.getMethod().getName()
                    + "(..) or set fake.options.unknownMethods=lenient");
        }
        return org.mockito.Answers.RETURNS_DEFAULTS.answer(inv);
    }

    /** A remote MBO view over a stored record — the handle handed back as MboRemote. */
    public FakeMbo view(FakeRecord r) {
        // Builds a new FakeMboSet on every call, with no parent and no where-clause.
        return new FakeMboSet(this, r.object, null, null, null).viewOf(r);
    }
}
