package access;

import common.base.HasId;

/**
 * Тип записи доступа: действия над сущностями, полями, ролями.
 */
public enum AccessType implements HasId {
    /**
     * Доступ действий над сущностями
     */
    OBJECT(0),
    /**
     * Доступ действий над полями
     */
    FIELD(1),
    /**
     * Доступ к действиям
     */
    ACTION(2);

    /**
     * Value used when filtering the type column of access tables.
     */
    public final int id;

    private AccessType(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

}
