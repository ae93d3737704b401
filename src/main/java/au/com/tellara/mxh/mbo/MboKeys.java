/*
 * FakeRuntime looks these keys up in the context registry and builds its own default whenever the
 * metadata, options, domains or MXServer registry is empty; a non-empty MXSERVER registry also
 * makes MaximoFake install the static MXServer mock.
 */
package au.com.tellara.mxh.mbo;

import au.com.tellara.mxh.kernel.Key;
import au.com.tellara.mxh.model.MetadataRegistry;
import au.com.tellara.mxh.rules.BehaviourRule;

/** Typed registry keys installed by the MBO components — mxh-mbo's own vocabulary, not the kernel's. */
public final class MboKeys {
    private MboKeys() {}

    public static final Key<MetadataRegistry> METADATA = Key.of("metadata", MetadataRegistry.class);
    /**
     * Rules are read as the full list of registered entries, while the other keys resolve to a
     * single service.
     */
    public static final Key<BehaviourRule> RULES = Key.of("rules", BehaviourRule.class);
    public static final Key<FakeOptions> OPTIONS = Key.of("fakeOptions", FakeOptions.class);
    public static final Key<Domains> DOMAINS = Key.of("domains", Domains.class);
    public static final Key<RuntimePlugins.MxServerConfig> MXSERVER = Key.of("mxserver", RuntimePlugins.MxServerConfig.class);
}
