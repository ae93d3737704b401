package au.com.tellara.mxh.kernel;

/** Reverses one registration or subscription. Running it twice is harmless. */
@FunctionalInterface
public interface Effect {
    void undo();
}
