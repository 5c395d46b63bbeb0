package document.model;

/**
 * Document table filter.
 */
public interface DocumentTableFilter {

    /**
     * Returns true for documents that should stay in a filtered table.
     */
    boolean matches(Document document);

}
