package au.com.tellara.mxh.build.emit;

/** A build-time emitter. */
public interface Emitter {
    /**
     * Exceptions are not caught here and propagate to the caller.
     */
    void emit(EmitSession session) throws Exception;
}
