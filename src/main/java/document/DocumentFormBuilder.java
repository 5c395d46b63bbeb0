/*
 * Builds the Swing panel of a document form: the visible header fields in one or two label/control
 * columns, then a titled table panel for each table of the view manager, then a separator and the
 * form's bottom panel. build() first asks getColumnLayout and getRowLayout for FormLayout specs,
 * and both depend on nrows() and ncolumns(), which count the fields that are visible in the
 * document and viewable under the access manager. While placing fields it fills the owning form's
 * control sequence and its per-column label widths and field lists. While placing tables it
 * registers each table framework in the form's map and adds Add, Edit and Remove buttons according
 * to access rights.
 */
package document;

import access.OldAccessManager;

import beans.field.DateField;
import beans.tf.TableViewManager;

import bl.BL;
import bl.Pointcut;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.ButtonStackBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.FormLayout;

import config.Schema;

import document.model.DocumentTableFramework;

import forms.FormContext;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import view.builder.OldFormBuilder;
import view.schema.FieldView;

public class DocumentFormBuilder extends AbstractFormBuilder {

    /**
     * Если количество полей одного документа превышает MAX_FIELDS_IN_COLUMN, выводим их в две колонки, иначе использум одну колонку
     */
    public static final int MAX_FIELDS_IN_COLUMN = 10; 

    /**
     * Минимально возможная высота панели с таблицей
     */
    public static final int MIN_TABLE_PANEL_HEIGHT = 190;

    /**
     * Минимально возможная высота панели с кнопками внизу формы
     */
    public static final int MIN_BOTTOM_BUTTON_BAR_HEIGHT = 75;

    /**
     * Минимально возможная высота ряда, содержащего
     * поле со смещением, увеличивающим высоту ряда, и поле без смеещения
     */
    public static final int ROW_HEIGHT = 38;
    
    /**
     * Минимально возможная высота нижней кнопочной панели
     */
    public static final int BOTTOM_BAR_HEIGHT = 25;

    /**
     * Form being built; this builder reads its field controls and fills its control sequence,
     * column lists and table map.
     */
    protected OldDocumentForm docForm;
    /**
     * The form's view manager, the source of the field and table descriptions.
     */
    protected DocumentViewManager vm;

    /**
     * Высота таблицы, если в её описании высота не задана
     */
    private static final int DEFAULT_TABLE_HEIGHT = 100;

    public DocumentFormBuilder(OldDocumentForm docForm) {
        this.docForm = docForm;
        this.vm = docForm.vm;
    }

    /**
     * The row spec must be computed before any field is added, because it fixes how many field
     * rows come before the first table row.
     */
    public JPanel build() {
        OldFormBuilder builder = new OldFormBuilder(getColumnLayout(), getRowLayout());

        buildTopFormComponents(builder);
        addTablePanelsAndBottomButtons(builder);

        return builder.getPanel();
    }

    /**
     * Visible fields are added in view-manager order; the first nrows() go to column one, and when
     * index reaches nrows() the builder moves to the second column, so 13 fields fill 7 rows and
     * then 6.
     */
    protected void buildTopFormComponents(OldFormBuilder builder) {
        int index = 0;
        for (FieldView fieldView : vm.getFields()) {
            if (!isFieldVisible(fieldView)) {
                continue;
            } else {
                if (index == nrows()) {
                    builder.nextColumn();
                }
                Component fieldControl = docForm.getFieldControl(fieldView);
                // Panels are left out of the focus sequence; for a scroll pane the wrapped view is
                // added instead of the scroll pane.
                if (!(fieldControl instanceof JPanel)) {
                    if (fieldControl instanceof JScrollPane) {
                        docForm.controlSequence.add(((JScrollPane)fieldControl).getViewport().getView());
                    } else {
                        docForm.controlSequence.add(fieldControl);
                    }
                }
                // A date field is put in a bar with trailing glue so it keeps its own width
                // instead of being stretched by the growing fill column.
                if (fieldControl instanceof DateField) {
                    ButtonBarBuilder bar = new ButtonBarBuilder();
                    bar.addFixed((JComponent)fieldControl);
                    bar.addGlue();
                    fieldControl = bar.getPanel();
                }

                Integer labelLength = addControlWithLabelAndGetLabelWidth(builder, fieldView, fieldControl);
                // Label widths and controls are recorded per column in the form, in the order the
                // fields were added.
                if (index < nrows()) {
                    docForm.firstColumnLabelsLengths .add(labelLength);
                    docForm.firstColumnFields.add(fieldControl);
                } else {
                    docForm.secondColumnLabelsLengths.add(labelLength);
                    docForm.secondColumnFields.add(fieldControl);
                }

                index++;
            }
        }
    }

