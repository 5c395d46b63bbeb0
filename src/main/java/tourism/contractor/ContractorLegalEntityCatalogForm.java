/*
 * Shows legal entities filtered by name and by agent net. When the form context carries an
 * agent_net param, the net is fixed and the agent-net picker depends on that param's absence.
 * Otherwise the picker's selection filters the list and reloads it on change. When a legal entity
 * form closes, openedFormClosed pins the list to the ids already shown plus the returned one.
 */
package tourism.contractor;

import beans.combobox.DBComboBox;
import beans.field.TextField;

import catalog.CatalogForm;

import com.google.common.collect.Lists;

import common.base.util.Locales;
import common.db.Filter;
import common.db.impl.IdFilter;
import common.db.impl.IntFilter;
import common.db.impl.TextFilter;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import forms.FormClosedEvent;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import validation.ChangeEvent;
import validation.ChangeListener;

public class ContractorLegalEntityCatalogForm extends CatalogForm {

	public ContractorLegalEntityCatalogForm() {}

	public int getMinWidth() {
		return 600;
	}

	protected JPanel createTopPanel() {
		final boolean hasAgentNet = formContext.containsParam("agent_net");
		return ComponentBar.of(
				createButton("add"),
				createButton("edit"),
				FormBuilder.UNRELATED_GAP,
				createLabel("label.name"), name,
				FormBuilder.conditional(!hasAgentNet, FormBuilder.UNRELATED_GAP, createLabel("label.agentNet"), agentNet),
				FormBuilder.GLUE,
				createButton("update"));
	}

	/**
	 * The change listener is added only after the initial selection is set, so applying
	 * initial_agent_net does not itself trigger a reload.
	 */
	protected void init() {
		agentNet.load("agent_nets", conn());

		if (formContext.containsParam("initial_agent_net")) {
			agentNet.setID(formContext.getIntParam("initial_agent_net"));
		}

		agentNet.addChangeListener(new ChangeListener() {
			public void controlValueChanged(ChangeEvent e) {
				update();
			}
		});

		Swing.setWidth(name, 70);
		Swing.setWidth(agentNet, 70);
		name.setMyLocale(Locales.national);

		name.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (Swing.isEnter(e)) {
					update();
				}
			}
		});
	}

	protected Collection<? extends Filter> getFilters() {
		List<Filter> filters = Lists.newArrayList();
		String text = name.getText().trim();
		if (!"".equals(text)) {
			filters.add(TextFilter.create("name", text));
		}
		// While ids is null, the fixed agent net filters the rows; once ids is set, the id list
		// replaces that filter. Without the param, an agentNet id of 0 means no net is chosen and
		// adds no filter.
		if (formContext.containsParam("agent_net")) {
			if (ids == null) {
				filters.add(IntFilter.create("contractors.agent_net", formContext.getIntParam("agent_net")));
			} else {
				filters.add(IdFilter.of(ids));
			}
		} else if (agentNet.getID() != 0) {
			filters.add(IntFilter.create("contractors.agent_net", agentNet.getID()));
		}
		return filters;
	}

	/**
	 * For example, with rows 5 and 8 shown and entity 12 returned, ids becomes [5, 8, 12] and the
	 * table reloads with those rows.
	 */
	public void openedFormClosed(FormClosedEvent e) {
		if ("contractor_legal_entities".equals(e.getObjectName()) && formContext.containsParam("agent_net")) {
			ids = Lists.newArrayList(getRowTable().getIds());
			ids.add(e.getId());
			update();
		}
	}

	TextField name = new TextField();
	DBComboBox agentNet = new DBComboBox();
	/**
	 * Null until the first matching form-closed event.
	 */
	private List<Integer> ids;
}
