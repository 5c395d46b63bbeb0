/*
 * Shows a filterable customer list, in which the picked filters are turned into database filters
 * that reload the table. Combo boxes and the popup filter panel call update() or filterChanged()
 * on change, and filters() reads all of them on every reload. Filter values are loaded in the
 * background in init(), after the fixed entries are in place. A showRemovedMode flag switches the
 * list to removed customers only and hides the other top-bar controls. Context-menu actions (phone
 * formatting, name normalizing, import, export) and the SMS button work on the selected rows or on
 * all rows.
 */
package customer;

import agent.Agent;

import base.component.DateIntervalField;
import base.model.Country;
import base.model.DateInterval;
import base.model.Location;
import base.util.PhoneFormatter;

import bl.BL;
import bl.Configuration;

import catalog.FastCatalogForm;
import catalog.SelectionMode;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.jidesoft.popup.JidePopup;

import common.base.Guid;
import common.base.util.CharUtils;
import common.base.util.EnumUtils;
import common.base.util.Pair;
import common.base.util.StringUtils;
import common.base.util.SystemUtils;
import common.date.LocalDateInterval;
import common.date.OptDate;
import common.date.OptDateTime;
import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;
import common.db.impl.ConditionFilter;
import common.db.impl.DateFilter;
import common.db.impl.IntFilter;
import common.db.impl.OrFilter;
import common.db.impl.TextFilter;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.combobox.TreeCombobox;
import common.swing.component.field.SearchField;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.AbstractForm;
import core.model.User;

import customer.model.BaseCustomer;
import customer.model.CustomerGroup;
import customer.model.CustomerIntrinsicState;
import customer.model.CustomerStage;
import customer.model.CustomerState;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import mailing.model.MessageContext;
import mailing.model.MessageTemplate;
import mailing.model.SmsRecipient;

import report.output.ExcelTable;
import report.output.ExcelTableExporter;
import report.output.SqlRow;

import tourism.CustomerImporter;
import tourism.dao.UserDao;

import util.Log;
import util.Messenger;
import util.excel.style.Align;

public class CustomerCatalogForm extends FastCatalogForm<BaseCustomer> {

	/**
	 * filters() compares the city selection with this instance by identity, so it means "no city
	 * filter". UNDEFINED_CITY, with id 0, instead adds a city filter on 0.
	 */
	public static final Location ALL_CITIES = new Location(-1, Guid.empty(), Dict.$("allCities"), Country.undefined());
	public static final Location UNDEFINED_CITY = new Location(0, Guid.empty(), Dict.$("undefinedCity"), Country.undefined());

	SearchField searchField = SearchField.create(Dict.$("customerSearchField"));
	MyCombobox<CustomerState> state = MyCombobox.create();
	TreeCombobox<CustomerGroup> group = new TreeCombobox<>();
	MyCombobox<Sex> sex = MyCombobox.of(Sex.values()).selectFirst().lowlightFirst().onSelect(this::sexChanged);
	MyCombobox<User> manager = MyCombobox.create();
	MyCombobox<Location> city = MyCombobox.create();
	DateIntervalField createdInterval = DateIntervalField.create(DateInterval.AllTime, interval -> filterChanged());
	DateIntervalField modifiedInterval = DateIntervalField.create(DateInterval.AllTime, interval -> filterChanged());

	JButton smsButton = Swing.button("SMS", this::sendSms);
	JButton returnFromRemovedButton = buttonDict(angleLeftIcon(), "return", this::returnToNormalMode).hidden();
	ComponentBar topPanel;
	private static final ImageIcon FILTER_ICON = icons().filter();
	private static final ImageIcon FILTER_ACTIVE_ICON = icons().filterActive();
	MyFlatButton filterButton = MyFlatButton.flatIconButton(FILTER_ICON, Dict.$("serviceTypeFilter"), this::filterButtonClicked);
	JidePopup filterPane = createFilterPane();

	private boolean showRemovedMode;

