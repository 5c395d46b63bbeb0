/*
 * Holds the ticked entries as display strings and maps them to ids through the inherited parallel
 * items and keys lists, where the item at index i has key i. triggerBox toggles one string and
 * setIDs replaces the whole set. getIDs maps the strings back to keys in list order. The base
 * model's single-id methods act on this set, while the Swing selected item is a separate checkbox
 * slot.
 */
package beans.combobox;

import common.db.schema.ObjectSchema;

import forms.FormContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;

public class MultiSelectComboBoxModel extends DBComboBoxModel {

    /**
     * Entries stay unique because triggerBox and setIDs both check contains before adding.
     */
    private List<String> selectedItems = new ArrayList<String>();

    private JCheckBox selectedCheckbox;
    
    public MultiSelectComboBoxModel(ObjectSchema referredObjectSchema, String field, FormContext formContext, int objectId) {
        super(referredObjectSchema, field, formContext, objectId);
    }
    
    public MultiSelectComboBoxModel(ObjectSchema referredObjectSchema, FormContext formContext) {
        super(referredObjectSchema, formContext);
    }

    
    public Object getSelectedItem() {
        // Stays null until a JCheckBox is passed to setSelectedItem.
        return selectedCheckbox;
    }
    
    public void setSelectedItem(Object selected) {
        
        // Values that are not JCheckBox instances are ignored and leave the previous value in
        // place.
        if(selected instanceof JCheckBox) {
            this.selectedCheckbox = (JCheckBox) selected;
        }
    }
    
    
    protected void load(int step) {
        
        super.load(step);

    }

    protected void load(int oldSize, int newSize) {
       
        super.load(oldSize, newSize);
        
    }
    
    protected boolean isSelected(int idx) {
        // A negative index, such as the display area's -1, is never selected.
        return idx>=0?selectedItems.contains(getElementAt(idx)):false;
    }
    
    protected boolean isSelected(Object obj) {
        return selectedItems.contains(obj);
    }
    
    /**
     * Получение текста для элемента выбора.
     */
    public String getSelectedItemsText() {
        
        StringBuilder sb = new StringBuilder();

        // The sort is done in place, so getSelectedItemsList and getIDs' loop also see
        // alphabetical order afterwards. For example, ["b","a"] becomes " a, b".
        Collections.sort(selectedItems);

        for (String s : selectedItems) {

            if (sb.length() > 0) {
                sb.append(", ");
            }

            sb.append(s);
        }

        // A leading space is always added, so an empty selection yields " ".
        sb.insert(0, " ");
        

        return sb.toString();
    }

    public String getSelectedItemsList() {
        StringBuilder sb = new StringBuilder();

        for (String s : selectedItems) {

            // Every entry ends with <br>. A non-empty result gets an <html> prefix so Swing
            // renders it as lines, for example "<html>a<br>b<br>".
            sb.append(s).append("<br>");
        }

        if (sb.length()==0) {
            sb.append(" [ Не выбрано ни одного элемента ] ");
        }else{
            sb.insert(0, "<html>");
        }

        return sb.toString();
    }    
    
    
    
    /**
     * Переключение выбора объекта в списке.
     * 
     * @param selected
     */
    public void triggerBox(String selected) {
        if (selected == null)
            return;

        // A present string is removed and an absent one is added. For example, toggling "a" twice
        // leaves the set unchanged.
        if (!selectedItems.contains(selected)) {
            selectedItems.add(selected);
        } else if (selectedItems.contains(selected)) {
            selectedItems.remove(selected);
        }

        // A string not in items gives -1, so the change event covers -1..-1.
        int idx = items.indexOf(selected);

        fireContentsChanged(MultiSelectComboBoxModel.this, idx, idx);
    }

    
    /**
     * Получение идентификаторов выбраных объектов.
     */
    public List<Integer> getIDs() {
        
        List<Integer> idList = new ArrayList<Integer>();
        List<Integer> selectedIndexes = new ArrayList<Integer>();

        for (String item : selectedItems) {
            // Ticked strings no longer in the loaded items are skipped.
            if (items.contains(item)) {
                selectedIndexes.add(items.indexOf(item));
            }
        }

        // Indexes are sorted so ids follow list order, not tick order. For example, with items
        // [x,y,z], keys [7,8,9] and ticked [z,x], the indexes [2,0] become [0,2] and the ids
        // become [7,9].
        Collections.sort(selectedIndexes);

        for (Integer key : selectedIndexes) {
            idList.add(keys.get(key));
        }

        return idList;
    }

    /**
     * Выбор объектов из списка по идентификаторам.
     * 
     * @param ids
     */
    public void setIDs(List<Integer> ids) {

        selectedItems.clear();
        
        
        for (Integer key : ids) {
            // Ids without a loaded key are dropped, and repeated ids give one entry.
            if (keys.contains(key)) {
                
                String value = items.get(keys.indexOf(key));
                
                if (!selectedItems.contains(value)) {
                    selectedItems.add(value);
                }
            }
        }

        fireContentsChanged(this, -1, -1);
    }

    
    
    /** 
     * @see beans.combobox.DBComboBoxModel#getID()
     */
    @Override
    public int getID() {
        List<Integer> ids = getIDs();
        // Returns the first id in list order, or Integer.MAX_VALUE when nothing is ticked.
        return ids.size()>0?ids.get(0):Integer.MAX_VALUE;
    }
    
    /** 
     * @see beans.combobox.DBComboBoxModel#setID(int)
     */
    @Override
    public void setID(int id) {
        List<Integer> ids = new ArrayList<Integer>(1);
        ids.add(id);
        // A single id replaces the whole selection instead of being added to it.
        setIDs(ids);
    }
    
    /** 
     * @see beans.combobox.DBComboBoxModel#clear()
     */
    @Override
    public void clear() {
        // Clearing is setIDs with an empty list, which also fires a change event.
        setIDs(new ArrayList<Integer>());
    }
    
    
}
