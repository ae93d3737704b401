/*
 * Holds the command line's help text as data and prints it. A static ordered map from command name
 * to Entry is built once when the class loads, and every printer reads that map. usageLine joins
 * its keys; top walks the Group constants in declaration order and prints each group's commands,
 * in map order, under the group's title; command prints one entry in full. A name typed by a user
 * passes through canonical first, which maps an alias to its command and returns null for anything
 * the map lacks. The map, the alias table and each entry's lists are unmodifiable, so the help
 * cannot change after class initialisation.
 */
package au.com.tellara.mxh.build.cli;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The CLI's own description of itself: every subcommand's group, summary,
 * usage line, flags and notes, and the listings printed from them.
 */
public final class Help {

    /**
     * Every member is static and the map is built during class initialisation, so no instance is
     * ever needed.
     */
    private Help() {}

    /** The section a command is grouped under in the listing. */
    public enum Group {
        /** Produce the assessment. */
        ASSESS("Assess an upgrade"),
        /** Build, verify and reproduce fixture output. */
        GENERATE("Generate and verify test data"),
        /** Licence, keys and the metadata packs. */
        LICENCE("Licence and packs"),
        /** Build the packs that ship with the jar; their defaults are
         *  paths inside a repository checkout. */
        PUBLISH("Build the shipped data (run these in a checkout — their defaults are repository paths)"),
        /** Long-running processes rather than one-shot commands. */
        SERVICE("Run a service");

        /**
         * The heading top prints above the group's commands; it is printed as given, with no
         * padding or truncation.
         */
        private final String title;
        /**
         * Each constant passes its heading here once, so a new group needs only a new constant
         * with a title. Its position among the constants sets where its section prints.
         */
        Group(String title) { this.title = title; }
        public String title() { return title; }
    }

    /**
     * One subcommand.
     *
     * @param group    the section it prints under
     * @param summary  one line, shown in the listing
     * @param synopsis the usage line, arguments included but without the
     *                 leading {@code mxh}
     * @param flags    one line per flag
     * @param notes    anything the flags cannot say: exit codes, what it
     *                 writes, what it needs to run, and where the worked
     *                 example lives
     */
    public record Entry(Group group, String summary, String synopsis,
                        List<String> flags, List<String> notes) {
        /**
         * List.copyOf gives each entry its own unmodifiable copy, so later changes to the caller's
         * list cannot alter printed help. It throws NullPointerException on a null list or a null
         * line, which would surface when the class loads. An empty list stays empty, and command
         * then skips that whole block.
         */
        public Entry {
            flags = List.copyOf(flags);
            notes = List.copyOf(notes);
        }
    }

    /** Flag lines shared by several commands. */
    private static final String SHARED_PROFILE =
            "--profile <id>              required. Profile to compose, from mxh/profiles/<id>.yaml.";

    /**
     * Used by generate, generate-all, replay, verify, dump-config, change-watch-stubs and serve,
     * so a wording change here reaches all seven. Flag lines pad the flag to column 28 so
     * descriptions line up in the detailed listing.
     */
    private static final String SHARED_SEARCH_DIR =
            "--search-dir <dir>          extra directory holding profiles/ and bundles/. Repeatable.";
    /**
     * Shared by the same seven commands as the search-dir line; dump-config exists to show what
     * this overlay did.
     */
    private static final String SHARED_SET =
            "--set <row.path=value>      overlay applied last. Repeatable. See configuration.md.";
    /**
     * Used only by generate, generate-all, replay and verify. Commands whose output root defaults
     * elsewhere write their own --out line instead.
     */
    private static final String SHARED_OUT_BUILD =
            "--out <dir>                 output root. Default build/mxh.";

    /** Every subcommand, in the order they print; the group decides the
     *  section. */
    public static final Map<String, Entry> COMMANDS = commands();

