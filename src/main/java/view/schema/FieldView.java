/*
 * Describes one displayed field of an ObjectView: its layout (width, height, label, visibility,
 * alignment), free-form options, templates and the database paths its value is built from. Once an
 * ObjectView is attached, the field's FieldSchema is looked up by name, and the displayable
 * schemata and view paths are derived from it. Display paths are computed lazily on first request:
 * template paths come first, then reference paths, then the plain name, and a field with no schema
 * and no template gets none. Setting templates rewrites reference-field templates so every
 * bracketed path starts with the field name, then extracts the paths of each template. Display
 * values are built by a FieldViewValueConstructor created per call.
 */
package view.schema;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import common.base.util.Locales;
import common.db.impl.ObjectPath;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;
import common.db.schema.Options;

import core.utils.FieldViewValueConstructor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import util.template.TemplateValueConstructor;

public class FieldView implements Options {
	/**
	 * True as soon as the "edit-column" option is present, whatever its value, including null.
	 */
	public boolean isColumnEditable() {
		return hasOption("edit-column");
	}

	protected int width;
	/**
	 * Height is in rows and defaults to one.
	 */
	private int height = 1;
	private String label;
	/**
	 * Only the name-only constructor keeps this HIDDEN default; the other constructors set a
	 * visibility explicitly.
	 */
	private Visibility visibility = Visibility.HIDDEN;
	private String locale;
	private String delayedTemplate;
	private String hintTemplate;
	private String valuesClass;
	private boolean displayInField;

	/**
	 * Per isVisibleInTable and isVisibleInDocument, TABLE and DOCUMENT show the field in one place
	 * each, EVERYWHERE in both and HIDDEN in neither.
	 */
	public enum Visibility {DOCUMENT, TABLE, EVERYWHERE, HIDDEN}
	public enum Align {
		AUTO, LEFT, CENTER, RIGHT;

		/**
		 * Matching is exact and lower-case, so "Left", null or any unknown text all give AUTO.
		 */
		public static Align getByName(String str) {
			Align align = AUTO;

			if ("left".equals(str)) {
				align = Align.LEFT;
			} else if ("center".equals(str)) {
				align = Align.CENTER;
			} else if ("right".equals(str)) {
				align = Align.RIGHT;
			}

			return align;
		}
	}

	/**
	 * Для элемента <field name=".."/>.
	 */
	FieldView(String name) {
		// Leaves objectView, fieldSchema and every path list null, so setObjectView must run
		// before methods that read objectView, such as getJavaClass or getLocaleAsString without
		// an own locale.
		this.name = name;
	}

	/**
	 * Для создания fake FieldView объектов
	 */
	FieldView(String name, ObjectView objectView) {
		this(name);

		this.objectView = objectView;
		// A field named "name" gets a fixed label; any other fake field is labelled "...".
		label = "name".equals(name) ? "Наименование" : "...";
		visibility = Visibility.EVERYWHERE;
		width = 20;

		// Presetting the display paths to the bare name keeps getDisplayPaths from building them
		// lazily for fake fields.
		displayPaths = Lists.newArrayList();
		displayPaths.add(name);

		// Must come before initViewPaths, which reads the fieldSchema resolved here.
		initFieldSchemaInfo();
		initViewPaths();
	}

	/**
	 * Without a schema the view paths keep their earlier value, which is null on a new object; a
	 * reference gives the first display path of each referenced object, for example "client.name",
	 * and any other field gives its schema name.
	 */
	private void initViewPaths() {
		if (fieldSchema == null) {
			return;
		}
		if (fieldSchema.isReference()) {
			viewPaths = ImmutableList.copyOf(getRefDisplayPaths());
		} else {
			viewPaths = Collections.singletonList(fieldSchema.getName());
		}
	}

	public List<String> getViewPaths() {
		return viewPaths;
	}