    /**
     * The width is measured on a fresh JLabel with the same text; the label placed by the builder
     * is not inspected.
     */
    protected Integer addControlWithLabelAndGetLabelWidth(OldFormBuilder builder, FieldView fieldView, Component fieldControl) {
        builder.add(fieldView.getLabel(), fieldControl);
        return (int)(new JLabel(fieldView.getLabel())).getPreferredSize().getWidth();
    }

    /**
     * A field is shown only if its description marks it visible in the document and the access
     * manager allows viewing it for this form's object.
     */
    protected boolean isFieldVisible(FieldView fieldView) {
        return fieldView.isVisibleInDocument()
            && OldAccessManager.self().canViewField(docForm.getObjectName(), fieldView.getName());
    }

    /**
     * Each field column is a right-aligned label, a 3dlu gap and a growing control; the two-column
     * variant joins two such triples with a 7dlu gap, giving seven columns.
     */
    public String getColumnLayout() {
        String fieldLayout = "";
        if (ncolumns() == 1) {
            fieldLayout = "right:pref, 3dlu, fill:d:grow";
        } else {
            fieldLayout = "right:pref, 3dlu, fill:d:grow, 7dlu, right:pref, 3dlu, fill:d:grow";
        }
        return fieldLayout;
    }

    /**
     * With 3 field rows and one table this gives p, 3dlu, p, 3dlu, p, 5dlu, p, 5dlu, fill:d:grow,
     * 5dlu, p, 5dlu, p: the field rows, then for each table a separator row, gap, growing table
     * row and gap, then the closing separator, gap and bottom panel row.
     */
    public String getRowLayout() {
        String rowLayout = "";
        for (int i = 1; i <= nrows()-1; i++) {
            rowLayout += "p, 3dlu, ";
        }
        rowLayout += "p, 5dlu";
        
        for (int i =  0; i < docForm.vm.getTables().size(); i++) {
            rowLayout += ", p, 5dlu, fill:d:grow, 5dlu";
        }
        return rowLayout + ", p, 5dlu, p";
    }

    /**
     * Recounted on every call, so nrows() and ncolumns() reflect the current access rights each
     * time they are asked.
     */
    protected int getVisibleFieldCount() {
        int count = 0;
        for (FieldView fieldView : docForm.vm.getFields()) {
            if (isFieldVisible(fieldView)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Up to 10 fields there is one row per field; above that it is half the count rounded up, e.g.
     * 13 fields give 7 rows and 12 give 6.
     */
    public int nrows() {
        return getVisibleFieldCount() <= MAX_FIELDS_IN_COLUMN ? getVisibleFieldCount() : (getVisibleFieldCount()%2 == 0 ? getVisibleFieldCount()/2 : getVisibleFieldCount()/2+1);
    }

    public int ncolumns() {
        return getVisibleFieldCount() <= MAX_FIELDS_IN_COLUMN ? 1 : 2;
    }

    /**
     * For each table it adds a separator titled with the table's plural name and then the table's
     * panel, followed by an untitled separator and the bottom panel. This order has to match the
     * table rows and trailing rows of getRowLayout. The returned total counts 190 for each table
     * with no height set plus 75 for the buttons, e.g. two unsized tables give 455.
     */
    private int addTablePanelsAndBottomButtons(OldFormBuilder builder) {
        int height = 0;
        for (TableViewManager tableViewManager : vm.getTables()) {
            String label = tableViewManager.getPluralName();
            
            int formTableHeight = tableViewManager.getHeight();
            formTableHeight = formTableHeight != 0 ? formTableHeight : 0;

            builder.addSeparator(label);
            builder.addPanel(buildTablePanel(tableViewManager.getName(), formTableHeight));
            
            height += currentTableHeight(formTableHeight);
        }
        builder.addSeparator();
        builder.addPanel(getBottomPanel());
        height += MIN_BOTTOM_BUTTON_BAR_HEIGHT;

        return height;
    }
    
    private int currentTableHeight(int formTableHeight) {
        return formTableHeight != 0 ? formTableHeight : MIN_TABLE_PANEL_HEIGHT;
    }

    protected Component getBottomPanel() {
        return docForm.getBottomPanel();
    }

    /**
     * The framework is stored in the form's table map under the table name before the buttons are
     * created.
     */
    protected JPanel buildTablePanel(String tableName, DocumentTableFramework framework, int height) {
        docForm.tfs.put(tableName, framework);
        ButtonStackBuilder builder = new ButtonStackBuilder();
        outputAddButton(tableName, framework, builder);
        outputEditButton(tableName, framework, builder);
        outputRemoveButton(tableName, framework, builder);

        // Extra-button handlers receive the button stack under "button-stack" together with all
        // form context parameters; they run before the stack's panel is taken below, so any
        // buttons they add still appear.
        Map params = new HashMap(1);
        params.put("button-stack", builder);
        params.putAll(docForm.getFormContext().getAllParams());
        BL.self().process(tableName, Pointcut.TABLE_EXTRA_BUTTONS_JOINING, new FormContext(docForm, params));

        // The table fills the first, growing column, and the buttons sit left-aligned in the third
        // column after a 3dlu gap.
        FormLayout panelFormBuildLayout = new FormLayout("fill:default:grow, 3dlu, left:p", "fill:default:grow");
        PanelBuilder cp = new PanelBuilder(panelFormBuildLayout);
        
        JScrollPane pane = framework.getPane();
        // Only the height is overridden: the pane keeps its preferred width, and a height of 0
        // becomes 100.
        height = height == 0 ? DEFAULT_TABLE_HEIGHT : height;
        Double currentTableHeight = new Double(pane.getPreferredSize().getWidth());
        pane.setPreferredSize(new Dimension(currentTableHeight.intValue(), height));
        cp.add(pane, cc.xy(1,1));
        cp.add(builder.getPanel(), cc.xy(3, 1));

        return cp.getPanel();
    }

    /**
     * This button comes last in the stack, so no gap follows it, and it appears only when removal
     * is permitted for the table.
     */
    protected void outputRemoveButton(String tableName, final DocumentTableFramework framework, ButtonStackBuilder builder) {
        if (OldAccessManager.self().canRemove(tableName)) {
            JButton button = new JButton("Удалить");
            button.setName(tableName + "DeleteButton");
            button.setToolTipText("<html>Удалить <b>(Ctrl+Del)</b>");
            button.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    framework.remove();
                }
            });

            builder.addGridded(button);
        }
    }

