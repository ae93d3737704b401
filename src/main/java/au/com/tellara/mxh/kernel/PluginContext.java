package au.com.tellara.mxh.kernel;

import java.util.function.Consumer;

/** What a plugin sees of the context while its row is applied. */
public interface PluginContext {
    Context ctx();

    /** The id of the row being applied. */
    String rowId();

    <T> Effect register(Key<T> key, String id, T item);

    <T> Effect on(EventType<T> type, Consumer<Event<T>> listener);
}
