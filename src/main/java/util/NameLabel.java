package util;

/**
 * A name with its display label; lists show the label. Identity is the name.
 */
public final class NameLabel {
	public final String name;
	public final String label;

	public NameLabel(String name, String label) {
		this.name = name;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NameLabel && name.equals(((NameLabel) o).name);
	}
}
