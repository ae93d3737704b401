package au.com.tellara.mxh.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import psdi.mbo.MboRemote;

/**
 * A modal dialog: a {@link Control} whose fields are driven like page fields, closed through
 * {@code dialogok} or {@code dialogcancel}.
 *
 * <p>With a business-object context its fields read and write that object through {@link Binding.OnMbo};
 * without one they hold their values in {@code values}, keyed by data attribute, through
 * {@link Binding.OnMap}.
 */
public final class Dialog {
    private final Screen screen;
    private final Control control;
    private final MboRemote ctx;
    private final Map<String, String> values = new LinkedHashMap<>();

    Dialog(Screen screen, Control control, MboRemote ctx) { this.screen = screen; this.control = control; this.ctx = ctx; }

    public Control control() { return control; }
    public String id() { return control.id(); }
    /** The business-object context, or empty for a dialog without one. */
    public Optional<MboRemote> mbo() { return Optional.ofNullable(ctx); }

    /** Values held by a dialog without an MBO context, keyed by upper-cased data attribute, in insertion order. */
    public Map<String, String> values() { return Collections.unmodifiableMap(values); }

    /**
     * Address a dialog field by its control id or its data attribute (case-insensitive). The field is
     * bound to the MBO context if there is one, otherwise to {@code values}.
     */
    public Field field(String idOrAttr) {
        for (Control c : fields()) {
            // The id must match exactly, while the data attribute matches ignoring case. Unbound
            // controls never match by attribute. The first match in depth-first order wins.
            if (idOrAttr.equals(c.id()) || idOrAttr.equalsIgnoreCase(c.dataattribute())) {
                // A new Field is made on every call. Its value persists in ctx or values, so
                // repeated lookups see the same data.
                return new Field(screen, c, ctx != null
                        ? new Binding.OnMbo(screen.fake(), ctx, c.dataattribute())
                        : new Binding.OnMap(values, c.dataattribute()));
            }
        }
        throw new UiException(id(), "dialog " + id() + " has no field " + idOrAttr);
    }

    /** The bound controls other than table columns, in presentation order (depth-first). */
    List<Control> fields() {
        List<Control> l = new ArrayList<>();
        // Table columns are skipped, so a column bound to the same attribute can never shadow a
        // dialog field.
        control.walk(c -> { if (c.dataattribute() != null && !c.type().equals("tablecol")) l.add(c); });
        return l;
    }

    /** Read one dialog field's value by control id or data attribute. */
    public String value(String attr) { return field(attr).value(); }

    /** Dispatch {@code dialogok} for this dialog. */
    public void ok() throws Exception { screen.dispatch("dialogok", control, this); }

    /** Dispatch {@code dialogcancel} for this dialog. */
    public void cancel() throws Exception { screen.dispatch("dialogcancel", control, this); }
}
