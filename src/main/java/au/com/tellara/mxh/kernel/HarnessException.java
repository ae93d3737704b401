package au.com.tellara.mxh.kernel;

/** The one user-facing failure: its message is the whole text {@code Main} prints before exiting 2. */
public class HarnessException extends RuntimeException {
    public HarnessException(String message) { super(message); }
    public HarnessException(String message, Throwable cause) { super(message, cause); }
}
