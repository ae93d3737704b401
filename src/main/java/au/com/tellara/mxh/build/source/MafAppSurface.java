package au.com.tellara.mxh.build.source;

import au.com.tellara.mxh.kernel.HarnessException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** The customer's application surface: the role-based apps.
 *
 *  <p>Read from a folder of {@code <maximo-application>} XML exports. Three
 *  things are carried out of them:
 *
 *  <ul>
 *  <li><b>applications</b> — id, title and version.</li>
 *  <li><b>data sources</b> — the back-end reads. Each has an id, an object
 *      structure, a parent data source, a relationship and the attributes
 *      it selects, sorts on, declares or has bound against it.</li>
 *  <li><b>element use</b> — how often each element is placed and the
 *      attribute names used on it.</li>
 *  </ul>
 *
 *  <p>Files that do not parse or whose root is not
 *  {@code maximo-application} are skipped with the reason, and every record
 *  is cited back to the file it came from. */
public final class MafAppSurface {

    private MafAppSurface() {}

    /** One back-end read: the object structure it reads, its parent and
     *  relationship, and the attributes it uses.
     *
     *  @param app             the application the read belongs to
     *  @param id              the data source id
     *  @param objectStructure the object structure it reads
     *  @param parent          the id of the parent data source, "" if none
     *  @param relationship    the relationship to the parent, "" if none
     *  @param attributes      the attributes it uses
     *  @param source          file#datasource */
    public record DataSource(String app, String id, String objectStructure,
                             String parent, String relationship,
                             List<String> attributes, String source) {}

    /** Use of one element type: how often it is placed and the attribute
     *  names used on it.
     *
     *  @param app        the application it is used in
     *  @param element    the element tag
     *  @param properties the attribute names used on it
     *  @param count      the number of times it is placed
     *  @param source     file */
    public record ElementUse(String app, String element,
                             Set<String> properties, int count, String source) {}

    /** One application.
     *
     *  @param id      the application id
     *  @param title   the application title
     *  @param version the application version
     *  @param source  file */
    public record App(String id, String title, String version, String source) {}

    /** Everything read out of the application XML exports.
     *
     *  @param apps        the application ids read
     *  @param dataSources the back-end reads, each owning the attributes bound
     *                     on it
     *  @param elements    every element type with its placement count and the
     *                     attribute names used on it
     *  @param appInfo     one entry per application, title and version included
     *  @param filesRead   the files actually read
     *  @param skipped     files passed over with the reason */
    public record Read(List<String> apps, List<DataSource> dataSources,
                       List<ElementUse> elements, List<App> appInfo,
                       List<Path> filesRead, List<String> skipped) {
        /**
         * An absent read means nothing was read, including a folder where every file was skipped.
         */
        public boolean absent() { return filesRead.isEmpty(); }
        public static Read empty() {
            return new Read(List.of(), List.of(), List.of(), List.of(), List.of(), List.of());
        }
        /** Total attributes held by the data sources. */
        public int bindings() {
            return dataSources.stream().mapToInt(d -> d.attributes().size()).sum();
        }
    }

    /** A {@code {item.X}} or {@code {name.item.X}} binding in an attribute
     *  value; group 1 is the field path. */
    private static final Pattern ITEM_BINDING = Pattern.compile(
            "\\{(?:[A-Za-z_][A-Za-z0-9_]*\\.)?item\\.([A-Za-z_][A-Za-z0-9_.]*)\\}");

    /** Element tags that declare a data source. */
    private static final Set<String> DATASOURCE_TAGS =
            Set.of("maximo-datasource", "datasource");

