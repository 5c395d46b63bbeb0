/*
 * Names a stored object together with its id. equals and hashCode both use the name and id.
 * compareTo orders by name and then by id.
 */
package changelog;

/**
 * Идентификатор объекта: имя и id
 */
public class ObjectId {
	public final int id;
	public final String name;
	
	public ObjectId(String name, int id) {
		this.id = id;
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name + "@" + id;
	}
	
	public int compareTo(Object o) {
		int result = 0;
		// Any argument that is not an ObjectId compares as equal, giving 0.
		if (o instanceof ObjectId) {
			ObjectId pkId = (ObjectId) o;
			result = name.compareTo(pkId.name);
			if (result == 0) {
				// With equal names, ids 7 and 3 give 7 - 3 = 4, so this object sorts after.
				result = this.id - pkId.id;
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		return id + 37 * name.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ObjectId)) {
			return false;
		}
		
		ObjectId ref = (ObjectId) o;
		return this.id == ref.id && name.equals(ref.name);
	}
}
