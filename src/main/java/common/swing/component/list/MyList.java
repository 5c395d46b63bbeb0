package common.swing.component.list;

import com.google.common.collect.Lists;
import com.jidesoft.swing.StyledLabel;

import common.base.util.Option;
import common.swing.component.ScrollableComponent;
import common.swing.component.StyledLabelConfig;
import common.swing.component.list.renderer.MyListRenderer;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * Single-selection list over a {@link MyListModel}. Read methods work with any model (callers may
 * set another one), the add/remove methods need a MyListModel.
 */
public class MyList<T> extends JList<T> implements ScrollableComponent {

  /**
   * Collects the styled text of one list item.
   */
  public static class Config extends StyledLabelConfig<StyledLabel> {
    public Config(StyledLabel label) {
      super(label);
    }
  }

  /**
   * Draws one item by appending styled text to the config.
   */
  @FunctionalInterface
  public interface StyledListRenderer<T> {
    void render(Config config, T value);
  }

  private JScrollPane scrollPane;
  private MouseAdapter contextMenuAdapter;

  public MyList() {
    super(new MyListModel<>());
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // A right press selects the row under the pointer, so context menus act on that row.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e)) {
          int index = rowAt(e);
          if (index != -1)
            setSelectedIndex(index);
        }
      }
    });
  }

  public static <T> MyList<T> create() {
    return new MyList<>();
  }

  @SafeVarargs
  public static <T> MyList<T> of(T... items) {
    return of(Arrays.asList(items));
  }

  public static <T> MyList<T> of(Collection<T> items) {
    MyList<T> list = new MyList<>();
    list.addAll(items);
    return list;
  }

  /**
   * Handler for renderers built from a StyledListRenderer; the text is rebuilt for each item.
   */
  static <T> ListItemRendererHandler<T> styled(StyledListRenderer<T> renderer) {
    return (label, value) -> {
      Config config = new Config(label);
      renderer.render(config, value);
      config.end();
    };
  }

  /**
   * Sets "name  count" on the label, the count in blue; the name keeps the label's foreground.
   */
  public static void outputLabelWithCount(String name, int count, StyledLabel label) {
    new Config(label).append(name).append("  " + count, Colors.RICH_BLUE).end();
  }

  @SuppressWarnings("unchecked")
  private MyListModel<T> myModel() {
    return (MyListModel<T>) getModel();
  }

  /**
   * Index of the row under the pointer, or -1 below the last row.
   */
  private int rowAt(MouseEvent e) {
    int index = locationToIndex(e.getPoint());
    return index != -1 && getCellBounds(index, index).contains(e.getPoint()) ? index : -1;
  }

  public void add(T item) {
    myModel().add(item);
  }

  public void addAll(Collection<? extends T> items) {
    myModel().addAll(items);
  }

  /**
   * Adds the item at the end and scrolls to it.
   */
  public void append(T item) {
    add(item);
    ensureIndexIsVisible(getItemCount() - 1);
  }

  public void setAll(Collection<? extends T> items) {
    clear();
    addAll(items);
  }

  public void clear() {
    myModel().clear();
  }

  public void remove(T item) {
    int index = myModel().indexOf(item);
    if (index != -1)
      myModel().remove(index);
  }

  public void removeSelected() {
    int index = getSelectedIndex();
    if (index != -1)
      myModel().remove(index);
  }

  /**
   * Puts newItem in the place of oldItem; a selected row stays selected.
   */
  public void replace(T oldItem, T newItem) {
    int index = myModel().indexOf(oldItem);
    if (index != -1)
      myModel().set(index, newItem);
  }

  public void replace(int index, T newItem) {
    myModel().set(index, newItem);
  }

  /**
   * Tells the views that filling is over, so they re-measure all rows.
   */
  public void fillCompleted() {
    myModel().fireChanged(0, getItemCount() - 1);
  }

  public List<T> getItems() {
    ListModel<T> model = getModel();
    List<T> items = Lists.newArrayListWithCapacity(model.getSize());
    for (int i = 0; i < model.getSize(); i++)
      items.add(model.getElementAt(i));
    return Collections.unmodifiableList(items);
  }

  public int getItemCount() {
    return getModel().getSize();
  }

  public T getItemAt(int index) {
    return getModel().getElementAt(index);
  }

  public T getSelectedItem() {
    return getSelectedValue();
  }

  public Optional<T> selected() {
    return Optional.ofNullable(getSelectedValue());
  }

  public Option<T> getSelected() {
    return Option.of(getSelectedValue());
  }

  public boolean isItemSelected() {
    return getSelectedIndex() != -1;
  }

  public MyList<T> select(T item) {
    setSelectedValue(item, true);
    return this;
  }

  public MyList<T> selectFirstItem() {
    if (getItemCount() > 0) {
      setSelectedIndex(0);
      ensureIndexIsVisible(0);
    }
    return this;
  }

  /**
   * Called with the new item each time a selection settles; clearing the selection is not
   * reported.
   */
  public MyList<T> onSelect(Consumer<T> consumer) {
    addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting())
        selected().ifPresent(consumer);
    });
    return this;
  }

  public MyList<T> setSelectionChangeAction(Action action) {
    addListSelectionListener(e -> {
      if (!e.getValueIsAdjusting())
        action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
    });
    return this;
  }

  public MyList<T> onDoubleClick(Consumer<T> consumer) {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) && rowAt(e) != -1)
          selected().ifPresent(consumer);
      }
    });
    return this;
  }

  public MyList<T> onRightClick(Consumer<MouseEvent> consumer) {
    addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        if (SwingUtilities.isRightMouseButton(e) && isEnabled())
          consumer.accept(e);
      }
    });
    return this;
  }

  /**
   * Replaces the previous context menu, if any.
   */
  public void setContextMenu(JPopupMenu menu) {
    removeContextMenu();
    contextMenuAdapter = Swing.attachMenuToRightButton(menu, this);
  }

  public void removeContextMenu() {
    if (contextMenuAdapter != null) {
      removeMouseListener(contextMenuAdapter);
      contextMenuAdapter = null;
    }
  }

  public void setItemRendererHandler(ListItemRendererHandler<T> handler) {
    setCellRenderer(new MyListRenderer<>(handler));
  }

  /**
   * Renders items with styled text. Returns this list typed by the renderer, so that
   * {@code MyList.create().render(r)} gets the item type from r.
   */
  @SuppressWarnings("unchecked")
  public <R extends T> MyList<R> render(StyledListRenderer<R> renderer) {
    MyList<R> list = (MyList<R>) this;
    list.setItemRendererHandler(styled(renderer));
    return list;
  }

  public void disableHorizontalScroll() {
    getScrollPane().setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
  }

  @Override
  public JScrollPane getScrollPane() {
    if (scrollPane == null)
      scrollPane = new JScrollPane(this);
    return scrollPane;
  }
}
