/*
 * Places a changing set of package services on a shared form grid, grouped under titled separators
 * by service type and sorted by their natural order. Callers add or remove services and then call
 * update. update computes a new row map, removes components from cells whose content changed,
 * inserts or removes grid rows to match the new height, and outputs only services not already in
 * the same cell. setForm, setStartRow and setDetailedFlight must be called before update.
 * currentLayout keeps the previous result so the next update can compare against it.
 */
package order.pack;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.TitledSeparator;

import common.swing.Resources;
import common.swing.component.MyCheckbox;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;

import order.Dict;
import order.service.OrderServiceType;

import util.BooleanHolder;

/**
 * Расположение на форме вложенных услуг.
 * Редактируемый набор услуг задается с помощью вызовов addService, removeService и др.
 * По расположению этих услуг перестраивает расположение своих компонентов на форме. Следит за тем, чтобы после перестройки
 * не оставалось пустых строк на форме.
 */
public class ServiceLayout {
	final private static String ROW_GAP = "5px";
	final private static String INTER_SERVICE_GAP = "7px";
	final private static String TOP_LABEL_AFTER_GROUP_GAP = "1px";
	
	/**
	 * A linked set keeps insertion order and ignores duplicates; display order comes from
	 * getOrderedServices.
	 */
	private Set<PackageService> services = Sets.newLinkedHashSet();
	/**
	 * Maps each logical row index to its content, either a group separator or a service starting
	 * at that row.
	 */
	private Map<Integer, CellComp> layout;
	private Map<Integer, CellComp> currentLayout;
	private int startRow;
	private FormBuilder form;
	private BooleanHolder detailedFlight;
	private final PackageServiceManager serviceManager;
	/**
	 * Width in form columns of one service slot; col(i, n) picks column n within slot i.
	 */
	final private static int SUBCOLUMNS = 10;
	
	
	public ServiceLayout(PackageServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}


	public void setForm(FormBuilder builder) {
		this.form = builder;
	}
	
	
	public void addService(PackageService service) {
		services.add(service);
	}
	
	
	public void removeService(PackageService service) {
		services.remove(service);
	}
	
	
	public void setDetailedFlight(BooleanHolder detailedFlight) {
		this.detailedFlight = detailedFlight;
	}


	public Iterable<PackageService> getServices() {
		return services;
	}


	private static enum ServiceGroup {
		FLIGHTS, BUSES, TRAINS, HOTELS, VISA, TRANSFERS, SERVICES;
	}


	/**
	 * Builds the row map from scratch. Each group gets one separator row, then each of its
	 * services starts at the next free row and takes getRowSpan rows. For example, a group whose
	 * two services span 1 and 2 rows puts its separator at row 0 and its services at rows 1 and 2,
	 * so the next group begins at row 4.
	 */
	private void layout() {
		layout = Maps.newLinkedHashMap();
		Multimap<ServiceGroup, PackageService> grouped = LinkedHashMultimap.create();
		
		for (PackageService service : getOrderedServices()) {
			grouped.put(getServiceGroup(service.type), service);
		}
		
		// Must run after grouping and before rows are assigned, since it changes which group the
		// single transfer belongs to.
		moveSingleTransferOutOfGroup(grouped);
		
		// Assign row indexes to each group and its services
		int row = 0;
		for (ServiceGroup group : grouped.keySet()) {
			Collection<PackageService> values = grouped.get(group);
			
			// Group separator takes its own row before the group's services
			layout.put(row, new CellComp(createGroupSeparator(group, values.size() == 1)));
			row++;
			for (PackageService service : values) {
				layout.put(row, new CellComp(service));
				row += service.getRowSpan();
			}
		}
	}


	/**
	 * Если в группе трансферов только один трансфер, он переносится первым в группу прочих услуг.
	 */
	private void moveSingleTransferOutOfGroup(Multimap<ServiceGroup, PackageService> grouped) {
		Collection<PackageService> transfers = grouped.get(ServiceGroup.TRANSFERS);
		if (transfers.size() == 1) {
			// Removing and re-putting the SERVICES entries places that group last in key order,
			// with the transfer first. If there were no other services, the group holds only the
			// transfer.
			PackageService transfer = grouped.removeAll(ServiceGroup.TRANSFERS).iterator().next();
			List<PackageService> services = Lists.newArrayList(grouped.removeAll(ServiceGroup.SERVICES));
			services.add(0, transfer);
			grouped.putAll(ServiceGroup.SERVICES, services);
		}
	}


	private ServiceGroup getServiceGroup(OrderServiceType type) {
		switch (type) {
			case Flight: return ServiceGroup.FLIGHTS;
			case Bus: return ServiceGroup.BUSES;
			case Train: return ServiceGroup.TRAINS;
			case Hotel: return ServiceGroup.HOTELS;
			case Visa: return ServiceGroup.VISA;
			case Transfer: return ServiceGroup.TRANSFERS;
			default: return ServiceGroup.SERVICES;
		}
	}


