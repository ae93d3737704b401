package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The behaviour switches the harness runs with, read from a JSON options node with
 * defaults for every absent field.
 *
 * <p>{@code statusHistory} maps an object name to the companion object that receives a
 * status-history row on each status change, and the owner's attributes copied into it.
 */
public record FakeOptions(
        boolean strictObjects,
        boolean strictMethods,
        boolean enforceLength,
        boolean enforceRequiredOnSave,
        boolean enforceDomains,
        String user,
        java.time.Instant clock,
        Map<String, StatusHistory> statusHistory) {

    /** Companion-object status-history config: which object receives the row, and which of the
     *  OWNER's columns are copied to it. */
    public record StatusHistory(String object, List<String> copy) {
    }

    /**
     * Object names are upper-cased to match FakeRecord.object, and an absent statusHistory gives
     * an empty map. Any value other than "lenient" for unknownObjects or unknownMethods means
     * strict. The clock must be an ISO-8601 instant or parsing throws.
     */
    public static FakeOptions from(JsonNode c) {
        Map<String, StatusHistory> sh = new TreeMap<>();
        JsonNode h = c.path("statusHistory");
        h.fields().forEachRemaining(e -> sh.put(e.getKey().toUpperCase(),
                new StatusHistory(e.getValue().path("object").asText(),
                        Json.stringList(e.getValue().path("copy")))));
        return new FakeOptions(
                !"lenient".equals(c.path("unknownObjects").asText("strict")),
                !"lenient".equals(c.path("unknownMethods").asText("strict")),
                c.path("enforceLength").asBoolean(true),
                c.path("enforceRequiredOnSave").asBoolean(true),
                c.path("enforceDomains").asBoolean(true),
                c.path("user").asText("MXHTEST"),
                java.time.Instant.parse(c.path("clock").asText("2026-01-01T00:00:00Z")),
                sh);
    }

    /**
     * An empty node, so every field takes its default and no status history is configured.
     */
    public static FakeOptions defaults() {
        return from(Json.MAPPER.createObjectNode());
    }
}
