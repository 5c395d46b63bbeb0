/*
 * Table cell editor whose text is parsed with Curr.parseCurrencyString when editing stops, and a
 * parse failure outlines the field in red and keeps editing open.
 */
package beans.tf;

import java.awt.Color;
import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.LineBorder;

import util.Curr;

public class BigDecimalEditor extends DefaultCellEditor {
	
	BigDecimal value = null;
	
	public BigDecimalEditor(){
		super(new BigDecimalField());
	}
	
	public BigDecimalEditor(JTextField f){
		super(f);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value,
			boolean isSelected, int row, int column) {
		// Cleared on each new edit so a prior cell's parsed value is not returned.
		this.value = null;
		return super.getTableCellEditorComponent(table, value, isSelected, row, column);
	}
	
	@Override
	public boolean stopCellEditing() {
		String v = (String)super.getCellEditorValue();
		// Empty text stops editing with value left null, so the cell becomes null.
		if ("".equals(v))
			return super.stopCellEditing();
		try{
			value = Curr.parseCurrencyString(v);
		}catch(Exception e){
			((JComponent)getComponent()).setBorder(new LineBorder(Color.red));
			return false;
		}
		return super.stopCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}
}
