/*
 * Boots a runtime from a composed config: for each row eligible in the requested phase, it loads
 * the named plugin and lets it register registry entries and event listeners through a per-row
 * PluginContext. Each registration or subscription yields an Effect, which remember records in
 * order, and close undoes them in reverse. Registries are created lazily per key and shared by
 * every plugin in the context. service requires exactly one registered entry.
 */
package au.com.tellara.mxh.kernel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.function.Consumer;

/** A booted runtime: the composed config, its log and event bus, and the registries its rows filled. */
public final class Context implements AutoCloseable {

    private final ComputedConfig config;
    private final EventLog log;
    private final EventBus events;
    private final Map<Key<?>, Registry<?>> registries = new HashMap<>();
    private final List<Effect> effects = new ArrayList<>();

    private Context(ComputedConfig config, EventLog log) {
        this.config = config;
        this.log = log;
        this.events = new EventBus(log);
    }

    /**
     * Applies every enabled row in row order. A BUILD boot applies RUNTIME and BUILD rows; a
     * RUNTIME boot only RUNTIME rows, so it never needs a build plugin.
     */
    public static Context boot(ComputedConfig cfg, Phase phase, EventLog log) {
        Context ctx = new Context(cfg, log);
        // Plugin discovery waits until the first eligible row, so a config with no eligible rows
        // never scans the class path.
        Map<String, ServiceLoader.Provider<Plugin>> plugins = null;
        for (Row row : cfg.rows()) {
            // Disabled rows are skipped in every phase; a RUNTIME boot also skips BUILD rows.
            if (row.disabled || (phase == Phase.RUNTIME && row.phase != Phase.RUNTIME)) continue;
            if (plugins == null) plugins = plugins();
            ServiceLoader.Provider<Plugin> p = plugins.get(row.plugin);
            if (p == null)
                throw new HarnessException("row " + row.id + " names plugin " + row.plugin
                        + ", which is not known (known: " + new java.util.TreeSet<>(plugins.keySet()) + ")");
            try {
                p.get().apply(ctx.pluginContext(row.id), row.config);
            } catch (HarnessException e) {
                throw e;
            } catch (Exception e) {
                throw new HarnessException("row " + row.id + " (plugin " + row.plugin + ") failed: " + e.getMessage(), e);
            }
        }
        return ctx;
    }

    /** Every plugin on the class path, by id; each row gets a fresh instance. */
    private static Map<String, ServiceLoader.Provider<Plugin>> plugins() {
        Map<String, ServiceLoader.Provider<Plugin>> out = new HashMap<>();
        ServiceLoader.load(Plugin.class).stream().forEach(p -> {
            // Each provider is instantiated here just to read its id.
            String id = p.get().id();
            // Two providers of the same type under one id are tolerated; two different types
            // claiming one id fail.
            if (out.putIfAbsent(id, p) != null && out.get(id).type() != p.type())
                throw new HarnessException("two plugins claim id " + id + ": " + out.get(id).type().getName()
                        + " and " + p.type().getName());
        });
        return out;
    }

    private PluginContext pluginContext(String rowId) {
        return new PluginContext() {
            @Override public Context ctx() { return Context.this; }
            @Override public String rowId() { return rowId; }

            @Override public <T> Effect register(Key<T> key, String id, T item) {
                return remember(registry(key).register(id, item));
            }

            @Override public <T> Effect on(EventType<T> type, Consumer<Event<T>> listener) {
                return remember(events.on(type, listener));
            }
        };
    }

    /**
     * Synchronized with the snapshot taken in close, so effects is never changed while it is being
     * copied.
     */
    private synchronized Effect remember(Effect e) {
        effects.add(e);
        return e;
    }

    public ComputedConfig config() { return config; }
    public EventLog log() { return log; }
    public EventBus events() { return events; }

    @SuppressWarnings("unchecked")
    public synchronized <T> Registry<T> registry(Key<T> key) {
        // computeIfAbsent under the lock gives exactly one registry per key, shared by all rows.
        return (Registry<T>) registries.computeIfAbsent(key, k -> new Registry<>(key));
    }

    /** The one live entry of a registry. */
    public <T> T service(Key<T> key) {
        Registry<T> r = registry(key);
        var ids = r.ids();
        // Zero ids or more than one both fail, so service only answers when exactly one entry is
        // live.
        if (ids.isEmpty()) throw new HarnessException("no " + key + " registered");
        if (ids.size() > 1) throw new HarnessException("more than one " + key + " registered: " + ids);
        return r.require(ids.iterator().next());
    }

    /** Undoes every registration and subscription, newest first. Closing again is harmless. */
    @Override
    public void close() {
        List<Effect> undo;
        synchronized (this) {
            // The effects are copied and cleared under the lock and then undone outside it, so a
            // second close finds nothing to undo.
            undo = new ArrayList<>(effects);
            effects.clear();
        }
        for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).undo();
    }
}