	/**
	 * Filter-only sex choice. Any and Undefined both return id 0, but Any is skipped in filters(),
	 * so only Undefined filters on sex 0.
	 */
	private enum Sex {
		Any,
		Male,
		Female,
		Undefined;

		public final String title = EnumUtils.getLabel(this, Dict.get());

		public int id() {
			switch (this) {
				case Male:
					return agent.order.Sex.Male.id;
				case Female:
					return agent.order.Sex.Female.id;
				default:
					return 0;
			}
		}

		@Override
		public String toString() {
			return title;
		}
	}

	private ImageIcon angleLeftIcon() {
		return new ImageIcon(getClass().getResource("resources/angle-left.png"));
	}

	@Override
	protected Component topPanel() {
		return topPanel = ComponentBar.of(
				returnFromRemovedButton,
				addButton(),
				editButton(),
				FormBuilder.UNRELATED_GAP,
				searchField,
				state,
				group,
				FormBuilder.UNRELATED_GAP,
				filterButton,
				FormBuilder.GLUE,
				updateButton());
	}

	@Override
	protected ComponentBar bottomPanel() {
		// The select label and button appear only in selection mode, and the SMS button only
		// outside it.
		return ComponentBar.of(
				FormBuilder.GLUE,
				FormBuilder.conditional(selectionMode != SelectionMode.None, messenger.getLabel("select")),
				FormBuilder.conditional(selectionMode != SelectionMode.None, FormBuilder.UNRELATED_GAP),
				FormBuilder.conditional(selectionMode != SelectionMode.None, createButton("select")),
				FormBuilder.UNRELATED_GAP,
				messenger.getLabel(),
				FormBuilder.UNRELATED_GAP,
				FormBuilder.conditional(selectionMode == SelectionMode.None, smsButton),
				FormBuilder.UNRELATED_GAP,
				createCloseButton());
	}

	@Override
	public int getMinWidth() {
		return 900;
	}

	@Override
	public int getMinHeight() {
		return 500;
	}

	@Override
	protected void init() {
		// super.init() must run first: initContextMenu() reads the table's context menu, and the
		// combo boxes are filled before loadFilters() adds more entries to them.
		super.init();
		attachSearchField(searchField);
		initContextMenu();
		initStates();
		initGroups();
		initManager(manager);
		initCity();
		loadFilters();
	}

	/**
	 * The two fixed entries come before the loaded cities, so index 0 (ALL_CITIES) is the greyed
	 * default.
	 */
	private void initCity() {
		city.add(ALL_CITIES);
		city.add(UNDEFINED_CITY);
		city.lowlightFirst();
		city.selectFirst();
		city.onSelectionChange(location -> filterChanged());
	}

	/**
	 * Groups, managers and cities are fetched on a worker thread, and the callbacks add them after
	 * the fixed entries already in the combo boxes.
	 */
	private void loadFilters() {
		MySwingWorker.exec(() -> new CustomerDao().loadFilterValues(conn()))
				.onSuccess(values -> {
					group.add(CustomerGroup.ANY);
					group.addAll(values.groups);
					group.selectFirst();
					// The group listener is attached only after the loaded groups are added and
					// the first entry is selected.
					group.onSelectionChange(group -> update(true));

					manager.appendAll(values.managers);
					// When the user may see only their own customers, the manager box is locked to
					// the current user. filters() then adds a manager filter whenever the box is
					// disabled, even during a text search.
					if (values.ownCustomersOnly) {
						manager.setSelected(AppCore.currentUser());
						manager.setEnabled(false);
					}
					manager.onSelectionChange(user -> filterChanged());

					city.appendAll(values.cities);
				})
				.onFailure(e -> {
					// On failure, the group box holds a single id-0 entry with the failed-to-load
					// text. The id-0 check in initGroups greys it, and it is still passed to the
					// group filter unless it equals CustomerGroup.ANY.
					Log.write(e);
					group.addAll(new CustomerGroup[]{new CustomerGroup(0, Dict.$("failedToLoad"), 0, 0)});
					group.selectFirst();
				});
	}

