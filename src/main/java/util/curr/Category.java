package util.curr;

/**
 * Определяет категорию предназначенную для профация числительных.
 */
public interface Category {
    /**
     * Form used with 1, e.g. "тисяча".
     */
    String getSingular();
    /**
     * Form used with 2, 3 and 4, e.g. "тисячi".
     */
    String getPluralFor234();
    String getPlural();
}
