/*
 * Extends JComboBox with fluent setup, bulk loading, id-based selection, a hint overlay, a
 * per-combo input locale and listener helpers. Items live either in a MyComboboxModel or, via the
 * EventList constructor or bindTo, in a Glazed Lists model whose source is kept in eventList;
 * getMyModel-based methods need the former. MyComboboxModel's add and addAll fire no list events,
 * so loads end in addingFinished, then runOnLoaded applies any id remembered by selectById.
 */
package common.swing.component.combobox;

import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.swing.DefaultEventComboBoxModel;
import ca.odell.glazedlists.swing.GlazedListsSwing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.jidesoft.swing.DefaultOverlayable;

import common.base.HasId;
import common.base.util.Locales;
import common.base.util.Option;
import common.swing.component.MyLabel;
import common.swing.component.SolidLineSeparator;
import common.swing.component.field.HasHint;
import common.swing.component.field.LocaleManager;
import common.swing.component.list.ListItemRendererHandler;
import common.swing.component.list.renderer.MyListRenderer;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.im.InputContext;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;

public class MyCombobox<E> extends JComboBox<E> implements HasHint {
    protected static final int PREFERRED_DROPDOWN_COUNT = 25;
    protected LocaleManager localeManager;
    /**
     * Set only alongside a Glazed Lists model; add() then writes here instead of to the model.
     */
    protected EventList<E> eventList; // means this one supports glazedLists
    /**
     * Set by every setSelectedItem call, including null and calls made through setSelectedIndex,
     * and never reset.
     */
    private boolean wasSelected;
    /**
     * Id asked for by selectById whose item is not loaded yet; 0 means nothing is pending.
     */
    private int selectedId;
    private List<Consumer<ItemsChange>> itemsChangeListeners;
    private MyLabel hintLabel;

    protected MyCombobox() {
        super(new MyComboboxModel());
    }

    protected MyCombobox(E[] elements) {
        super(new MyComboboxModel(elements));
    }

    protected MyCombobox(ComboBoxModel<E> aModel) {
        super(aModel);
    }

    public MyCombobox(EventList<E> eventList) {
        // The thread proxy list delivers changes made off the event dispatch thread to the model
        // on that thread.
        this(glazedModel(eventList));
        this.eventList = eventList;
    }

    public static <E> MyCombobox<E> create() {
        return new MyCombobox<>();
    }

    public static <E> MyCombobox<E> create(EventList<E> eventList) {
        return new MyCombobox<>(eventList);
    }

    @SuppressWarnings("unchecked")
    private static <E> DefaultEventComboBoxModel<E> glazedModel(EventList<E> eventList) {
        return GlazedListsSwing.eventComboBoxModelWithThreadProxyList(eventList);
    }

    public static <E> MyCombobox<E> of(E... elements) {
        MyCombobox<E> combobox = new MyCombobox<>(elements);

        if (elements.length > 0)
            combobox.setMaximumRowCount(elements.length);

        return combobox;
    }

    public static <E> MyCombobox<E> of(Collection<E> elements) {
        return new MyCombobox<>((E[]) elements.toArray());
    }


    public DefaultOverlayable withHint(String text) {
        hintLabel = createHintLabel(text);
        hintLabel.setBorder(BorderFactory.createEmptyBorder(2,6,0,0));
        DefaultOverlayable overlayable = new DefaultOverlayable(this, hintLabel, SwingConstants.WEST);
        bindOverlayable(overlayable, this);
        return overlayable;
    }

    public static MyLabel createHintLabel(String text) {
        return MyLabel.create(text).foreground(Colors.GRAY);
    }

    /**
     * The overlay shows only while nothing is selected; after the initial state it is recomputed
     * each time a non-null item becomes selected.
     */
    public static void bindOverlayable(DefaultOverlayable overlayable, MyCombobox combobox) {
        Swing.installOverlayChangeListener(overlayable);
        overlayable.setOverlayVisible(!combobox.selected().isPresent());
        combobox.onSelectionChange((o) -> {
            overlayable.setOverlayVisible(!combobox.selected().isPresent());
        });
    }

