/*
 * Keeps a list of documents in sync with a small set of edit controls that stand in for a table.
 * With zero or one document, the folded controls show and edit the first document. With several
 * documents, the multi-folded labels show the distinct values of each field instead. Control edits
 * flow through foldedChanged into the list, and list changes flow back through fireTableChanged,
 * which refills the controls and then notifies listeners. Two flags, updateLock and tableLock,
 * stop these two directions from feeding into each other. The expand button either shows the
 * inline table (embedded mode) or opens a separate window over the same list.
 */
package beans;

import beans.combobox.DBComboBox;
import beans.field.CurrencyField;
import beans.field.ReferenceField;
import beans.field.TextField;
import beans.tf.Table;
import beans.tf.TableFramework;

import common.db.Conn;
import beans.field.NumberField;
import common.swing.util.Swing;

import core.forms.AbstractForm;

import document.model.Document;
import document.model.DocumentList;

import filter.model.OldFilter;

import forms.FormContext;
import forms.FormManager;
import forms.FormMode;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import validation.ChangeEvent;
import validation.ChangeListener;

import view.schema.FieldView;
import view.schema.ObjectView;

public class TableFolder {
        /**
         * Caption components, shown whenever the folder is collapsed, whatever the document count.
         */
        private List<Component> labels = new ArrayList<Component>();
        /**
         * Edit controls for the fields of the first document; each must be named after its field,
         * and only ReferenceField and JTextField instances write back.
         */
        private List<Component> folded = new ArrayList<Component>();
        /**
         * Labels named by a field path that summarise all documents when there are two or more;
         * clicking a JLabel among them switches mode.
         */
        private List<Component> multiFolded = new ArrayList<Component>();
        /**
         * Inline table view, used only in embedded mode; the window-mode constructor leaves it
         * unset.
         */
        TableFramework tf;

        /**
         * updateLock is held while code writes into the controls, so their change events are not
         * copied back into the list; expanded says whether the inline table, rather than the
         * folded controls, is showing.
         */
        private boolean updateLock, embeddedMode, expanded;
        protected JButton expandButton = new JButton("\u2026");

        private Conn conn;
        private DocumentList table;
        private List<FolderListener> listeners = new ArrayList<FolderListener>();
        /**
         * Set for the length of foldedChanged, so control events raised while it refreshes the
         * controls cannot start a second write.
         */
        private boolean tableLock = false;
        /**
         * When true, the folder window is opened with the read-only parameter.
         */
        private boolean readOnlyFolderWindow;

        /**
         * Embedded-mode folder with no caption components.
         */
        public TableFolder(Component[] folded, Component[] multiFolded, TableFramework tf, DocumentList table, Conn conn) {
                this(new Component[0], folded, multiFolded, tf, table, conn);
        }

        /**
         * Embedded mode: the expand button toggles tf's table inline instead of opening a window.
         */
        public TableFolder(Component[] labels, Component[] folded, Component[] multiFolded, TableFramework tf, DocumentList table, Conn conn) {
                this.labels = Arrays.asList(labels);
                this.folded = Arrays.asList(folded);
                this.multiFolded = Arrays.asList(multiFolded);
                this.tf = tf;
                this.table = table;
                this.conn = conn;
                this.embeddedMode = true;
                initControls();
        }

        /**
         * Window mode: tf stays null and the expand button opens a separate form over the list.
         */
        public TableFolder(Component[] folded, Component[] multiFolded, DocumentList table, Conn conn, AbstractForm form) {
                this.labels = Collections.emptyList();
                this.folded = Arrays.asList(folded);
                this.multiFolded = Arrays.asList(multiFolded);
                this.table = table;
                this.conn = conn;
                this.embeddedMode = false;
                initControls();
        }