	/**
	 * Index 0 is a generic "all users" entry. In multi-user mode, a non-supervisor also gets their
	 * own user added and preselected at index 1. Entries with id 0 are drawn grey, and filters()
	 * adds no manager filter for them.
	 */
	public static void initManager(MyCombobox<User> combobox) {
		combobox.add(User.createGeneric(Dict.$("allUsers")));

		if (AppCore.multiUser()) {
			if (BL.isSupervisors()) {
				combobox.setSelectedIndex(0);
			} else {
				combobox.add(AppCore.currentUser());
				combobox.setSelectedIndex(1);
			}
		} else
			combobox.setSelectedIndex(0);

		combobox.setItemRendererHandler((label, user) ->
				label.setForeground(user.getId() == 0 ? Colors.GRAY_DARKER : Color.BLACK));
		combobox.setForeground(combobox.getSelectedIndex() == 0 ? Colors.GRAY_DARKER : Color.BLACK);
		combobox.onSelectionChange(user ->
				combobox.setForeground(user.getId() == 0 ? Colors.GRAY_DARKER : Color.BLACK));
	}

	private void initStates() {
		// Placeholder with id 0 meaning "all states"; filters() treats id 0 as no state filter and
		// excludes removed customers instead.
		state.add(new CustomerState(0, Dict.$("allStates"), Optional.empty(), CustomerStage.NonActive));
		state.addAll(CustomerStates.allButRemoved());
		state.setSelectedIndex(0);
		// The dropdown is made as tall as the item count, so every state is visible without
		// scrolling.
		state.setMaximumRowCount(state.getItemCount());
		state.onSelectionChange(state -> update(true));
		// The same id-0 test greys the placeholder both in the list and in the closed box after
		// each selection.
		state.setItemRendererHandler((label, state) ->
				label.setForeground(((CustomerState) state).id == 0 ? Colors.GRAY_DARKER : Color.BLACK));
		state.setForeground(Colors.GRAY_DARKER);
		state.onSelectionChange(state ->
				this.state.setForeground(((CustomerState) state).id == 0 ? Colors.GRAY_DARKER : Color.BLACK));
	}

	private void initContextMenu() {
		JPopupMenu contextMenu = table.getContextMenu();
		contextMenu.add(Swing.menuItem(Dict.$("showRemovedClients"), this::showRemoved));
		contextMenu.addSeparator();
		contextMenu.add(Swing.menuItem(Dict.$("formatPhone"), this::formatPhones));
		contextMenu.add(Swing.menuItem(Dict.$("normalizeName"), this::normalizeName));
		// Inserted at position 1 rather than appended, so it sits near the top of the menu.
		contextMenu.insert(Swing.menuItem(Dict.$("importFromClipboard"), this::importFromClipboard), 1);
	}

	private void initGroups() {
		group.setItemRendererHandler((label, group) -> label.setForeground(((CustomerGroup) group).id == CustomerGroup.ANY.id ? Colors.GRAY_DARKER : Color.BLACK));
		group.setForeground(Colors.GRAY_DARKER);
		group.onSelectionChange(group ->
				this.group.setForeground(((CustomerGroup) group).id == 0 ? Colors.GRAY_DARKER : Color.BLACK));
	}

