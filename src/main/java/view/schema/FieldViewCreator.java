/*
 * Builds a FieldView from a <field> XML element of a view definition and collects any nested
 * <object> elements as inline ObjectViews. The constructor does all the work: it attaches the
 * ObjectView first so schema lookups succeed, then copies attributes, options and alignment, and
 * finally reads templates, filters and inner objects. create() and getInlineObjectViews() only
 * return the results.
 */
package view.schema;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import common.db.schema.DataSchema;
import common.db.schema.FieldSchemaCreator;
import common.db.schema.OptionsSupport;
import common.db.schema.util.XML;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

import view.schema.FieldView.Align;
import view.schema.FieldView.Visibility;

public class FieldViewCreator {
	public FieldViewCreator(Element field, ObjectView objectView, String parentPath) {
		fv = new FieldView(field.getAttributeValue("name"));

		// Example: parent "order" and field "client" give "order.client"; without a parent the
		// path stays null.
		if (parentPath != null && !"".equals(parentPath)) {
			fv.path = parentPath + "." + fv.getName();
		}

		// Must precede initTemplates, because template normalization and isRefField need the
		// resolved schema.
		fv.setObjectView(objectView);

		String width = field.getAttributeValue("width");
		int w = DEFAULT_WIDTH;
		if (width != null) {
			// A missing width uses 20; a non-numeric one throws NumberFormatException.
			w = Integer.parseInt(width);
		}
		fv.setWidth(w);

		int h = getHeight(field);
		fv.setHeight(h);

		fv.setLabel(field.getAttributeValue("label") != null ? field.getAttributeValue("label") : field.getAttributeValue("label"));

		// Missing means everywhere; "true", "table" and "document" are mapped, and any other value
		// such as "false" keeps the FieldView default of HIDDEN.
		if (field.getAttribute("visible") == null) {
			fv.setVisibility(Visibility.EVERYWHERE);
		} else {
			String visp = field.getAttributeValue("visible");
			if ("true".equals(visp)) {
				fv.setVisibility(Visibility.EVERYWHERE);
			} else if ("table".equals(visp)) {
				fv.setVisibility(Visibility.TABLE);
			} else if ("document".equals(visp)) {
				fv.setVisibility(Visibility.DOCUMENT);
			}
		}

		fv.setEditPath(field.getAttributeValue("edit"));
		fv.setLocale(field.getAttributeValue("locale"));
		// Only the exact text "true" enables lookup or disables loading.
		fv.setUseLookup("true".equals(field.getAttributeValue("lookup")));
		fv.setYearFormat(field.getAttributeValue("year-format"));
		fv.setNoLoading("true".equals(field.getAttributeValue("no-loading")));

		fv.setType(FieldSchemaCreator.getType(field));
		fv.setValuesClass(field.getAttributeValue("values"));

		// режим отображения поля
		fv.setDisplayInField("field".equals(field.getAttributeValue("display")));

		if (field.getChild("hint-template", field.getNamespace()) != null) {
			fv.setHintTemplate(field.getChildText("hint-template", field.getNamespace()));
		}

		// Options must be loaded before the alignment, which is read from the "align" option.
		OptionsSupport.initOptions(field, fv);

		if (fv.hasOption("align")) {
			fv.setAlign(Align.getByName(fv.getOption("align")));
		}

		initTemplates(field);
		initFilterPaths(field);
		initInnerObjects(field);
	}

	public FieldView create() {
		return fv;
	}

	public List<ObjectView> getInlineObjectViews() {
		if (inlineObjectViews == null) {
			return Collections.emptyList();
		}

		return inlineObjectViews;
	}

	private void initTemplates(Element field) {
		List<Element> templates = XML.children("template", field);

		if (templates.isEmpty()) {
			return;
		}

		List<String> ts = Lists.newArrayListWithCapacity(templates.size());
		for (Element e : templates) {
            ts.add(e.getTextTrim());
		}

		fv.setTemplates(ts);
	}

	private void initFilterPaths(Element field) {
		List<Element> filters = XML.children("filter", field);
		if (filters.isEmpty()) {
			return;
		}

		Map<String, String> fps = Maps.newHashMap();
		for (Element e : filters) {
			// When two filters name the same path, the later one wins.
			fps.put(XML.attr("path", e), XML.attr("value", e));
		}
		fv.setFilterPaths(fps);
	}

	private void initInnerObjects(Element field) {
		List<Element> iObjects = XML.children("object", field);
		for (Element object : iObjects) {
			String path = XML.attr("name", object);
			// Objects unknown to the data schema are skipped; known ones are built with this
			// field's name as parent path.
			if (DataSchema.self().hasObject(path)) {
				ObjectViewCreator objectViewCreator = new ObjectViewCreator(object, fv.getName());
				ObjectView objectView = objectViewCreator.create();

				if (inlineObjectViews == null) {
					inlineObjectViews = Lists.newArrayList();
				}

				inlineObjectViews.add(objectView);
			}
		}
	}

	/**
	 * A missing height gives 1; a non-numeric one throws NumberFormatException.
	 */
	private int getHeight(Element field) {
        int height = 1;

		if (field.getAttributeValue("height") != null) {
			height = Integer.parseInt(field.getAttributeValue("height"));
		}
        return height;
    }

	FieldView fv;
	private List<ObjectView> inlineObjectViews;
	private static final int DEFAULT_WIDTH = 20;
}
