package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.Citation;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.model.Confidence;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class Assess {

    private static final String SCHEMA = "mxh/schema/assessment.schema.json";
    private static final String SCRIPT_TOUCHED = "mxh/changes/script-touched.json";

    // ---- patterns over script and Java source ---------------------------------------------
    // Group 1 is the optional receiver, group 2 the attribute name.

    /** Direct reads/writes on a row identified by a local variable. */
    private static final Pattern JAVA_ATTR = Pattern.compile(
            "(?:\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*)?\\b(?:getString|getDate|getInt|getLong|getDouble|getBoolean|getMboValue"
          + "|getBytes|isNull|setValue|setValueNull|toBeSaved)\\s*\\(\\s*\"([A-Za-z0-9_.]+)\"");
    /**
     * Accepts single or double quotes, but a narrower method list than JAVA_ATTR: getBytes,
     * setValueNull and toBeSaved are not matched in script.
     */
    private static final Pattern PY_ATTR = Pattern.compile(
            "(?:\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*)?\\b(?:getString|getDate|getInt|getLong|getDouble|getBoolean|getMboValue"
          + "|isNull|setValue)\\s*\\(\\s*[\"']([A-Za-z0-9_.]+)[\"']");
    /** getMboSet("RELATION") with its optional second argument, quoted (group 3) or an expression (group 4). */
    private static final Pattern MBOSET = Pattern.compile(
            "(?:\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*)?\\bgetMboSet\\s*\\(\\s*[\"']([A-Za-z0-9_$]+)[\"']"
          + "\\s*(?:,\\s*(?:[\"']([A-Za-z0-9_]+)[\"']|([^,)\"']+)))?");
    /** {@code local = expr ;} — records what a variable was derived from. */
    private static final Pattern ASSIGN = Pattern.compile(
            "(?:^|[;(\\s])(?:(?:final\\s+)?[A-Z][A-Za-z0-9_<>\\[\\]]*\\s+)?([a-z_][A-Za-z0-9_]*)\\s*=(?!=)\\s*([^;]+)");
    /** A row variable: something that only exists by walking the set that produced it. */
    private static final Pattern ROW_OF = Pattern.compile(
            "\\b([A-Za-z_][A-Za-z0-9_]*)\\s*\\.\\s*(?:moveFirst|moveNext|movePrev|moveLast|getMbo|moveTo|next|first)\\s*\\(");

    /** A supertype named after {@code extends} or {@code implements}. */
    private static final Pattern CLASS_HINT = Pattern.compile(
            "\\b(?:extends|implements)\\s+([A-Za-z_][A-Za-z0-9_.]*)");

    /** The package a Java file declares. */
    private static final Pattern JAVA_PACKAGE = Pattern.compile(
            "^\\s*package\\s+([A-Za-z0-9_.]+)\\s*;");
    /** A class or interface declared in a Java file. */
    private static final Pattern JAVA_CLASS = Pattern.compile(
            "^\\s*(?:(?:public|final|abstract|static)\\s+)*(?:class|interface)\\s+([A-Za-z_][A-Za-z0-9_]*)");

    /** A reference to another script by name through {@code invokeScript}. */
    private static final Pattern INVOKE_SCRIPT = Pattern.compile(
            "invokeScript\\s*\\(\\s*[\"']([A-Za-z0-9_]+)[\"']");

    /** The relationship name passed to {@code getMboSet}. */
    private static final Pattern REL = Pattern.compile(
            "getMboSet\\s*\\(\\s*[\"']([A-Za-z0-9_]+)[\"']");

    /** An explicit hint of the object a script runs on. */
    private static final Pattern OBJ_HINT = Pattern.compile(
            "mxh:object\\s*=\\s*([A-Za-z0-9_]+)|mboname\\s*=\\s*\"([A-Za-z0-9_]+)\""
          + "|objectName\\s*=\\s*\"([A-Za-z0-9_]+)\""
          + "|^\\s*(?:#|//|--)\\s*(?:launch\\s*point|object)\\s*[:=]\\s*(?:on\\s+)?([A-Za-z][A-Za-z0-9_]*)",
            Pattern.CASE_INSENSITIVE);

    /** An attribute named in XML by {@code dataattribute}. */
    private static final Pattern XML_ATTR = Pattern.compile(
            "\\bdataattribute\\s*=\\s*\"([A-Za-z0-9_.]+)\"");

    /** A dotted psdi name, e.g. {@code psdi.mbo.Mbo}. */
    private static final Pattern PSDI_CALL = Pattern.compile("\\b(psdi\\.[A-Za-z0-9_.]+)\\b");
    /** A psdi name in its slash-delimited JVM form. */
    private static final Pattern PSDI_JVM_NAME = Pattern.compile("psdi(/[A-Za-z_$][A-Za-z0-9_$]*)+");
    /** A quoted word of 3 to 64 characters. */
    private static final Pattern LITERAL = Pattern.compile("[\"']([A-Za-z][A-Za-z0-9_.-]{2,63})[\"']");

    /**
     * Static, so whatever it holds outlives a single run and is shared by every run in the same
     * JVM.
     */
    private static Set<String> scriptNamedCache;

    /**
     * Only confidence is checked; a null kind, object or attribute still builds, and shows as
     * "null" in the error text.
     */
    private record Finding(String grade, String kind, String object, String attribute,
                           String message, Confidence confidence, String evidence, List<String> sites) {
        Finding {
            // The class is consulted, never defaulted: a finding must state what proves it.
            if (confidence == null)
                throw new HarnessException("finding without an evidence-confidence class: "
                        + kind + " " + object + "." + attribute
                        + " \u2014 every finding must state what proves it (see Confidence)");
        }
    }

    public static int run(Map<String, List<String>> o, Path root) {
        String fromArg = Main.required(o, "from");
        // A relative --from is resolved against root and an absolute one is used as given, e.g.
        // root /work with from pkgs/a gives /work/pkgs/a.
        Path pkg = Paths.get(fromArg).isAbsolute() ? Paths.get(fromArg) : root.resolve(fromArg);
        // A path that is missing or names a file passes null rather than the path, so only an
        // existing directory is ever set as the package.
        Citation.withinPackage(Files.isDirectory(pkg) ? pkg : null);
        // The try opens only after the package is set, so the finally always has a value to clear.
        try {
            return runIn(o, root, fromArg, pkg);
        } finally {
            // Runs on every exit, a thrown HarnessException included, so the package set above
            // never carries over to whatever runs next in the same JVM.
            Citation.withinPackage(null);
        }
    }

}
