package au.com.tellara.mxh.build;

import au.com.tellara.mxh.kernel.Composer;
import au.com.tellara.mxh.kernel.ComputedConfig;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BuildPipelineTest {

    @TempDir Path dir;

    @Test
    void generateIsRepeatableAndReplayAndVerifyHoldItToTheLock() throws Exception {
        ComputedConfig cfg = new Composer().compose("mas-9.2");
        BuildPipeline.Result a = BuildPipeline.generate(cfg, dir, dir.resolve("a"));
        BuildPipeline.Result b = BuildPipeline.generate(cfg, dir, dir.resolve("b"));
        assertTrue(a.artifacts() > 0);
        assertTrue(a.files().containsKey("reports/drift.md"));
        assertEquals(a.files(), b.files());
        assertEquals(a.logHead(), b.logHead());

        assertEquals(List.of(), BuildPipeline.replay(cfg, dir.resolve("a/mxh.log.jsonl"), dir.resolve("r"),
                dir.resolve("a/mxh.lock.json")).mismatches());
        assertEquals(List.of(), BuildPipeline.verify(dir.resolve("a")));
        Files.writeString(dir.resolve("a/fixtures/ASSET.json"), "{}");
        assertEquals(List.of("fixtures/ASSET.json modified"), BuildPipeline.verify(dir.resolve("a")));
    }
}
