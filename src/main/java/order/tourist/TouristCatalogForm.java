/*
 * Shows a searchable, sortable table of tourists, narrowed by document type, international
 * passport validity, free text and the user's order restrictions. The passport radio group drives
 * the form: changing it rebuilds the columns through initTable, shows the status combobox only for
 * international passports and reloads the rows. filters() turns the current widget state into
 * database filters for the Dao from createDao. Rows whose tourist belongs to a customer are edited
 * in the customer form, and closing that form triggers a reload through formClosed. Excel export
 * uses either the selected rows' ids or the same filters.
 */
package order.tourist;

import static agent.TourfxApp.userRestrictions;
import static agent.order.TouristPassportType.BirthCertificate;
import static agent.order.TouristPassportType.Domestic;
import static agent.order.TouristPassportType.International;
import static common.base.StreamUtils.map;
import static common.base.util.StringUtils.isDigits;
import static common.date.Date.today;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static core.AppCore.userId;
import static dao.Dao.OrderBy.startOrderBy;
import static order.Dict.$;
import static order.tourist.PassportStatus.Valid;
import static tourism.model.PersonType.Adult;

import agent.order.TouristListExport;
import agent.order.TouristListExport.Notifications;
import agent.order.TouristPassportType;

import catalog.FastCatalogForm;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;

import common.base.util.Option;
import common.date.Date;
import common.date.OptDate;
import common.db.Filter;
import common.db.impl.ConditionFilter;
import common.db.impl.DateFilter;
import common.db.impl.IntFilter;
import common.db.impl.NullValueFilter;
import common.db.impl.OrFilter;
import common.db.impl.TextFilter;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.SearchField;
import common.swing.component.radio.MyButtonGroup;
import common.swing.component.radio.MyStateRadioButton;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;

import customer.CustomerForm;

import dao.Dao;
import dao.Dao.OrderBy;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JPanel;

import order.Dict;
import order.dao.TouristDao;
import order.model.Tourist;

import tourism.dao.UserDao;

import common.base.IdName;

public class TouristCatalogForm extends FastCatalogForm<Tourist> implements FormListener {

	MyStateRadioButton<TouristPassportType> internationalPassports = MyStateRadioButton.create(International);
	MyStateRadioButton<TouristPassportType> domesticPassports = MyStateRadioButton.create(Domestic);
	MyStateRadioButton<TouristPassportType> birthCertificates = MyStateRadioButton.create(BirthCertificate);

	/**
	 * The selection is an Option that can be undefined; then passportType() yields null and
	 * filters() adds no passport_type filter.
	 */
	MyButtonGroup<TouristPassportType> passportGroup = MyButtonGroup.createWithAll(
		internationalPassports, domesticPassports, birthCertificates
	);

	/**
	 * Starts on the first value, Valid, and every change reloads the table; filters() reads it
	 * only while the international type is selected.
	 */
	MyCombobox<PassportStatus> passportStatus = MyCombobox.of(PassportStatus.values())
			.selectFirst().onSelectionChange(it -> update());

	SearchField searchField = SearchField.create(Dict.$("touristSearchField"));


	@Override
	protected JPanel topPanel() {
		return ComponentBar.of(
			addButton(), editButton(),
			UNRELATED_GAP,
			searchField,
			UNRELATED_GAP,
			internationalPassports, domesticPassports, birthCertificates,
			UNRELATED_GAP,
			passportStatus,
			GLUE, updateButton()
		);
	}


	@Override
	public int getMinWidth() {
		return 1007;
	}


	@Override
	public int getMinHeight() {
		return 600;
	}


	@Override
	protected void beforeInit() {

		// The opening context may preset the type, and the mere presence of lock_passport_type,
		// whatever its value, freezes the choice.
		if (getFormContext().containsParam("passport_type")) {
			TouristPassportType type = (TouristPassportType) getFormContext().getParam("passport_type");
			passportGroup.setSelected(type);
		} else {
			passportGroup.selectFirst();
		}

		// Attached only after the initial selection has been set.
		passportGroup.onSelect(this::passportTypeChanged);

		if (getFormContext().containsParam("lock_passport_type")) {
			passportGroup.lock();
		}
	}


	@Override
	protected void init() {
		searchField.en();
		attachSearchField(searchField);
	}


