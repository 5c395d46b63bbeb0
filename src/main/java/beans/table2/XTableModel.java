/*
 * Table model that can hold back all change events while deferred updating is on.
 */
package beans.table2;

import javax.swing.event.TableModelEvent;

public  class XTableModel extends AttributiveCellTableModel {
private boolean deferredUpdating = false;
@Override
public void fireTableChanged(TableModelEvent event)
{
	if(!deferredUpdating)
		super.fireTableChanged(event);
}
public void setDeferredUpdating(boolean deferredUpdating)
{
	// Events fired while this is true are dropped, not queued; turning it off does not replay
	// them.
	this.deferredUpdating =  deferredUpdating;
}
@Override
public Class<?> getColumnClass(int columnIndex)
{
	return super.getColumnClass(columnIndex);
}
}
