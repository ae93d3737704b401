package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeMbo;
import au.com.tellara.mxh.mbo.FakeRecord;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import psdi.util.MXException;

/**
 * rule.cascade-status — when an object reaches one of the "toStatus" statuses, set the status of
 * its related records.
 *
 * config:
 *   { "object": "...", "toStatus": ["ACTIVE"],
 *     "cascade": { "object": "...",
 *                  "via": { "object": "...", "carry": { "CASCADEATTR": "VIAATTR" } },
 *                  "statusAttr": "STATUS", "setStatus": "OPEN", "skipStatusIn": ["..."] },
 *     "domain": "" }
 *
 * Fires in afterStatusChange of the trigger object. Without "via" the cascade rows are the related
 * rows of the trigger; with "via" each intermediate row carries key attributes onto a query of the
 * cascade object. "setStatus" defaults to the trigger's new status; rows whose current status is in
 * "skipStatusIn" are left alone.
 */
public final class CascadeStatusRule extends RulePlugin {

  @Override public String id() { return "rule.cascade-status"; }

  @Override protected BehaviourRule create(RuleSpec spec, JsonNode c) {
    String obj = c.path("object").asText("").toUpperCase();
    String domain = c.path("domain").asText("");
    var to = Json.stringList(c.path("toStatus"));
    final JsonNode cas = c.path("cascade");
    // This wraps the cascade config as a "related" condition so Cond's related-row lookup is
    // reused when there is no "via".
    Cond cond = new Cond(Json.MAPPER.createObjectNode().set("related", cas));   // reuse related-query
    return new BehaviourRule() {
      @Override public RuleSpec spec() { return spec; }

      /** Related rows, optionally reached through an intermediate object (cascade "via"). */
      private List<FakeRecord> targets(RuleCtx ctx, FakeMbo m) {
        JsonNode via = cas.path("via");
        if (via.isObject() && via.hasNonNull("object")) {
          // trigger -> via relation -> cascade.object : copy key attrs through each via row
          Cond hop = new Cond(Json.MAPPER.createObjectNode().set("related", via));
          List<FakeRecord> out = new ArrayList<>();
          // via row "carries" keys onto the cascade query
          for (var v : hop.relatedRows(ctx, m)) {
            var key = new LinkedHashMap<String,Object>();
            via.path("carry").fields().forEachRemaining(e -> {
              // In "carry", the key is the cascade attribute and the value names the via-row
              // attribute to read.
              Object val = v.get(e.getValue().asText().toUpperCase());
              if (val != null) key.put(e.getKey().toUpperCase(), val);
            });
            // A via row with none of the carried attributes set adds no rows. Rows reached through
            // several via rows appear, and are set, more than once.
            if (!key.isEmpty()) out.addAll(ctx.query(cas.path("object").asText().toUpperCase(), key));
          }
          return out;
        }
        return cond.relatedRows(ctx, m);
      }

      @Override public void afterStatusChange(RuleCtx ctx, FakeMbo m, String was, String now)
          throws MXException {
        // m.object() is compared as-is against the upper-cased config name.
        if (!m.object().equals(obj)) return;
        // compare in internal (domain) form
        String internal = domain.isEmpty() ? String.valueOf(now).toUpperCase()
            : ctx.internal(domain, now).toUpperCase();
        var toSet = Cond.statuses(ctx, domain, to);
        // An empty toStatus list means any new status triggers the cascade.
        if (!toSet.isEmpty() && !toSet.contains(internal)) return;

        String statusAttr = cas.path("statusAttr").asText("STATUS").toUpperCase();
        // Without setStatus, targets take the trigger's new status in internal form.
        String newStatus = cas.hasNonNull("setStatus") && !domain.isEmpty()
            ? ctx.internal(domain, cas.path("setStatus").asText()).toUpperCase()
            : cas.path("setStatus").asText(internal).toUpperCase();
        var skip = Cond.statuses(ctx, domain, Json.stringList(cas.path("skipStatusIn")));

        for (var r : targets(ctx, m)) {
          Object cur = r.get(statusAttr);
          // A target with no current status is never skipped.
          if (cur != null && skip.contains(String.valueOf(cur).toUpperCase())) continue;
          ctx.view(r).put(statusAttr, newStatus);
        }
      }
    };
  }
}
