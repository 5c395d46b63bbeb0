/*
 * Swing form that shows an advertising-efficiency table filtered by a date interval, an office and
 * a manager. loadParameters reads the unlocked users, derives the office list from them and
 * restores the saved interval. The office choice refills the manager list. update runs load
 * through exec and puts the returned rows into the table, but only under a paid license. Sentinel
 * entries with id 0 stand for "all" and reach the DAO as id 0.
 */
package order.report;

import base.component.DateIntervalField;
import base.model.DateInterval;

import common.base.IdNameBased;
import common.base.Money;
import common.base.util.CollectionUtils;
import common.date.LocalDateInterval;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.table.MyTable;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;

import core.forms.Form;

import java.awt.Color;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import order.report.dao.AdvEfficiencyDao;

import tourism.Dict;
import tourism.UserParams;

public class AdvEfficiencyForm extends Form {

	/**
	 * User-parameter key that stores the enum name of the chosen interval.
	 */
	public static final String ADV_EFF_DATE_INTERVAL = "adv-eff-date-interval";

	/**
	 * Sentinel listed first in the office box; when it is selected, load passes office id 0.
	 */
	private static final Office ALL_OFFICES = new Office(0, tourism.Dict.$("allOffices"));
	/**
	 * Manager sentinel whose office is the office sentinel; when it is selected, load passes
	 * manager id 0.
	 */
	private static final User ALL_MANAGERS = new User(0, customer.Dict.$("allManagers"), ALL_OFFICES);

	private static class Office extends IdNameBased {
		public Office(int id, String name) {
			super(id, name);
		}
	}

	private static class User extends IdNameBased {
		public final Office office;

		public User(int id, String name, Office office) {
			super(id, name);
			this.office = office;
		}
	}

	MyTable<AdvEffRow> table = MyTable.create();
	/**
	 * Starts at Today and reruns update on every interval change.
	 */
	DateIntervalField dateInterval = DateIntervalField.create(DateInterval.Today, d -> update());
	/**
	 * The first item (the "all" sentinel) is lowlighted and selected at start; any later selection
	 * reruns update.
	 */
	MyCombobox<User> manager = MyCombobox.of(ALL_MANAGERS).lowlightFirst().selectFirst().onSelect(this::update);
	/**
	 * An office change does not call update directly; it goes through officeChanged, which
	 * rebuilds the manager list.
	 */
	MyCombobox<Office> office = MyCombobox.of(ALL_OFFICES).lowlightFirst().selectFirst().onSelectionChange(this::officeChanged);

	/**
	 * Every unlocked user, sorted by name; empty until loadParameters fills it, and officeChanged
	 * filters it by office.
	 */
	private List<User> managers = Collections.emptyList();

	@Override public int getMinWidth() {return 800;}

	@Override protected JComponent build() {
		FormBuilder b = new FormBuilder("fill:100dlu:grow");
		JPanel topPanel = buildTopPanel();
		// buildTopPanel is protected, so an override may return null to leave out the filter bar.
		if (topPanel != null)
			b.panel(topPanel);
		b.panel(table);
		b.panel(buttonDict("print", this::print), FormBuilder.GLUE, closeButton());
		return b.getPanel();
	}

	@Override protected void saveParameters() throws SQLException {
		// Only the interval is persisted; office and manager start from their sentinels on each
		// opening.
		UserParams.setParam(ADV_EFF_DATE_INTERVAL, dateInterval.getSelected().name(), conn());
	}

	@Override protected void loadParameters() throws SQLException {
		managers = loadUsers(conn());
		// Offices come from users, so an office without unlocked users is never listed. Each user
		// row builds its own Office object, so distinct relies on the equality that IdNameBased
		// defines.
		List<Office> offices = managers.stream()
				.map(u -> u.office)
				.distinct()
				.collect(Collectors.toList());
		office.appendAll(offices);
		office.setVisible(offices.size() > 1); // нет смысла отображать, если один офис

		manager.appendAll(managers);

		// An empty string means nothing was saved, which selects LastFortnight. A stored name that
		// DateInterval.find does not recognise falls back to LastSevenDays.
		String di = UserParams.getString(ADV_EFF_DATE_INTERVAL, conn());
		if (di.isEmpty())
			dateInterval.setSelected(DateInterval.LastFortnight);
		else
			dateInterval.setSelected(DateInterval.find(di, DateInterval.LastSevenDays));
	}

