/*
 * Value object for a source-to-destination pair of object names, built directly or from two
 * ObjectSchema names. equals compares both names, and hashCode hashes the text "source->dest", so
 * equal vectors hash alike and can serve as map keys.
 */
package document.transform.schema;

import common.db.schema.ObjectSchema;

public class TransformationVector {
	private String sourceName;
	private String destName;
	
	public TransformationVector(String sourceName, String destName) {
		this.destName = destName;
		this.sourceName = sourceName;
	}
	
	public TransformationVector(ObjectSchema source, ObjectSchema dest) {
		this(source.getName(), dest.getName());
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof TransformationVector) {
			TransformationVector other = (TransformationVector) obj;
			
			// Calls equals on this vector's own names, so both must be non-null here.
			result = sourceName.equals(other.sourceName) && destName.equals(other.destName);
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return ("" + sourceName + "->" + destName).hashCode();
	}
}