	/**
	 * For a multi-object reference the identifier field of each referenced schema is collected,
	 * skipping null schemata, so list positions follow only the schemata that exist; a single
	 * reference whose schema is null leaves the previous list in place, and a plain field lists
	 * itself.
	 */
	private void initFieldSchemaInfo() {
		fieldSchema = getCorrespondingFieldSchema();
		if (fieldSchema != null) {
			if (fieldSchema.isReference()) {
				if (fieldSchema.getRefCount() > 1) {
					displayableFieldSchemata = Lists.newArrayListWithCapacity(fieldSchema.getRefCount());

					for (int i = 0; i < fieldSchema.getRefCount(); i++) {
						ObjectSchema refObjectSchema = fieldSchema.getRefObject(i);
						if (refObjectSchema != null) {
							displayableFieldSchemata.add(refObjectSchema.getIdentifierField());
							// для fake-полей вроде "id" отображаемые пути будут неправильно работать, но для такого рода полей
							// (которые используются исключительно в foreign-таблицах) это не критично
						}
					}
				} else {
					ObjectSchema refObjectSchema = fieldSchema.getRefObject(0);
					if (refObjectSchema != null) {
						displayableFieldSchemata = Collections.singletonList(refObjectSchema.getIdentifierField());
					}
				}
			} else {
				displayableFieldSchemata = Collections.singletonList(fieldSchema);
			}
		}
	}

	/**
	 * Does not attach an ObjectView, so schema-based state stays empty until setObjectView is
	 * called.
	 */
	public FieldView(String name, String label, int width, Visibility visibility) {
		this(name);
		this.label = label;
		setVisibility(visibility);
		setWidth(width);
	}

	public FieldView(String name, String label, int width) {
		// Defaults visibility to EVERYWHERE.
		this(name, label, width, Visibility.EVERYWHERE);
	}

	public FieldView(String name, String label, int width, Visibility visibility, String delayedTemplate) {
		this(name, label, width, visibility);
		setDelayedTemplate(delayedTemplate);
	}

	public FieldView(String name, String label, int width, Visibility visibility, Align align) {
		this(name, label, width, visibility);
		setAlign(align);
	}

	/**
	 * Re-resolves the schema against the new view and rebuilds the view paths; display paths,
	 * reference display paths and template paths already computed are left as they were.
	 */
	public void setObjectView(ObjectView objectView) {
		this.objectView = objectView;
		initFieldSchemaInfo();
		initViewPaths();
	}

	public String getName() {
		return name;
	}

	protected String name;
	/**
	 * Set by FieldViewCreator as parent path plus "." plus name, and null when there is no parent.
	 */
	protected String path; // путь до поля
	private ObjectView objectView;
	private List<String/*paths*/> displayPaths; // пути до хранимых в БД полей, по которым поле строится (для template-полей - значения объектов в шаблонах)
	/**
	 * Maps each template's offset to the paths found in it; filled by initTemplatePaths and null
	 * when there are no templates.
	 */
	private Multimap<Integer/*template Nr.*/, String/*paths*/> templatePaths;
	private List<String/*template*/> templates;
	/**
	 * Candidate paths per referenced-object index, the first being the one displayed; null until
	 * initRefDisplayPaths runs and an empty map for non-reference fields.
	 */
	private Map<Integer/*ref object Nr.*/, List<String/*paths*/>> refDisplayPaths;

	private String yearFormat;
	private boolean noLoading;
	private boolean useLookup;

	private Map<String, String> options;
    private FieldType type;
    private int size;
    private Align align = Align.AUTO;
    private FieldSchema fieldSchema;
    private FieldSchema valueFieldSchema; // поле, по которому берется значение (для template-поля)
    private List<FieldSchema> displayableFieldSchemata; // поля, значения которых сохраняется в БД и которые отображаются
    private List<String> viewPaths;

