package au.com.tellara.mxh.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything known about one Maximo object at one release.
 *
 * <p>This is not a database row. It is a fact held for one version, and it is
 * wrong when the release changes something underneath it. That is why
 * {@code version} and {@code provenance} are fields rather than comments: a
 * finding that rests on an unchecked fact has to be able to say so.</p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ObjectMeta(
        /** Business-object name, e.g. {@code WORKORDER}. */
        String name,
        /** {@code mbo} for business objects; defaults to {@code mbo} when absent. */
        String kind,
        /** Physical table name, e.g. {@code WORKORDER}. */
        String entity,
        /** Implementing class, or {@code null} where it was not stated. */
        String className,
        boolean persistent,
        int declaredAttrCount,
        /** {@code true} if {@link #attributes} holds at least as many attributes
         *  as the object declares. */
        boolean complete,
        /** The release this was captured at. */
        String version,
        /** Where the facts came from. */
        List<String> provenance,
        /** Attribute name -> metadata, in document order. */
        Map<String, AttrMeta> attributes
) {
    public ObjectMeta {
        // The map is copied into a fresh LinkedHashMap, keeping document order, so the caller's
        // map is never shared.
        attributes = attributes == null ? new LinkedHashMap<>() : new LinkedHashMap<>(attributes);
        // Provenance is an immutable copy; a null becomes empty.
        provenance = provenance == null ? List.of() : List.copyOf(provenance);
        // A missing kind, including one absent from read JSON, becomes "mbo".
        kind = kind == null ? "mbo" : kind;
    }

    /** Metadata for an attribute, or {@code null} if we hold no fact for it.
     *  {@code null} is not {@code loose()}: no length is invented for an
     *  attribute without a fact. */
    public AttrMeta attr(String name) {
        // Only the query is uppercased, so an attribute stored under a lower-case key is never
        // found. The parser's patterns admit only [A-Z0-9_] names.
        return attributes.get(name.toUpperCase());
    }

    public boolean knows(String name) {
        return attributes.containsKey(name.toUpperCase());
    }

    /** A copy stamped with a different release, optionally adding a provenance entry. */
    public ObjectMeta withVersion(String v, String extraProvenance) {
        // Existing provenance is kept and the new entry appended last; a null or blank entry adds
        // nothing.
        List<String> p = new ArrayList<>(provenance);
        if (extraProvenance != null && !extraProvenance.isBlank()) p.add(extraProvenance);
        // Completeness and attributes carry over unchanged; only the version moves.
        return new ObjectMeta(name, kind, entity, className, persistent,
                declaredAttrCount, complete, v, p, attributes);
    }
}
