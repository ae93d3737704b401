/*
 * Carries one emitted event's type and payload and records at most one rejection, keeping the
 * first; EventBus stops calling later listeners once rejected() turns true.
 */
package au.com.tellara.mxh.kernel;

/** One emitted event. Listeners see the emitter's own payload object; the first rejection wins. */
public final class Event<T> {
    private final EventType<T> type;
    private final T payload;
    private String rejectedBy;
    private String rejectReason;

    Event(EventType<T> type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public EventType<T> type() { return type; }
    public T payload() { return payload; }

    public void reject(String by, String reason) {
        // Checked before the repeat test, so rejecting a durable event always throws, even after
        // an earlier call.
        if (type.durable()) throw new IllegalStateException(type.name() + " is durable and cannot be rejected");
        if (rejectedBy != null) return;
        rejectedBy = by;
        rejectReason = reason;
    }

    public boolean rejected() { return rejectedBy != null; }
    public String rejectedBy() { return rejectedBy; }
    public String rejectReason() { return rejectReason; }
}
