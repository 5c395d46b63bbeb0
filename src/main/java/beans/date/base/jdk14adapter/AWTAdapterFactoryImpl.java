/*
 * Provides concrete helpers for one component or container: an Observable fed by mouse-wheel
 * events, and a focus adapter built around a container.
 */
package beans.date.base.jdk14adapter;

import java.awt.Component;
import java.awt.Container;
import java.util.Observable;

class AWTAdapterFactoryImpl extends AWTAdapterFactory {

    /** 
     * @see beans.date.base.jdk14adapter.AWTAdapterFactory#createMouseWheelObservable(java.awt.Component)
     */
    public Observable createMouseWheelObservable(Component component) {

        // The returned listener registers itself on the component in its constructor, so no
        // further wiring is needed.
        return new MyWheelListener(component);
    }

    /** 
     * @see beans.date.base.jdk14adapter.AWTAdapterFactory#createFocusAdapter(java.awt.Container)
     */
    public FocusAdapter createFocusAdapter(Container container) {
        return new MyFocusAdapter(container);
    }

}
