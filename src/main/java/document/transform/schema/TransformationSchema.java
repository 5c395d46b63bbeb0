/*
 * Holds one transformation rule parsed from an XML element: its source and dest attributes, field
 * rules built from child "field" elements, and nested rules built recursively from child
 * "transformation" elements, each kept in document order.
 */
package document.transform.schema;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;

public class TransformationSchema {
	private String source;
	private String dest;
	private boolean top = true;
	private List<FieldTransformationSchema> fieldTransformations = new ArrayList<FieldTransformationSchema>();
	private List<TransformationSchema> transformations = new ArrayList<TransformationSchema>();
	
	@SuppressWarnings("unchecked")
	public TransformationSchema(Element element) {
		source = element.getAttributeValue("source");
		dest = element.getAttributeValue("dest");
		
		// A rule nested directly in another transformation element is marked as not top. The
		// element must have a parent element, because JDOM returns null for a document root's
		// parent.
		if ("transformation".equals(element.getParentElement().getName()))
			top = false;
		
		for(Element fieldElement: (List<Element>) element.getChildren("field", element.getNamespace()))
			fieldTransformations.add(new FieldTransformationSchema(fieldElement));
		for(Element transElement: (List<Element>) element.getChildren("transformation", element.getNamespace()))
			transformations.add(new TransformationSchema(transElement));
	}
	
	public String getDest() {
		return dest;
	}
	
	public List<FieldTransformationSchema> getFieldTransformations() {
		return fieldTransformations;
	}
	
	public List<TransformationSchema> getTransformations() {
		return transformations;
	}
	
	public String getSource() {
		return source;
	}
	
	public boolean isTop() {
		return top;
	}
}
