/*
 * Lays out components left to right in a single-row JGoodies FormLayout, appending one column for
 * each component, gap or glue. currentColumn names the next column to append, componentPositions
 * remembers each component's column, and gaps remembers each gap column's original spec. Component
 * listeners on non-lazy members call updateGaps whenever one is shown or hidden. updateGaps
 * shrinks the gap after a hidden component, and the gaps before hidden trailing components, to
 * zero width, and restores them when the components reappear. Lazy members are added to the panel
 * by a materializer when first shown.
 */
package common.swing.form;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.jgoodies.forms.factories.FormFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.ColumnSpec;
import com.jgoodies.forms.layout.FormLayout;
import com.jgoodies.forms.layout.RowSpec;
import com.jgoodies.forms.layout.Sizes;

import common.swing.util.Swing;

import java.awt.Color;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.Border;

public class NewComponentBar extends JPanel implements Comp.Container {
    private List<Comp> components = Lists.newArrayList();
    private Map<Comp, Integer> componentPositions = Maps.newHashMap();
    /**
     * Starts at 1 because FormLayout columns are 1-based; each column append is followed by
     * nextColumn, so it stays one past the column count.
     */
    private int currentColumn = 1;
    /**
     * Original spec of each gap column, keyed by column, so updateGaps can restore a gap it had
     * set to ZERO_COLSPEC.
     */
    private Map<Integer, ColumnSpec> gaps = Maps.newHashMap();
    private FormLayout layout;
    /**
     * A single shared instance; xy() changes it in place, which is why putComponent copies it for
     * lazy members.
     */
    private CellConstraints cc = new CellConstraints();
    private static final ColumnSpec ZERO_COLSPEC = new ColumnSpec(Sizes.ZERO);
    /**
     * Fill alignment, zero minimum width and resize weight 1, so growing columns share any spare
     * width.
     */
    private static final ColumnSpec GROWING_COLSPEC =
            new ColumnSpec(ColumnSpec.FILL, Sizes.ZERO, 1);
    // Used to indicate that there is no gap between components
    public static final Object NO_GAP = new Object();
    private static final String RELATED_GAP_COLSPEC = "5px";
    private static final String UNRELATED_GAP_COLSPEC = "15px";
    private static final String GAP_COLSPEC = "25px";
    /**
     * While false, updateGaps returns at once; call enableGapUpdate and then update() to apply
     * changes made in between.
     */
    private boolean gapUpdateEnabled = true;

    public static GrowingComp grow(JComponent component) {
        return new GrowingComp(Comp.wrap(component));
    }

    /**
     * Builds a ComponentBar, not a NewComponentBar.
     */
    public static ComponentBar of(Object... components) {
        return new ComponentBar(components);
    }

    public static ComponentBar bar(Object... components) {
        return of(components);
    }

    public NewComponentBar() {
        setOpaque(false);
        createNewLayout();
    }

    public NewComponentBar(Object... components) {
        // The cast selects the relatedGap overload; null means the default 5px related gap between
        // components.
        this((String) null, components);
    }

    public NewComponentBar(String relatedGap, Object... components) {
        this();
        addComponents(false, relatedGap, components);
        // Runs once so the gaps match the components' visibility at construction.
        updateGaps();
    }

    public static JComponent unrelatedGap() {
        return Swing.setWidth(new JLabel(), 15);
    }

