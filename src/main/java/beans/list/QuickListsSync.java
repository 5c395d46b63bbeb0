/*
 * Keeps a master list and one or more slave lists in step. Each list gets a MyListModelWithAll,
 * and index 0 of each is treated as the all entry. Choosing a master item rebuilds each slave
 * model from its full collection, filtered by the predicate for that item, while choosing all
 * shows the full collections. With backward highlighting on, selecting a slave item highlights
 * every master item the backward predicate matches.
 */
package beans.list;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import common.swing.component.ScrollableComponent;
import common.swing.component.list.MyList;
import common.swing.component.list.MyListModelWithAll;
import common.swing.util.Colors;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * @param <MT> master list type
 * @param <ST> slave list type
 */

public class QuickListsSync <MT, ST> {

    private final JList masterList;
    private Collection<MT> masterItems;
    /**
     * Slave lists, same length and order as items.
     */
    private final List<JList> lists;
    /**
     * Full, unfiltered collection for each slave, the source for every filtering pass.
     */
    private List<Collection< ST>> items;

    private QuickListsPredicateProvider< MT, ST> predicateProvider;

    private QuickListsPredicateProvider< ST, MT> backwardPredicateProvider;

    public static final String ALL_ITEMS = "ALL-ITEMS";

    /**
     * Snapshots the items the two lists hold now, then replaces their models through the
     * constructor.
     */
    public static <MT, ST> QuickListsSync on(
	    MyList<MT> master,
	    MyList<ST> slave, 
	    QuickListsPredicateProvider<MT, ST> predicateProvider) {
        return new QuickListsSync(master,
                Lists.newArrayList(master.getItems()),
                slave,
                Lists.newArrayList(slave.getItems()),
                predicateProvider);
    }

    public QuickListsSync(
            JList masterList,
            Collection<MT> masterItems,
            List<JList> lists, 
            List<Collection<ST>> items,
            QuickListsPredicateProvider<MT, ST> predicateProvider) {
        this.masterList = masterList;
        this.masterItems = masterItems;
        this.lists = lists;
        this.items = items;
        this.predicateProvider = predicateProvider;
        init(listenerForFiltering());
    }

    public QuickListsSync(
            JList masterList,
            Collection<MT> masterItems,
            JList slaveList,
            Collection<ST> slaveItems,
            QuickListsPredicateProvider<MT, ST> predicateProvider) {
        this(masterList,
                masterItems,
                Arrays.<JList>asList(new JList[]{slaveList}),
                Arrays.<Collection<ST>>asList(new Collection[]{slaveItems}),
                predicateProvider);
    }

    /**
     * Index 0 is selected on the master before its listener is attached, so no filtering runs
     * during setup and slaves start with their full collections.
     */
    private void init(ListSelectionListener listener) {
        MyListModelWithAll masterModel = new MyListModelWithAll(masterItems);
        masterList.setModel(masterModel);
        masterList.setSelectedIndex(0);
        masterList.addListSelectionListener(listener);

        for (int i = 0; i < lists.size(); i++) {
            MyListModelWithAll model = new MyListModelWithAll(items.get(i));
            lists.get(i).setModel(model);
            lists.get(i).setSelectedIndex(0);
        }
    }

    private ListSelectionListener listenerForFiltering() {
        return new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                masterSelectionChanged();
            }
        };
    }

    private boolean allItemsSelected() {
        return masterList.getSelectedIndex() == 0;
    }

    private void masterSelectionChanged() {
        Object selected = masterList.getSelectedValue();
        // With no selection the index is -1, but getSelectedValue then returns null anyway, so
        // filter shows the full collections in both cases.
        if (allItemsSelected()) {
            selected = null;
        }
        filter((MT) selected);
    }

    /**
     * For null, each slave gets its stored collection as is; otherwise it gets a new list of the
     * items passing the predicate, e.g. a master pick matching 3 of 10 slave items leaves those 3.
     * Each slave then gets a new model with index 0 selected, which drops any earlier slave
     * selection.
     */
    private void filter(MT selected) {
        for (int i = 0; i < lists.size(); i++) {
            JList slaveList = lists.get(i);
            Collection allItems = items.get(i);
            Collection filtered = null;
            if (selected == null) {
                filtered = items.get(i);
            } else {
                filtered = Lists.newArrayList(Iterables.filter(allItems, predicateProvider.getPredicate(selected)));
            }
            slaveList.setModel(new MyListModelWithAll(filtered));
            slaveList.setSelectedIndex(0);
        }
    }

    public static void setupScrollPane(ScrollableComponent scrollableComponent) {
        setupScrollPane(scrollableComponent.getScrollPane());
    }

    /**
     * Always shows the vertical bar and never the horizontal one; returns the pane for chaining.
     */
    public static JScrollPane setupScrollPane(JScrollPane scrollPane) {
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        return scrollPane;
    }

    public static JScrollPane createScrollPane(JList list) {
        return setupScrollPane(new JScrollPane(list));
    }

    /**
     * Replaces the master renderer with a new HighlightListRenderer, so a background highlighter
     * set on the master before this call is lost; set it afterwards. Each call adds another
     * listener to every slave.
     */
    public QuickListsSync enableBackwardHighlighting(final QuickListsPredicateProvider<ST, MT> backwardPredicateProvider) {
        this.backwardPredicateProvider = backwardPredicateProvider;
        masterList.setCellRenderer(new HighlightListRenderer());
        
        for (int i = 0; i < lists.size(); i++) {
            final int index = i;
            lists.get(i).addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    slaveSelectionChanged(index);
                }
            });
        }
        
        return this;
    }

    public QuickListsSync setBackgroundHighlighter(JList component, BackgroundHighlighter backgroundHighlighter) {
        HighlightListRenderer renderer = null;
        // Reuses an existing HighlightListRenderer so the highlighted items and the background
        // hook share one renderer.
        if (component.getCellRenderer() instanceof HighlightListRenderer) {
            renderer = (HighlightListRenderer) component.getCellRenderer();
        } else {
            renderer = new HighlightListRenderer();
            component.setCellRenderer(renderer);
        }
        renderer.setBackgroundHighlighter(backgroundHighlighter);
        return this;
    }

    private void slaveSelectionChanged(int listNumber) {
        JList slaveList = lists.get(listNumber);
        Set backlightedItems = Collections.emptySet();
        // Only indexes above 0 are real items; the all entry or no selection clears the highlight.
        // Matches are searched in the full masterItems collection.
        if (slaveList.getSelectedIndex() > 0) {
            Object selected = slaveList.getSelectedValue();
            backlightedItems = Sets.newHashSet(Iterables.filter(masterItems, backwardPredicateProvider.getPredicate((ST) selected)));
        }
        ((HighlightListRenderer)masterList.getCellRenderer()).setHighlightedItems(backlightedItems, Colors.RICH_BLUE);
        // A repaint is needed because only renderer state changed, which the list does not notice
        // on its own.
        masterList.repaint();
    }
}
