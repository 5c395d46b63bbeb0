/*
 * Keeps an integer state in one field of a document, reading and writing it through the document.
 * The controller registers itself as the document's field listener at construction. Updates of
 * that field, including its own writes, are then passed on to every registered StateListener.
 */
package beans.button;

import com.google.common.collect.Lists;

import common.db.Conn;

import document.model.Document;
import document.model.DocumentFieldListener;

import java.util.List;

import util.Util;

public class DocumentStateController implements StateController, DocumentFieldListener {

	private final String field;
	private final Document document;
	private List<StateListener> listeners = Lists.newArrayList();
	private final Conn conn;

	public DocumentStateController(Document d, String field, Conn conn) {
		super();
		this.document = d;
		this.field = field;
		this.conn = conn;
		d.addFieldListener(this);
	}
	
	public int getState() {
		return document.getInt(field);
	}

	public void setState(int state) {
		document.updateValue(field, state, conn);
		// Firing after the write is what makes fieldUpdated notify this controller's listeners.
		document.fireFieldUpdated(field);
	}

	public void addListener(StateListener listener) {
		listeners.add(listener);
	}

	public void fieldUpdated(String field, Object newValue) {
		if (Util.equal(field, this.field)) {
			for (StateListener l : listeners) 
				l.stateChanged();
		}
	}
	
}
