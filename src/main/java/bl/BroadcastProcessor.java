/*
 * Fills in the author and input time of a document as it is being created, for any document type
 * whose schema has those fields. Because getObject returns null, BL registers it under the bare
 * pointcut name as a global processor. It therefore runs after any object-specific processor for
 * NEW_DOCUMENT_CREATING.
 */
package bl;

import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;

import document.model.Document;

import forms.FormContext;

import java.util.Date;

/**
 * Процессор, осуществляющий рассылку некоторых событий
 */

public class BroadcastProcessor implements CustomProcessor {

    @Override
    public ObjectSchema getObject() {
        return null;
    }

    @Override
    public Pointcut[] getPointcuts() {
        return new Pointcut[]{Pointcut.NEW_DOCUMENT_CREATING};
    }

    @Override
    public void process(Pointcut pointcut, FormContext context) {
        if (Pointcut.NEW_DOCUMENT_CREATING.equals(pointcut)) {
            setInputParameters(context);
        }
    }

    private void setInputParameters(FormContext context) {
        Document document = context.getDocument();
        if (document != null) {
            ObjectSchema object = DataSchema.get(document.getName());
            if (object != null) {
                // Fields are checked by path, so document types lacking them are left untouched.
                if (object.hasFieldByPath("author")) {
                    document.updateValue("author", BL.self().getUser(), null);
                }
                if (object.hasFieldByPath("input_datetime")) {
                    document.updateValue("input_datetime", new Date(
                            System.currentTimeMillis()), null);
                }
            }
        }
    }

}