	@Override
	protected List<Filter> filters() {
		// Removed mode ignores every other control and lists only customers whose state's
		// intrinsic state is Removed.
		if (showRemovedMode)
			return Collections.singletonList(IntFilter.create("state.intrinsic_state", CustomerIntrinsicState.Removed));

		String s = searchField.text();
		List<CustomerGroup> groups = group.selectedNodesExcluding(CustomerGroup.ANY);
		DateInterval createdSelected = createdInterval.getSelected();
		DateInterval modifiedSelected = modifiedInterval.getSelected();
		// When nothing is chosen, the single filter that hides removed customers is used.
		if (s.isEmpty() && groups.isEmpty() && state.getSelected().id == 0 && manager.getSelected().getId() == 0 &&
				sex.getSelected() == Sex.Any && city.getSelected() == ALL_CITIES &&
				createdSelected == DateInterval.AllTime && modifiedSelected == DateInterval.AllTime)
			return Collections.singletonList(excludeRemovedCustomersFilter());

		List<Filter> result = Lists.newArrayList();
		// Any search text replaces group, state, manager, sex, city and date filters. Text
		// containing "@" searches email. Text with at most one non-digit searches the normalized
		// phone by its digits: "8-912" has 4 digits, 4 > 5 - 2, so it searches "8912". Otherwise,
		// text of 2 or more characters searches by name.
		if (!s.isEmpty()) {
			if (s.contains("@"))
				result.add(TextFilter.create("email", s));
			else if (CharUtils.digit().countIn(s) > s.length() - 2)
				result.add(TextFilter.create("normalized_phone", CharUtils.digit().retainFrom(s)));
			else if (s.length() >= 2)
				result.add(TextFilter.create("name", s));
		} else {
			if (!groups.isEmpty()) {
				result.add(IntFilter.create("customers_groups.group", groups.stream().map(group -> group.id).collect(Collectors.toList())));
			}

			if (state.getSelected().id != 0)
				result.add(IntFilter.create("state", state.getSelected()));
			else
				result.add(excludeRemovedCustomersFilter());

			if (manager.getSelected().getId() != 0)
				result.add(IntFilter.create("manager", manager.getSelected()));

			if (sex.getSelected() != Sex.Any)
				result.add(IntFilter.create("sex", sex.getSelected().id()));

			if (city.getSelected() != ALL_CITIES)
				result.add(IntFilter.create("city", city.getSelected().getId()));

			// With both intervals set, a customer matches if either its modification time or its
			// creation time falls in its interval. With only one set, just that range applies.
			if (createdSelected != DateInterval.AllTime && modifiedSelected != DateInterval.AllTime) {
				LocalDateInterval createdDates = createdInterval.getLocalDateInterval();
				LocalDateInterval modifiedDates = modifiedInterval.getLocalDateInterval();
				DateFilter modifiedFilter = DateFilter.of("mtime", modifiedDates.start, modifiedDates.end);
				DateFilter createdFilter = DateFilter.of("ctime", createdDates.start, createdDates.end);
				result.add(OrFilter.create(modifiedFilter, createdFilter));
			} else if (createdSelected != DateInterval.AllTime) {
				LocalDateInterval createdDates = createdInterval.getLocalDateInterval();
				result.add(DateFilter.of("ctime", createdDates.start, createdDates.end));
			} else if (modifiedSelected != DateInterval.AllTime) {
				LocalDateInterval modifiedDates = modifiedInterval.getLocalDateInterval();
				result.add(DateFilter.of("mtime", modifiedDates.start, modifiedDates.end));
			}
		}

		if (!manager.isEnabled())
			result.add(IntFilter.create("manager", manager.getSelected()));

		return result;
	}

	private Filter excludeRemovedCustomersFilter() {
		// Keeps customers with state 0, as well as those whose state's intrinsic state is not
		// Removed.
		return ConditionFilter.create("[state] = 0 or [state.intrinsic_state] <> " + CustomerIntrinsicState.Removed.id).weak();
	}

