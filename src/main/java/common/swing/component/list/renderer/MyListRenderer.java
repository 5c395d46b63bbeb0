package common.swing.component.list.renderer;

import com.jidesoft.list.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabel;

import common.swing.component.list.ListItemRendererHandler;

import java.util.function.BiConsumer;

import javax.swing.JList;

/**
 * Styled list renderer: the item is first drawn as its toString, then the handler adjusts the
 * label. The handler is not called for null items (e.g. an empty combo box).
 */
public class MyListRenderer<E> extends StyledListCellRenderer {

  protected final BiConsumer<StyledLabel, E> itemRendererHandler;

  public MyListRenderer(BiConsumer<StyledLabel, E> itemRendererHandler) {
    this.itemRendererHandler = itemRendererHandler;
  }

  public MyListRenderer(ListItemRendererHandler<E> itemRendererHandler) {
    this.itemRendererHandler = itemRendererHandler::accept;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected void customizeStyledLabel(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    super.customizeStyledLabel(list, value, index, isSelected, cellHasFocus);
    if (value != null)
      itemRendererHandler.accept(this, (E) value);
  }
}
