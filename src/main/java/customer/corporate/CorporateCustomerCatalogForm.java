/*
 * Shows corporate customers in a table fed by the read-only Base DAO and reloads it whenever the
 * search text settles. filters() turns the text into at most one filter, on name, normalized phone
 * or email. Keys link the field and the table: Down moves into the table, Enter with a single row
 * opens it, and a letter or digit typed in the table while the field is empty starts a search.
 */
package customer.corporate;

import beans.field.TextField;

import catalog.FastCatalogForm;

import com.google.common.base.CharMatcher;
import com.google.common.collect.Lists;
import com.jidesoft.swing.JideButton;

import common.db.Filter;
import common.db.impl.TextFilter;
import common.swing.component.table.ColumnValueAdapter;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.model.TourfxFeature;

import customer.Dict;
import customer.corporate.model.BaseCorporateCustomer;

import dao.Dao;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import rx.Observable;

public class CorporateCustomerCatalogForm extends FastCatalogForm<BaseCorporateCustomer> {

	TextField searchField = (TextField) new TextField().ru().installHint(Dict.$("corporateCustomerSearchField")).width(240);
	JideButton clearSearchFieldButton = createClearSearchFieldButton();

	@Override
	protected Component topPanel() {
		return ComponentBar.of(addButton(), editButton(), FormBuilder.UNRELATED_GAP, searchField, FormBuilder.GLUE, updateButton());
	}

	@Override
	public int getMinWidth() {
		return 700;
	}

	@Override
	public int getMinHeight() {
		return 500;
	}

	@Override
	protected void init() {
		super.init();
		initSearchField();
	}

	private void initSearchField() {
		Swing.installInlineButton(clearSearchFieldButton, searchField);
		clearSearchFieldButton.setBorderPainted(false);
		clearSearchFieldButton.setMargin(new Insets(0, 5, 0, 5));
		// Enter opens the editor only when the search has narrowed the table to exactly one row.
		searchField.onKeyPress((integer) -> {
			if (integer == KeyEvent.VK_DOWN) {
				table.requestFocus();
			} else if (integer == KeyEvent.VK_ENTER && table.getRowCount() == 1) {
				edit();
			}
		});
		// short queries wait longer before the list is reloaded
		Swing.observeChanges(searchField).skip(1)
				.debounce((text) -> {
					// skip(1) drops the first emission. Each later change restarts the timer, so a
					// reload fires only once typing pauses: 500 ms below 3 characters, 300 ms from
					// 3 on, for example "ab" waits 500 ms and "abc" waits 300 ms.
					if (text.length() < 3) return Observable.timer(500, TimeUnit.MILLISECONDS);
					else return Observable.timer(300, TimeUnit.MILLISECONDS);
				}).subscribe((change) -> {
			// Observable.timer emits on an RxJava scheduler thread, so the reload is posted back
			// to the Swing event thread.
			SwingUtilities.invokeLater(() -> update(false));
		});

	}

	@Override
	protected void initTable() {
		table.column("name", String.class, Dict.$("name"))
				.column("phone", String.class, Dict.$("phone")).width(120)
				.column("email", String.class, Dict.$("email")).width(150)
				.column("contact_person", String.class, Dict.$("contactPerson"))
				.column("city", String.class, Dict.$("city"));
		table.disableSearching();
		table.setDefaultFixedColumnWidths();
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only while the search field is empty, a letter or digit pressed in the table is
				// copied into the field, with focus and caret moved after it. The change is
				// deferred and the event consumed, so the table does not handle the key too.
				if (searchField.getText().isEmpty() && (Character.isAlphabetic(e.getKeyCode()) || Character.isDigit(e.getKeyCode()))) {
					String c = "" + e.getKeyChar();
					SwingUtilities.invokeLater(() -> {
						searchField.setText(c);
						searchField.requestFocus();
						searchField.getCaret().setDot(1);
					});
					e.consume();
				}
			}
		});
	}

	@Override
	protected ColumnValueAdapter<BaseCorporateCustomer> getColumnValueAdapter() {
		// Keys must match the column ids declared in initTable, and an unknown id yields null.
		// Base.model supplies Location.undefined() for a missing city, so city.name can be read.
		return (customer, column) -> {
			switch (column) {
				case "name":
					return customer.name;
				case "phone":
					return customer.phone;
				case "email":
					return customer.email;
				case "contact_person":
					return customer.contactPerson;
				case "city":
					return customer.city.name;
				default:
					return null;
			}
		};
	}

	@Override
	protected Dao<BaseCorporateCustomer> createDao() {
		return new CorporateCustomerDao.Base();
	}

	private JideButton createClearSearchFieldButton() {
		return Swing.closeIconButton(() -> {
			searchField.setText("");
			searchField.hideHint();
			searchField.requestFocus();
			searchField.setCaretPosition(0);
		});
	}

	@Override
	protected List<Filter> filters() {
		// The first matching rule wins. Only Cyrillic letters and spaces searches name. At most
		// one non-digit character searches normalized_phone with the digits alone: "+7916" has 4
		// digits, and 4 > 5-2, so it searches "7916". Only Latin letters, @, dot and hyphen
		// searches email. Anything else adds nothing.
		String text = searchField.text();
		List<Filter> result = Lists.newArrayList();
		if (!text.isEmpty()) {
			if (text.matches("[а-яА-я ]+")) {
				result.add(TextFilter.create("name", text));
			} else if (CharMatcher.DIGIT.countIn(text) > text.length() - 2) {
				result.add(TextFilter.create("normalized_phone", CharMatcher.DIGIT.retainFrom(text)));
			} else if (text.matches("[a-zA-Z@.-]+")) {
				result.add(TextFilter.create("email", text));
			}
		}
		return result;
	}

	@Override
	public void add() {
		// When features() returns false for CorporateCustomers, add does nothing.
		if (features(TourfxFeature.CorporateCustomers)) {
			super.add();
		}
	}
}
