/*
 * Provides a line-wrapping text area that caps the length of its text, owns its scroll pane and
 * chooses its input context from a language corrector or a locale manager. Each inserted string
 * passes through the document's length check, so typing and pasting are both capped. The scroll
 * pane is built on first request and reused by withHint. Text accessors trim whitespace, so a text
 * area holding only spaces counts as empty.
 */
package common.swing.component;

import com.jidesoft.swing.AutoResizingTextArea;
import com.jidesoft.swing.DefaultOverlayable;

import common.base.util.Locales;
import common.swing.component.field.LanguageCorrector;
import common.swing.component.field.LocaleManager;
import common.swing.component.field.LocaleSupporting;
import common.swing.component.field.MyTextControl;
import common.swing.util.Swing;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.im.InputContext;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JScrollPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class MyTextArea extends AutoResizingTextArea implements LocaleSupporting, ScrollableComponent, MyTextControl {
  /**
   * One shared Insets instance is returned by getInsets for every text area.
   */
  private static final Insets insets = new Insets(2, 3, 2, 3);
  private LocaleManager localeManager;
  private LanguageCorrector corrector;

  private JScrollPane scrollPane;

  /**
   * Zero, the default when built through the constructor, means no limit; create sets 8000.
   */
  private int maxLength;

  public MyTextArea(int rows) {
    super(rows, 10);
    init();
  }

  private void init() {
    setLineWrap(true);
    corrector = new LanguageCorrector(this);
    putClientProperty("no-transfer-by-enter", true);
    setMyLocale(Locales.national);
  }

  public static MyTextArea create(int rows) {
    MyTextArea ta = new MyTextArea(rows).maxLength(8000);
    ta.setWrapStyleWord(true);
    return ta;
  }

  @Override
  protected Document createDefaultModel() {
    return new PlainDocument() {
      @Override
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (maxLength == 0) { // skip test
          super.insertString(offs, str, a);

        } else if (str == null) {
          return;

        } else if ((getLength() + str.length()) > maxLength) {
          super.insertString(offs, str.substring(0, maxLength - getLength()), a);
          Toolkit.getDefaultToolkit().beep();
        } else
          super.insertString(offs, str, a);

      }
    };
  }

  @Override
  public void moveCursorToTheEnd() {
    // Moves the caret to just after the last character.
    getCaret().setDot(getText().length());
  }

  @Override
  public Insets getInsets() {
    return insets;
  }

  @Override
  public JScrollPane getScrollPane() {
    if (scrollPane == null)
      scrollPane = new JScrollPane(this);
    return scrollPane;
  }

  /**
   * The corrector's context wins when it has one, then the locale manager's; the null checks fall
   * back to the superclass otherwise.
   */
  @Override
  public InputContext getInputContext() {
    if (corrector != null && corrector.getInputContext() != null)
      return corrector.getInputContext();
    else if (localeManager != null)
      return localeManager.getInputContext();
    else
      return super.getInputContext();
  }

  public MyTextArea en() {
    setMyLocale(Locales.EN);
    return this;
  }

  @Override
  public boolean isMyLocaleSet() {
    return localeManager != null;
  }

  @Override
  public MyTextArea setMyLocale(Locale l) {
    // Each call replaces the previous manager, so earlier manual-layout settings are not kept.
    localeManager = new LocaleManager(l);
    return this;
  }

  @Override
  public void setManualKeyboardLayout(boolean manualKeyboardLayout) {
    if (localeManager != null)
      localeManager.setManualKeyboardLayout(manualKeyboardLayout);
  }

  /**
   * Leading and trailing whitespace is stripped, which isEmpty and notEmpty also rely on.
   */
  public String text() {
    return getText().trim();
  }

  public void onChange(Consumer<String> listener) {
    Swing.installChangeListener(this, listener::accept);
  }

  public void onFocusLost(Runnable r) {
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        r.run();
      };
    });
  }

  public DefaultOverlayable withHint(String hint) {
    // Returns the overlay around the same cached scroll pane that getScrollPane returns.
    return Swing.overlayableInCenter(getScrollPane(), hint);
  }

  /**
   * Only later insertions are checked; text already present is not cut.
   */
  public MyTextArea maxLength(int max) {
    maxLength = max;
    return this;
  }

  public boolean isEmpty() {
    return text().isEmpty();
  }

  public boolean notEmpty() {
    return !isEmpty();
  }
}
