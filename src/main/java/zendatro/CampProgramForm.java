/*
 * Edits a camp program: its name, camp, price and net price in a currency, contract and
 * confirmation templates, and two subtables of date blocks and extra services that are edited
 * through sub-forms keyed "camp_program_dates" and "camp_program_services". loadLists loads the
 * camps, currencies and order templates, and loadedLists fills the comboboxes with them and then
 * selects the values of the loaded program. getData derives the program's overall start and end
 * from the date rows. A row cannot be removed while bookings refer to it, and a newly added date
 * block is given the times of the latest existing block.
 */
package zendatro;

import static zendatro.Dict.$;

import beans.field.CurrencyField;

import bl.Configuration;

import com.google.common.collect.ImmutableList;

import common.base.Currency;
import common.base.Money;
import common.beans.RequiredField;
import common.date.Date;
import common.db.Conn;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import common.swing.component.table.model.HorizontalAlignment;
import common.swing.form.FormBuilder;

import core.forms.FastForm;
import core.forms.FastSubtable;

import dao.Dao;

import zendatro.dao.CampBookingDao;
import zendatro.dao.CampDao;
import zendatro.dao.CampProgramDao;
import zendatro.model.Camp;
import zendatro.model.CampProgram;
import zendatro.model.CampProgram.Dates;
import zendatro.model.CampProgram.Service;
import zendatro.model.CampService;

import financial.dao.CurrencyDao;

import forms.FormContext;

import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JComponent;

import order.dao.OrderTemplateDao;
import order.model.OrderTemplate;

import util.Messenger;

public class CampProgramForm extends FastForm<CampProgram, CampProgramForm.Lists> {
	/**
	 * Bundles the three reference lists loaded together, so that loadLists can hand one value to
	 * loadedLists.
	 */
	public static class Lists {
		public final List<Camp> camps;
		public final List<Currency> currencies;
		public final List<OrderTemplate> templates;

		public Lists(List<Camp> camps, List<Currency> currencies, List<OrderTemplate> templates) {
			this.camps = camps;
			this.currencies = currencies;
			this.templates = templates;
		}
	}

	MyTextField name = MyTextField.create().ru();
	MyCombobox<Camp> camp = MyCombobox.create();
	CurrencyField cost = new CurrencyField();
	CurrencyField netCost = new CurrencyField();
	MyCombobox<Currency> curr = MyCombobox.create();
	MyCombobox<OrderTemplate> contractTemplate = MyCombobox.create();
	MyCombobox<OrderTemplate> confirmationTemplate = MyCombobox.create();
	FastSubtable<Dates> datesTable = subtable("camp_program_dates");
	FastSubtable<Service> serviceTable = subtable("camp_program_services");

	@Override
	public int getMinWidth() {
		return 500;
	}

