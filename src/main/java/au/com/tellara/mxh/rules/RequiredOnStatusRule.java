package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeMbo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.util.MXException;

/**
 * Refuses a transition into a status unless required attributes are populated.
 * {@code domain} names the domain to map the new status through (blank when the status is already the
 * internal value).
 *
 * <pre>{@code { "type": "rule.required-on-status", "object": "WORKORDER", "status": "INPRG",
 *   "domain": "STATUS", "when": { "DONTCHARGE": "Y" }, "require": ["CHARGESTORE", "ACTLABCOST"] } }</pre>
 */
public final class RequiredOnStatusRule extends RulePlugin
{
    @Override public String id()
    {
        return "rule.required-on-status";
    }

    @Override protected BehaviourRule create(RuleSpec spec, JsonNode c)
    {
        String obj = c.path("object").asText().toUpperCase();
        String status = c.path("status").asText().toUpperCase();
        String domain = c.path("domain").asText("");
        List<String> require = Json.stringList(c.path("require"));
        // "when": {"ATTR": "Y"} guard -- conditions that must ALL hold before anything is required.
        Map<String, String> when = new HashMap<>();
        c.path("when").fields().forEachRemaining(e -> when.put(e.getKey().toUpperCase(), e.getValue().asText()));
        return new BehaviourRule() {
            @Override public RuleSpec spec()
            {
                return spec;
            }

            @Override public void beforeStatusChange(RuleCtx ctx, FakeMbo m, String from, String to) throws MXException
            {
                if (!m.object().equals(obj))
                {
                    return;
                }
                // With a blank domain the raw target is only upper-cased, and a null target
                // becomes "NULL". A mapped value is not upper-cased, so it must match the
                // upper-cased configured status exactly.
                String internal = domain.isEmpty() ? String.valueOf(to).toUpperCase() : ctx.internal(domain, to);
                if (!status.equals(internal))
                {
                    return;
                }
                // An empty "when" always passes. A null attribute never equals its expected value,
                // so the rule then does nothing.
                for (Map.Entry<String, String> w : when.entrySet())
                {
                    if (!w.getValue().equalsIgnoreCase(m.getString(w.getKey())))
                    {
                        return;
                    }
                }
                // Attributes are checked in config order, and only the first null one is reported,
                // together with the raw target status.
                for (String attr : require)
                {
                    if (m.isNull(attr))
                    {
                        throw ctx.reject(m.object(), attr, to);
                    }
                }
            }
        };
    }
}
