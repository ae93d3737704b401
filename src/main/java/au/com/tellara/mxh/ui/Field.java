package au.com.tellara.mxh.ui;

import java.util.Set;

/**
 * A field on a screen: a presentation control with a value held through a {@link Binding}.
 *
 * <p>The presentation's {@code inputmode} (on the control or an ancestor) and the control's
 * {@code sigoption} are checked before a value is written; the object's own flags are reported
 * separately by {@link #readonly()} and {@link #required()}.
 */
public final class Field {
    private final Screen screen;
    private final Control control;
    private final Binding binding;

    Field(Screen screen, Control control, Binding binding) {
        this.screen = screen;
        this.control = control;
        this.binding = binding;
    }

    public Control control() { return control; }
    public String id() { return control.id(); }

    /** The bound value. */
    public String value() {
        try { return binding.get(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The value as the screen shows it — asterisks for a {@code password*} field, which stores the real string. */
    public String display() {
        // The mask has one asterisk per character of the stored value, so "abc" shows as "***".
        return effectiveInputmode().startsWith("password") ? "*".repeat(value().length()) : value();
    }

    /**
     * Type a value into the control and fire the screen's data-change handling. Fails if the control is
     * hidden by its {@code sigoption} or read-only in the presentation.
     */
    public Field type(String v) throws Exception {
        // Visibility is checked before read-only, so a hidden control reports hidden even if it is
        // also read-only.
        if (!visible()) throw new UiException(id(),
                "control " + control + " is hidden: sigoption " + control.attr("sigoption") + " not granted");
        if (presentationReadonly()) throw new UiException(id(),
                "control " + control + " is readonly in the presentation (inputmode " + effectiveInputmode() + ")");
        // If the write throws, no data-change handling is fired.
        binding.set(v);
        screen.fireDataChange(this);
        return this;
    }

    /** Set a check box by typing {@code Y} or {@code N}. */
    public Field check(boolean on) throws Exception { return type(on ? "Y" : "N"); }

    /**
     * The effective inputmode — the nearest non-default {@code inputmode} on this control or an
     * ancestor, lower-cased, or {@code default} if there is none.
     */
    String effectiveInputmode() {
        for (Control c = control; c != null; c = c.parent) {
            String m = c.attr("inputmode");
            // A "default" on a nearer control does not override an ancestor. For example, a
            // section with readonly over a control with default makes the control readonly.
            if (m != null && !m.equalsIgnoreCase("default")) return m.toLowerCase();
        }
        return "default";
    }

    /** Read-only by the presentation: effective inputmode {@code readonly}, {@code passwordreadonly} or {@code query}. */
    public boolean presentationReadonly() {
        return RO.contains(effectiveInputmode());
    }
    private static final Set<String> RO = Set.of("readonly", "passwordreadonly", "query");

    /** Read-only by presentation inputmode or by the object's flag. */
    public boolean readonly() {
        // The presentation check comes first, so the object's flag is not looked up when the
        // presentation already makes the field read-only.
        try { return presentationReadonly() || binding.flaggedReadonly(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Required by presentation inputmode ({@code required}/{@code passwordrequired}) or by the model. */
    public boolean required() {
        try { return REQ.contains(effectiveInputmode()) || binding.requiredByModel(); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    private static final Set<String> REQ = Set.of("required", "passwordrequired");

    /** Visible if the screen grants the control's {@code sigoption}. */
    public boolean visible() {
        return screen.granted(control.attr("sigoption"));
    }

    /** The control's {@code label} attribute, else the binding's title, else the data attribute. */
    public String label() {
        String l = control.attr("label");
        if (l != null) return l;
        // Any failure in reading the title falls back to the data attribute, which may be null.
        try { return binding.title(); } catch (Exception e) { return control.dataattribute(); }
    }

    @Override public String toString() { return control + "=" + value(); }
}
