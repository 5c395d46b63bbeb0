/*
 * Builds Swing components for a document's fields from their field views and keeps each one in a
 * name-to-component map, so that values can move both ways between the document and the form.
 * Components are created lazily by getField or attached with bind, which names them, stores their
 * FieldView under the client property "field-view", adds them to the validator and sets their
 * locale. transferValuesToComponents pushes document values into components that are already
 * registered; flush reads every registered component back into a document and then reconciles any
 * bound tables with the document's child lists. Stored binary fields can be written to a temp file
 * and opened through the desktop.
 */
package document;

import beans.CurrencyControl;
import beans.LookupField;
import beans.combobox.DBComboBox;
import beans.combobox.DBComboBoxModel;
import beans.field.CurrencyField;
import beans.field.DateField;
import beans.field.FileField;
import beans.field.TextArea;
import beans.field.TextField;
import beans.field.ValidatedTimeField;
import beans.label.CurrencyLabel;

import bl.UserSettings;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.AppParams;
import common.base.date.Datetime;
import common.base.util.Locales;
import common.db.Conn;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;
import common.swing.component.field.LocaleSupporting;
import beans.field.NumberField;
import common.swing.util.Swing;

import core.AppCore;

import document.model.Document;
import document.model.DocumentList;

import forms.FormContext;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import util.Curr;
import util.FileProvider;
import util.Log;
import common.base.util.StringUtils;
import util.SwingUtils;
import util.datetime.DateFormat;

import validation.InputValidator;

import view.schema.FieldView;
import view.schema.ObjectView;

/**
 * Биндер компонентов UI и полей документа. Отвечает за создание и инициализацию
 * UI компонентов на основании схемы полей и за перенос значений между
 * компонентами и документом. Такие UI компоненты должны быть унаследованы от
 * {@link JComponent}.
 * <p>
 * Каждый компонент ссылается на свой {@link FieldView} через
 * {@link JComponent#putClientProperty(Object, Object)} с ключом
 * {@code "field-view"}.
 */
public class DocumentFieldBinder implements DocumentIntelliHintsListener, FileProvider {

    /**
     * Source of field views: by name for lazy creation, by path for bind, and the full list for
     * transferValuesToComponents.
     */
    private final DocumentViewManager vm;

    private final Document document;
    private final Conn conn;

    /**
     * Field name to bound component. HashBiMap rejects putting the same component under a second
     * name, and bind registers each name at most once.
     */
    private BiMap<String, JComponent> fields = HashBiMap.create();
    /**
     * Stays null until the first bindTable call, so flush and isBound must check for null.
     */
    private Map<String, DocumentTable> tables;
    /**
     * Receives only components bound against this binder's own document.
     */
    protected InputValidator inputValidator;

    /**
     * The schema and view are used only to build the validator; component creation relies on vm.
     */
    public DocumentFieldBinder(DocumentViewManager vm, Document document, ObjectSchema schema, ObjectView view, Conn conn) {
        this.vm = vm;
        this.document = document;
        this.conn = conn;
        this.inputValidator = new InputValidator(schema, view);
    }

    /**
     * Ленивая инициализация полей: компонент создаётся при первом обращении
     * и затем берётся из {@link #fields}.
     */
    public JComponent getField(String name) {
        // A name whose view is missing makes createFieldControl return null without registering
        // anything, so the next call tries again.
        if (fields.containsKey(name)) {
            return fields.get(name);
        }
        return createFieldControl(name);
    }

    /**
     * Never creates a component; returns null for names that have not been created or bound yet.
     */
    public JComponent getExistentField(String name) {
        return fields.get(name);
    }

