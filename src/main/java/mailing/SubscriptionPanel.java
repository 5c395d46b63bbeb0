/*
 * Shows one checkbox row per mailing list, so that a subscriber's subscriptions can be ticked,
 * edited and read back. putData fills an ordered map of subscriptions, where a null value means
 * the list is not subscribed, and updateSubscriptions rebuilds the panel from that map. Checkbox
 * toggles, the SubscriptionForm edit callback and addMailingList all write back into the same map.
 * init must run before getData or any edit, because both use the form it creates. isDataChanged
 * compares the current non-null entries with the subscriptions captured when the subscriber was
 * loaded.
 */
package mailing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import common.base.Equivalence;
import common.db.Conn;
import common.swing.component.MyCheckbox;
import common.swing.component.MyLabel;
import common.swing.component.MyLinkButton;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.font.TextAttribute;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import mailing.dao.MailingListDao;
import mailing.model.MailingList;
import mailing.model.MailingListState;
import mailing.model.Subscriber;
import mailing.model.Subscription;

public class SubscriptionPanel {

	//PUBLIC
	public JScrollPane scrollPane() {
		return new JScrollPane(subscriptionPanel);
	}

	public void init(Component parent, Supplier<Conn> connProvider) {
		subscriptionForm = new SubscriptionForm(parent, connProvider, subscriptionEditListener());
	}

	/**
	 * Flushes the form first so that an edit in progress reaches the map before the non-null
	 * entries are copied; unsubscribed lists drop out.
	 */
	public List<Subscription> getData() {
		subscriptionForm.flush();
		return ImmutableList.copyOf(subscriptions.values().stream().filter(o -> o != null).collect(Collectors.toList()));
	}

	public boolean isDataChanged() {
		return !Equivalence.areEqual(getData(), loadedSubscriptions);
	}

	/**
	 * Without a subscriber, the loaded baseline keeps its previous value, which starts as empty.
	 * Each given list gets a map entry, null when unsubscribed, so each list gets a row unless it
	 * is archived.
	 */
	public void putData(Optional<Subscriber> subscriber, List<MailingList> lists, Optional<MailingList> filter) {
		if(subscriber.isPresent()) {
			loadedSubscriptions = subscriber.get().subscriptions;
		}

		for(MailingList ml : lists) {
			subscriptions.put(ml, getSubscription(subscriber, ml, filter).orElse(null));
		}
		updateSubscriptions();
	}

	/**
	 * A new subscriber whose filter matches the list gets that list pre-ticked through a blank
	 * Subscription. Otherwise the subscriber's own subscription is used, and an absent subscriber
	 * or a null lookup yields an empty result.
	 */
	private Optional<Subscription> getSubscription(Optional<Subscriber> subscriber, MailingList ml, Optional<MailingList> filter) {
		if(!subscriber.isPresent() && filter.isPresent()) {
			MailingList f = filter.get();
			if(f.equalsTo(ml)) {
				return Optional.of(new Subscription(0, null, null, f, Collections.emptyList()));
			}
		}

		return subscriber.map(s -> s.getSubscription(ml));
	}



	//PRIVATE
	SubscriptionForm subscriptionForm;
	JPanel subscriptionPanel = new JPanel();
	MyLinkButton createMailingListButton = MyLinkButton.linkButton(Dict.$("addMailingList"), this::addMailingList)
			.foreground(Colors.GRAY_DARKER);

	/**
	 * Widgets of one list row, kept so that updateSubControls can refresh them; the info label and
	 * the button both get the darker gray.
	 */
	private static class SubControls {
		public final MyCheckbox checkbox;
		public final MyLabel info;
		public final JButton changeButton;

		private SubControls(MyCheckbox checkbox, MyLabel info, JButton changeButton) {
			this.checkbox = checkbox;
			this.info = info;
			this.changeButton = changeButton;

			Swing.setForeground(info, Colors.GRAY.darker());
			Swing.setForeground(changeButton, Colors.GRAY.darker());
		}
	}

	/**
	 * Insertion order here sets the row order on screen.
	 */
	private Map<MailingList, Subscription> subscriptions = Maps.newLinkedHashMap();
	/**
	 * The entry for a list is replaced each time the panel is rebuilt.
	 */
	private Map<MailingList, SubControls> subControls = Maps.newHashMap();
	private List<Subscription> loadedSubscriptions = Collections.emptyList();

