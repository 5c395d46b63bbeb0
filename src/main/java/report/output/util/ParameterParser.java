/*
 * Parses a bracketed tag such as "[group name='x' flag]" into Parameters. Brackets are stripped,
 * and the leading tag word is dropped unless the text starts with a condition keyword. A character
 * state machine then collects name=value pairs and bare flags, giving name=[x] and flag=[true].
 */
package report.output.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import report.engine.Parameters;

public class ParameterParser {
	public static Parameters parse(String value) {
		value = value.replaceAll("[\\[\\]]", "");
		// Only the Cyrillic keyword is matched case-insensitively.
		if (!value.startsWith("condition") && !value.toLowerCase().startsWith("условие") && value.indexOf(' ') > 0) {
			value = value.substring(value.indexOf(' ') + 1);
		}
		State state = State.Empty;
		Map<String, List<String>> parameters = new HashMap<String, List<String>>();
		StringBuilder str = new StringBuilder();
		String name = "";
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '=' && State.Parameter.equals(state)) {
				name = str.toString().toLowerCase();
				str = new StringBuilder();
				state = State.Empty;
			}
			else if ((c == ',' || c == '"') && State.ValueInDoubleQoute.equals(state)) {
				values.add(str.toString());
				str = new StringBuilder();
				if (c == '"') {
					state = State.Empty;
					if (!"".equals(name) && values.size() > 0) {
						parameters.put(name, values);
					}
					name = "";
					values = new ArrayList<String>();
				}
			}
			else if (c == '\'' && State.ValueInSingleQuote.equals(state)) {
				values.add(str.toString());
				str = new StringBuilder();
				state = State.Empty;
				if (!"".equals(name) && values.size() > 0) {
					parameters.put(name, values);
				}
				name = "";
				values = new ArrayList<String>();
			}
			else if (c == '"' && State.Empty.equals(state)) {
				state = State.ValueInDoubleQoute;
			}
			else if (c == '\'' && State.Empty.equals(state)) {
				state = State.ValueInSingleQuote;
			}
			else if (c == ' ' && (c != ' ' || str.length() <= 1 || !(State.ValueInDoubleQoute.equals(state) || State.ValueInSingleQuote.equals(state)))) {
				if (c == ' ' && State.Parameter.equals(state)) {
					// Bare flag keys keep their case, while names before '=' are lowercased.
					parameters.put(str.toString(), Arrays.asList("true"));
					str = new StringBuilder();
				}
			}
			else {
				str.append(c);
				if (State.Empty.equals(state)) {
					state = State.Parameter;
				}
			}
		}
		if (state == State.Parameter && str.length() > 0) {
			parameters.put(str.toString(), Arrays.asList("true"));
		}
		return new Parameters(parameters);
	}
}
