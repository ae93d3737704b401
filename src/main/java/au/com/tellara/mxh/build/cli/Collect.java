/*
 * Builds an input package from a Maximo estate, or writes helper scripts that prepare or capture
 * one. run picks one row source behind the Rows interface: a JDBC database, the REST API or its
 * saved pages, or a Migration Manager zip. write asks that source for every table that tables()
 * derives from the export-sql text, grouped by surface. It reads all rows first, then writes them
 * as CSV, JSON or one file per script or presentation, plus a manifest naming what was supplied
 * and why the rest was not. The structure plans FEW, ONE and SHIPPED drive both the API reads and
 * the generated Python and PowerShell scripts, so all of them name the same object structures.
 */
package au.com.tellara.mxh.build.cli;

import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * {@code mxh collect}: the input package from the customer's Maximo, by database or by API.
 *
 * <p>Every table is read with the SELECT {@code export-sql} prints for it, so a hand export and a
 * collected one have the same columns. A table the source cannot serve leaves its surface (or,
 * for one table of a surface, {@code <surface>.<TABLE>}) under {@code not_supplied} with the
 * reason. Passwords and apikeys come from the environment and are never written.
 */
public final class Collect {
    private Collect() {}

    /** SCRIPTLAUNCHPOINT → launch-points/scriptlaunchpoint.json. */
    static final List<String> LAUNCH_POINT_COLUMNS = List.of(
            "launchpointname", "autoscript", "launchpointtype", "objectname", "attributename", "objectevent", "condition", "active");
    /** LAUNCHPOINTVARS → launch-points/launchpointvars.json. */
    static final List<String> LAUNCH_POINT_VAR_COLUMNS = List.of(
            "launchpointname", "autoscript", "varname", "varbindingvalue");
    /** AUTOSCRIPT → scripts/&lt;AUTOSCRIPT&gt;.py|.js. */
    static final List<String> SCRIPT_COLUMNS = List.of("autoscript", "scriptlanguage", "source");
    /** MAXPRESENTATION → presentation/&lt;APP&gt;.xml. */
    static final List<String> PRESENTATION_COLUMNS = List.of("app", "presentation");

    /** {file under configuration/, TABLE, columns}. */
    static final Object[][] CONFIG_TABLES = {
            {"escalation.json", "ESCALATION", List.of("escalation", "objectname", "condition", "active", "schedule")},
            {"escrefpoint.json", "ESCREFPOINT", List.of("escalation", "refpointid", "condition")},
            {"escnotification.json", "ESCNOTIFICATION", List.of("escalation", "refpointid", "templateid")},
            {"crontaskdef.json", "CRONTASKDEF", List.of("crontaskname", "classname")},
            {"crontaskinstance.json", "CRONTASKINSTANCE", List.of("crontaskname", "instancename", "active", "schedule")},
            {"action.json", "ACTION", List.of("action", "objectname", "type", "value", "parameter")},
            {"actiongroup.json", "ACTIONGROUP", List.of("action", "member")},
            {"commtemplate.json", "COMMTEMPLATE", List.of("templateid", "objectname", "subject", "message", "tolist", "cclist", "bcclist")},
            {"maxdomain.json", "MAXDOMAIN", List.of("domainid", "domaintype")},
            {"synonymdomain.json", "SYNONYMDOMAIN", List.of("domainid", "value", "maxvalue")},
            {"alndomain.json", "ALNDOMAIN", List.of("domainid", "value")},
            {"maxpropvalue.json", "MAXPROPVALUE", List.of("propname", "propvalue")},
            {"maxifaceout.json", "MAXIFACEOUT", List.of("ifacename", "intobjectname", "description", "ifaceexitclass", "ifaceuserexitclass")},
            {"maxifacein.json", "MAXIFACEIN", List.of("ifacename", "intobjectname", "description", "ifaceexitclass", "ifaceuserexitclass")},
            {"maxhandler.json", "MAXHANDLER", List.of("handlername", "handlerclass")},
            {"maxendpoint.json", "MAXENDPOINT", List.of("endpointname", "handlername")},
            {"maxvars.json", "MAXVARS", List.of("varname", "varvalue")},
            {"maxapps.json", "MAXAPPS", List.of("app", "apptype", "maintbname")},
            {"kpimain.json", "KPIMAIN", List.of("kpiname", "selectstmt", "clause")},
            {"maxrole.json", "MAXROLE", List.of("maxrole", "type", "value")},
    };

    /** {file under configuration/, TABLE, columns}: the workflow tables, read beside the configuration. */
    static final Object[][] WORKFLOW_TABLES = {
            {"wfprocess.json", "WFPROCESS", List.of("processname", "processrev", "objectname", "active", "enabled")},
            {"wfnode.json", "WFNODE", List.of("processname", "processrev", "nodeid", "title")},
            {"wfcondition.json", "WFCONDITION", List.of("processname", "processrev", "nodeid", "condition", "customclass")},
            {"wfaction.json", "WFACTION", List.of("processname", "processrev", "actionid", "action")},
            {"wfassignment.json", "WFASSIGNMENT", List.of("processname", "processrev", "nodeid", "roleid")},
            {"wfsubprocess.json", "WFSUBPROCESS", List.of("processname", "processrev", "nodeid", "subprocessname")},
    };

    /** One table read: its file in the package, the SELECT export-sql prints for it, and its columns. */
    record Table(String surface, String file, String table, String sql, List<String> columns) {}

    /** A source cannot serve a table; the reason goes into the manifest. */
    static final class NotServed extends Exception {
        /**
         * The message is the reason written under not_supplied in the manifest, so it is worded
         * for whoever reads that manifest.
         */
        NotServed(String reason) { super(reason); }
    }

    /** Where the rows come from: the database, the API, saved pages or a Migration Manager package. */
    interface Rows {
        /**
         * Returns one map per row, keyed by lower-case column label. A missing table throws
         * NotServed instead of failing the run, so write can record the gap and carry on with the
         * other tables.
         */
        List<Map<String, Object>> read(Table t) throws NotServed;
    }

    /**
     * Returns 0 on success; every failure is a thrown HarnessException. The two script options are
     * checked first and skip the out, release and to checks entirely. Otherwise the source is
     * chosen in a fixed order: --url or --captured beats --package, which beats the database named
     * by --smp or --db-url.
     */
    public static int run(Map<String, List<String>> o, Path root) {
        if (o.containsKey("structures-script")) return structuresScript(root.resolve(Main.one(o, "structures-script", ".")), Main.one(o, "structures-plan", "few"));
        if (o.containsKey("capture-script")) return captureScript(root.resolve(Main.one(o, "capture-script", ".")), o);
        String out = Main.required(o, "out");
        String release = Main.required(o, "release");
        String to = Main.required(o, "to");
        Path pkg = root.resolve(out);
        // The SMP folder is used whatever the row source: products and deployed classes are taken
        // from it. For the database source it also supplies maximo.properties and the lib jars.
        Path smp = o.containsKey("smp") ? root.resolve(Main.one(o, "smp", null)) : null;
        Written w;
        if (o.containsKey("url") || o.containsKey("captured")) {
            w = write(pkg, new Pages(o, root), o, release, to, smp);
        } else if (o.containsKey("package")) {
            w = write(pkg, MigrationPackage.read(root.resolve(Main.one(o, "package", null))), o, release, to, smp);
        } else {
            if (smp == null && !o.containsKey("db-url"))
                throw new HarnessException("collect needs a source: --smp <dir>, --db-url <jdbc url>, --url <maximo>, --captured <dir> or --package <zip>");
            // The connection and its driver class loader are closed only after write has read
            // every table.
            try (Database db = Database.open(o, smp, root)) {
                w = write(pkg, db, o, release, to, smp);
            }
        }
        System.out.println("collected " + pkg + ": " + w.summary());
        return 0;
    }

