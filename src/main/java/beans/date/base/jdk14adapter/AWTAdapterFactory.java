package beans.date.base.jdk14adapter;

import java.awt.Component;
import java.awt.Container;
import java.util.Observable;

/**
 * Creates adapters for the mouse wheel and focus APIs of java.awt.
 */
public abstract class AWTAdapterFactory {

    /**
     * The observers get the wheel rotation of the component as a Long.
     */
    public abstract Observable createMouseWheelObservable(Component component);

    public abstract FocusAdapter createFocusAdapter(Container container);
}
