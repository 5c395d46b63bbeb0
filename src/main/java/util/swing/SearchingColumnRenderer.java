package util.swing;

import beans.tf.TableFramework;

import com.google.common.html.HtmlEscapers;

import java.awt.Component;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows in bold the start of a cell text that matches the type-ahead pattern of its column.
 * The patterns are keyed by the model column index of the table framework.
 */
public class SearchingColumnRenderer extends DefaultTableCellRenderer {

	private final Map<Integer, String> patterns;
	private final TableFramework tf;

	public SearchingColumnRenderer(Map<Integer, String> patterns, TableFramework tf) {
		this.patterns = patterns;
		this.tf = tf;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		String pattern = patterns.get(tf.modelColumnIndex(column));
		String text = getText();
		if (pattern != null && !pattern.isEmpty() && text != null
				&& text.toLowerCase().startsWith(pattern.toLowerCase())) {
			setText("<html><b>" + escape(text.substring(0, pattern.length())) + "</b>"
					+ escape(text.substring(pattern.length())) + "</html>");
		}
		return this;
	}

	private static String escape(String s) {
		return HtmlEscapers.htmlEscaper().escape(s);
	}
}
