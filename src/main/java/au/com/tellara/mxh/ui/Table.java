package au.com.tellara.mxh.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;

/** A standard table within a {@link Screen}, bound to its resolved data ({@link #set()}); rows and
 *  cells are read, and rows added/deleted, through Fields bound to the row records. */
public final class Table
{
    private final Screen          screen;
    private final Control         control;
    private final MboSetRemote    set;

    Table(Screen screen, Control control, MboSetRemote set) {
        this.screen = screen; this.control = control; this.set = set;
    }

    public Control control()    { return control; }
    public MboSetRemote set()   { return set; }

    /** The bound tablecols, nesting flattened. */
    public List<Control> columns() {
        List<Control> cols = new ArrayList<>();
        // walk reaches nested tablecols. Unbound columns are left out, so Row.field cannot match
        // them.
        control.walk(c -> { if (c.type().equals("tablecol") && c.dataattribute() != null) cols.add(c); });
        return cols;
    }

    public int size() throws Exception { return set.count(); }

    public Row row(int i) throws Exception {
        // An index past the end gives null, reported here with the current size.
        MboRemote m = set.getMbo(i);
        if (m == null) throw new UiException(control.id(), "table " + control.id() + " has no row " + i
            + " (size " + set.count() + ")");
        return new Row(m);
    }

    public List<Row> rows() throws Exception {
        List<Row> out = new ArrayList<>();
        // The count is re-read on each pass.
        for (int i = 0; i < set.count(); i++) out.add(new Row(set.getMbo(i)));
        return out;
    }

    /** Add a row (refused on readonly/query tables and gated by the table's sigoption). */
    public Row addRow() throws Exception {
        // The readonly check comes before the sigoption check, so a readonly table reports
        // readonly even when not granted.
        if (Set.of("readonly", "query").contains(control.inputmode()))
            throw new UiException(control.id(), "table " + control.id() + " is readonly");
        if (!screen.granted(control.attr("sigoption")))
            throw new UiException(control.id(), "table " + control.id() + " needs sigoption " + control.attr("sigoption"));
        // The new row is added to the bound set. Nothing is saved here.
        return new Row(set.add());
    }

    /** One row: a real MboRemote. Fields resolve to this row. */
    public final class Row {
        private final MboRemote mbo;
        Row(MboRemote mbo) { this.mbo = mbo; }

        public MboRemote mbo()                 { return mbo; }
        public Field field(String dataattribute) {
            // The dataattribute match is case-insensitive, but the id match is exact. The first
            // matching column wins.
            for (Control c : columns())
                if (c.dataattribute().equalsIgnoreCase(dataattribute) || dataattribute.equals(c.id()))
                    return new Field(screen, c, new Binding.OnMbo(screen.fake(), mbo, c.dataattribute()));
            throw new UiException(control.id(), "table " + control.id() + " has no column " + dataattribute
                + " (columns: " + columns().stream().map(Control::dataattribute).toList() + ")");
        }
        public String get(String dataattribute)              { return field(dataattribute).value(); }
        public void delete() throws Exception                { mbo.delete(); }
    }
}
