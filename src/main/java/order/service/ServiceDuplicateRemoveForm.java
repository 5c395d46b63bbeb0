/*
 * Lets the user merge duplicate service names of one service type. Picking a type loads its names
 * with usage counts in the background, and checking two or more names builds one radio button per
 * checked name in the action panel. Removing replaces every unselected checked name with the
 * selected one. Before each removal or rename, an undo action is read from the database and pushed
 * onto a shared stack, so undo reverts the newest change first. Controls stay locked while a
 * change runs, and the list then reloads, keeping a scroll position for each type.
 */
package order.service;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.jgoodies.forms.layout.CellConstraints;

import common.base.StreamUtils;
import common.base.util.Match;
import common.db.Conn;
import common.swing.component.MyButton;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.MyScrollPane;
import common.swing.component.field.MyTextField;
import common.swing.component.list.MyCheckboxList;
import common.swing.component.list.MyList;
import common.swing.component.radio.MyRadioButton;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import core.forms.Form;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import order.Dict;
import order.dao.OrderDao;

public class ServiceDuplicateRemoveForm extends Form {
	
	/**
	 * Selecting a type goes through updateValues(ServiceType), which saves the scroll position of
	 * the type being left.
	 */
	MyList<ServiceType> serviceTypeList = MyList.of(ServiceType.values())
			.select(ServiceType.Hotel)
			.onSelect(this::updateValues);
	
	/**
	 * Any change of the checked names rebuilds the action panel.
	 */
	MyCheckboxList<CountedServiceName> valueList = MyCheckboxList.create()
			.onSelectionChange(this::updateActionPanel);
	
	MyLabel serviceNameTitle = MyLabel.create(Dict.$("hotelNames")).grayed();
	MyLabel actionTitle = MyLabel.create(Dict.$("chooseRemainingOfDuplicates")).grayed().hidden();
	
	Map<ServiceType, String> serviceNameTitles = ImmutableMap.<ServiceType, String>builder()
			.put(ServiceType.Flight,         Dict.$("routes"))
			.put(ServiceType.Hotel,          Dict.$("hotelNames"))
			.put(ServiceType.Transfer,       Dict.$("transferDescriptions"))
			.put(ServiceType.Insurance,      Dict.$("insuranceDescriptions"))
			.put(ServiceType.Visa,           Dict.$("visaDescriptions"))
			.put(ServiceType.OtherService,   Dict.$("serviceDescriptions"))
			.put(ServiceType.Train,          Dict.$("trainDescriptions"))
			.put(ServiceType.ExcursionTour,  Dict.$("excursionTours"))
			.build();
	
	JPanel  actionPanel = new JPanel();
	MyLabel noActionsLabel = MyLabel.create(Dict.$("msg.selectDuplicates")).grayed();
	
	
	/**
	 * Caches controls per name, so unchecking and rechecking a name reuses its radio. The cache is
	 * emptied on every reload and re-keyed after a rename, because the name object is the key.
	 */
	Map<CountedServiceName, DuplicateControls> createdDuplicateControls
	= Maps.newHashMap();
	
	private static class DuplicateControls {
		MyRadioButton<CountedServiceName> radio;
		MyFlatButton renameButton;
		
		public DuplicateControls(MyRadioButton<CountedServiceName> radio, MyFlatButton renameButton) {
			this.radio = radio;
			this.renameButton = renameButton;
		}

		public void setEnabled(boolean enabled) {
			radio.setEnabled(enabled);
			renameButton.setEnabled(enabled);
		}
	}
	
	/**
	 * Makes the radios mutually exclusive; its members are replaced each time the action panel is
	 * rebuilt.
	 */
	ButtonGroup radioGroup = new ButtonGroup();
	
	MyButton removeButton = buttonDict("removeDuplicates", this::removeDuplicates);
	
	JButton undoButton = MyFlatButton.flatButton(icons().undo(), Dict.$("undoRemove"), this::undo);
	
	/**
	 * Static, so the stack is shared by every instance of the form and outlives a closed form.
	 * push, peek and pop all work on the head, which makes it newest-first.
	 */
	private static LinkedList<UndoAction> undoList = new LinkedList<>();
	
	private static interface UndoAction {
		public void undo(Conn conn) throws SQLException;
	}
	
	@Override public int getMinWidth() { return 800; }
	@Override public int getMinHeight() { return 550; }

	
	@Override
	protected JComponent build() {
		FormBuilder b = new FormBuilder("fill:120px, $fgap, fill:180px:grow, $fgap, fill:180px:grow");
		
		b.field(label("serviceType").grayed());
		
		b.setRowGap("3px");
		b.field(serviceTypeList);
		b.nextColumn();
		b.field(serviceNameTitle);
		b.field(valueList);
		b.nextColumn();
		b.setCellAlignment(CellConstraints.LEFT, CellConstraints.DEFAULT);
		b.field(actionTitle);
		b.panel(actionPanel, 1,1);
		
		return b.getPanel();
	}

