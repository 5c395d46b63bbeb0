/*
 * Turns mouse-wheel events on one component into Observable notifications carrying the rotation as
 * a Long. A negative value means rotation away from the user.
 */
package beans.date.base.jdk14adapter;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Observable;

class MyWheelListener extends Observable implements MouseWheelListener {

    MyWheelListener(Component component) {
        component.addMouseWheelListener(this);
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        // Observable delivers nothing unless it is marked changed, so setChanged must come before
        // notifyObservers.
        setChanged();
        notifyObservers(new Long(e.getWheelRotation()));
    }

}
