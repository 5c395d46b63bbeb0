/*
 * Builds display text for a field from the current row of an SqlSelect. A template mixes literal
 * text with [path] segments. Each path is read from the row, where "0" counts as empty, and the
 * text between two non-empty values becomes their separator. handle chooses between template
 * expansion and a direct column read, based on the field's schema.
 */
package beans;

import common.db.SqlSelect;
import common.db.schema.DataSchema;
import common.db.schema.FieldSchema;
import common.db.schema.FieldType;
import common.db.schema.ObjectSchema;

import java.sql.SQLException;

import view.schema.FieldView;

public class TemplateHandler {
	private String template;
	private StringBuilder builder = new StringBuilder();
	/**
	 * Scratch buffers for the current path and for the literal text since the last ]; they are
	 * reset at the start of every call.
	 */
	StringBuilder pathBuf = new StringBuilder();
	StringBuilder interspace = new StringBuilder();
	boolean pathArea = false;
	private SqlSelect select;
	private ObjectSchema objectSchema;
	private String prefix;

	public TemplateHandler(SqlSelect select) {
		this.select = select;
		objectSchema = DataSchema.get(select.getSource());
	}

	public TemplateHandler(SqlSelect select, String template) {
		this(select);
		this.template = template;
	}

	public String handleTemplate() throws SQLException {
		return handleTemplate(null, template);
	}

	/**
	 * The prefix argument goes in front of every path, while the prefix field goes in front of the
	 * output. Text before the first non-empty value is dropped, and text before an empty value is
	 * discarded with it: for "[a], [b] ([c])" with a=X, b empty and c=Z, the result is X (Z).
	 */
	public String handleTemplate(String prefix, String template) throws SQLException {
		if (template == null)
			return null;
		pathArea = false;
		builder.delete(0, builder.length());
		pathBuf.delete(0, pathBuf.length());
		interspace.delete(0, interspace.length());
		if (this.prefix != null)
			builder.append(this.prefix);
		boolean hasStart = false;
		for (int i = 0; i < template.length(); ++i) {
			char ch = template.charAt(i);
			if (ch == ']') {
				String subValue = select.getString(pathBuf.toString());
				if ("0".equals(subValue))
					subValue = "";
				if (!subValue.isEmpty()) {
					if (hasStart) {
						// a "|" between paths keeps only the first non-empty value
						if ("|".equals(interspace.toString()))
							break;
						builder.append(interspace);
					}
					builder.append(subValue);
					hasStart = true;
				}
				pathBuf.delete(0, pathBuf.length());
				interspace.delete(0, interspace.length());
				pathArea = false;
			} else if (ch == '[') {
				pathArea = true;
				if (prefix != null) {
					pathBuf.append(prefix);
					pathBuf.append(".");
				}
			} else if (pathArea)
				pathBuf.append(ch);
			else
				interspace.append(ch);
		}
		// Trailing text is kept only when something was output and the text is neither blank nor a
		// lone |.
		if (builder.length() > 0) {
			String subValue = interspace.toString();
			if (subValue.trim().length() > 0) {
				if (!"|".equals(subValue))
					builder.append(interspace);
			}
		}
		return builder.toString();
	}

	public Object handle(FieldView fieldView) throws SQLException {
		Object object = null;
		FieldSchema fs = objectSchema.getFieldByPathIncludingSubs(fieldView.getName());
		int scope = 0;
		// A reference whose ref count is above one reads its selector column as scope, which picks
		// the template and display-path variant.
		if (fs != null && fs.isReference() && fs.getRefCount() > 1) {
			scope = select.getInt(fs.getSelector());
		}
		if (fieldView.hasTemplate()) {
			String prefix = null;
			if (fs != null && fs.isReference())
				prefix = fs.getName();
			object = handleTemplate(prefix, fieldView.getTemplate(scope));
		} else if (fs != null) {
			// Booleans come back as Boolean, true only for Y; other fields come back as the column
			// string.
			if (fs.getType() == FieldType.BOOLEAN)
				object = "Y".equals(select.getString(fieldView.getDisplayPath()));
			else if (fs.isReference())
				object = select.getString(fs.getName() + "."
						+ fieldView.getRefDisplayPath(scope));
			else
				object = select.getString(fieldView.getRefDisplayPath(scope));
		} else
			object = select.getString(fieldView.getRefDisplayPath(scope));
		return object;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
}
