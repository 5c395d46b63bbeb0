/*
 * Groups two or more Comps that NewComponentBar places in one shared cell, and counts the group as
 * visible when any member is visible; lazy members count only once built and shown, since their
 * component() throws.
 */
package common.swing.form;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;

public class NewCombinedComponents extends Comp implements Comp.Container {

    private final List<Comp> components;

    public NewCombinedComponents(Collection<Comp> components) {
        super(null);
        // Fewer than two members throws IllegalArgumentException; the list is copied immutably.
        Preconditions.checkArgument(components.size() >= 2);
        this.components = ImmutableList.copyOf(components);
    }

    @Override
    public boolean isVisible() {
        boolean visible = false;
        for (Comp c : components) {
            boolean componentVisible;
            if (c instanceof LazyComp) {
                componentVisible = ((LazyComp<?, ?>) c).isActive();
            } else {
                componentVisible = c.component().isVisible();
            }
            visible |= componentVisible;
        }
        return visible;
    }

    @Override
    public Collection<Comp> components() {
        return components;
    }
}
