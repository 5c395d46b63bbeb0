package util.xml;

import common.db.schema.util.XML;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;

/**
 * Helpers over JDOM for the module XML files. Names are matched in the namespace of the element
 * searched, as XML.children does.
 */
public class XmlUtils {

	/**
	 * The root element of a UTF-8 stream, or null when it cannot be parsed.
	 */
	public static Element getRoot(InputStream in) {
		Document doc = XML.parse(in);
		return doc != null ? doc.getRootElement() : null;
	}

	public static List<Element> rootChildren(String name, InputStream in) {
		Element root = getRoot(in);
		return root != null ? XML.children(name, root) : Collections.emptyList();
	}

	/**
	 * All descendants of the element with that name, at any depth, in document order.
	 */
	public static List<Element> getChildrenRecursively(String name, Element element) {
		List<Element> result = new ArrayList<>();
		if (element != null) {
			for (Element e : element.getDescendants(Filters.element(name, element.getNamespace()))) {
				result.add(e);
			}
		}
		return result;
	}

	/**
	 * Moves the children of the second document's root to the end of the first one's root.
	 */
	public static void join(Document target, Document source) {
		if (source == null || !source.hasRootElement()) {
			return;
		}
		Element targetRoot = target.getRootElement();
		for (Element child : new ArrayList<>(source.getRootElement().getChildren())) {
			targetRoot.addContent(child.detach());
		}
	}
}
