/*
 * Shows customers as a Swing board of four stage columns (Presale, TourSearch, Order, PostSale),
 * filtered by the selected manager and, optionally, by current tasks. Each reload runs loadData on
 * a background worker and hands the result to putData on success. putData sorts customers into
 * stages, rebuilds only the columns whose data changed, sets the header counts, builds the layout
 * once and schedules a timer for the next task due today. A reload is triggered by a manager
 * change, the task toggle, a system event, that timer, or closing a customer or traveler order
 * form. init registers these sources, and beforeClose releases the listener, the timer and the
 * animation timing source.
 */
package customer;

import agent.TourfxApp;
import agent.order.AgentOrderCatalogForm;

import bl.BL;

import com.google.common.base.Joiner;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Multimap;

import common.base.Equivalence;
import common.base.date.Datetime;
import common.db.Conn;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.AppCore;
import core.forms.Form;
import core.model.User;
import core.utils.SystemEventListener;

import customer.model.CrmData;
import customer.model.CustomerStage;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import order.model.OrderAction;
import order.model.OrderSummary;

import org.jdesktop.core.animation.timing.Animator;
import org.jdesktop.core.animation.timing.TimingSource;
import org.jdesktop.swing.animation.timing.sources.SwingTimerTimingSource;

import tourism.model.OrderAccess;

import util.Log;

public class CrmForm extends Form implements FormListener {

	public static final Color STAGE_COUNT_COLOR = new Color(160, 193, 202);

	/**
	 * Icons are loaded from resources relative to the CustomerForm class.
	 */
	private static ImageIcon refreshIcon = new ImageIcon(CustomerForm.class.getResource("resources/refresh.png"));
	private static ImageIcon salesFunnelIcon = new ImageIcon(CustomerForm.class.getResource("resources/sales-funnel.png"));
	private static ImageIcon plusIcon = new ImageIcon(CustomerForm.class.getResource("resources/plus-gray.png"));
	private static ImageIcon plusIconBrighter = new ImageIcon(CustomerForm.class.getResource("resources/plus-gray-brighter.png"));

	/**
	 * Generic user added as the first combobox item to mean no manager filter; the renderer in
	 * init recognises it by its position at index 0.
	 */
	private final User allManagers = User.createGeneric(Dict.$("allManagers"));

	JPanel panel = new JPanel();
	MyCombobox<User> manager = MyCombobox.of(allManagers).lowlightFirst();

	JToggleButton currentTasks = new JToggleButton(Dict.$("currentTasks"));

	/**
	 * Fires update once; scheduleNextUpdate sets the real initial delay before each restart.
	 */
	private javax.swing.Timer nextUpdateTimer = new javax.swing.Timer(0, e -> update());
	/**
	 * Installed as the Animator default in init and disposed in beforeClose.
	 */
	private TimingSource ts = new SwingTimerTimingSource();
	MyLabel presaleCountLabel = countLabel(), tourSearchCountLabel = countLabel(), orderCountLabel = countLabel(),
			postSaleCountLabel = countLabel();

	private MyLabel countLabel() {
		return MyLabel.create().foreground(STAGE_COUNT_COLOR).fontSize(16);
	}

	/**
	 * Index-aligned with the column order in createColumns; buildColumns pairs the column at index
	 * i with countLabels.get(i), so both lists must keep the same stage order.
	 */
	private List<MyLabel> countLabels = ImmutableList.of(presaleCountLabel, tourSearchCountLabel, orderCountLabel,
			postSaleCountLabel);
	private Map<CustomerStage, MyLabel> countLabelMap = ImmutableMap.of(CustomerStage.Presale, presaleCountLabel,
			CustomerStage.TourSearch, tourSearchCountLabel, CustomerStage.Order, orderCountLabel,
			CustomerStage.PostSale, postSaleCountLabel);

	/**
	 * Stays empty until the first putData creates the columns from the loaded order actions.
	 */
	private List<CrmStageColumn> columns = Collections.emptyList();
	/**
	 * Per-stage data from the previous putData, used to skip rebuilding columns whose content is
	 * unchanged.
	 */
	private Multimap<CustomerStage, CustomerOverview> lastDataByStages = ArrayListMultimap.create();
	private final SystemEventListener crmDataChangeListener = s -> update();
	/**
	 * Only the first update asks loadData for a full reload.
	 */
	private boolean firstRun = true;