	@Override
	protected void initTable() {
		// Column ids here must match the cases in getColumnValueAdapter; an unmatched id gets
		// null.
		table
				.column("name", String.class, Dict.$("fullName"))
				.column("state", String.class, Dict.$("status")).width(150)
				.column("phone", String.class, Dict.$("phone")).width(110)
				.column("dob", OptDate.class, Dict.$("dobAbbr")).fourDigitYear()
				.column("email", String.class, Dict.$("email")).width(100)
				.column("groups", String.class, Dict.$("groups"))
				.column("manager", Dict.$("manager")).width(100)
				.column("orders", Integer.class, Dict.$("orders")).width(50);

		// The added and modified columns exist only when the database instance GUID equals this
		// literal. The value adapter still answers ctime and mtime either way.
		if ("7df297b7-1c86-4641-af92-32d17a82ffe2".equals(Agent.dbInstanceGuid())) {
			table.column("ctime", OptDateTime.class, Dict.$("added"));
			table.column("mtime", OptDateTime.class, Dict.$("modified"));
		}

		// Table searching is turned off. Letters and digits typed into the table are routed to the
		// search field by the key listener below.
		table.disableSearching();
		table.setDefaultFixedColumnWidths();

		// typing a letter or digit in the table starts a search
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				// Works only while the search field is empty, so typing into the table never
				// overwrites a search in progress. The key is consumed, and focus moves later
				// through invokeLater with the caret placed after the one character.
				if (searchField.text().isEmpty() && (Character.isAlphabetic(event.getKeyCode()) || Character.isDigit(event.getKeyCode()))) {
					String s = "" + event.getKeyChar();
					SwingUtilities.invokeLater(() -> {
						searchField.setText(s);
						searchField.requestFocus();
						searchField.getCaret().setDot(1);
					});

					event.consume();
				}
			}
		});
		table.updateStructure();

		// Replaces the default date-of-birth sort with birthday order. Customers with a date sort
		// first, then by month and day, with the year ignored: a 5 March birthday sorts before 1
		// July whatever the years.
		List<Comparator<BaseCustomer>> columnComparators = (List) table.getColumnComparators("dob");
		columnComparators.clear();
		columnComparators.add((customer1, customer2) -> ComparisonChain.start()
				.compareTrueFirst(customer1.dob.isPresent(), customer2.dob.isPresent())
				.compare(customer1.dob.month(), customer2.dob.month())
				.compare(customer1.dob.day(), customer2.dob.day())
				.result());
	}

	@Override
	protected ColumnValueAdapter<BaseCustomer> getColumnValueAdapter() {
		return (customer, property) -> {
			switch (property) {
				case "name":
					return customer.name;
				case "state":
					return customer.state.name;
				case "phone":
					return customer.phone;
				case "dob":
					return customer.dob;
				case "email":
					return customer.email;
				case "groups":
					return customer.groupsLabel;
				case "manager":
					return customer.manager.withInitials();
				case "orders":
					return customer.orders;
				case "ctime":
					return customer.ctime;
				case "mtime":
					return customer.mtime;
				default:
					return null;
			}
		};
	}

	@Override
	protected CustomerDao.Base createDao() {
		return new CustomerDao.Base();
	}

	@Override
	protected void applyAccessRules() {
		// Users with export permission get an "export all" menu item. For the rest, table export
		// is disabled.
		if (UserDao.isExportAllowed(conn())) {
			table.getContextMenu().insert(Swing.menuItem(Dict.$("exportAll"), this::exportAll), 1);
		} else {
			table.disableExport();
		}
	}

	private void exportAll() {
		// Runs synchronously on the calling thread; the finally block restores the cursor even
		// when the query fails.
		showWaitCursor();
		try {
			SqlSelect select = new CustomerDao().select(conn());
			// Uses the same filters() as the table, so the export follows the current filter and
			// mode, sorted by name.
			select.filters(filters());
			select.orderBy("name");
			ExcelTableExporter.export(ExcelTable.<SqlRow>create()
					.fitToWidth()
					.setOrientation(ExcelTable.Orientation.Landscape)
					.column("number", Integer.class, "#", 30, Align.CENTER)
					.column("name", String.class, Dict.$("fullName"), 195)
					.column("date_of_birth", OptDate.class, Dict.$("dob"), 93)
					.column("phone", String.class, Dict.$("phone"), 100)
					.column("additional_phones", String.class, Dict.$("additionalPhones"), 100)
					.column("email", String.class, Dict.$("email"), 100)
					.column("address", String.class, Dict.$("address"), 100)
					.column("reg_address", String.class, Dict.$("regAddress"), 100)
					.column("national_passport_number", String.class, Dict.$("passportNum"), 50)
					.column("national_passport_issue_date", OptDate.class, Dict.$("issuedOn"), 70)
					.column("national_passport_issued_by", String.class, Dict.$("issuedBy"), 50)
					.column("national_passport_subdivision_number", String.class, Dict.$("subdivNumber"), 30)
					.column("groups", String.class, Dict.$("groups"), 114)
					.column("comment", String.class, Dict.$("comment"), 80)
					.valueAdapter((SqlRow row, String property) -> {
						switch (property) {
							case "number":
								// The "#" column reads the "$number" value of the row and falls
								// back to 0.
								return row.value("$number").orElse(0);
							default:
								return row.value(property).orElse(null);
						}
					})
					.addRows(select));
		} catch (SQLException e) {
			Log.write(e);
			Messenger.error(e, this);
		} finally {
			showDefaultCursor();
		}
	}

	private void formatPhones() {
		Collection<BaseCustomer> multiSelected = table.getMultiSelected();
		String string = Configuration.self().getString("phone_format");
		// Nothing is done without selected rows or without a configured phone_format; each case
		// shows its own message.
		if (multiSelected.isEmpty()) {
			Messenger.message(Dict.$("selectRows"), this);
			return;
		}
		if (string.isEmpty()) {
			Messenger.message(Dict.$("shouldDefinePhoneFormat"), this);
			return;
		}

		// Only customers whose phone the formatter could format become pairs of old row and new
		// row. The new rows are saved together, and the old ones are swapped in the table only
		// after the update succeeds.
		List<Pair<BaseCustomer, BaseCustomer>> list = multiSelected.stream()
				.flatMap(customer -> formatPhone(customer, string)).collect(Collectors.toList());

		List<BaseCustomer> customerList = list.stream()
				.map(pair -> pair.value2).collect(Collectors.toList());
		try {
			new CustomerDao().updatePhones(customerList, conn());
			list.forEach(pair -> {
				BaseCustomer old = pair.value1;
				BaseCustomer neww = pair.value2;
				// Rows are replaced without firing table events, and deselectWithTrace runs after
				// all replacements.
				table.replaceRowNoFire(old, neww);
			});
			table.deselectWithTrace();
		}  catch (SQLException e) {
			Log.write(e);
			Messenger.error(e, this);
		}

	}

	/**
	 * Returns an empty stream for an empty format or an unformattable phone, so flatMap drops that
	 * customer.
	 */
	private Stream<Pair<BaseCustomer, BaseCustomer>> formatPhone(BaseCustomer customer, String format) {
		if (format.isEmpty())
			return Stream.empty();
		Optional<String> newPhone = PhoneFormatter.formatPhone(customer.phone, format);
		if (newPhone.isPresent()) {
			return Stream.of(Pair.of(customer, customer.withPhone(newPhone.get())));
		} else {
			return Stream.empty();
		}
	}

	private void normalizeName() {
		Collection<BaseCustomer> multiSelected = table.getMultiSelected();
		if (multiSelected.isEmpty()) {
			Messenger.message(Dict.$("selectRows"), this);
			return;
		}

		// Only names that the forced normalization changes are saved and replaced, following the
		// same pair pattern as formatPhones.
		List<Pair<BaseCustomer, BaseCustomer>> list = multiSelected.stream()
				.flatMap(this::normalizeName).collect(Collectors.toList());

		List<BaseCustomer> customerList = list.stream()
				.map(pair -> pair.value2).collect(Collectors.toList());
		try {
			new CustomerDao().updateNames(customerList, conn());
			list.forEach(pair -> {
				BaseCustomer old = pair.value1;
				BaseCustomer neww = pair.value2;
				table.replaceRowNoFire(old, neww);
			});
			table.deselectWithTrace();
		}  catch (SQLException e) {
			Log.write(e);
			Messenger.error(e, this);
		}
	}

	private Stream<Pair<BaseCustomer, BaseCustomer>> normalizeName(BaseCustomer customer) {
		String normalized = StringUtils.normalizeNameForced(customer.name);
		return normalized.equals(customer.name) ?
				Stream.empty() : Stream.of(Pair.of(customer, customer.withName(normalized)));
	}

	private void importFromClipboard() {
		FormContext context = new FormContext(this);
		context.setParam("importer", new CustomerImporter());
		FormManager.open("catalog_import", context);
	}

	@Override
	public void openedFormClosed(FormClosedEvent event) {
		if ("catalog_import".equals(event.getObjectName()))
			update();
		else super.openedFormClosed(event);
	}

	@Override
	public void add() {
		// A licensed user on macOS may add only with a Mac or Pro-trial license; other licensed
		// users add directly. Without a license, the decision is made by the customer count in
		// checkTrialMode.
		if (AppCore.isLicensed()) {
			if (SystemUtils.isMac()) {
				if (AppCore.isMacOrProTrial())
					super.add();
				else
					Messenger.message(base.Dict.$("message.needMacLicense"), this);
			} else super.add();
		} else
			checkTrialMode(super::add, conn(), this);
	}

	public static void checkTrialMode(Runnable onSuccess, Conn conn, AbstractForm form) {
		// Counts customers in the background and then decides. A count of 1 shows the trial
		// message and still continues. Any other count below 10, including 0, continues silently.
		// A count of 10 or more, or a failed query, shows the license message instead.
		MySwingWorker.exec(() -> CustomerDao.getCustomerCount(conn))
				.onSuccess(count -> {
					if (count == 1) {
						Messenger.message(base.Dict.$("message.trialModeCustomer"), form);
						onSuccess.run();
					} else if (count < 10)
						onSuccess.run();
					else
						showNeedLicense(form);
				})
				.onFailure(e -> {
					Log.write(e);
					showNeedLicense(form);
				});
	}

	private static void showNeedLicense(AbstractForm form) {
		Messenger.message(base.Dict.$("message.needLicense"), form);
	}

	private void sendSms() {
		// Uses the selected rows, or every row if none is selected. Each customer becomes a
		// recipient with its phone, name, sex and manager, and distinct() merges recipients that
		// SmsRecipient's equality treats as equal.
		Collection<BaseCustomer> customers = table.getMultiselectedOrAll();
		if (customers.isEmpty()) {
			showMessageText(Dict.$("msg.selectCustomers"));
			return;
		}
		List<SmsRecipient> recipients = customers.stream()
				.map(customer -> new SmsRecipient(customer.phone, customer.name, customer.sex, customer.manager, 0))
				.distinct().collect(Collectors.toList());
		// The SMS form gets the recipients and a filter that offers only customer-context
		// templates.
		Predicate<MessageTemplate> filter = template -> template.context == MessageContext.Customer;
		FormContext context = new FormContext(this);
		context.setParam("recipients", recipients);
		context.setParam("template-filter", filter);
		FormManager.open("send_mass_sms", context);
	}

	private void showRemoved() {
		// The flag is set before update() so filters() returns only the removed-customer filter on
		// this reload.
		showRemovedMode = true;
		update();
		updateTopBar();
	}

	private void returnToNormalMode() {
		showRemovedMode = false;
		update();
		updateTopBar();
	}

	/**
	 * In removed mode, only the return button stays visible in the top bar. In normal mode, it is
	 * hidden and every other top-bar component is shown.
	 */
	private void updateTopBar() {
		returnFromRemovedButton.setVisible(showRemovedMode);
		for (int i = 0; i < topPanel.getComponentCount(); i++) {
			Component c = topPanel.getComponent(i);
			if (c != returnFromRemovedButton)
				topPanel.getComponent(i).setVisible(!showRemovedMode);
		}
	}

	private void sexChanged() {
		// Users of the free edition are shown the pro-only message, and the choice goes back to
		// Any. The reset is scheduled through Swing.runIn instead of being done inside this
		// selection callback.
		if (sex.getSelected() != Sex.Any && AppCore.isFree()) {
			showProOnlyMessage();
			Swing.runIn(0, () -> sex.selectFirst());
		} else
			filterChanged();
	}

	private void updateStatus() {
		// Applies to the selected rows only. The permanent progress message is replaced by the
		// result count when the update succeeds, and then the list reloads.
		Collection<BaseCustomer> selected = table.getMultiSelected();
		if (selected.isEmpty()) {
			Messenger.message(Dict.$("selectRows"), this);
			return;
		}
		showMessageTextPermanently(Dict.$("msg.updatingStatus"));
		exec(() -> new CustomerDao().updateState(selected, conn()))
				.onSuccess(n -> {
					showMessageText(n > 0 ? Dict.$("msg.statusUpdated", n) : Dict.$("msg.statusNotChanged"));
					this.update();
				});
	}

	private void restoreStatus() {
		// Same flow as updateStatus, but the DAO restores the state. A count of 0 reports that
		// nothing changed.
		Collection<BaseCustomer> selected = table.getMultiSelected();
		if (selected.isEmpty()) {
			Messenger.message(Dict.$("selectRows"), this);
			return;
		}
		showMessageTextPermanently(Dict.$("msg.restoringStatus"));
		exec(() -> new CustomerDao().restoreState(selected, conn()))
				.onSuccess(n -> {
					showMessageText(n > 0 ? Dict.$("msg.statusRestored", n) : Dict.$("msg.statusNotChanged"));
					this.update();
				});
	}

	/**
	 * Reloads the list first, then updates the filter-button icon.
	 */
	private void filterChanged() {
		update();
		updateFilterButtonState();
	}

	private void updateFilterButtonState() {
		// Only the popup filters count toward the highlighted icon; search text, state and group
		// are left out because they sit in the top bar. The manager counts only in multi-user
		// mode, matching filterPanel, which shows it only then.
		boolean active = (AppCore.multiUser() && manager.isSelected() && manager.getSelected().getId() != 0) ||
				sex.isSelected() && sex.getSelected() != Sex.Any ||
				city.isSelected() && city.getSelected() != ALL_CITIES ||
				createdInterval.getSelected() != DateInterval.AllTime || modifiedInterval.getSelected() != DateInterval.AllTime;
		filterButton.setIcon(active? FILTER_ACTIVE_ICON : FILTER_ICON);
	}

	private void filterButtonClicked() {
		// A click while the popup is already showing is ignored rather than reopening it.
		if (!filterPane.isPopupVisible())
			filterPane.showPopup(1, filterButton);
	}

	private JidePopup createFilterPane() {
		// Built once, when the field is initialized, and reused on every click, so the popup
		// always contains the same filter components.
		JidePopup popup = new JidePopup();
		popup.DISTANCE_TO_SCREEN_BORDER = 24;
		popup.setMovable(false);
		popup.getContentPane().add(filterPanel());
		popup.setOwner(filterButton);
		popup.setResizable(true);
		popup.setMovable(false);
		return popup;
	}

	private Component filterPanel() {
		FormBuilder builder = FormBuilder.oneColumn();
		// The manager filter is offered only in multi-user mode, while sex, city and both date
		// intervals are always shown. The panel is fixed at 220 pixels wide.
		if (AppCore.multiUser())
			builder.field(manager);
		builder.field(sex);
		builder.field(city);
		builder.field(MyLabel.create(Dict.$("added")).grayed());
		builder.setRowGap("1px");
		builder.field(createdInterval);
		builder.field(MyLabel.create(Dict.$("modified")).grayed());
		builder.setRowGap("1px");
		builder.field(modifiedInterval);
		return Swing.setWidth(builder.getPanel(), 220);
	}
}
