package core.utils;

import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.util.PathUtils;

import java.util.List;
import java.util.Map;

import util.template.TemplateValueConstructor;

/**
 * Turns a row of field values into one display value, using templates, the field type or the view
 * paths, in that order of precedence.
 */
public class ValueConstructor {
	private FieldSchema fieldSchema;
	protected List<String> viewPaths;
	private List<String> templates;
	private TemplateValueConstructor templateValueConstructor;

	public ValueConstructor (FieldSchema fieldSchema, List<String> viewPaths, List<String> templates, TemplateValueConstructor templateValueConstructor) {
		this.fieldSchema = fieldSchema;
		this.templates = templates;
		this.viewPaths = viewPaths;
		this.templateValueConstructor = templateValueConstructor;
	}

	/**
	 * Возвращает значение из values по ключу, содержащемуся в viewPaths.
	 * Если заданы шаблоны, значение строится по шаблону для позиции currentFigurePosition.
	 * Для ссылочного поля значение сначала берётся из extraValues, а если его там нет, то из values.
	 * Если fieldSchema=null, то возвращается значение по первому пути в viewPaths, а если viewPaths не задано, то "?:".
	 * @param values
	 * @param extraValues
	 * @param currentFigurePosition
	 * @return
	 */
	public Object constructValue (Map<String, Object> values, Map<String, Object> extraValues, int currentFigurePosition) {
		final Object value;
		if (templates != null && templates.size() > 0) {
			// With templates present, currentFigurePosition must be a valid index into templates,
			// otherwise get throws.
			value = templateValueConstructor.getValue(templates.get(currentFigurePosition), values, extraValues);
		} else if (fieldSchema == null) {
			// getDefaultPath returns "" when viewPaths is null or empty, so this check stands for
			// "no path configured".
			if (!"".equals(getDefaultPath())) {
				value = values.get(getDefaultPath());
			} else {
				value = "?:";
			}
		} else {
			if (fieldSchema.getType() == FieldType.BOOLEAN) {
				value = "Y".equals(values.get(getDefaultPath())); // в БД булево значение хранится как "Y"
			} else if (fieldSchema.isReference()) {
				String viewPath = getViewPath(currentFigurePosition);
				Object result = null;
				if (extraValues != null && PathUtils.isSingleNode(viewPath)) {
					// containsKey alone is not enough to take the value: a key mapped to null or
					// "" still falls through to values below.
					if (extraValues.containsKey(viewPath)) { // сontains вызываем отдельно, потому что если значения там нет, то нужно взять из values
						result = extraValues.get(viewPath);
					}
				}
				// A missing, null or empty extra value falls back to values under the same path,
				// so "" is never preferred over a real value.
				if (result == null || "".equals(result)) {
					result = values.get(viewPath);
				}

				value = result;
			} else {
				value = values.get(getDefaultPath());
			}
		}
		return value;
	}

	private String getDefaultPath () {
		if (viewPaths != null && viewPaths.size() > 0) {
			return viewPaths.get(0);
		} else {
			return "";
		}
	}

	/**
	 * A position past the end of viewPaths yields "", which is then looked up as a key in values.
	 */
	private String getViewPath (int currentFigurePosition) {
		if (viewPaths != null && viewPaths.size() > currentFigurePosition) {
			return viewPaths.get(currentFigurePosition);
		} else {
			return "";
		}
	}
}
