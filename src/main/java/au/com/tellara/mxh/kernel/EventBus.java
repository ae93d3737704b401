package au.com.tellara.mxh.kernel;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Dispatches events to listeners in subscription order; durable ones go to the log first. */
public final class EventBus {
    private final EventLog log;
    private final Map<String, List<Consumer<Event<?>>>> listeners = new LinkedHashMap<>();

    EventBus(EventLog log) { this.log = log; }

    public synchronized <T> Event<T> emit(EventType<T> type, T payload) {
        if (type.durable()) {
            // A snapshot, so later edits by the emitter do not change what was logged.
            JsonNode snap = payload instanceof JsonNode n ? n.deepCopy() : Json.MAPPER.valueToTree(payload);
            log.append(type.name(), snap);
        }
        Event<T> ev = new Event<>(type, payload);
        for (Consumer<Event<?>> l : new ArrayList<>(listeners.getOrDefault(type.name(), List.of()))) {
            // Listeners after a rejection do not run.
            if (ev.rejected()) break;
            l.accept(ev);
        }
        return ev;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> Effect on(EventType<T> type, Consumer<Event<T>> listener) {
        Consumer<Event<?>> l = e -> listener.accept((Event<T>) e);
        listeners.computeIfAbsent(type.name(), k -> new ArrayList<>()).add(l);
        return () -> {
            synchronized (EventBus.this) {
                List<Consumer<Event<?>>> ls = listeners.get(type.name());
                if (ls != null) ls.remove(l);
            }
        };
    }
}
