package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.build.BuildSession;

/**
 * One input to the build; loads its text for the given session.
 */
public interface Source {
    /**
     * Implementations may throw any exception, so callers handle load failures themselves.
     */
    String load(BuildSession session) throws Exception;
}
