package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/* ============================================================ rule: spec ===================================================================== */

/**
 * The provenance every rule carries. {@code id} is the rule row's {@code id}; it becomes the rule's
 * {@code ruleId}.
 */
public record RuleSpec(String id,                 // rule row id; becomes the ruleId
                       String since,              // MAXIMO version locator, e.g. "7.6.1.2"
                       String until,              // nullable -> open-ended
                       String group,              // rule group
                       String key,                // group key
                       List<String> evidence,     // evidence entries
                       List<String> assumptions,
                       String summary)
{
    /**
     * The id always comes from the row, never from the config. Defaults when absent: since and
     * until null, group "mxh", key equal to the row id, summary "".
     */
    public static RuleSpec from(String rowId, JsonNode c)
    {
        return new RuleSpec(rowId, c.path("since").asText(null), c.path("until").asText(null),
                c.path("group").asText("mxh"), c.path("key").asText(rowId),
                Json.stringList(c.path("evidence")), Json.stringList(c.path("assumptions")),
                c.path("summary").asText(""));
    }
}