	/**
	 * Created together with the columns and shared by all of them and by hasCurrentActions; it is
	 * null until the first data arrives.
	 */
	private Crm crm;

	public CrmForm() {
	}

	@Override
	public int getMinWidth() {
		return 900;
	}

	@Override
	protected JComponent build() {
		// Loading placeholder; putData replaces it once the panel holds exactly one component.
		panel.setLayout(new GridBagLayout());
		panel.add(MyLabel.create(Dict.$("loading")).grayed());
		return panel;
	}

	private void buildColumns() {
		panel.removeAll();
		// One "$field" per column joined by gaps, so four columns give "$field, $fgap, $field,
		// $fgap, $field, $fgap, $field".
		FormBuilder fb = new FormBuilder(
				Joiner.on(", $fgap, ").join(columns.stream().map(column -> "$field").collect(Collectors.toList())));
		fb.setPanel(panel);
		// The manager combobox appears in the toolbar only in multi-user mode.
		fb.compositePanel(FormBuilder.conditional(AppCore.multiUser(), manager, FormBuilder.UNRELATED_GAP),
				currentTasks, FormBuilder.GLUE,
				buttonDict(refreshIcon, "update", this::recalcAndUpdate).comboSized(), FormBuilder.UNRELATED_GAP,
				buttonDict(salesFunnelIcon, "salesFunnel", this::showSalesFunnel).comboSized());
		fb.separator();
		IntStream.range(0, columns.size()).forEach(i -> {
			if (i > 0)
				fb.nextColumn();
			CrmStageColumn column = columns.get(i);
			Optional<JLabel> plusButton = getPlusButton(column.stage);
			// Relies on countLabels having the same order as columns.
			MyLabel label = countLabels.get(i);
			if (plusButton.isPresent()) {
				MyLabel label1 = MyLabel.create(column.stage.label).fontSize(16).grayed();
				ComponentBar bar = ComponentBar.bar(label1, 10, label, 10, plusButton.get());
				installPlusButtonOverListeners(plusButton.get(), bar);
				fb.field(bar);
			} else {
				fb.compositeField(MyLabel.create(column.stage.label).fontSize(16).grayed(), 10, label);
			}
			fb.setRowGap("7px");
			fb.panel(column.scrollPane(), 1);
		});
		fb.build();
	}

