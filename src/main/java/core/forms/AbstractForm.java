/*
 * Wraps one window frame and forwards title, state, size, visibility, listener and focus calls to
 * it, so a form subclass never handles the frame directly. The frame is fixed at construction: the
 * one FormManager.self.getFrame() supplies, else a DialogFrame owned by the main form's component,
 * else a MainFrame. dispose, minimize and maximize also update FormManager's registry and its
 * minimized-form tab pane. Subclasses must implement close, and can route failures to a dialog
 * through tryRun and tryGetLogged.
 */
package core.forms;

import common.base.ExceptionalRunnable;
import common.base.ExceptionalSupplier;
import common.base.Try;
import common.base.util.Log;
import common.forms.frame.DialogFrame;
import common.forms.frame.Frame;
import common.forms.frame.MainFrame;
import common.forms.frame.TabFrame;
import common.swing.util.Swing;

import forms.FormManager;
import forms.MinimizedForm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.event.WindowListener;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;

import util.ErrorHandler;

/* Required method: close() */
abstract public class AbstractForm {

  /**
   * Runs before the constructor body, so the constructor sees whatever FormManager.self.getFrame()
   * returned, possibly null.
   */
  private Frame frame = FormManager.self.getFrame();
  private static final ImageIcon PROGRAM_ICON = new ImageIcon("images/icon.png");

  /**
   * Falls back in order: a DialogFrame parented to the main form's component if a main form
   * exists, otherwise a top-level MainFrame.
   */
  public AbstractForm () {
    if (frame == null && FormManager.self().getMainForm() != null)
      frame = new DialogFrame(FormManager.self().getMainForm().getComponent());
    if (frame == null)
      frame = new MainFrame();
  }

  protected void setIconImage(ImageIcon img) {
    // A null icon passes null on to the frame rather than failing.
    frame.setIconImage(img != null ? img.getImage() : null);
  }

  public void setState(int s) {
    frame.setState(s);
  }

  protected void setExtendedState(int s) {
    frame.setExtendedState(s);
  }

  public int getState() {
    return frame.getState();
  }

  public boolean isActive() {
    return frame.isActive();
  }

  public void setUndecorated (boolean f) {
    frame.setUndecorated(f);
  }

  public void setTitle (String title) {
    frame.setTitle(title);
  }

  public String getTitle() {
    return frame.getTitle();
  }

  public void setDefaultCloseOperation (int op) {
    frame.setDefaultCloseOperation(op);
  }

  public void setJMenuBar (JMenuBar menuBar) {
    frame.setJMenuBar(menuBar);
  }

  public void setResizable (boolean f) {
    frame.setResizable(f);
  }

  /**
   * Closes the window first, then detaches and unregisters this form; a TabFrame form is
   * additionally handed to moveToCatalog.
   */
  public void dispose() {
    frame.dispose();
    FormManager.self().detach(this);
    FormManager.self().unregisterForm(this);
    if (frame instanceof TabFrame)
      FormManager.self.moveToCatalog(this);
  }

  public boolean ownsFrame(Frame otherFrame) {
    return otherFrame == frame;
  }

  public void setFocusTraversalPolicy (FocusTraversalPolicy focusTraversalPolicy) {
    frame.setFocusTraversalPolicy(focusTraversalPolicy);
  }

  public void toFront() {
    frame.toFront();
  }

  public Container getContentPane() {
    return frame.getContentPane();
  }

  public void setLocationRelativeTo (Component c) {
    frame.setLocationRelativeTo(c);
  }

  public void addWindowListener(WindowListener l) {
    frame.addWindowListener(l);
  }

  public void removeWindowListener(WindowListener l) {
    frame.removeWindowListener(l);
  }

  public WindowListener[] getWindowListeners() {
    return frame.getWindowListeners();
  }

  public int getExtendedState() {
    return frame.getExtendedState();
  }

  /**
   * Returns null for a Frame that is not an AWT Component, so every geometry and visibility method
   * below that calls it assumes a Component-backed frame.
   */
  public Component getComponent() {
    return frame instanceof Component ? (Component)frame : null;
  }

