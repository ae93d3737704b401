package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeMbo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import psdi.util.MXException;

/**
 * Enforces an explicit status matrix: every status change on one object must be an edge in the matrix.
 * {@code allow} maps a source status to the targets legal from it; {@code unconstrainedTargets}
 * are always legal. A transition from a status with no {@code allow} entry is left free.
 *
 * <pre>{@code
 * {
 *   "type": "rule.status-transitions",
 *   "object": "WORKORDER",
 *   "domain": "STATUS",
 *   "unconstrainedTargets": ["WORKCOMP"],
 *   "onViolation": "reject",
 *   "allow": {
 *     "SCHEDULED": ["INPRG", "CHATTS", "HISTEDIT", "HINPRG"],
 *     "INPRG":     ["SCHEDULED", "WAPPR", "APPR", "COMP", "CLOSE", "CAN"],
 *     "COMP":      ["INPRG", "CAN"],
 *     "CLOSE":     ["CLOSE"],
 *     "CAN":       ["CAN"]
 *   }
 * }
 * }</pre>
 */
public final class StatusTransitionsRule extends RulePlugin
{
    @Override public String id()
    {
        return "rule.status-transitions";
    }

    @Override protected BehaviourRule create(RuleSpec spec, JsonNode c)
    {
        boolean warnOnly = "warn".equalsIgnoreCase(c.path("onViolation").asText("reject"));
        String obj = c.path("object").asText("").toUpperCase();
        String domain = c.path("domain").asText("");
        Map<String, List<String>> allow = new LinkedHashMap<>();
        // Keys are upper-cased once here but mapped through the domain on every check, so they may
        // be written as external values.
        c.path("allow").fields().forEachRemaining(e ->
                allow.put(e.getKey().toUpperCase(), Cond.upper(Json.stringList(e.getValue()))));
        List<String> free = Cond.upper(Json.stringList(c.path("unconstrainedTargets")));
        return new BehaviourRule() {
            @Override public RuleSpec spec()
            {
                return spec;
            }

            private String internal(RuleCtx ctx, String v)
            {
                return (domain.isEmpty() ? v : ctx.internal(domain, v)).toUpperCase();
            }

            @Override public void beforeStatusChange(RuleCtx ctx, FakeMbo m, String was, String now) throws MXException
            {
                // A change with a null status on either side is never checked.
                if (!m.object().equals(obj) || was == null || now == null)
                {
                    return;
                }
                String from = internal(ctx, was);
                String to = internal(ctx, now);
                // The comparison is made after mapping, so two external values with the same
                // internal value count as no change.
                if (from.equals(to))
                {
                    return;                                               // no actual status change
                }
                List<String> ok = null;                                  // no matrix entry for this source -> unconstrained
                // The first entry in config order whose key maps to the source wins; a later key
                // mapping to the same internal value is ignored.
                for (Map.Entry<String, List<String>> e : allow.entrySet())
                {
                    if (internal(ctx, e.getKey()).equals(from))
                    {
                        ok = e.getValue();
                        break;
                    }
                }
                // In the example config, WAPPR has no entry, so any change from WAPPR passes.
                if (ok == null)
                {
                    return;
                }
                // Unconstrained targets apply only once the source has an entry. In the example,
                // SCHEDULED to WORKCOMP passes although it is not listed.
                for (String unconstrainedTarget : free)
                {
                    if (internal(ctx, unconstrainedTarget).equals(to))
                    {
                        return;
                    }
                }
                for (String target : ok)
                {
                    if (internal(ctx, target).equals(to))
                    {
                        return;
                    }
                }
                // In the example, COMP to CLOSE ends up here, while COMP to INPRG does not. The
                // outcome carries the internal from and to values.
                if (warnOnly)
                {
                    ctx.warn(m.object(), from, to);
                }
                else
                {
                    throw ctx.reject(m.object(), from, to);
                }
            }
        };
    }
}
