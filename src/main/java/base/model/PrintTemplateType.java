/*
 * Kinds of print template, each with a fixed numeric id from 1 to 5 that is exposed through HasId.
 */
package base.model;

import common.base.HasId;

public enum PrintTemplateType implements HasId {

    Order(1), Contract(2), Invoice(3), Financial(4), Report(5);

    final public int id;

    PrintTemplateType(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }
}
