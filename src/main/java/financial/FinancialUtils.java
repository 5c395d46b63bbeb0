/*
 * Holds the financial state codes with their display labels, plus a helper that shortens two legal
 * form names.
 */
package financial;

public class FinancialUtils {

    /**
     * Ids are -1 for cancelled, 0 for new and 1 for transacted.
     */
    public enum State {
        CANCELLED("Отменен",-1),
        NEW("Новый",0),
        TRANSACTED("Проведен",1);

        public String label; public int id;

        State(String label, int id) {
            this.label=label; this.id=id;
        }

    }

    // Replaces full ownership type names with their abbreviations
    public static String abbrOwnershipType(String s) {
        // Every case-sensitive occurrence anywhere in the string is replaced; other text is left
        // unchanged.
        return s.replace("Общество с ограниченной ответственностью","ООО")
                .replace("Индивидуальный предприниматель","ИП");

    }
}
