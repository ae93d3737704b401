package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.kernel.Citation;
import au.com.tellara.mxh.kernel.HarnessException;
import au.com.tellara.mxh.kernel.Json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Reads the configuration exports of one directory: escalations, actions, workflow conditions, communication
 * templates, domains, properties, integrations, cron tasks, versions, KPIs and report designs. Each row carries a
 * citation to the file it came from.
 */
public final class ConfigSurface {

    private static final ObjectMapper M = Json.MAPPER;

    /** One place an expression lives, and the object it runs against. */
    public record Expression(String kind, String name, String object, String field, String text, String source) {}

    /** A Java class that configuration points Maximo at. */
    public record ClassRef(String kind, String name, String className, String source, String object) {
        /**
         * The object is left blank.
         */
        public ClassRef(String kind, String name, String className, String source) {
            this(kind, name, className, source, "");
        }
    }

    /** Whether a scheduled task instance is switched on, and whether that flag could be read. */
    public record CronInstance(String crontask, String instance, boolean active, String source, boolean activeKnown) {
        /**
         * activeKnown defaults to true.
         */
        public CronInstance(String crontask, String instance, boolean active, String source) {
            this(crontask, instance, active, source, true);
        }}

    /** One value of a domain. */
    public record DomainValue(String domain, String value, String maxValue, String source) {}

    /** One MAXPROP property and its value. */
    public record Property(String name, String value, String source) {}

    public record Integration(String kind, String name, String intobject, String source) {}

    public record Version(String kind, String name, String version, String dbVersion, String source) {}

    public record NamedRef(String kind, String name, String source) {}