    /** Read every export in a folder. */
    public static Read read(Path dir, Path root) {
        // A missing or non-directory folder gives an empty read, not an error.
        if (dir == null || !Files.isDirectory(dir)) return Read.empty();
        List<Path> files = new ArrayList<>();
        // The walk descends into subfolders and matches ".xml" in any case. Sorting fixes the
        // processing order from run to run.
        try (var s = Files.walk(dir)) {
            s.filter(Files::isRegularFile)
             .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".xml"))
             .sorted().forEach(files::add);
        } catch (Exception e) {
            // A folder that cannot be walked aborts the whole read, whereas a file that fails to
            // parse is only skipped.
            throw new HarnessException("read role-based apps " + dir, e);
        }
        List<String> apps = new ArrayList<>();
        List<DataSource> out = new ArrayList<>();
        List<ElementUse> uses = new ArrayList<>();
        List<App> info = new ArrayList<>();
        List<Path> read = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (Path f : files) {
            Document doc;
            try {
                var dbf = DocumentBuilderFactory.newInstance();
                // reject DOCTYPE declarations, so no external entity is ever resolved
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                // Without namespaces, tag names are matched literally, so a prefixed root is not
                // "maximo-application" and its file is skipped.
                dbf.setNamespaceAware(false);
                doc = dbf.newDocumentBuilder().parse(f.toFile());
            } catch (Exception e) {
                skipped.add(cite(f, root) + " (" + e.getMessage() + ")");
                continue;
            }
            Element rootEl = doc.getDocumentElement();
            if (rootEl == null || !rootEl.getTagName().equals("maximo-application")) {
                skipped.add(cite(f, root) + " (root element is not maximo-application)");
                continue;
            }
            // A file counts as read only after its root element passes.
            read.add(f);
            String app = attr(rootEl, "id");
            // Without an id, the app id is the file name less a lower-case ".xml", so "work.xml"
            // gives "work".
            if (app.isBlank()) app = f.getFileName().toString().replaceFirst("\\.xml$", "");
            apps.add(app);
            String cite = cite(f, root);

            info.add(new App(app, attr(rootEl, "title", "label"), attr(rootEl, "version"), cite));

            // Each data source owns the attributes it selects, sorts on,
            // declares in its schema or has bound against it.
            Map<String, DataSource> byId = new LinkedHashMap<>();
            // Two data sources sharing an id share one entry here. The later one's attributes and
            // record replace the earlier ones.
            Map<String, Set<String>> attrs = new LinkedHashMap<>();
            List<Element> dss = new ArrayList<>();
            collectDatasources(rootEl, dss);
            // The counter covers every data source, named or not, so the third one without an id
            // becomes "datasource-3".
            int n = 0;
            for (Element ds : dss) {
                n++;
                String id = attr(ds, "id");
                if (id.isBlank()) id = "datasource-" + n;
                String os = attr(ds, "object-structure", "objectStructure", "object-structure-name");
                String parent = attr(ds, "datasource", "parent-datasource");
                String relationship = attr(ds, "relationship");
                // a source nested beneath another data source may declare its
                // parent by relationship alone
                if (parent.isBlank() && !relationship.isBlank()) parent = enclosingDatasource(ds, dss);
                // what it selects, what it sorts on and what its schema declares
                Set<String> a = new LinkedHashSet<>();
                // The list is split on commas and whitespace, so "wonum, description" gives WONUM
                // and DESCRIPTION.
                for (String s : attr(ds, "selected-attributes", "selectedAttributes").split("[,\\s]+"))
                    if (!s.isBlank()) a.add(s.trim().toUpperCase(Locale.ROOT));
                for (String s : attr(ds, "order-by", "orderBy", "sort-attributes").split("[,\\s]+")) {
                    // A sort prefix and asc/desc words are dropped, so "-reportdate desc" gives
                    // REPORTDATE.
                    String t = s.trim().replaceAll("^[+-]", "");
                    if (!t.isBlank() && !t.equalsIgnoreCase("asc") && !t.equalsIgnoreCase("desc"))
                        a.add(t.toUpperCase(Locale.ROOT));
                }
                // Only direct schema children, and their direct attribute children, are read.
                for (Element schema : childElements(ds, "schema"))
                    for (Element at : childElements(schema, "attribute")) {
                        String name = attr(at, "name", "id");
                        if (!name.isBlank()) a.add(name.toUpperCase(Locale.ROOT));
                    }
                attrs.put(id, a);
                // The attribute list is left empty here. Bindings found anywhere in the document
                // must be gathered before the list is final.
                byId.put(id, new DataSource(app, id, os.toUpperCase(Locale.ROOT),
                        parent, relationship.toUpperCase(Locale.ROOT), List.of(), cite + "#" + id));
            }
            // {item.X} bindings go to the nearest datasource="" named on the
            // element or one of its ancestors
            collectBindings(rootEl, null, attrs);
            // Only declared data sources are emitted. Bindings to an id with no data source are
            // gathered but dropped here.
            for (var e : byId.entrySet()) {
                DataSource d = e.getValue();
                out.add(new DataSource(d.app(), d.id(), d.objectStructure(), d.parent(),
                        d.relationship(), List.copyOf(attrs.getOrDefault(e.getKey(), Set.of())), d.source()));
            }
            // what each element is used with: the distinct attribute names on it
            Map<String, Set<String>> props = new LinkedHashMap<>();
            Map<String, Integer> counts = new LinkedHashMap<>();
            collectElements(rootEl, props, counts);
            for (var e : props.entrySet())
                uses.add(new ElementUse(app, e.getKey(), Set.copyOf(e.getValue()),
                        counts.get(e.getKey()), cite));
        }
        return new Read(List.copyOf(apps), List.copyOf(out), List.copyOf(uses),
                List.copyOf(info), List.copyOf(read), List.copyOf(skipped));
    }

    /** Every element that declares a data source, in document order. */
    private static void collectDatasources(org.w3c.dom.Node node, List<Element> out) {
        if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) return;
        Element el = (Element) node;
        if (DATASOURCE_TAGS.contains(el.getTagName())) out.add(el);
        var kids = el.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) collectDatasources(kids.item(i), out);
    }

    /** The id of the nearest enclosing data source, "" if there is none; {@code all} holds every
     *  data source in document order. */
    private static String enclosingDatasource(Element el, List<Element> all) {
        // The walk ends at the document node, the first non-element ancestor.
        for (org.w3c.dom.Node p = el.getParentNode(); p != null
                && p.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE; p = p.getParentNode())
            if (DATASOURCE_TAGS.contains(((Element) p).getTagName())) {
                String id = attr((Element) p, "id");
                if (!id.isBlank()) return id;
                // without an id it carries the generated one, numbered in document order
                return "datasource-" + (all.indexOf(p) + 1);
            }
        return "";
    }

    /** The direct children of one tag. */
    private static List<Element> childElements(Element el, String tag) {
        List<Element> out = new ArrayList<>();
        var kids = el.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++)
            if (kids.item(i).getNodeType() == org.w3c.dom.Node.ELEMENT_NODE
                    && ((Element) kids.item(i)).getTagName().equals(tag))
                out.add((Element) kids.item(i));
        return out;
    }

    /** Attach every {@code {item.X}} path to the data source in scope,
     *  walking in document order. {@code datasource} is the scope inherited
     *  from the ancestors; a non-blank {@code datasource} attribute on an
     *  element that is not itself a data source replaces it for that element
     *  and its descendants. */
    private static void collectBindings(org.w3c.dom.Node node, String datasource,
                                   Map<String, Set<String>> attrs) {
        if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) return;
        Element el = (Element) node;
        // A data source's own datasource attribute names its parent, so it does not change the
        // binding scope.
        String ds = DATASOURCE_TAGS.contains(el.getTagName()) ? null : attr(el, "datasource");
        if (ds != null && !ds.isBlank()) datasource = ds;
        // Elements with no data source in scope contribute no bindings.
        if (datasource != null) {
            // every attribute value, whatever the attribute is called
            var am = el.getAttributes();
            for (int i = 0; i < am.getLength(); i++) {
                // "{item.wonum}" gives WONUM, and "{row.item.asset.assetnum}" gives
                // ASSET.ASSETNUM. Several bindings in one value are all taken.
                Matcher m = ITEM_BINDING.matcher(am.item(i).getNodeValue());
                while (m.find())
                    attrs.computeIfAbsent(datasource, k -> new LinkedHashSet<>())
                            .add(m.group(1).toUpperCase(Locale.ROOT));
            }
        }
        var kids = el.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) collectBindings(kids.item(i), datasource, attrs);
    }

    private static void collectElements(org.w3c.dom.Node node,
                                        Map<String, Set<String>> props, Map<String, Integer> counts) {
        if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) return;
        Element el = (Element) node;
        String tag = el.getTagName();
        // Every element is counted, including the root and the data sources.
        counts.merge(tag, 1, Integer::sum);
        Set<String> p = props.computeIfAbsent(tag, k -> new LinkedHashSet<>());
        var am = el.getAttributes();
        // Attribute names are recorded, not their values. A name is recorded once per tag.
        for (int i = 0; i < am.getLength(); i++) p.add(am.item(i).getNodeName());
        var kids = el.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) collectElements(kids.item(i), props, counts);
    }

    /**
     * This returns the first non-blank value among the names, trimmed, or "" when none is set.
     */
    private static String attr(Element el, String... names) {
        for (String n : names) {
            String v = el.getAttribute(n);
            if (v != null && !v.isBlank()) return v.trim();
        }
        return "";
    }

    /** The file's citation relative to the import root. */
    private static String cite(Path p, Path root) {
        return au.com.tellara.mxh.kernel.Citation.of(p, root);
    }
}
