/*
 * A tab holding a customer's tour search editor. The panel first shows a grayed "loading" label.
 * putData clears it and builds a fresh TourSearchForm into the same panel for the given search and
 * customer. getData and traversalSequence return empty values until then. repaint, cancelSearch
 * and resetFields call the form directly, so putData must have run first.
 */
package customer;

import static customer.Dict.$;

import common.db.Conn;
import common.swing.component.MyLabel;
import common.swing.form.FormBuilder;

import customer.model.TourSearch;

import java.awt.Component;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JPanel;

public class TourSearchTab {
    private final Supplier<Conn> conn;
    private final CustomerBridge customerBridge;
    JPanel panel = FormBuilder.centered(MyLabel.create($("loading")).grayed());
    private TourSearchForm tourSearchForm;

    public TourSearchTab(CustomerBridge customerBridge, Supplier<Conn> conn) {
        this.customerBridge = customerBridge;
        this.conn = conn;
    }

    public JPanel panel() {
        return panel;
    }

    private void build(Optional<TourSearch> tourSearch, int customerId) {
        // Clearing first leaves only the new form's components. Each call replaces tourSearchForm,
        // discarding the previous form's state.
        panel.removeAll();
        tourSearchForm = new TourSearchForm(panel, customerBridge, conn);
        tourSearchForm.build(tourSearch, customerId);
    }

    public void repaint() {
        tourSearchForm.repaint();
    }

    public Optional<TourSearch> getData() {
        // Before the first putData there is no form, so no search is reported.
        return (tourSearchForm == null) ? Optional.empty() : tourSearchForm.getData();
    }

    public void putData(Optional<TourSearch> tourSearch, int customerId) {
        build(tourSearch, customerId);
    }

    public void cancelSearch() {
        tourSearchForm.cancelSearch();
    }

    public void resetFields() {
        tourSearchForm.resetFields();
    }

    public Collection<? extends Component> traversalSequence() {
        return (tourSearchForm == null) ? Collections.emptyList() : tourSearchForm.traversalSequence();
    }

}
