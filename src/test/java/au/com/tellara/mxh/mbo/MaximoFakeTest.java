/*
 * Boots MaximoFake on the mas-9.2 profile and closes it afterward. The test inserts a work order,
 * reads it back by key, and loads it through a where clause. It then checks that the active
 * status-transition rule allows WAPPR to APPR but rejects APPR to CLOSE.
 */
package au.com.tellara.mxh.mbo;

import org.junit.jupiter.api.Test;

import psdi.mbo.StatefulMboRemote;
import psdi.util.MXException;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class MaximoFakeTest {

    @Test
    void insertsQueriesAndEnforcesTheStatusMatrix() throws Exception {
        try (MaximoFake mx = MaximoFake.boot("mas-9.2")) {
            mx.insert("WORKORDER", Map.of("WONUM", "WO1", "SITEID", "BEDFORD", "ORGID", "EAGLENA", "STATUS", "WAPPR"));
            assertEquals("WAPPR", mx.row("WORKORDER", Map.of("WONUM", "WO1")).orElseThrow().get("STATUS"));
            // Conditions grouped in one pair of parentheses are read as one conjunction.
            StatefulMboRemote wo = (StatefulMboRemote) mx.set("WORKORDER", "(wonum = 'WO1' and siteid = 'BEDFORD')").getMbo(0);
            wo.changeStatus("APPR", null, null, 0L);
            // After the move to APPR, going to CLOSE must throw MXException.
            assertThrows(MXException.class, () -> wo.changeStatus("CLOSE", null, null, 0L));
            assertTrue(mx.activeRules().contains("rule.wo-status-transitions"));
        }
    }
}
