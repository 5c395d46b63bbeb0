/*
 * A form that lists a customer's tour searches in a table above a scrollable detail view, in a
 * vertical split. init defines three columns and maps them to TourSearch fields. It also ties row
 * selection to a rebuild of the detail panel, then adds the list passed as the form parameter
 * "data" and selects the last row. build must create the table and viewPanel that updateView later
 * refills.
 */
package customer;

import static customer.Dict.$;

import com.jidesoft.swing.JideSplitPane;

import common.base.date.Datetime;
import common.swing.component.MyScrollPane;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;

import core.forms.Form;

import customer.model.TourSearch;

import java.util.List;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class TourSearchArchiveForm extends Form {
    MyTable<TourSearch> table = MyTable.create();
    JPanel viewPanel = new JPanel();

    @Override
    public int getMinWidth() {
        return 600;
    }

    @Override
    protected JComponent build() {
        FormBuilder b = new FormBuilder("fill:100dlu:grow");
        b.setRowSpec("fill:300px:grow");

        JideSplitPane splitPane = b.splitIntoRows(table, new MyScrollPane(viewPanel));
        splitPane.setProportionalLayout(true);
        // The table gets 40% of the split height and the detail view 60%.
        splitPane.setProportions(new double[]{0.4});

        b.separator();
        b.buttons(createCloseButton());

        return b.getPanel();
    }

    @Override
    protected void init() {
        table.column("date", Datetime.class, $("date")).width(100);
        table.column("description", String.class, $("description"));
        table.column("state", String.class, $("state")).width(120);

        table.setColumnValueAdapter((o, name) -> {
            switch (name) {
                case "date": return o.datetime;
                // The description column shows the compact digest text from TourSearchView.
                case "description": return TourSearchView.digest(o);
                case "state": return o.state;
                default: return null;
            }
        });
        table.onSelect(this::updateView);
        table.updateStructure();

        // The form parameter "data" is expected to hold a List of TourSearch.
        setData((List<TourSearch>) formContext.getParam("data"));
    }

    private void updateView(TourSearch tourSearch) {
        // Old content is removed before buildViewPanel refills the same panel, so successive
        // selections don't stack views.
        viewPanel.removeAll();
        FormBuilder b = TourSearchForm.buildViewPanel(tourSearch, viewPanel, Optional.empty(), Optional.empty());
        b.build();
        b.repaint();
    }

    public void setData(List<TourSearch> data) {
        table.addRows(data);
        // The last row added becomes the initial selection.
        table.selectLastRow();
    }
}
