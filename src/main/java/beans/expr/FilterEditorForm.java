/*
 * A form in which the user picks a field path and then a value to filter that field by. The path
 * pane runs in PATH mode, so each chosen field replaces the path. Every path change rebuilds the
 * filter and its value control. OK hands the filter back as "result" in a "filter_editor" close
 * event on a cloned context, then closes; Cancel only closes.
 */
package beans.expr;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import common.db.schema.ObjectSchema;

import core.forms.Form;

import filter.model.FilterCreator;
import filter.model.OldFilter;
import filter.view.FilterView;
import filter.view.ListFilterView;
import filter.view.MultiSelectListFilterView;
import filter.view.ObjectFilterView;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FilterEditorForm extends Form {

	/**
	 * In PATH mode this pane shows a single pick button instead of the insert buttons.
	 */
	ExpressionPane path = new ExpressionPane();
	JPanel filterPanel = new JPanel();

	private OldFilter filter;
	private ObjectSchema source;

	private JLabel valueLabel = new JLabel("Значение");
	private JButton OKButton = new JButton("  OK   ");
	private JButton cancelButton = new JButton("Отмена");

	public FilterEditorForm() {
		super();

		setTitle("Редактор фильтра");
		
		OKButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectFilter();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
		});
		path.setMode(ExpressionPane.Mode.PATH);
		path.addChangeListener(new ExpressionChangeListener() {
			@Override
			public void expressionChanged(String expression) {
				updateFilterPanel();
			}
		});
		// Stays hidden until a filter view exists for the chosen path.
		valueLabel.setVisible(false);
	}

	@Override
	public void createForm() {
		// The source is read and given to the path pane before the base createForm runs, so the
		// pane can browse it.
		source = (ObjectSchema) formContext.consumeParam("source");
		path.setSource(source);
		super.createForm();
	}

	@Override
	public int getMinWidth() {
		return 500;
	}

	@Override
	public int getMinHeight() {
		return 300;
	}

	@Override
	protected JPanel build() {
		// Three columns (label, gap, growing control), with rows for the path, the value, a
		// separator and the button bar.
		PanelBuilder pb = new PanelBuilder(new FormLayout("pref, 3dlu, fill:pref:grow", "pref, 5dlu, pref, 7dlu, pref, 4dlu, pref"));
		pb.setDefaultDialogBorder();

		pb.add(new JLabel("Поле"), cc.xy(1, 1));
		pb.add(path, cc.xy(3, 1));
		
		pb.add(valueLabel, cc.xy(1, 3));
		pb.add(filterPanel, cc.xy(3, 3));
		
		pb.addSeparator("", cc.xywh(1, 5, 3, 1));
		pb.add(getBottomPanel(), cc.xywh(1, 7, 3, 1));

		return pb.getPanel();
	}

	private Component getBottomPanel() {
		ButtonBarBuilder bbb = new ButtonBarBuilder();
		bbb.addGlue();
		bbb.addGridded(OKButton);
		bbb.addRelatedGap();
		bbb.addGridded(cancelButton);
		return bbb.getPanel();
	}

	@Override
	public String getObjectName() {
		return "filter_editor";
	}
	
	private void selectFilter() {
		// A result is sent only for a filter that exists and is not clear; otherwise OK acts like
		// Cancel.
		if (filter != null && !filter.isClear()) {
			FormContext fc = formContext.clone();
			fc.setParam("result", filter);
			FormManager.self.fireFormClosed(new FormClosedEvent("filter_editor", FormMode.FORM, 0, null, fc));
		}
		close();
	}
	
	private void updateFilterPanel() {
		// Every path change throws away the old filter and control first. A path with no filter
		// view therefore leaves the panel empty and the label hidden.
		filterPanel.removeAll();
		filter = null;
		valueLabel.setVisible(false);
		if (path.getExpression() != null) {
			filter = FilterCreator.createFilter(source, path.getExpression(), false, true, false);
			FilterView filterView = ObjectFilterView.getFilterView(filter);
			// List-based views load their choices through the form's connection before their
			// control is added.
			if ((filterView instanceof ListFilterView))
				((ListFilterView) filterView).load(conn());
			else if (filterView instanceof MultiSelectListFilterView)
				((MultiSelectListFilterView) filterView).load(conn());
			if (filterView != null) {
				PanelBuilder panelBuilder = new PanelBuilder(new FormLayout("fill:default:grow", "pref"), filterPanel);
				panelBuilder.add(filterView.getControlView(), cc.xy(1, 1));
				valueLabel.setVisible(true);
			}
		}
		componentValidate();
	}
}