    /**
     * Insertion order here is the order commands print inside each group and the order of names in
     * usageLine. The comment banners mark blocks of entries, but the Group argument, not the
     * banner, decides the section. Any non-constant static field this method read would have to be
     * declared above COMMANDS, or it would still be null when the map is built.
     */
    private static Map<String, Entry> commands() {
        // A LinkedHashMap keeps insertion order. Putting a name a second time would replace the
        // earlier entry while keeping its original position, and the map would show no error.
        var m = new LinkedHashMap<String, Entry>();

        // ---- Assess -----------------------------------------------------

        m.put("assess", new Entry(Group.ASSESS,
                "What breaks moving a system from one release to another.",
                "assess --from <package|version> [--to 9.2] [options]",
                List.of(
                "--from <dir|version>        required. An input package directory holding manifest.yaml,",
                "                            or a bare release such as 7.6.1.3 for the flag form.",
                "--to <version>              target release. Required in the flag form; a package's",
                "                            manifest declares it, and this overrides it.",
                "--scripts-only              assess from IBM's own upgrade scripts alone. Use this for a",
                "                            release no Manage image ships a dictionary for (7.6.x).",
                "--solutions <a,b>           industry add-ons in play, e.g. oilandgas,hse. Applied to both",
                "                            sides of the comparison.",
                "--export <dir>              the customer's own data-dictionary export.",
                "--target-evidence <dir>     completed, checksummed target lab snapshot; positive witness",
                "                            for fields and products. Preserves the signed comparison packs.",
                "--code <dir>                a source directory to scan. Repeatable.",
                "--java-jars <path>          a jar of compiled customisations to scan. Repeatable.",
                "--configuration <dir>       their own configuration tables as JSON: escalations, cron",
                "                            tasks, actions, workflow conditions, comm templates, domains,",
                "                            properties. See docs/cli-reference.md, the configuration surface.",
                "--role-based-apps <dir>     their MAF application definitions (app.xml): every datasource and",
                "                            field binding checked through its object structure, every element and",
                "                            property against IBM's own applications at the target.",
                "--decisions < file>          the reviewer's per-finding decisions (YAML or JSON): retain,",
                "                            change, replace, retire or investigate, by whom and when. Printed",
                "                            beside mxh's own proposal, never over it. A package names its",
                "                            own with `decisions:` in manifest.yaml; this overrides it.",
                "--preflight                 inventory the package and stop: what each surface holds, what",
                "                            was declared not supplied, what is silent and what supplying",
                "                            it would add. Writes preflight.md and preflight.json; assesses",
                "                            nothing.",
                "--objects <A,B>             limit to these objects.",
                "--baseline <dir>            a previous assessment output, to report what moved since.",
                "--pdf                       also write PDF. Needs a headless Chrome, Chromium or Edge",
                "                            already on the machine; set MXH_BROWSER if it is somewhere odd.",
                "--sign <key.pem>            sign the report set.",
                "--out <dir>                 output directory. Default build/mxh-assess. --output is a synonym."),
                List.of(
                "Writes readiness.html (open first: what must change, owner, when, done when), assessment.md",
                "and the partner set: brief.html, report.html, evidence.html, explorer.html, findings.xlsx. Nothing contacts",
                "a network and nothing of the customer's leaves the machine.",
                "Worked end to end in docs/assessing-an-upgrade.md.")));

        // The --export, --code and --java-jars lines repeat those in assess word for word, but as
        // literals rather than shared constants, so wording changes must be copied by hand. This
        // default output directory differs from assess, so closure runs do not overwrite the
        // assessment they read.
        m.put("verify-closure", new Entry(Group.ASSESS,
                "After the upgrade: per finding, closed, not closed, or could not be checked.",
                "verify-closure --baseline <assessment dir> [options]",
                List.of(
                "--baseline <dir>            required. The assessment being closed.",
                "--export <dir>              the upgraded system's data-dictionary export.",
                "--code <dir>                a source directory to scan. Repeatable.",
                "--java-jars <path>          a jar of compiled customisations to scan. Repeatable.",
                "--customer <name>           name for the report header.",
                "--out <dir>                 output directory. Default build/mxh-closure. --output is a synonym."),
                List.of("A surface that was not supplied is reported as unchecked, never as a closure.")));

        // The synopsis shows the three sources as alternatives in parentheses. A flag too long for
        // the 28-column field, such as --structures with its four choices, goes on a line of its
        // own, and its description starts on the next line at column 28.
        m.put("collect", new Entry(Group.ASSESS,
                "Build the input package from the customer's Maximo: by database, by API, or from a Migration Manager package.",
                "collect --out <dir> --release <from> --to <target> (--smp <dir> [--db-url <jdbc>] | --url <maximo> | --package <zip>) [options]",
                List.of(
                "--out <dir>                 the package directory to write; mxh assess --from <dir> reads it.",
                "--release <version>         the release the customer is on (estate.release).",
                "--to <version>              the target release.",
                "--solutions <a,b>           industry add-ons installed. Default none.",
                "--customer <name>           name for the manifest.",
                "--smp <dir>                 the SMP folder: products, maximo.properties (the database), the JDBC",
                "                            driver in lib, and the deployed customisation classes.",
                "--db-url <jdbc url>         the database, when not read from maximo.properties.",
                "--db-user <user>            read-only database user. Default from maximo.properties.",
                "--db-password-env <NAME>    environment variable holding the password. Default MXH_DB_PASSWORD.",
                "--jdbc-jar <path>           the driver jar, when not found in the SMP folder's lib.",
                "--url <maximo base url>     REST instead of the database, e.g. https://host/maximo.",
                "--apikey-env <NAME>         environment variable holding the apikey. Default MXH_APIKEY.",
                "--os TABLE=OS[/childkey]    override the object structure a table is read through. Repeat with commas.",
                "--package <zip>             a Migration Manager package the customer exported from the DM* structures,",
                "                            for a site that opens neither the database nor the API.",
                "--structures <auto|few|one|shipped>",
                "                            auto (default): the customer's temporary MXH_* structures when the site serves",
                "                            them (the few plan, then the one plan), else the shipped one for that table;",
                "                            few or one: that plan only; shipped: the defaults only.",
                "--structures-script <dir>   write mxh-structures-create.py, mxh-structures-remove.py and mxh-structures.md:",
                "                            the temporary structures a customer creates so --url can read every table on",
                "                            a release whose shipped structures do not expose it. No data is read.",
                "--structures-plan <few|one> few (default): five structures on IBM's relationships (dictionary, domains,",
                "                            scripts, security, configuration); one: MXH_META, everything under one root.",
                "--capture-script <dir>      write mxh-capture.ps1: built-in PowerShell a customer runs on a laptop that",
                "                            reaches Maximo, saving the pages --url would read. User ids are hashed and",
                "                            other person fields dropped before anything is written.",
                "--captured <dir>            read saved pages instead of the live API; accepts --os overrides",
                "                            for customer-specific structures and UTF-8 BOM pages. A capture with",
                "                            no available surfaces is an error, not a successful empty package.",
                "--exported <date>           the date to record. Default today."),
                List.of(
                "Four ways to hand a Maximo over, all producing the same package: the customer exports it themselves",
                "(sql/export-dd.sql, docs/handing-over.md), or a Migration Manager package they export, or this command",
                "reads the database, or this command reads the REST API. The customer picks; nothing downstream changes.",
                "Writes the dictionary, scripts, presentations, launch points, configuration, security (counts and",
                "one-way hashes, never a user id), MAXVARS, products and the deployed classes as one package with a",
                "manifest. A table the source cannot serve leaves its surface declared not_supplied with the reason.",
                "Passwords and apikeys come from the environment and are never written.")));

        // --contact has no flag line of its own; it is described inside the --partner line,
        // matching how the synopsis pairs the two.
        m.put("publish-report", new Entry(Group.ASSESS,
                "The public rendering of an assessment: every finding, none of the method.",
                "publish-report --from <assessment dir> --out <dir> [--pdf] [--partner <name> --contact <contact>]",
                List.of(
                "--from <dir>                the output directory of an mxh assess run (assessment.json, assessment.md).",
                "--out <dir>                 where the public set goes. Default build/mxh-public.",
                "--pdf                       also print brief, report and evidence to PDF with the browser on the machine.",
                "--partner <name>            name on the cover of the partner documents; --contact <contact> beside it."),
                List.of(
                "Rewrites the assessment so a page shows the findings, grades, owners, actions, closure tests and",
                "decisions exactly as delivered, and none of how mxh knew: no IBM script name, no image or registry,",
                "no derivation. Run id and counts are unchanged. Refuses to write a page that still names the method.",
                "The website's sample is published this way by mxh integration.")));

        // Only --from is marked required in the synopsis; the notes say what the run writes and
        // how far a confirmed finding's meaning goes.
        m.put("decision-report", new Entry(Group.ASSESS,
                "Turn an existing assessment into a prioritized, traceable decision register without rewriting its findings.",
                "decision-report --from <assessment dir> [--estate <input package>] [--highlights <json>] [--out <dir>]",
                List.of(
                "--from <dir>                directory containing assessment.json.",
                "--estate <dir>              optional input package with configuration/crontaskinstance.json",
                "                            for explicit inactive cron-instance evidence.",
                "--highlights <json>         optional reviewer first-decision queue: checked findingRefs",
                "                            and/or sourceChecks (requires --estate for file checks).",
                "--out <dir>                 output directory. Default build/mxh-decision."),
                List.of(
                "Writes decision.html, decision.json and actions.xlsx. Original finding indices, grades,",
                "evidence and sites remain in the trace appendix. Confirmed means static target incompatibility,",
                "not a reproduced live outage or upgrade sign-off. No customer data is uploaded.")));

        // Grouped under Assess although its default output is a path inside the repository source
        // tree, like the Publish commands' defaults.
        m.put("baselines", new Entry(Group.ASSESS,
                "Assess every release-to-release move from our own packs, with no customer data.",
                "baselines [--out < file>]",
                List.of(
                "--out < file>                Default mxh-mbo/src/main/resources/mxh/changes/baselines.json."),
                List.of(
                "Includes direct-versus-staged route comparison. Minutes to run; commit the result.")));

        // Takes a --base release rather than --from and --to; the default of 9.2 appears both in
        // the synopsis and in the flag line, so a change must touch both.
        m.put("ecosystem", new Entry(Group.ASSESS,
                "Every harvested industry add-on's real footprint on a release.",
                "ecosystem [--base 9.2] [--out < file>]",
                List.of(
                "--base <version>            release to measure against. Default 9.2.",
                "--out < file>                Default mxh-mbo/src/main/resources/mxh/changes/ecosystem.json."),
                List.of(
                "New objects, extended objects, attributes added. No customer data. Seconds to run.")));

        // ---- Generate ---------------------------------------------------

        m.put("init", new Entry(Group.GENERATE,
                "Scan a Maximo codebase and write a working mxh/ configuration.",
                "init [--dir .] [--version 9.2] [options]",
                List.of(
                "--dir <dir>                 repository to scan. Default the current directory.",
                "--version <version>         Maximo version to profile for. Default 9.2.",
                "--id <name>                 bundle name. Default the directory name.",
                "--no-generate               write the config only, skip the first generate.",
                "--force                     overwrite an existing mxh/ configuration.",
                "--out <dir>                 output root. Default build/mxh."),
                List.of("Writes mxh/bundles/<id>.yaml and mxh/profiles/mas-9.{0,1,2}.yaml, then generates once.",
                        "Nothing outside mxh/ and --out is written.")));

        // Built almost entirely from the shared flag constants, with one flag of its own. The note
        // documents the exit code for error findings, which --allow-errors suppresses.
        m.put("generate", new Entry(Group.GENERATE,
                "Build fixtures, stubs and the drift report for one profile.",
                "generate --profile <id> [options]",
                List.of(SHARED_PROFILE, SHARED_OUT_BUILD, SHARED_SEARCH_DIR, SHARED_SET,
                "--allow-errors              do not fail the run on error findings."),
                List.of("Exits 1 when a finding is logged at error severity, unless --allow-errors.")));

        // Passes an empty notes list, so command prints the flags block and nothing after it. The
        // profile list default is spelled out in the synopsis, the flag line, and again in verify.
        m.put("generate-all", new Entry(Group.GENERATE,
                "Generate for several profiles in one run.",
                "generate-all [--profiles mas-9.0,mas-9.1,mas-9.2,mas-9.3] [options]",
                List.of(
                "--profiles <a,b>            comma-separated. Default mas-9.0,mas-9.1,mas-9.2,mas-9.3.",
                SHARED_OUT_BUILD, SHARED_SEARCH_DIR, SHARED_SET,
                "--allow-errors              do not fail the run on error findings."),
                List.of()));

        // Takes the same four shared lines as generate, without --allow-errors; its note gives
        // exit 1 on any mismatch.
        m.put("replay", new Entry(Group.GENERATE,
                "Rebuild every artefact from the log alone and diff it against the lock.",
                "replay --profile <id> [--out build/mxh]",
                List.of(SHARED_PROFILE, SHARED_OUT_BUILD, SHARED_SEARCH_DIR, SHARED_SET),
                List.of("No sources, no network, no model. Exits 1 on any mismatch.")));

        // Uses the same comma-separated profile flag text as generate-all but has no
        // --allow-errors line. Its note names exit 1 as the gate result, matching the "gate
        // failed" exit code in top's legend.
        m.put("verify", new Entry(Group.GENERATE,
                "CI gate: the generated bytes match the lock and the log chain is intact.",
                "verify [--profiles mas-9.0,...] [--out build/mxh]",
                List.of(
                "--profiles <a,b>            comma-separated. Default mas-9.0,mas-9.1,mas-9.2,mas-9.3.",
                SHARED_OUT_BUILD, SHARED_SEARCH_DIR, SHARED_SET),
                List.of("Exits 1 if a generated byte moved without the log moving with it.")));

        // Has no --out line because it prints to the console; the synopsis abbreviates --set to
        // show its argument form.
        m.put("dump-config", new Entry(Group.GENERATE,
                "Print the composed configuration for a profile, as YAML.",
                "dump-config --profile <id> [--set row.path=value]",
                List.of(SHARED_PROFILE, SHARED_SEARCH_DIR, SHARED_SET),
                List.of("The fastest way to see what a --set overlay actually did.")));

        // Notes are printed one element per line with no rewrapping, so each string here is
        // exactly one printed line.
        m.put("import-dd", new Entry(Group.GENERATE,
                "Import a customer's own data-dictionary export as project metadata.",
                "import-dd --version 9.2 [--dir inputs/dd/9.2] [options]",
                List.of(
                "--version <version>         required. The release this export came from.",
                "--dir <dir>                 the export. Default inputs/dd/<version>.",
                "--dest <dir>                Default src/test/resources/mxh/metadata-project.",
                "--objects <A,B>             limit to these objects."),
                List.of(
                "Project metadata overrides pack metadata, so objects become complete rather than",
                "partial and unknown-attribute findings stop being noise. The export never leaves the", "machine.",
                "mxh export-sql dictionary prints the SQL that produces the export.")));

        // ---- Licence and packs ------------------------------------------

        m.put("doctor", new Entry(Group.LICENCE,
                "Check this machine is ready to run an assessment.",
                "doctor",
                List.of(
                "--dir <dir>                 check the packs in this directory instead of the jar's."),
                List.of(
                "Checks Java 17 or newer, the jar in use, every pack's integrity and signature, the",
                "licence, a browser for --pdf and the console encoding, and says what to do about each.",
                "Exits 0 when an assessment can run and 1 when it cannot. A missing browser is a note:",
                "every report is written as HTML without one. Offline.")));

        // Sits among the licence entries but is grouped ASSESS, so top prints it last in the
        // Assess section, while usageLine lists it between doctor and version. Its first five flag
        // lines are positional parts, not flags; all is the default.
        m.put("export-sql", new Entry(Group.ASSESS,
                "Print the read-only SELECTs that build an input package.",
                "export-sql [dictionary|security|launch-points|configuration|all] [--out < file>]",
                List.of(
                "dictionary                  the four dictionary tables, plus ALNDOMAIN, one CSV each.",
                "security                    groups, grants, restrictions and membership counts, as JSON.",
                "launch-points               SCRIPTLAUNCHPOINT and LAUNCHPOINTVARS, as JSON.",
                "configuration               every configuration table an assessment reads, as JSON.",
                "all                         every part. The default.",
                "--out < file>                write to a file instead of the console."),
                List.of(
                "Plain SELECTs: the same text runs on Db2, Oracle and SQL Server. The columns are the ones",
                "mxh collect reads, so a hand export and a collected one match. Nothing is written to", "the database.")));
        // Has no flags, so command prints the usage line and then the note directly, with one
        // blank line between.
        m.put("version", new Entry(Group.LICENCE,
                "Print the mxh build and metadata pack versions.",
                "version",
                List.of(),
                List.of("mxh --version prints the same line.")));

        // The only target in ALIASES, so "license" reaches this entry too; command prints the
        // heading with the spelling used here. Subcommands and their own options are written as
        // flag lines.
        m.put("licence", new Entry(Group.LICENCE,
                "Show the licence (the packs are free to use), install a key, or issue one.",
                "licence <status|install|keygen|issue> [options]",
                List.of(
                "status                      the packs' licence and any key installed. The default subcommand.",
                "install --key <key>         write the key to $MXH_HOME/licence, mode 600.",
                "keygen [--out <dir>]        publisher: a new Ed25519 keypair. Default the current directory.",
                "issue --signing-key < file> --org <name> [--days 365] [--id <id>] [--expiry <date>]",
                "                            publisher: sign a key for one organisation."),
                List.of("The packs are free to use; a key is optional and names your organisation for support.",
                        "Offline: no licence server, no phone-home. MXH_LICENCE_KEY beats an installed file.")));

        // The --dir line spans four printed lines, all of which must keep the 28-space indent to
        // stay aligned under the description column.
        m.put("pack", new Entry(Group.LICENCE,
                "List the shipped dictionaries, or check their integrity and signatures.",
                "pack <list|verify|stamp|sign> [options]",
                List.of(
                "list                        pack, version, file count, integrity, signature.",
                "verify                      non-zero exit if a file was edited or a signature fails.",
                "stamp [--pack-version <v>]  publisher: hash every metadata file. Default this month.",
                "sign --signing-key < file>   publisher: sign the manifest.",
                "--dir <dir>                 read the packs from this directory instead. list and verify",
                "                            otherwise use a metadata checkout if there is one below you,",
                "                            and the packs inside the running jar if there is not.",
                "                            stamp and sign write files, so they always need a checkout.",
                "--version <v>               limit to one release. Repeatable."),
                List.of(
                "Read integrity=ok signature=valid on every row before quoting anything off a pack.",
                "A pack that fails either is not evidence. Worth running in CI.",
                "Read from a jar, integrity covers every file the manifest lists; a classpath cannot be",
                "asked what else is in it, so an extra file is the one thing only a checkout can catch.")));

        // ---- Publish ----------------------------------------------------

        m.put("compile-snapshots", new Entry(Group.PUBLISH,
                "Turn Tellara record snapshots into shipped pack metadata.",
                "compile-snapshots --version 9.2 [options]",
                List.of(
                "--version <version>         required.",
                "--snapshots <dir>           Default snapshots/tellara.",
                "--dest <dir>                Default mxh-mbo/src/main/resources/mxh/metadata."),
                List.of()));

        // The synopsis marks both --version and --objects as required; the notes give the
        // environment variables it needs and the command to run next for the same version.
        m.put("refresh-tellara", new Entry(Group.PUBLISH,
                "Pull fresh object records from Tellara into the snapshots directory.",
                "refresh-tellara --version 9.2 --objects WORKORDER,LABOR",
                List.of(
                "--version <version>         required.",
                "--objects <A,B>             required. Comma-separated object names.",
                "--snapshots <dir>           Default snapshots/tellara."),
                List.of(
                "Needs MXH_TELLARA_MCP_URL, and MXH_TELLARA_TOKEN if the endpoint wants one.",
                "Follow it with compile-snapshots for the same version.")));

        // Mixes the shared profile, search-dir and set lines with two literal lines whose defaults
        // point inside the repository.
        m.put("change-watch-stubs", new Entry(Group.PUBLISH,
                "A rule-shaped YAML stub for every Change Watch item a profile does not model.",
                "change-watch-stubs --profile <id> [options]",
                List.of(
                SHARED_PROFILE,
                "--feed < file>               Default snapshots/tellara/change-watch/feed.md.",
                "--out <dir>                 Default build/change-watch-stubs.",
                SHARED_SEARCH_DIR, SHARED_SET),
                List.of(
                "Each stub carries since, evidence and empty assumptions; object and attribute are",
                "left as prompts for a human to fill in.")));

        // Its notes promise a non-zero exit on any gap and say the check is static.
        m.put("verify-psdi-shim", new Entry(Group.PUBLISH,
                "Check every member mxh-psdi-shim declares against the real IBM psdi.* API.",
                "verify-psdi-shim [--corpus corpus/api] [--out < file>]",
                List.of(
                "--corpus <dir>              harvested API corpus. Default corpus/api.",
                "--out < file>                Default docs/psdi-shim-compat.md."),
                List.of(
                "By name and JVM descriptor, per version. Static: never touches a live Maximo classpath.",
                "Exits non-zero on any gap.")));

        // --check switches this command from writing the package to verifying it; the default
        // directory is the same word as the flag's own default.
        m.put("integration", new Entry(Group.PUBLISH,
                "Build the versioned package www.mxh-site.example consumes.",
                "integration [--out integration] [--check]",
                List.of(
                "--out <dir>                 Default integration.",
                "--check                     verify the package is current instead of writing it."),
                List.of(
                "Releases, canonical copy, the claim registry, the report schema and the sample.",
                "No packs, no corpus, no product source.")));

        // ---- Service ----------------------------------------------------

        m.put("ui", new Entry(Group.SERVICE,
                "Open mxh in your browser: a form for every command, live output, and your reports.",
                "ui [--port 0] [--no-open]",
                List.of(
                "--port <n>                  Default 0, which picks a free port and prints the address.",
                "--no-open                   print the address and do not open a browser."),
                List.of(
                "Everything the page does is an ordinary mxh command run on this machine. Each form shows",
                "the command line it builds, with a Copy button, so what you click once can go into a script",
                "or CI. Type a command line into the bar at the top instead and the form fills itself in.",
                "Reports a run writes open from the page. It listens on 127.0.0.1 only, needs no network,",
                "and asks for the token in the address it prints. Run it from your project folder: relative",
                "paths and ./mxh resolve there. Stop with Ctrl+C.")));

        // Takes repeatable --fixtures; the "..." in the synopsis shows the repetition, and the
        // note says the process runs until stdin closes or it is stopped.
        m.put("serve", new Entry(Group.SERVICE,
                "A live OSLC endpoint over the fake, for driving an integration by hand.",
                "serve --profile <id> [--fixtures <dir>]... [--port 0]",
                List.of(
                SHARED_PROFILE,
                "--fixtures <dir>            a directory holding index.json. Repeatable.",
                "--variants                  load fixture variants as well as the base rows.",
                "--port <n>                  Default 0, which picks a free port and prints it.",
                SHARED_SEARCH_DIR, SHARED_SET),
                List.of("Runs until stdin closes or the process is stopped.")));

        // Four flags are marked required. The --apikey-env and --scrub descriptions each continue
        // on a second line at column 28.
        m.put("record", new Entry(Group.SERVICE,
                "Record real responses from a live Maximo into fixtures.",
                "record --base <url> --version 9.2 --os <structure> --object <NAME> [options]",
                List.of(
                "--base <url>                required. e.g. https://host/maximo.",
                "--version <version>         required.",
                "--os <structure>            required. Object structure, e.g. mxapiwodetail.",
                "--object <NAME>             required. Object name, e.g. WORKORDER.",
                "--where <clause>            OSLC where clause.",
                "--select <fields>           Default *.",
                "--schema                    also fetch the JSON schema.",
                "--schema-path <path>        Default /oslc/jsonschemas.",
                "--api-path <path>           Default api.",
                "--http <path>               an extra path to record. Repeatable.",
                "--page-size <n>             Default 50.",
                "--apikey-env <NAME>         environment variable holding the apikey header.",
                "                            Default MXH_APIKEY.",
                "--scrub <A,B>               attributes to blank. Default REPORTEDBY,PHONE,CHANGEBY,",
                "                            PERSONID,EMAILADDRESS,DISPLAYNAME.",
                "--out <dir>                 Default inputs."),
                List.of("The apikey is read from the environment and is never written to a file or a log.")));

        // Both lists follow the same rule as every other entry, but the second note line keeps its
        // own two-space indent, since notes print unindented.
        m.put("mcp", new Entry(Group.SERVICE,
                "Where the MCP server jar is. The CLI does not host it.",
                "mcp",
                List.of(),
                List.of(
                "The server is a separate artefact so an agent can run it without the build classpath:",
                "  java -jar mxh-mcp/target/mxh-mcp.jar      (or ~/.mxh/mxh-mcp.jar from a release)",
                "This command prints that pointer and exits 2.")));

        // The wrapper hides the only reference to the LinkedHashMap, so once commands() returns,
        // the map cannot change; a put through COMMANDS throws UnsupportedOperationException.
        return Collections.unmodifiableMap(m);
    }

