/*
 * Blocks a status change on the labor object when the new status maps to the inactive value and
 * open assignments still reference that labor code. The object names, status domain and inactive
 * value come from CrewSupport. The assignment query runs during the transition, so it counts the
 * records present at that moment.
 */
package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.mbo.FakeMbo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import psdi.util.MXException;

/**
 * Refuses to make a LABOR inactive while open ASSIGNMENT records still point at it.
 *
 * <pre>{@code { "type": "rule.labor-inactive-assigned-work",
 *   "openAssignmentStatuses": ["ACCEPTED", "ASSIGNED"] } }</pre>
 */
public final class LaborInactiveAssignedWorkRule extends RulePlugin
{
    @Override public String id()
    {
        return "rule.labor-inactive-assigned-work";
    }

    @Override protected BehaviourRule create(RuleSpec spec, JsonNode c)
    {
        CrewSupport cs = new CrewSupport(c);
        String assignObj = c.path("assignmentObject").asText("ASSIGNMENT");
        // Without openAssignmentStatuses, these five statuses count as open. Each row's STATUS is
        // upper-cased before the check.
        Set<String> open = new HashSet<>(CrewSupport.list(c.path("openAssignmentStatuses"), "ACCEPTED", "ASSIGNED", "STARTED", "INTERPT", "WAITASGN"));
        return new BehaviourRule() {
            @Override public RuleSpec spec()
            {
                return spec;
            }

            @Override public void beforeStatusChange(RuleCtx ctx, FakeMbo m, String from, String to) throws MXException
            {
                if (!m.object().equals(cs.laborObj) || !cs.inactive.equalsIgnoreCase(ctx.internal(cs.statusDomain, to)))
                {
                    return;
                }
                Map<String, Object> key = new HashMap<>();
                key.put("LABORCODE", m.raw("LABORCODE"));
                // ORGID narrows the lookup only when the labor record has one. Otherwise,
                // assignments with that labor code count whatever their ORGID.
                if (m.raw("ORGID") != null)
                {
                    key.put("ORGID", m.raw("ORGID"));
                }
                long count = ctx.query(assignObj, key).stream()
                        .map(r -> String.valueOf(r.get("STATUS")).toUpperCase()).filter(open::contains).count();
                if (count > 0)
                {
                    // The rejection carries the object, the labor code and the open count, so two
                    // ASSIGNED rows report 2.
                    throw ctx.reject(m.object(), m.getString("LABORCODE"), count);
                }
            }
        };
    }
}
