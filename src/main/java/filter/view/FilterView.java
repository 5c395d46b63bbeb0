/*
 * Base class for the Swing controls that edit one filter. The constructor registers the view as a
 * listener of its filter. Subclasses turn control events into filter values and turn filter
 * changes back into control state. The ComponentListener methods do nothing here. An
 * ObjectFilterView can be attached later, which subclasses use to load data or to hook key
 * handling.
 */
package filter.view;

import common.base.util.Locales;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;
import common.swing.component.field.LocaleSupporting;

import config.Schema;

import filter.model.OldFilter;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.HashMap;

import javax.swing.JLabel;

import common.base.util.StringUtils;

import view.schema.ObjectView;

public abstract class FilterView implements FilterListener, ComponentListener
{
	protected final OldFilter filter;
	private HashMap<String, String> options;

	public abstract Object getControl();
	protected ObjectFilterView objectFilterView = null;
	public void setObjectFilterView(ObjectFilterView objectFilterView) {
		this.objectFilterView = objectFilterView;
	}

	public JLabel getFilterLabel()
	{
		// Uses a single space as the text when the filter has no schema.
		return new JLabel(filter.getFilterSchema()!=null?filter.getFilterSchema().getLabel():" ");
	}

	public abstract Component getControlView();

	public abstract void dropFilter();

	public String getName() { return filter.getName(); }

	public FilterView(OldFilter filter) {
		this.filter=filter;
		// Registration happens inside super(filter), before a subclass's field initializers run.
		filter.addListener(this);
	}

	@Override
	public void componentResized(ComponentEvent e) {}
	@Override
	public void componentMoved(ComponentEvent e) {}
	@Override
	public void componentShown(ComponentEvent e) {}
	@Override
	public void componentHidden(ComponentEvent e) {}

	public Component getFirstControl() {
		Component first = null;
		// A list control yields its first element and a component yields itself; anything else,
		// including null or an empty list, gives null.
		if (getControl() instanceof java.util.List && ((java.util.List)getControl()).size() > 0) {
			first = (Component) ((java.util.List)getControl()).get(0);
		} else if (getControl() instanceof Component) {
			first = (Component)getControl();
		}
		return first;
	}

	public OldFilter getFilter() {
		return filter;
	}

	protected void setupLocale(LocaleSupporting p) {
		if (filter.getObjectSchema() != null) {
			// Finds the object that holds the filtered field. For a reference field the first
			// referenced object is used instead, so the locale comes from the object being pointed
			// to.
			ObjectSchema obj = PathUtils.lastButOneObject(filter.getObjectSchema(), filter.getPath());
			FieldSchema f = obj.getField(PathUtils.lastNode(filter.getPath()));
			if (f != null && f.isReference())
				obj = f.getRefObject(0);
			ObjectView ov = Schema.view.get(obj);
			// The locale is only set when that object's view names a non-empty one.
			if (ov != null && StringUtils.notEmpty(ov.getLocale()))
				p.setMyLocale(Locales.getLocale(ov.getLocale()));
		}
	}
}
