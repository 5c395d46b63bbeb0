package common.swing.form;

import javax.swing.JComponent;

/**
 * A wrapper around multiple components.
 */
public class CombinedComponents extends JComponent {

	public final JComponent[] components;

	public CombinedComponents(JComponent... components) {
		this.components = components;
	}

	/**
	 * Reports visible while any wrapped component is visible, so a bar keeps the gap next to a
	 * partly hidden group.
	 */
	@Override
	public boolean isVisible() {
		// visible if any component is
		boolean isVisible = false;
		for (JComponent component : components) {
			isVisible |= component.isVisible();
		}
		return isVisible;
	}

}