	@Override
	protected void applyAccessRules() {

		// Users without the export permission get a table whose export is switched off.
		if (!UserDao.isExportAllowed(conn())) {
			table.disableExport();
		}
	}


	/**
	 * Columns are rebuilt first because initTable reads the selected type to decide whether the
	 * full_name and passport_valid_until columns exist; the reload at the end then queries with
	 * the new filters.
	 */
	private void passportTypeChanged() {
		updateTableStructure();
		passportStatus.setVisible(isInternationalPassportSelected());

		if (isInternationalPassportSelected()) {
			searchField.en();
		} else {
			searchField.ru();
		}

		update();
	}


	private boolean isInternationalPassportSelected() {
		return passportType() == International;
	}


	private TouristPassportType passportType() {
		return passportGroup.getSelected().getOrNull();
	}


	private void updateTableStructure() {
		table.clearStructure();
		initTable();
		table.updateStructure();
	}


	@Override
	protected OrderBy ordering() {
		// Rows sort by name, then by full_name among equal names.
		return startOrderBy("name")
				.orderBy("full_name")
				.get();
	}


	@Override
	protected List<Filter> filters() {

		String str = searchField.text();

		// digits search passports and phones, anything else searches names
		String nameSearchFilter = isDigits(str) ? "" : str;
		// Text made only of digits, such as 4512, goes to the passport and phone filters; any
		// other text, such as Smith J, goes to the name filters, and the other search string stays
		// empty.
		String numberSearchFilter = isDigits(str) ? str : "";

		Option<TouristPassportType> type = passportGroup.getSelected();

		// With no text and no passport type there is nothing to narrow, so no filters are
		// returned.
		if ("".equals(nameSearchFilter)
			&& "".equals(numberSearchFilter)
			&& type.undefined()) {

			return Collections.emptyList();
		}

		List<Filter> filters = Lists.newArrayList();

		if (type.defined()) {
			filters.add(IntFilter.create("passport_type", type.value()));

			if (type.get() == International) {

				// Valid keeps passports with no expiry date or one from tomorrow on; any other
				// status keeps passports expiring up to today, so a passport valid until today
				// counts as expired.
				if (passportStatus.getSelected() == Valid) {

					DateFilter futureDate = DateFilter.create(
						"passport_valid_until", Option.of(Date.tomorrow()), Option.undef()
					);

					filters.add(OrFilter.create(NullValueFilter.create("passport_valid_until"), futureDate));
				} else {
					filters.add(DateFilter.create("passport_valid_until", Option.undef(), Option.of(today())));
				}
			}
		}

		if (!nameSearchFilter.isEmpty()) {

			// Spaces become % wildcards, so Smith J is searched as Smith%J, and both name columns
			// are matched from their start.
			nameSearchFilter = nameSearchFilter.replace(" ", "%");

			TextFilter namePartFilter = TextFilter.create("name", nameSearchFilter).matchFromBeginning();
			TextFilter fullNameFilter = TextFilter.create("full_name", nameSearchFilter).matchFromBeginning();

			filters.add(OrFilter.create(namePartFilter, fullNameFilter));
		}

		if (!numberSearchFilter.isEmpty()) {

			// A number may match the passport, the tourist's own normalized phone or the phone of
			// the linked customer.
			TextFilter lastPassportDigits = TextFilter.create("passport", numberSearchFilter);
			TextFilter touristPhone = TextFilter.create("normalized_phone", numberSearchFilter);

			TextFilter orderPhone = (TextFilter) TextFilter
					.create("customer.normalized_phone", numberSearchFilter)
					.weak();

			filters.add(OrFilter.create(lastPassportDigits, touristPhone, orderPhone));
		}

		// Users limited to their own orders or customers see only tourists linked to an order they
		// manage, or tourists with no order at all.
		if (userRestrictions().orderAccess.ownOrders || userRestrictions().ownCustomersOnly) {

			IntFilter orderManager = (IntFilter)
					IntFilter.create("traveler_order_tourists.traveler_order.manager", userId()).weak();

			ConditionFilter withoutOrders = (ConditionFilter) ConditionFilter.create("[traveler_order_tourists.id] is null").weak();

			filters.add(OrFilter.create(orderManager, withoutOrders));
		}

		return filters;
	}


