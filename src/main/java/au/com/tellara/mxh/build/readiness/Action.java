package au.com.tellara.mxh.build.readiness;

import java.util.List;

/** One finding read as a thing to understand and do. */
public record Action(
    String id, Bucket bucket,
    String title,            // plain language — names the fix, not the defect class
    String found,            // "Found: ..."   → we saw
    String why,              // "Why: ..."     → what arrives at the new version without it
    String todo,             // "To do: ..."   → verb · object · location, no inference
    String doneWhen,         // "Done when: ..."
    String owner,            // "Owner: ..."
    String when,             // "When: ..."    → timing, never an effort verdict
    List<String> evidence,   // where to look, verbatim
    List<Source> sources     // where IBM or a third party says you should be
) {
    /**
     * The heading titles a group of actions, and the tag is its short label.
     */
    public enum Bucket {
        MUST_FIX   ("Must fix before cutover", "Must fix"),
        REWIRE     ("Rewire for containers", "Rewire"),
        RETEST     ("Retest after upgrade", "Retest"),
        CLEAN_UP   ("Clean up before you move", "Clean up"),
        CHECK      ("Your data and fields", "Check");

        public final String heading;
        public final String tag;

        Bucket(String heading, String tag) {
            this.heading = heading;
            this.tag = tag;
        }
    }

    public record Source(String label, String url) {}

    /**
     * The lists are copied so the record cannot be changed through them. List.copyOf throws on a
     * null list or a null element.
     */
    public Action {
        evidence = List.copyOf(evidence);
        sources  = List.copyOf(sources);
    }
}
