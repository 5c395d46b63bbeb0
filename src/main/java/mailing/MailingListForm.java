/*
 * Manages mailing lists and their subscribers. The left list holds two synthetic entries (all
 * subscribers, and subscribers in no list) followed by the stored lists with per-list counts.
 * Selecting an entry loads the matching subscribers into the right table in the background. The
 * list and subscriber actions open other forms or call the DAOs, then call update, which reloads
 * lists and counts and either refreshes in place or rebuilds the list; closed-form callbacks
 * trigger the same refresh.
 */
package mailing;

import bl.Configuration;

import com.google.common.collect.Maps;

import common.base.Equivalence;
import common.base.StreamUtils;
import common.base.date.DateUtils;
import common.base.util.Match;
import common.swing.component.MyButton;
import common.swing.component.MyFlatButton;
import common.swing.component.list.MyList;
import common.swing.component.table.MyTable;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import core.AppCore;
import core.forms.Form;
import core.model.TourfxFeature;
import core.model.User;

import customer.CustomerForm;

import forms.FastFormContext;
import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;

import java.awt.Color;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

import mailing.dao.MailingListDao;
import mailing.dao.SubscriberDao;
import mailing.model.MailingList;
import mailing.model.MailingListState;
import mailing.model.MessageType;
import mailing.model.SmsRecipient;
import mailing.model.Subscriber;

