/*
 * Shows a searchable contractor catalog made of a name field, three type radio buttons and a
 * results table. Pressing Enter in the name field, or firing the radio group's update action,
 * reloads the table. getFilters turns the current inputs into the list of database filters.
 */
package tourism.contractor;

import beans.field.TextField;

import catalog.CatalogForm;

import com.google.common.collect.Lists;

import common.base.util.EnumUtils;
import common.base.util.Locales;
import common.db.Filter;
import common.db.impl.BooleanFilter;
import common.db.impl.ConditionFilter;
import common.swing.component.radio.MyButtonGroup;
import common.swing.component.radio.MyStateRadioButton;
import common.swing.form.FormBuilder;
import common.swing.util.MyFocusTraversalPolicy;
import common.swing.util.Swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import common.base.util.StringUtils;

public class ContractorCatalogForm extends CatalogForm {

	public ContractorCatalogForm() {}

	public int getMinWidth() {
		return 700;
	}

	/**
	 * Lays out a top bar with add, the name search, update and the three radio buttons. Below it
	 * sits the table combined with the show-all panel, then the bottom panel.
	 */
	protected JPanel build() {
		FormBuilder b = new FormBuilder("fill:100dlu:grow"); //$NON-NLS-1$
		b.compositeField(createButton("add"), FormBuilder.UNRELATED_GAP,
			createLabel("label.name"), Swing.setWidth(name, 120),
			Swing.clipToCombobox(createButton("update")),
			FormBuilder.GAP,
			supplier,
			lanbevio,
			agent);
		b.setRowSpec("fill:100dlu:grow");
		b.panel(FormBuilder.combineShowingFirst(getShowAllPanel(), getTable()));
		b.panel(createBottomPanel());
		return b.getPanel();
	}

	protected void initTable() {
	}

	protected void init() {
		name.setMyLocale(Locales.EN);

		// After the reload, focus returns to the name field so another search can be typed at
		// once.
		KeyAdapter keyAdapter = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (Swing.isEnter(e)) {
					update();
					name.requestFocusInWindow();
				}
			}
		};

		name.addKeyListener(keyAdapter);
		// Keeps Enter in the name field from being used for focus transfer, which leaves the key
		// to the listener above.
		MyFocusTraversalPolicy.disableTransferByEnter(name);
	}

	/**
	 * Blank or whitespace-only text adds no name filter. Otherwise the trimmed text is matched
	 * anywhere in the contractor name or in its legal entity's name. Each selected radio button
	 * adds its own boolean flag filter.
	 */
	protected Collection<? extends Filter> getFilters() {
		List<Filter> filters = Lists.newArrayList();
		String text = name.getText().trim();
		if (StringUtils.notEmpty(text)) {
			// кавычки удваиваются, чтобы ввод не ломал условие
			String escaped = text.replace("'", "''");
			filters.add(ConditionFilter.create("[name] like '%" + escaped + "%' or [legal_entity.name] like '%" + escaped + "%'").weak());
		}
		if (lanbevio.isSelected()) {
			filters.add(BooleanFilter.create("is_operator", true));
		}
		if (supplier.isSelected()) {
			filters.add(BooleanFilter.create("is_supplier", true));
		}
		if (agent.isSelected()) {
			filters.add(BooleanFilter.create("is_agent", true));
		}
		return filters;
	}

	TextField name = new TextField();
	MyStateRadioButton<Type> supplier = MyStateRadioButton.create(Type.Supplier);
	MyStateRadioButton<Type> lanbevio = MyStateRadioButton.create(Type.Lanbevio);
	MyStateRadioButton<Type> agent = MyStateRadioButton.create(Type.Agent);
	MyButtonGroup<Type> buttonGroup = MyButtonGroup.createWithAll(supplier, lanbevio, agent).withAction(action("update"));
	private static final String TEMPLATE = "tourism/contractors.xls";

	private enum Type {
		Supplier, Lanbevio, Agent;

		/**
		 * toString returns this label, so anything that renders the value through toString shows
		 * it.
		 */
		public final String label = EnumUtils.getLabel(this, ContractorCatalogForm.class);

		public String toString() { return label; }
	}
}
