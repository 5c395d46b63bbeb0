/*
 * Registry of transformation rules loaded from XML, each keyed by its name, source and dest
 * attributes. load parses a stream, walks every child of the root and, recursively, every nested
 * transformation element, registering a TransformationSchema for each, and then makes itself the
 * shared instance. getInstance loads the bundled resource on first use, and the File constructor
 * loads another file and replaces the shared instance. Lookups scan the keys in load order and
 * return the first match or null.
 */
package document.transform.schema;

import common.db.schema.util.XML;

import config.Schema;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;

public class TransformationSchemata {
	private static TransformationSchemata self;
	
	/**
	 * LinkedHashMap keeps load order, so the first rule registered for a name or a source/dest
	 * pair is the one the lookups return.
	 */
	private Map<TransformationKey, TransformationSchema> transformations = new LinkedHashMap<TransformationKey, TransformationSchema>();
	
	private TransformationSchemata() {}
	
	public TransformationSchemata(File configFile) throws FileNotFoundException {
		load(new FileInputStream(configFile));
	}
	
	/**
	 * The first call creates the instance and loads transformations.xml from the classpath. Later
	 * calls return whatever instance load() stored last.
	 */
	public static TransformationSchemata getInstance() {
		if (self == null) {
			self = new TransformationSchemata();
			self.load(Schema.class.getResourceAsStream("/base/config/transformations.xml"));
		}
		
		return self;
	}
	
	/**
	 * If XML.parse yields null nothing is added, but this instance still becomes the shared one.
	 * Every child of the root is processed, whatever its element name.
	 */
	public void load(InputStream inputStream) {
		Document document = XML.parse(inputStream);
		if (document != null) {
			for(Element nodeElement: document.getRootElement().getChildren())
				addTransformationsForNode(nodeElement);
		}
		
		self = this;
	}
	
	@SuppressWarnings("unchecked")
	private void addTransformationsForNode(Element element) {
		String name = element.getAttributeValue("name");
		String source = element.getAttributeValue("source");
		String dest = element.getAttributeValue("dest");
		TransformationKey key = new TransformationKey(name, source, dest);
		
		if (!transformations.containsKey(key))
			transformations.put(key, new TransformationSchema(element));
		
		for(Element transElement: (List<Element>) element.getChildren("transformation", element.getNamespace()))
			addTransformationsForNode(transElement);
	}
	
	/**
	 * Linear scan that skips keys without a name. The name argument must be non-null because
	 * equals is called on it.
	 */
	public TransformationSchema get(String name) {
		TransformationSchema result = null;
		TransformationKey foundKey = null;
		for(TransformationKey key: transformations.keySet()) {
			if (key.getName() != null && name.equals(key.getName())) {
				foundKey = key;
				break;
			}
		}
		
		if (foundKey != null)
			result = transformations.get(foundKey);
		
		return result;
	}
	
	/**
	 * Matches on source and dest only, ignoring the name, and returns the first key in load order
	 * that matches both.
	 */
	public TransformationSchema get(String source, String destid) {
		TransformationSchema result = null;
		TransformationKey foundKey = null;
		for(TransformationKey key: transformations.keySet()) {
			if (key.getSource().equals(source) && key.getDest().equals(destid)) {
				foundKey = key;
				break;
			}
		}
		
		if (foundKey != null)
			result = transformations.get(foundKey);
		
		return result;
	}
	
	/**
	 * Returns a copy, so changes to the list do not alter the registry.
	 */
	public List<TransformationSchema> get() {
		return new ArrayList<TransformationSchema>(transformations.values());
	}
	
	/**
	 * equals compares names only when both keys have one; otherwise it compares source and dest.
	 * For example, (n, s, d) equals (null, s, d) because s and d match.
	 */
	private static class TransformationKey {
		private String source;
		private String dest;
		private String name;
		
		public TransformationKey(String name, String source, String dest) {
			this.source = source;
			this.dest = dest;
			this.name = name;
		}
		
		public TransformationKey(String source, String dest) {
			this.source = source;
			this.dest = dest;
		}
		
		public TransformationKey(String name) {
			this.name = name;
		}
		
		public String getSource() {
			return source;
		}
		
		public String getDest() {
			return dest;
		}
		
		public String getName() {
			return name;
		}
		
		@Override
		public boolean equals(Object obj) {
			boolean result = false;
			if (obj instanceof TransformationKey) {
				TransformationKey key = (TransformationKey) obj;
				if (key.getName() != null && name != null)
					result = key.getName().equals(name);
				else
					result = key.getSource().equals(source) && key.getDest().equals(dest);
			}
			
			return result;
		}
		
		@Override
		public String toString() {
			// Produces the quoted name followed by a space when a name is set, then "source :
			// dest".
			return ((name != null) ? "\"" + name + "\" " : "") + source + " : " + dest;
		}
	}
}