public class MailingListForm extends Form 
	implements FormListener {

	private ImageIcon addIcon = icons().add();
	private ImageIcon editIcon = icons().edit();
	private ImageIcon trashIcon = icons().trash();
	private ImageIcon removeIcon = icons().remove();
	private ImageIcon undoIcon = icons().undo();
	
	/**
	 * The two synthetic entries use ids -1 and 0, and isConcrete and notSpecialMailingList tell
	 * them apart from loaded lists by these ids alone.
	 */
	private static final int ALL_LISTS_ID = -1;
	private static final int NO_LIST_ID = 0;
	
	MyList<MailingList> mailingList = MyList.create();
	
	MyTable<Subscriber> subscriberTable = MyTable.<Subscriber>create()
			.allowExportCheck(() -> features(TourfxFeature.MailingLists));
	
	JButton addMailingListButton = MyFlatButton.flatIconButton(addIcon, Dict.$("addMailingList"), this::addMailingList);
	JButton editMailingListButton = MyFlatButton.flatIconButton(editIcon, Dict.$("editMailingList"), this::editMailingList);
	JButton removeMailingListButton = MyFlatButton.flatIconButton(trashIcon, Dict.$("removeMailingList"), this::removeMailingList);
	JButton undoButton = MyFlatButton.flatIconButton(undoIcon, Dict.$("undoRemoving"), this::undoRemoveMailingList).hidden();
	
	JButton addSubscriberButton = MyFlatButton.flatButton(addIcon, Dict.$("addSubscriber"), this::addSubscriber);
	JButton editSubscriberButton = MyFlatButton.flatButton(editIcon, Dict.$("edit"), this::editSubscriber);
	JButton removeFromMailingListButton = MyFlatButton.flatButton(removeIcon, Dict.$("removeFromMailingList"), this::removeFromMailingList);
	
	MyButton smsButton = Swing.button("SMS", this::sendSms);
	
	/**
	 * Holds the last archived list so undo can restore it. Only one is remembered, and a later
	 * removal replaces it.
	 */
	private Optional<MailingList> archivedMailingList = Optional.empty();
	
	/**
	 * Filled by update from loadWithCounts: per-list subscriber counts keyed by list id, plus the
	 * totals that the renderer shows for the synthetic entries.
	 */
	private Map<Integer, Integer> mailingListCounts = Maps.newHashMap();
	private int total;
	private int unsubscribed;
	
	@Override
	public int getMinWidth() {
		return 800;
	}
	
	@Override
	protected JComponent build() {
		FormBuilder builder = new FormBuilder("fill:240px, $lcgap, $field");
		
		builder.compositeField(addMailingListButton, editMailingListButton, removeMailingListButton, undoButton);
		builder.setRowGap("4px");
		builder.panel(mailingList, 1, 1);
		
		builder.nextColumn();
		
		builder.compositeField(addSubscriberButton, editSubscriberButton, removeFromMailingListButton);
		
		builder.panel(subscriberTable, 1, 1);
		
		builder.panel(FormBuilder.GLUE, smsButton, FormBuilder.UNRELATED_GAP, closeButton());
		
		return builder.getPanel();
	}

	@Override
	protected void init() {
		// Starts disabled because nothing is selected yet; mailingListSelected enables it only for
		// a concrete list.
		removeFromMailingListButton.setEnabled(false);
		initMailingList();
		initSubscriberTable();
		// With nothing selected yet, update has no list to reselect, so if it rebuilds, the first
		// item (the all-subscribers entry) is selected.
		update(Optional.empty());
	}


//###########################################################
//############ MAILING LISTS ################################
//###########################################################	

	private void initMailingList() {
		addSpecialMailingListItems();
		mailingList.setItemRendererHandler((lbl, m) -> {
			
			boolean allSubscribers = isAllSubscribers(m);

			int count;
			
			// Synthetic entries are drawn grey and show totals from the last update: total for all
			// subscribers, unsubscribed for the no-list entry. A concrete list shows its own
			// count, or 0 when loadWithCounts gave none for its id.
			if (notInMailingList(m) || allSubscribers) {
				lbl.setForeground(Colors.GRAY_DARKER);
				count = allSubscribers? total : unsubscribed;
			} else {
				count = mailingListCounts.getOrDefault(m.id, 0);
			}
			
			MyList.outputLabelWithCount(m.name, count, lbl);
		});
		
		mailingList.onSelect(this::mailingListSelected);
	}

	
	private void addSpecialMailingListItems() {
		mailingList.add(allListsItem());
		mailingList.add(noListItem());
	}
	
	private MailingList allListsItem() {
		return new MailingList(ALL_LISTS_ID, MailingListState.Active, Dict.$("allSubscribers"));
	}

	private MailingList noListItem() {
		return new MailingList(NO_LIST_ID, MailingListState.Active, Dict.$("detachedSubscribers"));
	}

	/**
	 * Every selection reloads the table. Excluding a subscriber only applies to a real list, so
	 * the button follows isConcrete.
	 */
	private void mailingListSelected(MailingList ml) {
		removeFromMailingListButton.setEnabled(isConcrete(ml));
		updateSubscribers(ml);
	}	

	private void updateSubscribers(MailingList ml) {
		// Captured before the background load so that the selection survives the reload.
		Optional<Integer> selectedSubscriberId = subscriberTable.getSelected()
				.map(s -> s.id);
		
		MySwingWorker.<List<Subscriber>>exec(() -> { 
			// Runs off the Swing thread. The synthetic ids choose between loading all subscribers,
			// those in no list, or the members of one list.
			if (isAllSubscribers(ml)) {
				return new SubscriberDao().loadAll(conn());
			}
			
			if (notInMailingList(ml)) {
				return new SubscriberDao().loadNotInMailingList(conn());
			}
			
			return new SubscriberDao().load(ml, conn());
			
		})
		.onSuccess(subscribers -> {
			subscriberTable.setRows(subscribers);
			
			// Reselects the row with the captured id, e.g. id 42 again if it is still loaded.
			// Otherwise, and also when nothing was selected, the first row is selected.
			Match.match(selectedSubscriberId
					.flatMap(subscriberId -> subscribers.stream().filter(s -> s.id == subscriberId).findFirst()))
				.some(subscriberTable::selectRow)
				.none(subscriberTable::selectFirstRow);
			
		}).onFailure(e -> {
			// The table is emptied so it does not keep showing the previous list's subscribers
			// beside the newly selected entry.
			subscriberTable.clear();
			failureHandler().accept(e);
		});
	}	
	
	
	
	private void addMailingList() {
		FormManager.open("mailing_list", this);
	}
	
	private void editMailingList() {
		// Synthetic entries are filtered out, so editing with either of them selected does
		// nothing.
		selectedConreteMailingList()
			.ifPresent(m -> {
				FastFormContext ctx = FastFormContext.editContext(this, m);
				FormManager.open("mailing_list", m.id, ctx);
			});
	}
	
	private Predicate<MailingList> notSpecialMailingList() {
		return ml -> ml.id != NO_LIST_ID && ml.id != ALL_LISTS_ID;
	}

	private void removeMailingList() {
		selectedConreteMailingList()
		.ifPresent(list -> 
			execute(() -> MailingListDao.archive(list, conn()))
			.onSuccess(v -> {
				// The archived list is kept for undo and the undo button is shown before update
				// reloads the lists and counts.
				archivedMailingList = Optional.of(list);
				undoButton.setVisible(true);
				update(Optional.empty());
			})
		);
	}
	
	private void undoRemoveMailingList() {
		archivedMailingList.ifPresent(
			list -> execute(() -> MailingListDao.unarchive(list, conn()))
					.onSuccess(v -> {
						// Undo works once: after a successful unarchive the remembered list is
						// cleared and the button is hidden again.
						archivedMailingList = Optional.empty();
						undoButton.setVisible(false);
						update(Optional.empty());
					})
		);
	}
	
//###########################################################
//############ SUBSCRIBERS ##################################
//###########################################################	
	
	private void addSubscriber() {
		FormContext ctx = new FormContext(this);
		// The new subscriber is preset to the selected list only when that list is concrete;
		// otherwise the subscribers form opens with no list parameter.
		mailingList.selected()
			.filter(this::isConcrete)
			.ifPresent(list -> ctx.setParam("mailing-list", list));
		FormManager.open("subscribers", ctx);
	}
	
	private void editSubscriber() {
		selectedSubscriber()
		.some(s -> {
			// Subscribers with no customer (customerId 0) are edited in the subscribers form,
			// while customer-linked ones are edited through that customer's subscription tab.
			if (s.customerId == 0) {
				FastFormContext ctx = FastFormContext.editContext(this, s);
				FormManager.open("subscribers", s.id, ctx);
			} else {
				CustomerForm.openSubscriptionTab(s.customerId, conn());
			}
			
		});
	}
	
	private void initSubscriberTable() {
		subscriberTable.column("name", Dict.$("firstName"));
		subscriberTable.column("phone", Dict.$("phone"));
		subscriberTable.column("email", "E-mail");
		subscriberTable.updateStructure();
		subscriberTable.setColumnValueAdapter((sb, columnName) -> {
			switch (columnName) {
			case "name":
				return sb.name;
			case "email":
				return sb.email;
			case "phone":
				return sb.phone;
			default:
				return null;
			}
		});
		
		subscriberTable.onDoubleClick(this::editSubscriber);
		// Follows the same split as editing: rows with no customer are grey and customer-linked
		// rows are black.
		subscriberTable.setCellRendererHandler((rc, s, row, colName, selected) -> 
			rc.setForeground(s.customerId == 0? Colors.GRAY_DARKER : Color.BLACK));
		
		// The generate item appears only in the development configuration, ahead of the table's
		// existing menu items.
		if (Configuration.dev()) {
			subscriberTable.contextMenu()
				.item(Dict.$("generate"), this::generateTestSubscribers)
				.separator()
				.existingItems()
				.end();
		}
	}

	/**
	 * Acts only when both a subscriber and a list are selected. The button is enabled only for
	 * concrete lists, because selectedMailingList itself also accepts the synthetic entries.
	 */
	private void removeFromMailingList() {
		selectedSubscriber().some(s -> 
		  selectedMailingList().some(list -> 
			execute(() -> SubscriberDao.excludeFromMailingList(s, list, conn()))
			.onSuccess(v -> update(Optional.empty()))
		  ));
	}
	
	private Match<Subscriber> selectedSubscriber() {
		return Match.match(subscriberTable.selected());
	}
	
	private Match<MailingList> selectedMailingList() {
		return Match.match(mailingList.selected());
	}
	
	
//###########################################################
//############ OTHER ########################################
//###########################################################
	
	private boolean isConcrete(MailingList ml) {
		return !notInMailingList(ml) && !isAllSubscribers(ml);
	}
	
	private boolean isAllSubscribers(MailingList ml) {
		return ml.id == ALL_LISTS_ID;
	}
	
	private boolean notInMailingList(MailingList ml) {
		return ml.id == NO_LIST_ID;
	}
	
	/**
	 * An explicitly passed list takes priority over the current selection when choosing what to
	 * select after a rebuild. The concrete lists shown now are captured before the reload for
	 * comparison.
	 */
	private void update(Optional<MailingList> optSelectedMailingList) {
		Optional<MailingList> optMailingList = optSelectedMailingList.isPresent() ? optSelectedMailingList : mailingList.selected();
		
		List<MailingList> currentMailingLists = StreamUtils.streamOf(mailingList.getItems())
				.filter(this::isConcrete).collect(Collectors.toList());
		
		load(() -> new MailingListDao().loadWithCounts(conn()))
		.onSuccess(lists -> {
			mailingListCounts = lists.counts;
			total = lists.total;
			unsubscribed = lists.unsubscribed;
			// If the loaded lists equal those shown, the list stays and only the counts and the
			// selected entry's subscribers refresh. Otherwise it is cleared and rebuilt with the
			// synthetic entries first, and the requested or current list is selected, falling back
			// to the first item.
			if (Equivalence.areEqual(lists.lists, currentMailingLists)) {
				selectedMailingList()
					.some(this::updateSubscribers);
				mailingList.repaint();
			} else {
				mailingList.clear();
				addSpecialMailingListItems();
				mailingList.addAll(lists.lists);
				Match.match(optMailingList)
					.some(ml -> mailingList.select(ml))
					.none(mailingList::selectFirstItem);
			}
		});
	}

	@Override
	public void openedFormClosed(FormClosedEvent event) {
		if ("mailing_list".equals(event.getObjectName())) {
			// The placeholder only carries the closed form's id into update, which hands it to
			// mailingList.select when the list is rebuilt.
			update(Optional.of(new MailingList(event.getId(), MailingListState.Active, "")));
		} else if ("subscribers".equals(event.getObjectName())) {
			update(Optional.empty());
		}
	}
	
	@Override
	public void formClosed(FormClosedEvent event) {
		if ("customers".equals(event.getObjectName())) {
			update(Optional.empty());
		}
	}

	
	private void sendSms() {
		User currentUser = AppCore.currentUser();
		// Every row in the table becomes a recipient, not just the selected ones, and distinct
		// drops duplicates by SmsRecipient's equality.
		List<SmsRecipient> recipients = subscriberTable.getRows().stream()
				.map(s -> new SmsRecipient(s.phone, s.name, s.sex, currentUser, s.customerId))
				.distinct()
				.collect(Collectors.toList());
		
		FormContext ctx = new FormContext(this);
		ctx.setParam("recipients", recipients);
		ctx.setParam("message-type", MessageType.Mailing);
		
		// A mailing name made of the list name plus today's date is set only for a concrete list;
		// for synthetic entries the SMS form gets no name.
		selectedMailingList()
			.filter(this::isConcrete)
			.some(selectedList -> {
				ctx.setParam("mailing-name", selectedList.name + " " + DateUtils.todayFormatted());
			});
		
		FormManager.open("send_mass_sms", ctx);
	}
	
//########## test data ###############################
	
	private Optional<MailingList> selectedConreteMailingList() {
		return mailingList.selected().filter(notSpecialMailingList());
	}
	

	private void generateTestSubscribers() {
		// Generated subscribers go into the selected concrete list, which is then passed to update
		// for reselection. With no concrete list selected, a message asks the user to pick one.
		Match.match(selectedConreteMailingList()).some( list -> 
				execute(() -> MailingListDao.generateTestSubscribers(list, conn()))
				.onSuccess(v -> update(Optional.of(list))))
		.none(() -> Dialogs.message(Dict.$("msg.selectMailingList"), getComponent()));
		
	}
	
}