	protected JPanel buildTopPanel() {
		ComponentBar c = new ComponentBar();
		c.addFixed(label("period"));
		c.addRelatedGap();
		c.addFixed(dateInterval);
		c.addRelatedGap();
		c.addFixed(office);
		c.addRelatedGap();
		c.addFixed(manager);
		c.addUnrelatedGap();
		c.addFixed(messenger.getLabel());
		return c;
	}

	@Override protected void init() {
		// Kept hidden until loadParameters finds more than one office.
		office.setVisible(false);
		initTable();
	}

	@Override protected void initAfterBuild() {
		installKeyboardShortcut("F5", this::update);
	}

	private void initTable() {
		// Money columns show no decimal places.
		table.setCurrencyPrecision(0);
		table.column("adv", String.class, order.Dict.$("adv"));
		table.column("new_customers", order.Dict.$("newCustomers"), Integer.class).center().width(100);
		table.column("orders", order.Dict.$("bookings"), Integer.class).center().width(100);
		table.column("paid_orders", order.Dict.$("havePaid"), Integer.class).center().width(100);
		table.column("volume", Money.class, order.Dict.$("salesVolume")).width(100);
		table.column("profit", Money.class, order.Dict.$("profit")).width(100);
		table.updateStructure();
		// Maps column keys to row fields; a key not listed here yields null.
		table.setColumnValueAdapter((row, columnName) -> {
			switch (columnName) {
				case "adv":           return row.adv.paddedName();
				case "new_customers": return row.newTourists;
				case "orders":        return row.orders;
				case "paid_orders":   return row.paidOrders;
				case "volume":        return row.volume;
				case "profit":        return row.profit;
			}
			return null;
		});
		// Sub-level sources (level > 0) are drawn in darker gray and top-level ones in black,
		// whatever the column.
		table.setCellRendererHandler((c, row, r, col, fieldName) ->
				c.setForeground(rowColor(row)));
	}

	private Color rowColor(AdvEffRow row) {
		return (row.adv.level() > 0) ? Colors.GRAY_DARKER : Color.BLACK;
	}

	public void update() {
		// Without a paid license nothing happens and the table keeps its previous rows.
		if (hasPaidLicense()) {
			exec(this::load)
					.onSuccess(rows -> table.setRows(rows));
		}
	}

	private void officeChanged(Office o) {
		// The sentinel is matched by identity; other offices are matched by id. Office id 3, for
		// example, keeps only managers whose office.id is 3.
		List<User> availiableManagers =
				o == ALL_OFFICES ? managers :
						managers.stream()
								.filter(m -> m.office.id == o.id)
								.collect(Collectors.toList());
		// Puts the "all managers" sentinel back in first place and selects it, which drops any
		// earlier manager choice.
		manager.setAll(CollectionUtils.prepend(ALL_MANAGERS, availiableManagers));
		manager.setSelected(ALL_MANAGERS);
	}

	public List<User> loadUsers(Conn c) throws SQLException {
		SqlSelect q = new SqlSelect("users", c);
		q.select("id");
		q.select("name");
		q.select("office");
		q.select("office.name");
		// Locked users are left out, and the rest are sorted by name to fill the manager box.
		q.condition("locked", false);
		q.orderBy("name");
		return q.fetch(r -> {
			int userId = r.getInt("id");
			String name = r.getString("name");

			int officeId = r.getInt("office");
			String officeName = r.getString("office.name");
			Office office = new Office(officeId, officeName);

			return new User(userId, name, office);
		});
	}

	public Collection<AdvEffRow> load() throws SQLException {
		// Both ids are 0 when the "all" sentinels are selected.
		int managerId = manager.selectedId();
		int officeId = office.selectedId();

		LocalDateInterval i = dateInterval.getLocalDateInterval();

		return AdvEfficiencyDao.load(i, officeId, managerId, conn());
	}

	private void print() {
		// An empty table exports nothing.
		if (table.isEmpty()) return;
		try {
			showWaitCursor();
			table.exportToExcel();
		} finally {
			showDefaultCursor();
		}
	}
}
