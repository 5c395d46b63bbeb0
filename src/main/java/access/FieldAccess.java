package access;

/**
 * Доступ к полю.
 */
public final class FieldAccess {
    /**
     * разрешение на прочтение поля
     */
    public final boolean view;
    /**
     * разрешение на запись в поле
     */
    public final boolean edit;

    /**
     * Значения полей view и edit. Доступ к полям задан при создании объекта. Каждое поле неизменно.
     */
    public FieldAccess(boolean view, boolean edit) {
        this.view = view;
        this.edit = edit;
    }

}
