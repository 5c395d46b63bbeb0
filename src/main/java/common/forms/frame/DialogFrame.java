/*
 * Adapts a JDialog to the Frame interface; the frame-only state calls return 0 or do nothing, and
 * icon images are dropped.
 */
package common.forms.frame;

import java.awt.Dialog;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Window;

import javax.swing.JDialog;

public class DialogFrame extends JDialog implements Frame {

    public DialogFrame() {
    }

    public DialogFrame(Object owner) throws HeadlessException {
        // The owner must be a Dialog or a Frame, or the cast throws; null takes the Frame branch.
        super(owner instanceof Dialog? (Window) (Dialog)owner : (Window)(java.awt.Frame)owner);
    }

    @Override
    public int getExtendedState() {
        return 0;
    }

    @Override
    public void setIconImage(Image im) {
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public void setExtendedState(int stateNormal) {

    }

    @Override
    public void setState(int windowClosed) {
        
    }

    @Override
    public void setTitle(String title) {
        super.setTitle(title);
    }
}
