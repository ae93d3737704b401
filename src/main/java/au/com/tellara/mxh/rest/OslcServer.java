package au.com.tellara.mxh.rest;

import au.com.tellara.mxh.kernel.Json;
import au.com.tellara.mxh.mbo.FakeRecord;
import au.com.tellara.mxh.mbo.MaximoFake;
import au.com.tellara.mxh.model.AttrMeta;
import au.com.tellara.mxh.model.ObjectMeta;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The in-process Maximo OSLC/REST resource server: a behavioural double of the
 * generic resources (/oslc/os/{os} and /api/os/{os}) and of /oslc/jsonschemas/{os}.
 *
 * Whether /oslc/listmcptools exists is read from settings.rest.listMcpToolsEndpoint,
 * and the object structure and resource key mappings come from settings.rest.
 */
public final class OslcServer implements AutoCloseable {

    private final MaximoFake mx;
    private final String root;
    /**
     * Maps the lower-cased object structure name (each value under settings.rest.objectStructures)
     * to the upper-cased object name (its key), so a route name resolves to the runtime object.
     */
    private final Map<String, String> osToObject = new HashMap<>();
    /**
     * Upper-cased object name to the attribute names that form its resource id in id() and its key
     * filter in keyWhere().
     */
    private final Map<String, List<String>> keys = new HashMap<>();
    /**
     * Synchronized because requests() can copy it from another thread while handle appends.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Assigned by start after construction, so close() guards against null.
     */
    private HttpServer server;

    private OslcServer(MaximoFake mx) {
        this.mx = mx;
        JsonNode rest = mx.settings().path("rest");
        // Falls back to "/maximo" when contextRoot is absent; the value only shapes hrefs, not
        // routing.
        this.root = rest.path("contextRoot").asText("/maximo");
        rest.path("objectStructures").fields().forEachRemaining(
                e -> osToObject.put(e.getValue().asText().toLowerCase(), e.getKey().toUpperCase()));
        rest.path("resourceKeys").fields().forEachRemaining(
                e -> keys.put(e.getKey().toUpperCase(), Json.stringList(e.getValue())));
    }

    public static OslcServer start(MaximoFake mx) {
        // Port 0 lets the operating system choose a free port, which baseUrl() then reports.
        return start(mx, 0);
    }

