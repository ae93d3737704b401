package au.com.tellara.mxh.build.gen;

import au.com.tellara.mxh.build.BuildSession;

/** Produce artifacts: {@code session.produce(artifact)} per generated object/variant. */
public interface Generator {
    /**
     * Any exception thrown here propagates to the caller that runs the generator.
     */
    void generate(BuildSession session) throws Exception;
}