    /**
     * Valid only while a MyComboboxModel is installed; with a Glazed Lists model the cast throws
     * ClassCastException.
     */
    public MyComboboxModel<E> getMyModel() {
        return (MyComboboxModel<E>) super.getModel();
    }

    /**
     * A Glazed Lists model is changed through eventList; a MyComboboxModel takes the item without
     * any list event, and any other model is left unchanged.
     */
    public void add(E elem) {
        if (getModel() instanceof DefaultEventComboBoxModel) {
            eventList.add(elem);
        } else if (getModel() instanceof MyComboboxModel) {
            getMyModel().add(elem);
        }
    }

    @SuppressWarnings("unchecked")
    public E getSelected() {
        return (E) getSelectedItem();
    }

    public boolean wasSelected() {
        return wasSelected;
    }

    public Optional<E> selected() {
        return Optional.ofNullable(getSelected());
    }

    /**
     * A selected item implementing HasId gives its id, any other selection gives 0, and no
     * selection gives the pending id from selectById.
     */
    public int selectedId() {
        return selected().map(o -> o instanceof HasId ? ((HasId) o).getId() : 0).orElse(selectedId);
    }

    /**
     * One interval event covering every item tells views about the items the silent model adds put
     * in; the dropdown is then resized and listeners get Added.
     */
    public void addingFinished() {
        getMyModel().fireAddingFinished();
        updateDropdownCount(PREFERRED_DROPDOWN_COUNT);
        fireItemsChanged(ItemsChange.Added);
    }

    /**
     * With max 25, ten items give ten rows, forty give 25, and zero or one item leaves the current
     * count.
     */
    public void updateDropdownCount(int max) {
        int count = getItemCount();
        if (count > 1 && count <= max)
            setMaximumRowCount(count);
        else if (count > max)
            setMaximumRowCount(max);
    }

    public MyCombobox<E> setAll(Collection<E> elems) {
        clear();
        appendAll(elems);
        return this;
    }

    /**
     * Removes all elements and tries select previously selected item after updating collection
     */
    public MyCombobox<E> replaceAll(Collection<E> elems) {
        Optional<E> beforeLoadSelection = selected();
        setAll(elems);
        // setSelected adds the previous item back when the new collection lacks it.
        beforeLoadSelection.ifPresent(this::setSelected);
        return this;
    }

    public MyCombobox<E> addAll(Collection<E> elems) {
        if (getModel() instanceof MyComboboxModel) {
            Optional<E> beforeLoadSelection = selected();

            // a small list with a selection is cleared before adding
            if (getItemCount() <= 2 && beforeLoadSelection.isPresent())
                getMyModel().removeAllElements();

            // Unlike setAll, the removal above fires neither Cleared nor a change through clear;
            // the earlier selection is reapplied afterwards and re-added if absent.
            getMyModel().addAll(elems);
            beforeLoadSelection.ifPresent(this::setSelected);
            addingFinished();

            runOnLoaded();
        }
        return this;
    }

    /**
     * Appends without clearing and without restoring the previous selection.
     */
    public MyCombobox<E> appendAll(Collection<E> elems) {
        getMyModel().addAll(elems);
        addingFinished();
        runOnLoaded();
        return this;
    }

    private void runOnLoaded() {
        if (selectedId != 0)
            selectItemById(selectedId);
    }

    /**
     * Fires no list event and skips addingFinished, so views see these items only once
     * addingFinished or another event follows.
     */
    @SafeVarargs
    public final MyCombobox<E> addAll(E... elems) {
        getMyModel().addAll(Arrays.asList(elems));
        return this;
    }

    public void clear() {
        removeAllItems();
        fireItemsChanged(ItemsChange.Cleared);
    }

    public void clearSelected() {
        setSelectedItem(null);
    }

    public Iterable<E> getItems() {
        // Snapshot of the model list; ImmutableList.copyOf throws on a null item.
        return ImmutableList.copyOf(getMyModel().items);
    }

