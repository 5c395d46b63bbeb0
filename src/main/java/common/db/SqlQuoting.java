package common.db;

public interface SqlQuoting {

	/**
	 * Returns the input quoted for use in SQL.
	 */
	String quote(String in);
	// alias for quote
	default String uote(String in) {
		return quote(in);
	}
}
