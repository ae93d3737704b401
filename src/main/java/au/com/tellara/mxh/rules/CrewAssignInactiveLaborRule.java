/*
 * Rejects setting a crew attribute to a crew that contains inactive labor. Configured targets map
 * each object name to the attribute holding the crew code. beforeSetValue looks up the record's
 * object in that map and, for a matching non-empty value, asks CrewSupport for inactive members in
 * the record's organisation.
 */
package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.mbo.FakeMbo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.util.MXException;

/**
 * rule.crew-assign-inactive-labor — assigning a crew that contains inactive labor is
 * rejected. beforeSetValue shape, using {@link CrewSupport#inactiveLabor}.
 * <p>
 * Shape:
 * <pre>{targets:[{object,attr}], laborObject, crewLaborObject, laborStatusDomain,
 *        inactiveStatus}</pre>
 */
public final class CrewAssignInactiveLaborRule extends RulePlugin {

    @Override public String id() { return "rule.crew-assign-inactive-labor"; }

    @Override
    protected BehaviourRule create(RuleSpec spec, JsonNode c) {
        CrewSupport cs = new CrewSupport(c);
        final Map<String, String> targets = new HashMap<>();
        // Object names are upper-cased to match m.object(). A later target for the same object
        // replaces an earlier one, and a missing attr defaults to AMCREW.
        c.path("targets").forEach(t -> targets.put(t.path("object").asText().toUpperCase(),
                t.path("attr").asText("AMCREW").toUpperCase()));
        // With no targets configured, only ASSIGNMENT.AMCREW is guarded.
        if (targets.isEmpty()) targets.put("ASSIGNMENT", "AMCREW");

        return new BehaviourRule() {
            @Override public RuleSpec spec() { return spec; }

            @Override
            public void beforeSetValue(RuleCtx ctx, FakeMbo m, String attr, Object value) throws MXException {
                String crewAttr = targets.get(m.object());
                // The incoming attr is compared exactly against the upper-cased target name. A
                // null or empty value skips the check, so clearing the crew is never rejected.
                if (crewAttr == null || !crewAttr.equals(attr) || value == null || value.toString().isEmpty()) return;
                List<String> bad = cs.inactiveLabor(ctx, value.toString(), m.raw("ORGID"));
                if (!bad.isEmpty()) {
                    throw ctx.reject(m.object(), value.toString(), String.join(",", bad));
                }
            }
        };
    }
}
