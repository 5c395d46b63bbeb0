/*
 * Currency document form with a name field and a table of rates bound to currencies_rates at six
 * decimal places. save runs checkCode first and only then the inherited save. checkDuplicates
 * rejects a name already used by another currency. After a save, the configuration is reloaded
 * and, outside local mode, system event 1 is posted.
 */
package financial;

import agent.conf.SupportedCountry;

import bl.Configuration;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import common.db.SqlSelect;
import common.swing.form.FormBuilder;

import core.AppCore;
import core.utils.SystemEvents;

import document.DocumentForm;
import document.DocumentTable;

import java.sql.SQLException;
import java.util.Set;

import javax.swing.JPanel;

import util.Messenger;

public class CurrencyForm extends DocumentForm {
    private DocumentTable rateTable = new DocumentTable();

    @Override
    protected JPanel build() {
        return buildAgentForm();
    }

    private JPanel buildAgentForm() {
        FormBuilder b = new FormBuilder("$label, $lcgap, $field");
        b.setFieldComponentProvider(this);
        b.field("name");
        b.separatorSpan(getText("separator.rates"), 2, rateTable.getAddButton(), rateTable.getRemoveButton());
        b.panel(rateTable);
        b.buttons(createOKButton(), createCancelButton());
        return b.getPanel();
    }

    @Override
    public int getMinWidth() {
        return 360;
    }

    @Override
    public int getMinHeight() {
        return super.getMinHeight();
    }

    @Override
    protected void initControls() {
        bind(rateTable, "currencies_rates");
        rateTable.setCurrencyPrecision(6);
    }

    @Override
    protected void formOpened() {
        rateTable.scrollToTheEnd();
    }


    @Override
    public boolean save() throws SQLException {
        // && short-circuits, so a rejected code stops the save before super.save runs.
        return checkCode() && super.save();
    }


    @Override
    protected boolean checkDuplicates() throws SQLException {
        SqlSelect query = new SqlSelect("currencies", conn());
        query.select("id");
        query.condition("name", document.getString("name"));
        // When editing, the record's own id is excluded, so keeping its current name is not
        // counted as a duplicate. A true result means the name is free.
        if (!isNew())
            query.not("id", document.getId());
        return query.isEmpty();
    }

    @Override
    protected void afterSaveDocument() throws SQLException {
        Configuration.self().reloadConfiguration();
        if (!AppCore.local()) {
            SystemEvents.post(1, conn());
        }
    }

    private boolean checkCode() throws SQLException {
        // Accepted codes are USD, EUR, the supported countries' currency codes and BYR. The set is
        // a HashSet, so the list joined into the message has no fixed order.
        Set<String> codes = Sets.newHashSet("USD", "EUR");
        codes.addAll(SupportedCountry.getCurrencyCodes());
        codes.add("BYR");

        String text = getTextField("name").getText();
        boolean allowed = codes.contains(text);
        if (!allowed) {
            Messenger.message(getText("message.onlyFollowingCurrCodesAllowed", Joiner.on(", ").join(codes)), this);
        } else if ("MDL".equals(text) && AppCore.isFree()) {
            showProOnlyMessage();
            allowed = false;
        }
        return allowed;
    }
}