    /** The tables the package is built from, in the order export-sql prints them. */
    static List<Table> tables() {
        List<Table> out = new ArrayList<>();
        // Each match is one export-sql block: a '-- file' comment line naming a .csv or .json,
        // then a SELECT up to the next semicolon. Group 3 is the first word after FROM, taken as
        // the table.
        Matcher m = Pattern.compile("(?m)^-- (\\S+\\.(?:csv|json))\\s*\\n(SELECT [^;]+?\\s+FROM\\s+(\\w+)[^;]*);")
                .matcher(ExportSql.sql("all"));
        while (m.find()) {
            String file = m.group(1);
            // The surface follows from the file name: every .csv is dictionary and the two
            // launch-point files are launch-points. Names found in CONFIG_TABLES or
            // WORKFLOW_TABLES are configuration, and anything else falls to security.
            String surface = file.endsWith(".csv") ? "dictionary"
                    : file.equals("scriptlaunchpoint.json") || file.equals("launchpointvars.json") ? "launch-points"
                    : configFile(file) ? "configuration" : "security";
            // Collapsing whitespace gives one-line SQL, so 'SELECT a,\n  b\nFROM t' becomes
            // 'SELECT a, b FROM t' and the ' FROM ' search in columns finds it.
            String select = m.group(2).replaceAll("\\s+", " ");
            out.add(new Table(surface, file, m.group(3).toUpperCase(Locale.ROOT), select, columns(select)));
        }
        // The script and presentation tables have no export-sql entry. Their SELECTs are built
        // here from the fixed column lists, and their file field names a directory rather than a
        // file.
        out.add(new Table("code", "scripts", "AUTOSCRIPT", select("AUTOSCRIPT", SCRIPT_COLUMNS), SCRIPT_COLUMNS));
        out.add(new Table("presentation", "presentation", "MAXPRESENTATION", select("MAXPRESENTATION", PRESENTATION_COLUMNS), PRESENTATION_COLUMNS));
        return out;
    }

    /**
     * Matches on the package file name (element 0 of each row), not on the table name.
     */
    private static boolean configFile(String file) {
        for (Object[][] g : List.of(CONFIG_TABLES, WORKFLOW_TABLES))
            for (Object[] t : g) if (t[0].equals(file)) return true;
        return false;
    }

    /**
     * Builds the plain form, e.g. 'SELECT autoscript, scriptlanguage, source FROM autoscript', for
     * tables with no export-sql entry.
     */
    private static String select(String table, List<String> cols) {
        return "SELECT " + String.join(", ", cols) + " FROM " + table.toLowerCase(Locale.ROOT);
    }

