package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.mbo.FakeMbo;
import au.com.tellara.mxh.mbo.FakeRecord;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import psdi.util.MXException;

/**
 * rule.crew-auto-inactivate — when a labor goes INACTIVE, every crew it belongs to is
 * set INACTIVE. afterStatusChange shape, using {@link CrewSupport}.
 * <p>
 * Shape:
 * <pre>{laborObject, crewLaborObject, crewObject, crewInactiveStatus, laborStatusDomain,
 *        inactiveStatus}</pre>
 */
public final class CrewAutoInactivateRule extends RulePlugin {

    @Override public String id() { return "rule.crew-auto-inactivate"; }

    @Override
    protected BehaviourRule create(RuleSpec spec, JsonNode c) {
        CrewSupport cs = new CrewSupport(c);
        final String crewObj = c.path("crewObject").asText("AMCREW");
        final String crewInactive = c.path("crewInactiveStatus").asText("INACTIVE");

        return new BehaviourRule() {
            @Override public RuleSpec spec() { return spec; }

            @Override
            public void afterStatusChange(RuleCtx ctx, FakeMbo m, String from, String to) throws MXException {
                // Reacts only when the new status maps internally to the inactive value. laborObj
                // is compared without upper-casing.
                if (!m.object().equals(cs.laborObj) || !cs.inactive.equalsIgnoreCase(ctx.internal(cs.statusDomain, to))) return;
                Map<String, Object> k = new HashMap<>();
                // Memberships are found by LABORCODE. One that carries an ORGID other than the
                // labor's belongs to another organisation's labor and is passed over.
                k.put("LABORCODE", m.raw("LABORCODE"));
                for (FakeRecord cl : ctx.query(cs.crewLaborObj, k)) {
                    if (m.raw("ORGID") != null && cl.get("ORGID") != null
                            && !String.valueOf(cl.get("ORGID")).equals(String.valueOf(m.raw("ORGID")))) continue;
                    Map<String, Object> ck = new HashMap<>();
                    ck.put("AMCREW", cl.get("AMCREW"));
                    // ORGID narrows the crew lookup only when the membership row carries one.
                    if (cl.get("ORGID") != null) ck.put("ORGID", cl.get("ORGID"));
                    for (FakeRecord crew : ctx.query(crewObj, ck)) {
                        // crewInactive is written literally to STATUS, not translated through any
                        // domain.
                        ctx.view(crew).put("STATUS", crewInactive);
                    }
                }
            }
        };
    }
}
