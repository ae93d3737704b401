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
import java.nio.file.Paths;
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
        NotServed(String reason) { super(reason); }
    }

    /** Where the rows come from: the database, the API, saved pages or a Migration Manager package. */
    interface Rows {
        List<Map<String, Object>> read(Table t) throws NotServed;
    }

    public static int run(Map<String, List<String>> o, Path root) {
        String out = Main.required(o, "out");
        String release = Main.required(o, "release");
        String to = Main.required(o, "to");
        Path pkg = root.resolve(out);
        Path smp = o.containsKey("smp") ? root.resolve(Main.one(o, "smp", null)) : null;
        if (smp == null && !o.containsKey("db-url"))
            throw new HarnessException("collect needs a source: --smp <dir> or --db-url <jdbc url>");
        try (Database db = Database.open(o, smp, root)) {
            Written w = write(pkg, db, o, release, to, smp);
            System.out.println("collected " + pkg + ": " + w.summary());
            return 0;
        }
    }

    /** The tables the package is built from, in the order export-sql prints them. */
    static List<Table> tables() {
        List<Table> out = new ArrayList<>();
        Matcher m = Pattern.compile("(?m)^-- (\\S+\\.(?:csv|json))\\s*\\n(SELECT [^;]+?\\s+FROM\\s+(\\w+)[^;]*);")
                .matcher(ExportSql.sql("all"));
        while (m.find()) {
            String file = m.group(1);
            String surface = file.endsWith(".csv") ? "dictionary"
                    : file.equals("scriptlaunchpoint.json") || file.equals("launchpointvars.json") ? "launch-points"
                    : configFile(file) ? "configuration" : "security";
            String select = m.group(2).replaceAll("\\s+", " ");
            out.add(new Table(surface, file, m.group(3).toUpperCase(Locale.ROOT), select, columns(select)));
        }
        out.add(new Table("code", "scripts", "AUTOSCRIPT", select("AUTOSCRIPT", SCRIPT_COLUMNS), SCRIPT_COLUMNS));
        out.add(new Table("presentation", "presentation", "MAXPRESENTATION", select("MAXPRESENTATION", PRESENTATION_COLUMNS), PRESENTATION_COLUMNS));
        return out;
    }

    private static boolean configFile(String file) {
        for (Object[][] g : List.of(CONFIG_TABLES, WORKFLOW_TABLES))
            for (Object[] t : g) if (t[0].equals(file)) return true;
        return false;
    }

    private static String select(String table, List<String> cols) {
        return "SELECT " + String.join(", ", cols) + " FROM " + table.toLowerCase(Locale.ROOT);
    }

    /** The result labels of a SELECT list: a column's own name, or what follows AS. */
    private static List<String> columns(String select) {
        String list = select.substring(7, select.toUpperCase(Locale.ROOT).indexOf(" FROM "));
        List<String> out = new ArrayList<>();
        for (String c : list.split(",(?![^(]*\\))")) {
            String[] w = c.trim().split("\\s+");
            out.add(w[w.length - 1].toLowerCase(Locale.ROOT));
        }
        return out;
    }

    /** What was written, per surface, and what was not. */
    record Written(Map<String, Integer> counts, Map<String, String> notSupplied) {
        String summary() {
            StringBuilder b = new StringBuilder();
            counts.forEach((k, v) -> b.append(b.length() == 0 ? "" : ", ").append(k).append(" ").append(v));
            if (!notSupplied.isEmpty()) b.append("; not supplied: ").append(String.join(", ", notSupplied.keySet()));
            return b.toString();
        }
    }

    /** Writes the whole package from one source. */
    static Written write(Path pkg, Rows src, Map<String, List<String>> o, String release, String to, Path smp) {
        Map<String, List<Table>> bySurface = new LinkedHashMap<>();
        for (Table t : tables()) bySurface.computeIfAbsent(t.surface(), k -> new ArrayList<>()).add(t);
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> notSupplied = new TreeMap<>();
        ObjectNode supplied = Json.MAPPER.createObjectNode();
        try {
            Files.createDirectories(pkg);
            for (var e : bySurface.entrySet()) {
                String surface = e.getKey();
                Path dir = pkg.resolve(dirOf(surface));
                Map<String, String> missing = new LinkedHashMap<>();
                int rows = 0;
                for (Table t : e.getValue()) {
                    List<Map<String, Object>> rs;
                    try {
                        rs = src.read(t);
                    } catch (NotServed ns) {
                        missing.put(t.table(), ns.getMessage());
                        continue;
                    }
                    Files.createDirectories(dir);
                    rows += switch (surface) {
                        case "dictionary" -> writeCsv(dir.resolve(t.file()), t.columns(), rs);
                        case "code" -> writeFiles(dir, rs, "autoscript", "source", r -> extension(str(r.get("scriptlanguage"))));
                        case "presentation" -> writeFiles(dir, rs, "app", "presentation", r -> ".xml");
                        default -> writeJson(dir.resolve(t.file()), rs);
                    };
                }
                boolean whole = missing.size() == e.getValue().size()
                        || (surface.equals("dictionary") && (missing.containsKey("MAXOBJECT") || missing.containsKey("MAXATTRIBUTE")));
                if (whole) {
                    notSupplied.put(surface, String.join("; ", missing.entrySet().stream().map(x -> x.getKey() + ": " + x.getValue()).toList()));
                    continue;
                }
                missing.forEach((table, why) -> notSupplied.put(surface + "." + table, why));
                if (surface.equals("code")) supplied.putArray("code").add(dirOf(surface));
                else supplied.put(surface, dirOf(surface));
                counts.put(surface, rows);
            }
            if (smp != null) {
                int products = products(smp, pkg.resolve("configuration"));
                if (products > 0) {
                    counts.merge("products", products, Integer::sum);
                    if (!supplied.has("configuration")) supplied.put("configuration", "configuration");
                }
                int classes = deployedClasses(smp, pkg.resolve("java-jars/deployed-classes.jar"));
                if (classes > 0) {
                    supplied.putArray("java-jars").add("java-jars/deployed-classes.jar");
                    counts.put("deployed classes", classes);
                } else notSupplied.put("java-jars", "no deployed customisation classes under the SMP folder " + smp);
            }
            if (!supplied.has("dictionary") && !supplied.has("code"))
                throw new HarnessException("collect: the source served neither the dictionary nor any script ("
                        + String.join("; ", notSupplied.values()) + ")");
            writeManifest(pkg, o, release, to, supplied, notSupplied);
        } catch (IOException e) {
            throw new HarnessException("collect: cannot write " + pkg + ": " + e.getMessage(), e);
        }
        return new Written(counts, notSupplied);
    }

    private static String dirOf(String surface) {
        return surface.equals("code") ? "scripts" : surface;
    }

    private static String extension(String language) {
        String l = language.toLowerCase(Locale.ROOT);
        return l.contains("python") || l.contains("jython") ? ".py" : l.contains("script") || l.equals("js") || l.contains("nashorn") ? ".js" : ".txt";
    }

    private static String str(Object v) {
        return v == null ? "" : v.toString();
    }

    private static int writeCsv(Path f, List<String> columns, List<Map<String, Object>> rows) throws IOException {
        StringBuilder b = new StringBuilder();
        b.append(String.join(",", columns.stream().map(c -> c.toUpperCase(Locale.ROOT)).toList())).append("\n");
        for (Map<String, Object> r : rows) {
            List<String> cells = new ArrayList<>();
            for (String c : columns) {
                String v = str(r.get(c));
                cells.add(v.contains("\"") || v.contains(",") || v.contains("\n") || v.contains("\r") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
            }
            b.append(String.join(",", cells)).append("\n");
        }
        Files.writeString(f, b.toString());
        return rows.size();
    }

    private static int writeJson(Path f, List<Map<String, Object>> rows) throws IOException {
        ArrayNode a = Json.MAPPER.createArrayNode();
        for (Map<String, Object> r : rows) a.add(Json.MAPPER.valueToTree(r));
        Files.writeString(f, Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(a) + "\n");
        return rows.size();
    }

    private static int writeFiles(Path dir, List<Map<String, Object>> rows, String nameCol, String bodyCol,
                                  java.util.function.Function<Map<String, Object>, String> ext) throws IOException {
        int n = 0;
        for (Map<String, Object> r : rows) {
            String name = str(r.get(nameCol)).trim();
            if (name.isEmpty() || !name.matches("[A-Za-z0-9_.\\-]+")) continue;
            Files.writeString(dir.resolve(name + ext.apply(r)), str(r.get(bodyCol)));
            n++;
        }
        return n;
    }

    private static void writeManifest(Path pkg, Map<String, List<String>> o, String release, String to,
                                      ObjectNode supplied, Map<String, String> notSupplied) throws IOException {
        ObjectNode m = Json.MAPPER.createObjectNode();
        m.put("customer", Main.one(o, "customer", "Customer estate"));
        ObjectNode estate = m.putObject("estate").put("release", release)
                .put("exported", Main.one(o, "exported", LocalDate.now().toString()));
        ArrayNode sol = estate.putArray("solutions");
        for (String s : Main.one(o, "solutions", "").split(",")) if (!s.isBlank()) sol.add(s.trim());
        m.putObject("target").put("release", to);
        m.set("supplied", supplied);
        if (!notSupplied.isEmpty()) notSupplied.forEach(m.putObject("not_supplied")::put);
        Files.writeString(pkg.resolve(AssessManifest.FILE), "# Written by mxh collect.\n" + Json.YAML.writeValueAsString(m));
    }

    /** The product XMLs of the SMP folder as configuration/products.json. */
    private static int products(Path smp, Path configDir) throws IOException {
        List<Path> xmls;
        try (Stream<Path> s = Files.walk(smp)) {
            xmls = s.filter(p -> p.getParent() != null && p.getParent().getFileName().toString().equals("product")
                    && p.toString().endsWith(".xml")).sorted().toList();
        }
        if (xmls.isEmpty()) return 0;
        ObjectNode doc = Json.MAPPER.createObjectNode();
        ObjectNode prods = doc.putObject("products");
        for (Path x : xmls) {
            try {
                var f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element r = f.newDocumentBuilder().parse(x.toFile()).getDocumentElement();
                String key = x.getFileName().toString().replaceAll("\\.xml$", "");
                prods.putObject(key).put("name", child(r, "name")).put("version", child(r, "version"))
                        .put("dbversion", child(r, "dbversion"));
            } catch (Exception e) {
                throw new HarnessException("collect: cannot read product file " + x + ": " + e.getMessage(), e);
            }
        }
        Files.createDirectories(configDir);
        Files.writeString(configDir.resolve("products.json"), Json.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(doc) + "\n");
        return prods.size();
    }

    /** An element's text; one made of elements (major, minor, …) is their texts joined by dots. */
    private static String child(Element r, String name) {
        var l = r.getElementsByTagName(name);
        if (l.getLength() == 0) return "";
        Element e = (Element) l.item(0);
        List<String> parts = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element c) parts.add(c.getTextContent().trim());
        return parts.isEmpty() ? e.getTextContent().trim() : String.join(".", parts);
    }

    /** The deployed classes under the SMP folder, packed as one jar with fixed entry times. */
    private static int deployedClasses(Path smp, Path jar) throws IOException {
        Map<String, Path> classes = new TreeMap<>();
        try (Stream<Path> s = Files.walk(smp)) {
            s.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                // The entry name is the path below the nearest "classes" folder, so the package layout is kept.
                Path base = p.getParent();
                while (base != null && !base.getFileName().toString().equals("classes")) base = base.getParent();
                classes.putIfAbsent((base == null ? p.getFileName() : base.relativize(p)).toString().replace('\\', '/'), p);
            });
        }
        if (classes.isEmpty()) return 0;
        Files.createDirectories(jar.getParent());
        try (OutputStream os = Files.newOutputStream(jar); JarOutputStream j = new JarOutputStream(os)) {
            for (var e : classes.entrySet()) {
                JarEntry je = new JarEntry(e.getKey());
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
        private final Connection conn;
        private final URLClassLoader loader;

        private Database(Connection conn, URLClassLoader loader) {
            this.conn = conn;
            this.loader = loader;
        }

        static Database open(Map<String, List<String>> o, Path smp, Path root) {
            Properties mx = new Properties();
            if (smp != null) {
                Path props = find(smp, "maximo.properties");
                if (props == null && !o.containsKey("db-url"))
                    throw new HarnessException("--smp " + smp + " holds no maximo.properties; give the database with --db-url");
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
            URLClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), Collect.class.getClassLoader());
            Driver driver = driver(loader, mx.getProperty("mxe.db.driver"), url);
            Properties info = new Properties();
            if (user != null) info.setProperty("user", user);
            if (password != null) info.setProperty("password", password);
            try {
                Connection c = driver.connect(url, info);
                if (c == null) throw new HarnessException("the driver " + driver.getClass().getName() + " does not take " + url);
                c.setReadOnly(true);
                return new Database(c, loader);
            } catch (SQLException e) {
                String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                if (password != null && !password.isEmpty()) msg = msg.replace(password, "***");
                throw new HarnessException("cannot connect to " + url + " as " + user + " (password from $" + env
                        + (password == null ? ", which is not set" : "") + "): " + msg, e);
            }
        }

        private static Path find(Path dir, String name) {
            try (Stream<Path> s = Files.walk(dir)) {
                return s.filter(p -> p.getFileName().toString().equals(name)).sorted().findFirst().orElse(null);
            } catch (IOException e) {
                throw new HarnessException("cannot read " + dir + ": " + e.getMessage(), e);
            }
        }

        private static Driver driver(ClassLoader loader, String className, String url) {
            try {
                if (className != null && !className.isBlank())
                    return (Driver) Class.forName(className.trim(), true, loader).getDeclaredConstructor().newInstance();
                for (Driver d : ServiceLoader.load(Driver.class, loader))
                    if (d.acceptsURL(url)) return d;
            } catch (Exception e) {
                throw new HarnessException("cannot load the JDBC driver " + (className == null ? "" : className) + ": " + e, e);
            }
            throw new HarnessException("no JDBC driver for " + url + ": put the driver jar in the SMP folder's lib or give --jdbc-jar");
        }

        @Override
        public List<Map<String, Object>> read(Table t) throws NotServed {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(t.sql())) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> out = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object v = rs.getObject(i);
                        if (v instanceof Clob c) v = c.getSubString(1, (int) c.length());
                        else if (v != null && !(v instanceof Number || v instanceof Boolean || v instanceof String)) v = v.toString();
                        row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), v);
                    }
                    out.add(row);
                }
                return out;
            } catch (SQLException e) {
                String why = String.valueOf(e.getMessage()).lines().findFirst().orElse("");
                throw new NotServed("the database does not serve " + t.table() + " (" + why + ")");
            }
        }

        @Override
        public void close() {
            try {
                conn.close();
                loader.close();
            } catch (SQLException | IOException ignored) {
                // nothing left to release
            }
        }
    }
}