	/**
	 * Swing delivers mouse events to the deepest component that has a mouse listener, and the plus
	 * button has its own click listener. The header's adapter therefore stops receiving events
	 * while the pointer is over the button, so a second adapter on the button handles that area.
	 */
	private void installPlusButtonOverListeners(JLabel plusButton, ComponentBar header) {
		// show the plus button when over the header
		MouseAdapter visibilityListener = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				// The point is in header coordinates, so the button shows while the pointer is
				// anywhere within the header.
				boolean visible = header.getVisibleRect().contains(e.getPoint());
				plusButton.setVisible(visible);
				ImageIcon icon = plusButton.getVisibleRect().contains(e.getPoint()) ? plusIconBrighter
						: plusIcon;
				if (plusButton.getIcon() != icon)
					plusButton.setIcon(icon);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				boolean visible = header.getVisibleRect().contains(e.getPoint());
				plusButton.setVisible(visible);
			}
		};
		header.addMouseMotionListener(visibilityListener);
		header.addMouseListener(visibilityListener);

		// draw the plus button brighter when over it
		MouseAdapter listener = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				ImageIcon icon = plusButton.getVisibleRect().contains(e.getPoint()) ? plusIconBrighter : plusIcon;
				if (plusButton.getIcon() != icon)
					plusButton.setIcon(icon);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				boolean visible = header.getVisibleRect().contains(e.getPoint());
				plusButton.setVisible(visible);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Hides the button after a click, since the click opens another form.
				plusButton.setVisible(false);
			}
		};
		plusButton.addMouseListener(listener);
		plusButton.addMouseMotionListener(listener);
	}

	private Optional<JLabel> getPlusButton(CustomerStage stage) {
		// PostSale gets no plus button; the other stages get a hidden hand-cursor label that calls
		// addCustomer for its stage.
		if (stage != CustomerStage.PostSale) {
			JLabel label = new JLabel(plusIcon);
			label.setBorder(Swing.emptyBorder(-1));
			label.setVisible(false);
			label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			label.addMouseListener(Swing.mouseClick(() -> addCustomer(stage)));
			return Optional.of(label);
		} else
			return Optional.empty();
	}

	private void addCustomer(CustomerStage stage) {
		// Licensed installs act at once; otherwise the action is handed to checkTrialMode as a
		// callback, using the order catalog check for Order and the customer catalog check for
		// other stages.
		if (AppCore.isLicensed())
			if (stage == CustomerStage.Order) {
				addOrder();
			} else
				createCustomer(stage);
		else {
			if (stage == CustomerStage.Order) {
				AgentOrderCatalogForm.checkTrialMode(this::addOrder, conn(), this);
			} else
				CustomerCatalogForm.checkTrialMode(() -> createCustomer(stage), conn(), this);
		}
	}

	private void createCustomer(CustomerStage stage) {
		FormContext ctx = new FormContext();
		// The TourSearch plus button opens the customer form on its tour-search tab.
		if (stage == CustomerStage.TourSearch)
			ctx.setParam("display-tab", "tour-search");
		FormManager.open("customers", 0, ctx);
	}

	private void addOrder() {
		FormManager.open("traveler_order", 0, new FormContext());
	}

	private List<CrmStageColumn> createColumns(List<OrderAction> orderActions) {
		// The connection is passed as a method reference, so Crm calls conn() itself whenever it
		// needs one.
		crm = new Crm(orderActions, this::conn);
		return ImmutableList.of(new CrmStageColumn(CustomerStage.Presale, crm),
				new CrmStageColumn(CustomerStage.TourSearch, crm),
				new CrmStageColumn(CustomerStage.Order, crm),
				new CrmStageColumn(CustomerStage.PostSale, crm));
	}

	@Override
	protected void init() {
		// populate list of managers & initialize manager selection
		manager.setEnabled(false);
		// Shows the all-managers item in gray via toString, and every real manager in black with
		// initials.
		manager.setItemRendererHandler((lbl, user) -> {
			boolean allManagers = user == manager.getItemAt(0);
			lbl.setText(allManagers ? user.toString() : user.withInitials());
			lbl.setForeground(allManagers ? Colors.GRAY_DARKER : Color.BLACK);
		});
		// Supervisors and single-user setups start with all managers; everyone else starts
		// filtered to themselves.
		manager.setSelected(BL.isSupervisors() || AppCore.singleUser() ? allManagers : AppCore.currentUser());
		// Registered after the initial selection is set, so setting that selection cannot trigger
		// this listener.
		manager.onSelectionChange(user -> update());
		loadManagers();
		// filter selected actions or not
		currentTasks.addItemListener(e -> update());
		// load the initial data
		update();
		// subscribe for events regarding data changes
		AppCore.systemEvents().addListener(8, crmDataChangeListener);
		Animator.setDefaultTimingSource(ts);
		ts.init();
	}

	@Override
	protected void beforeClose() {
		// Undoes what init registered, so a closed form gets no more event, timer or animation
		// callbacks.
		AppCore.systemEvents().removeListener(crmDataChangeListener);
		nextUpdateTimer.stop();
		if (nextUpdateTimer.getActionListeners().length > 0)
			nextUpdateTimer.removeActionListener(nextUpdateTimer.getActionListeners()[0]);
		nextUpdateTimer = null;
		ts.dispose();
		ts = null;
		Animator.setDefaultTimingSource(null);
	}

	private void loadManagers() {
		if (AppCore.singleUser())
			return;
		Conn conn = conn();
		OrderAccess orderAccess = TourfxApp.userRestrictions().orderAccess;
		// Users limited to their own orders or their own customers cannot switch managers, so the
		// combobox stays disabled.
		boolean arm = orderAccess.ownOrders || TourfxApp.userRestrictions().ownCustomersOnly;
		manager.setEnabled(!arm);
		MySwingWorker.exec(() -> new CustomerDao().loadManagers(conn)).onSuccess(managers -> {
			if (orderAccess.localOrders) {
				int officeId = AppCore.user().officeId;
				// Managers are appended after the placeholder, keeping it at index 0; with
				// local-order access only managers from the user's office are offered.
				manager.appendAll(managers.stream().filter(u -> u.officeId == officeId).collect(Collectors.toList()));
			} else
				manager.appendAll(managers);
		}).onFailure(Log::write);
	}

	public void update() {
		update(Optional.empty(), Optional.empty());
	}

	public void update(Optional<Integer> customerId, Optional<Integer> orderId) {
		// Captured into a local because the worker lambda runs later and the field turns false
		// right after exec is called.
		final boolean firstRun = this.firstRun;
		MySwingWorker.exec(() -> loadData(firstRun)).onSuccess(data -> putData(data, customerId, orderId))
				.onFailure(failureHandler());
		this.firstRun = false;
	}

	private void recalcAndUpdate() {
		// Always forces a full reload, whatever the firstRun flag says.
		MySwingWorker.exec(() -> loadData(true)).onSuccess(this::putData).onFailure(failureHandler());
	}

	private CrmData loadData(boolean fullReload) throws SQLException {
		if (fullReload) {
			// A full reload first runs CrmProc.update, passing 0 for supervisors and the current
			// user id otherwise, and only then loads the data.
			new CrmProc().update(BL.isSupervisors() ? 0 : AppCore.currentUserId(), conn());
		}
		return new CrmDao().loadCrmData(selectedManagerId(), fullReload, conn());
	}

	@Override
	protected Consumer<Throwable> failureHandler() {
		return e -> {
			Log.write(e);
			showLoadingError(e);
		};
	}

	private int selectedManagerId() {
		return manager.getSelected().getId();
	}

	private void showLoadingError(Throwable e) {
		// The error bar becomes the panel's only component, so a later successful putData sees one
		// component and builds the columns again.
		panel.removeAll();
		panel.setLayout(new GridBagLayout());
		panel.add(ComponentBar.of(
				MyLabel.create(Dict.$("error.loading") + ": " + e.getMessage()).foreground(Colors.RED),
				buttonDict("repeat", this::update)));
	}

	private void putData(CrmData data) {
		putData(data, Optional.empty(), Optional.empty());
	}

	/**
	 * customerBecomesVisible and orderId are passed to each column's build and scroll so that the
	 * item is brought into view.
	 */
	private void putData(CrmData data, Optional<Integer> customerBecomesVisible, Optional<Integer> orderId) {
		List<CustomerOverview> customers = data.customers;
		if (columns.isEmpty())
			columns = createColumns(data.orderActions);
		crm.setCompletedActionIds(data.completedActionIds);
		Multimap<CustomerStage, CustomerOverview> dataByStages = distributeByColumns(filterCurrent(customers));

		for (CustomerStage stage : CustomerStage.active()) {
			Collection<CustomerOverview> stageData = dataByStages.get(stage);
			// A column is rebuilt when its data differs from the last load, and an empty stage is
			// always rebuilt so that stale rows are cleared.
			if (stageData.isEmpty() || !Equivalence.areEqual(stageData, lastDataByStages.get(stage))) {
				// data within stage is different
				CrmStageColumn column = getColumn(stage);
				column.setData(stageData);
				column.build(customerBecomesVisible, orderId);
			}
			if (countLabelMap.containsKey(stage)) {
				MyLabel countLabel = countLabelMap.get(stage);
				// An empty stage shows a blank count rather than 0.
				countLabel.setText(stageData.isEmpty() ? "" : stageData.size() + "");
			}
		}

		// One component means the loading placeholder or the error bar is showing, and the board
		// is not laid out yet.
		if (panel.getComponentCount() == 1)
			buildColumns();
		// Scrolling runs for every column after the layout exists, including columns that were not
		// rebuilt.
		for (CustomerStage stage : CustomerStage.active())
			getColumn(stage).scroll(customerBecomesVisible, orderId);
		lastDataByStages = dataByStages;
		// Uses the unfiltered customer list, so the task toggle does not affect when the next
		// reload happens.
		scheduleNextUpdate(data.customers);
	}

	private void scheduleNextUpdate(List<CustomerOverview> customers) {
		ZonedDateTime now = ZonedDateTime.now();
		// Picks the earliest task time that is today and still in the future.
		Optional<ZonedDateTime> nextTime = customers.stream().filter(c -> c.task.isPresent())
				.map(c -> c.task.get().datetime).filter(t -> Datetime.isToday(t) && t.isAfter(now))
				.reduce((t1, t2) -> t1.compareTo(t2) < 0 ? t1 : t2);
		if (nextTime.isPresent()) {
			// Adds 1 ms so the timer fires just after the task time; for example, a task 30
			// minutes away gives 1,800,001 ms. A delay within one day fits in an int.
			nextUpdateTimer.setInitialDelay((int) now.until(nextTime.get(), ChronoUnit.MILLIS) + 1);
			nextUpdateTimer.setRepeats(false);
			nextUpdateTimer.restart();
		}
	}

	private List<CustomerOverview> filterCurrent(List<CustomerOverview> customers) {
		if (currentTasks.isSelected())
			return customers.stream()
					.filter(overview -> overview.hasCurrentTask() || hasCurrentActions(overview.summary.orders))
					.collect(Collectors.toList());
		else
			return customers;
	}

	private boolean hasCurrentActions(List<OrderSummary> orders) {
		return !orders.isEmpty() && orders.stream().filter(o -> !crm.matchOrderActions(o).isEmpty()).findFirst()
				.isPresent();
	}

	/**
	 * A customer can land in several stages: TourSearch if it has a tour search, the stage of each
	 * of its orders (each stage only once), and its own state's stage unless that entry is already
	 * there. For example, a customer with a tour search, one order in the Order stage and its own
	 * stage Presale appears in TourSearch, Order and Presale.
	 */
	private Multimap<CustomerStage, CustomerOverview> distributeByColumns(List<CustomerOverview> customers) {
		LocalDate now = LocalDate.now();
		Multimap<CustomerStage, CustomerOverview> data = ArrayListMultimap.create();
		for (CustomerOverview overview : customers) {
			if (overview.summary.tourSearch.isPresent()) {
				data.put(CustomerStage.TourSearch, overview);
			}
			if (overview.summary.orders.size() > 0) {
				overview.summary.orders.stream()
						.map(order -> CustomerStateCalc.getCustomerState(order, 0, now).stage()).distinct()
						.forEach(stage -> data.put(stage, overview));
			}
			if (!data.containsEntry(overview.customer.state.stage, overview)) {
				data.put(overview.customer.state.stage, overview);
			}
		}
		return data;
	}

	private CrmStageColumn getColumn(CustomerStage stage) {
		for (CrmStageColumn column : columns)
			if (column.stage == stage)
				return column;
		// Returns the first column when no column matches the stage.
		return columns.get(0);
	}

	@Override
	public void formClosed(FormClosedEvent e) {
		boolean customersClosed = "customers".equals(e.getObjectName());
		boolean orderClosed = "traveler_order".equals(e.getObjectName());
		// Only forms closed in FORM mode trigger a reload, and the closed form's id is passed as
		// the customer or order to bring into view.
		if ((customersClosed || orderClosed) && e.getMode() == FormMode.FORM)
			update(customersClosed ? Optional.of(e.getId()) : Optional.empty(),
					orderClosed ? Optional.of(e.getId()) : Optional.empty());
	}

	private void showSalesFunnel() {
		FormContext ctx = new FormContext();
		// A selected manager is passed only when its id is nonzero, and the managers list excludes
		// every item with id 0.
		if (manager.getSelected().getId() != 0)
			ctx.setParam("manager", manager.getSelected());
		ctx.setParam("managers", ImmutableList.copyOf(manager.getItems()).stream()
				.filter(user -> user.getId() != 0).collect(Collectors.toList()));
		ctx.setParam("manager-selection-enabled", manager.isEnabled());
		FormManager.open("sales_funnel", ctx);
	}

}
