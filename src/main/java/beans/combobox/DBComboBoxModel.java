/*
 * Supplies a Swing combo box with id/label pairs read from the database for one of several
 * referred object schemas, and currentOffset picks which one. load builds a query with
 * getSQLSelectBuilder, turns each row into a label with getValue, and only then swaps the loaded
 * lists in as the visible items and keys. Typing narrows the visible lists through
 * selectItemsMatchingPattern, which makes HTML-highlighted copies, while loadedItems and
 * loadedKeys keep the full result. The selection is held both as a label and as selectedID, where
 * Integer.MAX_VALUE means none; items and keys are parallel, so a label's index gives its id.
 * formClosed refreshes and selects the id coming back from a closed form.
 */
package beans.combobox;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.db.Conn;
import common.db.Filter;
import common.db.impl.ResultSet;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import config.Schema;

import filter.model.BooleanFilter;
import filter.model.ObjectFilter;
import filter.model.OldFilter;
import filter.model.ValueFilter;

import forms.FormClosedEvent;
import forms.FormContext;
import forms.FormListener;
import forms.FormMode;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import org.apache.log4j.Logger;

import util.Log;
import util.RefUtil;
import util.datetime.DateFormat;
import util.sql.OldSQLSelectBuilder;

import view.schema.FieldView;
import view.schema.ObjectView;

public class DBComboBoxModel extends AbstractListModel implements ComboBoxModel {

    /**
     * Visible labels, parallel to keys by index; they are either the loaded lists themselves or a
     * filtered, highlighted copy.
     */
    protected List<String> items = Lists.newArrayList();
    protected List<Integer> keys = Lists.newArrayList();
    
    /**
     * Full result of the last load; a cleared pattern restores the visible lists from these.
     */
    private List<String> loadedItems = Lists.newArrayList();
    private List<Integer> loadedKeys = Lists.newArrayList();
    
    protected Object selectedItem;
    /**
     * Integer.MAX_VALUE is the "nothing selected" marker checked by isItemSelected.
     */
    protected int selectedID = Integer.MAX_VALUE;
    
    /**
     * Object that holds keyField; it stays null when one of the first two constructors is used.
     */
    ObjectSchema sourceObjectSchema;
    /**
     * Candidate target schemas; currentOffset indexes into this list for querying and filtering.
     */
    List<ObjectSchema> referredObjects = new ArrayList<ObjectSchema>();
    String keyField;
    
    FormContext formContext;
    
    /**
     * Filters added to every full-list query; a single-id lookup leaves them out.
     */
    ObjectFilter oldFilters;
    
    private String template;
    private FieldView fv;
    
    /**
     * Path-to-value map reused for each row by getValue.
     */
    Map<String, Object> paths = Maps.newHashMap();
    
    protected Logger log = Logger.getLogger(DBComboBoxModel.class);

    public final static String LEFT_PATTERN_BORDER = "<html><b>";
    public final static String RIGHT_PATTERN_BORDER = "</b>";

    /**
     * Pattern of the last narrowing that matched; while it is non-empty, the visible labels
     * already carry highlight markup. Each load resets it.
     */
    private String lastPattern = "";
    
    private int currentOffset = 0;
    
    private DBComboBox.ValueHandler valueHandler;
    private List<Filter> filters;

    public DBComboBoxModel(String sourceName, FormContext formContext) {
        this(DataSchema.get(sourceName), formContext);
    }

    public DBComboBoxModel(ObjectSchema source, FormContext formContext) {
        referredObjects.add(source);
        this.formContext = formContext;
        attachFilters();
    }

    public DBComboBoxModel(ObjectSchema source, String keyField, FormContext formContext, int offset) {
        // init then looks up the last node of keyField on this object.
        sourceObjectSchema = PathUtils.lastButOneObject(source, keyField);
        init(keyField, formContext, offset);
    }

    private void init(String keyField, FormContext formContext, int offset) {
        // When the field is not found, nothing is set: referredObjects stays empty and no filters
        // are attached.
        if (sourceObjectSchema != null && sourceObjectSchema.hasFieldByPath(PathUtils.lastNode(keyField))) {
            FieldSchema field = sourceObjectSchema.getFieldByPath(PathUtils.lastNode(keyField));
            // Each reference target of the field becomes a selectable object, in the field's
            // order; currentOffset indexes this list.
            for (int i = 0; i < field.getRefCount(); i++) {
                referredObjects.add(field.getRefObject(i));
            }
            this.keyField = PathUtils.lastNode(keyField);

            if (Schema.view.get(sourceObjectSchema) != null) {
                fv = Schema.view.get(sourceObjectSchema).getFieldByPath(this.keyField);
            }

            // Must be set before attachFilters, which reads referredObjects at currentOffset.
            this.currentOffset = offset;
            this.formContext = formContext;
            
            attachFilters();
        }
    }

