/*
 * Manages the list of departure cities: a one-column table of locations loaded through
 * DepartureCitiesDao, with add and remove buttons. Adding opens the locations catalog in
 * multi-select mode. The chosen ids come back through openedFormClosed, are stored, and the table
 * is reloaded, as it also is after each removal.
 */
package tourism;

import agent.Agent;

import common.base.Try;
import common.swing.component.MyButton;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;

import core.forms.Form;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;

import java.util.List;

import javax.swing.JComponent;

import tourism.dao.DepartureCitiesDao;
import tourism.model.Location;

public class DepartureCitiesForm extends Form {
    MyButton addButton = buttonDict("add", this::add);
    MyButton removeButton = buttonDict("remove", this::remove);
    MyTable<Location> table = MyTable.create();

    @Override public int getMinWidth() {
        return 500;
    }

    @Override protected JComponent build() {
        FormBuilder builder = FormBuilder.oneColumn();
        builder.compositeField(addButton, removeButton);
        builder.panel(table);
        builder.buttons(closeButton());
        return builder.getPanel();
    }

    @Override protected void init() {
        table.column("city", Dict.$("city"));
        table.updateStructure();
        // Only the city column has a value; any other column id yields null.
        table.setColumnValueAdapter((c, cid) -> {
            if ("city".equals(cid))
                return c.name;
            return null;
        });
        update();
    }

    private void update() {
        exec(() -> DepartureCitiesDao.load(conn()))
            .onSuccess(table::setRows);
    }

    /**
     * Requires a paid license. If the agent's country can be read, it is passed to the catalog as
     * its country parameter; a failed or empty lookup just opens the catalog without it.
     */
    private void add() {
        if (!hasPaidLicense()) return;

        FormContext c = new FormContext(this, conn());
        c.setMultiSelectMode();
        c.setSelectedField("id");
        c.setSelectedObject("locations");
        Try.of(() -> Agent.getCountry(conn())).onSuccess(c_ ->
            c_.ifPresent(c0 -> c.setParam("country", c0))
        );
        FormManager.openCatalog("locations", c);
    }

    private void remove() {
        if (table.selected().isPresent()) {
            execute(() -> DepartureCitiesDao.remove(table.selected().get(), conn()))
                .onSuccess(x -> update());
        }
    }

    @Override public void openedFormClosed(FormClosedEvent event) {
        // Reacts only to the locations catalog that add opened; closing it with nothing selected
        // changes nothing.
        if ("locations".equals(event.getObjectName())) {
            List<Integer> selected = event.getContext().getSelectedIds();
            if (selected.size() > 0) {
                execute(() -> DepartureCitiesDao.add(selected, conn()))
                    .onSuccess(x -> update());
            }
        }
    }
}
