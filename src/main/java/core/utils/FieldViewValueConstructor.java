/*
 * Builds a ValueConstructor from a FieldView's schema, view paths and templates, falling back to
 * the field's name as the only path when it has neither.
 */
package core.utils;

import java.util.Collections;

import util.template.TemplateValueConstructor;

import view.schema.FieldView;

public class FieldViewValueConstructor extends ValueConstructor {

    public FieldViewValueConstructor(FieldView fv, TemplateValueConstructor resolver) {
        super(fv.getFieldSchema(), fv.getViewPaths(), fv.getTemplates(), resolver);
        if (viewPaths == null && fv.getTemplates() == null) {
            this.viewPaths = Collections.singletonList(fv.getName());
        }
    }
}
