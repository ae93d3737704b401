package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.mbo.FakeMbo;
import au.com.tellara.mxh.mbo.FakeRecord;
import au.com.tellara.mxh.mbo.FakeRuntime;

import java.util.List;
import java.util.Map;

import psdi.util.MXApplicationException;

/* ============================================================ context ======================================================================== */

/**
 * The {@link BehaviourRule}'s view of the runtime: lookups that return fakes, domain mapping, and the two
 * ways to surface a violation.
 */
public final class RuleCtx
{
    private final FakeRuntime rt;

    /**
     * Every warn and reject is tagged with this rule, so each rule needs its own context.
     */
    private final BehaviourRule rule;

    public RuleCtx(FakeRuntime rt, BehaviourRule rule)
    {
        this.rt = rt;
        this.rule = rule;
    }

    /** Record lookup by exact-match attributes. */
    public List<FakeRecord> query(String object, Map<String, ?> equals)
    {
        return rt.query(object, equals);
    }

    /** The internal value of a domain value. */
    public String internal(String domain, String value)
    {
        return rt.domains().internal(domain, value);
    }

    /** View a {@link FakeRecord} as a fake. */
    public FakeMbo view(FakeRecord r)
    {
        return rt.view(r);
    }

    /** The MAXIMO version as a string. */
    public String version()
    {
        return rt.version().toString();
    }

    /** Build the {@link MXApplicationException} a rule should throw. */
    public MXApplicationException reject(String object, Object... params)
    {
        return rt.reject(rule, object, params);
    }

    /** Record a warn-mode outcome. */
    public void warn(String object, Object... params)
    {
        rt.warn(rule, object, params);
    }
}