  public Component comp () {
    return getComponent();
  }

  public int getWidth() {
    return getComponent().getWidth();
  }

  public int getHeight() {
    return getComponent().getHeight();
  }

  public void setHeight (int h) {
    // Keeps the current width and changes only the height.
    getComponent().setSize(getComponent().getWidth(), h);
  }

  public void componentValidate() {
    getComponent().validate();
  }

  public void setCursor (Cursor cursor) {
    frame.setCursor(cursor);
  }

  public boolean hasFocus() {
    return getComponent().hasFocus();
  }

  public void setSize (Dimension size) {
    getComponent().setSize(size);
  }

  public void setSize (int x, int y) {
    getComponent().setSize(x, y);
  }

  public Dimension getSize() {
    return getComponent().getSize();
  }

  public void setBounds (int x, int y, int width, int height) {
    getComponent().setBounds(x, y, width, height);
  }

  public int getX() {
    return getComponent().getX();
  }

  public int getY() {
    return getComponent().getY();
  }

  public void setVisible (boolean f) {
    frame.setVisible(f);
  }

  public boolean isVisible() {
    return getComponent().isVisible();
  }

  public void setLocation (int x, int y) {
    getComponent().setLocation(x, y);
  }

  abstract public void close();

  public JRootPane getRootPane() {
    return frame.getRootPane();
  }

  /**
   * Has an effect only for DialogFrame forms: adds a MinimizedForm tab titled with the current
   * title to the form pane, then hides the window.
   */
  public void minimize() {
    if (frame instanceof DialogFrame) {
      MinimizedForm form = new MinimizedForm(this);
      FormManager.self.getFormPane().add(getTitle(), form);
      setVisible(false);
    }
  }

  /**
   * Restores the form held by the tab at index, not necessarily this one; -1 means no tab and does
   * nothing.
   */
  public void maximize(JTabbedPane pane, int index, Component parent) {
    if (index != -1) {
      Component c = pane.getComponentAt(index);
      if (c instanceof MinimizedForm) {
        MinimizedForm minimizedForm = (MinimizedForm)c;
        // Skips forms that are already visible, so a repeated call neither reshows the form nor
        // removes the tab.
        if (!minimizedForm.getForm().isVisible()) {
          // The wait cursor covers the possibly slow setVisible call, and the tab is removed only
          // after the form is shown again.
          Swing.showWaitCursor(parent);
          minimizedForm.getForm().setVisible(true);
          Swing.showDefaultCursor(parent);
          pane.remove(minimizedForm);
        }
      }
    }
  }

  /**
   * Empty hook that subclasses may override.
   */
  public void formBoundsRestored() {}

  /**
   * Returns false by default; subclasses may override it.
   */
  public boolean suppressBoundsSaving() {
    return false;
  }

  public void setMinimumSize (int x, int y) {
    getComponent().setMinimumSize(new Dimension(x,y));
  }

  public ImageIcon getProgramIcon() {
    return PROGRAM_ICON;
  }

  /**
   * Builds the handler for this form's component, so errors are reported relative to this window.
   */
  protected Consumer<Throwable> defaultErrorHandler() {
    return ErrorHandler.defaultErrorHandler(getComponent());
  }

  /**
   * Any exception from run is passed to the default error handler instead of propagating.
   */
  protected void tryRun(ExceptionalRunnable run) {
    Try.run(run).onFailure(defaultErrorHandler());
  }

  /**
   * Static, so it needs no form or component; failures are only passed to Log.write.
   */
  public static void tryExec (ExceptionalRunnable run) {
    Try.run(run).onFailure(Log::write);
  }

  /**
   * Returns the supplier's value, or t when it throws; the failure still goes to the default error
   * handler.
   */
  protected <T> T tryGetLogged (ExceptionalSupplier<T> run, T t) {
    return Try.of(run).onFailure(defaultErrorHandler()).getOrElse(t);
  }

}