    /**
     * Возвращает TextArea в JScrollPane, все остальные UI компоненты
     * возвращаются как есть.
     */
    public JComponent getComponent(String name) {
        // A new scroll pane is built on each call, while the map keeps the bare TextArea, so value
        // transfer and flush still reach the text itself.
        JComponent field = this.getField(name);
        if (field instanceof TextArea) {
            field = new JScrollPane(field, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        }
        return field;
    }

    /**
     * Создаёт UI компонент для поля и привязывает его, регистрируя в
     * {@link #fields}.
     */
    private JComponent createFieldControl(String name) {
        JComponent component = null;

        // Without a view there is nothing to build, and nothing is registered.
        FieldView fieldView = vm.getFieldView(name);
        if (fieldView == null) {
            return null;
        }
        FieldType type = fieldView.getType();
        int size = fieldView.getSize();

        // Long text that is not shown inline, and strings with a height over one, become a
        // wrapping text area with that many rows. For example, a STRING of height 3 gets a 3-row
        // area, while height 1 falls through to the single-line branch.
        if ((type == FieldType.TEXT && !fieldView.isDisplayInField()) || (type == FieldType.STRING && fieldView.getHeight() > 1)) {
            component = new TextArea();
            ((TextArea) component).setRows(fieldView.getHeight());

            Swing.fixTab(component);
            ((TextArea) component).setMargin(new Insets(4, 4, 4, 4));
            ((TextArea) component).setLineWrap(true);
        } else if (type == FieldType.STRING || (type == FieldType.TEXT && fieldView.isDisplayInField())) {

            // A size of 0 is turned into 8000 here, so createTextField's own fallback of 200 is
            // never reached from this branch.
            TextField textField = createTextField(fieldView, (size == 0) ? 8000 : size);
            component = textField;

            SwingUtils.setWidth(component, 50);
        } else if (type == FieldType.INTEGER) {
            component = new NumberField();
        } else if (type == FieldType.DATE) {
            component = new DateField();
            // Only the exact year format "yy" switches the date field to two-digit years.
            if ("yy".equals(fieldView.getYearFormat())) {
                ((DateField) component).setTwoDigitYear();
            }
        } else if (type == FieldType.DATETIME) {
            // Date-time values are shown read-only; the JLabel branch of transferValueToComponent
            // formats them.
            component = new JLabel();
        } else if (type == FieldType.TIME) {
            component = new ValidatedTimeField();
        } else if (type == FieldType.CURRENCY) {
            component = new CurrencyField();
            SwingUtils.setWidth(component, Curr.getFieldWidth());
            // Without the "precision" option the currency field keeps its own default precision.
            if (fieldView.hasOption("precision")) {
                ((CurrencyField) component).setPrecision(fieldView.getOptionInt("precision"));
            }
        } else if (type == FieldType.BOOLEAN) {
            // The check box carries the field label itself, so it needs no separate caption.
            component = new JCheckBox(fieldView.getLabel());
        } else if (type == FieldType.ID) {
            // Shows the "####" placeholder until a value is transferred.
            component = new JLabel("####");

        } else if (type == FieldType.REFERENCE) {
            // The "lookup" setting of the view decides between a lookup field and a combo box;
            // both are given the field name.
            if (fieldView.useLookup()) {
                component = new LookupField();
                SwingUtils.setWidth(component, 50);
            } else {
                component = new DBComboBox();
                // Only the field named "curr" gets the currency combo width.
                if ("curr".equals(fieldView.getName())) {
                    SwingUtils.setWidth(component, Curr.getCurrComboboxWidth());
                }
                ((DBComboBox) component).putClientProperty("field-view", fieldView);
            }
            component.setName(fieldView.getName());
        } else if (type == FieldType.BINARY) {
            component = new FileField();
        } else if (fieldView.isVirtualField()) {

            // Многострочное виртуальное поле с шаблоном или текстовым источником
            // показывается в нередактируемой TextArea, остальные - жирной меткой
            FieldSchema destinationFieldSchema = fieldView.getDestinationFieldSchema();
            // The virtual-field test comes after every type test, so a virtual field whose type
            // matches an earlier branch gets that branch's component. Read-only multi-line display
            // needs both a height over one and either a template or a TEXT or STRING destination.
            if ((fieldView.hasTemplate()
                    || destinationFieldSchema != null && destinationFieldSchema.getType() == FieldType.TEXT
                    || destinationFieldSchema != null && destinationFieldSchema.getType() == FieldType.STRING
                    ) && fieldView.getHeight() > 1) {
                component = new TextArea();
                ((TextArea) component).setRows(fieldView.getHeight());
                
                ((TextArea) component).setMargin(new Insets(4, 4, 4, 4));
                ((TextArea) component).setLineWrap(true);
                ((TextArea) component).setEditable(false);
            } else {
                // The bold font is derived from the label's current font, keeping its family and
                // size.
                JLabel titleLabel = new JLabel();
                titleLabel.setFont(new Font(titleLabel.getFont().getName(), Font.BOLD, titleLabel.getFont().getSize()));
                component = titleLabel;
            }
        } else {
            // Any view that matches no type and is not virtual stops creation here, before
            // anything is registered.
            throw new IllegalArgumentException(
                    "Field type is not recognized.");
        }

        // Registration happens inside bind, so getField finds the component in the map next time.
        bind(component, fieldView);
        return component;
    }

    public boolean validated() {
        return inputValidator.validated();
    }

    protected TextField installIntelliHints(final FieldView fieldView, TextField textField) {
        if (!document.isNew()) {
            return textField;
        }
        if (fieldView == null || fieldView.getFieldSchema() == null || fieldView.getFieldSchema().getType() != FieldType.STRING) {
            return textField;
        }
        List<String> keyFields = document.getObjectSchema().getKeyFields();
        if (keyFields.size() == 0 || !keyFields.get(0).equals(fieldView.getName())) {
            return textField;
        }
        return textField;
    }

    /**
     * The 200-character fallback applies only when a caller passes size 0 directly.
     */
    private TextField createTextField(FieldView fieldView, int size) {
        TextField textField = new TextField(size == 0 ? 200 : size);
        installIntelliHints(fieldView, textField);
        return textField;
    }

    @Override
    public void hintAccepted(int method) {
    }

    /**
     * Переносит значение поля документа в UI компонент.
     *
     * @param document документ
     * @param name имя поля
     * @param value значение
     */
    protected void transferValueToComponent(Document document, String name,
            Object value) {
        // Only components already registered receive values; a name with no component is ignored.
        // Branches are tested in order, and the first matching class decides the conversion.
        Component component = fields.get(name);
        if (component == null) {
            return;
        }

        // Any value that is not a BigDecimal, including null, clears the currency control.
        if (component instanceof CurrencyControl) {
            if (value instanceof BigDecimal) {
                ((CurrencyControl) component).setValue((BigDecimal) value);
            } else {
                ((CurrencyControl) component).setValue(null);
            }

        } else if (component instanceof DateField) {
            DateField dateField = (DateField) component;
            if (value != null) {
                // The value must be a Date or null here; null clears the field.
                dateField.setJavaDate((Date) value);
            } else {
                dateField.clear();
            }

        } else if (component instanceof ValidatedTimeField) {
            ValidatedTimeField timeField = (ValidatedTimeField) component;
            // An empty string, or any non-string value, clears the time field.
            if (value instanceof String && !"".equals(value)) {
                timeField.setTime((String) value);
            } else {
                timeField.clear();
            }

        } else if (component instanceof LookupField) {

            // When no integer key can be extracted the lookup is cleared; the caret goes back to 0
            // so the start of the text is visible.
            Integer key = Document.extractIntValue(value);
            if (key == null) {
                ((LookupField) component).clear();
            } else {
                ((LookupField) component).setID(key);
            }
            ((LookupField) component).setCaretPosition(0);

        } else if (component instanceof FileField) {
            ((FileField) component).setFilename(document.getString(name + "_filename"));

        } else if (component instanceof JTextField) {

            // Zero integers, bytes and shorts are shown as empty text: 0 gives "", while 42 gives
            // "42". A value of any type not listed leaves the current text unchanged.
            if (value instanceof String) {
                ((JTextField) component).setText((String) value);
                ((JTextField) component).setCaretPosition(0);

            } else if (value instanceof Integer) {
                ((JTextField) component).setText(((Integer) value).intValue() == 0 ? "" : value.toString());

            } else if (value instanceof BigDecimal) {
                ((JTextField) component).setText(Curr.compactFormat((BigDecimal) value));

            } else if (value instanceof Double) {
                ((JTextField) component).setText(Curr.format((Double) value));

            } else if (value instanceof Byte) {
                ((JTextField) component).setText(((Byte) value).intValue() == 0 ? "" : value.toString());

            } else if (value instanceof Short) {
                ((JTextField) component).setText(((Short) value).intValue() == 0 ? "" : value.toString());

            } else if (value == null) {
                ((JTextField) component).setText("");
            }

        } else if (component instanceof JCheckBox) {

            // Checked only for the string "Y" or Boolean true; "N", null and other values uncheck
            // the box.
            boolean checked = value instanceof String && "Y".equals(value)
                    || (value instanceof Boolean && (Boolean) value);

            ((JCheckBox) component).setSelected(checked);

        } else if (component instanceof JTextArea) {

            if (value instanceof String) {
                ((JTextArea) component).setText((String) value);
            } else {
                ((JTextArea) component).setText("");
            }

        } else if (component instanceof DBComboBox) {

            // Integer.MAX_VALUE stands for "no selection", and flush turns it back into null.
            Integer key = Document.extractIntValue(value);
            if (key == null) {
                ((DBComboBox) component).setID(Integer.MAX_VALUE);
            } else {
                ((DBComboBox) component).setID(key);
            }

        } else if (component instanceof JLabel) {

            // Datetime is tested before Date so that it gets the date-and-time format rather than
            // the date-only one.
            if (value == null) {
                ((JLabel) component).setText("");
            } else {
                if (value instanceof Datetime) {
                    ((JLabel) component).setText(DateFormat.formatDatetime((Date) value));
                } else if (value instanceof Date) {
                    ((JLabel) component).setText(DateFormat.formatDate((Date) value));
                } else if (value instanceof BigDecimal) {
                    ((JLabel) component).setText(Curr.compactFormat((BigDecimal) value));
                } else {
                    ((JLabel) component).setText(value.toString());
                }
            }
        }
    }

    /**
     * Binds by field path with the combo box loaded, against this binder's document.
     */
    protected void bind(JComponent field, String fieldName) {
        bind(field, fieldName, document, true);
    }

    /**
     * Same as bind, but a combo box gets its model without loading its items.
     */
    protected void bindNoLoad(JComponent field, String fieldName) {
        bind(field, fieldName, document, false);
    }

    /**
     * Resolves the view by path through vm rather than by plain field name.
     */
    private void bind(JComponent field, String fieldName, Document document, boolean load) {
        String field_component_name = fieldName;
        bind(field, vm.getFieldByPath(field_component_name), document, load);
    }

    /**
     * The date-field settings run before the early return, so binding an already registered date
     * field still refreshes its clear permission and required highlight. Required defaults to true
     * when the view has no destination schema.
     */
    protected void bind(JComponent field, FieldView fieldView, Document document, boolean load) {

        if (field instanceof DateField) {
            ((DateField)field).setCanBeCleared(AppCore.accessControl().canEditField(fieldView.getName(), document.getObjectSchema().getName()));
            boolean required = true;
            FieldSchema destinationFieldSchema = fieldView.getDestinationFieldSchema();
            if (destinationFieldSchema != null) {
                required = destinationFieldSchema.isRequired();
            }
            ((DateField) field).setHighlightRequired(required);
        }

        // Each name is set up only once; later binds skip initialisation, naming, validator
        // registration and locale setup.
        if (fields.containsKey(fieldView.getName())) {
            return;
        }

        if (field instanceof DateField) {
            initFieldControl((DateField) field);
        } else if (field instanceof LookupField) {
            initFieldControl((LookupField) field, fieldView);
        } else if (field instanceof FileField) {
            initFieldControl((FileField) field);
        } else if (field instanceof JTextField) {
            initFieldControl((JTextField) field, fieldView);
        } else if (field instanceof JTextArea) {
            initFieldControl((JTextArea) field, fieldView);
        } else if (field instanceof DBComboBox) {
            initFieldControl(document, (DBComboBox) field, fieldView, load);
        }

        field.setName(fieldView.getName());
        field.putClientProperty("field-view", fieldView);

        // Fields bound against another document are registered for transfer and flush but are not
        // validated.
        if (this.document.equals(document)) {
            inputValidator.addControl(field);
        }

        // A locale already set on the component is kept. Otherwise "ru" maps to the national
        // locale and any other string goes through Locales.getLocale.
        if (field instanceof LocaleSupporting && !((LocaleSupporting)field).isMyLocaleSet()) {
            String strLocale = fieldView.getLocaleAsString();
            Locale fieldLocale;
            if ("ru".equals(strLocale)) {
                fieldLocale = Locales.national;
            }
            else {
                fieldLocale = Locales.getLocale(strLocale);
            }
            ((LocaleSupporting)field).setMyLocale(fieldLocale);
            ((LocaleSupporting)field).setManualKeyboardLayout(UserSettings.isManualKeyboardLayout());
        }
        // Registration comes last, so the map only ever holds fully initialised components.
        registerFieldComponent(fieldView, field);
    }

    protected void bind(JComponent field, FieldView fieldView) {
        bind(field, fieldView, document, true);
    }

    private void initFieldControl(Document document, final DBComboBox comboBox,
                                   final FieldView fieldView, boolean load) {
        // The model is built only when the combo box has no DBComboBoxModel yet, so a model set
        // earlier is kept. Its path is the pointer form of the last node of the field name, and
        // the document's offset at that path is passed along.
        FormContext formContext = new FormContext(this, conn);
        String refCaption = PathUtils.lastNode(fieldView.getName());
        String path = PathUtils.pointer(refCaption);
        if (!(comboBox.getModel() instanceof DBComboBoxModel)) {
            comboBox.setModel(new DBComboBoxModel(document.getObjectSchema(), path, formContext, document.getOffset(path)));
        }
        // Items are loaded only when the caller asks for loading and the view does not disable it.
        if (load && !fieldView.noLoading()) {
            comboBox.load();
        }

    }

    private void initFieldControl(final LookupField lookup,
            final FieldView fieldView) {
        String refCaption = PathUtils.lastNode(fieldView.getName());
        String path = PathUtils.pointer(refCaption);

        // One display template is built per referenced object, in the same order as the objects.
        // An empty template falls back to "[name]" for a non-document object that has a name
        // field, and to "[id]" otherwise; for example, a catalog with a name field shows "[name]",
        // while a document shows "[id]".
        List<ObjectSchema> refObjects = document.getObjectSchema().getFieldByPath(path).getRefObjects();
        String[] templates = new String[refObjects.size()];
        for(int i=0;i<refObjects.size();i++){
            String template = fieldView.getTemplateWithoutSource(i);
            if ("".equals(template)) {
                template = (!refObjects.get(i).isDocument() && refObjects.get(i).hasFieldByPath("name")) ? "[name]" : "[id]";
            }
            templates[i] = template;
        }
        lookup.init(conn, refObjects.toArray(new ObjectSchema[refObjects.size()]), templates);
        // For a reference to several object kinds, the lookup starts on the kind selected by the
        // document's offset at that path.
        if (lookup.complexReference()) {
            lookup.setCurrentObject(document.getOffsetObject(path));

        }
        lookup.setMatchWordEnd(fieldView.hasOption("match-word-end"));
    }

    private void initFieldControl(final JTextArea textArea,
            final FieldView fieldView) {
        textArea.setLineWrap(true);
        // The Enter key must stay inside a multi-line area, so it is marked not to move focus.
        textArea.putClientProperty("no-transfer-by-enter", true);

        if (fieldView.hasOption("upper-case")) {
            textArea.getDocument().putProperty("upper_case", true);
        }
    }

    private void initFieldControl(final DateField dateField) {
        dateField.setHorizontalAlignment(JTextField.LEFT);
    }

    private void initFieldControl(final JTextField textField,
            final FieldView fieldView) {

        // The "upper-case" option is passed to the text document as the property "upper_case".
        if (fieldView.hasOption("upper-case")) {
            textField.getDocument().putProperty("upper_case", true);
        }
    }

    private void initFieldControl(final FileField fileField) {
        // Lets the file field call back into openFile with its field name.
        fileField.setFileProvider(this);
    }

    @Override
    public void openFile(String fieldName) {
        // The stored name comes from the companion "<field>_filename" value; an empty name does
        // nothing.
        String filename = document.getString(fieldName + "_filename");
        if (StringUtils.notEmpty(filename)) {
            File tempDir = new File(AppParams.dataDir(), "temp");
            tempDir.mkdirs();
            File file = new File(tempDir, filename);

            try {
                // Names that resolve outside the temp directory, such as "../x.txt", are skipped
                // without writing anything.
                if (!file.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
                    return;
                }
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // The file is opened with the desktop only when getFile reports success; I/O
                    // errors are logged, not thrown.
                    if (document.getFile(fieldName, fos, conn)) {
                        Desktop.getDesktop().open(file);
                    }
                }
            } catch (IOException ex) {
                Log.write(ex);
            }
        }
    }

