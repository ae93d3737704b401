/*
 * Turns one rule config row into a registered BehaviourRule, gated by the configured platform
 * version. apply builds the spec, parses the version and assembles a payload of id, version,
 * summary, optional since/until, evidence and assumptions. That payload is emitted as a durable
 * inactive or active event, so either outcome leaves a trace. Subclasses supply only create, and
 * since apply is final, the gate and trace always run.
 */
package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.EventType;
import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.kernel.Plugin;
import au.com.tellara.mxh.kernel.PluginContext;
import au.com.tellara.mxh.mbo.MboKeys;
import au.com.tellara.mxh.model.MaxVersion;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/* ============================================================ plugin ========================================================================= */

/** Base for every {@code rule.*}: carries the rule's provenance, applies the version gate, emits the durable
 * active/inactive trace, and registers the compiled {@link BehaviourRule}. */
public abstract class RulePlugin implements Plugin
{
    public static final EventType<ObjectNode> RULE_INACTIVE = EventType.durable("rule/inactive", ObjectNode.class);

    public static final EventType<ObjectNode> RULE_ACTIVE = EventType.durable("rule/active", ObjectNode.class);

    /** Compile the rule (already bound to its provenance). */
    protected abstract BehaviourRule create(RuleSpec spec, JsonNode config);

    @Override public final void apply(PluginContext pc, JsonNode config)
    {
        RuleSpec spec = RuleSpec.from(pc.rowId(), config);
        MaxVersion v = MaxVersion.parse(pc.ctx().config().version());
        ObjectNode payload = Json.MAPPER.createObjectNode()
                .put("rule", spec.id()).put("version", v.toString()).put("summary", spec.summary());
        if (spec.since() != null)
        {
            payload.put("since", spec.since());
        }
        if (spec.until() != null)
        {
            payload.put("until", spec.until());
        }
        ArrayNode ev = payload.putArray("evidence");
        spec.evidence().forEach(ev::add);
        ArrayNode as = payload.putArray("assumptions");
        spec.assumptions().forEach(as::add);

        // since and until may be null here. An out-of-range version skips create entirely, so the
        // subclass never parses the config.
        if (!v.within(spec.since(), spec.until()))
        {
            pc.ctx().events().emit(RULE_INACTIVE, payload);
            return;                                                   // version-gated out: never registers
        }
        // The rule is registered before the active event, so a RULE_ACTIVE listener finds it under
        // the spec id in MboKeys.RULES.
        pc.register(MboKeys.RULES, spec.id(), create(spec, config));
        pc.ctx().events().emit(RULE_ACTIVE, payload);
    }
}
