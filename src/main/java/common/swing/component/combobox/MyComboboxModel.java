package common.swing.component.combobox;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.MutableComboBoxModel;

public class MyComboboxModel<E> extends AbstractListModel implements ComboBoxModel, MutableComboBoxModel
{
    List<E> items;
    E selectedObject;

    public MyComboboxModel() {
        this.items = Lists.newArrayList();
    }

    public MyComboboxModel(E[] items) {
        this.items = Lists.newArrayList(items);
    }

    public MyComboboxModel(Collection<E> items) {
        this.items = Lists.newArrayList(items);
    }

    public void setSelectedItem(Object anObject) {
        // Fires only on a real change, compared with equals; selecting an equal object again does
        // nothing.
        if ((selectedObject != null && !selectedObject.equals( anObject )) ||
            selectedObject == null && anObject != null) {
            selectedObject =(E) anObject;
            // Indexes -1,-1 are the Swing convention for a selection change rather than a content
            // change.
            fireContentsChanged(this, -1, -1);
        }
    }

    public Object getSelectedItem() {
        return selectedObject;
    }

    public int getSize() {
        return items.size();
    }

    /**
     * Out-of-range indexes give null instead of throwing, so renderers may ask for index -1.
     */
    public E getElementAt( int index ) {
        if (index >= 0 && index < items.size())
            return items.get(index);
        else
            return null;
    }

    /**
     * Returns the index-position of the specified object in the list.
     *
     * @param anObject  the object
     * @return an int representing the index position, where 0 is
     *         the first position
     */
    public int getIndexOf(Object anObject) {
        return items.indexOf(anObject);
    }

    /**
     * Adds an item at the end of the model.
     *
     * @param anObject  the Object to be added
     */
    @Override
    public void addElement(Object anObject) {
        items.add((E) anObject );
        fireIntervalAdded( this, items.size()-1, items.size()-1 );
        // The first non-null element added to an empty model with no selection becomes selected
        // automatically.
        if ( items.size() == 1 && selectedObject == null && anObject != null ) {
            setSelectedItem( anObject );
        }
    }

    /**
     * Adds an item at a given index.
     *
     * @param anObject  the Object to be added
     * @param index     location to add the item
     */
    @Override
    public void insertElementAt(Object anObject, int index) {
        items.add(index, (E) anObject);
        fireIntervalAdded( this, index, index );
    }

    /**
     * Removes the element at <code>index</code> from the model.
     * If the element was selected, the selection is reset to null so that nothing is selected.
     * @param index location of item to remove
     */
    @Override
    public void removeElementAt(int index) {
        // Identity comparison: an equal but distinct selected object keeps its selection.
        if ( getElementAt( index ) == selectedObject ) {
            setSelectedItem(null);
        }
        items.remove( index );
        fireIntervalRemoved(this, index, index);
    }

    /**
     * Removes the specified object from the model
     *
     * @param anObject the Object to be removed
     */
    @Override
    public void removeElement(Object anObject) {
        int index = items.indexOf(anObject);
        if ( index != -1 ) {
            removeElementAt( index );
        }
    }

    /**
     * Empties the list.
     */
    public void removeAllElements() {
        if(items.size() > 0) {
            int firstIndex = 0;
            int lastIndex = items.size() - 1;
            items.clear();
            // The selection is reset without a contents-changed event, unlike
            // setSelectedItem(null).
            selectedObject = null;
            fireIntervalRemoved(this, firstIndex, lastIndex);
        } else {
            selectedObject = null;
        }
    }


    /**
     * Fires no event; views learn of the change only through fireAddingFinished.
     */
    public void add(E item) {
        items.add(item);
    }

    public void addAll(Collection<E> items) {
        this.items.addAll(items);
    }

    /**
     * Reports the whole list as added, including items already present before this batch; an empty
     * list fires nothing.
     */
    public void fireAddingFinished() {
        if (items.isEmpty())
            return;

        fireIntervalAdded(this, 0, items.size() - 1);
    }

    /**
     * Repaints only the selected row; does nothing when nothing is selected or the selection is
     * not in the list.
     */
    public void fireSelectedItemChanged() {
        if (getSelectedItem() == null)
            return;

        int selectedItemIndex = items.indexOf(getSelectedItem());
        if (selectedItemIndex == -1)
            return;

        fireContentsChanged(this, selectedItemIndex, selectedItemIndex);
    }
}
