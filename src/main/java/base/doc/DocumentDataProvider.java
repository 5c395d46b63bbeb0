/*
 * Supplies the document's connection, id, stored number, object name, form and save action.
 */
package base.doc;

import common.db.Conn;

import core.forms.Form;

public interface DocumentDataProvider {

    Conn conn();

    int getId();

    String getPersistedNumber();

    String getObjectName();

    Form getForm();

    boolean saveDocument();

}
