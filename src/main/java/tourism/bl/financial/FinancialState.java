/*
 * States with a display label and the numeric id returned by getId; Cancelled uses -1 and New uses
 * 0.
 */
package tourism.bl.financial;

import common.base.HasId;

public enum  FinancialState implements HasId {
    New("Новый", 0),
    Transacted("Проведен", 1),
    Cancelled("Аннулирован", -1);

    public String label;
    public int id;

    FinancialState(String label, int id) {
        this.label = label;
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }
}
