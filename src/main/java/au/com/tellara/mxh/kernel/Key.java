package au.com.tellara.mxh.kernel;

/** Names one registry inside a {@link Context}. */
public record Key<T>(String name, Class<T> type) {
    public static <T> Key<T> of(String name, Class<T> type) { return new Key<>(name, type); }

    @Override public String toString() { return name; }
}
