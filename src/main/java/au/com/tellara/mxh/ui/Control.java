package au.com.tellara.mxh.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * A presentation element: a node in the presentation tree. Unknown element types and attributes are
 * kept verbatim and walked like any other.
 */
public final class Control {
    final String type;
    final Map<String, String> attrs;
    final List<Control> children = new ArrayList<>();
    Control parent;

    Control(String type, Map<String, String> attrs) {
        // Only the type is lower-cased here. Attribute keys must already be lower-case, because
        // attr() and id() look them up lower-cased.
        this.type = type.toLowerCase();
        // The map is held as given, not copied, so attrs() reflects any later change to it.
        this.attrs = attrs;
    }

    /** Lower-cased element type. */
    public String type() { return type; }

    /** The element id, or null. */
    public String id() { return attrs.get("id"); }

    /** Case-insensitive attribute read, or null. */
    public String attr(String k) { return attrs.get(k.toLowerCase()); }

    /** Every attribute, verbatim, as a read-only view. */
    public Map<String, String> attrs() { return Collections.unmodifiableMap(attrs); }

    public List<Control> children() { return Collections.unmodifiableList(children); }

    public Control parent() { return parent; }

    /** The data binding (an MBO attribute, possibly a DOT path), upper-cased, or null for pure structure. */
    public String dataattribute() {
        String d = attr("dataattribute");
        return d == null ? null : d.toUpperCase();
    }

    /** This element's own lower-cased {@code inputmode}, or {@code default} if absent. */
    public String inputmode() {
        String m = attr("inputmode");
        // This reads this control alone. Field.effectiveInputmode also walks the ancestors.
        return m == null ? "default" : m.toLowerCase();
    }

    /** The nearest ancestor (or self) of one of the given types, else null. */
    public Control ancestor(String... types) {
        // Types must be given lower-case to match. Set.of rejects duplicate or null types.
        Set<String> t = Set.of(types);
        // The search starts with this node itself.
        for (Control c = this; c != null; c = c.parent) if (t.contains(c.type)) return c;
        return null;
    }

    /** Visit this node then every descendant. */
    public void walk(Consumer<Control> f) {
        // Pre-order and recursive: a parent is visited before its children, and children in
        // document order.
        f.accept(this);
        for (Control c : children) c.walk(f);
    }

    @Override public String toString() {
        return "<" + type + (id() != null ? " id=" + id() : "")
                + (dataattribute() != null ? " dataattribute=" + dataattribute() : "") + ">";
    }
}
