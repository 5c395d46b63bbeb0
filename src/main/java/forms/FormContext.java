/*
 * Mutable holder for everything a form is opened with: caller, connection, document, id, flags,
 * and selection state (selected field, multi-select, selected ids and selected item). It also
 * holds two maps, user params and system params. The system map stores the object filter, the
 * filter view and the additional paths. Both maps are created lazily on first write, so reads on a
 * fresh context return null, 0 or empty values without allocating. Most setters return this for
 * chaining.
 */
package forms;

import catalog.SelectionMode;

import com.google.common.collect.Lists;

import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;

import core.forms.Form;

import document.model.Document;

import filter.model.ObjectFilter;
import filter.view.ObjectFilterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class FormContext implements Cloneable {

  private Conn conn;
  private Document doc;
  protected Object caller;
  private String selectedField;
  private ObjectSchema selectedObject;
  private boolean requireMultiSelect = false;
  /**
   * Stays null until the first addSelectedId; getSelectedIds maps null to an empty list.
   */
  private List<Integer> selectedIds;
  protected Map<String, Object> params;
  /**
   * Kept apart from params so internal keys never mix with user params or get removed by
   * clearParams.
   */
  private Map<String, Object> systemParams;

  private static final String OBJECT_FILTER = "object_filter";
  private static final String OBJECT_FILTER_VIEW = "object_filter_view";
  private static final String ADDITIONAL_PATHS = "additional_paths";
  private boolean linkToParent;
  private boolean child;
  private boolean dependentSave;
  private int id;
  private Optional<Object> selectedItem = Optional.empty();

  public FormContext() {
  }

  public FormContext(Document doc) {
    this.doc = doc;
  }

  public FormContext(Object caller) {
    this.caller = caller;
  }

  public FormContext(Conn conn) {
    this.conn = conn;
  }

  public FormContext(Object caller, Map<String, Object> params) {
    this(caller);
    this.params = params;
  }

  public FormContext(Object caller, Conn conn) {
    this(caller);
    this.conn = conn;
  }

  public FormContext(Object caller, Conn conn, Document doc) {
    this(caller, conn);
    this.doc = doc;
  }

  public Conn getConn() {
    return conn;
  }

  public FormContext setConn(Conn conn) {
    this.conn = conn;
    return this;
  }

  @Override
  public FormContext clone() {
    // Copies only the connection, the user params (into a fresh map) and a shallow copy of the
    // system params. Caller, document, selection state, id and flags start at their defaults, and
    // nested values such as the additional-paths map are shared with the original.
    FormContext context = new FormContext();
    context.setConn(conn);
    context.addParams(getAllParams());
    if (systemParams != null) {
      context.systemParams = new HashMap<>(systemParams);
    }
    return context;
  }

  public void setDocument(Document doc) {
    this.doc = doc;
  }

  public Document getDocument() {
    return doc;
  }

  public boolean hasDocument() {
    return doc != null;
  }

  public Object getCaller() {
    return caller;
  }

  public void setCaller(Object caller) {
    this.caller = caller;
  }

  public FormContext setSelectedField(String selectedField) {
    this.selectedField = selectedField;
    return this;
  }

  public boolean isFormOpenedForSelecting() {
    return selectedField != null;
  }

  public void setMultiSelectMode() {
    requireMultiSelect = true;
  }

  public boolean isMultiSelectMode() {
    return requireMultiSelect;
  }

  public void addSelectedId(int id) {
    addSelectedId(Collections.singletonList(id));
  }

  /**
   * The first call copies the ids into a new list; later calls append to it, keeping duplicates.
   */
  public void addSelectedId(Collection<Integer> ids) {
    if (selectedIds == null) {
      selectedIds = Lists.newArrayList(ids);
    } else {
      selectedIds.addAll(ids);
    }
  }

  public List<Integer> getSelectedIds() {
    return selectedIds == null ? Collections.emptyList() : selectedIds;
  }

  /**
   * Returns the first selected id, or 0 when none are selected.
   */
  public int getSelectedId() {
    return getSelectedIds().isEmpty() ? 0 : getSelectedIds().iterator().next();
  }

  public void clearSelectedIds() {
    selectedIds = null;
  }

  public int getId() {
    return id;
  }

  public String getSelectedField() {
    return selectedField;
  }

  public ObjectSchema getSelectedObject() {
    return selectedObject;
  }

  public void setSelectedObject(ObjectSchema selectedObject) {
    this.selectedObject = selectedObject;
  }

  public void setSelectedObject(String objName) {
    this.setSelectedObject(DataSchema.get(objName));
  }

  public void setObjectFilter(ObjectFilter filter) {
    setSystemParam(OBJECT_FILTER, filter);
  }

  private void setSystemParam(String key, Object value) {
    getSystemParams().put(key, value);
  }

  private Map<String, Object> getSystemParams() {
    if (systemParams == null) {
      systemParams = new HashMap<>();
    }
    return systemParams;
  }

  public Object getSystemParam(String key) {
    if (systemParams != null) {
      return systemParams.get(key);
    }
    return null;
  }

  public void setObjectFilterView(ObjectFilterView view) {
    setSystemParam(OBJECT_FILTER_VIEW, view);
  }

  public Map<String, Object> getAllParams() {
    return params();
  }

  /**
   * Creates the map on first use, so getAllParams never returns null and hands out the live map.
   */
  protected Map<String, Object> params() {
    if (params == null) {
      params = new HashMap<>();
    }
    return params;
  }

  public FormContext setParam(String key, Object value) {
    params().put(key, value);
    return this;
  }

  /**
   * Stores the key with a null value, so containsParam returns true while getParam returns null.
   */
  public FormContext addParam(String key) {
    setParam(key, null);
    return this;
  }

  public void removeParam(String key) {
    if (params != null) {
      params().remove(key);
    }
  }

  /**
   * Unchecked cast: a value of a different type than the caller expects throws ClassCastException
   * at the call site.
   */
  public <T> T getParam(String key) {
    return params == null ? null : (T) params().get(key);
  }

  /**
   * A missing key or a non-Integer value yields 0.
   */
  public int getIntParam(String key) {
    Object value = getParam(key);
    if (value instanceof Integer) {
      return (int) value;
    }
    return 0;
  }

  /**
   * Returns the value and removes the key; a missing key returns null, and the params map is
   * created if it did not exist.
   */
  public Object consumeParam(String key) {
    Object value = getAllParams().get(key);
    if (getAllParams().containsKey(key)) {
      removeParam(key);
    }
    return value;
  }

  public boolean containsParam(String key) {
    return params != null && getAllParams().containsKey(key);
  }

  public <T> Optional<T> param(String key) {
    return containsParam(key) ? Optional.of(getParam(key)) : Optional.empty();
  }

  /**
   * Keeps a map from each side to a list of object interfaces, creating the map and the lists as
   * needed and skipping duplicates. For example, ("left","a") twice and then ("left","b") gives
   * {left=[a, b]}.
   */
  public void addPathParam(String side, String objIntf) {
    if (getSystemParams().containsKey(ADDITIONAL_PATHS)) {
      Map<String, List<String>> pathsMap =
          (Map<String, List<String>>) getSystemParams().get(ADDITIONAL_PATHS);
      if (pathsMap.containsKey(side)) {
        List<String> list = (List<String>) pathsMap.get(side);
        if (!list.contains(objIntf)) {
          list.add(objIntf);
        }
      } else {
        List<String> list = new ArrayList<>();
        list.add(objIntf);
        pathsMap.put(side, list);
      }
    } else {
      Map<String, List<String>> pathsMap = new HashMap<String, List<String>>();
      List<String> list = new ArrayList<String>();
      list.add(objIntf);
      pathsMap.put(side, list);
      getSystemParams().put(ADDITIONAL_PATHS, pathsMap);
    }
  }

  public void addParams(Map<String, Object> params) {
    getAllParams().putAll(params);
  }

  public FormContext cloneWithCaller() {
    FormContext fc = clone();
    fc.setCaller(getCaller());
    return fc;
  }

  public Map<String, List<String>> getAdditionalPaths() {
    return (Map<String, List<String>>) getSystemParam(ADDITIONAL_PATHS);
  }

  /**
   * A missing or null value gives ""; any other value goes through String.valueOf, so 5 becomes
   * "5".
   */
  public String getStringParam(String key) {
    Object value = getParam(key);
    if (value != null) {
      return String.valueOf(value);
    }
    return "";
  }

  /**
   * Only a Boolean true counts; a missing key or any other type gives false.
   */
  public boolean getBooleanParam(String key) {
    Object value = getParam(key);
    return value instanceof Boolean && (Boolean) value;
  }

  public boolean hasLinkToParent() {
    return linkToParent;
  }

  public FormContext linkToParent() {
    linkToParent = true;
    return this;
  }

  /**
   * A stored value that is not a Date throws ClassCastException when it is returned.
   */
  public Date getDateParam(String key) {
    return getParam(key);
  }

  public FormContext setChild() {
    child = true;
    return this;
  }

  public FormContext setDependentSave() {
    dependentSave = true;
    return this;
  }

  public boolean isChild() {
    return child;
  }

  public boolean isDependentSave() {
    return dependentSave;
  }

  public static FormContext of(Form form, String key, Object value) {
    FormContext ctx = new FormContext(form);
    ctx.setParam(key, value);
    return ctx;
  }

  public FormContext setId(int id) {
    this.id = id;
    return this;
  }

  public <T> Optional<T> getSelectedItem() {
    return (Optional<T>) selectedItem;
  }

  public void setSelectedItem(Object selectedItem) {
    // Optional.of throws NullPointerException for a null argument.
    this.selectedItem = Optional.of(selectedItem);
  }

  /**
   * Drops the whole map; the next write creates a fresh one.
   */
  public void clearParams() {
    if (params != null) {
      params = null;
    }
  }

  /**
   * Derived from two facts: whether a selected field is set, and the multi-select flag.
   */
  public SelectionMode selectionMode() {
    return SelectionMode.get(isFormOpenedForSelecting(), isMultiSelectMode());
  }
}
