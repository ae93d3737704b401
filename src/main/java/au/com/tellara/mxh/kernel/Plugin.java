package au.com.tellara.mxh.kernel;

import com.fasterxml.jackson.databind.JsonNode;

/** Applied once per enabled row whose {@code plugin} equals {@link #id()}. */
public interface Plugin {
    /** This id is the plugin's identity towards the kernel. */
    String id();

    void apply(PluginContext pc, JsonNode config) throws Exception;
}