        private void initControls() {
                // The call reads the first folded control, so it is skipped when there are none.
                if (folded.size() > 0)
                        Swing.clipNoMargin(expandButton, (JComponent) folded.get(0));
                expandButton.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                        switchMode();
                                }
                        });
                Swing.setWidth(expandButton, 20);
                Swing.bold(expandButton);

                // Every user edit in a folded ReferenceField or JTextField is routed to
                // foldedChanged; insert, remove and attribute changes on a text document all count
                // as edits.
                for (Component component : folded)
                        if (component instanceof ReferenceField)
                                ((ReferenceField) component).addChangeListener(new ChangeListener() {
                                                @Override
                                                public void controlValueChanged(ChangeEvent e) {
                                                        foldedChanged();
                                                }
                                        });
                        else if (component instanceof JTextField)
                                ((JTextField) component).getDocument().addDocumentListener(new DocumentListener() {
                                                @Override
                                                public void insertUpdate(DocumentEvent e) {
                                                        foldedChanged();
                                                }

                                                @Override
                                                public void removeUpdate(DocumentEvent e) {
                                                        foldedChanged();
                                                }

                                                @Override
                                                public void changedUpdate(DocumentEvent e) {
                                                        foldedChanged();
                                                }
                                        });
                // Only JLabel multi-folded components react to clicks, acting as a second expand
                // control.
                for (Component component : multiFolded)
                        if (component instanceof JLabel)
                                component.addMouseListener(new MouseAdapter() {

                                                @Override
                                                public void mouseClicked(MouseEvent e) {
                                                        switchMode();
                                                }
                                        });
        }

        /**
         * In embedded mode this toggles the inline table; in window mode expanded is left alone
         * and each call asks FormManager to open the folder window.
         */
        private void switchMode() {
                if (embeddedMode) {
                        expanded = !expanded;
                        update();
                } else
                        showWindow();
        }

        /**
         * Controls and listeners are refreshed before visibility changes, so the controls already
         * hold current values when they appear.
         */
        public void update() {
                fireTableChanged();
                setVisibility();
        }

        protected void updateMultiFolded() {
                // With one or no document the multi-folded labels are hidden, so their text is
                // left as it is.
                if (table == null || table.size() <= 1)
                        return;
                ObjectView objectView = table.getObjectView();
                for (Component component : multiFolded)
                        if (component instanceof JLabel) {
                                if (component.getName() == null)
                                        throw new RuntimeException(
                                                "Multi-folded label must have the name of the field.");
                                FieldView view = objectView.getFieldByPath(component.getName());
                                // A label whose path is not found in the object view keeps its old
                                // text.
                                if (view != null) {
                                        StringBuilder buf = new StringBuilder();
                                        StringBuilder fullBuf = new StringBuilder();
                                        // Display strings already emitted; duplicates are dropped
                                        // so each distinct value appears once, in first-seen
                                        // order.
                                        Set names = new HashSet();
                                        for (Document doc : table) {
                                                String display = (String) view.getDisplayValue(doc.getPaths(), doc.getFields());
                                                if (display == null)
                                                        display = "";
                                                if (names.contains(display))
                                                        continue;
                                                // A separator is added only before a non-empty entry
                                                // that follows earlier output, and spaces later
                                                // become &nbsp; so the HTML does not wrap. For
                                                // displays "A B", "", "A B", "C" the label becomes
                                                // A&nbsp;B,&nbsp;C and the tooltip A&nbsp;B<br>C.
                                                if (buf.length() > 0 && !"".equals(display)) {
                                                        buf.append(", ");
                                                        fullBuf.append("<br>");
                                                }
                                                buf.append(display);
                                                fullBuf.append(display);
                                                names.add(display);
                                        }
                                        ((JLabel) component).setText("<html><b><nobr>"
                                                + buf.toString().replaceAll(" ", "&nbsp;"));
                                        ((JLabel) component).setToolTipText("<html>"
                                                + fullBuf.toString().replaceAll(" ", "&nbsp;"));
                                }
                        }
        }

        public void setVisibility() {
                setVisibilityForExpandedControls();
                setVisibilityForFoldedControls();
        }

        protected boolean isExpanded() {
                return expanded;
        }

        protected void setVisibilityForFoldedControls() {
                setVisibilityForFoldedControls(expanded);
        }

        /**
         * Collapsed: captions show, plus folded controls for zero or one document or multi-folded
         * labels for several. Expanded: all three groups hide.
         */
        protected void setVisibilityForFoldedControls(boolean expanded) {
                for (Component component : labels)
                        component.setVisible(!expanded);
                for (Component component : folded)
                        component.setVisible(!expanded && !isMulti());
                for (Component component : multiFolded)
                        component.setVisible(!expanded && isMulti());
        }

        public boolean isMulti() {
                return table != null && table.size() > 1;
        }

        /**
         * Window mode leaves the inline table alone; column sizes are recalculated only when the
         * table becomes visible.
         */
        private void setVisibilityForExpandedControls() {
                if (embeddedMode) {
                        tf.getJTable().setVisible(expanded);
                        if (expanded)
                                tf.updateColumnSizes();
                        tf.getPane().setVisible(expanded);
                }
        }

        public JButton getExpandButton() {
                return expandButton;
        }

        /**
         * Copies the folded controls into the list. Events are ignored while updateFolded or clear
         * are writing the controls (updateLock), and while this method is already running
         * (tableLock).
         */
        private void foldedChanged() {
                if (updateLock)
                        return;
                if (tableLock)
                        return;
                tableLock = true;
                // empty stays true unless some ReferenceField holds a value or some JTextField has
                // non-empty text.
                boolean empty = true;
                for (Component component : folded)
                        if ((component instanceof ReferenceField && !((ReferenceField) component).isClear())
                                || (component instanceof JTextField
                                        && ((JTextField) component).getText() != null && !""
                                                .equals(((JTextField) component).getText())))
                                empty = false;
                // A folder made of a single ReferenceField treats clearing it as deleting every
                // document. With more fields, blanking them all keeps the existing first document
                // with blank values.
                if (folded.size() == 1 && folded.get(0) instanceof ReferenceField
                        && ((ReferenceField) folded.get(0)).isClear()) {
                        if (table.size() > 0)
                                table.removeAll();
                } else {
                        // Nothing typed and nothing stored: no empty document is created.
                        if (empty && table.size() == 0) {
                        } else {
                                Document doc;
                                // Only the first document is edited; when the list is empty, a new
                                // one named after the list is added first.
                                if (table.size() > 0)
                                        doc = table.getDocument(0);
                                else {
                                        doc = new Document(table.getName());
                                        table.add(doc);
                                }
                                for (Component component : folded) {
                                        if (component.getName() == null)
                                                throw new RuntimeException(
                                                        "Folded field must have a name.");
                                        // The name is read through a DBComboBox cast, so each
                                        // ReferenceField here must also be a DBComboBox.
                                        // NumberField stores getInt, CurrencyField its value and
                                        // TextField its text; other types are not written.
                                        if (component instanceof ReferenceField)
                                                doc.updateValue(((DBComboBox) component).getName(),
                                                        ((ReferenceField) component).getID(), conn);
                                        else if (component instanceof NumberField) {
                                                NumberField field = (NumberField) component;
                                                doc.updateValue(field.getName(), field.getInt(), conn);
                                        } else if (component instanceof TextField) {
                                                TextField field = (TextField) component;
                                                doc.updateValue(field.getName(), field.getText(), conn);
                                        } else if (component instanceof CurrencyField) {
                                                CurrencyField field = (CurrencyField) component;
                                                doc.updateValue(field.getName(), field.getValue(), conn);
                                        }
                                }
                        }
                }
                // Runs while tableLock is still held, so control events caused by the refresh are
                // ignored.
                fireTableChanged();
                tableLock = false;
        }

        /**
         * Controls and labels are refreshed before listeners run, so listeners see controls that
         * match the list.
         */
        public void fireTableChanged() {
                updateFolded();
                updateMultiFolded();
                for (FolderListener listener : listeners)
                        listener.tableChanged(this);
        }

        /**
         * updateLock keeps the setters below from firing foldedChanged and writing back.
         */
        public void updateFolded() {
                updateLock = true;
                // With several documents the folded controls are hidden and left untouched.
                if (table.size() == 1) {
                        Document doc = table.getDocument(0);
                        for (Component component : folded) {
                                // The value is read as an int for every component, but only
                                // reference and number controls use it; each setter runs only when
                                // the value differs, avoiding needless change events.
                                int value = doc.getInt(component.getName());
                                if (component instanceof ReferenceField) {
                                        if (((ReferenceField) component).getID() != value)
                                                ((ReferenceField) component).setID(value);
                                } else if (component instanceof NumberField) {
                                        // A stored zero does not overwrite the field: a
                                        // NumberField showing 5 keeps 5 when the document holds 0.
                                        if (value != 0 && !String.valueOf(value).equals(((NumberField) component).getText()))
                                                ((NumberField) component).setText(String.valueOf(value));
                                } else if (component instanceof TextField) {
                                        if (!doc.getString(component.getName()).equals(
                                                ((TextField) component).getText()))
                                                ((TextField) component).setText(doc.getString(component
                                                        .getName()));
                                } else if (component instanceof CurrencyField) {
                                        BigDecimal bigDecimal = doc.getCurrency(component.getName());
                                        BigDecimal controlValue = ((CurrencyField) component).getValue();
                                        // A null control value counts as zero, so a stored zero
                                        // does not rewrite an empty field.
                                        if (controlValue == null)
                                                controlValue = BigDecimal.ZERO;
                                        if (!bigDecimal.equals(controlValue))
                                                ((CurrencyField) component)
                                                        .setValue(bigDecimal);
                                }
                        }
                } else if (table.isEmpty()) {
                        // An empty list blanks the reference and text controls.
                        for (Component component : folded)
                                if (component instanceof ReferenceField)
                                        ((ReferenceField) component).clear();
                                else if (component instanceof JTextField)
                                        ((JTextField) component).setText("");
                }
                updateLock = false;
        }

        public void setEnabled(boolean enabled) {
                expandButton.setEnabled(enabled);
                for (Component component : folded)
                        component.setEnabled(enabled);
                for (Component component : multiFolded)
                        component.setEnabled(enabled);
                for (Component component : labels)
                        component.setEnabled(enabled);
        }

        /**
         * Blanks the controls and multi-folded labels without touching the list; updateLock stops
         * the blanking from being written back.
         */
        public void clear() {
                updateLock = true;
                for (Component component : folded)
                        if (component instanceof ReferenceField)
                                ((ReferenceField) component).clear();
                        else if (component instanceof NumberField)
                                ((NumberField) component).setText("");
                        else if (component instanceof TextField)
                                ((TextField) component).setText("");
                for (Component component : multiFolded)
                        if (component instanceof JLabel)
                                ((JLabel) component).setText("");
                updateLock = false;
                // When expanded in embedded mode, collapsing goes through update(), which refills
                // the folded controls from the list right after they were blanked.
                if (expanded)
                        switchMode();
                setVisibility();
        }

        public void addListener(FolderListener listener) {
                listeners.add(listener);
        }

        /**
         * Replaces the list without refreshing; call update afterwards to sync the controls.
         */
        public void setTable(DocumentList table) {
                this.table = table;
        }

        public void setEmbeddedMode(boolean embeddedMode) {
                this.embeddedMode = embeddedMode;
        }

        protected void hideWindow() {
        }

        /**
         * The window reads these parameters by name. Read-only is signalled by the key's presence,
         * and its value is null. Closing the window calls update on this folder.
         */
        protected void showWindow() {
                FormContext formContext = new FormContext(this, conn);
                formContext.setParam("table", table);
                formContext.setParam("folder-filters", getFolderCatalogFilters());
                if (readOnlyFolderWindow)
                        formContext.setParam("read-only", null);
                FormManager.self.openForm("table_folder_window", FormMode.FORM, 0,
                        formContext);
        }

        /**
         * Hook for subclasses to pass selection filters to the window; the default passes none.
         */
        protected Collection<OldFilter> getFolderCatalogFilters() {
                return Collections.emptyList();
        }

        public Table getTable() {
                return table;
        }

        /**
         * Returns null rather than throwing for an index past the end.
         */
        public Component getFolded(int i) {
                return folded.size() > i ? folded.get(i) : null;
        }

        /**
         * The argument is the inverse of expanded: setFolded(true) collapses.
         */
        public void setFolded(boolean folded) {
                this.expanded = !folded;
                update();
        }

        public void setReadOnlyFolderWindow(boolean readOnlyFolderWindow) {
                this.readOnlyFolderWindow = readOnlyFolderWindow;
        }
}