    /**
     * Returns whether the last item added was a gap, so the result of a nested Conditional carries
     * on to the items after it. Example: (label, field, UNRELATED_GAP, button) puts label in
     * column 1, a 5px gap in 2, field in 3, a 15px gap in 4 and button in 5, with no extra related
     * gap before button. Items of other types add nothing.
     */
    private boolean addComponents(boolean lastComponentWasGap, String relatedGap,
            Object... components) {
        for (int i = 0; i < components.length; i++) {
            Object component = components[i];
            if (component instanceof FormBuilder.Conditional) {
                @SuppressWarnings("rawtypes")
                FormBuilder.Conditional conditional = (FormBuilder.Conditional) component;
                // A non-empty Conditional is laid out inline by recursion, using the same
                // relatedGap.
                if (conditional.components.length > 0) {
                    lastComponentWasGap = addComponents(lastComponentWasGap, relatedGap,
                            conditional.components);
                } else {
                    // An empty Conditional in first position suppresses the automatic gap before
                    // the next item.
                    if (components.length > 0 && components[0] == component) {
                        lastComponentWasGap = true;
                    }
                }
            }
            if (component instanceof JComponent || component instanceof GrowingComp ||
                    component instanceof GriddedComp) {
                // Checked by identity against the array's first element: the first item of each
                // array, including a Conditional's nested array, never gets an automatic leading
                // gap.
                if (component != components[0] && !lastComponentWasGap) {
                    if (relatedGap == null) {
                        addRelatedGap();
                    } else {
                        addGap(relatedGap);
                    }
                }
                Comp wrap = component instanceof Comp ? ((Comp) component) :
                        Comp.wrap((JComponent) component);
                addComponent(wrap);
                lastComponentWasGap = false;
            } else if (component == NO_GAP) {
                lastComponentWasGap = true;
            } else if (component == FormBuilder.UNRELATED_GAP) {
                addUnrelatedGap();
                lastComponentWasGap = true;
            } else if (component == FormBuilder.RELATED_GAP) {
                addRelatedGap();
                lastComponentWasGap = true;
            } else if (component == FormBuilder.GLUE) {
                addGlue();
            } else if (component == FormBuilder.GAP) {
                addGap();
                lastComponentWasGap = true;
            } else if (component instanceof Integer) {
                int gap = (Integer) component;
                addGap(gap);
                lastComponentWasGap = true;
            } else if (component instanceof String) {
                addGap((String) component);
                lastComponentWasGap = true;
            }
        }
        return lastComponentWasGap;
    }

    public NewComponentBar addGlue() {
        layout.appendColumn(FormFactory.GLUE_COLSPEC);
        nextColumn();
        return this;
    }

    public NewComponentBar addFixed(JComponent component) {
        addComponent(Comp.wrap(component));
        return this;
    }

    public NewComponentBar addFixedComp(Comp component) {
        addComponent(component);
        return this;
    }

    public void addGrowing(JComponent component) {
        addComponent(new GrowingComp(Comp.wrap(component)));
    }

    public void addGrowing(Comp component) {
        addComponent(new GrowingComp(component));
    }

    public void addGridded(JComponent component) {
        addComponent(new GriddedComp(component));
    }

    public void addGap(int pixels) {
        addGap(new ColumnSpec(Sizes.pixel(pixels)));
    }

    public void addGap(String size) {
        addGap(ColumnSpec.decode(size));
    }

    public NewComponentBar addRelatedGap() {
        addGap(RELATED_GAP_COLSPEC);
        return this;
    }

    public NewComponentBar addUnrelatedGap() {
        addGap(UNRELATED_GAP_COLSPEC);
        return this;
    }

    public void addGap() {
        addGap(GAP_COLSPEC);
    }

    private void addGap(ColumnSpec colSpec) {
        layout.appendColumn(colSpec);
        // The gap is keyed by its own column, recorded before currentColumn advances.
        gaps.put(currentColumn, colSpec);
        nextColumn();
    }

    public NewComponentBar addComponent(Comp component) {
        return addComponent(component, 0);
    }

    public NewComponentBar addComponent(Comp component, int width) {
        // A non-zero width gives a fixed-width fill column with no resize weight; otherwise the
        // wrapper type chooses a growing column, a button-sized column for gridded items, or the
        // default column.
        if (width != 0) {
            layout.appendColumn(new ColumnSpec(ColumnSpec.FILL, Sizes.pixel(width), 0));
        } else if (component instanceof GrowingComp) {
            layout.appendColumn(GROWING_COLSPEC);
        } else if (component instanceof GriddedComp) {
            layout.appendColumn(FormFactory.BUTTON_COLSPEC);
        } else {
            layout.appendColumn(FormFactory.DEFAULT_COLSPEC);
        }
        putComponent(component.unwrap());
        nextColumn();

        // Listeners go on non-lazy members only, because a lazy member may have no component yet;
        // lazy members therefore never trigger updateGaps through this class.
        if (component instanceof Comp.Container) {
            ((Comp.Container) component).components().stream()
                    .filter(comp -> !(comp instanceof LazyComp))
                    .forEach(comp -> attachComponentListener(comp.jcomp()));
        } else if (!(component instanceof LazyComp)) {
            attachComponentListener(component.jcomp());
        }
        return this;
    }

    private void nextColumn() {
        currentColumn++;
    }

