/*
 * Edits a reference filter through a lookup field that can search one or several referenced object
 * types. When the lookup has one object type it stores the plain id. When it has several, it
 * stores a ComplexReference pairing the id with the current object schema. filterChanged reverses
 * both forms. The lookup is initialized only once an ObjectFilterView is attached, with search
 * columns chosen per referenced type.
 */
package filter.view;

import beans.LookupField;

import common.base.util.ArrayUtils;
import common.db.schema.ObjectSchema;
import common.swing.util.Swing;

import filter.model.ComplexReference;
import filter.model.OldFilter;

import java.awt.Component;

import validation.ChangeEvent;
import validation.ChangeListener;

public class LookupFilterView extends FilterView {
	LookupField lookup = new LookupField();

	public LookupFilterView(OldFilter filter) {
		super(filter);
		Swing.setWidth(lookup, 100);
		lookup.addChangeListener(new ChangeListener() { @Override
		public void controlValueChanged(ChangeEvent e) {
			updateFilterValue();
		}});
		// Only the presence of the match-word-end option is checked, not its value.
		if (filter.getFilterSchema() != null && filter.getFilterSchema().hasOption("match-word-end")) {
			lookup.setMatchWordEnd(true);
		}
	}

	@Override
	public Object getControl() {
		return lookup;
	}

	@Override
	public Component getControlView() {
		return lookup;
	}

	@Override
	public void dropFilter() {
		lookup.clear();
		updateFilterValue();
		filter.fireFilterChanged(this);
	}

	private void updateFilterValue() {
		if (!lookup.isClear())
			if (lookup.getLookupObjects().length > 1) {
				filter.setValue(new ComplexReference(lookup.getID(), lookup.getCurrentObject()));
			} else
				filter.setValue(lookup.getID());
		else
			filter.setValue(null);
	}

	@Override
	public void filterChanged(Object sender, Object value) {
		if (sender == this)
			return;
		if (value != null) {
        	int id;
        	if (value instanceof ComplexReference) {
        		id = ((ComplexReference)value).value;
        		ObjectSchema co = ((ComplexReference)value).refObject;
        		// Sets the object type before the id that belongs to it.
        		lookup.setCurrentObject(co);
        	} else
        		id = Integer.parseInt(value.toString());
            lookup.setID(id);
        } else
        	lookup.clear();
	}

	@Override
	public void setObjectFilterView(ObjectFilterView objectFilterView) {
		super.setObjectFilterView(objectFilterView);
		ObjectSchema[] objs = filter.getObjectSchema().getFieldByPath(filter.getPath()).getRefObjects().toArray(new ObjectSchema[0]);
		String[] fields = new String[0];
		for (ObjectSchema sch : objs) {
			String lookupFields;
			// Search columns per type: a document uses [id]; otherwise a type with a name field
			// uses [name]; otherwise a keyed type uses all its key paths joined by spaces, so
			// paths a and b give "[a] [b]"; and a type with none of these uses [id].
			if (sch.isDocument())
			    lookupFields="[id]";
			else if(sch.hasFieldByPath("name"))
				lookupFields="[name]";
			else
				if (sch.hasKey()) {
					StringBuilder sb = new StringBuilder();
					for (String s: sch.getKeyPaths()) {
						if (sb.length() > 0)
							sb.append(" ");
						sb.append("[").append(s).append("]");
					}
					lookupFields = sb.toString();
				} else
					lookupFields="[id]";
			// fields stays index-aligned with objs, one pattern per referenced type.
			fields = (String[]) ArrayUtils.add(fields, lookupFields);
		}
		lookup.init(objectFilterView.getConn(), objs, fields);
		setupLocale(lookup);
	}
}
