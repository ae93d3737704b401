package au.com.tellara.mxh.mbo;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Domain synonym resolution: maps external values to internal values,
 * keyed by domain name.
 */
public final class Domains {

    // DOMAIN -> { EXTERNAL -> INTERNAL }
    private final Map<String, Map<String, String>> synonyms = new TreeMap<>();

    public void put(String domain, String external, String internal) {
        // Everything is stored upper-cased. A second put of the same external value under a domain
        // replaces the first.
        synonyms.computeIfAbsent(domain.toUpperCase(), k -> new TreeMap<>())
                .put(external.toUpperCase(), internal.toUpperCase());
    }

    /** Resolve an EXTERNAL value under a specific domain. Returns the input
     *  upper-cased when the domain has no recorded synonym for it. */
    public String internal(String domain, String external) {
        // A null external value gives null. A null domain throws.
        if (external == null) return null;
        return synonyms.getOrDefault(domain.toUpperCase(), Map.of())
                .getOrDefault(external.toUpperCase(), external.toUpperCase());
    }

    public Set<String> domains() {
        // These are the live, sorted, upper-cased domain names.
        return synonyms.keySet();
    }
}
