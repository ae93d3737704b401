/*
 * Rejects a status change that would make a crew active while any of its labor members is
 * inactive. The crew object, crew status domain and active value come from the configuration, with
 * defaults. The same node builds a CrewSupport for the labor lookup, and the returned rule
 * overrides only beforeStatusChange.
 */
package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.mbo.FakeMbo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import psdi.util.MXException;

/**
 * rule.crew-activate-inactive-labor — activating a crew (CREWSTATUS → ACTIVE) is
 * rejected when any labor in it is inactive (LABORSTATUS). beforeStatusChange shape,
 * using {@link CrewSupport#inactiveLabor}.
 * <p>
 * Shape:
 * <pre>{crewObject, crewStatusDomain, activeStatus,
 *        laborObject, crewLaborObject, laborStatusDomain, inactiveStatus}</pre>
 */
public final class CrewActivateInactiveLaborRule extends RulePlugin {

    @Override public String id() { return "rule.crew-activate-inactive-labor"; }

    @Override
    protected BehaviourRule create(RuleSpec spec, JsonNode c) {
        CrewSupport cs = new CrewSupport(c);
        final String crewObj = c.path("crewObject").asText("AMCREW");
        final String crewDomain = c.path("crewStatusDomain").asText("CREWSTATUS");
        final String active = c.path("activeStatus").asText("ACTIVE");

        return new BehaviourRule() {
            @Override public RuleSpec spec() { return spec; }

            @Override
            public void beforeStatusChange(RuleCtx ctx, FakeMbo m, String from, String to) throws MXException {
                // The target status is mapped to its internal value before the case-insensitive
                // compare, so any domain value meaning ACTIVE triggers the check; records of other
                // objects pass untouched.
                if (!m.object().equals(crewObj) || !active.equalsIgnoreCase(ctx.internal(crewDomain, to))) return;
                List<String> bad = cs.inactiveLabor(ctx, m.getString("AMCREW"), m.raw("ORGID"));
                if (!bad.isEmpty()) {
                    // The rejection carries the crew code and the offending labor codes joined by
                    // commas, for example L1,L2.
                    throw ctx.reject(m.object(), m.getString("AMCREW"), String.join(",", bad));
                }
            }
        };
    }
}
