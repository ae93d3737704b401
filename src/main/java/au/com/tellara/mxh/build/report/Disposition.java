package au.com.tellara.mxh.build.report;

import au.com.tellara.mxh.model.Confidence;

import java.util.Locale;

/**
 * The five moves a finding can be given.
 *
 * <p>A proposal is derived from the finding alone: its kind, grade and
 * confidence class (see {@link #propose}). A move typed by the customer is
 * read back with {@link #parse}.</p>
 */
public enum Disposition {

    /**
     * parse matches these constant names; the label is only displayed. Renaming a constant
     * therefore changes which typed moves are recognised.
     */
    RETAIN("Retain", "keep it as it is; confirm it on the upgraded system"),
    CHANGE("Change", "change the cited code, screen or row before cutover"),
    REPLACE("Replace", "replace it with what the target ships for the same purpose"),
    RETIRE("Retire", "remove it; nothing supplied needs it on the target"),
    INVESTIGATE("Investigate", "read it against the target before deciding");

    private final String label;
    private final String meaning;

    Disposition(String label, String meaning) {
        this.label = label;
        this.meaning = meaning;
    }

    public String label() {
        return label;
    }

    /** What the move asks, for the legend. */
    public String meaning() {
        return meaning;
    }

    /** A proposal and the sentence that makes it readable. */
    public record Proposal(Disposition disposition, String rationale) {
    }

    /**
     * The move named by a typed label, case-insensitive and trimmed.
     * Returns null for a null or unknown label.
     */
    public static Disposition parse(String s) {
        if (s == null) {
            return null;
        }
        try {
            // valueOf matches constant names, not labels. This works because each label is its
            // constant name in different case. Locale.ROOT keeps the upper-casing independent of
            // the default locale, so a Turkish locale cannot turn "retire" into a name that fails
            // to match.
            return Disposition.valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Propose the move a finding's facts support, and name the fact that
     * supports it. Only kind, grade, confidence class and whether sites
     * were cited are read.
     */
    public static Proposal propose(String kind, String grade, Confidence confidence, boolean hasSites) {
        // Only A1, A2, A3 and B1 count as strong; every other class, and null, is weak. This flag
        // is read only by the removed and missing cases.
        boolean strong = confidence == Confidence.A1 || confidence == Confidence.A2
                || confidence == Confidence.A3 || confidence == Confidence.B1;
        // kind must not be null, because a switch on a null String throws NullPointerException.
        // Most branches also call confidence.name(), so they need a non-null confidence.
        switch (kind) {
            // Local extensions: the target cannot know these, so they are
            // carried forward as they are.
            case "local-extension":
            case "local-extension-object":
            case "screen-field-local-extension":
            case "config-local-extension":
            case "maf-local-extension":
                // Returned whatever the grade, confidence or sites.
                return new Proposal(RETAIN,
                        "Your own column or object: in your export, not in IBM's dictionary at either release. An in-place upgrade carries it forward; confirm it on the upgraded system.");
            // The upgrade itself refuses a source below the accepted level.
            case "source-level-unsupported":
                return new Proposal(CHANGE,
                        "The source is below the level IBM's Manage upgrade accepts (A1: its own gate refuses it). Apply the fix pack first; every other package waits on this one.");
            // The definition is gone at the target: something has to point
            // at a different one.
            case "class-removed":
            case "method-removed":
            case "config-class-removed":
                return new Proposal(REPLACE,
                        "The type or member is gone at the target (" + confidence.name()
                                + "). What references it has to point at what the target ships for the same purpose.");
            // The row points at a thing that stops being supplied.
            case "crontask-removed":
            case "property-removed":
            case "domain-removed":
            case "config-removed":
            case "intobject-removed":
            case "maf-intobject-removed":
                return new Proposal(REPLACE,
                        "The target no longer ships what this row points at. Re-apply its intent through the target's equivalent, or retire the row if nothing needs it.");
            // The synonym names an internal value the target's domain
            // stopped carrying; the mapping has to follow the domain.
            case "domain-value-missing":
                return new Proposal(CHANGE,
                        "The synonym maps to an internal value the target's domain does not carry. Re-map it to a value the target accepts before the row is used.");
            // Something the source relies on is absent at the target.
            case "attribute-removed":
            case "object-removed":
            case "relationship-removed":
            case "attribute-absent":
            case "object-absent":
            // The reverse direction: a config row names what the target
            // does not define, so loading it cannot work there.
            case "config-attribute-missing":
            case "config-object-missing":
            case "maf-attribute-missing":
                // All eight kinds above fall through to here. hasSites matters only with strong
                // evidence; weak evidence yields INVESTIGATE whether or not sites were cited.
                if (strong) {
                    return new Proposal(hasSites ? CHANGE : INVESTIGATE,
                            hasSites
                                    ? "The removal is stated by IBM's own evidence (" + confidence.name()
                                    + ") and a cited site depends on it. The site has to change before cutover."
                                    : "The removal is stated by IBM's own evidence (" + confidence.name()
                                    + ") but no supplied line was seen to depend on it. Confirm nothing outside the supplied surfaces does.");
                }
                // Weaker evidence: two dictionaries disagreeing is not
                // corroborated by anything else.
                return new Proposal(INVESTIGATE,
                        "A difference between two dictionaries that nothing corroborates (" + confidence.name()
                                + "). Confirm on the target whether the attribute is gone, an add-on's, or renamed, before changing code for it.");
            // Open ownership or provider questions: nothing to change until
            // they are answered against the target.
            case "screen-control-unknown":
            case "screen-owner-unresolved":
            case "screen-field-target-witness":
            case "product-scope":
            case "target-presence-review":
            case "target-class-reference":
            case "domain-value-target-witness":
                return new Proposal(INVESTIGATE,
                        "Resolve the stated ownership or provider question against the intended target before assigning a change.");
            // The target's registry rejects the screen element or property.
            case "screen-property-unknown":
            case "control-removed":
            case "maf-element-unknown":
            case "maf-property-unknown":
                return new Proposal(CHANGE,
                        "The target's own registry (" + confidence.name()
                                + ") does not accept it. Change the screen before it is imported.");
            // Definitions that still exist at the target but changed.
            case "type-changed":
            case "length-changed":
            case "scale-changed":
            case "persistence-changed":
            case "required-changed":
            case "config-attribute-changed":
            case "maf-attribute-changed":
                // Only the exact, case-sensitive grade BLOCKING earns CHANGE. Any other grade,
                // including null, falls through to INVESTIGATE.
                if ("BLOCKING".equals(grade)) {
                    return new Proposal(CHANGE,
                            "A redefinition a cited site depends on, corroborated (" + confidence.name()
                                    + "). The site has to be read against the new definition and changed.");
                }
                // A captured difference with no witnessed dependency behind it.
                return new Proposal(INVESTIGATE,
                        "The column still exists with a different definition. Whether a cited site cares is a judgement about the code, not a fact in the dictionary.");
            default:
                // Unrecognised kinds are never proposed a fix.
                if ("ENVIRONMENT".equals(grade)) {
                    return new Proposal(INVESTIGATE,
                            "Differs between these two systems rather than between the releases. Confirm against the target system itself.");
                }
                return new Proposal(INVESTIGATE,
                        "The evidence class (" + confidence.name()
                                + ") licenses the observation, not the decision. Read the site against the target before deciding.");
        }
    }

}