    /** Everything read from one configuration directory. */
    public record Read(List<Expression> expressions, List<ClassRef> classes, List<CronInstance> cronInstances,
                       List<String> cronDefinitions, List<DomainValue> domainValues, List<String> domains,
                       List<Property> properties, List<Integration> integrations, List<Version> versions,
                       List<NamedRef> namedRefs, List<Path> filesRead) {

        /** True when no configuration file was read. */
        public boolean absent() { return filesRead.isEmpty(); }
        public static Read empty() {
            return new Read(List.of(), List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
        }

        /** The number of expression, class, cron instance, domain value, property and integration rows. */
        public int rows() {
            // Cron definitions, domain ids, versions and named references are not counted.
            return expressions.size() + classes.size() + cronInstances.size() + domainValues.size()
                    + properties.size() + integrations.size();
        }

        public long expressionsOf(String kind) { return expressions.stream().filter(e -> e.kind().equals(kind)).count(); }

        public long reportFiles() { return filesRead.stream().filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".rptdesign")).count(); }
    }

    private ConfigSurface() {}

    public static Read read(Path dir, Path root) {
        // A missing directory gives an empty Read. A directory with none of the files gives one
        // too, and absent() is true for both.
        if (dir == null || !Files.isDirectory(dir)) return Read.empty();
        List<Path> filesRead = new ArrayList<>();
        List<Expression> exprs = new ArrayList<>();
        List<ClassRef> classes = new ArrayList<>();
        List<CronInstance> instances = new ArrayList<>();
        List<String> cronDefs = new ArrayList<>();
        List<DomainValue> values = new ArrayList<>();
        Set<String> domains = new TreeSet<>();
        List<Property> props = new ArrayList<>();
        List<Integration> integrations = new ArrayList<>();
        List<Version> versions = new ArrayList<>();
        List<NamedRef> named = new ArrayList<>();

        try {
            Path f;

            f = first(dir, "escalation.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    // Object names are upper-cased; rows missing a name or object are dropped.
                    String name = text(n, "escalation"), obj = text(n, "objectname").toUpperCase(Locale.ROOT);
                    if (!name.isBlank() && !obj.isBlank()) exprs.add(new Expression("escalation", name, obj, "condition", text(n, "condition"), cite + "#" + name));
                }}

            // Reference points take their escalation's object and name the actions and templates they raise.
            f = first(dir, "escrefpoint.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "escalation");
                    // The object comes from escalation rows already read, so escalation.json must
                    // be read before this file. A reference point whose escalation was not read,
                    // or had no object, is skipped.
                    String obj = exprs.stream()
                            .filter(existing -> existing.kind().equals("escalation") && existing.name().equals(name))
                            .map(Expression::object).findFirst().orElse("");
                    if (name.isBlank() || obj.isBlank()) continue;
                    String ref = name + " reference point " + text(n, "refpointid");
                    exprs.add(new Expression("escalation", ref, obj, "condition", text(n, "condition"), cite + "#" + name));
                    // A field may list several names separated by commas, semicolons or
                    // whitespace. Each is stored in upper case.
                    for (String actionName : text(n, "actionname", "action", "actions").split("[,;\\s]+"))
                        if (!actionName.isBlank()) named.add(new NamedRef("action", actionName.toUpperCase(Locale.ROOT), cite + "#" + name));
                    for (String templateId : text(n, "templateid", "template", "templates").split("[,;\\s]+"))
                        if (!templateId.isBlank()) named.add(new NamedRef("commtemplate", templateId.toUpperCase(Locale.ROOT), cite + "#" + name));
                }}

            f = first(dir, "escnotification.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "escalation"), templateId = text(n, "templateid");
                    if (!name.isBlank() && !templateId.isBlank())
                        named.add(new NamedRef("commtemplate", templateId.toUpperCase(Locale.ROOT), cite + "#" + name));
                }}

            // Every cron definition is recorded, scheduled or not.
            f = first(dir, "crontaskdef.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "crontaskname"), cls = text(n, "classname");
                    if (name.isBlank()) continue;
                    // Cron names are upper-cased here and in instances so the two can be matched.
                    // The ClassRef keeps the name as written.
                    cronDefs.add(name.toUpperCase(Locale.ROOT));
                    if (!cls.isBlank()) classes.add(new ClassRef("cron task", name, cls, cite + "#" + name));
                }}

            f = first(dir, "crontaskinstance.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "crontaskname"), inst = text(n, "instancename");
                    // activeKnown is true only when the active field reads as one of the six
                    // listed forms. A JSON boolean reads as "true" or "false" and counts; a
                    // missing or other value gives activeKnown false and active false.
                    if (!name.isBlank()) instances.add(new CronInstance(name.toUpperCase(Locale.ROOT), inst, flag(n, "active"),
                            cite + "#" + name + (inst.isBlank() ? "" : "/" + inst),
                            Set.of("true","false","1","0","y","n").contains(
                                    n.path("active").asText("").trim().toLowerCase(Locale.ROOT))));
                }}

            // A CUSTOM action names a class; SETVALUE and CHANGESTATUS actions carry an expression against their object.
            f = first(dir, "action.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "action"), obj = text(n, "objectname").toUpperCase(Locale.ROOT), type = text(n, "type").toUpperCase(Locale.ROOT);
                    if (name.isBlank()) continue;
                    // For a CUSTOM action the value field holds the class name.
                    if (type.equals("CUSTOM") && !text(n, "value").isBlank())
                        classes.add(new ClassRef("action", name, text(n, "value"), cite + "#" + name, obj));
                    if (!obj.isBlank() && (type.equals("SETVALUE") || type.equals("CHANGESTATUS"))) {
                        // Parameter and value are joined by a space; when one is blank, only the
                        // other remains.
                        String expr = (text(n, "parameter") + " " + text(n, "value")).trim();
                        if (!expr.isBlank()) exprs.add(new Expression("action", name, obj, "value", expr, cite + "#" + name));
                    }
                }}

            // Workflow conditions are keyed by process; the object is the process's, not the condition's. Read the processes first so the conditions find theirs.
            f = first(dir, "wfprocess.json");
            Map<String, String> processObject = new TreeMap<>();
            if (f != null) { filesRead.add(f);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "processname").toUpperCase(Locale.ROOT), obj = text(n, "objectname").toUpperCase(Locale.ROOT);
                    if (!name.isBlank() && !obj.isBlank()) processObject.put(name, obj);
                }}

            f = first(dir, "wfcondition.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String proc = text(n, "processname").toUpperCase(Locale.ROOT);
                    // The process's object wins. The condition's own objectname is used only when
                    // the process is not in processObject, which stays empty when wfprocess.json
                    // is absent.
                    String obj = processObject.getOrDefault(proc, text(n, "objectname").toUpperCase(Locale.ROOT));
                    if (proc.isBlank() || obj.isBlank()) continue;
                    String node = proc + " node " + text(n, "nodeid");
                    exprs.add(new Expression("workflow", node, obj, "condition", text(n, "condition", "expression"), cite + "#" + proc));
                }}

            // Each non-blank template field is an expression against the template's object.
            f = first(dir, "commtemplate.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "templateid"), obj = text(n, "objectname").toUpperCase(Locale.ROOT);
                    if (name.isBlank() || obj.isBlank()) continue;
                    // Each field gives its own expression under the same template name.
                    for (String field : List.of("subject", "message", "tolist", "cclist", "bcclist",
                            "sendto", "sendtoattr", "ccto", "bccto")) {
                        String v = text(n, field);
                        if (!v.isBlank()) exprs.add(new Expression("communication template", name, obj, field, v, cite + "#" + name));
                    }
                }}

            // Domain ids from MAXDOMAIN, and the values of synonym and ALN domains.
            f = first(dir, "maxdomain.json");
            if (f != null) { filesRead.add(f);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String d = text(n, "domainid").toUpperCase(Locale.ROOT);
                    if (!d.isBlank()) domains.add(d);
                }}
            for (String file : List.of("synonymdomain.json", "alndomain.json")) {
                f = first(dir, file);
                if (f == null) continue;
                filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String d = text(n, "domainid").toUpperCase(Locale.ROOT);
                    if (d.isBlank()) continue;
                    domains.add(d);
                    // MAXDOMAIN rows give no values. Only synonym and ALN domains give values, and
                    // their ids are also added to domains.
                    values.add(new DomainValue(d, text(n, "value"), text(n, "maxvalue"), cite + "#" + d));
                }
            }

            // Each property is recorded with a citation to its row.
            f = first(dir, "maxprop.json", "maxpropvalue.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String p = text(n, "propname");
                    if (!p.isBlank()) props.add(new Property(p, text(n, "propvalue"), cite + "#" + p));
                }}

            // Publish channels and enterprise services, with any exit or processing classes they name.
            for (String[] spec : new String[][] {
                    {"maxifaceout.json", "publishchannel.json", "publish channel"},
                    {"maxifacein.json", "enterpriseservice.json", "enterprise service"}}) {
                f = first(dir, spec[0], spec[1]);
                if (f == null) continue;
                filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "ifacename", "name");
                    if (name.isBlank()) continue;
                    String os = text(n, "intobjectname").toUpperCase(Locale.ROOT);
                    // The integration is recorded even when intobjectname is blank.
                    integrations.add(new Integration(spec[2], name, os, cite + "#" + name));
                    for (String field : List.of("ifaceexitclass", "ifaceuserexitclass", "procclass", "userexitclass",
                            "processingclass", "userexit")) {
                        String cls = text(n, field);
                        if (!cls.isBlank()) classes.add(new ClassRef(spec[2], name, cls, cite + "#" + name));
                    }
                }
            }

            // MAXHANDLER names the handler's class.
            f = first(dir, "maxhandler.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "handlername"), cls = text(n, "handlerclassname", "handlerclass", "classname");
                    if (!name.isBlank() && !cls.isBlank()) classes.add(new ClassRef("integration handler", name, cls, cite + "#" + name));
                }}

            f = first(dir, "maxendpoint.json", "endpoint.json");
            // This file counts toward filesRead, so absent() is false even when it is the only
            // file.
            if (f != null) filesRead.add(f);   // recorded as read, with no rows

            // Only the upgrade markers are kept as versions.
            f = first(dir, "maxvars.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String v = text(n, "varname").toUpperCase(Locale.ROOT);
                    // Every variable whose name ends in UPG is kept. Its value goes in dbVersion,
                    // and version stays blank.
                    if (v.equals("MAXUPG") || v.equals("MAXFOUNDUPG") || v.endsWith("UPG"))
                        versions.add(new Version("maxvars", v, "", text(n, "varvalue"), cite + "#" + v));
                }}

            // Product versions keyed by product; the name falls back to the key.
            f = first(dir, "products.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                // A file without a products object yields a missing node with no field names, so
                // it gives no versions.
                JsonNode prods = M.readTree(f.toFile()).path("products");
                Iterator<String> it = prods.fieldNames();
                while (it.hasNext()) {
                    String key = it.next();
                    JsonNode pr = prods.path(key);
                    versions.add(new Version("product", text(pr, "name").isBlank() ? key : text(pr, "name"),
                            text(pr, "version"), text(pr, "dbversion"), cite + "#" + key));
                }}

            // A KPI's object is given or taken from its select's FROM clause; a KPI with neither is skipped.
            f = first(dir, "kpimain.json", "kpi.json");
            if (f != null) { filesRead.add(f); String cite = cite(f, root);
                for (JsonNode n : M.readTree(f.toFile())) {
                    String name = text(n, "kpiname", "name");
                    String sql = text(n, "selectstmt", "select", "query", "kpiselect");
                    // clause is read only when none of the select fields has text.
                    if (sql.isBlank()) sql = text(n, "clause");
                    if (name.isBlank() || sql.isBlank()) continue;
                    String obj = text(n, "objectname").toUpperCase(Locale.ROOT);
                    if (obj.isBlank()) obj = objectFromSql(sql);
                    if (obj.isBlank()) continue;
                    exprs.add(new Expression("KPI", name, obj, "select", sql, cite + "#" + name));
                }}

            // Report designs anywhere under the directory, one expression per query; a dynamic query is kept without an object.
            List<Path> designs = new ArrayList<>();
            // The walk covers subdirectories too. Sorting fixes the order of designs, and so of
            // their rows. Try-with-resources closes the stream.
            try (Stream<Path> walk = Files.walk(dir)) {
                walk.filter(Files::isRegularFile)
                    .filter(candidate -> candidate.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".rptdesign"))
                    .sorted().forEach(designs::add);
            }
            for (Path design : designs) {
                // Report rows are named by file name and cited without a row suffix.
                filesRead.add(design); String cite = cite(design, root); String name = design.getFileName().toString(); int i = 0;
                // i counts every query, skipped ones included, so "query n" matches the query's
                // position in reportQueries and may have gaps.
                for (String sql : reportQueries(Files.readString(design))) {
                    i++; String obj = objectFromSql(sql);
                    // DYNAMIC_QUERY contains no FROM, so it is kept with a blank object. Other
                    // queries without a FROM are dropped.
                    if (obj.isBlank() && !sql.equals(DYNAMIC_QUERY)) continue;
                    exprs.add(new Expression("report", name, obj, "query " + i, sql, cite));
                }}
        } catch (HarnessException e) {
            // A HarnessException passes through unchanged. Any other failure, such as unparseable
            // JSON, is wrapped with the directory, and no partial Read is returned.
            throw e;
        } catch (Exception e) {
            throw new HarnessException("read configuration " + dir + ": " + e.getMessage(), e);
        }

        // The copies are unmodifiable. Domains come out sorted and without duplicates from the
        // TreeSet.
        return new Read(List.copyOf(exprs), List.copyOf(classes), List.copyOf(instances), List.copyOf(cronDefs),
                List.copyOf(values), List.copyOf(domains), List.copyOf(props), List.copyOf(integrations),
                List.copyOf(versions), List.copyOf(named), List.copyOf(filesRead));
    }

    /**
     * A report query equal to this marker came from a setQuery call that is not all literals. It
     * has no FROM, so objectFromSql gives "".
     */
    public static final String DYNAMIC_QUERY = "dynamic setQuery expression; SQL columns cannot be determined";

    private static final Pattern FROM = Pattern.compile("\\bfrom\\s+([A-Za-z_][A-Za-z0-9_]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern QUERY_TEXT = Pattern.compile(
            "<(?:xml|text)-property\\s+name=\"queryText\"[^>]*>(.*?)</(?:xml|text)-property>", Pattern.DOTALL);
    private static final Pattern SET_QUERY = Pattern.compile("setQuery\\s*\\((.*?)\\)\\s*;", Pattern.DOTALL);
    private static final Pattern JS_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern TABLES = Pattern.compile(
            "\\b(?:from|join)\\s+([A-Za-z_][A-Za-z0-9_]*)(?:\\s+(?:as\\s+)?(?!where\\b|on\\b|join\\b|inner\\b|left\\b|right\\b|outer\\b|group\\b|order\\b|having\\b|union\\b|set\\b)([A-Za-z_][A-Za-z0-9_]*))?(?:\\s*,\\s*([A-Za-z_][A-Za-z0-9_]*)(?:\\s+(?:as\\s+)?(?!where\\b|on\\b)([A-Za-z_][A-Za-z0-9_]*))?)*",
            Pattern.CASE_INSENSITIVE);
    // one table in a FROM list, with its optional alias
    private static final Pattern TABLE_ITEM = Pattern.compile(
            "([A-Za-z_][A-Za-z0-9_]*)(?:\\s+(?:as\\s+)?(?!where\\b|on\\b|join\\b|inner\\b|left\\b|right\\b|outer\\b|group\\b|order\\b|having\\b|union\\b|set\\b)([A-Za-z_][A-Za-z0-9_]*))?",
            Pattern.CASE_INSENSITIVE);

    /** The tables a SQL statement reads in its FROM and JOIN clauses, keyed by alias and by table name. */
    public static LinkedHashMap<String, String> sqlTables(String sql) {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        if (sql == null) return out;
        // Literals are blanked to '' so the words inside them cannot read as tables or columns.
        String text = QUOTED.matcher(sql).replaceAll("''");
        // Each FROM or JOIN list runs to the next clause keyword or to the end. For "select * from
        // workorder w join asset a on ..." the map is W→WORKORDER, WORKORDER→WORKORDER, A→ASSET,
        // ASSET→ASSET.
        Matcher m = Pattern.compile(
                "\\b(?:from|join)\\s+(.+?)(?=\\b(?:where|on|join|inner|left|right|outer|group|order|having|union)\\b|$)",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text);
        while (m.find()) {
            for (String item : m.group(1).split(",")) {
                Matcher ti = TABLE_ITEM.matcher(item.trim());
                if (!ti.find()) continue;
                String table = ti.group(1).toUpperCase(Locale.ROOT);
                String alias = ti.group(2) == null ? table : ti.group(2).toUpperCase(Locale.ROOT);
                // putIfAbsent keeps the first table seen for a repeated alias or name, so the map
                // order follows the statement.
                out.putIfAbsent(alias, table);
                out.putIfAbsent(table, table);
            }
        }
        return out;
    }

    /**
     * The columns a SQL statement names, grouped by the table that declares them. Binds belong to the first table;
     * a word no table declares is grouped under "?" when it looks like a column.
     */
    public static Map<String, List<String>> sqlReferences(String sql, BiPredicate<String, String> declares) {
        Map<String, List<String>> out = new LinkedHashMap<>();
        if (sql == null || sql.isBlank()) return out;
        LinkedHashMap<String, String> tables = sqlTables(sql);
        if (tables.isEmpty()) return out;
        // These are the distinct tables in statement order. The first is the FROM table, which
        // receives every bind.
        List<String> order = new ArrayList<>(new LinkedHashSet<>(tables.values()));
        String first = order.get(0);
        String text = QUOTED.matcher(sql).replaceAll("''");

        Matcher b = BIND.matcher(text);
        while (b.find()) put(out, first, b.group(1).toUpperCase(Locale.ROOT));

        String unbound = BIND.matcher(text).replaceAll(" ");
        Matcher m = IDENT.matcher(unbound);
        while (m.find()) {
            String tok = m.group(1).toUpperCase(Locale.ROOT);
            // Table names and aliases are skipped as tokens, as are SQL words. A dotted token
            // never matches SQL, since the set holds no dots.
            if (SQL.contains(tok) || tok.chars().allMatch(Character::isDigit) || tables.containsKey(tok)) continue;
            if (tok.contains(".")) {
                // a qualified column is asked of the table its qualifier names
                String head = tok.substring(0, tok.indexOf('.'));
                String rest = tok.substring(tok.indexOf('.') + 1);
                // A qualifier that is neither alias nor table is tried as a column of the first
                // table, and the whole token is then recorded there; failing that, it goes under
                // "?".
                String table = tables.get(head);
                if (table != null) {
                    // For W.STATUS the check is declares(WORKORDER, STATUS) and STATUS is
                    // recorded. For W.ASSET.LOCATION only ASSET is checked, and ASSET.LOCATION is
                    // recorded.
                    if (declares.test(table, rest.contains(".") ? rest.substring(0, rest.indexOf('.')) : rest)) put(out, table, rest);
                    else put(out, "?", tok);
                } else if (declares.test(first, head)) put(out, first, tok);
                else put(out, "?", tok);
                continue;
            }
            String owner = null;
            for (String t : order) {
                if (declares.test(t, tok)) { owner = t; break; }
            }
            // An undeclared word is kept under "?" only when it is letters and underscores, at
            // least three long. Short words and words with digits are dropped.
            if (owner != null) put(out, owner, tok);
            else if (tok.matches("[A-Z_]+") && tok.length() >= 3) put(out, "?", tok);
        }
        return out;
    }

    private static void put(Map<String, List<String>> out, String obj, String col) {
        List<String> l = out.computeIfAbsent(obj, k -> new ArrayList<>());
        // Columns keep first-seen order without duplicates.
        if (!l.contains(col)) l.add(col);
    }

    /**
     * The object a SQL expression runs against, from its FROM clause. Empty when there is none.
     */
    public static String objectFromSql(String sql) {
        if (sql == null) return "";
        // a string literal can contain any word, including one that reads like a FROM CLAUSE
        String text = QUOTED.matcher(sql).replaceAll("''");
        // Only the first FROM followed by a name counts. The "from (" of a subquery does not
        // match, so the search moves on to the next FROM.
        Matcher m = FROM.matcher(text);
        return m.find() ? m.group(1).toUpperCase(Locale.ROOT) : "";
    }

    /**
     * The queries the data sets in a report design run.
     *
     * <p>Each {@code queryText} property is read with CDATA markers and XML entities removed. Each
     * {@code setQuery(...)} call built only from string literals is read as their concatenation; one built
     * from anything else yields {@link #DYNAMIC_QUERY}.</p>
     */
    public static List<String> reportQueries(String design) {
        List<String> out = new ArrayList<>();
        if (design == null) return out;

        Matcher q = QUERY_TEXT.matcher(design);
        while (q.find()) {
            String sql = q.group(1).replace("<![CDATA[", "").replace("]]>", "");
            // &amp; is decoded last, so "&amp;lt;" becomes "&lt;" rather than "<".
            sql = sql.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
            if (!sql.isBlank()) out.add(sql.trim());
        }

        // Script in the design is XML text, so its quotes may be escaped as entities.
        Matcher s = SET_QUERY.matcher(design.replace("&quot;", "\""));
        while (s.find()) {
            StringBuilder sql = new StringBuilder();
            Matcher js = JS_STRING.matcher(s.group(1));
            int end = 0;
            boolean dynamic = false;
            while (js.find()) {
                // Only whitespace and '+' may sit between literals. setQuery("select * " + "from
                // asset"); reads as "select * from asset", while setQuery("select * from " + tbl);
                // is dynamic.
                if (!s.group(1).substring(end, js.start()).matches("(?s)[\\s+]*")) {
                    dynamic = true;
                }
                // Only escaped double quotes are unescaped. Other backslash sequences stay as
                // written, and whitespace runs are then collapsed to single spaces.
                sql.append(js.group(1).replace("\\\"", "\""));
                end = js.end();
            }
            // The text after the last literal is checked too, so setQuery(q); with no literal at
            // all is dynamic. An empty setQuery(); adds nothing.
            if (!s.group(1).substring(end).matches("(?s)[\\s+]*")) dynamic = true;
            if (dynamic) out.add(DYNAMIC_QUERY);
            else if (!sql.toString().isBlank()) out.add(sql.toString().trim().replaceAll("\\s+", " "));
        }
        return out;
    }

    // a bind reference, with any dotted path after it
    private static final Pattern BIND = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)");
    // an identifier, optionally dotted
    private static final Pattern IDENT = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)\\b");
    /**
     * A doubled quote inside a literal is part of it, so 'it''s' is blanked whole.
     */
    private static final Pattern QUOTED = Pattern.compile("'(?:[^']|'')*'");

    // SQL keywords and functions, and bind words, none of which is a column.
    private static final Set<String> SQL = Set.of("AND", "OR", "NOT", "NULL", "IS", "IN", "LIKE", "BETWEEN",
        "EXISTS", "SELECT", "FROM", "WHERE", "UPPER", "LOWER", "TRIM", "NVL", "COALESCE", "CASE", "WHEN",
        "THEN", "ELSE", "END", "SYSDATE", "GETDATE", "CURRENT", "TIMESTAMP", "DATE", "TO_DATE", "TO_CHAR",
        "TRUNC", "ROUND", "SUBSTR", "LENGTH", "COUNT", "MAX", "MIN", "SUM", "AVG", "DISTINCT", "AS",
        "ON", "JOIN", "INNER", "LEFT", "OUTER", "ORDER", "BY", "GROUP", "HAVING", "ASC", "DESC", "TRUE", "FALSE",
        "YES", "NO", "DAYS", "HOURS",
        "USER", "OWNER", "OWNERTABLE", "OWNERID", "THISVALUE",
        "APPNAME");

    /**
     * The identifiers an expression names.
     *
     * <p>Every bind reference is kept. Other identifiers are kept when {@code declares} accepts their head,
     * after string literals, SQL words and numbers are set aside.</p>
     */
    public static List<String> references(String expression, Predicate<String> declares) {
        List<String> out = new ArrayList<>();
        if (expression == null || expression.isBlank()) return out;
        String text = QUOTED.matcher(expression).replaceAll("''");

        Matcher b = BIND.matcher(text);
        while (b.find()) addRef(out, b.group(1).toUpperCase(Locale.ROOT));

        // Binds are blanked before the identifier scan, so a bind's name is not read again as a
        // plain identifier.
        String unbound = BIND.matcher(text).replaceAll(" ");
        Matcher m = IDENT.matcher(unbound);
        while (m.find()) {
            String tok = m.group(1).toUpperCase(Locale.ROOT);
            if (SQL.contains(tok) || tok.chars().allMatch(Character::isDigit)) continue;
            // a dotted reference is asked of its head
            String head = tok.contains(".") ? tok.substring(0, tok.indexOf('.')) : tok;
            // A dotted token is kept whole when its head is declared. Binds are kept whatever
            // declares says, and unlike sqlReferences, table names are not skipped here.
            if (declares.test(head)) addRef(out, tok);
        }
        return out;
    }

    private static void addRef(List<String> out, String v) { if (!out.contains(v)) out.add(v); }

    /** The first of a set of candidate names that is present, tried as given and in upper case. */
    private static Path first(Path dir, String... names) {
        for (String n : names) {
            // The name as given is tried before its upper-case form, and earlier names before
            // later ones. Only one file is returned per call, e.g. maxprop.json in preference to
            // maxpropvalue.json.
            for (String variant : List.of(n, n.toUpperCase(Locale.ROOT))) {
                Path p = dir.resolve(variant);
                if (Files.isRegularFile(p)) return p;
            }
        }
        return null;
    }

    /** The first non-blank value among the given field names, trimmed. */
    private static String text(JsonNode n, String... names) {
        for (String k : names) {
            // A missing field reads as "", so absent and blank values are treated alike and the
            // next name is tried.
            String v = n.path(k).asText("").trim();
            if (!v.isEmpty()) return v;
        }
        return "";
    }
    private static boolean flag(JsonNode n, String name) {
        JsonNode v = n.path(name);
        // Text "1", "true" or "Y" in any case is true. Anything else, "yes" included, is false; a
        // numeric 1 reads as "1" and is true.
        if (v.isBoolean()) return v.asBoolean();
        String s = v.asText("").trim();
        return s.equals("1") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("Y");
    }

    /** The citation stored with each row. */
    private static String cite(Path p, Path root) { return Citation.of(p, root); }
}