    private void putComponent(Comp component) {
        components.add(component);
        componentPositions.put(component, currentColumn);
        // CellConstraints.xy sets the coordinates on this.cc and returns that same instance.
        CellConstraints cc = this.cc.xy(currentColumn, 1);
        // Each member of a NewCombinedComponents goes into the same cell, while only the group
        // itself is recorded in components and componentPositions.
        if (component instanceof NewCombinedComponents) {
            for (Comp otherComponent : ((NewCombinedComponents) component).components()) {
                putComponent(otherComponent, cc);
            }
        } else {
            putComponent(component, cc);
        }
    }

    private void putComponent(Comp component, CellConstraints cc) {
        Comp unwrap = component.unwrap();
        if (unwrap instanceof LazyComp) {
            LazyComp<?, ?> lazyComp = (LazyComp<?, ?>) unwrap;
            // The constraints are copied because the shared instance moves to other columns before
            // the materializer runs on first show.
            CellConstraints cc1 = new CellConstraints(cc.gridX, cc.gridY, cc.hAlign, cc.vAlign);
            lazyComp.setMaterializer(() -> add(lazyComp.get(), cc1));
        } else {
            add(unwrap.component(), cc);
        }
    }

    @Override
    public Collection<Comp> components() {
        // Returns a snapshot copy; later additions do not change it.
        return ImmutableList.copyOf(components);
    }

    private void attachComponentListener(JComponent component) {
        if (component == null) {
            return;
        }
        component.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
                updateGaps();
            }

            @Override
            public void componentShown(ComponentEvent e) {
                updateGaps();
            }
        });
    }

    public void update() {
        updateGaps();
    }

    private void updateGaps() {
        if (!gapUpdateEnabled) {
            return;
        }
        boolean previousHidden = false;
        for (Comp component : components) {
            // The column right after this component; a gap there is the one this component owns.
            int position = componentPositions.get(component) + 1;
            // The last column is never handled here because of the strict < check.
            if ((position < layout.getColumnCount()) && gaps.containsKey(position)) {
                ColumnSpec colSpec = gaps.get(position);
                // A separator is shown only when the component before it is visible, so a hidden
                // neighbour leaves no lone separator.
                if (component.component() instanceof JSeparator) {
                    component.component().setVisible(!previousHidden);
                }
                // A hidden component's trailing gap becomes zero width; a visible one's gets its
                // original spec back.
                if (!component.isVisible()) {
                    colSpec = ZERO_COLSPEC;
                }
                replaceGapColumnSpec(position, colSpec);
            }
            previousHidden = !component.isVisible();
        }
        // Example: A, gap, B, gap, C in columns 1 to 5 with C hidden: the first loop keeps both
        // gaps, then this loop zeroes column 4 and stops at the visible B. The component at index
        // 0 is never examined here.
        if (components.size() > 1) {
            // Hide gap at the end of the bar
            int index = components.size() - 1;
            Comp component = components.get(index);
            while (index > 0 && !component.isVisible()) {
                int position = componentPositions.get(component) - 1;
                if (position < layout.getColumnCount() && gaps.containsKey(position)) {
                    replaceGapColumnSpec(position, ZERO_COLSPEC);
                }
                component = components.get(--index);
            }
        }
        // Revalidate and repaint make the changed column specs take effect on screen.
        revalidate();
        repaint();
    }

    private void replaceGapColumnSpec(int position, ColumnSpec colSpec) {
        // Specs are compared by identity: gaps holds the same instances that were appended, and
        // ZERO_COLSPEC is shared; equal instances skip setColumnSpec.
        if (colSpec != layout.getColumnSpec(position)) {
            layout.setColumnSpec(position, colSpec);
        }
    }

    public JComponent debug() {
        return this;
    }

    public NewComponentBar setRowSpec(RowSpec rowSpec) {
        // Row 1 is the bar's only row.
        layout.setRowSpec(1, rowSpec);
        return this;
    }

    private void createNewLayout() {
        layout = new FormLayout();
        layout.appendRow(FormFactory.PREF_ROWSPEC);
        setLayout(layout);
    }

    public void clear() {
        removeAll();
        // A fresh layout restarts column numbering at 1, matching the currentColumn reset below.
        createNewLayout();
        components.clear();
        componentPositions.clear();
        gaps.clear();
        currentColumn = 1;
    }

    public NewComponentBar background(Color color) {
        setBackground(color);
        return this;
    }

    public NewComponentBar enableGapUpdate() {
        gapUpdateEnabled = true;
        return this;
    }

    public NewComponentBar disableGapUpdate() {
        gapUpdateEnabled = false;
        return this;
    }

    public NewComponentBar border(Border border) {
        setBorder(border);
        return this;
    }

    public Comp comp() {
        return Comp.wrap(this);
    }
}
