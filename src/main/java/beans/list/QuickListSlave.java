/*
 * Receiver of filtered items, a selected index and the value meaning all.
 */
package beans.list;

import java.util.Collection;

public interface QuickListSlave<T> {
    void setItems(Collection<T> items, boolean reset);
    void setSelectedIndex(int selectedIndex);
    void setAllValue(T value);
}
