/*
 * Stores named options, either bare flags or name-value pairs, queried by name.
 */
package common.db.schema;

public interface Options {
	
	void addOption(String option);

	void setOption(String name, String value);

	void removeOption(String option);

	boolean hasOption(String option);
	
	String getOption(String name);
}
