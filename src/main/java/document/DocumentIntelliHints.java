/*
 * Offers type-ahead hints for a text component by querying the object's table for rows whose
 * lookup field starts with the typed text. updateHints runs the query and fills the popup list,
 * and acceptHint passes the chosen row's id to the registered listener. An optional hint template
 * chooses extra columns to fetch and supplies each item's display label.
 */
package document;

import beans.TemplateHandler;

import common.db.Conn;
import common.db.SqlSelect;
import common.db.SqlUtils;
import common.db.schema.ObjectSchema;
import common.swing.component.MyAbstractListIntelliHints;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.text.JTextComponent;

import util.Log;
import util.Parser;

@SuppressWarnings("unchecked")
public class DocumentIntelliHints extends MyAbstractListIntelliHints {

    /**
     * A larger result set is not shown at all; updateHints returns false instead of truncating it.
     */
    private static final int MAX_NUMBER_OF_ITEMS = 32;

    private ObjectSchema objectSchema;
    private Conn conn;
    private String lookupField;
    /**
     * Input shorter than this returns false without querying; the default is 2.
     */
    private int minLettersToProceed = 2;
    private DocumentIntelliHintsListener listener;
    private String hintTemplate;
    
    private static final int MIN_VISIBLE_ROW_COUNT = 21;
    private JList list;

    public DocumentIntelliHints(JTextComponent tc, ObjectSchema objectSchema, Conn conn, String lookupField,
            String ... args
        ) {
        super(tc);
        
        this.objectSchema = objectSchema;
        this.conn = conn;
        this.lookupField = lookupField;
    }

    @Override
    protected JList createList() {
        // The list is kept so that updateHints can size it to the number of results.
        list = super.createList();
        list.setVisibleRowCount(MIN_VISIBLE_ROW_COUNT);

        return list;
    }
    
    public void setMinLettersToProceed(int minLettersToProceed) {
        this.minLettersToProceed = minLettersToProceed;
    }

    public boolean updateHints(String s) {
        if (s.length() < minLettersToProceed) {
            return false;
        }

        // Typing "Ab" matches values starting with Ab through the pattern Ab% quoted by SqlUtils,
        // ordered by the lookup field; the template's tag paths are added to the selected columns
        // so the template can read them.
        SqlSelect select = new SqlSelect(objectSchema.getName(), conn);
        select.select("id");
        select.select(lookupField);
        select.select(extractPathsFromTemplate());
        select.condition( 
            "[" + lookupField + "]" + " like " + SqlUtils.quoteString(s + "%")
        );
        select.orderBy(lookupField);

        Vector values = new Vector();
        TemplateHandler templatehandler = new TemplateHandler(select, hintTemplate);
        try {
            while (select.next()) {
                DocumentIntelliHintItem elem = new DocumentIntelliHintItem(
                    select.getInt("id"),
                    select.getString(lookupField),
                    templatehandler.handleTemplate()
                );
                values.add(elem);
            }
        } catch (SQLException e) {
            Log.write(e);
        }
        
        // Only 1 to 32 results are shown: 5 results show 5 rows and 30 show 21, while 0 or 33
        // results leave the list unchanged and return false.
        if (values.size() > 0 
            && values.size() <= MAX_NUMBER_OF_ITEMS) {
            setListData(values);
            list.setVisibleRowCount(values.size() > MIN_VISIBLE_ROW_COUNT ? MIN_VISIBLE_ROW_COUNT : values.size());
            return true;
        }
        
        return false;
    }
    
    /**
     * Without a template no extra columns are selected.
     */
    private Collection<String> extractPathsFromTemplate() {
        if( hintTemplate != null )
            return Parser.extractTagContents( hintTemplate );
        
        return Collections.emptyList();
    }
    
    public void setListener(DocumentIntelliHintsListener listener) {
        this.listener = listener;
    }

    /**
     * The listener gets an id only when the accepted hint is a DocumentIntelliHintItem.
     */
    public void acceptHint(Object hint) {
        super.acceptHint(hint);
        if (listener != null
            && hint instanceof DocumentIntelliHintItem) {
            listener.hintAccepted( ((DocumentIntelliHintItem)hint).getID() );            
        }
    }

    public void setHintTemplate(String hintTemplate) {
        this.hintTemplate = hintTemplate;
    }

}
