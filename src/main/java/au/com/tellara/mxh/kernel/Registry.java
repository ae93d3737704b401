package au.com.tellara.mxh.kernel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Named entries, each id holding a stack.
 *
 * {@link #register} pushes; the most recent entry for an id shadows the rest.
 * Undoing a registration removes only that entry, so whatever it shadowed
 * becomes live again.
 *
 * IDs are exact and case-sensitive. There is no sanitising step.
 */
public final class Registry<T> {

    private final Key<T> key;
    private final java.util.LinkedHashMap<String, Deque<T>> items = new java.util.LinkedHashMap<>();

    Registry(Key<T> key) {
        this.key = key;
    }

    /** Push {@code item} under {@code id}, shadowing anything already there. */
    public synchronized Effect register(String id, T item) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(item, "item");
        // push adds at the head, so peek in get and all returns the newest entry for the id.
        items.computeIfAbsent(id, k -> new ArrayDeque<>()).push(item);
        // The undo removes only this push. If an equal item was pushed more than once, it removes
        // the newest of them.
        return () -> {
            // The undo may run long after register returned, so it takes the same lock as the
            // other methods.
            synchronized (Registry.this) {
                Deque<T> stack = items.get(id);
                if (stack == null) return;
                stack.removeFirstOccurrence(item);
                // Dropping the emptied stack keeps ids() to live ids. Registering the id again
                // later puts it at the end of the order.
                if (stack.isEmpty()) items.remove(id);
            }
        };
    }

    /** The live entry for {@code id}, or empty. */
    public synchronized Optional<T> get(String id) {
        Deque<T> s = items.get(id);
        return s == null || s.isEmpty() ? Optional.empty() : Optional.of(s.peek());
    }

    /** The live entry for {@code id}. Throws if nothing registered it. */
    public T require(String id) {
        // The lookup and the id list take the lock separately, so the message shows the ids at the
        // time it is built.
        return get(id).orElseThrow(() -> new IllegalStateException(
                key + " has no entry '" + id + "' (registered: " + ids() + ")"));
    }

    /** Every live entry, in first-registered order. */
    public synchronized java.util.List<T> all() {
        java.util.List<T> out = new java.util.ArrayList<>();
        for (Deque<T> s : items.values()) if (!s.isEmpty()) out.add(s.peek());
        return out;
    }

    /** Ids with at least one live entry, in first-registered order. */
    public synchronized Set<String> ids() {
        // A copy, so callers can iterate it outside the lock and cannot change the registry
        // through it.
        return new java.util.LinkedHashSet<>(items.keySet());
    }

    public Key<T> key() { return key; }
}
