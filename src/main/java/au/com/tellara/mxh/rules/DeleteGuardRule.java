package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeMbo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Set;

import psdi.util.MXException;

/**
 * rule.delete-guard — reject (or warn on) deleting an object while it is in one of the
 * given statuses and its condition fires. beforeDelete shape. All match/related
 * logic is the shared {@link Cond} engine.
 * <p>
 * Shape:
 * <pre>{object, statusIn[], statusAttr(STATUS), domain, related{…}, onViolation(reject|warn)}</pre>
 */
public final class DeleteGuardRule extends RulePlugin {

    @Override public String id() { return "rule.delete-guard"; }

    @Override
    protected BehaviourRule create(RuleSpec spec, JsonNode c) {
        // Any value other than "warn" (case-insensitive) rejects.
        final boolean warnOnly = "warn".equalsIgnoreCase(c.path("onViolation").asText("reject"));
        // Upper-cased here, so m.object() must also be upper-case for the guard to apply.
        final String obj = c.path("object").asText("").toUpperCase();
        final String statusAttr = c.path("statusAttr").asText("STATUS").toUpperCase();
        final String domain = c.path("domain").asText("");
        final List<String> statusIn = Json.stringList(c.path("statusIn"));
        final Cond cond = new Cond(c);

        return new BehaviourRule() {
            @Override public RuleSpec spec() { return spec; }

            @Override
            public void beforeDelete(RuleCtx ctx, FakeMbo m) throws MXException {
                if (!m.object().equals(obj)) return;
                // An empty statusIn skips the status check, and only the condition decides.
                if (!statusIn.isEmpty()) {
                    Set<String> block = Cond.statuses(ctx, domain, statusIn);
                    String cur = m.getString(statusAttr);
                    // A record whose status is null is never guarded.
                    if (cur == null || !block.contains(cur.toUpperCase())) return;
                }
                // Cond reads the same config node, so when/compare/related sit at the rule's top
                // level.
                if (!cond.fires(ctx, m)) return;
                // The count comes from re-querying only the first related block.
                Object[] p = {m.getString(statusAttr), cond.hasRelated() ? cond.relatedRows(ctx, m).size() : 0};
                if (warnOnly) ctx.warn(m.object(), p);
                else throw ctx.reject(m.object(), p);
            }
        };
    }
}
