package au.com.tellara.mxh.kernel;

/**
 * Durable events are appended to the context's log, which is the build audit trail; live events
 * are rejectable plugin stations and are never logged.
 */
public record EventType<T>(String name, Class<T> payloadType, boolean durable) {
    public static <T> EventType<T> durable(String name, Class<T> payloadType) {
        return new EventType<>(name, payloadType, true);
    }

    public static <T> EventType<T> live(String name, Class<T> payloadType) {
        return new EventType<>(name, payloadType, false);
    }
}
