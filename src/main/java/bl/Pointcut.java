/*
 * Names the hook points at which processors are invoked, with a lookup from text that ignores
 * letter case.
 */
package bl;

public enum Pointcut {

    NEW_DOCUMENT_CREATING,
    DOCUMENT_SAVED,
    BEFORE_REMOVING_DOCUMENT_FROM_DB,
    DOCUMENT_CONTROLS_CREATED,
    DOCUMENT_FORM_CREATED,
    DOCUMENT_FORM_BEFORE_SAVING,
    DOCUMENT_BEFORE_STORING,
    DOCUMENT_SELECTED_IN_CATALOG,
    TABLE_EXTRA_BUTTONS_JOINING,
    TABLE_POPUP_MENU_CREATING,
    SUBTABLE_FORM_CLOSED,
    SUBTABLE_ELEMENTS_REMOVED,
    CATALOG_FORM_CREATED,
    CATALOG_BOTTOM_BUTTONS_INSERT,
    CATALOG_TABLE_INITED,
    CATALOG_PREPARE_FOR_LOADING,
    FILTERS_SETTING,
    BEFORE_XML_EXPORT;

    /**
     * Compares against each constant's name in lower case, so "document_saved" gives
     * DOCUMENT_SAVED; no match returns null, and a null name throws.
     */
    public static Pointcut getByName(String name) {
        Pointcut result = null;
        name = name.toLowerCase();
        for (Pointcut pc : Pointcut.values()) {
            if (name.equals(pc.toString().toLowerCase())) {
                result = pc;
                break;
            }
        }
        return result;
    }
}
