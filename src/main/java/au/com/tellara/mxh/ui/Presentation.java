package au.com.tellara.mxh.ui;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * A parsed presentation XML document: a tree of {@link Control}s and an index of them by id.
 * Unknown elements and attributes are kept verbatim; attribute names are lower-cased.
 */
public final class Presentation {
    private final Control root;
    private final Map<String, Control> byId = new LinkedHashMap<>();
    private final String source;

    private Presentation(Control root, String source) {
        this.root = root;
        this.source = source;
        // The first element with a given id wins, in document order. Later duplicates are
        // reachable only through all() or the tree.
        root.walk(c -> { if (c.id() != null) byId.putIfAbsent(c.id(), c); });
    }

    /** Parse a presentation XML file. */
    public static Presentation parse(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            return parse(in, file.toString());
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
    }

    /** Parse a presentation XML stream; DOCTYPE declarations are refused. */
    public static Presentation parse(InputStream in, String source) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // A document with any DOCTYPE fails to parse, so no DTD or external entity is loaded.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            Element e = f.newDocumentBuilder().parse(in).getDocumentElement();
            return new Presentation(convert(e, null), source);
        } catch (Exception ex) {
            // Every parse or setup failure surfaces as IllegalArgumentException naming the source.
            throw new IllegalArgumentException("bad presentation XML " + source + ": " + ex.getMessage(), ex);
        }
    }

    /** Copy a DOM element (and its descendants) into a {@link Control}, attribute names lower-cased. */
    private static Control convert(Element e, Control parent) {
        Map<String, String> attrs = new LinkedHashMap<>();
        NamedNodeMap nm = e.getAttributes();
        for (int i = 0; i < nm.getLength(); i++) {
            // Attribute names that differ only in case collapse into one entry, and the later one
            // wins.
            attrs.put(nm.item(i).getNodeName().toLowerCase(), nm.item(i).getNodeValue());
        }
        Control c = new Control(e.getTagName(), attrs);
        c.parent = parent;
        NodeList kids = e.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            // Only element children are kept. Text, comments and processing instructions are
            // dropped.
            if (kids.item(i) instanceof Element k) c.children.add(convert(k, c));
        }
        return c;
    }

    /** The root element. */
    public Control root() { return root; }

    /** The root element's id. */
    public String id() { return root.id(); }

    /** The root's {@code mboname}, upper-cased, or null. */
    public String mboName() {
        String m = root.attr("mboname");
        return m == null ? null : m.toUpperCase();
    }

    /** The root's {@code beanclass}, or null. */
    public String beanClass() { return root.attr("beanclass"); }

    /** The source path, for diagnostics. */
    public String source() { return source; }

    /** Look up an element by id. */
    public Optional<Control> control(String id) { return Optional.ofNullable(byId.get(id)); }

    /** The first element for each id, in document order. */
    public Collection<Control> controls() { return byId.values(); }

    /** Every element in document order (containers before their children). */
    public List<Control> all() {
        List<Control> l = new ArrayList<>();
        root.walk(l::add);
        return l;
    }
}
