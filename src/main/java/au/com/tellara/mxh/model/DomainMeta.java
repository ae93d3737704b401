package au.com.tellara.mxh.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

/**
 * A fixed value domain, with the version it was read at and where it came from.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public record DomainMeta(
        String name,
        String type,                // ALN, NUMERIC, ...
        List<String> values,
        Map<String, String> synonyms,
        String version,
        List<String> provenance
) {
    /**
     * Null collections become empty, and all three are immutable copies, so later changes to the
     * caller's collections do not show through.
     */
    public DomainMeta {
        values = values == null ? List.of() : List.copyOf(values);
        synonyms = synonyms == null ? Map.of() : Map.copyOf(synonyms);
        provenance = provenance == null ? List.of() : List.copyOf(provenance);
    }
}
