/*
 * Wraps a JDOM element for read-only navigation by child name and attribute. Outside debug mode, a
 * missing child yields a shared phantom node that returns empty strings and empty lists, so lookup
 * chains continue without null checks. In debug mode, a missing child or attribute throws
 * RuntimeException instead. Typed readers turn attribute text into dates, ints and booleans with
 * fallback values, and turn element text into int or BigDecimal, throwing XmlNavException on bad
 * numbers. Every derived node keeps the originating document and the debug flag.
 */
package common.xml;

import common.base.date.DateUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;

public class XmlNode {

    private final Document document;
    private final Element node;
    private final boolean debugMode;

    /**
     * The phantom node has no element, and every other method reaches that element only through
     * these overrides. On the phantom, attrInt gives 0, attrBoolean gives false, attrDate gives
     * null, and valueInt and valueBigDecimal throw XmlNavException.
     */
    private static final XmlNode FANTOM_NODE = new XmlNode(null, false) {
        @Override
        public List<XmlNode> children(String name) {
            return Collections.emptyList();
        }

        @Override
        public XmlNode child(String name) {return FANTOM_NODE;}

        @Override
        public String attr(String name) {return "";}

        @Override
        public String text() {return "";}
    };

    public XmlNode(Document document) {
        this(document, false);
    }

    public XmlNode(Document document, boolean debugMode) {
        this.document = document;
        // A null document leaves the element null.
        node = document == null ? null : document.getRootElement();
        this.debugMode = debugMode;
    }

    public XmlNode(Document document, Element element, boolean debugMode) {
        this.document = document;
        this.node = element;
        this.debugMode = debugMode;
    }

    /**
     * Matches on the local name only, ignoring namespace, and keeps document order.
     */
    public List<XmlNode> children(String name) {
        List<Element> children = node.getChildren();
        if (children.size() > 0) {
            List<XmlNode> result = new ArrayList<>(children.size());
            for (Element child : children) {
                if (name.equals(child.getName())) {
                    result.add(new XmlNode(this.document, child, debugMode));
                }
            }
            return result;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns the first child with this name. In debug mode, an element with no children at all
     * throws with a separate message before any search.
     */
    public XmlNode child(String name) {

        List<Element> children = node.getChildren();
        if (children.isEmpty() && debugMode) {
            throw new RuntimeException("No children in " + node.getName());
        }
        for (Element child : children) {
            if (name.equals(child.getName())) {
                return new XmlNode(this.document, child, debugMode);
            }
        }
        if (debugMode) {
            throw new RuntimeException("Child '" + name + "' not found in " + node.getName());
        } else {
            return FANTOM_NODE;
        }
    }

    /**
     * Picks the first child named name whose attribute equals attrValue. In debug mode, a
     * candidate child that lacks the attribute throws from attr instead of being skipped.
     */
    public XmlNode child(String name, String attrName, String attrValue) {
        for (XmlNode node : children(name)) {
            if (attrValue.equals(node.attr(attrName))) {
                return node;
            }
        }
        if (debugMode) {
            throw new RuntimeException("Child '" + name + "' with @" + attrName + "=" + attrValue
                    + " not found in " + node.getName());
        } else {
            return FANTOM_NODE;
        }
    }

    public String attr(String name) {
        Attribute attr = node.getAttribute(name);
        if (attr == null) {
            if (debugMode) {
                throw new RuntimeException("Attribute " + name + " not found in " + node.getName());
            } else {
                return "";
            }
        } else {
            return attr.getValue();
        }
    }

    /**
     * Returns null for empty text, for the sentinel 0001-01-01, for unparsable text outside debug
     * mode, and for dates outside the bounds from DateUtils.date(1, 1, 1900) and DateUtils.date(1,
     * 1, 2100). SimpleDateFormat is lenient by default, so month 13 rolls into the next year
     * instead of failing.
     */
    public Date attrDate(String name) {
        String str = attr(name);
        Date date = null;
        if (!(str.isEmpty() || "0001-01-01".equals(str))) {
            try {
                date = new SimpleDateFormat("yyyy-MM-dd").parse(str);
                if (date.before(DateUtils.date(1, 1, 1900))
                    || date.after(DateUtils.date(1, 1, 2100))) {
                    date = null;
                }
            } catch (ParseException e) {
                if (debugMode) {
                    throw new RuntimeException(e);
                }
            }
        }
        return date;
    }

    /**
     * Absent, empty and non-integer values all yield 0, so a stored 0 cannot be told apart from a
     * missing value. For example, "12a" and " 5" both give 0.
     */
    public int attrInt(String name) {
        String str = attr(name);
        if (!str.isEmpty()) {
            try {
                return Integer.valueOf(str);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Only the exact lowercase text true counts; "TRUE" and "1" both give false.
     */
    public boolean attrBoolean(String name) {
        return "true".equals(attr(name));
    }

    /**
     * The text is trimmed and internal whitespace runs are collapsed to one space, so "  1   2 "
     * reads as "1 2".
     */
    public String text() {
        return node.getTextNormalize();
    }

    /**
     * Because normalized text is parsed, surrounding whitespace is accepted, but an empty element
     * throws.
     */
    public int valueInt() throws XmlNavException {
        String str = text();
        try {
            return Integer.valueOf(str);
        } catch (NumberFormatException e) {
            throw new XmlNavException(e);
        }
    }

    public BigDecimal valueBigDecimal() throws XmlNavException {
        String str = text();
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            throw new XmlNavException(e);
        }
    }
}
