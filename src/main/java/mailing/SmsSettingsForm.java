/*
 * Lists the configured SMS gateways in a table with add, edit and remove buttons, and shows the
 * default gateway in bold. Adding offers only supported gateways not yet in the table and opens
 * the "sms_gateways" form as a child; editing opens the same form for the selected row. When that
 * child closes, openedFormClosed either patches the table in place or reloads it through update,
 * which restores the selection. The buttons stay disabled until the first load finishes.
 */
package mailing;

import common.base.Money;
import common.base.util.Match;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.forms.Form;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import mailing.dao.SmsGatewayDao;
import mailing.model.SmsGatewayInfo;
import mailing.model.SupportedSmsGateway;

import sms.model.LinkedSmsGateway;

import util.Messenger;

public class SmsSettingsForm extends Form {
	JButton addButton = Swing.flatButton(icon("plus.png"), "", this::addSmsGateway);
	JButton editButton = Swing.flatButton(icon("edit.png"), "", this::editSmsGateway);
	JButton removeButton = Swing.flatButton(icon("trash-o.png"), "", this::removeSmsGateway);
	MyTable<SmsGatewayInfo> gatewayList = MyTable.create();

	@Override
	public int getMinWidth() {
		return 400;
	}

	@Override
	protected JComponent build() {
		FormBuilder b = new FormBuilder("$field");
		b.panel(addButton, editButton, removeButton);
		b.setRowGap("2px");
		b.panel(gatewayList);
		b.panel(messageLabel(), FormBuilder.GLUE, closeButton());
		return b.getPanel();
	}

	@Override
	protected void init() {
		Stream.of(addButton, editButton, removeButton).forEach(button -> button.setFocusable(false));
		gatewayList.column("sms_gateway", Dict.$("smsGateway"));
		gatewayList.updateStructure();
		// For the "sms_gateway" column this returns the gateway's title, and for "balance" a
		// formatted amount or an empty string.
		gatewayList.setColumnValueAdapter((info, column) -> {
			switch (column) {
				case "sms_gateway":
					return info.smsGateway.gateway.title();
				case "balance":
					return info.balance.map(Money::format).orElse("");
				default:
					return null;
			}
		});
		gatewayList.setCellRendererHandler((component, info, column, row, selected) -> {
			if (info.smsGateway.isDefaultGateway) {
				Swing.bold((JComponent) component);
			}
		});
		gatewayList.onDoubleClick(this::editSmsGateway);
		// The buttons stay disabled until update's load succeeds, so none of them can act on the
		// table before its rows arrive.
		Stream.of(addButton, editButton, removeButton).forEach(button -> button.setEnabled(false));
		update();
	}

	private void update() {
		// Remembers the selected id before the table is cleared. After reloading, the row with
		// that id is selected again, or the first row if it is gone.
		Optional<Integer> selectedId = gatewayList.selected().map(SmsGatewayInfo::getId);
		load(() -> new SmsGatewayDao().load(conn())).onSuccess(gateways -> {
			// Every reloaded row starts with an empty balance.
			List<SmsGatewayInfo> rows = gateways.stream()
					.map(gateway -> new SmsGatewayInfo(gateway, Optional.empty()))
					.collect(Collectors.toList());
			gatewayList.clear();
			gatewayList.addRows(rows);
			Match.match(selectedId.flatMap(id -> gatewayList.find(row -> row.getId() == id).map(row -> row.row)))
					.some(gatewayList::selectRow)
					.none(gatewayList::selectFirstRow);
			Stream.of(addButton, editButton, removeButton).forEach(button -> button.setEnabled(true));
			fetchBalances(rows);
		});
	}

	private void fetchBalances(List<SmsGatewayInfo> gateways) {
	}

	private Optional<LinkedSmsGateway> selectedSmsGateway() {
		return gatewayList.getSelected().map(row -> row.smsGateway);
	}

	private void addSmsGateway() {
		List<JMenuItem> menuItems = Stream.of(SupportedSmsGateway.values())
				.filter(gateway -> !isAlreadyAdded(gateway))
				.map(gateway -> Swing.menuItem(gateway.title, () -> addSmsGateway(gateway)))
				.collect(Collectors.toList());
		// When every supported gateway is already in the table, only a notice is shown.
		if (menuItems.isEmpty()) {
			Messenger.message(Dict.$("msg.allSmsGatewaysAlreadyAdded"), this);
		} else {
			Swing.dropDownMenu(Swing.popupMenu(menuItems), addButton);
		}
	}

	private void addSmsGateway(SupportedSmsGateway gateway) {
		// The table may have changed since the menu was built, so the duplicate check runs again
		// here.
		if (isAlreadyAdded(gateway)) {
			showMessageText(Dict.$("msg.gatewayExists"));
		} else {
			FormContext context = FastFormContext.empty(this).setChild();
			context.setParam("gateway", gateway);
			// The first gateway added to an empty table gets the "default" parameter.
			if (gatewayList.isEmpty()) {
				context.addParam("default");
			}
			FormManager.open("sms_gateways", context);
		}
	}

	private boolean isAlreadyAdded(SupportedSmsGateway gateway) {
		// Gateway kinds are compared with ==, so each supported gateway can appear in the table
		// once.
		return gatewayList.getRows()
				.stream()
				.anyMatch(row -> row.smsGateway.gateway == gateway);
	}

	private void editSmsGateway() {
		selectedSmsGateway().ifPresent(gateway -> {
			FormManager.open("sms_gateways", gateway.id, FastFormContext.editContext(this, gateway));
		});
	}

	private void removeSmsGateway() {
		selectedSmsGateway().ifPresent(gateway -> {
			// The row leaves the table only after the database removal succeeds.
			if (Dialogs.ask(Dict.$("message.confirmRemoveGateway"), Dict.$("remove"), Dict.$("cancel"), removeButton)) {
				execute(() -> SmsGatewayDao.remove(gateway.id, conn()))
						.onSuccess(v -> gatewayList.removeSelected());
			}
		});
	}

	@Override
	public void openedFormClosed(FormClosedEvent event) {
		// Reacts only when an "sms_gateways" form with a fast context closes; that context's model
		// holds the saved gateway.
		if ("sms_gateways".equals(event.getObjectName()) && event.getContext() instanceof FastFormContext) {
			FastFormContext context = ((FastFormContext) event.getContext());
			Optional<SmsGatewayInfo> rowWithId = gatewayList.getRowWithId(event.getId());
			LinkedSmsGateway gateway = (LinkedSmsGateway) context.model.get();
			if (rowWithId.isPresent()) {
				SmsGatewayInfo updated = new SmsGatewayInfo(gateway, rowWithId.get().balance);
				// A changed default flag also changes which other row is bold, so the table is
				// reloaded; otherwise only this row is replaced and keeps its balance.
				if (updated.smsGateway.isDefaultGateway == rowWithId.get().smsGateway.isDefaultGateway) {
					gatewayList.replaceRow(rowWithId.get(), updated);
				} else {
					update();
				}
			} else {
				// A newly added default gateway likewise needs a full reload, while a new
				// non-default one is appended and selected.
				if (gateway.isDefaultGateway) {
					update();
				} else {
					SmsGatewayInfo info = new SmsGatewayInfo(gateway, Optional.empty());
					gatewayList.addRow(info);
					gatewayList.selectRow(info);
				}
			}
		}
	}
}