    /** Alternative spellings accepted for a command. */
    public static final Map<String, String> ALIASES = Map.of(
            "license", "licence");

    /** The command an argument names, resolving aliases, or null. */
    public static String canonical(String name) {
        // A name not in ALIASES passes through unchanged, so "license" becomes "licence" and
        // "assess" stays "assess". An alias still has to land on a key of COMMANDS, or the next
        // line rejects it.
        String resolved = ALIASES.getOrDefault(name, name);
        // Returns null for any name the map lacks, for example "foo" or an alias whose target was
        // removed; command relies on this null to report an unknown name.
        return COMMANDS.containsKey(resolved) ? resolved : null;
    }

    /** The usage line naming every command, built from the map. Aliases
     *  are not listed. */
    public static String usageLine() {
        // Keys come out in insertion order, not grouped, so export-sql appears between doctor and
        // version. The line grows with every command added and is never wrapped.
        return "usage: mxh <" + String.join("|", COMMANDS.keySet()) + "> [options]";
    }

    /** The top-level listing, structured and grouped. */
    public static void top(PrintStream out) {
        // The header, the two usage lines and the closing sections are fixed text; only the
        // grouped listing between them comes from COMMANDS.
        out.println("mxh — the IBM Maximo upgrade assessment and test harness.");
        out.println();
        out.println("usage: mxh <command> [options]");
        out.println("       mxh help <command>        everything that command takes");
        out.println();
        // Group.values() returns constants in declaration order, so sections print as Assess,
        // Generate, Licence and packs, Publish, then Service.
        for (Group g : Group.values()) {
            // Each group's lines are gathered before printing, so the heading is printed only when
            // at least one command belongs to the group.
            List<String> lines = new ArrayList<>();
            // Scans the whole map once per group, five passes in all. Within a group, commands
            // keep their insertion order.
            for (var e : COMMANDS.entrySet()) {
                if (e.getValue().group() == g) {
                    // Pads the name to 20 characters after a two-space indent. The longest current
                    // name, change-watch-stubs, is 18 characters, so every summary starts in the
                    // same column. A longer name would push only its own summary right, with
                    // nothing cut off.
                    lines.add(String.format("  %-20s %s", e.getKey(), e.getValue().summary()));
                }
            }
            // A group with no commands prints no heading and no blank line.
            if (!lines.isEmpty()) {
                out.println(g.title());
                lines.forEach(out::println);
                // One blank line ends every printed section, which also separates the last section
                // from "Start here".
                out.println();
            }
        }
        // Fixed suggestions, not read from COMMANDS, so renaming ui, licence, pack or assess, or
        // their flags, needs a matching edit here.
        out.println("Start here");
        out.println("  mxh ui                    the same commands in a browser, with forms and live output");
        out.println("  mxh licence status        the packs' licence: free to use, no key needed");
        out.println("  mxh pack                  the shipped dictionaries, with integrity and signature");
        out.println("  mxh assess --from 7.6.1.3 --to 9.2 --scripts-only --out ./round-1");
        out.println();
        // The exit-code legend is plain text here. Each command's own codes appear in its notes,
        // for example 1 for a failed gate in verify.
        out.println("Exit codes: 0 ok · 1 usage error or a gate failed · 2 bad input or I/O");
        out.println("`mxh help <command>` is the full reference on this machine. The longer prose version,");
        out.println("docs/cli-reference.md, ships with the source.");
    }

    /** Detailed help for one command; returns false if it is not one. */
    public static boolean command(String name, PrintStream out) {
        // Resolves aliases first, so "help license" prints the licence entry under its canonical
        // name.
        String key = canonical(name);
        // An unknown name prints nothing at all, leaving the caller to decide what to tell the
        // user from the false result.
        if (key == null) return false;
        Entry e = COMMANDS.get(key);
        // The heading uses the resolved key, not the spelling the user typed.
        out.println("mxh " + key + " — " + e.summary());
        out.println();
        // Prepends "mxh " because every synopsis is stored without the program name.
        out.println("usage: mxh " + e.synopsis());
        // An empty flags list prints neither the blank separator nor any line; version and mcp
        // take this path.
        if (!e.flags().isEmpty()) {
            out.println();
            // Adds a two-space indent to each line. Continuation lines already start with 28
            // spaces, so after the indent they line up under the description column at 30.
            e.flags().forEach(f -> out.println("  " + f));
        }
        // Notes print as stored, without the flags' indent; generate-all and compile-snapshots
        // have none and end after their flags.
        if (!e.notes().isEmpty()) {
            out.println();
            e.notes().forEach(n -> out.println(n));
        }
        // True means the name resolved and the full entry was printed.
        return true;
    }
}
