/*
 * Manages a customer's orders tab as one panel that shows either a placeholder message or an order
 * table. showNoOrders() switches it permanently to the placeholder. Until then, load() creates the
 * table on first use and refills it from a background query.
 */
package customer;

import common.db.Conn;
import common.swing.component.MyLabel;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;

import java.awt.GridBagLayout;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import order.dao.OrderDao;
import order.model.BriefOrder;

public class OrderTab {
    MyTable<BriefOrder> table;
    Supplier<Conn> connProvider;
    private JPanel component = new JPanel();
    /**
     * Once set, it is never cleared, so later load() calls do nothing.
     */
    private boolean noOrders;

    public OrderTab(Supplier<Conn> connProvider) {
        this.connProvider = connProvider;
    }

    public JComponent build() {
        return component;
    }

    /**
     * Replaces the panel content with a centered grey no-orders label.
     */
    public void showNoOrders() {
        noOrders = true;
        component.removeAll();
        component.setLayout(new GridBagLayout());
        component.add(MyLabel.create(Dict.$("noOrders")).foreground(Colors.GRAY));
    }

    /**
     * Creates and lays out the table only on the first call. Later calls keep the same table.
     */
    private void placeTable() {
        if (table == null) {
            table = new OrderBriefTable();
            component.removeAll();
            FormBuilder builder = new FormBuilder("fill:100dlu:grow");
            builder.setPanel(component);
            builder.panel(table);
            builder.build();
        }
    }

    /**
     * Empties the table at once, then adds the rows when the background query succeeds. The
     * connection is taken from the supplier at query time, on the worker.
     */
    public void load(int customerId) {
        if (noOrders)
            return;
        placeTable();
        table.clear();
        MySwingWorker.exec(() -> new OrderDao().loadBriefs(customerId, connProvider.get()))
                .onSuccess(table::addRows);
    }
}