	private JComponent createGroupSeparator(ServiceGroup group, boolean onlyOne) {
		String resourceId = "";
		switch (group) {
			case FLIGHTS: resourceId = "flights"; break;
			case BUSES: resourceId = "buses"; break;
			case TRAINS: resourceId = "trains"; break;
			// The hotel heading uses the singular text when the group holds exactly one service.
			case HOTELS: resourceId = onlyOne ? "hotel" : "hotels"; break;
			case VISA: resourceId = "visa"; break;
			case TRANSFERS: resourceId = "transfers"; break;
			case SERVICES: resourceId = "services"; break;
		}
		TitledSeparator separator = new TitledSeparator(Resources.getText("group." + resourceId, PackagePanel.class),
				1, 2);
		// The title separator gets a fixed width scaled by the font size.
		Swing.setWidth(separator, Swing.scaleByFontSize(92));

		TitledSeparator fill = new TitledSeparator(" ", 1, 2);
				
		if (group == ServiceGroup.FLIGHTS) {
			// Only the flight heading carries the detail checkbox, followed by an untitled
			// separator that grows to fill the remaining width.
			return ComponentBar.of(separator, 3, createDetailFlightButton(), 0, FormBuilder.grow(fill));
		}
		return separator;
	}


	private MyCheckbox createDetailFlightButton() {
		boolean detailed = serviceManager.isFlightDetailed();
		MyCheckbox button = MyCheckbox.create(Dict.$("flightDetail")).small(Colors.GRAY_DARKER);
		button.setSelected(detailed);
		button.onChange(() -> switchDetailed(button.isSelected()));
		return button;
	}


