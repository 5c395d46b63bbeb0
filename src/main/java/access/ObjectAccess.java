package access;

/**
 * Доступ к сущности. Доступ к полям задан при создании объекта. Каждое поле неизменно.
 */
public final class ObjectAccess {

    /**
     * Возможность видеть сущность
     */
    public final boolean view;
    /**
     * Возможность добавлять сущность
     */
    public final boolean add;
    /**
     * Возможность записывать поля данной сущности
     */
    public final boolean edit;
    /**
     * Возможность удалять сущность
     */
    public final boolean remove;

    /**
     * Argument order is add, view, edit, remove, unlike the field order.
     */
    public ObjectAccess(boolean add, boolean view, boolean edit, boolean remove) {
        this.add = add;
        this.view = view;
        this.edit = edit;
        this.remove = remove;
    }

    public boolean accessible(AccessTypes access) {
        switch (access) {
            case VIEW: return view;
            case ADD: return add;
            case EDIT: return edit;
            case REMOVE: return remove;
            // Action types are not object rights and are always denied.
            default: return false;
        }
    }

    /**
     * Вычисляет разницу между текущими и переданными правами доступа
     *
     * @param access права для сравнения
     * @return данные о разнице, null в полях без разницы
     */
    public ObjectAccessDiff minus(ObjectAccess access) {
        Boolean add = null;
        Boolean view = null;
        Boolean edit = null;
        Boolean remove = null;
        if (this.add != access.add) {
            add = this.add;
        }
        if (this.view != access.view) {
            view = this.view;
        }
        if (this.edit != access.edit) {
            edit = this.edit;
        }
        if (this.remove != access.remove) {
            remove = this.remove;
        }
        return new ObjectAccessDiff(add, view, edit, remove);
    }
}