    public void clear() {
        // items may be the same list as loadedItems, so both pairs are emptied before the
        // selection is reset.
        loadedItems.clear();
        loadedKeys.clear();
        items.clear();
        keys.clear();
        clearSelectedItem();
    }
    
    public void clearSelectedItem() {
        this.setSelectedItem(null);
    }

    /**
     * Get the referred object at the given position
     * @param offset the position of the referred object
     * @return the referred object
     */
    public ObjectSchema getReferredObject(int offset) {
        return referredObjects.get(offset);
    }

    public void setFilterAndReload(OldFilter filter) {
        // Replaces all filters with this single one, then reloads at the current offset.
        setFilter(filter);
        reload(currentOffset);
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    //<editor-fold defaultstate="collapsed" desc="view">
    public FieldView getFieldView() {
        // Looked up again on each call from the source object's view instead of using the cached
        // fv field; returns null when that object has no view.
        FieldView fv = null;
        if (Schema.view.get(getSourceObjectSchema()) != null) {
            fv = Schema.view.get(getSourceObjectSchema()).getFieldByPath(keyField);
        }
        return fv;
    }
    //</editor-fold>
    
    public boolean hasID(int id) {
        return keys.contains(id);
    }
    
    public void addKeyAndItem(Integer key, String item) {
        // Only the loaded lists grow; the visible items see the change only while they are the
        // same lists, for example right after a load.
        loadedKeys.add(key);
        loadedItems.add(item);
    }
    
    public void addKeyAndItemToFront(Integer key, String item) {
        loadedKeys.add(0, key);
        loadedItems.add(0, item);
    }
    
    private void attachFilters() {
        // Starts from the schema-wide filters for the current referred object, then appends one
        // filter per filter path of the field view. If there were no schema filters, it first
        // creates an empty ObjectFilter.
        if (Schema.filters != null && Schema.filters.hasFilterForObject(referredObjects.get(currentOffset))) {
            oldFilters = Schema.filters.get(referredObjects.get(currentOffset));
        } else {
            oldFilters = null;
        }
        
        ObjectView ov = Schema.view.get(sourceObjectSchema);
        if (ov != null) {
            FieldView fv = ov.getFieldByPath(keyField);
            if (fv != null && fv.hasFilters()) {                
                if (oldFilters == null) {
                    oldFilters = new ObjectFilter(getCurrentReferredObject());
                }
                for (String path : fv.getFilterPaths()) {
                    FieldType type = referredObjects.get(currentOffset).getFieldByPath(path).getType();
                    String value = fv.getFilterValue(path);
                    OldFilter f = getFilter(type, path, value);
                    oldFilters.add(f);
                }
            }
        }
    }

    private OldFilter getFilter(FieldType type, String path, String value) {
        OldFilter f;
        // Converts the text value by field type: BOOLEAN through Boolean.parseBoolean, CURRENCY to
        // BigDecimal, ID and INTEGER through Integer.parseInt (throwing on bad text), REFERENCE to
        // an id via RefUtil.unref on the form's connection, and anything else kept as a String.
        if (type == FieldType.BOOLEAN) {
            f = new BooleanFilter(path, Boolean.parseBoolean(value));
        } else if (type == FieldType.CURRENCY) {
            f = new ValueFilter(path, new BigDecimal(value));
        } else if (type == FieldType.ID || type == FieldType.INTEGER) {
            f = new ValueFilter(path, Integer.parseInt(value));
        } else if (type == FieldType.REFERENCE) {
            f = new ValueFilter(path, RefUtil.unref(referredObjects.get(currentOffset), path, fv.getFilterValue(path), formContext.getConn()));
        } else {
            f = new ValueFilter(path, value);
        }
        return f;
    }
    
    public void load() {
        // Full list, because id 0 means no single-id restriction.
        load(0, getCurrentOffset());
    }

    protected void load(int offset) {
        load(0, offset);
    }

    /**
     * The parameter shadows the field: a non-zero value fetches only that row, without the stored
     * filters, while the field still holds the current selection.
     */
    protected void load(int selectedID, int offset) {
        // Reset so pattern narrowing starts again on the fresh rows.
        lastPattern = "";
        loadedKeys.clear();
        loadedItems.clear();

        currentOffset = offset;

        // Labels repeated in adjacent rows are numbered, so rows "A","A","A" become "A","A #2","A
        // #3"; this relies on the query's ordering to bring repeats together.
        String firstLabel = "";
        int count = 1;
        // Stays true unless the currently selected id appears among the new rows.
        boolean reset = true;
        try {
            ResultSet rs = new ResultSet(getSQLSelectBuilder(formContext.getConn(), selectedID));
            while (rs.next()) {
                // Column 1 is the id, since getSQLSelectBuilder selects "id" first.
                int id = rs.getInt(1);
                if (isItemSelected() && id == this.selectedID) {
                    reset = false;
                }
                loadedKeys.add(id);
                String s = getValue(rs, offset);
                if (s.equals(firstLabel)) {
                    s += " #" + ++count;
                } else {
                    firstLabel = s;
                    count = 1;
                }
                if (valueHandler != null) {
                    s = valueHandler.handle(s);
                }
                loadedItems.add(s);
            }
            // Reached only after every row is read; an SQLException skips this swap and the
            // selection check.
            items = loadedItems;
            keys = loadedKeys;

            // Drops the selection when the selected id is not among the reloaded rows.
            if (isItemSelected() && reset) {
                clearSelectedItem();
            }
        } catch (SQLException ex) {
            Log.handleException(log, ex);
        }
    }

    /**
     * Builds the display value of the current row
     * @param rs the result set positioned on the row
     * @param offset the offset of the referred object
     * @return the display value
     * @throws SQLException 
     */
    private String getValue(ResultSet rs, int offset) throws SQLException {
        // The label comes from the first available source: the template filled with values keyed
        // by column path, then the field view's display value with each path prefixed by
        // fv.getNameWithSelector(offset), then column 2 as a plain string.
        paths.clear();
        String s = "";

        if (template != null) {
            for (int i = 1; i <= rs.getColumnCount(); i++) {
                paths.put(rs.getPath(i), rs.getObject(i));
            }
            s = handleTemplate(template, paths);
        } else if (fv != null) {
            for (int i = 1; i <= rs.getColumnCount(); i++) {
                String path = fv.getNameWithSelector(offset) + "." + rs.getPath(i);
                paths.put(path, rs.getObject(i));
            }
            Object o = fv.getDisplayValue(paths, null, offset);
            s = o == null ? "" : o.toString();
        } else {
            s = rs.getString(2);
        }

        return s;
    }

    private List<String> getPathsFromTemplate(String template) {
        if (template == null) {
            return null;
        }
        List<String> paths = new ArrayList<String>();

        // Collects the text between [ and ] in order, so "[code] - [name]" gives [code, name].
        // Empty brackets are skipped, and text after an unclosed [ is dropped.
        boolean inPath = false;
        String path = "";
        for (int i = 0; i < template.length(); i++) {
            if (template.charAt(i) == '[') {
                inPath = true;
            } else if (template.charAt(i) == ']') {
                if (!path.equals("")) {
                    paths.add(path);
                    path = "";
                }
                inPath = false;
            } else if (inPath) {
                path += template.charAt(i);
            }
        }
        return paths;
    }

    private String handleTemplate(String template, Map map) {
        // Replaces each [path] with its value, formats Dates with DateFormat.formatDate, and turns
        // null into an empty string. Dots are escaped so they match literally, and
        // quoteReplacement keeps $ and \ in values literal. With code=7 and name=Box, "[code]
        // [name]" becomes "7 Box".
        String s = template;
        for (String path : getPathsFromTemplate(template)) {
            Object o = map.get(path);
            if (o instanceof Date) {
                o = DateFormat.formatDate((Date) o);
            }
            s = s.replaceAll("\\[" + path.replaceAll("\\.", "\\\\.") + "\\]", Matcher.quoteReplacement(o != null ? o.toString() : ""));
        }

        return s;
    }

    protected OldSQLSelectBuilder getSQLSelectBuilder(Conn conn, int id) {
        // A non-zero id gives a one-row lookup without the stored filters; id 0 gives the full
        // filtered list. The results are distinct, with id always in column 1.
        ObjectSchema site = referredObjects.get(currentOffset);
        
        OldSQLSelectBuilder ssb = new OldSQLSelectBuilder(site, conn);
        ssb.distinct();

        String orderBy = null;
        ssb.select("id");
        // Label columns come from the field view's display paths if it has any, otherwise the
        // document id, otherwise "name", otherwise the key paths. Each chosen column is also an
        // ordering column.
        if (fv != null && fv.getDisplayPaths(currentOffset).size() > 0) {
            for (String path : fv.getDisplayPaths(currentOffset)) {
                String p = removeSourcePathElement(fv.getName(), path);
                ssb.select(p);
                ssb.orderBy(p);
                if (orderBy == null) {
                    orderBy = p;
                }
            }
        } else if (site.isDocument()) {
            ssb.select("id");
            ssb.orderBy("id");
        } else if (site.hasFieldByPath("name")) {
            ssb.select("name");
            ssb.orderBy("name");
            orderBy = "name";
        } else if (site.hasKey()) {
            ssb.select(site.getKeyPaths());
            ssb.orderBy(site.getKeyPaths());
            orderBy = (String) site.getKeyPaths().get(0);
        }

        // Template paths are selected in addition, so handleTemplate finds them by column path.
        if (template != null) {
            List<String> paths = getPathsFromTemplate(template);
            ssb.select(paths);
            ssb.orderBy(paths);
        }

        ObjectFilter filters = new ObjectFilter(site);
        if (id != 0) {
            filters.add(new ValueFilter("id", id));
        }
        if (oldFilters != null && id == 0) {
            filters.addAll(oldFilters.get());
        }
        ssb.setFilters(filters);

        return ssb;
    }

    private String removeSourcePathElement(String sourceField, String path) {
        String s;
        // Makes a display path relative to the referred object. With a single-node source,
        // "owner.name" becomes "name"; with a multi-node source, the whole source prefix and its
        // dot are removed. Paths that do not start with the source are kept as they are.
        if (path.startsWith(sourceField) && path.indexOf(".") > 0) {
            if (PathUtils.isMultiNode(sourceField)) {
                s = path.substring(sourceField.length() + 1);
            } else {
                s = path.substring(path.indexOf(".") + 1);
            }
        } else {
            s = path;
        }

        return s;
    }

    // <editor-fold defaultstate="collapsed" desc="ComboBoxModel and ListModel impl">
    @Override
    public void setSelectedItem(Object item) {
        // Acts only when the item differs from the current one. It finds the id by the item's
        // string form in items, or uses MAX_VALUE if absent, and notifies listeners only when the
        // id actually changes.
        if ((selectedItem != null && !selectedItem.equals(item))
                || selectedItem == null && item != null) {
            selectedItem = item;
            
            int oldId = selectedID;
            if (items.contains(String.valueOf(item))) {
                selectedID = keys.get(items.indexOf(String.valueOf(item)));
            } else {
                selectedID = Integer.MAX_VALUE;
            }
            
            if (selectedID != oldId) {
                fireContentsChanged(this, -1, -1);
            }
        }
    }

    @Override
    public Object getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public Object getElementAt(int index) {
        return items.get(index);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="selectedID">
    private void updateItem(int id) {
        // Re-queries a single id and refreshes or appends its label in the visible lists. A
        // missing row or SQL error leaves "?", and because this is done in finally, the id ends up
        // in keys either way.
        String value = "?";
        try {
            ResultSet rs = new ResultSet(getSQLSelectBuilder(formContext.getConn(), id));
            if (rs.next()) {
                value = getValue(rs, currentOffset);
            }
        } catch (SQLException e) {
            Log.handleException(log, e);
        } finally {
            if (keys.contains(id)) {
                items.set(keys.indexOf(id), value);
            } else {
                keys.add(id);
                items.add(value);
            }
        }
    }
    
    public void setID(int newID) {
        // A known id is selected directly. Otherwise the list is reloaded with only that id, and
        // if that returns nothing, with the full list. Ids 0 and MAX_VALUE clear the selection.
        if (keys.contains(newID)) {
            setSelectedItem(items.get(keys.indexOf(newID)));
        } else if (newID != 0 && newID != Integer.MAX_VALUE) {
            DBComboBoxModel.this.load(newID, getCurrentOffset());
            if (keys.contains(newID)) {
                setSelectedItem(items.get(keys.indexOf(newID)));
            } else if (keys.size() == 0) {
                load();
            }
        } else {
            setSelectedItem(null);
        }
    }

    public int getID() {
        // For auto-increment ids, "none" is reported as 0; otherwise the MAX_VALUE marker is
        // returned unchanged.
        if (getReferredObjectSchema().hasAutoIncrementID()) {
            return selectedID == Integer.MAX_VALUE ? 0 : selectedID;
        } else {
            return selectedID;
        }
    }
    
    public int getIDAt(int offset) {
        return keys.get(offset);
    }
    // </editor-fold>

    public void formClosed(FormClosedEvent ev) {
        // Falls back to the first selected id of the event's context when the event itself carries
        // 0.
        int newID = ev.getId();
        if (newID == 0 && ev.getContext() != null && ev.getContext().getSelectedIds().size() > 0) {
            newID = (Integer) ev.getContext().getSelectedIds().get(0);
        }
        
        if (newID != 0) {
            String fName = ev.getObjectName();
            boolean update = false;
            // The current object is checked first, so a match there keeps the offset and sends the
            // caller no notice.
            if (getCurrentReferredObject().getName().equals(fName)) {
                update = true;
            } else {
                // A match on another referred object switches the offset to it and notifies the
                // caller; events for unrelated objects are ignored.
                for (int i = 0; i < referredObjects.size(); i++) {
                    if (referredObjects.get(i).getName().equals(fName)) {
                        setCurrentOffset(i);
                        update = true;
                        fireSelectorFieldChanged();
                        break;
                    }
                }
            }
            
            if (update) {
                updateItem(newID);
                setID(newID);
            }
        }
    }

    // set the caller's selected field to this field's selector and fire formClosed(FormMode.FORM)
    public void fireSelectorFieldChanged() {
        // Needs a known source object and a caller that is a FormListener; the event's id slot
        // carries currentOffset.
        if (sourceObjectSchema != null && formContext.getCaller() != null && formContext.getCaller() instanceof FormListener) {
            FormContext fc = new FormContext(formContext.getCaller());
            fc.setSelectedField(sourceObjectSchema.getFieldByPath(keyField).getSelector());
            fc.setSelectedObject(sourceObjectSchema);
            fc.addParam("fire-field-changed");
            FormClosedEvent ev = new FormClosedEvent(null, FormMode.FORM, currentOffset, null, fc);
            ((FormListener) formContext.getCaller()).formClosed(ev);
        }
    }

    protected String getLabel() {
        // Returns "<->" when nothing is selected, the label itself for a String, and "<i>" for any
        // other object.
        return selectedItem == null
                ? "<->"
                : selectedItem instanceof String
                ? (String) selectedItem
                : "<i>";
    }

    public String getKeyField() {
        return keyField;
    }

    public int selectItemsMatchingPattern(String pattern, boolean loadSelected) {
        // pattern is the text of the edititem
        int index = -1;
        // With a pattern, this scans the loaded lists when loadSelected is set, otherwise the
        // visible ones. If any labels match, they become the visible lists, lastPattern is updated
        // and 0 is returned; otherwise nothing changes and -1 is returned.
        if (pattern != null && !"".equals(pattern)) { // pattern available
            List<String> pItems = new ArrayList<String>();
            List<Integer> pKeys = new ArrayList<Integer>();

            List<String> iList = loadSelected ? loadedItems : items;
            List<Integer> kList = loadSelected ? loadedKeys : keys;

            String filterPattern = pattern;
            StringBuilder suffix = new StringBuilder();
            // Visible labels already start with markup for lastPattern, so the comparison prefix
            // is rebuilt in that form: lastPattern "ab" and pattern "abc" give "<html><b>ab</b>c".
            if (!loadSelected && !"".equals(lastPattern)) {
                if (pattern.length() > lastPattern.length()) {
                    suffix.append(LEFT_PATTERN_BORDER);
                    suffix.append(lastPattern);
                    suffix.append(RIGHT_PATTERN_BORDER);
                    suffix.append(pattern.substring(lastPattern.length()));
                } else if (pattern.length() < lastPattern.length()) {
                    suffix.append(LEFT_PATTERN_BORDER);
                    suffix.append(pattern);
                    suffix.append(RIGHT_PATTERN_BORDER);
                    suffix.append(lastPattern.substring(pattern.length()));
                } else { // equal
                    suffix.append(LEFT_PATTERN_BORDER);
                    suffix.append(lastPattern);
                    suffix.append(RIGHT_PATTERN_BORDER);
                }
                filterPattern = suffix.toString();
            }

            for (int i = 0; i < iList.size(); i++) {
                String s = iList.get(i);
                // Only the label is lowercased; filterPattern is compared as given.
                if (s.toLowerCase().startsWith(filterPattern)) {
                    if (lastPattern.length() == 0 || loadSelected) {
                        markPattern(suffix, s, pattern.length());
                    } else {
                        // Strips the old markup: the first part is the previously bolded text and
                        // the rest follows "</b>", so "<html><b>ab</b>cd" gives "ab" and "cd",
                        // which are rejoined and marked again.
                        String border = s.substring(LEFT_PATTERN_BORDER.length(), LEFT_PATTERN_BORDER.length() + lastPattern.length());
                        String prefix = "";
                        int start = LEFT_PATTERN_BORDER.length() + lastPattern.length() + RIGHT_PATTERN_BORDER.length();
                        if (s.length() > start) {
                            prefix = s.substring(start);
                        }
                        if (suffix.length() > 0) {
                            suffix.delete(0, suffix.length());
                        }
                        suffix.append(border);
                        suffix.append(prefix);
                        markPattern(suffix, suffix.toString(), pattern.length());
                    }
                    pItems.add(suffix.toString());
                    pKeys.add(kList.get(i));
                }
            }
            // With no match, the visible lists and lastPattern stay as they were.
            if (pItems.size() > 0) {
                lastPattern = pattern;
                items = pItems;
                keys = pKeys;
                index = 0;
                fireContentsChanged();
            }
        } else { // no pattern available
            // Restores only while a filtered view is showing, and notifies listeners only when the
            // loaded list is non-empty.
            if (items != loadedItems) {
                items = loadedItems;
                keys = loadedKeys;
                lastPattern = pattern;
                if (itemsListLoaded()) {
                    fireContentsChanged();
                }
            }
        }
        return index;
    }

    public void fireContentsChanged() {
        // For an empty list the range passed is 0 to -1.
        fireContentsChanged(this, 0, items.size() - 1);
    }

    private void markPattern(StringBuilder suffix, String s, int end) {
        // Rewrites suffix as "<html><b>", the first end characters, "</b>", then the rest; "Box"
        // with end 2 gives "<html><b>Bo</b>x". s must have at least end characters.
        if (suffix.length() > 0) {
            suffix.delete(0, suffix.length());
        }
        suffix.append(LEFT_PATTERN_BORDER);
        suffix.append(s.substring(0, end));
        suffix.append(RIGHT_PATTERN_BORDER);
        suffix.append(s.substring(end));
    }

    public boolean itemsListLoaded() {
        return loadedItems != null && loadedItems.size() > 0;
    }
    
    // <editor-fold defaultstate="collapsed" desc="old filters">
    public void setFilter(OldFilter oldFilter) {
        setOldFilters(new OldFilter[]{oldFilter});
    }
    
    public void setOldFilters(OldFilter[] oldFilters) {
        setFilters(Arrays.asList(oldFilters));
    }
    
    public void setFilters(List<OldFilter> oldFilters) {
        // Replaces every current filter, including those attached from the schema and the field
        // view. Nothing is reloaded here.
        if (this.oldFilters == null) {
            this.oldFilters = new ObjectFilter(referredObjects.get(currentOffset));
        } else {
            this.oldFilters.clear();
        }
        this.oldFilters.addAll(oldFilters);
    }
    

    public void setFiltersAndReload(List<OldFilter> oldFilters) {
        setFilters(oldFilters);
        reload(currentOffset);
    }
    // </editor-fold>

    /**
     * Reloads the list of items
     * @param offset the offset of the referred object
     */
    protected void reload(int offset) {
        // Sets the offset, loads the full list and notifies listeners over the whole range.
        this.currentOffset = offset;
        load(offset);
        fireContentsChanged();
    }

    public ObjectSchema getReferredObjectSchema() {
        return referredObjects.get(currentOffset);
    }

    public ObjectSchema getSourceObjectSchema() {
        return sourceObjectSchema;
    }

    public FormContext getFormContext() {
        return formContext;
    }

    public ObjectSchema getCurrentReferredObject() {
        return referredObjects.get(currentOffset);
    }

    public List<ObjectSchema> getReferredObjects() {
        return referredObjects;
    }
    
    //<editor-fold defaultstate="collapsed" desc="current offset">
    public void setCurrentOffset(int offset) {
        currentOffset = offset;
    }
    
    public int getCurrentOffset() {
        return currentOffset;
    }
    //</editor-fold>

    public boolean isItemSelected() {
        return selectedID != Integer.MAX_VALUE;
    }

    /**
     * @return the template
     */
    public String getTemplate() {
        return template;
    }

    public void setValueHandler(DBComboBox.ValueHandler valueHandler) {
        // The handler rewrites each label during load, after duplicate numbering.
        this.valueHandler = valueHandler;
    }
}