	/**
	 * Applies the choice to every flight service at once: when details are shown the until-date
	 * field is hidden. The manager stores the mode so update applies it to flights placed later.
	 */
	private void switchDetailed(boolean detailed) {
		services.stream()
			.filter(s -> s instanceof FlightService)
			.forEach(s -> {
				((FlightService) s).setDetailsVisible(detailed);
				s.setUntilDateVisible(!detailed);
			});
		serviceManager.setFlightDetailed(detailed);
	}
	
	
	public Collection<PackageService> getOrderedServices() {
		return Ordering.natural().sortedCopy(services);
	}


	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}
	
	
	/**
	 * Each logical row uses every other form row, leaving a gap row in between; e.g. with startRow
	 * 4, logical row 3 is form row 10.
	 */
	private int realRow(int row) {
		return startRow + row * 2;
	}
	
	
	private int col(int i, int n) {
		return n + i * SUBCOLUMNS;
	}
	
	
	private boolean currentLayoutExists() {
		return currentLayout != null;
	}
	
	
	/**
	 * Перестраивает расположение услуг на форме. Удаляет компоненты из ячеек, содержимое которых изменилось,
	 * и выводит услуги, которых не было в прежних ячейках.
	 */
	public void update() {
		layout();
		removeMovedComponents();
		syncRowDefs();
		boolean firstFlight = true;
		boolean afterGroupSeparator = false;
		int realRow;
		int transferCount = getTransferCount();
		
		// Rows were assigned in increasing order, so this iterates the form from top to bottom.
		for (Map.Entry<Integer, CellComp> e : layout.entrySet()) {
			int row = e.getKey();
			realRow = realRow(row);
			CellComp comp = e.getValue();
			
			if (comp.groupSeparator != null) {
				form.addComponent(realRow, 1, 9, comp.groupSeparator);
				form.adjustRowSpec(realRow, "pref");
				afterGroupSeparator = true;
				continue;
			}
			
			PackageService service = comp.service;
			boolean exists = false;
			if (currentLayoutExists()) {
				// A service counts as already placed only if the previous layout had an equal cell
				// at the same logical row. In that case its components stay where they are and are
				// not output again.
				if (currentLayout.containsKey(row) && comp.equals(currentLayout.get(row))) {
					exists = true;
				}
			}
			
			if (!exists && service != null) {
				// The gap row above the first service after a heading shrinks to 1px when the
				// service draws labels above its fields, otherwise it keeps the normal row gap.
				// Hotels and visas elsewhere get the wider inter-service gap.
				if (afterGroupSeparator) {
					String gap = service.shouldAddTopMargin() ? TOP_LABEL_AFTER_GROUP_GAP : ROW_GAP;
					form.adjustRowSpec(realRow - 1, gap);
				} else if (service instanceof HotelService || service instanceof VisaService) {
					form.adjustRowSpec(realRow - 1, INTER_SERVICE_GAP);
				}
				
				service.output(form, realRow, 0);
				
				form.addComponent(realRow, col(0, 7), createRemoveButton(service));
				if (service instanceof FlightService) {
					FlightService f = (FlightService) comp.service;
					f.setDetailsVisible(serviceManager.isFlightDetailed());
					// Every flight after the first gets a 15px gap above it.
					if (!firstFlight) form.adjustRowSpec(realRow - 1, "15px");
				} else if (service instanceof BusService) {
					BusService b = (BusService) comp.service;
					b.outputFields();
				}
			}
			
			if (afterGroupSeparator) afterGroupSeparator = false;
			if (service instanceof FlightService) firstFlight = false;
			
			boolean untilDateVisible;
			// Until-date visibility is reapplied on every update to all services, placed or not.
			// Flights hide it in detailed mode, transfers show it only when there is exactly one
			// transfer, and all other services always show it.
			if (service.type == OrderServiceType.Flight) {
				untilDateVisible = !detailedFlight.getValue();
			} else if (service.type == OrderServiceType.Transfer) {
				untilDateVisible = transferCount == 1;
			} else untilDateVisible = true;
			service.setUntilDateVisible(untilDateVisible);
		}
		
		// Kept so the next update can compare against this layout.
		currentLayout = layout;
	}


	/**
	 * Adjusts the form's row definitions to the new height. When growing, each added logical row
	 * gets a gap row (except the first row) and a pref row. When shrinking, rows are removed from
	 * the bottom up, first the content row and then the gap above it.
	 */
	private void syncRowDefs() {
		int oldNumRows = getNumRows(currentLayout);
		int newNumRows = getNumRows(layout);
		if (newNumRows > oldNumRows) {
			for (int i = oldNumRows; i < newNumRows; i++) {
				if (i > 0) form.insertRow(realRow(i) - 1, ROW_GAP);
				form.insertRow(realRow(i), "pref");
			}
		} else if (newNumRows < oldNumRows) {
			for (int i = oldNumRows; i > newNumRows; i--) {
				form.removeRow(startRow + (i - 1) * 2);
				if (i > 1) form.removeRow(startRow + (i - 1) * 2 - 1);
			}
		}
	}


	/**
	 * Counts transfers among all services, for until-date visibility.
	 */
	private int getTransferCount() {
		int tc = 0;
		for (PackageService s : services) {
			if (s.type == OrderServiceType.Transfer) tc++;
		}
		return tc;
	}


	/**
	 * Cells with unchanged content at the same row keep their components. All other old cells are
	 * cleared, including rows that no longer exist.
	 */
	private void removeMovedComponents() {
		if (!currentLayoutExists()) return;
		for (Map.Entry<Integer, CellComp> e : currentLayout.entrySet()) {
			Integer row = e.getKey();
			CellComp oldComp = e.getValue();
			if (layout.containsKey(row) && layout.get(row).equals(oldComp)) continue;
			removeOldComponentsFromCell(oldComp, row);
		}
	}


	private void removeOldComponentsFromCell(CellComp oldComp, Integer originalRow) {
		if (oldComp.groupSeparator != null) {
			form.removeComponents(realRow(originalRow), 1);
			return;
		}
		
		PackageService oldService = oldComp.service;
		// Clears every subcolumn of every form row the old service spanned.
		for (int row = 0; row < oldService.getRowSpan(); row++) {
			for (int col = 1; col <= SUBCOLUMNS; col++) {
				int realRow = realRow(originalRow + row);
				int realCol = col(0, col);
				form.removeComponents(realRow, realCol);
			}
		}
	}
	
	
	/**
	 * Returns the last row occupied by any service plus three, leaving two spare logical rows. A
	 * layout with only separators gives 2, and null gives 0. For example, a service at row 2
	 * spanning 2 rows ends at row 3, giving 6.
	 */
	private int getNumRows(Map<Integer, CellComp> layout) {
		if (layout == null) return 0;
		int max = -1;
		for (Integer row : layout.keySet()) {
			PackageService s = layout.get(row).service;
			if (s != null) {
				int lastRow = row + s.getRowSpan() - 1;
				if (lastRow > max) max = lastRow;
			}
		}
		return max + 3;
	}
	
	
	private JideButton createRemoveButton(final PackageService service) {
		final JideButton button = new JideButton(new ImageIcon("images/icons/small-cross.png"));
		button.setToolTipText(Resources.getText("tooltip.remove", PackagePanel.class));
		// Services restored from saved data ask for confirmation before removal; new ones are
		// removed at once through the manager.
		button.addActionListener(e -> {
			if (service.isRestored()) {
				showRemoveConfirmationPopup(button, service);
			} else {
				serviceManager.removePackageService(service);
			}
		});
		return button;
	}


	private void showRemoveConfirmationPopup(final JideButton button, final PackageService service) {
		Swing.showConfirmationPopup(new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				serviceManager.removePackageService(service);
			}
		}, Resources.getText("label.remove", ServiceLayout.class) + " " + service.type.getLabelInGenitive(), button);
	}


	/**
	 * Passes the lock state to every service in the set, placed or not.
	 */
	public void setLocked(final boolean locked) {
		services.forEach(s -> s.setLocked(locked));
	}
}
