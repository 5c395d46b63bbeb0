package common.swing.component.table;

import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import java.awt.event.MouseEvent;

/**
 * Header click sorting for MyTable; clicks on the multi-select column header select rows instead
 * of sorting.
 */
public class MyTableComparatorChooser<R> extends TableComparatorChooser<R> {
    private final MyTable<R> table;

    public MyTableComparatorChooser(MyTable<R> table, SortedList<R> sortedList, Object strategy) {
        super(table, sortedList, strategy);
        this.table = table;
    }

    @Override
    protected boolean isSortingMouseEvent(MouseEvent e) {
        if (table.isMultiSelectEnabled() && table.getColumnModel().getColumnIndexAtX(e.getX()) == 0) {
            return false;
        }
        return super.isSortingMouseEvent(e);
    }
}
