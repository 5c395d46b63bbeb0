package bl;

/**
 * Receives ActivityInfo records to store in the journal.
 */
public interface ActivityRegistrar {
	/**
	 * Логирование действий над объектом или моделью
	 * 
	 * @param activityInfo
	 *            - информация для журнала
	 */
	public void registerActivity(ActivityInfo activityInfo);
}
