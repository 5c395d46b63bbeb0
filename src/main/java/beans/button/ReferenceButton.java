/*
 * A button that shows a document referenced from a field and opens it in a form on click or on a
 * bare Enter. The form gets a cloned context and document, with this button as caller. The button
 * listens to every form closure through the form manager. When a closed form came from it and
 * holds a clone of its document, the button takes that document, refreshes its text and tells its
 * listeners. init must be called before use, and update needs the referenced document set.
 */
package beans.button;

import document.model.Document;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormManager;
import forms.FormMode;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import view.schema.FieldView;

public class ReferenceButton extends JButton implements FormListener {

	private FieldView fieldView;

	//Документ, на который ссылается данная кнопочка
	protected Document referredDocument;
	
	private Document sourceDocument;

	private List<ReferenceButtonListener> listeners = new ArrayList<ReferenceButtonListener>();

	protected ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if (referredDocument == null) {
				return;
			}
			FormContext formContext = ReferenceButton.this.formContext.clone();
			formContext.setDocument(referredDocument.clone());
			// formClosed compares against this caller to recognize forms opened by this button.
			formContext.setCaller(ReferenceButton.this);
			FormManager.self.openForm(referredDocument.getObjectSchema(), FormMode.FORM, 0, formContext);
		}
	};

    private FormContext formContext;

	public ReferenceButton() {
		addActionListener(actionListener);
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Only Enter with no modifier keys opens the form.
				if (e.getModifiers() == 0 && e.getKeyCode() == java.awt.event.KeyEvent.VK_ENTER) {
					fireActionPerformed(new ActionEvent(ReferenceButton.this, ActionEvent.ACTION_PERFORMED, "open"));
				}
			}
		});

		FormManager.self.addFormListener(this);

	}

	public void init(FieldView fieldView, FormContext formContext) {
		this.fieldView = fieldView;
		this.formContext = formContext;
		setHorizontalAlignment(SwingConstants.LEFT);
		// Keeps the existing top, bottom and right margins but sets the left one to 1.
		setMargin(new Insets(getMargin().top, 1, getMargin().bottom, getMargin().right));
	}

	public void update() {
		Map<String, Object> data = new HashMap<String, Object>();
		// Fields and paths are both keyed as fieldName.key, so field "client" and key "name" give
		// "client.name", from which the field view builds its display value.
		addPathValuesWithPrefix(data, referredDocument.getFields(), fieldView.getName());
		addPathValuesWithPrefix(data, referredDocument.getPaths(), fieldView.getName());
		String display = (String) fieldView.getDisplayValue(data, null);
        // A null or empty display value falls back to the field label in bold HTML.
        setText(display == null || "".equals(display) ?
                "<html><b>" + fieldView.getLabel() : display);
	}

	/**
	 * добавим поля документа referredDocument в контекст в виде
	 * prefixName.otherfield
	 * 
	 * @param data
	 * @param values
	 * @param prefixName
	 */
	private void addPathValuesWithPrefix(Map<String, Object> data, Map<String, Object> values, String prefixName) {
		for (String pathName : values.keySet()) {
			data.put(prefixName + "." + pathName, values.get(pathName));
		}
	}

	public void setReferredDocument(Document referredDocument) {
		this.referredDocument = referredDocument;
	}

	public void addListener(ReferenceButtonListener listener) {
		listeners.add(listener);
	}

	@Override
	public void formClosed(FormClosedEvent e) {
		if (this.equals(e.getContext().getCaller())) {
			// Matches by comparing the stored document with the instance the returned document was
			// cloned from.
			if (referredDocument.equals(e.getDocument().getClonedInstance())) {
				referredDocument = e.getDocument();
				update();
				for (ReferenceButtonListener listener : listeners) {
					listener.referredDocumentChanged(fieldView, e.getDocument());
				}
			}
		}
	}

	public void setSourceDocument(Document sourceDocument) {
		this.sourceDocument = sourceDocument;
	}

}