	@Override
	protected void init() {
		// Shows the name kept by the latest removal in a darker blue, and appends the usage count
		// only when it is above 1.
		valueList.renderer((cc, name) -> {
			if (lastReplacement.isPresent() && lastReplacement.get().name.equals(name.name))
				cc.append(name.name, Colors.MILD_BLUE_DARKER);
			else
				cc.append(name.name);
			
			if (name.count > 1)
				cc.append("  ").append(String.valueOf(name.count), Colors.RICH_BLUE);
		});
	}
	
	@Override
	protected void formOpened() {
		// An index of -1 means no scroll position is restored.
		updateValues(serviceTypeList.getSelectedItem(), -1);
	}
	
	/**
	 * First visible row of the value list for each service type.
	 */
	private Map<ServiceType, Integer> topIndices = Maps.newHashMap();
	
	private void updateValues(ServiceType type) {
		// Saves a position only when the list has items; currentServiceType is set only after a
		// load succeeds.
		if (valueList.getItems().size() > 0) {
			int firstVisibleIndex = valueList.getFirstVisibleIndex();
			topIndices.put(currentServiceType, firstVisibleIndex);
		}
		int index = -1;
		if (topIndices.containsKey(type)) {
			index = topIndices.get(type);
		}
		updateValues(type, index);
	}
	
	private void updateValues(ServiceType type, int index) {
		updateServiceNameTitle(type);
		// Both are cleared at once, before the background load, so stale names and controls are
		// never shown during the load.
		valueList.clear();
		createdDuplicateControls.clear();
		
		MySwingWorker.exec(() -> OrderDao.loadCountedServiceNames(type, conn()))
				.onSuccess(list -> {
					valueList.setAll(list);
					scrollToValueIndex(index, list.size());
					// Taken from the type list's current selection rather than from the type
					// parameter.
					currentServiceType = serviceTypeList.getSelectedItem();
					updateActionPanel();
				})
				.onFailure(failureHandler());
	}
	
	/**
	 * ensureIndexIsVisible scrolls only as far as needed, so the target row is brought near the
	 * top by asking for the row about a page below it. With rows 0 to 14 visible, items is 14 and
	 * a saved top of 40 becomes 53, clamped to size-1 for a shorter list.
	 */
	private void scrollToValueIndex(int indexOfTopVisibleItem, int size) {
		if (indexOfTopVisibleItem < 0 || indexOfTopVisibleItem >= size)
			return;
		int items = valueList.getLastVisibleIndex() - valueList.getFirstVisibleIndex();
		
		int index = indexOfTopVisibleItem;
		index += items - 1;
		index = Math.min(index, size-1);
		
		valueList.ensureIndexIsVisible(index);
	}
	
	private void updateServiceNameTitle(ServiceType type) {
		serviceNameTitle.setText(serviceNameTitles.get(type));
	}
	
	private void updateActionPanel() {
		actionPanel.removeAll();
		
		Collection<CountedServiceName> checked = valueList.getChecked();
		
		// With one or no checked names there is nothing to merge, so only the hint shows, plus the
		// undo button when the stack has entries.
		if (checked.size() <= 1) {
			actionPanel.setLayout(new GridBagLayout());
			if (undoList.isEmpty())
				actionPanel.add(noActionsLabel);
			else {
				actionPanel.add(FormBuilder.createStack(noActionsLabel, 20, undoButton));
				UndoAction undo = undoList.peek();
				// The button text follows the kind of action on top of the stack.
				undoButton.setText(undo instanceof RemoveDuplicatesUndoAction ? Dict.$("undoRemove") : Dict.$("undoRename"));
			}
			actionTitle.setVisible(false);
		} else {
			actionTitle.setVisible(true);
			
			// Orders the controls by the names' natural order, reusing cached controls where they
			// exist.
			duplicateControls = checked.stream()
					.sorted()
					.map(name -> createdDuplicateControls.computeIfAbsent(name, this::createControls))
					.collect(Collectors.toList());
			
			// The group is emptied first because earlier radios may belong to names that are no
			// longer checked. Every radio is then reset, so any change of checks clears the chosen
			// replacement.
			removeRadiosFromGroup();
			duplicateControls.forEach(controls -> {
				radioGroup.add(controls.radio);
				controls.radio.setSelected(false);
				controls.renameButton.setVisible(false);
			});
			
			updateRadios();
			
			FormBuilder b = new FormBuilder("left:pref").emptyBorder();
			b.setPanel(actionPanel);
			b.gapField();
			
			// Up to 18 rows are laid out inline with a fixed height; more go into a scroll pane.
			if (duplicateControls.size() <= 18) {
				duplicateControls.forEach(controls -> {
					b.setRowSpec("20px");
					b.compositeField(controls.radio, controls.renameButton);
				});
			} else {
				FormBuilder b1 = new FormBuilder("fill:pref");
				duplicateControls.forEach(controls -> b1.compositeField(controls.radio, controls.renameButton));
				
				b.panel(new MyScrollPane(b1.getPanel()));
			}
			
			b.gapRow();
			b.compositeField(removeButton);
			b.field(messenger.getLabel());
			b.build();
		}
		
		Swing.repaint(actionPanel);
	}
	
