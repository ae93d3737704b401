package au.com.tellara.mxh.kernel;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.util.List;
import java.util.Locale;

/** What {@link Composer} made of a profile: its settings and rows, and the layers that gave them. */
public final class ComputedConfig {

    private static final YAMLMapper OUT = YAMLMapper.builder()
            .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
            .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES)
            .enable(YAMLGenerator.Feature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS)
            .build();

    private final String profile;
    private final String version;
    private final ObjectNode settings;
    private final List<Row> rows;
    private final List<String> layers;

    ComputedConfig(String profile, String version, ObjectNode settings, List<Row> rows, List<String> layers) {
        this.profile = profile;
        this.version = version;
        this.settings = settings;
        this.rows = rows;
        this.layers = List.copyOf(layers);
    }

    public String profile() { return profile; }
    public String version() { return version; }
    public JsonNode settings() { return settings.deepCopy(); }

    /** Every row in composition order, disabled ones included; copies, so the config stays as composed. */
    public List<Row> rows() { return rows.stream().map(Row::copy).toList(); }

    /** One line per applied layer, in order. */
    public List<String> layers() { return layers; }

    /** The composed config without origins or layers, so its hash depends only on what was composed. */
    public JsonNode toTree() { return tree(false); }

    /** The same tree with the layers and every row's origin. */
    public String toYaml() {
        try {
            return OUT.writeValueAsString(tree(true));
        } catch (Exception e) {
            throw new HarnessException("cannot write the composed config: " + e.getMessage(), e);
        }
    }

    private ObjectNode tree(boolean origins) {
        ObjectNode t = Json.MAPPER.createObjectNode().put("profile", profile).put("version", version);
        if (origins) layers.forEach(t.putArray("layers")::add);
        t.set("settings", settings.deepCopy());
        var rs = t.putArray("rows");
        for (Row r : rows) {
            ObjectNode n = rs.addObject().put("id", r.id).put("plugin", r.plugin)
                    .put("phase", r.phase.name().toLowerCase(Locale.ROOT)).put("disabled", r.disabled);
            n.set("config", r.config.deepCopy());
            if (origins) r.origin.forEach(n.putArray("origin")::add);
        }
        return t;
    }
}
