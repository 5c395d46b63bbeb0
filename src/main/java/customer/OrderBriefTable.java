/*
 * Lists a customer's orders in brief, one per row, and opens the full order form when a row is
 * double-clicked. The column ids declared in the constructor are the keys the value adapter
 * switches on, so both must stay in step.
 */
package customer;

import common.date.Date;
import common.swing.component.table.MyTable;

import forms.FormContext;
import forms.FormManager;

import order.model.BriefOrder;

public class OrderBriefTable extends MyTable<BriefOrder> {
    public OrderBriefTable() {
        column("number", String.class, Dict.$("number"));
        column("tour_start", Date.class, Dict.$("tourStart")).width(75);
        column("nights", Integer.class, Dict.$("nights")).center().width(40);
        column("countries", String.class, Dict.$("country"));
        column("cost", String.class, Dict.$("cost"));
        updateStructure();
        // Maps a column id to the matching BriefOrder field. An unknown id yields null.
        setColumnValueAdapter((order, column) -> {
            switch (column) {
                case "number": return order.number;
                case "tour_start": return order.tourStart;
                case "nights": return order.nights;
                case "countries": return order.countries;
                case "cost": return order.cost;
                default: return null;
            }
        });
        onDoubleClick(this::openOrder);
    }

    /**
     * Opens the traveler_order form for the selected row, if there is one.
     */
    private void openOrder() {
        withSelected(order -> 
                FormManager.open("traveler_order", order.id, new FormContext()));
    }
}