    /**
     * Keyed by view name, which bind also uses as the component name that flushFileField reads
     * back.
     */
    private void registerFieldComponent(FieldView fieldView, JComponent component) {
        fields.put(fieldView.getName(), component);
    }

    public void flush() {
        flush(document);
    }

    /**
     * Writes every registered component into the given document; names that are not fields of its
     * schema, such as virtual paths, are skipped. Currency and number fields are tested before
     * JTextField so that they store typed values instead of raw text.
     */
    public void flush(Document document) {
        for (Map.Entry<String, JComponent> entry : fields.entrySet()) {
            String name = entry.getKey();
            Component field = entry.getValue();
            if (!document.getObjectSchema().containsField(name)) {
                continue;
            }
            if (field instanceof CurrencyField) {
                ((CurrencyField) field).evalIfExpression();
                document.setValue(name, ((CurrencyField) field).getValue());
            } else if (field instanceof CurrencyLabel) {
                document.setValue(name, ((CurrencyLabel) field).getValue());

            } else if (field instanceof DateField) {
                document.setValue(name, ((DateField) field).getDate());

            } else if (field instanceof LookupField) {
                flushLookupField(field, name, document);

            } else if (field instanceof JCheckBox) {
                document.setValue(name, ((JCheckBox) field).isSelected());
            } else if (field instanceof FileField) {
                flushFileField(field, document);
            } else if (field instanceof NumberField) {
                document.setValue(name, ((NumberField) field).getInt());
            } else if (field instanceof JTextField) {
                document.setValue(name, ((JTextField) field).getText());

            } else if (field instanceof JTextArea) {
                document.setValue(name, ((JTextArea) field).getText());

            } else if (field instanceof DBComboBox) {

                DBComboBox comboBox = (DBComboBox) field;
                Integer ID = comboBox.getID();
                // The MAX_VALUE "no selection" marker set by transferValueToComponent is stored as
                // null.
                if (ID == Integer.MAX_VALUE) {
                    document.setValue(name, null);
                } else {
                    document.setValue(name, ID);
                }
                // For catalog references the visible text is also stored under "<name>.name".
                if (isCatalogReference(name)) {
                    document.setPathValue(name + ".name", comboBox.getText());
                }
            }
        }

        // Each bound table is matched to the document's child list under the same signature.
        if (tables != null) {
            for (Map.Entry<String, DocumentTable> entry : tables.entrySet()) {
                DocumentList child = document.getTable(entry.getKey());
                DocumentTable table = entry.getValue();
                flushTable(child, table);
            }
        }
    }