    /**
     * The button needs only view rights; without edit rights it is labelled for viewing but still
     * calls edit() on the framework.
     */
    protected void outputEditButton(String tableName, final DocumentTableFramework framework, ButtonStackBuilder builder) {
        if (OldAccessManager.self().canView(tableName)) {
            
            JButton button;
            if (OldAccessManager.self().canEdit(tableName)) {
                button = (JButton)new JButton("Изменить");
            } else {
                button = (JButton)new JButton("Просмотр");
            }
            button.setName(tableName + "EditButton");
            button.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    framework.edit();
                }
            });
            button.setToolTipText("<html>Редактировать <b>(Enter)</b>");
            
            builder.addGridded(button);
            builder.addRelatedGap();
        }
    }

    /**
     * When the table's view requires multi-select, both the button and the Insert key in the table
     * call select(); otherwise the button calls add() and no Insert listener is attached here.
     */
    protected void outputAddButton(String tableName, final DocumentTableFramework framework, ButtonStackBuilder builder) {
        if (OldAccessManager.self().canAdd(tableName)) {
            JButton button = new JButton("Добавить");
            button.setName(tableName + "AddButton");
            button.setToolTipText("<html>Добавить <b>(Insert)</b>");

            if (Schema.view.get(tableName).requireMultiSelect()) {
                framework.getJTable().addKeyListener(new KeyAdapter() {

                    public void keyPressed(KeyEvent e) {
                        if (e.getKeyCode() == KeyEvent.VK_INSERT) {
                            framework.select();
                        }
                    }
                });

                button.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        framework.select();
                    }
                });
            } else {
                button.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent e) {
                        framework.add();
                    }
                });
            }

            builder.addGridded(button);
            builder.addRelatedGap();
        }
    }

    /**
     * Creates a fresh framework for the table through the form.
     */
    protected Component buildTablePanel(String tableName, int height) {
        return buildTablePanel(tableName, docForm.createDocumentTableFramework(tableName), height);
    }

    /**
     * Height 0 makes the panel fall back to the default table height.
     */
    protected JPanel buildTablePanel(String tableName, DocumentTableFramework framework) {
        return buildTablePanel(tableName, framework, 0);
    }

	protected String getLabelTitle(String key) {
    	return docForm.getLabelTitle(key);
    }
    
    protected JLabel getLabel(String key) {
    	return docForm.getLabel(key);
    }
    
    /**
     * Throws ClassCastException if the control for the key is not a JComponent.
     */
    protected JComponent getComponent(String key) {
    	return (JComponent)docForm.getFieldControl(key);
    }
}
