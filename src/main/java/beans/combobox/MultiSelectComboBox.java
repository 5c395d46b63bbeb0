/*
 * A combo box in which the user ticks several entries of a reference list, with the ticked set
 * reported as ids. The renderer draws each popup row as a checkbox and, on its first call,
 * attaches a mouse listener to the popup list. A click on the already highlighted row toggles that
 * text in the model and notifies the ItemSelectedListener objects. The closed box shows a label of
 * the joined names and a tooltip listing them. Ids can also be chosen in a catalog form opened by
 * select(), whose result arrives in formClosed.
 */
package beans.combobox;

import common.db.Conn;
import common.db.schema.DataSchema;
import common.swing.util.Swing;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.Component;
import java.awt.Event;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class MultiSelectComboBox extends DBComboBox {

    /**
     * Popup list captured by the renderer on its first call; it stays null until the popup has
     * been rendered once.
     */
    private JList list;
    /**
     * Listeners are called in the order added, and addItemSelectedListener keeps out duplicates.
     */
    private List<ItemSelectedListener> itemSelectedListeners = new ArrayList<ItemSelectedListener>();
    private static final int WIDTH = 150;
    
    
    public MultiSelectComboBox() {
        
        setRenderer(new MultiSelectRenderer());
        
        Swing.setWidth(this, WIDTH);
    }
    
    
    private void itemSelected(String text) {

        // The model is toggled first so that listeners notified next already see the new
        // selection.
        getCastModel().triggerBox(text);
        
        fireItemTriggered();
    }


    private void fireItemTriggered() {
        for (ItemSelectedListener l : itemSelectedListeners) {
            // Each listener gets a fresh Event whose source is this box, with id 0 and a null
            // argument.
            l.itemTriggered(new Event(this, 0, null));
        }
    }
    
    
    @Override
    public void setPopupVisible(boolean f) {
        
    }

    @Override
    public void setSelectedItem(Object obj) {

        super.setSelectedItem(obj);
        
        // fireControlChanged is inherited from DBComboBox and runs after the superclass has stored
        // the item.
        fireControlChanged();
    }

    
    
    public void setModel(MultiSelectComboBoxModel model) {
        super.setModel(model);
    }
    
    
    @Override
    public void processKeyEvent(KeyEvent e) {
    }    
    
    @Override
    public void clear() {
    	
        // The model is emptied before listeners are told, so they observe an empty id list.
        getCastModel().clear();
        
        fireItemTriggered();
    }

    
    public List<Integer> getIds() {
    	// With any other model the result is an empty list, so isClear reports true.
    	if(!(getModel() instanceof MultiSelectComboBoxModel)) {
    		return new ArrayList<Integer>();
    	}
        return ((MultiSelectComboBoxModel)getModel()).getIDs();
    }
    
    public void setIds(List<Integer> list) {
    	if(!(getModel() instanceof MultiSelectComboBoxModel)) {
    		return ;
    	}
        ((MultiSelectComboBoxModel)getModel()).setIDs(list);
    }
    
    
    /**
     * Выбор значений из справочника.
     */
    @Override
	protected void select() {

        // The form context reuses the model's connection and has this box as caller, which lets
        // formClosed recognise its own result. Multi-select mode is set and the current ids are
        // preselected.
        FormContext fc = new FormContext(this, ((MultiSelectComboBoxModel)getModel()).formContext.getConn());
        fc.setSelectedField("id");
        fc.setMultiSelectMode();
        fc.setParam("selected", getIds());
        
        fc.setSelectedObject(((MultiSelectComboBoxModel)getModel()).getReferredObjectSchema());
        FormManager.self.openForm(((MultiSelectComboBoxModel)getModel()).getCurrentReferredObject(), FormMode.CATALOG, 0, fc);

    }
	
	@Override
	public void formClosed(FormClosedEvent e) {
	    
	    // Closures of forms opened by other callers, or without a context, are ignored.
	    if (e.getContext()==null || !this.equals(e.getContext().getCaller()) || e.getContext()==null) return;
        
        // The ids chosen in the form replace the whole selection rather than adding to it.
        setIds(e.getContext().getSelectedIds());
        
        fireItemTriggered();
	}
	
    
    class MultiSelectRenderer implements ListCellRenderer {
    	
        private JLabel defaultLabel;
        private JCheckBox chbox;
        
        public MultiSelectRenderer() {
            
            defaultLabel = new JLabel(" ");
            chbox = new JCheckBox();
            
            MultiSelectComboBox.this.setOpaque(true);
            
            Swing.setWidth(defaultLabel, WIDTH);
            Swing.setHeight(chbox, 14);
            
            chbox.setBorderPaintedFlat(true);
        }

        public Component getListCellRendererComponent(JList listbox, Object obj, 
                int idx, boolean isSelected, boolean hasFocus) {

            // The popup list is only reachable as the renderer's parameter, so the first call
            // stores it and attaches the click listener exactly once.
            if (list == null) {
                list = listbox;
                
                list.addMouseListener(new MouseAdapter() {
                    public void mouseClicked(MouseEvent e) {
                        
                        JList list = MultiSelectComboBox.this.list;
                        
                        // locationToIndex returns the row nearest the click, or -1 when the list
                        // is empty, hence the range check.
                        int index = list.locationToIndex(e.getPoint());
                       
                        if (index >= 0 && index < list.getModel().getSize()) {
                            // A row toggles only when the clicked row is also the selected one.
                            // For example, clicking row 2 while row 2 is highlighted toggles the
                            // text at row 2.
                            if (index == list.getSelectedIndex()) {
                                MultiSelectComboBox.this.itemSelected((String) list.getModel().getElementAt(index));
                            }
                        }
                    }
                });
            }
            
            // A null value means the box has no current item, so only the summary label is shown.
            if (obj == null) {
            	
                updateInfo();
                
                return defaultLabel;
            }
            
            chbox.setText(obj.toString());
            chbox.setSelected(MultiSelectComboBox.this.getCastModel().isSelected(obj));
            
            if (isSelected) {
            	
                chbox.setBackground(listbox.getSelectionBackground());
                chbox.setForeground(listbox.getSelectionForeground());
            } else {
            	
                chbox.setBackground(listbox.getBackground());
                chbox.setForeground(listbox.getForeground());
            }
            
            
            updateInfo();
            
            
            MultiSelectComboBox.this.setToolTipText(MultiSelectComboBox.this.getCastModel().getSelectedItemsList());
            
            
            // Popup rows (idx 0 or more) get the checkbox. The box's own display area (idx -1) and
            // a closed popup get the summary label.
            return (MultiSelectComboBox.this.isPopupVisible() && idx != -1) ? chbox : defaultLabel;
        }
        
        
        public void updateInfo() {
        	
            // The label shows the sorted, comma-joined names, and its tooltip shows the HTML line
            // list.
            defaultLabel.setText(MultiSelectComboBox.this.getCastModel().getSelectedItemsText());
            defaultLabel.setToolTipText(MultiSelectComboBox.this.getCastModel().getSelectedItemsList());
            
            if(MultiSelectComboBox.this.getButton() != null) {
                
                MultiSelectComboBox.this.getButton().setToolTipText(MultiSelectComboBox.this.getCastModel().getSelectedItemsList());
            }
        }
    }

    /** 
     * @see beans.combobox.DBComboBox#createMyModel(java.lang.String, common.db.Conn)
     */
    @Override
    protected DBComboBoxModel createMyModel(String schemaName, Conn conn) {
        // The multi-select model is built from the schema looked up by name, with a new context on
        // the given connection.
        return new MultiSelectComboBoxModel(DataSchema.get(schemaName), new FormContext(conn));
    }

    
    @Override
    public MultiSelectComboBoxModel getCastModel() {
       
        ComboBoxModel model = getModel();
        // Yields null for any model that is not a MultiSelectComboBoxModel.
        return model instanceof MultiSelectComboBoxModel ? (MultiSelectComboBoxModel)model : null;
        
    }
    
    /**
     * Добавление слушателя переключения элементов списка.
     */
    public void addItemSelectedListener(ItemSelectedListener l) {
        // A listener already present is not added twice, so it is notified once per toggle.
        if (!itemSelectedListeners.contains(l)) {
            itemSelectedListeners.add(l);
        }
    }
    
    /** 
     * @see beans.combobox.DBComboBox#isClear()
     */
    @Override
    public boolean isClear() {
        // The box counts as clear when no ticked text maps to a loaded key.
        return getIds().size()==0;
    }
    
	
}
