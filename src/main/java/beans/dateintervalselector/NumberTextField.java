package beans.dateintervalselector;

import common.swing.component.field.NumberDocument;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Текстовое поле, способное принимать в кач-ве ввода только числа.
 * 
 *
 */
public abstract class NumberTextField extends JTextField{
	/**
	 * Конструктор.
	 * 
	 * @param a_columns задаваемая ширина поля.
	 */
	NumberTextField(int a_columns){
		super(a_columns);
		// The document is replaced here, after the superclass constructor has run.
		setDocument(buildDocument(this));
	}
	
	/** Основное действие. Реализовано в нижестоящих классах. */
	protected abstract void reactOnUserActions();

	/**
	 * Построение документа, хранящего данные поля.
	 * 
	 * @param a_textField целевое поле.
	 * 
	 * @return возвращает полученный документ.
	 */
	private Document buildDocument(JTextField a_textField){
		Document document = NumberDocument.getDefault();
		document.addDocumentListener(new DocumentListener(){
			@Override
			public void insertUpdate(DocumentEvent a_DocumentEvent) {
				// Only edits made while the field has focus count as user input. Text set from
				// code does not call reactOnUserActions.
				if (a_textField.isFocusOwner())
					reactOnUserActions();
			}
			
			@Override
			public void removeUpdate(DocumentEvent a_DocumentEvent) {
				if (a_textField.isFocusOwner())
					reactOnUserActions();
			}
			
			@Override
			public void changedUpdate(DocumentEvent a_DocumentEvent) {
				if (a_textField.isFocusOwner())
					reactOnUserActions();
			}
		});
		return document;
	}
	
	/**
	 * Получение целочисленного значения, хранящегося в поле.
	 * 
	 * @return значение поля.
	 */
	public int getNumber(){
		// Empty or non-numeric text, including values that overflow an int, yields 0.
		int result = 0;
		try{
			result = Integer.parseInt(getText());
		}catch(NumberFormatException exception){
		}		
		return result;
	}
}