    /** The result labels of a SELECT list: a column's own name, or what follows AS. */
    private static List<String> columns(String select) {
        // Offset 7 skips 'SELECT '. The upper-cased copy is used only to locate ' FROM ', so the
        // labels keep their own case until they are lowered below.
        String list = select.substring(7, select.toUpperCase(Locale.ROOT).indexOf(" FROM "));
        List<String> out = new ArrayList<>();
        // The lookahead refuses a comma that is followed by a ')' before any '(', so commas inside
        // a call stay together. For example, 'NVL(a, b) AS c, d' splits into 'NVL(a, b) AS c' and
        // 'd', giving labels c and d.
        for (String c : list.split(",(?![^(]*\\))")) {
            String[] w = c.trim().split("\\s+");
            // The last word is the label, whether it is the bare column or the name after AS, so
            // 'COUNT(*) AS members' yields members.
            out.add(w[w.length - 1].toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** What was written, per surface, and what was not. */
    record Written(Map<String, Integer> counts, Map<String, String> notSupplied) {
        /**
         * Joins the counts in insertion order, then the not-supplied keys. Counts {dictionary=120,
         * code=4} with presentation missing give 'dictionary 120, code 4; not supplied:
         * presentation'.
         */
        String summary() {
            StringBuilder b = new StringBuilder();
            counts.forEach((k, v) -> b.append(b.length() == 0 ? "" : ", ").append(k).append(" ").append(v));
            if (!notSupplied.isEmpty()) b.append("; not supplied: ").append(String.join(", ", notSupplied.keySet()));
            return b.toString();
        }
    }

    /** Writes the whole package from one source. */
    static Written write(Path pkg, Rows src, Map<String, List<String>> o, String release, String to, Path smp) {
        // Tables are grouped by surface in export-sql order, so directories and counts come out in
        // a stable order.
        Map<String, List<Table>> bySurface = new LinkedHashMap<>();
        for (Table t : tables()) bySurface.computeIfAbsent(t.surface(), k -> new ArrayList<>()).add(t);
        Map<String, Integer> counts = new LinkedHashMap<>();
        // A TreeMap keeps the not_supplied keys sorted in both the manifest and the summary.
        Map<String, String> notSupplied = new TreeMap<>();
        // Builds the manifest's supplied section, mapping each surface to its directory as that
        // surface is written.
        ObjectNode supplied = Json.MAPPER.createObjectNode();
        // Everything is read before anything is written, so a source that serves nothing usable leaves no package.
        Map<Table, List<Map<String, Object>>> served = new LinkedHashMap<>();
        Map<String, String> why = new LinkedHashMap<>();
        for (Table t : tables()) {
            try {
                // A NotServed reason is kept by table name. Any other exception from the source
                // propagates and stops the run before anything is written.
                served.put(t, src.read(t));
            } catch (NotServed ns) {
                why.put(t.table(), ns.getMessage());
            }
        }
        // The run fails only when both a dictionary core table (MAXOBJECT or MAXATTRIBUTE) and the
        // scripts are missing; either one alone is enough to go on. The message quotes the
        // MAXOBJECT reason, or the MAXATTRIBUTE one when MAXOBJECT was served.
        if ((why.containsKey("MAXOBJECT") || why.containsKey("MAXATTRIBUTE")) && why.containsKey("AUTOSCRIPT"))
            throw new HarnessException("collect: the source served neither the dictionary nor any script ("
                    + why.getOrDefault("MAXOBJECT", why.get("MAXATTRIBUTE")) + "; " + why.get("AUTOSCRIPT") + ")");
        try {
            Files.createDirectories(pkg);
            for (var e : bySurface.entrySet()) {
                String surface = e.getKey();
                // The surface directory is created only once one of its tables was served, so a
                // surface that is missing entirely leaves no empty folder.
                Path dir = pkg.resolve(dirOf(surface));
                Map<String, String> missing = new LinkedHashMap<>();
                int rows = 0;
                for (Table t : e.getValue()) {
                    List<Map<String, Object>> rs = served.get(t);
                    if (rs == null) {
                        missing.put(t.table(), why.get(t.table()));
                        continue;
                    }
                    Files.createDirectories(dir);
                    // Each writer returns how many rows or files it wrote. For code and
                    // presentation this counts only the files whose name passed the check in
                    // writeFiles.
                    rows += switch (surface) {
                        case "dictionary" -> writeCsv(dir.resolve(t.file()), t.columns(), rs);
                        case "code" -> writeFiles(dir, rs, "autoscript", "source", r -> extension(str(r.get("scriptlanguage"))));
                        case "presentation" -> writeFiles(dir, rs, "app", "presentation", r -> ".xml");
                        default -> writeJson(dir.resolve(t.file()), rs);
                    };
                }
                // A surface counts as wholly missing when every one of its tables failed, or, for
                // the dictionary, when either core table failed. Its manifest entry lists the
                // missing tables with the first reason recorded.
                boolean whole = missing.size() == e.getValue().size()
                        || (surface.equals("dictionary") && (missing.containsKey("MAXOBJECT") || missing.containsKey("MAXATTRIBUTE")));
                if (whole) {
                    notSupplied.put(surface, "not served: " + String.join(", ", missing.keySet()) + " (" + missing.values().iterator().next() + ")");
                    continue;
                }
                // A surface that is only partly missing is still supplied, with each gap listed as
                // surface.TABLE, e.g. configuration.KPIMAIN.
                missing.forEach((table, reason) -> notSupplied.put(surface + "." + table, reason));
                // The manifest lists code as an array of directories, while every other surface is
                // a single directory string.
                if (surface.equals("code")) supplied.putArray("code").add(dirOf(surface));
                else supplied.put(surface, dirOf(surface));
                counts.put(surface, rows);
            }
            // Products and classes come from the SMP folder whichever source served the rows.
            if (smp != null) {
                int products = products(smp, pkg.resolve("configuration"));
                if (products > 0) {
                    // Any products found make configuration count as supplied even when none of
                    // its tables were served, since products.json is written into that directory.
                    counts.merge("products", products, Integer::sum);
                    if (!supplied.has("configuration")) supplied.put("configuration", "configuration");
                }
                // With no class files under the folder, no jar is written and java-jars goes under
                // not_supplied instead.
                int classes = deployedClasses(smp, pkg.resolve("java-jars/deployed-classes.jar"));
                if (classes > 0) {
                    supplied.putArray("java-jars").add("java-jars/deployed-classes.jar");
                    counts.put("deployed classes", classes);
                } else notSupplied.put("java-jars", "no deployed customisation classes under the SMP folder " + smp);
            }
            // The manifest is written last, after every data file, from the supplied and
            // not_supplied maps built above.
            writeManifest(pkg, o, release, to, supplied, notSupplied);
        } catch (IOException e) {
            // Any file-system failure while writing becomes a HarnessException; files already
            // written stay where they are.
            throw new HarnessException("collect: cannot write " + pkg + ": " + e.getMessage(), e);
        }
        return new Written(counts, notSupplied);
    }

    private static String dirOf(String surface) {
        // The code surface lives in scripts/; every other surface's directory is its own name.
        return surface.equals("code") ? "scripts" : surface;
    }

    private static String extension(String language) {
        String l = language.toLowerCase(Locale.ROOT);
        // Checks run in order on the lower-cased language. 'jython' or anything containing
        // 'python' gives .py; anything containing 'script', 'nashorn' or exactly 'js' gives .js;
        // any other language, or an empty one, gives .txt.
        return l.contains("python") || l.contains("jython") ? ".py" : l.contains("script") || l.equals("js") || l.contains("nashorn") ? ".js" : ".txt";
    }

    private static String str(Object v) {
        // Null becomes the empty string, so a missing column writes an empty cell or an empty file
        // body.
        return v == null ? "" : v.toString();
    }

    private static int writeCsv(Path f, List<String> columns, List<Map<String, Object>> rows) throws IOException {
        StringBuilder b = new StringBuilder();
        // The header row is the SELECT labels upper-cased, so the label objectname appears as
        // OBJECTNAME.
        b.append(String.join(",", columns.stream().map(c -> c.toUpperCase(Locale.ROOT)).toList())).append("\n");
        for (Map<String, Object> r : rows) {
            List<String> cells = new ArrayList<>();
            for (String c : columns) {
                String v = str(r.get(c));
                // A cell is quoted only when it holds a quote, comma, CR or LF, with inner quotes
                // doubled: a"b becomes "a""b". Plain text is written as is.
                cells.add(v.contains("\"") || v.contains(",") || v.contains("\n") || v.contains("\r") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
            }
            b.append(String.join(",", cells)).append("\n");
        }
        // Files.writeString writes UTF-8 and replaces any earlier file of the same name.
        Files.writeString(f, b.toString());
        return rows.size();
    }

    private static int writeJson(Path f, List<Map<String, Object>> rows) throws IOException {
        ArrayNode a = Json.MAPPER.createArrayNode();
        // Each row map becomes a JSON object with its keys in column order, since the sources
        // build their rows as insertion-ordered maps.
        for (Map<String, Object> r : rows) a.add(Json.MAPPER.valueToTree(r));
        Files.writeString(f, Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(a) + "\n");
        return rows.size();
    }

    private static int writeFiles(Path dir, List<Map<String, Object>> rows, String nameCol, String bodyCol,
                                  java.util.function.Function<Map<String, Object>, String> ext) throws IOException {
        // Counts files written, not rows, so rows with unusable names lower the count.
        int n = 0;
        for (Map<String, Object> r : rows) {
            String name = str(r.get(nameCol)).trim();
            // A name that is blank or holds anything other than letters, digits, underscore, dot
            // and hyphen, such as a slash or space, is skipped without error.
            if (name.isEmpty() || !name.matches("[A-Za-z0-9_.\\-]+")) continue;
            // The extension is chosen per row, so scripts of different languages in one table get
            // different suffixes. Two rows with the same name and extension write to the same
            // file, and the later row wins.
            Files.writeString(dir.resolve(name + ext.apply(r)), str(r.get(bodyCol)));
            n++;
        }
        return n;
    }

    private static void writeManifest(Path pkg, Map<String, List<String>> o, String release, String to,
                                      ObjectNode supplied, Map<String, String> notSupplied) throws IOException {
        ObjectNode m = Json.MAPPER.createObjectNode();
        // Optional fields fall back to defaults: a generic customer name, and today's date in ISO
        // form for the export date.
        m.put("customer", Main.one(o, "customer", "Customer estate"));
        ObjectNode estate = m.putObject("estate").put("release", release)
                .put("exported", Main.one(o, "exported", LocalDate.now().toString()));
        ArrayNode sol = estate.putArray("solutions");
        // --solutions is a comma list; blank items are dropped and the rest trimmed, so 'A, ,B'
        // gives [A, B].
        for (String s : Main.one(o, "solutions", "").split(",")) if (!s.isBlank()) sol.add(s.trim());
        m.putObject("target").put("release", to);
        m.set("supplied", supplied);
        // The method reference evaluates putObject once, so every entry goes into the same
        // not_supplied object. The key is left out when nothing was missing.
        if (!notSupplied.isEmpty()) notSupplied.forEach(m.putObject("not_supplied")::put);
        // The manifest is YAML under AssessManifest.FILE, after a one-line comment header.
        Files.writeString(pkg.resolve(AssessManifest.FILE), "# Written by mxh collect.\n" + Json.YAML.writeValueAsString(m));
    }

    /** The product XMLs of the SMP folder as configuration/products.json. */
    private static int products(Path smp, Path configDir) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(smp)) {
            // Only .xml files whose immediate folder is named product are taken. Sorting keeps the
            // key order of products.json the same across runs.
            xmls = s.filter(p -> p.getParent() != null && p.getParent().getFileName().toString().equals("product")
                    && p.toString().endsWith(".xml")).sorted().toList();
        }
        if (xmls.isEmpty()) return 0;
        ObjectNode doc = Json.MAPPER.createObjectNode();
        ObjectNode prods = doc.putObject("products");
        for (Path x : xmls) {
            try {
                var f = DocumentBuilderFactory.newInstance();
                // Refusing DOCTYPE declarations stops the parser from loading external DTDs or
                // entities named in the file.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element r = f.newDocumentBuilder().parse(x.toFile()).getDocumentElement();
                // The key is the file name without .xml. Files with the same name in two product
                // folders share one key, and the later in sort order replaces the earlier.
                String key = x.getFileName().toString().replaceAll("\\.xml$", "");
                prods.putObject(key).put("name", child(r, "name")).put("version", child(r, "version"))
                        .put("dbversion", child(r, "dbversion"));
            } catch (Exception e) {
                throw new HarnessException("collect: cannot read product file " + x + ": " + e.getMessage(), e);
            }
        }
        Files.createDirectories(configDir);
        Files.writeString(configDir.resolve("products.json"), Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(doc) + "\n");
        // Returns the number of distinct product keys, which write adds to the products count.
        return prods.size();
    }

    /** An element's text; one made of elements (major, minor, …) is their texts joined by dots. */
    private static String child(Element r, String name) {
        // getElementsByTagName searches all descendants, so the first element of that name at any
        // depth is used; a missing one gives the empty string.
        var l = r.getElementsByTagName(name);
        if (l.getLength() == 0) return "";
        Element e = (Element) l.item(0);
        List<String> parts = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element c) parts.add(c.getTextContent().trim());
        // With element children, their trimmed texts are joined by dots, so
        // <major>7</major><minor>6</minor> gives 7.6. Otherwise the element's own trimmed text is
        // returned.
        return parts.isEmpty() ? e.getTextContent().trim() : String.join(".", parts);
    }

    /** The deployed classes under the SMP folder, packed as one jar with fixed entry times. */
    private static int deployedClasses(Path smp, Path jar) throws IOException {
        // A TreeMap sorts the jar entries by name, so the jar's layout does not depend on walk
        // order.
        Map<String, Path> classes = new TreeMap<>();
        try (Stream<Path> s = Files.walk(smp)) {
            s.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                // The entry name is the path below the nearest "classes" folder, so the package layout is kept.
                Path base = p.getParent();
                while (base != null && (base.getFileName() == null || !base.getFileName().toString().equals("classes"))) base = base.getParent();
                // putIfAbsent keeps the first path found for an entry name, so a class under two
                // classes folders is packed once. A class outside any classes folder is entered
                // under its bare file name. Backslashes become slashes, the separator jar entry
                // names use.
                classes.putIfAbsent((base == null ? p.getFileName() : base.relativize(p)).toString().replace('\\', '/'), p);
            });
        }
        if (classes.isEmpty()) return 0;
        Files.createDirectories(jar.getParent());
        try (OutputStream os = Files.newOutputStream(jar); JarOutputStream j = new JarOutputStream(os)) {
            for (var e : classes.entrySet()) {
                JarEntry je = new JarEntry(e.getKey());
                // The same fixed local time on every entry keeps the jar from changing between
                // runs that pack the same classes.
                je.setTimeLocal(LocalDateTime.of(1980, 1, 1, 0, 0));
                j.putNextEntry(je);
                j.write(Files.readAllBytes(e.getValue()));
                j.closeEntry();
            }
        }
        return classes.size();
    }

    /** The Maximo database: the driver loaded from its jar and called directly. */
    static final class Database implements Rows, AutoCloseable {
        /**
         * Set read-only in open and held until close.
         */
        private final Connection conn;
        /**
         * Holds the driver jars and must outlive the connection, so it is closed together with it.
         */
        private final URLClassLoader loader;

        private Database(Connection conn, URLClassLoader loader) {
            this.conn = conn;
            this.loader = loader;
        }

        /**
         * Connection settings come from --db-url and --db-user first, then from mxe.db.url and
         * mxe.db.user in the first maximo.properties under the SMP folder. The password only ever
         * comes from the environment variable named by --db-password-env.
         */
        static Database open(Map<String, List<String>> o, Path smp, Path root) {
            Properties mx = new Properties();
            if (smp != null) {
                Path props = find(smp, "maximo.properties");
                if (props == null && !o.containsKey("db-url"))
                    throw new HarnessException("--smp " + smp + " holds no maximo.properties; give the database with --db-url");
                // The properties file is read as ISO-8859-1, the encoding Properties.load assumes
                // for such files.
                if (props != null) try (Reader r = Files.newBufferedReader(props, StandardCharsets.ISO_8859_1)) {
                    mx.load(r);
                } catch (IOException e) {
                    throw new HarnessException("cannot read " + props + ": " + e.getMessage(), e);
                }
            }
            String url = Main.one(o, "db-url", mx.getProperty("mxe.db.url"));
            if (url == null || url.isBlank())
                throw new HarnessException("no database URL: maximo.properties has no mxe.db.url; give --db-url");
            String user = Main.one(o, "db-user", mx.getProperty("mxe.db.user"));
            String env = Main.one(o, "db-password-env", "MXH_DB_PASSWORD");
            String password = System.getenv(env);
            // An explicit --jdbc-jar is the only jar used. Without it, every .jar directly inside
            // any folder named lib under the SMP folder is added, in sorted path order.
            Path jar = o.containsKey("jdbc-jar") ? root.resolve(Main.one(o, "jdbc-jar", null)) : null;
            List<URL> jars = new ArrayList<>();
            try {
                if (jar != null) {
                    if (!Files.isRegularFile(jar)) throw new HarnessException("--jdbc-jar " + jar + " does not exist");
                    jars.add(jar.toUri().toURL());
                } else if (smp != null) {
                    try (Stream<Path> s = Files.walk(smp)) {
                        for (Path p : s.filter(p -> p.getParent() != null && p.getParent().getFileName().toString().equals("lib")
                                && p.toString().endsWith(".jar")).sorted().toList()) jars.add(p.toUri().toURL());
                    }
                }
            } catch (IOException e) {
                throw new HarnessException("cannot list the driver jars: " + e.getMessage(), e);
            }
            // The driver jars sit on a child loader of this class's loader, so the driver classes
            // are visible only through it.
            URLClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), Collect.class.getClassLoader());
            Properties info = new Properties();
            if (user != null) info.setProperty("user", user);
            if (password != null) info.setProperty("password", password);
            Connection c = null;
            boolean opened = false;
            try {
                // mxe.db.driver names the class when maximo.properties gives one. Otherwise the
                // driver is the first one listed in the jars' service files that accepts the URL.
                Driver driver = driver(loader, mx.getProperty("mxe.db.driver"), url);
                c = driver.connect(url, info);
                // Under the JDBC contract, connect returns null rather than throwing when the
                // driver does not handle the URL.
                if (c == null) throw new HarnessException("the driver " + driver.getClass().getName() + " does not take " + url);
                // The connection is marked read-only; collect issues only SELECTs through it.
                c.setReadOnly(true);
                opened = true;
                return new Database(c, loader);
            } catch (SQLException e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                // The driver's message may echo the password, so every occurrence is masked before
                // the message is shown.
                if (password != null && !password.isEmpty()) msg = msg.replace(password, "***");
                throw new HarnessException("cannot connect to " + url + " as " + user + " (password from $" + env
                        + (password == null ? ", which is not set" : "") + "): " + msg, e);
            } finally {
                // Until the Database object is returned, any failure, including the
                // HarnessException for a null connection, closes the connection and the loader
                // here.
                if (!opened) {
                    try {
                        if (c != null) c.close();
                    } catch (SQLException ignored) {
                        // nothing left to release
                    }
                    try {
                        loader.close();
                    } catch (IOException ignored) {
                        // nothing left to release
                    }
                }
            }
        }

        /**
         * Walks the whole tree and takes the first match in sorted path order, so the choice does
         * not depend on walk order. Returns null when nothing matches.
         */
        private static Path find(Path dir, String name) {
            try (Stream<Path> s = Files.walk(dir)) {
                return s.filter(p -> p.getFileName().toString().equals(name)).sorted().findFirst().orElse(null);
            } catch (IOException e) {
                throw new HarnessException("cannot read " + dir + ": " + e.getMessage(), e);
            }
        }

        /**
         * The driver is instantiated and called directly, so no registration with DriverManager is
         * involved.
         */
        private static Driver driver(ClassLoader loader, String className, String url) {
            try {
                if (className != null && !className.isBlank())
                    return (Driver) Class.forName(className.trim(), true, loader).getDeclaredConstructor().newInstance();
                for (Driver d : ServiceLoader.load(Driver.class, loader))
                    if (d.acceptsURL(url)) return d;
            } catch (Exception e) {
                throw new HarnessException("cannot load the JDBC driver " + (className == null ? "" : className) + ": " + e, e);
            }
            // Reached when no class name was given and no listed driver accepts the URL.
            throw new HarnessException("no JDBC driver for " + url + ": put the driver jar in the SMP folder's lib or give --jdbc-jar");
        }

        /**
         * Runs the table's SELECT as given. Each row maps a lower-cased column label to its value,
         * so the keys line up with Table.columns.
         */
        @Override
        public List<Map<String, Object>> read(Table t) throws NotServed {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(t.sql())) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> out = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        // A CLOB is read whole into a String. Values other than numbers, booleans
                        // and strings, such as timestamps, become their toString text so they
                        // serialise as plain strings.
                        if (v instanceof Clob c) v = c.getSubString(1, (int) c.length());
                        else if (v != null && !(v instanceof Number || v instanceof Boolean || v instanceof String)) v = v.toString();
                        row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), v);
                    }
                    out.add(row);
                }
                return out;
            } catch (SQLException e) {
                // Only the first line of the SQL error goes into the reason; a null message gives
                // 'null'.
                String why = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
                // Any SQL failure, such as a missing table or column, marks only this table as not
                // served.
                throw new NotServed("the database does not serve " + t.table() + " (" + why + ")");
            }
        }

        @Override
        public void close() {
            // The connection is closed before the loader that holds its driver classes.
            try {
                conn.close();
                loader.close();
            } catch (SQLException | IOException ignored) {
                // nothing left to release
            }
        }
    }

    /** A structure a table is read through: its name, its root table and its child tables. */
    record Structure(String name, String root, List<String> children) {}

    /** The few plan: five temporary structures, each on a root and its related tables. */
    static final List<Structure> FEW = List.of(
            new Structure("MXH_DICTIONARY", "MAXOBJECT", List.of("MAXATTRIBUTE", "MAXRELATIONSHIP")),
            new Structure("MXH_DOMAINS", "MAXDOMAIN", List.of("SYNONYMDOMAIN", "ALNDOMAIN")),
            new Structure("MXH_SCRIPTS", "AUTOSCRIPT", List.of("SCRIPTLAUNCHPOINT", "LAUNCHPOINTVARS")),
            new Structure("MXH_SECURITY", "MAXGROUP", List.of("APPLICATIONAUTH", "SECURITYRESTRICT", "GROUPUSER")),
            new Structure("MXH_CONFIGURATION", "MAXVARS", configurationChildren()));

    /** The one plan: MXH_META, every other table under MAXVARS. */
    static final List<Structure> ONE = List.of(new Structure("MXH_META", "MAXVARS",
            tables().stream().map(Table::table).filter(t -> !t.equals("MAXVARS")).distinct().toList()));

    /** The structures Maximo ships that serve some of the tables. */
    static final List<Structure> SHIPPED = List.of(
            new Structure("MXSCRIPT", "AUTOSCRIPT", List.of("SCRIPTLAUNCHPOINT", "LAUNCHPOINTVARS")),
            new Structure("MXDOMAIN", "MAXDOMAIN", List.of("SYNONYMDOMAIN", "ALNDOMAIN")));

    /**
     * Takes every configuration and workflow table except MAXVARS, the root, and the three domain
     * tables, which MXH_DOMAINS carries. MAXPRESENTATION is then added.
     */
    private static List<String> configurationChildren() {
        List<String> out = new ArrayList<>();
        for (Object[][] g : List.of(CONFIG_TABLES, WORKFLOW_TABLES))
            for (Object[] t : g)
                if (!List.of("MAXVARS", "MAXDOMAIN", "SYNONYMDOMAIN", "ALNDOMAIN").contains((String) t[1])) out.add((String) t[1]);
        out.add("MAXPRESENTATION");
        return out;
    }

    /** One way of reading a table: a structure, and the key its rows sit under in each member (null for the root). */
    record Read(String structure, String childKey) {}

    /** The reads to try for a table, in order: an --os override, else the plan's. */
    static List<Read> reads(String table, Map<String, Read> overrides, String plan) {
        // An --os override replaces the plan entirely for that table, so even an unknown plan name
        // is not checked here.
        if (overrides.containsKey(table)) return List.of(overrides.get(table));
        List<Read> out = new ArrayList<>();
        List<List<Structure>> plans = switch (plan) {
            case "few" -> List.of(FEW);
            case "one" -> List.of(ONE);
            case "shipped" -> List.of(SHIPPED);
            // auto tries every plan in turn. AUTOSCRIPT, for example, gets MXH_SCRIPTS as root,
            // then MXH_META with child key autoscript, then MXSCRIPT as root.
            case "auto" -> List.of(FEW, ONE, SHIPPED);
            default -> throw new HarnessException("--structures " + plan + ": use auto, few, one or shipped");
        };
        for (List<Structure> p : plans)
            for (Structure st : p) {
                // The child key is the lower-cased table name, the key under which its rows sit in
                // each root member.
                if (st.root().equals(table)) out.add(new Read(st.name(), null));
                else if (st.children().contains(table)) out.add(new Read(st.name(), table.toLowerCase(Locale.ROOT)));
            }
        // An empty list means no structure in the chosen plans covers the table.
        return out;
    }

    /** --os TABLE=OS[/childkey], repeatable, each a comma list. */
    static Map<String, Read> overrides(Map<String, List<String>> o) {
        Map<String, Read> out = new LinkedHashMap<>();
        for (String v : o.getOrDefault("os", List.of()))
            for (String one : v.split(",")) {
                if (one.isBlank()) continue;
                String[] kv = one.trim().split("=", 2);
                if (kv.length != 2 || kv[1].isBlank()) throw new HarnessException("--os " + one + ": expected TABLE=OS[/childkey]");
                String[] os = kv[1].split("/", 2);
                // The table is upper-cased and the child key lower-cased, while the structure name
                // is kept as typed. 'maxrole=MYOS/MaxRole' gives MAXROLE read through MYOS under
                // key maxrole.
                out.put(kv[0].trim().toUpperCase(Locale.ROOT), new Read(os[0].trim(), os.length > 1 ? os[1].trim().toLowerCase(Locale.ROOT) : null));
            }
        return out;
    }

    /**
     * The REST API ({@code --url}, the apikey from {@code --apikey-env}) or the pages a capture
     * saved ({@code --captured}, {@code <dir>/<STRUCTURE>/<page>.json}): each table through the
     * first structure that serves it. Rows are cut to the columns export-sql names; a grouped
     * SELECT (membership) is counted here, so no user id is written.
     */
    static final class Pages implements Rows {
        /**
         * Rows per page asked of the API. The capture script uses the same value, so saved pages
         * match what fetch would return.
         */
        static final int PAGE_SIZE = 100;
        private final String base;
        /**
         * Null when reading saved pages, and also when the named environment variable is unset.
         */
        private final String apikey;
        /**
         * Non-null exactly when --url is absent; members then reads saved pages instead of
         * fetching.
         */
        private final Path captured;
        private final Map<String, Read> overrides;
        private final String plan;
        private final java.net.http.HttpClient http = java.net.http.HttpClient.newHttpClient();
        /** Each structure is read once, however many of its tables are asked for. */
        private final Map<String, java.util.Optional<List<JsonNode>>> read = new LinkedHashMap<>();

        Pages(Map<String, List<String>> o, Path root) {
            // Trailing slashes are trimmed so the /api/os path joins with exactly one slash.
            base = o.containsKey("url") ? Main.one(o, "url", null).replaceAll("/+$", "") : null;
            // --url takes precedence: when it is given, --captured is ignored and the apikey is
            // read from the variable named by --apikey-env.
            apikey = base == null ? null : System.getenv(Main.one(o, "apikey-env", "MXH_APIKEY"));
            captured = base == null ? root.resolve(Main.one(o, "captured", null)) : null;
            if (captured != null && !Files.isDirectory(captured)) throw new HarnessException("--captured " + captured + " is not a directory");
            overrides = overrides(o);
            // The plan is checked only when reads first runs, so a bad --structures value shows up
            // on the first table read.
            plan = Main.one(o, "structures", "auto");
        }

        @Override
        public List<Map<String, Object>> read(Table t) throws NotServed {
            // The reads are tried in order until one yields members carrying the needed data.
            List<Read> reads = reads(t.table(), overrides, plan);
            for (Read r : reads) {
                // computeIfAbsent stores no null values, so an absent structure is recorded as an
                // empty Optional. That keeps it from being fetched again for the next table.
                List<JsonNode> members = read.computeIfAbsent(r.structure(), k -> java.util.Optional.ofNullable(members(k))).orElse(null);
                // A structure is skipped when it is absent or, for a child read, when no member
                // carries the child key.
                if (members == null || (r.childKey() != null && members.stream().noneMatch(m -> m.has(r.childKey())))) continue;
                List<Map<String, Object>> raw = new ArrayList<>();
                java.util.Set<JsonNode> seen = new java.util.HashSet<>();
                for (JsonNode m : members) {
                    // A root read takes each member as a row. A child read takes each element of
                    // the child array and keeps one copy of structurally equal children, since
                    // JsonNode compares by content.
                    if (r.childKey() == null) raw.add(row(m));
                    // A child reached from every member (a 1=1 relationship) is taken once.
                    else for (JsonNode c : m.path(r.childKey())) if (seen.add(c)) raw.add(row(c));
                }
                // The first structure that serves the table wins, even if it yields no rows.
                return project(t, raw);
            }
            // The reason says either that no structure covers the table, with the --os hint, or
            // which structures were tried and where.
            throw new NotServed(reads.isEmpty() ? "no structure serves " + t.table() + "; name one with --os " + t.table() + "=<structure>"
                    : "none of " + String.join(", ", reads.stream().map(Read::structure).toList()) + " serves " + t.table()
                    + (captured != null ? " in " + captured : " at " + base));
        }

        /**
         * Keeps only scalar fields, with lower-cased keys. Numbers stay numbers, JSON null becomes
         * null, booleans stay booleans and everything else becomes text. Nested objects and
         * arrays, which hold child rows, are dropped.
         */
        private static Map<String, Object> row(JsonNode n) {
            Map<String, Object> m = new LinkedHashMap<>();
            n.fields().forEachRemaining(e -> {
                JsonNode v = e.getValue();
                if (!v.isContainerNode()) m.put(e.getKey().toLowerCase(Locale.ROOT), v.isNumber() ? v.numberValue() : v.isNull() ? null : v.isBoolean() ? v.booleanValue() : v.asText());
            });
            return m;
        }

        /** The SELECT's columns, in its order; COUNT(*) columns counted per group of the others. */
        private static List<Map<String, Object>> project(Table t, List<Map<String, Object>> raw) {
            // Every 'COUNT(*) AS name' in the SELECT makes name a counted column, filled by
            // counting rows instead of being copied.
            List<String> counted = new ArrayList<>();
            Matcher cm = Pattern.compile("(?i)COUNT\\(\\*\\)\\s+AS\\s+(\\w+)").matcher(t.sql());
            while (cm.find()) counted.add(cm.group(1).toLowerCase(Locale.ROOT));
            Map<List<Object>, Map<String, Object>> out = new LinkedHashMap<>();
            for (Map<String, Object> r : raw) {
                Map<String, Object> p = new LinkedHashMap<>();
                for (String c : t.columns()) if (!counted.contains(c)) p.put(c, r.get(c));
                // Without counted columns, each row is kept in arrival order under its own
                // position, duplicates included.
                if (counted.isEmpty()) {
                    out.put(List.of(out.size()), p);
                    continue;
                }
                // Rows with equal non-counted values share one group, whose first row is kept, and
                // each counted column goes up by one per row. Raw rows for groups A, A and B give
                // A with count 2 and B with count 1.
                Map<String, Object> g = out.computeIfAbsent(new ArrayList<>(p.values()), k -> p);
                for (String c : counted) g.merge(c, 1, (a, b) -> ((Number) a).intValue() + 1);
            }
            List<Map<String, Object>> rows = new ArrayList<>(out.values());
            // Grouped rows are sorted by the text of their first value, so the counted output does
            // not depend on member order.
            if (!counted.isEmpty()) rows.sort(java.util.Comparator.comparing(r -> String.valueOf(r.values().iterator().next())));
            return rows;
        }

        /** Every member of a structure, page by page; null when it is not there. */
        private List<JsonNode> members(String structure) {
            // Pages start at 1; the cap of 99,999 bounds the loop if a source keeps reporting a
            // next page.
            List<JsonNode> out = new ArrayList<>();
            for (int page = 1; page < 100_000; page++) {
                JsonNode doc = captured != null ? savedPage(structure, page) : fetch(structure, page);
                // A missing first page means the structure is absent (null); a missing later page
                // ends the list with what was already read.
                if (doc == null) return page == 1 ? null : out;
                doc.path("member").forEach(out::add);
                // Paging stops when a page has no responseInfo.nextPage or no members.
                if (doc.path("responseInfo").path("nextPage").isMissingNode() || doc.path("member").isEmpty()) return out;
            }
            return out;
        }

        private JsonNode savedPage(String structure, int page) {
            // Saved pages follow the capture script's layout, <dir>/<STRUCTURE>/<page>.json, with
            // the structure name as given.
            Path f = captured.resolve(structure).resolve(page + ".json");
            if (!Files.isRegularFile(f)) return null;
            try {
                String text = Files.readString(f, StandardCharsets.UTF_8);
                // A leading byte-order mark, which PowerShell's Out-File -Encoding utf8 can write,
                // is stripped before parsing.
                return Json.MAPPER.readTree(text.startsWith("\uFEFF") ? text.substring(1) : text);
            } catch (IOException e) {
                // A saved page that is not JSON stops the run rather than counting as absent.
                throw new HarnessException("--captured " + f + " is not a saved page: " + e.getMessage(), e);
            }
        }

        private JsonNode fetch(String structure, int page) {
            // The query asks for all attributes (oslc.select=*) in the lean form, PAGE_SIZE
            // members per page.
            String url = base + "/api/os/" + structure.toLowerCase(Locale.ROOT) + "?lean=1&oslc.select=*&oslc.pageSize=" + PAGE_SIZE + "&pageno=" + page;
            var req = java.net.http.HttpRequest.newBuilder(java.net.URI.create(url)).header("Accept", "application/json");
            // No apikey header is sent when the variable is unset or blank.
            if (apikey != null && !apikey.isBlank()) req.header("apikey", apikey);
            try {
                var res = http.send(req.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
                // A refused key stops the whole run instead of marking every table not served.
                if (res.statusCode() == 401 || res.statusCode() == 403)
                    throw new HarnessException(base + " refused the apikey (HTTP " + res.statusCode() + "): check the key in $"
                            + "MXH_APIKEY or the variable --apikey-env names");
                // Any other non-2xx status reads as not there, which members treats as an absent
                // structure or the end of the pages.
                if (res.statusCode() / 100 != 2) return null;
                return Json.MAPPER.readTree(res.body());
            } catch (IOException e) {
                throw new HarnessException("cannot read " + url + ": " + e.getMessage(), e);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the failure is raised.
                Thread.currentThread().interrupt();
                throw new HarnessException("interrupted reading " + url, e);
            }
        }
    }

    /**
     * A Migration Manager package: a zip of the XML the DM* structures export. Each element whose
     * children are all text is a row of the table it is named after (a {@code CFG} suffix dropped,
     * so MAXOBJECTCFG rows are MAXOBJECT rows); rows nested in a row are rows of their own table.
     */
    static final class MigrationPackage implements Rows {
        /**
         * Rows by table name, filled once by read and looked up by each read(Table) call.
         */
        private final Map<String, List<Map<String, Object>>> rows = new TreeMap<>();
        private final Path zip;

        private MigrationPackage(Path zip) { this.zip = zip; }

        static MigrationPackage read(Path zip) {
            MigrationPackage p = new MigrationPackage(zip);
            try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip.toFile())) {
                for (var e : java.util.Collections.list(z.entries())) {
                    // Only .xml entries are parsed; each one adds rows, whatever folder it sits
                    // in.
                    if (e.isDirectory() || !e.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) continue;
                    var f = DocumentBuilderFactory.newInstance();
                    f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    // Each document is walked from its root, and rows from all files accumulate in
                    // the same map.
                    p.walk(f.newDocumentBuilder().parse(z.getInputStream(e)).getDocumentElement());
                }
            } catch (IOException e) {
                throw new HarnessException("--package " + zip + " is not a readable zip: " + e.getMessage(), e);
            } catch (Exception e) {
                throw new HarnessException("--package " + zip + ": " + e.getMessage(), e);
            }
            // A zip whose XML yields no rows at all is rejected at once, instead of reporting
            // every table as not served.
            if (p.rows.isEmpty()) throw new HarnessException("--package " + zip + " holds no Migration Manager rows");
            return p;
        }

        private void walk(Element el) {
            Map<String, Object> row = new LinkedHashMap<>();
            List<Element> nested = new ArrayList<>();
            // Child elements split into leaves, which have no element children of their own and
            // become columns, and nested elements, which are walked as rows of their own table.
            for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element c)) continue;
                boolean leaf = true;
                for (Node k = c.getFirstChild(); k != null; k = k.getNextSibling()) if (k instanceof Element) leaf = false;
                // A leaf's column key is its lower-cased tag and its value is its text, empty text
                // included.
                if (leaf) row.put(c.getTagName().toLowerCase(Locale.ROOT), c.getTextContent());
                else nested.add(c);
            }
            // An element with no leaves, such as a wrapper around rows, adds no row but is still
            // descended into. A row goes under the upper-cased tag with a final CFG removed:
            // <MAXOBJECTCFG><OBJECTNAME>ASSET</OBJECTNAME>…</MAXOBJECTCFG> adds {objectname:
            // ASSET} to MAXOBJECT.
            if (!row.isEmpty()) rows.computeIfAbsent(el.getTagName().toUpperCase(Locale.ROOT).replaceFirst("CFG$", ""), k -> new ArrayList<>()).add(row);
            nested.forEach(this::walk);
        }

        @Override
        public List<Map<String, Object>> read(Table t) throws NotServed {
            List<Map<String, Object>> raw = rows.get(t.table());
            // Only tables with at least one row in the zip are served.
            if (raw == null) throw new NotServed(zip.getFileName() + " carries no " + t.table() + " rows");
            // Rows are projected to the SELECT's columns like API rows, so columns the XML lacks
            // come out null and grouped SELECTs are counted.
            return Pages.project(t, raw);
        }
    }

    /** mxh-structures-create.py, mxh-structures-remove.py and mxh-structures.md for one plan. */
    static int structuresScript(Path dir, String plan) {
        // Only few and one can be scripted; auto and shipped are rejected here.
        List<Structure> structures = switch (plan) {
            case "few" -> FEW;
            case "one" -> ONE;
            default -> throw new HarnessException("--structures-plan " + plan + ": use few or one");
        };
        // STRUCTURES becomes a Python list of (name, root, [children]) tuples that both generated
        // scripts loop over.
        StringBuilder defs = new StringBuilder("STRUCTURES = [\n");
        StringBuilder md = new StringBuilder("# Temporary object structures for mxh collect --url (" + plan + " plan)\n\n"
                + "Run `python3 mxh-structures-create.py --url https://host/maximo` with the apikey in MXH_APIKEY, then\n"
                + "`mxh collect --url https://host/maximo --structures " + plan + " ...`, then `mxh-structures-remove.py`.\n"
                + "Each structure is read only; nothing is written to the tables it reads. Each child is reached through a\n"
                + "relationship named MXH_<CHILD> on the root object: on the key they share, or `1=1` under MAXVARS.\n\n"
                + "| structure | root | children |\n|---|---|---|\n");
        for (Structure st : structures) {
            defs.append("    (\"").append(st.name()).append("\", \"").append(st.root()).append("\", [")
                    .append(String.join(", ", st.children().stream().map(c -> "\"" + c + "\"").toList())).append("]),\n");
            md.append("| `").append(st.name()).append("` | ").append(st.root()).append(" | ").append(String.join(", ", st.children())).append(" |\n");
        }
        defs.append("]\n");
        // The shared preamble parses --url and --apikey-env and defines call. call sends JSON with
        // the apikey header and returns the parsed reply, or an empty dict for an empty body.
        String common = "#!/usr/bin/env python3\n# Written by mxh collect --structures-script (" + plan + " plan). Reads no data.\n"
                + "import argparse, json, os, urllib.request\n\n" + defs
                + "\nargs = argparse.ArgumentParser()\nargs.add_argument('--url', required=True, help='Maximo base URL, e.g. https://host/maximo')\n"
                + "args.add_argument('--apikey-env', default='MXH_APIKEY')\na = args.parse_args()\nkey = os.environ.get(a.apikey_env, '')\n\n"
                + "def call(method, url, body=None):\n"
                + "    req = urllib.request.Request(url, method=method, data=None if body is None else json.dumps(body).encode(),\n"
                + "                                 headers={'apikey': key, 'Content-Type': 'application/json', 'Accept': 'application/json'})\n"
                + "    with urllib.request.urlopen(req) as r:\n        text = r.read()\n        return json.loads(text) if text else {}\n\n"
                + "base = a.url.rstrip('/') + '/api/os/mxintobject'\n\n";
        // The create script posts one integration object structure per entry: the root detail,
        // then each child joined through a relationship named MXH_<child> with hierarchy path
        // root/child.
        String create = common
                + "for name, root, children in STRUCTURES:\n"
                + "    details = [{'objectname': root, 'hierarchypath': root}] + [\n"
                + "        {'objectname': c, 'parentobjname': root, 'relation': 'MXH_' + c, 'hierarchypath': root + '/' + c} for c in children]\n"
                + "    call('POST', base + '?lean=1', {'intobjectname': name, 'description': 'mxh collect (temporary)',\n"
                + "                                 'usewith': 'INTEGRATION', 'maxintobjdetail': details})\n"
                + "    print('created', name)\n";
        // The remove script looks each structure up by name and deletes every match through its
        // href, so a second run finds nothing and deletes nothing.
        String remove = common
                + "for name, root, children in STRUCTURES:\n"
                + "    found = call('GET', base + '?lean=1&oslc.select=intobjectname&oslc.where=intobjectname=%22' + name + '%22')\n"
                + "    for m in found.get('member', []):\n"
                + "        call('DELETE', m['href'])\n"
                + "        print('removed', name)\n";
        // All three files are written into the same directory, replacing earlier copies.
        writeScripts(dir, Map.of("mxh-structures-create.py", create, "mxh-structures-remove.py", remove, "mxh-structures.md", md.toString()));
        System.out.println("wrote mxh-structures-create.py, mxh-structures-remove.py, mxh-structures.md (" + plan + " plan, "
                + structures.size() + " structure(s)) -> " + dir);
        return 0;
    }

    /** mxh-capture.ps1: saves the pages --url would read, user ids hashed and person fields dropped. */
    static int captureScript(Path dir, Map<String, List<String>> o) {
        // A linked set keeps each structure once, in the order the tables first need it, so the
        // capture covers every structure any read for any table could use.
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        // The --os overrides and --structures plan given here choose the structures, just as they
        // would for a --url run.
        for (Table t : tables()) reads(t.table(), overrides(o), Main.one(o, "structures", "auto")).forEach(r -> names.add(r.structure()));
        // The script scrubs each page before saving: person fields in $personFields are removed at
        // any depth, and any userid value is replaced by its lower-case hex SHA-256. Pages go to
        // <Out>/<structure>/<page>.json with the same page size and stopping rule as members, the
        // layout savedPage reads. A structure whose first page fails is reported and skipped.
        String ps = "# Written by mxh collect --capture-script. Built-in PowerShell only; run it on a machine that reaches Maximo:\n"
                + "#   $env:MXH_APIKEY = '...'; .\\mxh-capture.ps1 -Url https://host/maximo -Out capture\n"
                + "# then: mxh collect --captured capture --out <package> --release <from> --to <target>\n"
                + "# User ids are replaced by their SHA-256 and other person fields are dropped before anything is written.\n"
                + "param([Parameter(Mandatory=$true)][string]$Url, [string]$Out = 'capture', [string]$ApiKeyEnv = 'MXH_APIKEY')\n"
                + "$ErrorActionPreference = 'Stop'\n"
                + "$key = [Environment]::GetEnvironmentVariable($ApiKeyEnv)\n"
                + "$structures = @(" + String.join(", ", names.stream().map(n -> "'" + n + "'").toList()) + ")\n"
                + "$personFields = @('personid', 'displayname', 'firstname', 'lastname', 'primaryemail', 'primaryphone', 'email')\n"
                + "$sha = [System.Security.Cryptography.SHA256]::Create()\n"
                + "function Scrub($node) {\n"
                + "  if ($node -is [System.Management.Automation.PSCustomObject]) {\n"
                + "    foreach ($p in @($node.PSObject.Properties)) {\n"
                + "      if ($personFields -contains $p.Name.ToLower()) { $node.PSObject.Properties.Remove($p.Name) }\n"
                + "      elseif ($p.Name.ToLower() -eq 'userid' -and $p.Value) {\n"
                + "        $node.($p.Name) = -join ($sha.ComputeHash([Text.Encoding]::UTF8.GetBytes([string]$p.Value)) | ForEach-Object { $_.ToString('x2') })\n"
                + "      } else { Scrub $p.Value }\n"
                + "    }\n"
                + "  } elseif ($node -is [System.Array]) { foreach ($x in $node) { Scrub $x } }\n"
                + "}\n"
                + "foreach ($os in $structures) {\n"
                + "  $page = 1\n"
                + "  while ($true) {\n"
                + "    $uri = \"$($Url.TrimEnd('/'))/api/os/$($os.ToLower())?lean=1&oslc.select=*&oslc.pageSize=" + Pages.PAGE_SIZE + "&pageno=$page\"\n"
                + "    try { $doc = Invoke-RestMethod -Uri $uri -Headers @{ apikey = $key; Accept = 'application/json' } }\n"
                + "    catch { if ($page -eq 1) { Write-Host \"$os not served: $($_.Exception.Message)\" }; break }\n"
                + "    Scrub $doc\n"
                + "    New-Item -ItemType Directory -Force -Path (Join-Path $Out $os) | Out-Null\n"
                + "    $doc | ConvertTo-Json -Depth 20 | Out-File -Encoding utf8 (Join-Path (Join-Path $Out $os) \"$page.json\")\n"
                + "    if (-not $doc.responseInfo.nextPage -or $doc.member.Count -eq 0) { break }\n"
                + "    $page++\n"
                + "  }\n"
                + "}\n";
        // Replaces any earlier mxh-capture.ps1 in the directory.
        writeScripts(dir, Map.of("mxh-capture.ps1", ps));
        System.out.println("wrote mxh-capture.ps1 (" + names.size() + " structure(s)) -> " + dir);
        return 0;
    }

    /**
     * Creates the directory first, then writes each file as UTF-8 text, replacing any existing
     * one.
     */
    private static void writeScripts(Path dir, Map<String, String> files) {
        try {
            Files.createDirectories(dir);
            for (var f : files.entrySet()) Files.writeString(dir.resolve(f.getKey()), f.getValue());
        } catch (IOException e) {
            throw new HarnessException("cannot write " + dir + ": " + e.getMessage(), e);
        }
    }
}