	/**
	 * Elements are copied out before removal, because removing while enumerating would change the
	 * collection being walked.
	 */
	private void removeRadiosFromGroup() {
		List<AbstractButton> list = Lists.newArrayList();
		Enumeration<AbstractButton> i = radioGroup.getElements();
		while (i.hasMoreElements()) {
			list.add(i.nextElement());
		}
		list.forEach(radio -> radioGroup.remove(radio));
	}
	
	private DuplicateControls createControls(CountedServiceName name2) {
		MyRadioButton<CountedServiceName> button = MyRadioButton.create(name2).onSelect(this::updateRadios);
		
		// Created with an empty action and wired below, since the handler needs the controls
		// object built from this button.
		MyFlatButton renameButton = MyFlatButton.flatIconButton(icons().pencilSmall(), Dict.$("rename"), () -> {});
		
		DuplicateControls controls = new DuplicateControls(button, renameButton);
		renameButton.onClick(() -> rename(name2, controls));
		
		return controls;
	}
	
	private void rename(CountedServiceName name2, DuplicateControls controls) {
		MyTextField field = MyTextField.create();
		field.setText(name2.name);
		field.selectAll();
		
		FormBuilder b = FormBuilder.oneColumn();
		b.field(label("msg.inputNewName").grayed());
		b.setRowGap("2px");
		b.field(field);
		b.gapField();
		
		// Opens an editor below the radio, prefilled with the old name selected; confirming it
		// runs the three-argument rename.
		QuickEdit.quickEdit(b, controls.radio, () -> rename(name2, field.text(), controls))
				.buttonLabel(Dict.$("rename"))
				.position(QuickEdit.Position.Down)
				.width(300)
				.show();
	}
	
	private void updateRadios() {
		// Once a radio is selected, the unselected ones turn gray; with none selected all stay
		// black. Only the selected radio shows its rename button.
		boolean anyMatch = duplicateControls.stream().map(c -> c.radio).anyMatch(AbstractButton::isSelected);
		for (DuplicateControls controls : duplicateControls) {
			boolean selected = controls.radio.isSelected();
			controls.radio.setForeground(
					selected ? Color.BLACK :
					anyMatch ? Colors.GRAY :
					Color.BLACK);
			
			controls.renameButton.setVisible(selected);
		}
	}

	private void removeDuplicates() {
		if (!hasPaidLicense()) return;
		
		// The single selected radio is the name to keep; every other checked name is a duplicate
		// to replace.
		Optional<CountedServiceName> replacement = duplicateControls.stream()
				.map(c -> c.radio)
				.filter(AbstractButton::isSelected)
				.map(MyRadioButton::item)
				.findFirst();
		
		List<CountedServiceName> duplicates = duplicateControls.stream()
				.map(c -> c.radio)
				.filter(r -> !r.isSelected())
				.map(MyRadioButton::item)
				.collect(Collectors.toList());
		
		ServiceType serviceType = serviceTypeList.getSelectedItem();
		
		Match.match(replacement)
		.some(name -> removeDuplicates(duplicates, name, serviceType))
		.none(() -> showMessageText(Dict.$("chooseRemainingOfDuplicates")));
	}
	
	/**
	 * Nothing is changed until the undo data has been read and pushed. If reading it fails, the
	 * controls are unlocked here, because remove, which would unlock them, never runs.
	 */
	private void removeDuplicates(List<CountedServiceName> duplicates,
			CountedServiceName replacement, ServiceType serviceType) {
		lock();
		
		exec(() -> prepareRemoveUndo(duplicates, serviceType))
				.onSuccess(undo -> {
					undoList.push(undo);
					remove(duplicates, replacement, serviceType);
				
				}).onFailure(e -> {
					unlock();
					failureHandler().accept(e);
				});
	}
	
	private void remove(List<CountedServiceName> duplicates, CountedServiceName replacement, ServiceType serviceType) {
		// Unlocks when done, whatever the outcome.
		execute(() -> OrderDao.replaceServiceNames(StreamUtils.map(duplicates, d -> d.name), replacement.name, serviceType, conn()))
				.onDone(this::unlock)
				.onFailure(failureHandler())
				.onSuccess(__ -> {
					// Records the kept name so the renderer can highlight it after the reload.
					lastReplacement = Optional.of(replacement);
					valueList.clearCheckBoxListSelection();
					updateValues(currentServiceType);
					updateActionPanel();
				});
	}

