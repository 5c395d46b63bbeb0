package beans;

/**
 * Для функций о включении/исключении
 */
public enum Select {
	/**
	 * Marks whether an item is included or excluded.
	 */
	ACTIVATED,
	DEACTIVATED;
}
