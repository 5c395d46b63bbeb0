/*
 * Dialog that lets the user show or hide each column of a MyTable and lock its width, then hands
 * the resulting ColumnAttrs to a callback. One Col is built per table column, in table order, and
 * each is seeded from a saved attribute with the same name if there is one. display() lays the
 * Cols out in two groups with OK and cancel buttons. dispose() reports the current state to
 * onCommit unless cancel has set apply to false.
 */
package common.swing.component.table;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;

import common.base.dict.Dict;
import common.swing.component.MyButton;
import common.swing.component.MyCheckbox;
import common.swing.component.table.model.Column;
import common.swing.component.table.model.ColumnAttr;
import common.swing.component.table.model.ColumnAttrs;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import java.awt.Dimension;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class MyTableSettingsForm<R> extends JDialog {
	private static final Swing.IconProvider iconProvider = Swing.iconProvider(MyTableSettingsForm.class, "resources/icons/");
	private static final ImageIcon fixedIcon = iconProvider.icon("link-small.png");
	private static final ImageIcon unfixedIcon = iconProvider.icon("link-small-gray.png");
	private final MyTable<R> table;
	private final List<Col> cols = Lists.newArrayList();
	private final Set<String> alwaysVisibleColumns;
	private final Consumer<ColumnAttrs> onCommit;
	/**
	 * Starts true, so closing the window directly also commits; only cancel() clears it.
	 */
	private boolean apply = true;

	private class Col {
		public final Column column;
		public final MyCheckbox visibility;
		public final JideButton fixedWidth;
		private boolean isFixedWidth;
		private int width;

		/**
		 * With no saved attribute the column starts visible, unlocked and with width 0; the width
		 * is carried into attr() unchanged.
		 */
		public Col(Column column, Optional<ColumnAttr> savedAttr) {
			this.column = column;
			this.visibility = MyCheckbox.create(column.title).onChange(ch -> switchColumn(column, ch));
			this.fixedWidth = new JideToggleButton();
			if (alwaysVisibleColumns.contains(column.name)) visibility.setForeground(Colors.SOFT_BLACK);
			this.isFixedWidth = savedAttr.map(attr -> attr.isFixedWidth).orElse(false);
			this.width = savedAttr.map(attr -> attr.width).orElse(0);
			this.visibility.setSelected(savedAttr.map(attr -> !attr.hidden).orElse(true));
			updateFixedWidthButtonState();
			// Each press flips the lock flag and refreshes the icon and tooltip to match.
			fixedWidth.addActionListener(e -> {
				isFixedWidth = !isFixedWidth;
				updateFixedWidthButtonState();
			});
		}

		private void updateFixedWidthButtonState() {
			this.fixedWidth.setIcon(isFixedWidth ? fixedIcon : unfixedIcon);
			this.fixedWidth.setToolTipText(isFixedWidth ? "Разблокировать изменение ширины столбца" : "Заблокировать изменение ширины столбца");
		}

		public ColumnAttr attr() {
			return new ColumnAttr(column.name, !visibility.isSelected(), width, isFixedWidth);
		}
	}

	public MyTableSettingsForm(MyTable<R> table, List<String> alwaysVisibleColumns, ColumnAttrs attrs, Consumer<ColumnAttrs> onCommit) {
		super(SwingUtilities.getWindowAncestor(table));
		setTitle(Dict.$("tableSettings"));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.table = table;
		this.alwaysVisibleColumns = ImmutableSet.copyOf(alwaysVisibleColumns);
		this.onCommit = onCommit;
		// Only the first saved attribute whose name matches is used.
		table.columns().forEach(col -> cols.add(new Col(col, attrs.filter(attr -> attr.name.equals(col.name)).findFirst())));
	}

	/**
	 * Unchecking a column listed as always visible shows a message and re-checks the box through
	 * invokeLater, so the re-selection runs after the current change event has finished.
	 */
	private void switchColumn(Column column, MyCheckbox ch) {
		if (!ch.isSelected() && alwaysVisibleColumns.contains(column.name)) {
			Dialogs.message("Данный столбец не может быть скрыт", this);
			SwingUtilities.invokeLater(() -> ch.setSelected(true));
		}
	}

	public void display() {
		JComponent c = build();
		getContentPane().add(c);
		pack();
		int h = c.getPreferredSize().height;
		// Width is fixed at 340 and height is the content's preferred height plus 35; this is used
		// as both the minimum and the initial size.
		Dimension dim = new Dimension(340, h + 35);
		setMinimumSize(dim);
		setSize(dim);
		setLocationRelativeTo(table.getScrollPane());
		setVisible(true);
	}

	private JComponent build() {
		FormBuilder f = new FormBuilder("30px, 0px, $field, $fgap, $field");
		f.nextColumn();
		// The first half of the columns, rounded down, goes in the first group. With 7 columns
		// half is 3, so the builder moves on after the third item and the other 4 follow. With one
		// column half is 0 and no switch happens.
		int half = this.cols.size() / 2;
		int i = 0;
		for (Col col : cols) {
			f.compositeField(col.visibility, 4, col.fixedWidth);
			if (i + 1 == half) f.nextColumn();
			i++;
		}
		f.separator();
		f.buttons(MyButton.button("    OK     ", this::apply), MyButton.button("Отмена", this::cancel));
		return f.getPanel();
	}

	private void cancel() {
		apply = false;
		dispose();
	}

	private void apply() {
		apply = true;
		dispose();
	}

	@Override
	public void dispose() {
		if (apply) onCommit.accept(attrs());
		super.dispose();
	}

	private ColumnAttrs attrs() {
		return new ColumnAttrs(cols.stream().map(c -> c.attr()).collect(Collectors.toList()));
	}

}
