/*
 * Adds two functions to the report functions: href builds an HTML link with every inserted part
 * escaped, and href_supported answers true. calculates advertises both names on top of the base
 * set. Any other name, or href with the wrong argument count, is passed to ReportLogic.calculate.
 */
package report.logic;

import bl.calc.Variable;
import bl.calc.tokens.FunctionToken;

import common.db.Conn;

import java.util.List;

import report.model.Datasource;

import common.base.util.StringUtils;

public class HTMLLogic extends ReportLogic {

	@Override
	public Object calculate(FunctionToken token, List<Object> args, Datasource datasource, Conn db) {
		// href_supported yields true whatever its arguments are.
		if ("href_supported".equals(token.getName())) {
			return true;
		} else
		if ("href".equals(token.getName()) && (args.size() == 2 || args.size() == 3)) {
			String cssClass = "";
			if (args.size() == 3) {
				cssClass = (String) args.get(2);
			}
			return href((String) args.get(0), args.get(1), cssClass);
		}

		return super.calculate(token, args, datasource, db);
	}

	private String href(String href, Object value, String cssClass) {
		// The text may arrive as a Variable and is then unwrapped to its value; a null URL or text
		// prints as "null" through String.valueOf. E.g. URL "p?a=1&b=2", text "Q&A", class ""
		// gives <a href="p?a=1&amp;b=2">Q&amp;A</a>.
		if (value instanceof Variable) {
			value = ((Variable) value).getValue();
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<a href=\"");
		sb.append(escapeHtml(String.valueOf(href)));
		sb.append("\"");
		// The class attribute is left out entirely when the class is empty.
		if (StringUtils.notEmpty(cssClass)) {
			sb.append(" class=\"");
			sb.append(escapeHtml(cssClass));
			sb.append("\"");
		}
		sb.append(">");
		sb.append(escapeHtml(String.valueOf(value)));
		sb.append("</a>");

		return sb.toString();
	}

	/**
	 * Escapes the five characters that are special in HTML text and in double or single quoted
	 * attributes, so "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Extends the names the base class reports with the two HTML functions.
	 */
	public boolean calculates(String name) {
		return "href".equals(name) || "href_supported".equals(name) || super.calculates(name);
	}
	
}
