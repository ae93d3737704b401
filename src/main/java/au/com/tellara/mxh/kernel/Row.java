/*
 * Mutable row of id, plugin, phase, disabled flag, config and origins; copy yields a duplicate
 * whose config and origin list are detached from the source.
 */
package au.com.tellara.mxh.kernel;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

/** One keyed row: id, plugin, phase and config. */
public final class Row {
    public String id;
    public String plugin;
    public Phase phase = Phase.RUNTIME;
    public boolean disabled;
    public ObjectNode config;
    /** Where this row was declared. */
    public final List<String> origin = new ArrayList<>();

    Row copy() {
        Row r = new Row();
        r.id = id; r.plugin = plugin; r.phase = phase; r.disabled = disabled;
        // A null config becomes an empty object node, so a copy never carries a null config.
        r.config = config == null ? Json.MAPPER.createObjectNode() : config.deepCopy();
        r.origin.addAll(origin);
        return r;
    }
}
