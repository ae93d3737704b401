package au.com.tellara.mxh.ui;

/** A loud, typed failure. Names the control/event id and carries an actionable message. */
public final class UiException extends RuntimeException
{
    /**
     * This may hold a control, dialog, tab, datasrc or table id.
     */
    private final String control;

    public UiException(String control, String message) {
        super(message);
        this.control = control;
    }

    public String control() { return control; }
}
