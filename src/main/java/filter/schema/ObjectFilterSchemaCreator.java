/*
 * Reads an object element and turns each child "filter" element in the element's own namespace
 * into a FilterSchema, added in document order to a new ObjectFilterSchema.
 */
package filter.schema;

import java.util.List;

import org.jdom2.Element;

@SuppressWarnings("unchecked")
public class ObjectFilterSchemaCreator {
	private ObjectFilterSchema obj;

	public ObjectFilterSchemaCreator(Element e) {
		obj = new ObjectFilterSchema(e.getAttributeValue("name"));
		for (Element e2 : (List<Element>) e.getChildren("filter", e.getNamespace())) {
			FilterSchema fs = new FilterSchemaCreator(e2).create();
			obj.add(fs);
		}
	}

	public ObjectFilterSchema create() {
		return obj;
	}
}
