/*
 * Base for list hints on a text field that turns off the field's focus traversal keys, such as
 * Tab, while the hints popup is up, so those keys reach the field. showHintsPopup turns them off,
 * and the popup built in createPopup turns them back on when hidden or canceled. Subclasses filter
 * the list in updateHints(String).
 */
package common.swing.component;

import com.jidesoft.hints.AbstractListIntelliHints;
import com.jidesoft.popup.JidePopup;

import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.JTextComponent;

public abstract class MyAbstractListIntelliHints extends AbstractListIntelliHints {
  
  private JidePopup popup;
  
  public MyAbstractListIntelliHints(JTextComponent editor) {
    super(editor);
  }

  /**
   * Пока подсказки показаны, клавиши перехода фокуса у поля отключены;
   * если попап так и не появился, они восстанавливаются по таймеру.
   */
  @Override
  protected void showHintsPopup(boolean startFomInit) {
    getTextComponent().setFocusTraversalKeysEnabled(false);
    super.showHintsPopup(startFomInit);
    // Stops itself on its first tick, so the check runs once, 100 ms after the request.
    new Timer(100, event -> {
      ((Timer)event.getSource()).stop();
      // Covers a popup that was never created, never sized or not shown, and skips the call if the
      // keys were already restored.
      if ((popup == null || popup.getWidth() == 0 || !popup.isPopupVisible()) && !getTextComponent().getFocusTraversalKeysEnabled()){
        restoreFocusTraversal();
      }
    }).start();
  }

  @Override
  protected JidePopup createPopup() {
    popup = super.createPopup();
    popup.addPopupMenuListener(new PopupMenuListener() {
      @Override public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}
      
      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        restoreFocusTraversal();
      }
      
      @Override
      public void popupMenuCanceled(PopupMenuEvent e) {
        restoreFocusTraversal();
      }
    });
    return popup;
  }

  private void restoreFocusTraversal(){
    getTextComponent().setFocusTraversalKeysEnabled(true);
  }
  
  public boolean updateHints(Object value){
    boolean showList = false;
    // Non-String values, null included, return false without calling the subclass.
    if(value instanceof String){
      String pattern = (String) value;
      showList = updateHints(pattern);
    }
    return showList;
  }
  
  public abstract boolean updateHints(String pattern);
}
