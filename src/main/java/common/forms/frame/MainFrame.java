/*
 * A JFrame that meets Frame through inherited methods; at construction its icon is read from
 * icon.png in the working directory.
 */
package common.forms.frame;

import java.awt.HeadlessException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class MainFrame extends JFrame implements Frame {
    public MainFrame() throws HeadlessException {
        super();
        setIconImage(new ImageIcon("icon.png").getImage());
    }
}
