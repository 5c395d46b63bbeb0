/*
 * Builds a filter bar for customer data: a manager combo plus a today, yesterday or period date
 * choice, which get turns into database filters. Each change first enables or greys the date
 * inputs, then calls onRecalc. The manager list loads in the background from the supplied
 * connection.
 */
package customer;

import agent.TourfxApp;

import beans.field.DateField;

import com.google.common.collect.ImmutableList;

import common.base.date.DateUtils;
import common.db.Conn;
import common.db.Filter;
import common.db.impl.DateFilter;
import common.db.impl.DayFilter;
import common.db.impl.IntFilter;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.radio.MyRadioButton;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.model.User;

import java.awt.Color;
import java.awt.Component;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class CustomerDataFilters {

	MyRadioButton
		today = MyRadioButton.create(Dict.$("today")),
		yesterday = MyRadioButton.create(Dict.$("yesterday")),
		otherPeriod = MyRadioButton.create(Dict.$("period"));

	DateField from = DateField.create();
	DateField until = DateField.create();
	
	MyLabel fromLabel = MyLabel.create(Dict.$("from")), untilLabel = MyLabel.create(Dict.$("until"));

	MyCombobox<User> manager = MyCombobox.create();
	
	public CustomerDataFilters(Runnable onRecalc, Supplier<Conn> conn) {
		Runnable recalc = () -> {
			updateControls();
			onRecalc.run();
		};
		
		// actions for changing any filter setting
		from.onChange(recalc);
		until.onChange(recalc);

		Swing.buttonGroup(today, yesterday, otherPeriod);
		today.setSelected(true);
		updateControls();
		Stream.of(today, yesterday, otherPeriod).forEach(radioButton -> radioButton.onSelect(selected -> recalc.run()));

		// Users limited to their own orders or customers cannot pick a manager.
		boolean isRestrictedMode = TourfxApp.userRestrictions().orderAccess.ownOrders || TourfxApp.userRestrictions().ownCustomersOnly;
		
		CustomerCatalogForm.initManager(manager);
		manager.width(150);
		manager.setEnabled(false);
		manager.onSelectionChange(user -> recalc.run());
		manager.setEnabled(!isRestrictedMode);

		// Managers are appended only when the background load succeeds, after the constructor
		// returns.
		MySwingWorker.exec(() -> new CustomerDao().loadManagers(conn.get()))
			.onSuccess(users -> {
				manager.appendAll(users);
			});
	}

	public Component bar() {
		return ComponentBar.of(
				manager,
				FormBuilder.UNRELATED_GAP,
				today, yesterday, otherPeriod, 
				fromLabel, from, untilLabel, until);
	}
	
	/**
	 * A period without both dates falls back to a tomorrow-to-tomorrow range. A manager with id 0
	 * adds no manager filter; any other id adds an IntFilter on managerField.
	 */
	public List<Filter> get(String managerField) {
		Filter datefilter; 
		
		if (today.isSelected())
			datefilter = DayFilter.create("datetime", DateUtils.javaToday());
		else if (yesterday.isSelected())
			datefilter = DayFilter.create("datetime", DateUtils.javaYesterday());
		else if (from.isFilled() && until.isFilled())
			datefilter = DateFilter.create("datetime", from.getDate(), until.getDate());
		else
			datefilter = DateFilter.create("datetime", DateUtils.javaTomorrow(), DateUtils.javaTomorrow());
		
		if (manager.getSelected().getId() == 0)
			return Collections.singletonList(datefilter);
		
		return ImmutableList.of(datefilter, IntFilter.create(managerField, manager.getSelected().getId()));
	}
	
	private void updateControls() {
		// Date fields and labels are enabled and black only while period is selected.
		Color fg = otherPeriod.isSelected() ? Color.BLACK : Colors.GRAY;
		fromLabel.setForeground(fg);
		untilLabel.setForeground(fg);
		from.setForeground(fg);
		until.setForeground(fg);
		from.setEnabled(otherPeriod.isSelected());
		until.setEnabled(otherPeriod.isSelected());
	}

}
