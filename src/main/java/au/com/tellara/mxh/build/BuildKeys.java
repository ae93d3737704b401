/*
 * Declares the keys for the build's source, generator and emitter registries, and the event types
 * the build logs. BuildPipeline looks the registries up by these keys and emits the start, source,
 * emit-file and end events. BuildSession.produce emits PRE_GENERATE, then CANDIDATE, then
 * GENERATED, and emits FINDING when either live station rejects an artifact.
 */
package au.com.tellara.mxh.build;

import au.com.tellara.mxh.build.emit.Emitter;
import au.com.tellara.mxh.build.gen.Generator;
import au.com.tellara.mxh.build.source.Source;
import au.com.tellara.mxh.kernel.EventType;
import au.com.tellara.mxh.kernel.Key;

import com.fasterxml.jackson.databind.node.ObjectNode;

/** Build-phase registries and lifecycle events. */
public final class BuildKeys {
    private BuildKeys() {}

    /**
     * BuildPipeline visits each of these three registries in the order its ids() returns, so that
     * order is the order in which plugins run.
     */
    public static final Key<Source> SOURCES = Key.of("sources", Source.class);
    public static final Key<Generator> GENERATORS = Key.of("generators", Generator.class);
    public static final Key<Emitter> EMITTERS = Key.of("emitters", Emitter.class);

    // durable lifecycle events — the log is the build audit trail
    public static final EventType<ObjectNode> GEN_START = EventType.durable("gen/start", ObjectNode.class);
    public static final EventType<ObjectNode> SOURCE_LOADED = EventType.durable("source/loaded", ObjectNode.class);
    // live, rejectable — plugin stations
    public static final EventType<Artifact> PRE_GENERATE = EventType.live("artifact/pre-generate", Artifact.class);
    /**
     * Receives pre.payload() from PRE_GENERATE rather than the artifact first passed in; rejection
     * here is logged as a "warn" finding, not "info".
     */
    public static final EventType<Artifact> CANDIDATE = EventType.live("artifact/candidate", Artifact.class);
    /**
     * Carries the accepted artifact as a JSON tree; replay counts these events to report how many
     * artifacts the logged build produced.
     */
    public static final EventType<ObjectNode> GENERATED = EventType.durable("artifact/generated", ObjectNode.class);
    public static final EventType<ObjectNode> FINDING = EventType.durable("finding", ObjectNode.class);
    public static final EventType<ObjectNode> LLM = EventType.durable("llm/exchange", ObjectNode.class);
    public static final EventType<ObjectNode> EMIT_FILE = EventType.durable("emit/file", ObjectNode.class);
    public static final EventType<ObjectNode> GEN_END = EventType.durable("gen/end", ObjectNode.class);
}
