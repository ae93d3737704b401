package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.kernel.Composer;
import au.com.tellara.mxh.kernel.ComputedConfig;
import au.com.tellara.mxh.kernel.Context;
import au.com.tellara.mxh.kernel.EventLog;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Phase;
import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;

/**
 * The entry point to mxh-mbo: a fully wired fake Maximo runtime.
 *
 * <pre>
 * try (MaximoFake mx = MaximoFake.builder("maximo-local")
 *          .fixtures("fixtures/{version}/WORKORDER.json")
 *          .build()) {
 *     MboSetRemote set = mx.set("WORKORDER");
 *     ...
 * }
 * </pre>
 *
 * <p>{@code boot(profile)} is the overlay-free shorthand. The version comes from the profile's
 * computed config.
 */
public final class MaximoFake implements AutoCloseable {

    private final Context ctx;
    private final FakeRuntime rt;
    /**
     * Records whether this fake pushed onto the MXServer stack, so close pops at most once.
     */
    private boolean mxServerActive;

    private MaximoFake(Context ctx) {
        this.ctx = ctx;
        this.rt = new FakeRuntime(ctx);
        if (!ctx.registry(MboKeys.MXSERVER).all().isEmpty()) {
            MxServerFake.push(this);   // opt-in: only when an MXServer config is registered
            mxServerActive = true;
        }
    }

    /** Boot an overlay-free fake for a profile. */
    public static MaximoFake boot(String profile) {
        return builder(profile).build();
    }

    public static Builder builder(String profile) { return new Builder(profile); }

    public static final class Builder {
        private final String profile;
        private final Composer composer = new Composer();
        private final List<String> fixtures = new ArrayList<>();

        Builder(String profile) { this.profile = profile; }

        /** Test-class overlay, applied by the composer. */
        public Builder set(String rowPathEqValue) { composer.overlay(rowPathEqValue); return this; }

        public Builder searchDir(Path dir) { composer.searchDir(dir); return this; }
        public Builder homePatches(Path file) { composer.homePatches(file); return this; }

        /** Preload fixtures at build time (classpath resource or disk path, {version} substituted). */
        public Builder fixtures(String... resources) { fixtures.addAll(Arrays.asList(resources)); return this; }

        public MaximoFake build() {
            ComputedConfig cfg = composer.compose(profile);
            // Fixtures load only after the fake exists, in the order they were added.
            MaximoFake f = new MaximoFake(Context.boot(cfg, Phase.RUNTIME, EventLog.memory()));
            try {
                fixtures.forEach(f::load);
            } catch (RuntimeException | Error e) {
                try { f.close(); } catch (RuntimeException s) { e.addSuppressed(s); }
                throw e;
            }
            return f;
        }
    }

    /** Load a fixture (classpath resource or disk path; {@code {version}} substituted). */
    public MaximoFake load(String resource) {
        // {version} is replaced by the config's version string, not the parsed MaxVersion.
        String r = resource.replace("{version}", version());
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(r)) {
            // The classpath is tried first; disk is only consulted when no resource exists under
            // that name.
            if (in != null) { FixtureLoader.load(rt, in, r); return this; }
        } catch (IOException e) {
            throw new HarnessException("fixture " + r, e);
        }
        Path p = Paths.get(r);
        // Missing from both the classpath and disk.
        if (!Files.exists(p)) throw new HarnessException("fixture not found on classpath or disk: " + r);
        try (InputStream in = Files.newInputStream(p)) {
            FixtureLoader.load(rt, in, r);
        } catch (IOException e) {
            throw new HarnessException("fixture " + r, e);
        }
        return this;
    }

    // ── typed seed API (loose: no rules) ──────────────────────────────────────────────────

    /** Insert one row as loose data. Returns a remote view. */
    public MboRemote insert(String object, Map<String, ?> values) {
        // Goes straight to insertRaw: no rules run, only coercion and defaults.
        return rt.view(rt.insertRaw(object, values)).proxy();
    }

    /** A fresh mutable set over an object — the same handle the faked MXServer.getMboSet returns. */
    public MboSetRemote set(String object) {
        // Each call returns a new set.
        return new FakeMboSet(rt, object, null, null, null).proxy();
    }

    /** A set restricted by a where-clause (e.g. "worklog.workorderid = 42"). */
    public MboSetRemote set(String object, String where) {
        return new FakeMboSet(rt, object, null, null, where).proxy();
    }

    // ── typed assertion API ───────────────────────────────────────────────────────────────

    /** Snapshot rows of an object (insertion order), as plain maps. */
    public List<Map<String, Object>> rows(String object) {
        // Deleted rows are excluded, since query skips toBeDeleted.
        return rt.query(object, r -> true).stream().map(FakeRecord::snapshot).collect(Collectors.toList());
    }

    /** The first non-deleted row matching the equality predicates, as a plain map. */
    public Optional<Map<String, Object>> row(String object, Map<String, ?> key) {
        // The first match is in insertion order. An empty key matches the first non-deleted row.
        return rt.query(object, key).stream().findFirst().map(FakeRecord::snapshot);
    }

    public String version() { return ctx.config().version(); }
    public MaxVersion maxVersion() { return rt.version(); }
    public String profile() { return ctx.config().profile(); }
    public JsonNode settings() { return ctx.config().settings(); }
    public Context context() { return ctx; }
    public FakeRuntime runtime() { return rt; }

    /** Durable events of a type since construction ({@link FakeRuntime}'s event constants). */
    public List<JsonNode> events(String type) {
        return ctx.log().ofType(type).map(EventLog.Entry::payload).collect(Collectors.toList());
    }

    public UserInfo userInfo() { return MxServerFake.userInfo(rt); }

    public Set<String> activeRules() { return ctx.registry(MboKeys.RULES).ids(); }

    @Override
    public void close() {
        // The flag is cleared, so a second close does not pop again. ctx.close still runs each
        // time.
        if (mxServerActive) { MxServerFake.pop(this); mxServerActive = false; }
        ctx.close();
    }
}