    public boolean isSelected() {
        // getSelectedIndex looks the selected item up in the model, so a selection that is not
        // among the items counts as not selected.
        return getSelectedIndex() != -1;
    }

    /**
     * Each call registers one more item listener; the action runs on SELECTED events with this
     * combo as source.
     */
    public MyCombobox<E> setSelectionChangeAction(Action action) {
        addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED)
                action.actionPerformed(new ActionEvent(this, 0, ""));
        });
        return this;
    }

    public MyCombobox<E> onSelectionChange(Consumer<E> consumer) {
        addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.SELECTED)
                selected().ifPresent(consumer);
        });
        return this;
    }

    public <C extends MyCombobox<E>> C onSelect(Runnable runnable) {
        onSelectionChange(o -> runnable.run());
        return (C) this;
    }

    public <C extends MyCombobox<E>> C onDeselect(Runnable runnable) {
        addItemListener(event -> {
            if (event.getStateChange() == ItemEvent.DESELECTED)
                runnable.run();
        });
        return (C) this;
    }

    public boolean notSelected() {
        return !isSelected();
    }

    public MyCombobox<E> withAction(Action action) {
        setSelectionChangeAction(action);
        return this;
    }

    public MyCombobox<E> selectFirst() {
        if (getItemCount() == 0)
            return this;

        setSelectedIndex(0);

        return this;
    }

    /**
     * Replaces the current renderer, so renderText, customForeground, lowlightFirst and
     * addSeparatorsAfter do not combine: the last call wins.
     */
    public void setItemRendererHandler(ListItemRendererHandler<E> handler) {
        setRenderer(new MyListRenderer<>(handler));
    }

    /**
     * Sets combobox rendering item data with a label using custom text for
     * non-String items
     * @example
     *    cmbExample.renderText(c -> c == null ? "null" : c.toString());
     */
    public <C extends MyCombobox<E>> C renderText(Function<E, String> wrapperText) {
        setItemRendererHandler((defaultListRenderer, obj) -> {
            if (obj instanceof String)
                defaultListRenderer.setText((String) obj);
            else
                defaultListRenderer.setText((String) wrapperText.apply(obj));
        });
        return (C) this;
    }

    /** Sets foreground color according to item value */
    public <C extends MyCombobox<E>> C customForeground(Function<E, Color> extractor) {
        setItemRendererHandler((label, obj) -> label.setForeground(extractor.apply(obj)));
        return (C) this;
    }

    public MyCombobox<E> setSelected(Optional<E> opt) {
        opt.ifPresent(this::setSelected);
        return this;
    }

    public MyCombobox<E> setSelected(E elem) {
        // A non-editable JComboBox ignores an item absent from the model, so a missing item is
        // added up front when the list is empty or holds one different item.
        int size = getItemCount();
        if (size == 0 ||
             size == 1 && !getItemAt(0).equals(elem))
            add(elem);

        setSelectedItem(elem);

        // Otherwise the first attempt fails and the item is added and retried, e.g. items [A, B]
        // and elem C: the selection stays, C is appended and the retry selects it.
        if (!selected().isPresent() ||
            !selected().get().equals(elem)) {
            add(elem);

            setSelected(elem);
        }

        return this;
    }

    @Override
    public void setSelectedItem(Object anObject) {
        super.setSelectedItem(anObject);
        wasSelected = true;
    }

    public Option<E> getSelectedOpt() {
        return Option.of(getSelected());
    }

    public <C extends MyCombobox<E>> C width(int width) {
        Swing.setScaledWidth(this, width);
        return (C) this;
    }

    @Override
    public InputContext getInputContext() {
        // A locale from national, en or setMyLocale supplies the input context; otherwise the
        // default applies.
        if (localeManager != null)
            return localeManager.getInputContext();

        return super.getInputContext();
    }

    /** Set Locale.national */
    public <T> MyCombobox<T> national() {
        return setMyLocale(Locales.national);
    }

    public <T> MyCombobox<T> en() {
        return setMyLocale(Locales.EN);
    }

    public <T> MyCombobox<T> setMyLocale(Locale locale) {
        this.localeManager = new LocaleManager(locale);
        return (MyCombobox<T>) this;
    }

    public <C extends MyCombobox<E>> C lowlightFirst() {
        // Row 0 is drawn dark gray in the popup, and the closed display starts dark gray, turning
        // black or back to gray as a non-null selection lands off or on index 0.
        setItemRendererHandler((label, obj) -> label.setForeground(getMyModel().getIndexOf(obj) == 0 ? Colors.GRAY_DARKER : Color.BLACK));
        setForeground(Colors.GRAY_DARKER);
        onSelectionChange((s) -> setForeground(getMyModel().getIndexOf(s) == 0 ? Colors.GRAY_DARKER : Color.BLACK));
        return (C) this;
    }

    public <C extends MyCombobox<E>> C dropDownAll() {
        setMaximumRowCount(getItemCount());
        return (C) this;
    }

    @SuppressWarnings("unchecked")
    public MyCombobox<E> bindTo(EventList<E> eventList) {
        // Afterwards getMyModel-based methods no longer work, while add writes to the new list.
        setModel(glazedModel(eventList));
        this.eventList = eventList;
        return this;
    }

    public void selectById(int id) {
        // Id 0 clears the selection but keeps any pending id. Otherwise the id is remembered, e.g.
        // selectById(7) before loading is applied by the next appendAll or addAll that brings an
        // item with id 7.
        if (id == 0) {
            setSelectedItem(null);
        }
        else {
            this.selectedId = id;
            selectItemById(id);
        }
    }

    private void selectItemById(int id) {
        for (E item : getItems()) {
            // The first HasId item with the id wins and clears the pending id; items without HasId
            // are skipped.
            if (item instanceof HasId && ((HasId) item).getId() == id) {
                setSelectedItem(item);
                selectedId = 0;
                break;
            }
        }
    }

    public abstract class SeparatorsRenderer implements ListCellRenderer {
        private ListCellRenderer delegate;
        private JPanel separatorPanel = new JPanel(new BorderLayout());
        private JSeparator separator = SolidLineSeparator.gray();

        public SeparatorsRenderer(ListCellRenderer delegate) {
            this.delegate = delegate;
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component listRendererComponent = this.delegate.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // The closed display at index -1 never gets a separator. One panel serves all rows, so
            // it is emptied before this row's component and the separator go in.
            if (index != -1 && this.addSeparatorAfter(list, (E) value, index)) {
                this.separatorPanel.removeAll();
                this.separatorPanel.add(listRendererComponent, "Center");
                this.separatorPanel.add(this.separator, "South");
                return this.separatorPanel;
            } else {
                return listRendererComponent;
            }
        }

        protected abstract boolean addSeparatorAfter(JList list, E value, int index);
    }

    public MyCombobox<E> addSeparatorsAfter(ListItemRendererHandler<E> handler, final E ...values) {
        this.setRenderer(new SeparatorsRenderer(new MyListRenderer<>(handler)) {
            protected boolean addSeparatorAfter(JList list, E value, int index) {
                for (E cur : values) {
                    // Compares by identity, so values must be the very item instances held in the
                    // model, not equal copies.
                    if (cur == value)
                        return true;
                }

                return false;
            }
        });
        return this;
    }

    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Enforces a minimum height of 21, e.g. 18 becomes 21 with the width unchanged.
        if (size.height < 21)
            size = new Dimension(size.width, 21);

        return size;
    }

    public enum ItemsChange {Added, Cleared}

    /**
     * The list is created on first registration; addingFinished sends Added and clear sends
     * Cleared to each listener in registration order.
     */
    public void onItemsChange(Consumer<ItemsChange> consumer) {
        if (itemsChangeListeners == null)
            itemsChangeListeners = Lists.newArrayList();

        itemsChangeListeners.add(consumer);
    }

    private void fireItemsChanged(ItemsChange itemsChange) {
        if (itemsChangeListeners != null)
            itemsChangeListeners.forEach(t -> t.accept(itemsChange));
    }
}