    /**
     * Reads the schema of this binder's own document, not the one being flushed, and checks only
     * the first referenced object.
     */
    private boolean isCatalogReference(String name) {
        FieldSchema referenceFieldSchema = document.getObjectSchema().getField(name);
        return referenceFieldSchema.isReference() && referenceFieldSchema.getRefObject(0).isCatalog();
    }

    /**
     * Rows found in both the child list and the table stay; table rows that are new are added and
     * missing ones are removed. For example, child {A, B} and table [B, C] add C and remove A.
     * Matching relies on Document equality, and the immutable snapshot keeps the difference stable
     * while the child list changes.
     */
    private void flushTable(DocumentList child, DocumentTable table) {
        Set<Document> childDocuments = ImmutableSet.copyOf(child.getDocuments());
        Set<Document> keptDocuments = Sets.newHashSet();
        List<Document> addedDocuments = Lists.newArrayList();
        for (Document doc : table) {
            if (childDocuments.contains(doc)) {
                keptDocuments.add(doc);
            } else {
                addedDocuments.add(doc);
            }
        }
        Set<Document> removedDocuments = Sets.difference(childDocuments, keptDocuments);
        child.addAll(addedDocuments);
        child.removeAll(removedDocuments);
    }

    /**
     * With no selection the value becomes null. When the reference allows several object kinds,
     * the offset of the chosen kind is also written to the selector field, so a document pointing
     * at the second kind stores that kind's offset there.
     */
    private void flushLookupField(Component field, String name, Document document) {
        LookupField lookUpField = ((LookupField) field);
        Integer ID = lookUpField.getID();
        if (ID == Integer.MAX_VALUE) {
            document.setValue(name, null);
        } else {
            document.setValue(name, ID);
            FieldSchema ref = document.getObjectSchema().getField(name);
            if (ref.getRefCount() > 1) {
                ObjectSchema currentObject = lookUpField.getCurrentObject();
                int offset = ref.getOffset(currentObject.getName());
                document.setValue(ref.getSelector(), offset);
            }
        }
        if (isCatalogReference(name)) {
            document.setPathValue(name + ".name", lookUpField.getText());
        }
    }

