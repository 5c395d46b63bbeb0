/*
 * Defers creating a Swing component until it is first needed, while still accepting a value,
 * configuration actions and visibility changes beforehand. Before creation, set stores the value
 * and with queues actions. get builds the component through the supplier, pushes the stored value
 * through the setter, replays the queued actions in order and caches the result. After that, value
 * reads back through the getter and set writes straight through. On first show the component is
 * built and a registered materializer runs, for example one that adds it to a NewComponentBar; a
 * hidden flag set by setVisible(false) blocks show.
 */
package common.swing.form;

import com.google.common.collect.Lists;

import common.base.util.Match;
import common.swing.component.MyLabel;

import java.awt.Component;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JComponent;

public class LazyComp<C extends JComponent, V> extends Comp {

    /**
     * Empty until get() first runs; the other methods check its presence to tell a built component
     * from an unbuilt one.
     */
    private Optional<C> component = Optional.empty();
    /**
     * Last value passed to set; value() returns it only while nothing is built, after which the
     * getter on the component is used.
     */
    private Optional<V> value = Optional.empty();
    private final Supplier<C> compSupplier;
    private final BiConsumer<C, Optional<V>> valueSetter;
    private final Function<C, Optional<V>> valueGetter;
    /**
     * Actions queued by with() before the component exists; get() replays them once and then
     * clears the list.
     */
    private List<Consumer<C>> deferredActions = Lists.newArrayList();
    /**
     * Stored only when setMaterializer is called before the component is built; show runs it on
     * first build.
     */
    private Optional<Materializer> materializer = Optional.empty();
    public String name;
    /**
     * Set by setVisible(false); while true, show() does nothing.
     */
    private boolean hidden;

    public LazyComp(Supplier<C> compSupplier, BiConsumer<C, Optional<V>> valueSetter,
            Function<C, Optional<V>> valueGetter) {
        // Passes no wrapped component to Comp; component() is overridden below to throw.
        super(null);
        this.compSupplier = compSupplier;
        this.valueSetter = valueSetter;
        this.valueGetter = valueGetter;
    }

    public static <C extends JComponent, V> LazyComp<C, V> lazy(Supplier<C> compSupplier,
            BiConsumer<C, Optional<V>> valueSetter, Function<C, Optional<V>> valueGetter) {
        return new LazyComp<>(compSupplier, valueSetter, valueGetter);
    }

    /**
     * The value is ignored: the setter always applies the fixed text and the getter reports no
     * value.
     */
    public static LazyComp<MyLabel, String> lazyLabel(String text) {
        return lazy(() -> MyLabel.create().grayed(),
                (label, v) -> label.text(text),
                label -> Optional.empty());
    }

    /**
     * Through Match, the action runs at once on a built component; otherwise it is queued for
     * get().
     */
    public LazyComp<C, V> with(Consumer<C> action) {
        Match.match(component)
                .some(action)
                .none(() -> defer(action));
        return this;
    }

    private void defer(Consumer<C> action) {
        deferredActions.add(action);
    }

    public Optional<V> value() {
        return component
                .map(valueGetter)
                .orElse(value);
    }

    public void set(V value) {
        set(Optional.of(value));
    }

    public void set(Optional<V> value) {
        this.value = value;
        component.ifPresent(c -> valueSetter.accept(c, value));
    }

    /**
     * The supplier runs only while component is empty. The stored value is pushed before the
     * deferred actions run, so those actions see the component with its value already set.
     */
    public C get() {
        return component.orElseGet(() -> {
            C c = compSupplier.get();
            valueSetter.accept(c, this.value);
            runDeferredActions(c);
            this.component = Optional.of(c);
            return c;
        });
    }

    public boolean isMaterialized() {
        return component.isPresent();
    }

    private void runDeferredActions(C c) {
        for (Consumer<C> action : deferredActions) {
            action.accept(c);
        }
        this.deferredActions.clear();
    }

    @Override
    public void apply(Consumer<Component> action) {
        // Do nothing.
    }

    /**
     * The first show builds the component, makes it visible and then runs a materializer
     * registered earlier; later shows only change visibility.
     */
    public void show() {
        if (!hidden) {
            Match.match(component)
                    .some(c -> c.setVisible(true))
                    .none(() -> {
                        JComponent component = get();
                        component.setVisible(true);

                        materializer.ifPresent(Materializer::materialize);
                    });
        }
    }

    public void hide() {
        this.component.ifPresent(c -> c.setVisible(false));
    }

    /**
     * The flag is recorded first, so setVisible(true) clears it before show() may build;
     * setVisible(false) only hides an existing component and never builds one.
     */
    public void setVisible(boolean visible) {
        this.hidden = !visible;
        if (visible) {
            Match.match(component)
                    .some(c -> c.setVisible(true))
                    .none(this::show);
        } else {
            hide();
        }
    }

    /**
     * If the component is already built, the materializer runs immediately instead of being
     * stored, so a component built earlier is still handed to its container.
     */
    public void setMaterializer(Materializer materializer) {
        Match.match(this.component)
                .some(c -> materializer.materialize())
                .none(() -> this.materializer = Optional.of(materializer));
    }

    /**
     * Identity equality keeps each lazy component a distinct key in hash maps such as
     * NewComponentBar's componentPositions.
     */
    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }

    /**
     * Throws because the component may not exist yet; NewComponentBar and NewComponentLayout check
     * for LazyComp before calling this.
     */
    @Override
    public Component component() {
        throw new IllegalStateException("LazyComp.component() method shouldn't be called");
    }

    @Override
    public boolean isVisible() {
        return component
                .map(Component::isVisible)
                .orElse(false);
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gives the same result as isVisible: false until the component is built.
     */
    public boolean isActive() {
        return this.component.isPresent() && this.component.get().isVisible();
    }

    public static interface Materializer {
        void materialize();
    }
}
