package report.output;

/**
 * Подписчик на событие изменения значений поля "checkbox" в режиме "interactive"
 */
public interface CheckboxChangeListener {

    /**
     * Called once for each checkbox change event.
     */
    void checkboxChanged(CheckboxChangeEvent event);
}