	@Override
	protected void initTable() {

		boolean isInternationalPassportSelected = isInternationalPassportSelected();

		// With an international passport the name column gets the lastFirstName heading and
		// full_name is added beside it; other types show only name, headed fullName.
		table.column("name", $(isInternationalPassportSelected ? "lastFirstName" : "fullName"));

		if (isInternationalPassportSelected) {
			table.column("full_name", $("fullName"));
		}

		table.column("dob", OptDate.class, $("dob")).fourDigitYear();
		table.column("passport_number", $("documentNumber")).width(80);
		table.column("passport_issue_date", LocalDate.class, $("issueDate")).fourDigitYear();

		if (isInternationalPassportSelected) {
			table.column("passport_valid_until", LocalDate.class, $("validTill")).fourDigitYear();
		}

		table.column("person_type", $("personType")).width(60);
		table.column("phone", $("phone")).width(110);
		table.column("address", $("address"));

		table.updateStructure();

		table.setExcelExporter(this::exportToExcel);

		// The default dob comparators are replaced so sorting follows the birthday within the
		// year: tourists without a date come last, the rest by month then day, ignoring the year,
		// so 1990-03-05 comes before 1985-07-01.
		List<Comparator<Tourist>> dobComparators = (List) table.getColumnComparators("dob");
		dobComparators.clear();
		dobComparators.add((tourist1, tourist2) -> {

			return ComparisonChain.start()
					.compareTrueFirst(tourist1.dob.isPresent(), tourist2.dob.isPresent())
					.compare(tourist1.dob.month(), tourist2.dob.month())
					.compare(tourist1.dob.day(), tourist2.dob.day())
					.result();
		});
	}


	private void exportToExcel() {

		// The export reports its start and end through these callbacks, which show a wait cursor
		// while it runs.
		Notifications notifications = new Notifications() {
			@Override
			public void start() {
				showWaitCursor();
			}

			@Override
			public void finish() {
				showDefaultCursor();
			}
		};

		TouristListExport export = new TouristListExport(
				isInternationalPassportSelected(), notifications, this::conn, table
		);

		// Selected rows export by their ids; with none selected, the export is given the current
		// filters instead, so it covers what the table query covers.
		if (table.getMultiSelectedCount() > 0) {
			export.exportAll(map(table.getMultiSelected(), Tourist::getId));
		} else {
			export.exportAll((Collection) filters());
		}
	}


	@Override
	protected ColumnValueAdapter<Tourist> getColumnValueAdapter() {

		return (Tourist tourist, String column) -> {

			switch (column) {

				case "name":
					return tourist.name;

				case "full_name":
					return tourist.fullName;

				case "dob":
					return tourist.dob;

				case "passport_number":
					return tourist.passport.number;

				case "passport_issue_date":
					return tourist.passport.issueDate;

				case "passport_valid_until":
					return tourist.passport.validTill;

				case "person_type":
					// Adults show a blank cell, so only other person types are printed.
					return tourist.personType == Adult ? "" : tourist.personType;

				case "address":
					return tourist.address;

				case "phone":
					return tourist.phone;

				// Columns not handled here show nothing.
				default:
					return null;
			}
		};
	}


	@Override
	protected Dao<Tourist> createDao() {
		return new TouristDao();
	}


	@Override
	protected FormContext contextForAdding() {
		FormContext context = super.contextForAdding();
		// The new tourist starts with the selected passport type, or null when none is selected.
		context.setParam("passport_type", passportType());
		return context;
	}


	@Override
	public void edit() {

		// With no row selected, editing does nothing.
		if (table.selected().isPresent()) {

			int customerId = table.selected().get().customerId;

			// A customerId of 0 marks a tourist not tied to a customer, edited by this catalog's
			// own form; otherwise the customer form opens on its passport tab, with this form
			// passed as listener so formClosed can reload.
			if (customerId == 0) {
				super.edit();
			} else {
				CustomerForm.openPassportTab(customerId, this, conn());
			}
		}
	}


	@Override
	public void formClosed(FormClosedEvent event) {

		// Only the closing of a customers form triggers a reload, which picks up passport edits
		// made there.
		if ("customers".equals(event.getObjectName())) {
			update();
		}
	}
}
