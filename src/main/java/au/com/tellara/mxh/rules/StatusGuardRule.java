package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeMbo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Set;

import psdi.util.MXException;

/**
 * Refuses (or warns on) a status transition when the rule's condition fires, e.g. while rows found
 * through {@code "related"} exist.
 *
 * <pre>{@code
 * { "type": "rule.status-guard", "object": "WORKLOG",
 *   "toStatus": ["CLOSED"],
 *   "onViolation": "warn",
 *   "when": {"equals": {"IMPORTED": "N"}},
 *   "related": { "object": "OMRECORDIMPORT",
 *                "fields": { "WORKLOGID": "$this.WORKLOGID" } } }
 * }</pre>
 */
public final class StatusGuardRule extends RulePlugin
{
    @Override public String id()
    {
        return "rule.status-guard";
    }
    
    @Override protected BehaviourRule create(RuleSpec spec, JsonNode c)
    {
        boolean warnOnly = "warn".equalsIgnoreCase(c.path("onViolation").asText("reject"));
        String obj = c.path("object").asText("").toUpperCase();
        String domain = c.path("domain").asText("");
        // An empty toStatus, or one containing "*", matches any target.
        List<String> to = Json.stringList(c.path("toStatus"));
        List<String> from = Json.stringList(c.path("fromStatus"));            // optional
        Cond cond = new Cond(c);
        return new BehaviourRule() {
            @Override public RuleSpec spec()
            {
                return spec;
            }
            
            @Override public void beforeStatusChange(RuleCtx ctx, FakeMbo m, String was, String now) throws MXException
            {
                if (!m.object().equals(obj))
                {
                    return;
                }
                Set<String> toSet = Cond.statuses(ctx, domain, to);
                // The target is mapped through the domain when one is set. Below, the source
                // status is mapped the same way before the lookup.
                String internal = domain.isEmpty() ? String.valueOf(now).toUpperCase() : ctx.internal(domain, now).toUpperCase();
                if (!toSet.isEmpty() && !toSet.contains("*") && !toSet.contains(internal))
                {
                    return;
                }
                if (!from.isEmpty() && !Cond.statuses(ctx, domain, from).contains(String.valueOf(domain.isEmpty() ? was : ctx.internal(domain, was)).toUpperCase()))
                {
                    return;
                }
                // The condition is tested without a new value, unlike in attribute rules.
                if (!cond.fires(ctx, m))
                {
                    return;
                }
                // When the condition walks a relationship, how many related rows tripped it.
                int relatedCount = cond.hasRelated() ? cond.relatedRows(ctx, m).size() : 0;
                // The outcome carries the internal target status and the related-row count, which
                // is 0 when no relationship is walked.
                if (warnOnly)
                {
                    ctx.warn(m.object(), internal, relatedCount);
                }
                else
                {
                    throw ctx.reject(m.object(), internal, relatedCount);
                }
            }
        };
    }
}