    /*dynamic*/ public void initDisplayPaths() { // генерируется динамически, выставите в fake-полях, когда вы меняете путь до поля (которое также используется в fake-полях)
		// Each call builds a new list, so calling it again after a path change replaces what
		// getDisplayPaths returns.
		displayPaths = Lists.newArrayList();

		if (hasTemplate()) {
			displayPaths.addAll(getPathsFromTemplates());
		} else if (isRefField()) {
			displayPaths.addAll(getRefDisplayPaths());
		} else if (!isVirtualField()) {
			displayPaths.add(getName());
		}
	}

	/**
	 * Builds the reference paths on demand and keeps only the first path per referenced object, so
	 * a key of two fields contributes just its first key path; order follows the map's iteration.
	 */
	private Collection<String/*path*/> getRefDisplayPaths() {
		if (refDisplayPaths == null) {
			initRefDisplayPaths();
		}

		List<String> allRefDisplayPaths = Lists.newArrayList();
		for (Map.Entry<Integer, List<String>> refEntry : refDisplayPaths.entrySet()) {
			allRefDisplayPaths.add(refEntry.getValue().get(0));
		}

		return allRefDisplayPaths;
	}

	/**
	 * Concatenates the paths of templates 0 to size-1 in order and returns an empty collection
	 * when template paths were never built.
	 */
	private Collection<String/*path*/> getPathsFromTemplates() {
		Collection<String/*path*/> displayPaths = new ArrayList<>();

		if (templatePaths != null) {
			for (int i = 0; i < (templates != null ? templates.size() : 0); i++) {
				Collection<String> templatePaths = getPathsFromTemplate(i);

				if (templatePaths == null) {
					throw new RuntimeException("Null temlate paths for offset " + i + " in "
							+ getObjectView().getName() + "." + getName());
				}

				displayPaths.addAll(templatePaths);
			}
		}

		return displayPaths;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getEditPath() {
		return editPath;
	}

	/**
	 * Вьюшка, к которой принадлежит поле
	 */
	public ObjectView getObjectView() {
		return objectView;
	}

	public String getLabel() {
		return label;
	}

	public boolean isVisibleInTable() {
		return visibility == Visibility.EVERYWHERE || visibility == Visibility.TABLE;
	}

	public boolean isVisibleInDocument() {
		return visibility == Visibility.EVERYWHERE || visibility == Visibility.DOCUMENT;
	}

	/**
	 * True for any field without a schema of its own and for any reference field.
	 */
	public boolean isForeignField() {
		return isVirtualField() || isRefField();
	}

	/**
	 * @return содержит ли данный FieldView ссылку на другой объект
	 */
	public boolean isRefField() {
		return !isVirtualField() && fieldSchema.isReference();
	}

	public boolean isVirtualField() {
		return fieldSchema == null;
	}

	/*dynamic*/public void initRefDisplayPaths() {
		if (refDisplayPaths != null) {
			return;
		}
		if (fieldSchema == null || !fieldSchema.isReference()) {
			refDisplayPaths = Collections.emptyMap();
			return;
		}

		refDisplayPaths = Maps.newHashMap();

		for (int i = 0; i < fieldSchema.getRefCount(); i++) {
			ObjectSchema refObjectSchema = fieldSchema.getRefObject(i);
			if (refObjectSchema == null) {
				continue;
			}

			StringBuilder displayPath = new StringBuilder(getName());
			if (fieldSchema.getRefCount() > 1) {
				displayPath.append(":").append(fieldSchema.getRefObjectName(i));
			}

			if (!"".equals(displayPath)) {
				displayPath.append(".");
			}
			if (refObjectSchema.isDocument()) {
				addRefDisplayPath(i, displayPath.append("id").toString());
			} else if (refObjectSchema.hasFieldByPath("name")) {
				addRefDisplayPath(i, displayPath.append("name").toString());
			} else if (refObjectSchema.hasKey()) {
				for (String keyField : refObjectSchema.getKeyPaths()) {
					// The builder is not changed here, so every key path gets the same prefix.
					addRefDisplayPath(i, displayPath.toString() + keyField);
				}
			}
		}
	}

	/**
	 * Ignored until the map exists; paths are grouped per referenced-object index in the order
	 * they are added.
	 */
	private void addRefDisplayPath(int refObjectIndex, String displayPath) {
		if (refDisplayPaths == null) {
			return;
		}
		
		List<String> displayPaths;
		if (refDisplayPaths.containsKey(refObjectIndex)) {
			displayPaths = refDisplayPaths.get(refObjectIndex);
		} else {
			displayPaths = Lists.newArrayList();
			refDisplayPaths.put(refObjectIndex, displayPaths);
		}
		displayPaths.add(displayPath);
	}

	/**
	 * With templates, refObject is used as a template offset; before initRefDisplayPaths it falls
	 * back to all display paths; afterwards an index with no entry yields null from the map.
	 */
	public Collection<String/*paths*/> getDisplayPaths(int refObject) {
		if (hasTemplate()) {
			return getPathsFromTemplate(refObject);
		}

		if (refDisplayPaths == null) {
			return getDisplayPaths();
		}

		return refDisplayPaths.get(refObject);
	}

	/**
	 * Built on first call and then cached until initDisplayPaths is called again.
	 */
	public List<String> getDisplayPaths() {
		if (displayPaths == null) {
			initDisplayPaths();
		}

		return displayPaths;
	}

	/**
	 * Example: paths ["client.name"] give "client.name"; an empty list or a null first entry gives
	 * "".
	 */
	public String getDisplayPath() {
		if (getDisplayPaths().size() > 0) {
			String displayPath = getDisplayPaths().get(0);
			return displayPath == null ? "" : displayPath;
		}

		return "";
	}

	/*dynamic*/ public boolean isUsingSourceField(String sourceField/*имя ref-поля*/) {
		boolean itIs = false;
		for (String displayPath : getDisplayPaths()) {
			if (displayPath != null && displayPath.startsWith(sourceField + ".")) {
				itIs = true;
				break;
			}
		}
		return itIs;
	}

	public Object getDisplayValue(Map<String, Object> values, Map<String, Object> jsonValues) {
		return getDisplayValue(values, jsonValues, 0);
	}

	/**
	 * A new constructor is created on every call, so no value state is kept between calls.
	 */
	public Object getDisplayValue(Map<String, Object> values, Map<String, Object> jsonValues, int refObject) {
		FieldViewValueConstructor constructor = new FieldViewValueConstructor(this, new TemplateValueConstructor());
		return constructor.constructValue(values, jsonValues, refObject);
	}

	/**
	 * Шаблоны поля. В шаблонах могут быть ссылки на другие хранящиеся в БД поля.
	 */
	public List<String/*template*/> getTemplates() {
		return templates;
	}

	/**
	 * Looks the display path up in the view's schema, sub-objects included, and caches only a
	 * non-null result, so a failed lookup is repeated on each call.
	 */
	public FieldSchema getValueFieldSchema() {
		if (valueFieldSchema == null) {
			valueFieldSchema = objectView.objectSchema.getFieldByPathIncludingSubs(getDisplayPath());
		}
		return valueFieldSchema;
	}

	/**
	 * Example: reference paths {1: ["owner:org.name"]} give "owner:org.name" for index 1; an index
	 * with no entry or an empty first path falls back to getDisplayPath.
	 */
	public String getRefDisplayPath(int refObject) {
		String displayPath = "";

		if (refDisplayPaths != null && refDisplayPaths.size() > refObject
				&& refDisplayPaths.containsKey(refObject) && refDisplayPaths.get(refObject).size() > 0) {
			displayPath = refDisplayPaths.get(refObject).get(0);
		}

		if ("".equals(displayPath)) {
			displayPath = getDisplayPath();
		}

		return displayPath;
	}

	public boolean hasTemplate() {
		return templates != null && templates.size() > 0;
	}
	/**
	 * When templates exist the offset must be a valid index, otherwise the list throws.
	 */
	public String getTemplate(int offset) {
		if (!hasTemplate()) {
			return "";
		} else {
			return templates.get(offset);
		}
	}

	/**
	 * Drops the first lower-case segment of a bracketed path, for example "[client.name]" becomes
	 * "[name]" and "[a.b.c]" becomes "[b.c]".
	 */
	public String getTemplateWithoutSource(int offset) {
		if (!hasTemplate()) {
			return "";
		} else {
			String s = templates.get(offset);
			return s.replaceAll("\\[[a-z0-9_]+\\.", "[");
		}
	}

	/**
	 * Expects templatePaths to have been built by initTemplatePaths; an offset with no paths gives
	 * an empty list.
	 */
	private Collection<String> getPathsFromTemplate(int offset) {
		if (templatePaths.containsKey(offset)) {
			return templatePaths.get(offset);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Получает поле, в которое записывается corresponding-поле FieldView
	 *
	 * @return корресподирующий FieldView-ссылке объект, если он есть
	 */
	public FieldSchema getDestinationFieldSchema() {
		FieldSchema field = null;
		ObjectSchema valueObjectSchema = getObjectView().getCorrespondingObjectSchema();
		if (valueObjectSchema.hasFieldByPath(getName())) {
			field = valueObjectSchema.getFieldByPath(getName());
		} else {
			if (!"".equals(getDisplayPath())) {
				String[] fieldPath = getDisplayPath().split("\\.");

				for (int i = 0; i < fieldPath.length; i++) {
					if (valueObjectSchema != null) {
						field = valueObjectSchema.getFieldByPath(fieldPath[i]);
						if (field != null) {
							valueObjectSchema = field.getRefObject(0);
						} else {
							valueObjectSchema = null;
						}
					} else {
						field = null;
					}
				}
			}
		}
		return field;
	}

	private Map<String/*field path*/, String/*value*/> filterPaths; // пути, отображающие значения полей при фильтрации ref-полей FieldView

	public boolean hasFilters() {
		return filterPaths != null && !filterPaths.isEmpty();
	}

	public Iterable<String/*path*/> getFilterPaths() {
		// Returns the live key set of the filter map, or an empty list when no filters were set.
		return filterPaths == null ? Collections.<String>emptyList() : filterPaths.keySet();
	}

	public String getFilterValue(String filterPath) {
		return filterPaths == null ? null : filterPaths.get(filterPath);
	}

	/**
	 * Класс, которым поле представляется при отображении
	 */
	public Class getViewClass() {
		if (type == FieldType.REFERENCE) {
			return String.class;
		} else {
			return getJavaClass();
		}
	}

	/**
	 * An explicit type wins; for a template with exactly one display path the value field decides:
	 * DATE gives the date class, INTEGER, ID or a single reference to a document give the integer
	 * class; for a plain non-reference schema field its own class is used; everything else is
	 * String.
	 */
	public Class getJavaClass() {
		Class javaClass = String.class;

		if (type != null) {
			javaClass = FieldType.getJavaClass(type);
		} else if (hasTemplate()) {
			if (objectView.objectSchema != null && getDisplayPaths().size() == 1) {
				FieldSchema valueField = getValueFieldSchema();
				if (valueField != null) {
					if (valueField.getType() == FieldType.DATE) {
						javaClass = FieldType.getJavaClass(FieldType.DATE);
					} else if (valueField.getType() == FieldType.INTEGER || valueField.getType() == FieldType.ID
                            || (valueField.getType() == FieldType.REFERENCE && valueField.getRefCount() == 1
                            && valueField.getRefObject(0) != null && valueField.getRefObject(0).isDocument())) {
						javaClass = FieldType.getJavaClass(FieldType.INTEGER);
					}
				}
			}
		} else if (objectView.objectSchema != null && objectView.objectSchema.hasFieldByPath(getName())) {
			FieldSchema field = objectView.objectSchema.getFieldByPath(getName());

			if (!field.isReference()) {
				javaClass = field.getJavaClass();
			}
		}

		return javaClass;
	}

    /**
     * Example: name "owner" with referenced object 1 named "org" gives "owner:org"; a name already
     * ending in ":org" or a single-object reference is returned unchanged.
     */
    public String getNameWithSelector(int offset) {
        String name = getName();

		FieldSchema fieldSchema = getFieldSchema();

		if (fieldSchema != null && fieldSchema.isReference() && fieldSchema.getRefCount() > 1) {
			if (!getName().endsWith(":" + fieldSchema.getRefObjectName(offset))) {
				name += ":" + fieldSchema.getRefObjectName(offset);
			}
		}

        return name;
    }

    public FieldSchema getFieldSchema() {
		return fieldSchema;
	}

	/**
	 * Null before a schema is resolved; otherwise the offset must be within the list.
	 */
	public FieldSchema getDisplayableFieldSchema(int offset) {
		if (displayableFieldSchemata == null) {
			return null;
		}

		return displayableFieldSchemata.get(offset);
	}

	/**
	 * Null when no view, no view schema, or no field with this name is found.
	 */
	private FieldSchema getCorrespondingFieldSchema() {
		FieldSchema field = null;
		if (objectView != null && objectView.objectSchema != null && objectView.objectSchema.hasFieldByPath(getName())) {
			field = objectView.objectSchema.getFieldByPath(getName());
		}

		return field;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * The field's own locale overrides the view's.
	 */
	public String getLocaleAsString() {
		if (locale != null) {
			return locale;
		}
		return objectView.getLocale();
	}

	/**
	 * Only the exact string "ru" selects the national locale; anything else, including null, gives
	 * English.
	 */
	public Locale getLocale() {
		if ("ru".equals(getLocaleAsString())) {
			return common.base.util.Locales.national;
		} else {
			return Locales.EN;
		}
	}

	public String getYearFormat() {
		return yearFormat;
	}

	/**
	 * Either the flag or the "no-load" option turns loading off.
	 */
	public boolean noLoading() {
		return noLoading || hasOption("no-load");
	}

	/**
	 * Either the flag or the "lookup" option enables lookup.
	 */
	public boolean useLookup() {
		return useLookup || hasOption("lookup");
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEditPath(String path) {
		this.editPath = path;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setUseLookup(boolean l) {
		this.useLookup = l;
	}

	public void setYearFormat(String yearFormat) {
		this.yearFormat = yearFormat;
	}

	public void setNoLoading(boolean noLoading) {
		this.noLoading = noLoading;
	}

	/**
	 * Wrapped in a mutable list because normalizeTemplates writes rewritten templates back into
	 * it.
	 */
	public void setTemplate(String template) {
		templates = new ArrayList<>(1);
		templates.add(template);
		initTemplatePaths();
	}

	/**
	 * The given list is stored without a copy and rewritten in place by normalizeTemplates, so it
	 * must be mutable.
	 */
	public void setTemplates(List<String> templates) {
		this.templates = templates;
		initTemplatePaths();
	}

	/*dynamic*/ public void initTemplatePaths() {
		if (templates == null) {
			templatePaths = null;
			return;
		}

		normalizeTemplates();

		templatePaths = ArrayListMultimap.create();

		int offset = 0;
		for (String template : templates) {
			List<String> paths = null;
			// An empty template yields no paths.
			if (!"".equals(template)) {
				ObjectSchema sourceObjectSchema = null;

                // Only reference fields resolve template paths against the view's own schema.
                if (isRefField()) {
					sourceObjectSchema = getObjectView().objectSchema;
				}
				paths = ObjectPath.extractPathsFromTemplate(template, null, sourceObjectSchema, DataSchema.self());
			}

			if (paths != null) {
				// The offset advances only when paths were found, so a template without paths
				// takes no key and later templates move down one offset.
				templatePaths.putAll(offset++, paths);
			}
		}
	}

	/**
	 * For reference fields, prefixes every bracketed path that lacks the field name, e.g. for
	 * field "client", "[name] ([client.code])" becomes "[client.name] ([client.code])"; text
	 * outside brackets is copied unchanged. Running it twice changes nothing because prefixed
	 * paths are left alone.
	 */
	private void normalizeTemplates() {
		FieldSchema field = getFieldSchema();

		if (field == null || !field.isReference()) {
			return;
		}

		String namePrefix = field.getName() + ".";

		for (int i = 0; i < templates.size(); i++) {
			String template = templates.get(i);
			StringBuilder normalizedTemplate = new StringBuilder();

			StringBuilder fieldPath = new StringBuilder();
			boolean fieldPathStarted = false;

			for (int j = 0; j < template.length(); j++) {
				char c = template.charAt(j);

				if (c == '[') {
					fieldPathStarted = true;
					normalizedTemplate.append(c);
				} else if (c == ']') {
					fieldPathStarted = false;
					String fieldPathSt = fieldPath.toString();

					if (!fieldPathSt.startsWith(namePrefix)) {
						normalizedTemplate.append(namePrefix);
					}
					normalizedTemplate.append(fieldPath).append(c);

					// Clears the buffer so the next bracketed path starts empty.
					fieldPath.delete(0, fieldPath.length());
				} else if (fieldPathStarted) {
					fieldPath.append(c);
				} else {
					normalizedTemplate.append(c);
				}
			}

			templates.set(i, normalizedTemplate.toString());
		}
	}

	public void setFilterPaths(Map<String, String> filterPaths) {
		this.filterPaths = filterPaths;
	}

	public FieldType getType() {
		return type;
	}

    public int getSize() {
        return size;
    }

    public void setType(FieldType type) {
		this.type = type;
	}

    public void setSize(int size) {
        this.size = size;
    }

	public void setVisibility(Visibility visibility) {
		this.visibility = visibility;
	}

	public Visibility getVisibility() {
		return visibility;
	}

	public void setAlign(Align align) {
		this.align = align;
	}

	public Align getAlign() {
		return align;
	}

	public void setDelayedTemplate(String delayedTemplate) {
		this.delayedTemplate = delayedTemplate;
	}

	public String getDelayedTemplate() {
		return delayedTemplate;
	}

	@Override
	public void addOption(String optionName) {
		setOption(optionName, null);
	}

	@Override
	public void setOption(String optionName, String value) {
		if (options == null) {
			options = new HashMap<>();
		}

		options.put(optionName, value);
	}

	@Override
	public void removeOption(String optionName) {
		if (options != null && options.containsKey(optionName)) {
			options.remove(optionName);
		}
	}

	@Override
	public boolean hasOption(String optionName) {
		return options != null && options.containsKey(optionName);
	}

	@Override
	public String getOption(String optionName) {
		if (options != null) {
			return options.get(optionName);
		}

		return null;
	}

	/**
	 * Example: "12" gives 12, while a missing option or text such as "abc" gives 0.
	 */
	public int getOptionInt(String optionName) {
		String optionValue = getOption(optionName);
		if (optionValue == null) {
			return 0;
		}

		try {
			return Integer.parseInt(optionValue);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getPath() {
		return path;
	}

	public String getHintTemplate() {
		return hintTemplate;
	}

	public void setHintTemplate(String hintTemplate) {
		this.hintTemplate = hintTemplate;
	}

	public boolean hasValuesClass() {
		return valuesClass != null;
	}

	public String getValuesClass() {
		return valuesClass;
	}

	public void setValuesClass(String valuesClass) {
		this.valuesClass = valuesClass;
	}

	public boolean isDisplayInField() {
		return displayInField;
	}

	public void setDisplayInField(boolean displayInField) {
		this.displayInField = displayInField;
	}

	String editPath;
	static Pattern dotPattern = Pattern.compile("\\.");
}
