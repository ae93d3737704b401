package au.com.tellara.mxh.rules;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeMbo;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import psdi.util.MXException;

/**
 * rule.derive-field — set other fields on this object when a trigger condition holds.
 * Two timings, one rule:
 * <ul>
 *   <li><b>immediate</b> — {@code afterSetValue}, when one of the {@code onSetOf}
 *       attributes (or any attribute, if none are listed) is set.</li>
 *   <li><b>deferred</b> — {@code beforeSave}, once per save, only when there is no
 *       {@code onSetOf}.</li>
 * </ul>
 * {@code cond.fires()} gates <i>when</i>; {@code $value} binds to the inbound value
 * immediately and to null deferred. A {@code $ref} whose value is null leaves the target
 * untouched; under {@code onlyIfNull} only null targets are filled.
 * Shape:
 * <pre>{object, onSetOf?[], when?…, compare?[], onlyIfNull?,
 *        set{TARGET:$value|$ATTR|literal, …}}</pre>
 */
public final class DeriveFieldRule extends RulePlugin {

    @Override public String id() { return "rule.derive-field"; }

    @Override
    protected BehaviourRule create(RuleSpec spec, JsonNode c) {
        final String obj = c.path("object").asText("").toUpperCase();
        final List<String> triggers = Cond.upper(Json.stringList(c.path("onSetOf")));
        final boolean onlyIfNull = c.path("onlyIfNull").asBoolean(false); // non-clobbering
        final JsonNode set = c.path("set");
        final Cond cond = new Cond(c);

        return new BehaviourRule() {
            @Override public RuleSpec spec() { return spec; }

            @Override
            public void afterSetValue(RuleCtx ctx, FakeMbo m, String attr, Object value) throws MXException {
                // With no onSetOf, this runs on every attribute set, and beforeSave also runs, so
                // both timings apply.
                if (!triggers.isEmpty() && !triggers.contains(attr.toUpperCase())) return;
                apply(ctx, m, value);
            }

            @Override
            public void beforeSave(RuleCtx ctx, FakeMbo m) throws MXException {
                // With onSetOf configured, only the immediate path applies.
                if (!triggers.isEmpty()) return; // immediate (has onSetOf): afterSetValue owns it
                apply(ctx, m, null); // deferred: settled record state
            }

            private void apply(RuleCtx ctx, FakeMbo m, Object inbound) {
                if (!m.object().equals(obj)) return;
                // Deferred calls pass a null inbound, so any $value term in compare fails and the
                // rule does not fire.
                if (!cond.fires(ctx, m, inbound)) return;
                set.fields().forEachRemaining(e -> {
                    String target = e.getKey().toUpperCase();
                    // onlyIfNull: null-only fill, never clobber an existing value.
                    if (onlyIfNull && !m.isNull(target)) return;
                    JsonNode v = e.getValue();
                    Object out;
                    // Any text starting with "$" is a reference, so a literal cannot begin with
                    // "$". Only lowercase "$value" binds the inbound value; "$VALUE" reads
                    // attribute VALUE.
                    if (v.isTextual() && v.asText().startsWith("$")) {
                        String ref = v.asText().substring(1);
                        out = "value".equals(ref) ? inbound : m.raw(ref.toUpperCase());
                        if (out == null) return;
                    } else {
                        // Numbers and booleans keep their JSON type. Everything else is stored as
                        // text.
                        out = v.isNumber() ? v.numberValue() : (v.isBoolean() ? v.booleanValue() : v.asText());
                    }
                    m.put(target, out);
                });
            }
        };
    }
}