    public static OslcServer start(MaximoFake mx, int port) {
        OslcServer s = new OslcServer(mx);
        try {
            // Binds the loopback address only; a backlog of 0 asks for the system default.
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            // One context at "/" sends every path to handle, which does its own routing.
            s.server.createContext("/", s::handle);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        // Reads the bound port, so it is correct even after a start on port 0.
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> requests() {
        // Each entry reads as the effective method, a space, the path and any raw query, for
        // example "GET /maximo/oslc/os/mxasset?lean=1".
        return List.copyOf(log);
    }

    /**
     * An optional leading segment of any name, then oslc or api, the object structure name and an
     * optional id that starts with "_"; for /maximo/oslc/os/mxasset/_QTEvUzE the groups are oslc,
     * mxasset and _QTEvUzE.
     */
    private static final Pattern PATH = Pattern.compile(
            "^(?:/[^/]+)?/(oslc|api)/os/([A-Za-z0-9_]+)(?:/(_[A-Za-z0-9_=-]+))?/?$");

    // Serialized: all requests share the one runtime.
    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        // The x-method-override header wins over the wire method, so a POST carrying PATCH is
        // handled as an update.
        String method = Optional.ofNullable(ex.getRequestHeaders().getFirst("x-method-override"))
                .orElse(ex.getRequestMethod()).toUpperCase();
        log.add(method + " " + path + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
        try {
            // /oslc/listmcptools exists only where the settings enable it, and is never modelled.
            if (path.endsWith("/oslc/listmcptools")) {
                if (!mx.settings().path("rest").path("listMcpToolsEndpoint").asBoolean(false)) {
                    error(ex, 404, "mxh#notInVersion", "/oslc/listmcptools is not present in " + mx.version()
                            + " (settings.rest.listMcpToolsEndpoint)");
                    return;
                }
                error(ex, 501, "mxh#notModelled", "/oslc/listmcptools exists in 9.2 but its response is not modelled \u2014 replay a recording instead");
                return;
            }
            // The schema route is tested before the resource route, and both accept the same
            // optional leading segment.
            Matcher js = Pattern.compile("^(?:/[^/]+)?/(?:oslc|api)/jsonschemas/([A-Za-z0-9_]+)/?$").matcher(path);
            if (js.matches()) { jsonSchema(ex, js.group(1).toLowerCase()); return; }

            Matcher m = PATH.matcher(path);
            if (!m.matches()) { error(ex, 404, "mxh#noRoute", path); return; }
            // Lean output drops the spi: prefix and uses href instead of rdf:about; the /api route
            // always asks for it, /oslc only with lean=1.
            boolean lean = m.group(1).equals("api") || "1".equals(q.get("lean"));
            String os = m.group(2).toLowerCase();
            String object = osToObject.get(os);
            if (object == null) { error(ex, 404, "mxh#unknownObjectStructure", os + " \u2014 map it under settings.rest.objectStructures"); return; }
            String id = m.group(3);
            // Built from the bound URL plus the configured root, so the request's own leading
            // segment never shows up in hrefs.
            String base = baseUrl() + root + "/" + m.group(1) + "/os/" + os; // /oslc/os/… or /api/os/…

            switch (method) {
                case "GET" -> { if (id == null) collection(ex, object, base, q, lean); else single(ex, object, base, id, q, lean); }
                case "POST" -> create(ex, object, base, lean);
                // PATCH and DELETE without an id reach byId with null and answer 404.
                case "PATCH" -> update(ex, object, id);
                case "DELETE" -> delete(ex, object, id);
                default -> error(ex, 405, "mxh#method", method);
            }
        } catch (MXException e) {
            // MBO validation errors keep their group and key as the reason code, for example
            // "group#key".
            error(ex, 400, e.getErrorGroup() + "#" + e.getErrorKey(), e.getMessage());
        } catch (UnsupportedOperationException | IllegalArgumentException e) {
            // Also catches NumberFormatException from a non-numeric oslc.pageSize or pageno, since
            // it extends IllegalArgumentException, so these answer 400 too.
            error(ex, 400, "mxh#unsupported", e.getMessage());
        } catch (Exception e) {
            // Anything else is a 500 whose message is the exception's toString.
            error(ex, 500, "mxh#internal", String.valueOf(e));
        }
    }

    // ---- read ---------------------------------------------------------------

    private void collection(HttpExchange ex, String object, String base, Map<String, String> q, boolean lean) throws Exception {
        // Rows are filtered first, so totalCount and the paging below count only matching rows.
        List<FakeRecord> rows = mx.runtime().query(object, where(q.get("oslc.where")));
        String order = q.get("oslc.orderBy");
        if (order != null) rows.sort(comparator(order));
        // With no oslc.pageSize a page holds up to 1000 rows.
        int size = Integer.parseInt(q.getOrDefault("oslc.pageSize", "1000"));
        int page = Integer.parseInt(q.getOrDefault("pageno", "1"));
        if (page < 1) throw new IllegalArgumentException("pageno must be 1 or greater: " + page);
        // With 25 rows and a size of 10, page 2 gives from 10 and to 20 and a nextPage; page 3
        // gives 20 to 25 and none; page 5 clamps to 25 to 25, an empty member list.
        int from = Math.min((page - 1) * size, rows.size());
        int to = Math.min(from + size, rows.size());
        ObjectNode body = Json.MAPPER.createObjectNode();
        ArrayNode members = body.putArray("member");
        for (FakeRecord r : rows.subList(from, to)) members.add(render(r, object, base, q.get("oslc.select"), lean));
        ObjectNode info = body.putObject("responseInfo")
                .put("totalCount", rows.size()).put("pagenum", page).put("href", base);
        // The next-page href carries every request parameter, with pageno advanced.
        if (to < rows.size()) {
            // A LinkedHashMap keeps the caller's parameter order; pageno and oslc.pageSize
            // overwrite existing entries in place or are appended, so the page size is always
            // explicit.
            Map<String, String> next = new LinkedHashMap<>(q);
            next.put("pageno", String.valueOf(page + 1));
            next.put("oslc.pageSize", String.valueOf(size));
            String qs = String.join("&", next.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                            + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).toList());
            info.putObject("nextPage").put("href", base + "?" + qs);
        }
        send(ex, 200, body, null);
    }

    private void single(HttpExchange ex, String object, String base, String id, Map<String, String> q, boolean lean) throws Exception {
        // The id is matched by scanning every row, not by a key lookup.
        FakeRecord r = byId(object, id);
        if (r == null) { error(ex, 404, "mxh#notFound", object + " " + id); return; }
        send(ex, 200, render(r, object, base, q.get("oslc.select"), lean), null);
    }

    // ---- write --------------------------------------------------------------

    private void create(HttpExchange ex, String object, String base, boolean lean) throws Exception {
        // The body is parsed before a row is added, so malformed JSON adds nothing.
        JsonNode in = Json.MAPPER.readTree(ex.getRequestBody());
        MboSetRemote set = mx.set(object);
        MboRemote mbo = set.add();
        // The uid is taken before apply and save so the new row can be found whether the save
        // succeeds or fails.
        long uid = mbo.getUniqueIDValue();
        // A refused row is taken out of the table again, so the request is all or nothing.
        try { apply(mbo, in); set.save(); }
        catch (Exception e) { mx.runtime().query(object, x -> x.uid() == uid).forEach(mx.runtime()::purge); throw e; }
        // Read the persisted row back by uid so the response and location carry the stored key.
        // uid is final in effect, so the lambda can capture it. The saved row is expected to be
        // present, and get(0) throws otherwise.
        FakeRecord r = mx.runtime().query(object, x -> x.uid() == uid).get(0);
        // The Location header uses the id of the stored values, so it matches what GET on that id
        // resolves.
        String loc = base + "/" + id(object, r);
        send(ex, 201, render(r, object, base, null, lean), loc);
    }

    private void update(HttpExchange ex, String object, String id) throws Exception {
        FakeRecord r = byId(object, id);
        if (r == null) { error(ex, 404, "mxh#notFound", object + " " + id); return; }
        // keyWhere throws for an object with no resourceKeys, so PATCH and DELETE answer 400 for
        // it while GET and POST still work.
        MboSetRemote set = mx.set(object, keyWhere(object, r));
        MboRemote mbo = set.moveFirst();
        // A refused write puts the row's values back as they were.
        Map<String, Object> before = r.snapshot();
        try { apply(mbo, Json.MAPPER.readTree(ex.getRequestBody())); set.save(); }
        catch (Exception e) { r.restore(before); throw e; }
        // A successful update answers 204 with no body and no echo of the row.
        send(ex, 204, null, null);
    }

    private void delete(HttpExchange ex, String object, String id) throws Exception {
        FakeRecord r = byId(object, id);
        if (r == null) { error(ex, 404, "mxh#notFound", object + " " + id); return; }
        MboSetRemote set = mx.set(object, keyWhere(object, r));
        // The key filter selects the row found by byId, so moveFirst is that row.
        set.moveFirst().delete();
        set.save();
        send(ex, 204, null, null);
    }

    // ---- schema -------------------------------------------------------------

    /** GET /oslc/jsonschemas/{os}, derived from the object metadata. */
    private void jsonSchema(HttpExchange ex, String os) throws IOException {
        String object = osToObject.get(os);
        // An unmapped name and a mapped object without metadata both give the same 404.
        Optional<ObjectMeta> om = object == null ? Optional.empty() : mx.runtime().metadata().object(object);
        if (om.isEmpty()) { error(ex, 404, "mxh#unknownObjectStructure", os); return; }
        // x-mxh-generated joins the metadata's provenance entries with "|".
        ObjectNode sch = Json.MAPPER.createObjectNode()
                .put("x-mxh-generated", "from " + String.join("|", om.get().provenance()))
                .put("title", os.toUpperCase()).put("type", "object");
        ArrayNode req = sch.putArray("required");
        ObjectNode props = sch.putObject("properties");
        for (AttrMeta a : om.get().attributes().values()) {
            // Non-persistent attributes appear neither in properties nor in required.
            if (!a.persistent()) continue;
            ObjectNode pn = props.putObject(a.name().toLowerCase());
            // Tested in order boolean, whole number, other numeric, then string, so temporal types
            // fall through to "string" and gain a format below.
            pn.put("type", a.type().isBoolean() ? "boolean" : a.type().isWholeNumber() ? "integer"
                    : a.type().isNumeric() ? "number" : "string");
            // DATE maps to "date"; every other temporal type maps to "date-time".
            if (a.type().isTemporal()) pn.put("format", a.type().name().equals("DATE") ? "date" : "date-time");
            // maxLength appears only for text types with a positive length.
            if (a.length() > 0 && a.type().isText()) pn.put("maxLength", a.length());
            pn.put("subType", a.type().name());
            if (a.title() != null) pn.put("title", a.title());
            if (a.required()) req.add(a.name().toLowerCase());
        }
        send(ex, 200, sch, null);
    }

    // ---- rendering & identity ----------------------------------------------

    /** Apply request attributes. Only plain scalars bind; object indirections
     *  (spi:assetsiterecord{...}), prefixed keys, hrefs and private _* keys are skipped. */
    private static void apply(MboRemote mbo, JsonNode in) throws Exception {
        // Keys are passed to setValue exactly as sent, with no case change.
        for (Iterator<Map.Entry<String, JsonNode>> it = in.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> e = it.next();
            // Keys starting with "_", containing ":" or named href, and any object or array value,
            // are skipped without error.
            if (e.getKey().startsWith("_") || e.getKey().equals("href") || e.getKey().contains(":")
                    || e.getValue().isContainerNode()) continue;
            JsonNode v = e.getValue();
            if (v.isNull()) { mbo.setValueNull(e.getKey()); continue; }
            if (v.isBoolean()) { mbo.setValue(e.getKey(), v.booleanValue()); continue; }
            // Integral numbers are tested before other numbers, so 5 binds as a long and 5.5 as a
            // double.
            if (v.isIntegralNumber()) { mbo.setValue(e.getKey(), v.longValue()); continue; }
            if (v.isNumber()) { mbo.setValue(e.getKey(), v.doubleValue()); continue; }
            mbo.setValue(e.getKey(), v.asText()); // everything else as text
        }
    }

    private ObjectNode render(FakeRecord r, String object, String base, String select, boolean lean) {
        // oslc.select as a field filter: nested {...} selections are dropped and an spi: prefix is tolerated.
        Set<String> sel = null;
        // A blank select or "*" leaves sel null, which renders every attribute.
        if (select != null && !select.isBlank() && !select.trim().equals("*")) {
            sel = new HashSet<>();
            // "spi:assetnum,description,location{siteid}" loses "{siteid}" and yields ASSETNUM,
            // DESCRIPTION and LOCATION.
            for (String s : select.replaceAll("\\{[^}]*}", "").split(","))
                if (!s.isBlank()) sel.add(s.trim().toUpperCase().replaceFirst("^SPI:", ""));
        }
        ObjectNode o = Json.MAPPER.createObjectNode();
        String prefix = lean ? "" : "spi:";
        for (Map.Entry<String, Object> e : r.snapshot().entrySet()) {
            // sel holds upper-case names and is compared to the snapshot keys as they are, so the
            // filter only matches upper-case attribute names.
            if (sel != null && !sel.contains(e.getKey())) continue;
            String k = prefix + e.getKey().toLowerCase();
            Object v = e.getValue();
            if (v == null) continue; // null attributes are omitted
            if (v instanceof Boolean b) o.put(k, b);
            else if (v instanceof Long l) o.put(k, l);
            else if (v instanceof Double d) o.put(k, d);
            else if (v instanceof Date date) o.put(k, date.toInstant().toString().replace("Z", "+00:00"));
            else o.put(k, v.toString());
        }
        // The record's own URL comes last, under href when lean and rdf:about otherwise.
        o.put(lean ? "href" : "rdf:about", base + "/" + id(object, r));
        return o;
    }

    /** Synthetic resource id: base64url of the resource keys (or the uid when unkeyed). */
    private String id(String object, FakeRecord r) {
        List<String> k = keys.getOrDefault(object, List.of());
        // With keys ASSETNUM and SITEID holding A1 and S1, raw is "A1/S1" and the id is
        // "_QTEvUzE"; a null key value contributes the text "null".
        String raw = k.isEmpty() ? String.valueOf(r.uid())
                : String.join("/", k.stream().map(a -> String.valueOf(r.get(a))).toList());
        return "_" + Base64.getUrlEncoder().withoutPadding().encodeToString(raw.getBytes(StandardCharsets.UTF_8));
    }

    private FakeRecord byId(String object, String id) {
        if (id == null) return null;
        // Compares the id of every row of the object, so the cost grows with the table size.
        for (FakeRecord r : mx.runtime().query(object, x -> true))
            if (id(object, r).equals(id.replace("=", ""))) return r;
        return null;
    }

    private String keyWhere(String object, FakeRecord r) {
        List<String> k = keys.getOrDefault(object, List.of());
        if (k.isEmpty()) throw new IllegalArgumentException("no settings.rest.resourceKeys for " + object);
        // With keys ASSETNUM and SITEID this gives "assetnum = 'A1' and siteid = 'S1'", each
        // single quote in a value doubled.
        return String.join(" and ", k.stream().map(a -> a.toLowerCase() + " = '" + String.valueOf(r.get(a)).replace("'", "''") + "'").toList());
    }

    // ---- oslc.where evaluator ----------------------------------------------

    private static final Pattern CLAUSE = Pattern.compile(
            "^\\s*([A-Za-z0-9_.:]+)\\s*(!=|>=|<=|=|>|<|\\s+in\\s+)\\s*(.+?)\\s*$", Pattern.CASE_INSENSITIVE);

    /** Lenient but honest: conjunctions of {=,!=,>,>=,<,<=,in} over upper-case attrs,
     *  "*" meaning null-ness, and % wildcards. Anything else surfaces explicitly. */
    static Predicate<FakeRecord> where(String w) {
        // A missing or blank where matches every row.
        if (w == null || w.isBlank()) return r -> true;
        Predicate<FakeRecord> p = r -> true;
        // Clauses are split on "and" with whitespace around it, in any case, and each clause adds
        // one condition to the conjunction.
        for (String part : w.split("(?i)\\s+and\\s+")) {
            // " or " anywhere in a clause is rejected, including inside a quoted value.
            if (part.toLowerCase().contains(" or "))
                throw new UnsupportedOperationException("oslc.where 'or' not supported by the mxh stub");
            Matcher m = CLAUSE.matcher(part);
            if (!m.matches()) throw new UnsupportedOperationException("oslc.where clause not supported: " + part);
            // An spi: prefix is dropped and the name upper-cased, so spi:assetnum and ASSETNUM
            // address the same attribute.
            String attr = m.group(1).replaceFirst("(?i)^spi:", "").toUpperCase();
            String op = m.group(2).trim().toLowerCase();
            String rhs = m.group(3).trim();
            if (op.equals("in")) {
                if (!rhs.startsWith("[") || !rhs.endsWith("]"))
                    throw new UnsupportedOperationException("in expects [..]: " + rhs);
                Set<String> vals = new HashSet<>();
                // siteid in ["S1","S2"] keeps rows whose text value is S1 or S2; values go through
                // str(), so a stored 5.0 matches "5".
                for (String v : rhs.substring(1, rhs.length() - 1).split(",")) vals.add(unq(v.trim()));
                p = p.and(r -> vals.contains(str(r.get(attr))));
                continue;
            }
            String val = unq(rhs);
            boolean quoted = rhs.startsWith("\"");
            if (quoted && val.equals("*")) {
                // = "*" keeps rows with a value and != "*" keeps null or empty ones; any other
                // operator with "*" also acts as a null test, true when the value is null.
                boolean notNull = op.equals("=");
                p = p.and(r -> notNull != isNull(r.get(attr)));
            } else if (quoted && val.contains("%") && op.equals("=")) {
                // Each % ends the quoted literal and inserts ".*", so "AB%" matches any whole
                // value starting with AB, ignoring case; % with != is left to compare().
                Pattern like = Pattern.compile(
                        Pattern.quote(val).replace("%", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE);
                p = p.and(r -> r.get(attr) != null && like.matcher(str(r.get(attr))).matches());
            } else {
                String o = op;
                p = p.and(r -> compare(r.get(attr), val, o));
            }
        }
        return p;
    }

    private static boolean compare(Object actual, String val, String op) {
        // A null value satisfies only !=.
        if (actual == null) return op.equals("!=");
        int c;
        if (actual instanceof Number n) {
            // Numbers compare numerically; a value that does not parse as a number makes every
            // operator false, != included.
            try { c = Double.compare(n.doubleValue(), Double.parseDouble(val)); } catch (NumberFormatException e) { return false; }
        } else if (actual instanceof Date d) {
            // Dates compare as ISO instant text after +00:00 becomes Z, so ordering holds only
            // when the value is written in that same UTC form.
            c = d.toInstant().toString().compareTo(val.replace("+00:00", "Z"));
        } else c = str(actual).compareTo(val);
        return switch (op) {
            case "=" -> c == 0; case "!=" -> c != 0; case ">" -> c > 0; case ">=" -> c >= 0;
            case "<" -> c < 0; case "<=" -> c <= 0; default -> false;
        };
    }

    private static Comparator<FakeRecord> comparator(String orderBy) {
        Comparator<FakeRecord> cmp = null;
        for (String part : orderBy.split(",")) {
            String t = part.trim();
            // "-attr" sorts descending; "+attr" or a bare name sorts ascending, and later fields
            // break ties.
            boolean desc = t.startsWith("-");
            String a = t.replaceFirst("^[+-]", "").replaceFirst("(?i)^spi:", "").toUpperCase();
            // Keys compare as text, so 10 sorts before 9; nulls come first, or last once reversed.
            Comparator<FakeRecord> c = Comparator.comparing(r -> str(r.get(a)),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            if (desc) c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        return cmp;
    }

    private static String unq(String s) { return s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s; }
    private static boolean isNull(Object v) { return v == null || (v instanceof String s && s.isEmpty()); }
    private static String str(Object v) {
        if (v == null) return null;
        // A whole-valued Double prints without its fraction, 5.0 as "5", so it equals an integer
        // written in a where value.
        if (v instanceof Double d && d == Math.rint(d)) return String.valueOf(d.longValue());
        return String.valueOf(v);
    }

    // ---- http plumbing ------------------------------------------------------

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            // A parameter with no "=" maps to an empty string; a repeated name keeps its last
            // value.
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                  i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void error(HttpExchange ex, int status, String code, String msg) throws IOException {
        ObjectNode b = Json.MAPPER.createObjectNode();
        // statusCode is written as a string, for example "404".
        b.putObject("Error").put("reasonCode", code).put("message", msg).put("statusCode", String.valueOf(status));
        send(ex, status, b, null);
    }

    private static void send(HttpExchange ex, int status, JsonNode body, String location) throws IOException {
        if (location != null) ex.getResponseHeaders().add("Location", location);
        byte[] out = body == null ? new byte[0] : Json.MAPPER.writeValueAsBytes(body);
        if (out.length > 0) ex.getResponseHeaders().add("Content-Type", "application/json");
        // -1 tells HttpServer there is no body, used for 204 and any empty reply.
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        // Closing the exchange ends the response even when no body stream was opened.
        ex.close();
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        if (server != null) server.stop(0);
    }
}
