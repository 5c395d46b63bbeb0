/*
 * Describes a function offered to the user: a label, a name, and either a definition or an
 * argument count with argument names, depending on the constructor. toString returns the label, so
 * widgets display it.
 */
package beans.expr;

public class Function {

	private String name;
	private String label;
	private String definition;
	private int argCount;
	private String[] args;

	public Function(String label, String name) {
		this.label = label;
		this.name = name;
	}

	public Function(String label, String name, String definition) {
		this(label, name);
		this.definition = definition;
	}

	/**
	 * argCount is stored as given and is not derived from the length of args.
	 */
	public Function(String label, String name, int argCount, String[] args) {
		this(label, name);
		this.argCount = argCount;
		this.args = args;
	}

	@Override
	public String toString() {
		return label;
	}

	public String getName() {
		return name;
	}

	public String[] getArgs() {
		return args;
	}

	public int getArgCount() {
		return argCount;
	}

	public String getDefinition() {
		return definition;
	}
}
