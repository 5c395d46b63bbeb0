/*
 * Builds a JDOM element tree through a fluent cursor. elem appends a child to the current parent
 * and remembers it as last. content fills that last element with text, or removes it when given an
 * empty string, so optional values simply disappear from the output. children descends so that
 * later elem calls nest inside last, and end climbs back up through a stack. Each children call
 * must be balanced by an end call, which also removes the element it leaves if that element gained
 * no child elements. build returns the root.
 */
package common.xml;

import common.base.Money;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Deque;
import java.util.LinkedList;
import java.util.function.Consumer;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class XmlBuilder {

    private Element root;
    private Element parent;
    private Element last;
    private Element prev;
    private Deque<Element> parentStack;

    public XmlBuilder(String name, Namespace ns, Namespace ... decls) {
        root = new Element(name, ns);
        parent = root;
        parentStack = new LinkedList<>();
        for (Namespace nsd : decls) {
            root.addNamespaceDeclaration(nsd);
        }
    }

    public XmlBuilder elem(String name, Namespace ns) {
        Element e = new Element(name, ns);
        parent.addContent(e);
        last = e;
        return this;
    }

    /**
     * The new element takes the parent's namespace. prev keeps the previous last element so that
     * content("") can step back to it.
     */
    public XmlBuilder elem(String name) {
        Element e = new Element(name, parent.getNamespace());
        parent.addContent(e);
        prev = last;
        last = e;
        return this;
    }

    /**
     * An empty value removes last from the parent and restores last to prev. A null value throws
     * NullPointerException from isEmpty.
     */
    public XmlBuilder content(String value) {
        if (value.isEmpty()) {
            parent.removeContent(last);
            last = prev;
        } else {
            last.addContent(value);
        }
        return this;
    }

    public XmlBuilder content(int value) {
        return content(String.valueOf(value));
    }

    public XmlBuilder children() {
        parentStack.push(parent);
        parent = last;
        return this;
    }

    public XmlBuilder children(Consumer<XmlBuilder> cons) {
        children();
        cons.accept(this);
        end();
        return this;
    }

    public XmlBuilder end() {
        Element temp = parent;
        parent = parentStack.pop();
        if (temp.getChildren().isEmpty()) {
            parent.removeContent(temp);
        }
        return this;
    }

    public Element build() {
        return root;
    }

    public XmlBuilder content(LocalDateTime dt) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        content(dt.format(f));
        return this;
    }

    public XmlBuilder content(LocalDate date) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The date is written in the same layout as the LocalDateTime overload, with a zero time
        // of day appended.
        content(date.format(f) + "T00:00:00");
        return this;
    }

    public XmlBuilder content(Money applicableSum) {
        return content(applicableSum.formatJava(2));
    }
}
