package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeMbo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Set;

import psdi.util.MXException;

/**
 * Guards edits to named {@code attributes} on one object. A change is refused (or only warned on when
 * {@code onViolation} is {@code "warn"}) when {@code forbid} is set, when the record's status is one of
 * {@code frozenWhenStatusIn}, when the new value is one of {@code forbidValues}, or when a numeric value
 * falls outside {@code min}/{@code max}.
 *
 * <pre>{@code
 * { "type": "rule.field-guard", "object": "WORKORDER",
 *   "attributes": ["CALNUM"], "frozenWhenStatusIn": ["COMP", "CLOSE", "CAN"] }
 * { "type": "rule.field-guard", "object": "WORKORDER",
 *   "attributes": ["ITEMSETID"], "forbid": true }
 * { "type": "rule.field-guard", "object": "ASSET",
 *   "attributes": ["CALNUM"], "min": 1, "max": 5000 }
 * }</pre>
 */
public final class FieldGuardRule extends RulePlugin
{
    @Override public String id()
    {
        return "rule.field-guard";
    }

    @Override protected BehaviourRule create(RuleSpec spec, JsonNode c)
    {
        // Any onViolation other than "warn" in any case, including a missing one, rejects rather
        // than warns.
        boolean warnOnly = "warn".equalsIgnoreCase(c.path("onViolation").asText("reject"));
        String obj = c.path("object").asText("").toUpperCase();
        List<String> attrs = Cond.upper(Json.stringList(c.path("attributes")));
        // Block edits to attrs while the record is in one of these statuses.
        List<String> frozen = Json.stringList(c.path("frozenWhenStatusIn"));
        String statusAttr = c.path("statusAttr").asText("STATUS").toUpperCase();
        String domain = c.path("domain").asText("");
        // Values (or a numeric range) a change to attrs may not introduce.
        List<String> forbidValues = Cond.upper(Json.stringList(c.path("forbidValues")));
        Double min = c.has("min") ? c.path("min").asDouble() : null;
        Double max = c.has("max") ? c.path("max").asDouble() : null;
        boolean forbid = c.path("forbid").asBoolean(false);
        Cond cond = new Cond(c);
        return new BehaviourRule() {
            @Override public RuleSpec spec()
            {
                return spec;
            }

            @Override public void beforeSetValue(RuleCtx ctx, FakeMbo m, String attr, Object value) throws MXException
            {
                // The object name must match the upper-cased config exactly, while the attribute
                // name is matched regardless of case.
                if (!m.object().equals(obj) || !attrs.contains(attr.toUpperCase()))
                {
                    return;
                }
                if (!cond.fires(ctx, m, value))
                {
                    return;
                }
                // Checks run in a fixed order: forbid, frozen status, forbidden value, then range.
                // The first hit warns or rejects and ends the call, so one edit gets at most one
                // outcome.
                if (forbid)
                {
                    if (warnOnly)
                    {
                        ctx.warn(m.object(), attr, value);
                    }
                    else
                    {
                        throw ctx.reject(m.object(), attr, value);
                    }
                    return;
                }
                // A record with a null status is never frozen. The warn or reject carries the
                // current status, not the new value.
                if (!frozen.isEmpty())
                {
                    Set<String> frozenSet = Cond.statuses(ctx, domain, frozen);
                    String cur = m.getString(statusAttr);
                    if (cur != null && frozenSet.contains(cur.toUpperCase()))
                    {
                        if (warnOnly)
                        {
                            ctx.warn(m.object(), attr, cur);
                        }
                        else
                        {
                            throw ctx.reject(m.object(), attr, cur);
                        }
                        return;
                    }
                }
                // A null value never matches. Values compare as upper-cased strings, so the number
                // 12 matches a "12" entry.
                if (!forbidValues.isEmpty() && value != null && forbidValues.contains(String.valueOf(value).toUpperCase()))
                {
                    if (warnOnly)
                    {
                        ctx.warn(m.object(), attr, value);
                    }
                    else
                    {
                        throw ctx.reject(m.object(), attr, value);
                    }
                    return;
                }
                // Only Number values are range-checked, so a numeric string passes. Bounds are
                // inclusive: with min 1 and max 5000, both 1 and 5000 pass, while 0 and 5000.5
                // fail.
                if ((min != null || max != null) && value instanceof Number num)
                {
                    double dval = num.doubleValue();
                    boolean bad = (min != null && dval < min) || (max != null && dval > max);
                    if (bad && warnOnly)
                    {
                        ctx.warn(m.object(), attr, value);
                    }
                    else if (bad)
                    {
                        throw ctx.reject(m.object(), attr, value);
                    }
                }
            }
        };
    }
}
