/*
 * Reads the labor, crew-labor, status-domain and inactive-status names from a rule's
 * configuration, with defaults, and finds a crew's inactive members through RuleCtx. inactiveLabor
 * queries crew-labor rows by crew code, then each member's labor rows by LABORCODE. It maps each
 * STATUS through the domain before comparing it with the inactive value.
 */
package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeRecord;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Crew ↔ labor relationship traversal shared by the crew rules. Operates only on the
 * {@link RuleCtx} abstraction.
 */
final class CrewSupport {

    final String laborObj;
    final String crewLaborObj;
    final String statusDomain;
    final String inactive;

    CrewSupport(JsonNode c) {
        this.laborObj = c.path("laborObject").asText("LABOR");
        this.crewLaborObj = c.path("crewLaborObject").asText("AMCREWLABOR");
        this.statusDomain = c.path("laborStatusDomain").asText("LABORSTATUS");
        this.inactive = c.path("inactiveStatus").asText("INACTIVE");
    }

    /** Labor codes of the crew's members that are currently INACTIVE. */
    List<String> inactiveLabor(RuleCtx c, String crew, Object orgid) {
        List<String> out = new ArrayList<>();
        Map<String, Object> key = new HashMap<>();
        key.put("AMCREW", crew);
        // When orgid is null, neither query is narrowed by organisation, so members from any
        // organisation sharing the crew code are included.
        if (orgid != null) key.put("ORGID", orgid);
        for (FakeRecord cl : c.query(crewLaborObj, key)) {
            Map<String, Object> lk = new HashMap<>();
            lk.put("LABORCODE", cl.get("LABORCODE"));
            if (orgid != null) lk.put("ORGID", orgid);
            for (FakeRecord l : c.query(laborObj, lk)) {
                if (inactive.equalsIgnoreCase(c.internal(statusDomain, String.valueOf(l.get("STATUS"))))) {
                    // A code is added once per matching labor row, so it can repeat if several
                    // membership rows name the same labor.
                    out.add(String.valueOf(l.get("LABORCODE")));
                }
            }
        }
        return out;
    }

    /**
     * Returns the default values as an immutable list when the node yields no strings.
     */
    static List<String> list(JsonNode n, String... dflt) {
        List<String> l = Json.stringList(n);
        return l.isEmpty() ? List.of(dflt) : l;
    }
}
