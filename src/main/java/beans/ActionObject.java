/*
 * Gives subclasses a property change registry whose events reach listeners on the Swing event
 * dispatch thread. All add and remove methods delegate to one shared PropertyChangeSupport. The
 * public firePropertyChange drops a change whose old and new values are equal and non-null.
 */
package beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.SwingUtilities;

/**
 * Allows to register common property change listeners.
 */
public class ActionObject {
    private final PropertyChangeSupport pcs = new EDTPropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
    public void addPropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }
    public synchronized void removePropertyChangeListener(String propertyName,
            PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return pcs.getPropertyChangeListeners();
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        // A null on either side falls through and fires, so even null to null notifies listeners;
        // equal non-null values return here.
        if (oldValue == null || newValue == null) {
            // null values are always fired
        } else if (oldValue.equals(newValue)) {
            return;
        }
        pcs.firePropertyChange(propertyName, oldValue, newValue);
    }

    protected void firePropertyChange(PropertyChangeEvent evt) {
        pcs.firePropertyChange(evt);
    }

    /** Event support allows firing events only in EDT. */
    private static class EDTPropertyChangeSupport extends PropertyChangeSupport {
        EDTPropertyChangeSupport(Object source) {
            super(source);
        }
        @Override
        public void firePropertyChange(final PropertyChangeEvent evt) {
            // Off the event dispatch thread the event is reposted with invokeLater, so the caller
            // returns before any listener runs. When the posted task runs it re-enters this method
            // on the EDT and delivers the event.
            if (SwingUtilities.isEventDispatchThread()) {
                super.firePropertyChange(evt);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        firePropertyChange(evt);
                    }
                });
            }
        }
    }
}
