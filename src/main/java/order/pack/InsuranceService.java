/*
 * Shows an insurance entry in a package order, with a type combo filled with every InsuranceType
 * value and an insurer combo. The insurer combo is enhanced with an "add insurer" item, given a
 * text renderer, and then filled in the background from the database, sorted by brand name.
 * restore selects saved values, and setLocked makes both combos read-only on top of the base lock.
 */
package order.pack;

import common.app.App;
import common.db.Conn;
import common.db.ObjectDao;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.utils.ObjComboboxEnhancer;

import forms.FormUtils;

import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JComponent;

import order.Dict;
import order.InsurerUtils;
import order.model.Insurer;
import order.model.OrderPropertyPosition;
import order.model.meta.InsurerMeta;
import order.service.InsuranceType;
import order.service.OrderServiceType;

@SuppressWarnings("serial")
public class InsuranceService extends PackageService {

	public final MyCombobox<InsuranceType> type = MyCombobox.of(InsuranceType.values());
	public final MyCombobox<Insurer> insurer = MyCombobox.create();

	private final Supplier<Conn> conn;

	public InsuranceService(Conn conn) {
		super(OrderServiceType.Insurance, conn);

		Swing.setScaledWidth(type, 167);
		Swing.setScaledWidth(insurer, 100);

		// The connection is wrapped in a supplier because the combobox enhancer takes one.
		// loadInsurers reads it through the same supplier.
		this.conn = () -> conn;

		ObjComboboxEnhancer.enhance(insurer, InsurerMeta.INSURER, App.conf(), this.conn).insertAddItem(Dict.$("addInsurer") + "...");

		insurer.renderText(InsurerUtils::render);
		loadInsurers();
	}

	/**
	 * The connection is taken on the calling thread. loadAll runs in the worker, and on success
	 * the combo receives the list sorted by brand name. If loading fails, setAll is not reached
	 * and the combo keeps its current items.
	 */
	private void loadInsurers() {
		Conn connection = conn.get();
		MySwingWorker
				.exec(() -> ObjectDao.of(InsurerMeta.INSURER, App.conf()).<Insurer>loadAll(connection))
				.onSuccess(list -> insurer.setAll(InsurerUtils.sortByBrandName(list)));
	}

	@Override
	protected JComponent getDescriptionComponents() {
		ComponentBar p = ComponentBar.of(addLabel(Dict.$("type"), type),
				FormBuilder.grow(addLabel(Dict.$("description"), name)), insurer);
		propertyEditor.appendTo(p, OrderPropertyPosition.FirstRow);
		return p;
	}

	/**
	 * A type id of 0 or less leaves the current type selection as it is. The insurer is selected
	 * by id in every case.
	 */
	public void restore(int typeId, int insurerId) {
		if (typeId > 0) {
			InsuranceType t = InsuranceType.getById(typeId);
			type.setSelectedItem(t);
		}
		insurer.selectById(insurerId);
	}

	@Override
	public void setLocked(boolean locked) {
		super.setLocked(locked);
		Stream.of(type, insurer).forEach(c -> FormUtils.setReadOnly(c, locked));
	}

}
