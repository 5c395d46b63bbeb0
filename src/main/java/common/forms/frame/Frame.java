/*
 * Declares the window operations shared by a JFrame, a JDialog and a tab panel implementation, so
 * callers can drive any of them the same way. The signatures match Swing's own JFrame methods,
 * which lets MainFrame meet the interface through inheritance alone. DialogFrame and TabFrame
 * supply or replace some of them.
 */
package common.forms.frame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FocusTraversalPolicy;
import java.awt.Image;
import java.awt.event.WindowListener;

import javax.swing.JMenuBar;
import javax.swing.JRootPane;

public interface Frame {
    void addWindowListener(WindowListener windowAdapter);

    void removeWindowListener(WindowListener windowAdapter);

    WindowListener[] getWindowListeners();

    boolean isActive();

    void setLocationRelativeTo(Component c);

    void toFront();

    void dispose();

    void setFocusTraversalPolicy(FocusTraversalPolicy ftp);

    Container getContentPane();

    int getExtendedState();

    void setIconImage(Image image);

    int getState();

    void setExtendedState(int stateIconified);

    void setState(int windowIconified);

    void setUndecorated(boolean b);

    void setTitle(String message);

    String getTitle();

    void setDefaultCloseOperation(int exitOnClose);

    void setJMenuBar(JMenuBar menuBar);

    void setResizable(boolean resizable);

    void setVisible(boolean visible);

    void setCursor(Cursor defaultCursor);

    JRootPane getRootPane();
}