    /**
     * A cleared field or a path that no longer exists stores null data and an empty file name;
     * both values are written and marked.
     */
    private void flushFileField(Component field, Document document) {
        File data = null;
        FileField ff = ((FileField) field);
        if (!ff.isClear()) {
            File file = new File(ff.getText());
            if (file.exists()) {
                data = file;
            }
        }
        document.setValueAndMark(ff.getName(), data);
        document.setValueAndMark(ff.getName() + "_filename", (data != null) ? data.getName() : "");
    }

    /**
     * Snapshots, so later binds do not change a collection a caller already holds.
     */
    public Collection<JComponent> getFieldComponents() {
        return ImmutableList.copyOf(fields.values());
    }

    public Collection<String> getFieldNames() {
        return ImmutableList.copyOf(fields.keySet());
    }

    /**
     * Walks every view known to vm, but only views with a registered component get a value.
     * Virtual fields with a template are skipped; other virtual fields are read by path.
     */
    public void transferValuesToComponents() {

        for (FieldView fieldView : vm.getFields()) {

            String name = fieldView.getName();

            if (fieldView.isVirtualField()) {
                if (!fieldView.hasTemplate()) {
                    Object value = document.getPathValue(name);
                    transferValueToComponent(document, name, value);
                }
            } else {
                Object value = document.getValue(name);
                transferValueToComponent(document, name, value);
            }

        }
    }

    /**
     * Each signature can be bound once; a second bind with the same signature fails with
     * IllegalStateException. The signature is later passed to document.getTable during flush.
     */
    public void bindTable(DocumentTable table, String signature) {
        if (tables == null) {
            tables = Maps.newHashMap();
        }
        Preconditions.checkState(!tables.containsKey(signature), signature + " is already bound");
        tables.put(signature, table);
    }

    /**
     * Compares by table value, so the signature it was bound under does not matter.
     */
    public boolean isBound(DocumentTable table) {
        return tables != null && tables.containsValue(table);
    }
}
