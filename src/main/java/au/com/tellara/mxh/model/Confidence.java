/*
 * Defines six evidence-confidence classes, each carrying four fixed texts: a summary of the basis,
 * the wording a finding may use, the conclusions it must not draw, and a short limit. Classes
 * whose name starts with A count as stated by the release itself. Text codes are mapped back to
 * constants by name, so the constant names double as the accepted input codes.
 */
package au.com.tellara.mxh.model;

/**
 * The declared basis of a product-/release-knowledge rule, with the wording
 * each class permits and the conclusions it prohibits.
 */
public enum Confidence {

    /**
     * The A classes rest on the release's own scripts, bytecode or registry, which is why isStated
     * reports true for them.
     */
    A1("IBM upgrade-script stated",
            "State it as what the release does, and name the script.",
            "Do not state it as an outcome without checking the target dictionary agrees. A script that drops an attribute and "
                    + "adds it back has redefined it, not removed it.",
            "Do not state it as an outcome without checking the target dictionary agrees."),
    A2("Bytecode/API confirmed",
            "State that the type or member is gone at the target release.",
            "Do not call a member removed when it is still reachable on a supertype. Do not count IBM's own *.unittest.* classes "
                    + "as API changes — that is packaging.",
            "Do not call it gone without checking the target's own inheritance first."),
    A3("Target registry confirmed",
            "State that the target does not accept it, and name the registry.",
            "Do not generalise from one registry to the product. A control the registry rejects is a screen problem, not "
                    + "necessarily a code problem.",
            "Do not generalise from one registry to the product."),
    /**
     * The B classes rest on dictionary dumps: B1 has a corroborating script and B2 has none, so
     * only B2 must avoid calling the difference a release change.
     */
    B1("Dictionary observed and independently corroborated",
            "State it as a release change, naming both the dictionary difference and the corroborating script.",
            "Do not claim the script's specific values. Corroboration says the release touched the attribute; the values still "
                    + "come from the dictionary.",
            "Do not claim the script's specific values."),
    B2("Dictionary observed only",
            "Say \"between these two dictionaries\", and say which two.",
            "Never state it as a release change, and never as something IBM did. A dump is an environment: the difference may "
                    + "be the installed industry solutions, not the release. Say so rather than hiding it.",
            "Never state it as a release change, and never as something IBM did."),
    C("Modelled behaviour",
            "Attribute it to the model and link the rule's evidence and its assumptions.",
            "Do not present it as measured, and do not imply coverage. The modelled rules are a sample of Maximo's behaviour, "
                    + "not a survey of it.",
            "Do not present it as measured, and do not imply coverage.");

    private final String summary;
    private final String permittedWording;
    private final String prohibitedConclusion;
    /**
     * A short form of the prohibited conclusion: for every class except A2 it repeats the opening
     * sentence or sentences of prohibitedConclusion, while A2 words it differently.
     */
    private final String publishedLimit;

    Confidence(String summary, String permittedWording, String prohibitedConclusion, String publishedLimit) {
        this.summary = summary;
        this.permittedWording = permittedWording;
        this.prohibitedConclusion = prohibitedConclusion;
        this.publishedLimit = publishedLimit;
    }

    public String summary() {
        return summary;
    }

    public String permittedWording() {
        return permittedWording;
    }

    public String prohibitedConclusion() {
        return prohibitedConclusion;
    }

    public String publishedLimit() {
        return publishedLimit;
    }

    /** A1/A2/A3: the release itself stated or confirmed the fact. */
    public boolean isStated() {
        // Decided by the first letter of the constant name, so A1, A2 and A3 give true and B1, B2
        // and C give false; any constant added later with a name starting with A would count as
        // stated too.
        return name().charAt(0) == 'A';
    }

    public static Confidence parse(String code) {
        if (code != null) {
            for (Confidence c : values()) {
                // Matching trims the input and ignores case, so " b2 " gives B2.
                if (c.name().equalsIgnoreCase(code.trim())) return c;
            }
        }
        // Both null and unmatched codes end here, and the list of expected codes is written out by
        // hand, so it must change whenever a constant is added or renamed.
        throw new IllegalArgumentException("unknown evidence-confidence class: " + code
                + " (expected one of A1, A2, A3, B1, B2, C)");
    }
}
