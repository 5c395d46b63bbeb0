/*
 * Reads one field rule of a transformation from an XML element and computes the value to write for
 * it. The constructor copies the source, dest, value, var and func attributes, fills a lookup
 * table from child "value" elements, and builds a nested TransformationSchema when a child
 * "transformation" element exists. getValue(Document, Map) chooses the result by precedence: var
 * first, then func, then the literal value attribute.
 */
package document.transform.schema;

import bl.BL;

import com.google.common.collect.Maps;

import document.model.Document;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class FieldTransformationSchema {
	private String source;
	private String dest;
	private String value;
	private String var;
	private String func;
	/**
	 * Insertion-ordered table from each child value element's source attribute to its dest
	 * attribute; a repeated source overwrites the earlier entry. It is read by hasValueMap and
	 * getValue(Object).
	 */
	private Map<String, String> valueMap = Maps.newLinkedHashMap(); 
	private TransformationSchema internalTransformation;
	
	@SuppressWarnings("unchecked")
	public FieldTransformationSchema(Element element) {
		source = element.getAttributeValue("source");
		dest = element.getAttributeValue("dest");
		value = element.getAttributeValue("value");
		var = element.getAttributeValue("var");
		func = element.getAttributeValue("func");
		
		for(Element childElement: (List<Element>) element.getChildren("value", element.getNamespace()))
			valueMap.put(childElement.getAttributeValue("source"), childElement.getAttributeValue("dest"));
		
		if (element.getChild("transformation", element.getNamespace()) != null)
			internalTransformation = new TransformationSchema(element.getChild("transformation", element.getNamespace()));
	}
	
	public String getSource() {
		return source;
	}
	
	public String getDest() {
		return dest;
	}
	
	public Object getValue() {
		return getValue(null, null);
	}
	
	/**
	 * The valueMap parameter shadows the field of the same name. A set var wins even when the map
	 * lacks it, giving null. The func branch is tried only when var is null, and the literal value
	 * only when both are null.
	 */
	public Object getValue(Document document, Map valueMap) {
		Object result = null;
		if (var != null) {
			if (valueMap != null && valueMap.containsKey(var))
				result = valueMap.get(var);
		} else if (func != null) {
			// Lowercased, so "NOW" and "now" both match. "now" and "today" both return the current
			// time, and an unknown function name leaves the result null.
			String funcName = func.toLowerCase();
			
			if ("now".equals(funcName))
				result = new Date(System.currentTimeMillis());
			else if ("today".equals(funcName))
				result = new Date(System.currentTimeMillis());
			else if ("user".equals(funcName))
				result = BL.self().getUser();
			else if (funcName.startsWith("iszero")) {
				// The arguments come from the lowercased text, so the field names passed to getInt
				// are lowercase. This branch reads the document, so the caller must pass one. For
				// example, "isZero(a, b)" gives [a, b]; if field a is 0 the result is field b,
				// otherwise field a.
				List<String> args = parseArgs(funcName);
				if (args.size() == 2) { 
					int valueA = document.getInt(args.get(0));
					int valueB = document.getInt(args.get(1));
					result = (valueA == 0) ? valueB : valueA;
				} else 
					System.out.println("Function iszero() must have 2 arguments!");
			}
		} else if (value != null)
			result = value;
		
		return result;
	}
	
	/**
	 * Ignores characters until '(' and then collects non-space characters, closing an entry at
	 * each ',' or ')'. Tracing "iszero(a, b)" gives "a" at the comma and "b" at ')'. "iszero()"
	 * gives [""], which has one element and so takes the error branch in getValue.
	 */
	private List<String> parseArgs(String val) {
		List<String> list = new ArrayList<String>(2);
		boolean started = false;
		StringBuilder sb = new StringBuilder(val.length());
		
		for(int i = 0; i < val.length(); i++) {
			char symbol = val.charAt(i);
			
			if (symbol == ',' || symbol == ')') {
				list.add(sb.toString());
				sb.delete(0, sb.length());
			} else if (symbol == '(')
				started = true;
			else if (started && symbol != ' ')
				sb.append(symbol);
		}
		
		return list;
	}
	
	public boolean hasValueMap() {
		return valueMap.size() > 0;
	}
	
	/**
	 * Looks the key up by its toString in the child-value table. It returns null for an unmapped
	 * key, and the key must be non-null.
	 */
	public String getValue(Object key) {
		return (String) valueMap.get(key.toString());
	}

	public boolean hasInternalTransformation() {
		return internalTransformation != null;
	}
	
	public TransformationSchema getInternalTransformation() {
		return internalTransformation;
	}
}
