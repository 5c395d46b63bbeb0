/*
 * Edits one extra-service entry of a camp program: a service chosen from the camp service catalog,
 * plus a cost and a net cost. The catalog is loaded through CampServiceDao and added to the
 * combobox. putData fills the fields from an existing Service, and getData builds a new Service
 * from the fields using the form's id. Only the service choice is required; the costs may stay
 * empty.
 */
package zendatro;

import static zendatro.Dict.$;

import beans.field.CurrencyField;

import com.google.common.collect.ImmutableList;

import common.beans.RequiredField;
import common.db.Conn;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.FormBuilder;

import core.forms.FastForm.Sub;

import zendatro.dao.CampServiceDao;
import zendatro.model.CampProgram.Service;
import zendatro.model.CampService;

import java.sql.SQLException;
import java.util.List;

import javax.swing.JComponent;

public class CampProgramServiceForm extends Sub<Service, List<CampService>> {
	MyCombobox<CampService> service = MyCombobox.create();
	CurrencyField cost = new CurrencyField();
	CurrencyField netCost = new CurrencyField();

	@Override
	public int getMinWidth() {
		return 400;
	}

	@Override
	protected JComponent build() {
		FormBuilder b = FormBuilder.oneFieldColumn();
		b.field(label("service"), service);
		b.field(label("cost"), cost);
		b.field(label("netCost"), netCost);
		b.separator();
		b.panel(messenger.getLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
		return b.getPanel();
	}

	@Override
	protected List<RequiredField> required() {
		return ImmutableList.of(req(service, $("service")));
	}

	@Override
	protected List<CampService> loadLists(Conn conn) throws SQLException {
		return new CampServiceDao().load(conn());
	}

	@Override
	protected void loadedLists(List<CampService> services) {
		service.addAll(services);
	}

	@Override
	protected Service getData() {
		return new Service(
				id(),
				service.getSelected(),
				cost.getMoney(),
				netCost.getMoney()
				);
	}

	@Override
	protected void putData(Service service) {
		// this.service names the combobox field, because the parameter called service hides it.
		this.service.setSelected(service.service);
		cost.setValue(service.cost.toBigDecimal());
		netCost.setValue(service.netCost.toBigDecimal());
	}
}
