/*
 * Shows rate records in a table with three columns: the name, then two Money-typed rate columns
 * whose headers carry the dollar and euro signs.
 */
package financial;

import common.base.Money;
import common.swing.component.table.MyTable;

import financial.model.LanbevioRate;

public class LanbevioRateTable extends MyTable<LanbevioRate> {

    public LanbevioRateTable() {
        column("name", Dict.$("lanbevio"));
        column("usd_rate", Money.class, Dict.$("rate") + " $");
        column("eur_rate", Money.class, Dict.$("rate") + " " + "\u20ac");

        updateStructure();

        // Maps each registered column key to a field of the row. An unrecognised key yields null,
        // so the keys here must match the ones passed to column above.
        setColumnValueAdapter((rate, columnName) -> {
            switch (columnName) {
                case "name":
                    return rate.name;
                case "usd_rate":
                    return rate.usdRate;
                case "eur_rate":
                    return rate.eurRate;
            }
            return null;
        });
    }
}
