package common.db.schema.util;

import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;

import java.util.StringTokenizer;

/**
 * Helpers for dot-separated schema paths such as "Sales.Salespoint", where a node may carry a
 * selector after ':', as in "n:Obj".
 */
public class PathUtils {

	/**
	 * A null path counts as neither single-node nor multi-node, so callers that branch on these
	 * two checks need a separate null case.
	 */
	public static boolean isSingleNode(String path) {
		return (path == null) ? false : path.indexOf('.') == -1;
	}

	public static boolean isMultiNode(String path) {
		return (path == null) ? false : path.indexOf(".") != -1;
	}

	/**
	 * For "Sales.Salespoint.District" this returns "Salespoint.District"; a single node is
	 * returned unchanged rather than as an empty string.
	 */
	public static String subpathWithoutFirst(String path) {
		if (isSingleNode(path))
			return path;
		else
			return path.substring(path.indexOf('.') + 1);
	}

	/**
	 * For "Sales.Salespoint.District" this returns "Sales.Salespoint"; a single node gives "",
	 * which lastButOneObject relies on to walk no tokens.
	 */
	public static String subpathWithoutLast(String path) {
		if (isSingleNode(path))
			return "";
		else
			return path.substring(0, path.lastIndexOf('.'));
	}

	public static String firstNode(String path) {
		if (isSingleNode(path))
			return path;
		else
			return path.substring(0, path.indexOf('.'));
	}

	public static String lastNode(String path) {
		if (isSingleNode(path))
			return path;
		else
			return path.substring(path.lastIndexOf('.') + 1);
	}

	/**
	 * The path must not be null here, unlike in the node checks above.
	 */
	public static boolean containsSelector(String path) {
		return path.indexOf(":") != -1;
	}

	public static String pointer(String path) {
		String result = path;
		if (containsSelector(path))
			result = path.substring(0, path.indexOf(":"));
		return result;
	}

	/**
	 * Returns null, not "", when the path has no ':'; for "n:Obj" it returns "Obj".
	 */
	public static String selector(String path) {
		String result = null;
		if (containsSelector(path))
			result = path.substring(path.indexOf(":") + 1);
		return result;
	}

	/**
	 * The length of a path is the number of nodes involved (not the character
	 * length of the string itself).
	 * 
	 * "Sales" and "Sales.Salespoint" return 1, and 2, resp.
	 * 
	 * @param path
	 *            given path.
	 * @return the length.
	 */
	public static int length(String path) {
		// Counts dots plus one, so "" also has length 1; only null gives 0.
		if (path == null)
			return 0;
		int count = 1;
		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) == '.')
				count++;
		}
		return count;
	}

	/**
	 * Appends the second path to the first.
	 * 
	 * @param path1
	 *            first path.
	 * @param path2
	 *            second path.
	 * @return the complete path string.
	 */
	public static String append(String path1, String path2) {
		// An empty first path yields the second unchanged, so building a path from "" never starts
		// with a dot; a null second path is appended as the text "null".
		if (path1 == null || "".equals(path1))
			return path2;
		else {
			StringBuilder sb = new StringBuilder();
			sb.append(path1);
			sb.append(".");
			sb.append(path2);
			return sb.toString();
		}
	}

	// ----------------------------------------------------------------- //

	/**
	 * Returns the last but one object of the path. This is the object where the
	 * terminating field of the path is defined within.
	 * 
	 * <code>
	 * 	getLastButOneObject(Person, Sales) = Person,
	 * 	getLastButOneObject(Person, Taxes) = Person,
	 * 	getLastButOneObject(Person, Sales.Salespoint) = Salespoint
	 * 	getLastButOneObject(Person, Sales.Salespoint.District) = Salespoint
	 * 	getLastButOneObject(Person, Taxes.Type) = Taxes
	 * </code>
	 * 
	 * @param source
	 *            the root object of the path.
	 * @param path
	 *            the path to evaluate.
	 * @return the last but one object.
	 */
	public static ObjectSchema lastButOneObject(ObjectSchema source, String path) {
		return lastButOneObject(source, path, DataSchema.self());
	}

	public static ObjectSchema lastButOneObject(ObjectSchema source, String path, DataSchema dataSchema) {
		ObjectSchema obj = source;

		// Walks every node but the last; each step replaces obj by the referenced object, or falls
		// back to a top-level object of the same name.
		StringTokenizer st = new StringTokenizer(subpathWithoutLast(path), ".");
		while (st.hasMoreTokens()) {
			String atom = st.nextToken();

			boolean found = false;
			if (obj.hasFieldByPath(PathUtils.pointer(atom))) {
				ObjectSchema tmp = obj;
				if (obj.getFieldByPath(PathUtils.pointer(atom)).isReference()) {
					// A selector names the target object directly, which is needed when a field
					// references more than one object.
					if (PathUtils.containsSelector(atom)) {
						obj = dataSchema.getObject(PathUtils.selector(atom));
					} else {
						obj = obj.getFieldByPath(atom).getRefObject(0, dataSchema);
					}
					found = (obj != null) ? true : false;
					// An unresolved reference leaves obj at the previous object so the name lookup
					// below can still try.
					if (obj == null) {
						obj = tmp;
					}
				}
			}

			if (!found) {
				if (dataSchema.hasObject(PathUtils.pointer(atom))) {
					obj = dataSchema.getObject(PathUtils.pointer(atom));
				}
			}
		}

		// Only reachable when source itself is null, and then source.getName() throws before
		// anything is printed.
		if (obj == null) {
			System.out.println("NULL: getLastButOneObject: source: " + source.getName() + ", path: " + path);
		}
		return obj;
	}

	/**
	 * creates a node in a path. Assuming that the node "n" describes a field in the object "o" then the 
	 * creation of a node looks in following manner:<br> 
	 * if the field "n" is a reference to more than one object then</br>
	 * # node -> n:name of the referenced object at the given index</br>
	 * else node -> n.</br>
	 * 
	 * @param obj the object the node describes a field of.
	 * @param node the name of the path
	 * @param index index to an object reference
	 * @return the node string.
	 */
	public static String createDirectedPathNode(ObjectSchema obj, String node, int index) {
		// The field must exist in obj and, for multi-reference fields, index must be valid for
		// getRefObjectName.
		StringBuilder sb = new StringBuilder();
		sb.append(node);
		FieldSchema f = obj.getField(node);
		if (f.isReference() && f.getRefCount() > 1) {
			sb.append(":").append(f.getRefObjectName(index));
		}
		return sb.toString();
	}

}
