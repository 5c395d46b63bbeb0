/*
 * Creates one FieldViewValueConstructor per field view up front, all sharing a single
 * TemplateValueConstructor, and serves them by view from a hash map.
 */
package core.utils;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import util.template.TemplateValueConstructor;

import view.schema.FieldView;

public class ValueConstructors {
	private Map<FieldView, ValueConstructor> constructors = Maps.newHashMap();
	
	public ValueConstructors (Collection<FieldView> views) {
		final TemplateValueConstructor templateValueConstructor = new TemplateValueConstructor();
		for (FieldView view : views) {
			constructors.put(view, new FieldViewValueConstructor(view, templateValueConstructor));
		}
	}
	
	public ValueConstructor getValueConstructor (FieldView view) {
		// Gives null for a view that was not in the constructor's collection.
		return constructors.get(view);
	}
}
