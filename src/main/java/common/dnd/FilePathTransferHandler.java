/*
 * Swing transfer handler that fills in a path from a paste or a drop. A plain string is passed to
 * the subclass's setPath; failing that, the first file of a dropped file list is passed instead.
 * Exporting to the clipboard copies the selected text of a text component as a plain string, and
 * for a move it also removes that text. getSourceActions offers no action, so the component never
 * starts drags of its own.
 */
package common.dnd;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.im.InputContext;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

public abstract class FilePathTransferHandler extends TransferHandler {

    @Override
    public void exportToClipboard(JComponent c, Clipboard clip, int action) throws IllegalStateException {
        // Only text components export, and an empty selection leaves the clipboard unchanged.
        if (c instanceof JTextComponent) {
            JTextComponent text = (JTextComponent) c;
            int startPosition = text.getSelectionStart();
            int endPosition = text.getSelectionEnd();
            int length = endPosition - startPosition;
            if (length != 0) {
                try {
                    Document doc = text.getDocument();
                    String data = doc.getText(startPosition, length);
                    clip.setContents(new StringSelection(data), null);
                    // A move is a cut: the range is removed only after its text has been placed on
                    // the clipboard.
                    if (action == MOVE) {
                        doc.remove(startPosition, length);
                    }
                } catch (BadLocationException ignored) {
                }
            }
        }
    }

    @Override
    public boolean canImport(JComponent c, DataFlavor[] flavors) {
        // The component is expected to be a JTextComponent, and read-only or disabled fields
        // refuse any import.
        JTextComponent text = (JTextComponent) c;
        if (!text.isEditable() || !text.isEnabled()) {
            return false;
        }
        return getFlavor(flavors) != null;
    }

    @Override
    public int getSourceActions(JComponent c) {
        return NONE;
    }

    private DataFlavor getFlavor(DataFlavor[] flavors) {
        if (flavors != null) {
            for (int i = 0; i < flavors.length; i++) {
                if (flavors[i].equals(DataFlavor.stringFlavor)) {
                    return flavors[i];
                }
            }
        }
        return null;
    }

    @Override
    public boolean canImport(TransferHandler.TransferSupport info) {
        // Accepts any transfer that offers at least one flavor, so importData must still return
        // false when neither a string nor a file list is present.
        return info.getTransferable().isDataFlavorSupported(DataFlavor.stringFlavor) || info.getTransferable().getTransferDataFlavors().length > 0;
    }

    @Override
    public boolean importData(JComponent c, Transferable t) {
        try {
            String content = null;

            if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                InputContext ic = c.getInputContext();
                if (ic != null) {
                    // Commits any pending input-method composition before the pasted text is
                    // taken.
                    ic.endComposition();
                }
                content = (String) t.getTransferData(DataFlavor.stringFlavor);
            } else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                List<File> files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);

                if (files != null && files.size() > 0) {
                    // Only the first file is used, so dropping three files sets the path of the
                    // first one.
                    content = files.get(0).getPath();
                }
            }

            if (content == null) {
                return false;
            }

            setPath(content);

            return true;
        } catch (UnsupportedFlavorException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    public abstract void setPath(String content);
}
