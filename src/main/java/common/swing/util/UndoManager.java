package common.swing.util;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotUndoException;

/**
 * Undo stack of named actions; undo() runs the last registered action that was not undone yet.
 */
public class UndoManager extends javax.swing.undo.UndoManager {

    public void register(String name, Runnable undoAction) {
        addEdit(new AbstractUndoableEdit() {
            @Override
            public void undo() throws CannotUndoException {
                super.undo();
                undoAction.run();
            }

            @Override
            public boolean canRedo() {
                return false;
            }

            @Override
            public String getPresentationName() {
                return name;
            }
        });
    }
}
