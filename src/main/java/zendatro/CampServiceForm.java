/*
 * Edit form for one camp service with a single required name field. putData copies a loaded
 * service's name into the field, and getData builds a service from the form's id and the typed
 * name, which is stored through CampServiceDao.
 */
package zendatro;

import com.google.common.collect.ImmutableList;

import common.beans.RequiredField;
import common.swing.component.field.MyTextField;
import common.swing.form.FormBuilder;

import core.forms.FastForm;

import dao.Dao;

import zendatro.dao.CampServiceDao;
import zendatro.model.CampService;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

public class CampServiceForm extends FastForm.Simple<CampService> {

    MyTextField name = MyTextField.create().ru();

    @Override
    protected JComponent build() {
        FormBuilder builder = FormBuilder.oneFieldColumn();
        builder.field(label("name"), name);
        builder.separator();
        builder.buttons(saveButton(), cancelButton());
        return builder.getPanel();
    }

    @Override
    protected List<JComponent> controls() {
        return Collections.singletonList(name);
    }

    @Override
    protected List<RequiredField> required() {
        // Saving needs a non-empty name; the field's label text comes from Dict.
        return ImmutableList.of(req(name, Dict.$("name")));
    }

    @Override
    public int getMinWidth() {
        return 400;
    }

    @Override
    protected void putData(CampService service) {
        name.setText(service.name);
    }

    @Override
    protected CampService getData() {
        // A new object is built each time from the form id and current text rather than changing
        // the loaded one.
        return new CampService(id(), name.getText());
    }

    @Override
    protected Dao<CampService> dao() {
        return new CampServiceDao();
    }
}