	/**
	 * Receives the edited subscription. The checkbox that editSubscription disabled is re-enabled
	 * on a later turn of the event queue.
	 */
	private SubscriptionForm.EditListener subscriptionEditListener() {
		return subscription -> {
			subscriptions.put(subscription.mailingList, subscription);
			updateSubControls(subscription.mailingList, subscription);
			SwingUtilities.invokeLater(() -> {
				MyCheckbox cb = subControls.get(subscription.mailingList).checkbox;
				cb.setEnabled(true);
				Swing.normal(cb);
			});
		};
	}

	/**
	 * Drops all rows and lays them out again. Archived lists with no subscription are hidden, and
	 * archived lists that are still subscribed are shown struck through.
	 */
	private void updateSubscriptions() {
		subscriptionPanel.removeAll();

		FormBuilder b = new FormBuilder("fill:pref, 4dlu, $field");

		b.setPanel(subscriptionPanel);
		b.setGroupedColumns(1);

		for(MailingList ml : subscriptions.keySet()) {
			Subscription subscription = subscriptions.get(ml);
			if(ml.state == MailingListState.Archived && subscription == null) {
				continue;
			}

			MyCheckbox cb = MyCheckbox.create(ml.name);
			if(ml.state == MailingListState.Archived) {
				Map attrs = cb.getFont().getAttributes();
				attrs.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
				cb.setFont(cb.getFont().deriveFont(attrs));
			}
			JButton changeButton = Swing.createLinkButton(Dict.$("countriesAndDates"));
			// Reads the map at click time, so the form opens on the latest edit rather than on the
			// value from when the row was built.
			changeButton.addActionListener(e -> editSubscription(subscriptions.get(ml), cb));
			MyLabel info = MyLabel.create();

			subControls.put(ml, new SubControls(cb, info, changeButton));

			updateSubControls(ml, subscription);

			// Set before the listener is attached, so the initial state does not write back into
			// the map.
			cb.setSelected(subscription != null);
			cb.addItemListener(e -> {
				boolean isSelected = e.getStateChange() == ItemEvent.SELECTED;
				changeButton.setEnabled(isSelected);
				if(isSelected) {
					// Re-ticking puts back the subscription captured when the row was built, or a
					// blank one if there was none.
					Subscription s = subscription != null ? subscription : new Subscription(0, null, null, ml, Collections.emptyList());
					subscriptions.put(ml, s);
					updateSubControls(ml, s);
				} else {
					subscriptions.put(ml, null);
					updateSubControls(ml, null);
				}
			});
			b.field(cb);
			b.nextColumn();
			b.compositeField(info, changeButton);
			b.firstColumn();
		}
		// The add-list link spans both columns below the last row.
		b.compositeFieldSpan(2, createMailingListButton);
		b.build();

		b.repaint();
	}

	/**
	 * Expects the row's controls to exist already. The button is enabled only while subscribed,
	 * its label becomes "change" once the subscription has info text, and the info label hides
	 * when its text is empty.
	 */
	private void updateSubControls(MailingList ml, Subscription subscription) {
		SubControls sc = subControls.get(ml);

		String info = "";
		String buttonText = "countriesAndDates";
		if(subscription != null) {
			info = subscription.getInfo();
			if(!info.isEmpty()) {
				buttonText = "change";
			}
		}
		sc.changeButton.setEnabled(subscription != null);
		sc.changeButton.setText(Dict.$(buttonText));
		sc.info.setText(info);
		sc.info.setVisible(!info.isEmpty());
	}

	/**
	 * Opens the form 5 px below the checkbox, as wide as the panel minus the checkbox indent on
	 * both sides; a panel 300 wide with the checkbox at x 10 gives 280. The checkbox stays
	 * disabled until the edit listener fires.
	 */
	private void editSubscription(Subscription subscription, MyCheckbox cb) {
		int x = cb.getLocationOnScreen().x;
		int y = cb.getLocationOnScreen().y + cb.getHeight() + 5;
		int width = subscriptionPanel.getWidth() - 2 * cb.getX();
		int parentHeight = subscriptionPanel.getHeight();
		cb.setEnabled(false);
		subscriptionForm.show(subscription, x, y, width, parentHeight);
	}

	/**
	 * Creates the list in the database on a worker thread with its own connection, which
	 * try-with-resources closes. Only on success is the list added as Active and unsubscribed, and
	 * the panel rebuilt.
	 */
	private void addMailingList() {
		Dialogs.inputString(Dict.$("inputMailingListName"), "", createMailingListButton,
				name -> MySwingWorker.exec(() -> {
					try(Conn c = Conn.create()) {
						return MailingListDao.createMailingList(name, c);
					}
				})
				.onSuccess(id -> {
					MailingList ml = new MailingList(id, MailingListState.Active, name);
					subscriptions.put(ml, null);
					updateSubscriptions();
				}));
	}
}