	private void unlock() {
		setControlsEnabled(true);
	}

	private void lock() {
		setControlsEnabled(false);
	}

	private void setControlsEnabled(boolean enabled) {
		serviceTypeList.setEnabled(enabled);
		valueList.setEnabled(enabled);
		removeButton.setEnabled(enabled);
		// Only the controls of the current panel are toggled.
		duplicateControls.forEach(c -> c.setEnabled(enabled));
	}
	
	private RemoveDuplicatesUndoAction prepareRemoveUndo(List<CountedServiceName> duplicates, ServiceType serviceType)
			throws SQLException {
		// Maps each duplicate name to the ids of its services, so undo can give every row its
		// former name back.
		Multimap<String, Integer> replacedServiceIds = OrderDao.getServiceIds(StreamUtils.map(duplicates, d -> d.name), serviceType, conn());
		return new RemoveDuplicatesUndoAction(replacedServiceIds);
	}
	
	private class RemoveDuplicatesUndoAction implements UndoAction {
		private final Multimap<String, Integer> replacedServiceIds; //serviceName -> [service_id]
		
		public RemoveDuplicatesUndoAction(Multimap<String, Integer> replacedServiceIds) {
			super();
			this.replacedServiceIds = replacedServiceIds;
		}

		@Override public void undo(Conn conn) throws SQLException {
			OrderDao.undoReplaceServiceNames(replacedServiceIds, conn);
		}

	}
	
	/**
	 * Reverts only the head of the stack. It is popped only on success, so a failed undo stays
	 * available to retry.
	 */
	private void undo() {
		undoButton.setEnabled(false);
		UndoAction undo = undoList.peek();
		
		execute(() -> undo.undo(conn()))
				.onDone(() -> undoButton.setEnabled(true))
				.onSuccess(__ -> {
					undoList.pop();
					// Clears the highlight, since the kept name may no longer be the result of a
					// merge.
					lastReplacement = Optional.empty();
					valueList.clearCheckBoxListSelection();
					updateValues(currentServiceType);
					updateActionPanel();
				});
	}
	
	/**
	 * Holds a former name and the ids of the services that had it.
	 */
	private class RenameUndoAction implements UndoAction {
		public final String oldName;
		public final List<Integer> serviceIds;
		
		public RenameUndoAction(String oldName, List<Integer> orderIds) {
			this.oldName = oldName;
			this.serviceIds = orderIds;
		}
		
		@Override public void undo(Conn conn) throws SQLException {
			OrderDao.undoRename(oldName, serviceIds, conn);
		}
	}
	
	/**
	 * Uses the same two steps as removal: capture the undo data, then change.
	 */
	private void rename(CountedServiceName oldName, String newName, DuplicateControls controls) {
		ServiceType serviceType = serviceTypeList.getSelectedItem();
		
		lock();
		
		exec(() -> prepareRenameUndo(oldName.name, serviceType))
				.onSuccess(undo -> {
					undoList.push(undo);
					rename(oldName, newName, serviceType, controls);
				
				}).onFailure(e -> {
					unlock();
					failureHandler().accept(e);
				});
	}
	
	private UndoAction prepareRenameUndo(String oldName, ServiceType serviceType)
			throws SQLException {
		List<Integer> orderIds = OrderDao.getServiceIds(oldName, serviceType, conn());
		return new RenameUndoAction(oldName, orderIds);
	}
	
	private void rename(CountedServiceName oldName, String newName, ServiceType serviceType, DuplicateControls controls) {
		execute(() -> OrderDao.renameService(oldName.name, newName, serviceType, conn()))
				.onDone(this::unlock)
				.onSuccess(__ -> {
					// withName keeps the count. The radio, list item and cache key are all
					// switched to the new object so that later lookups still find these controls.
					CountedServiceName newName2 = oldName.withName(newName);
					controls.radio.setText(newName);
					controls.radio.setItem(newName2);
					valueList.replace(oldName, newName2);
					createdDuplicateControls.remove(oldName);
					createdDuplicateControls.put(newName2, controls);
				});
	}
    /**
     * Type whose names are loaded; null until the first load succeeds.
     */
    private ServiceType currentServiceType;
    /**
     * Controls shown in the action panel; empty until two names are checked.
     */
    private List<DuplicateControls> duplicateControls = Collections.emptyList();
    /**
     * Name kept by the latest removal, used for highlighting; emptied by undo.
     */
    private Optional<CountedServiceName> lastReplacement = Optional.empty();
}
