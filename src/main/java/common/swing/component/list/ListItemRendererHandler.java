package common.swing.component.list;

import com.jidesoft.swing.StyledLabel;

/**
 * Customizes the label of one list item after its default text was set, e.g. its foreground.
 */
@FunctionalInterface
public interface ListItemRendererHandler<E> {

  void accept(StyledLabel label, E item);
}
