package au.com.tellara.mxh.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * A relationship from {@code parent} to {@code child}.
 *
 * <p>{@code join} maps the keys of the parent to the columns of the child. It
 * carries no ordering.</p>
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record RelMeta(
        String name,
        String parent,
        String child,

        Map<String, String> join,
        /** Constant columns the relationship carries beyond the join (VARTYPE='WO')
         *  — a join on OWNERID alone pulls rows of every other type. */
        Map<String, String> constants,
        /** The SQL where-clause, when the capture has it; {@code null} otherwise. */
        String where,
        /**
         * Where this record came from. Defaulted to {@code harness-default}
         * rather than a claimed provenance.
         */
        String source
) {
    public RelMeta {
        // Null maps become empty, and both are immutable copies. Where and source are taken as
        // given.
        join = join == null ? Map.of() : Map.copyOf(join);
        constants = constants == null ? Map.of() : Map.copyOf(constants);
    }

    public RelMeta(String name, String parent, String child,
                   Map<String, String> join, Map<String, String> constants) {
        // With no where-clause stated, source is "harness-default". NON_EMPTY drops the null where
        // from the JSON.
        this(name, parent, child, join, constants, null, "harness-default");
    }
}