	@Override
	protected JComponent build() {
		FormBuilder b = new FormBuilder("$label, $lcgap, $field");
		b.field(label("name"), name);
		b.field(label("camp"), camp);
		b.complexField(label("cost"), cost, curr);
		b.complexField(label("netCost"), netCost);
		b.field(label("contractTemplate"), contractTemplate);
		b.field(label("confirmationTemplate"), confirmationTemplate);
		b.gapRow();
		b.panel(tableTitle("campProgramDates"), FormBuilder.UNRELATED_GAP, addButton("camp_program_dates"));
		b.panel(datesTable);
		b.panel(tableTitle("extraServices"), FormBuilder.UNRELATED_GAP, addButton("camp_program_services"));
		b.panel(serviceTable);
		b.panel(messenger.getLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
		return b.getPanel();
	}

	private JButton addButton(String subtable) {
		// Each add button opens the sub-form for the named subtable through subtableAdd.
		return buttonDict(icons().addSmall(), "add", () -> subtableAdd(subtable)).minSized().unfocusable();
	}

	private MyLabel tableTitle(String s) {
		return label(s).foreground(FormBuilder.SEPARATOR_LABEL_COLOR).bold();
	}

	@Override
	protected List<JComponent> controls() {
		return ImmutableList.of(name, camp, cost, curr);
	}

	@Override
	protected List<RequiredField> required() {
		// Only the name and the camp are checked here; the cost, currency and templates may be
		// left empty.
		return ImmutableList.of(req(name, $("name")), req(camp, $("camp")));
	}

	@Override
	protected void init() {
		datesTable.setColumnLabelProvider(getClass());
		datesTable.createColumn("name", String.class, $("programDatesNumber"));
		datesTable.createColumn("from", Date.class, $("From"));
		datesTable.createColumn("until", Date.class, $("Until"));
		datesTable.createColumn("quota", Integer.class);
		datesTable.setColumnValueAdapter((dates, column) -> {
			switch (column) {
			case "name":
				return dates.name;
			case "from":
				return dates.from;
			case "until":
				return dates.until;
			case "quota":
				return dates.quota;
			default:
				return null;
			}
		});
		datesTable.setHorizontalAlignment("name", HorizontalAlignment.Center);
		datesTable.updateStructure();
		serviceTable.setColumnLabelProvider(getClass());
		serviceTable.createColumn("name", String.class);
		serviceTable.createColumn("cost", Money.class);
		serviceTable.setColumnValueAdapter((service, column) -> {
			switch (column) {
			case "name":
				// The service reference is cast to CampService to read its name, so every service
				// row must hold a CampService.
				return ((CampService)service.service).name;
			case "cost":
				return service.cost;
			default:
				return null;
			}
		});
		serviceTable.setFixedWidth("cost", 120);
		serviceTable.updateStructure();
	}

	@Override
	protected CampProgram getData() {
		// The rows are copied into immutable lists, so the built program does not follow later
		// edits to the tables.
		ImmutableList<Dates> dates = ImmutableList.copyOf(datesTable.getRows());
		List<Service> services = ImmutableList.copyOf(serviceTable.getRows());
		// The state is always set to Active when the program is built, and the service count
		// passed in is the number of service rows.
		return new CampProgram(
				id(),
				CampProgram.State.Active,
				name.getText(),
				camp.getSelected(),
				Money.valueOf(cost.getValue()),
				curr.getSelected(),
				Money.valueOf(netCost.getValue()),
				from(),
				until(),
				services.size(),
				contractTemplate.selected(),
				confirmationTemplate.selected(),
				dates,
				services
				);
	}

	@Override
	protected void putData(CampProgram program) {
		name.setText(program.name);
		camp.setSelected(program.camp);
		cost.setValue(program.cost.toBigDecimal());
		curr.setSelected(program.curr);
		netCost.setValue(program.netCost.toBigDecimal());
		program.contractTemplate.ifPresent(template -> contractTemplate.setSelected(template));
		program.confirmationTemplate.ifPresent(template -> confirmationTemplate.setSelected(template));
		datesTable.addRows(program.dates);
		serviceTable.addRows(program.services);
	}

	@Override
	protected Lists loadLists(Conn conn) throws SQLException {
		List<Camp> camps = new CampDao().load(conn());
		List<Currency> currencies = new CurrencyDao().load(conn());
		List<OrderTemplate> templates = new OrderTemplateDao().load(conn());
		return new Lists(camps, currencies, templates);
	}

	@Override
	protected void loadedLists(Lists lists) {
		camp.addAll(lists.camps);
		curr.addAll(lists.currencies);
		contractTemplate.addAll(lists.templates);
		// Both template comboboxes are filled from the same list, so any template can be chosen
		// for either role.
		confirmationTemplate.addAll(lists.templates);
		// For a program in loadedData, the camp, currency and template selections are set again
		// after the items have been added to the comboboxes.
		loadedData.ifPresent(program -> {
			camp.setSelected(program.camp);
			curr.setSelected(program.curr);
			program.contractTemplate.ifPresent(template -> contractTemplate.setSelected(template));
			program.confirmationTemplate.ifPresent(template -> confirmationTemplate.setSelected(template));
		});
		// A new program defaults to the configured national currency.
		if (isNew())
			curr.setSelected(Configuration.getNationalCurrency());
	}

	private Date from() {
		// Relies on the natural order of Dates: the start is the from of the block that sorts
		// first, and it is null when there are no rows.
		return datesTable.getRows().stream().sorted().map(dates -> dates.from).findFirst().orElse(null);
	}

	private Date until() {
		// The end is the until of the block that sorts last, or null when there are no rows.
		List<Date> untils = datesTable.getRows().stream().sorted().map(dates -> dates.until).collect(Collectors.toList());
		if (untils.size() > 0)
			return untils.get(untils.size() - 1);
		return null;
	}

	@Override
	protected Dao<CampProgram> dao() {
		return new CampProgramDao();
	}

	@Override
	protected void subtableRemove(String subtable) {
		// A service or date row is removed only when CampBookingDao counts no bookings for it. For
		// example, a count of 1 gives 1 > 0, so a message is shown instead. On a database error
		// the error is reported and the row stays.
		if ("camp_program_services".equals(subtable)) {
			serviceTable.selected().ifPresent(service -> {
				try {
					if (new CampBookingDao().booked(service, conn()) > 0)
						Messenger.message($("existServicesInBookings"), this);
					else
						serviceTable.removeSelected();
				} catch (SQLException e) {
					Messenger.error(e, this);
				}
			});
		} else if ("camp_program_dates".equals(subtable))
			datesTable.selected().ifPresent(dates -> {
				try {
					if (new CampBookingDao().booked(dates, conn()) > 0)
						Messenger.message($("existDatesInBookings"), this);
					else
						datesTable.removeSelected();
				} catch (SQLException e) {
					Messenger.error(e, this);
				}
			});
		else
			super.subtableRemove(subtable);
	}

	@Override
	protected void beforeSubtableAdd(String subtable, FormContext context) {
		// Before the date sub-form opens, the times of the block with the latest from among the
		// blocks with non-empty times are put into its context as "times". For example, of blocks
		// starting on day 5 and day 20 that both have times, the day 20 block's times are passed.
		if ("camp_program_dates".equals(subtable))
			datesTable.getRows().stream()
				.filter(dates -> !dates.times.isEmpty())
				.sorted((d1, d2) -> -d1.from.compareTo(d2.from))
				.findFirst()
				.ifPresent(dates -> {
					context.setParam("times", dates.times);
				});
	}
}
