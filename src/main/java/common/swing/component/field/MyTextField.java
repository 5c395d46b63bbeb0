package common.swing.component.field;

import com.jidesoft.swing.DefaultOverlayable;

import common.base.util.Locales;
import common.swing.util.Colors;
import common.swing.util.Swing;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

/**
 * Single-line text field with its own input locale, a length limit, optional uppercasing, a gray
 * hint painted while the text is empty, a copy/paste context menu and fluent setters.
 */
public class MyTextField extends LocaleTextField implements LocaleSupporting, HasHint {
  private int maxLength;
  private boolean uppercase;
  private String hint;
  private boolean hintVisible = true;
  private Color hintForeground = Colors.GRAY;
  private final ContextMenuSupport contextMenuSupport;

  public MyTextField() {
    contextMenuSupport = installContextMenu();
    // A hint hidden by hideHint() comes back once the field loses focus.
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        if (!hintVisible) {
          hintVisible = true;
          repaint();
        }
      }
    });
  }

  public static MyTextField create() {
    return new MyTextField();
  }

  @Override
  protected Document createDefaultModel() {
    return new PlainDocument() {
      @Override
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str == null)
          return;
        String s = uppercase ? str.toUpperCase() : str;
        // A maxLength of 0 means no limit; past the limit only what still fits is inserted.
        if (maxLength > 0 && getLength() + s.length() > maxLength) {
          super.insertString(offs, s.substring(0, Math.max(0, maxLength - getLength())), a);
          Toolkit.getDefaultToolkit().beep();
        } else
          super.insertString(offs, s, a);
      }
    };
  }

  protected ContextMenuSupport installContextMenu() {
    return new ContextMenuSupport(this).install();
  }

  public JPopupMenu getContextMenu() {
    return contextMenuSupport.getContextMenu();
  }

  public MyTextField ru() {
    setMyLocale(Locales.national);
    return this;
  }

  public MyTextField en() {
    setMyLocale(Locales.EN);
    return this;
  }

  @Override
  public MyTextField setMyLocale(Locale locale) {
    localeManager = new LocaleManager(locale);
    return this;
  }

  @Override
  public void setManualKeyboardLayout(boolean manualKeyboardLayout) {
    if (localeManager != null)
      localeManager.setManualKeyboardLayout(manualKeyboardLayout);
  }

  /**
   * Returns the field typed as the caller needs it, so subclasses chain it without a cast.
   */
  @SuppressWarnings("unchecked")
  public <T extends MyTextField> T maxLength(int max) {
    maxLength = max;
    return (T) this;
  }

  public MyTextField width(int width) {
    Swing.setWidth(this, width);
    return this;
  }

  public MyTextField fontSize(int size) {
    Swing.setFontSize(this, Swing.scaleByFontSize(size));
    return this;
  }

  /**
   * Typed text is uppercased from now on, and the current text is uppercased at once.
   */
  public MyTextField uppercase() {
    uppercase = true;
    String text = getText();
    if (!text.equals(text.toUpperCase()))
      setText(text.toUpperCase());
    return this;
  }

  public MyTextField disableUppercase() {
    uppercase = false;
    return this;
  }

  public String text() {
    return getText().trim();
  }

  public boolean isEmpty() {
    return text().isEmpty();
  }

  public boolean notEmpty() {
    return !isEmpty();
  }

  /**
   * The listener gets the whole text after every change; the returned listener can be removed
   * from the document.
   */
  public DocumentListener onChange(Consumer<String> listener) {
    return Swing.installChangeListener(this, listener::accept);
  }

  public MyTextField onFocusLost(Runnable r) {
    return onFocusChanged(() -> {}, r);
  }

  public MyTextField onFocusChanged(Runnable gained, Runnable lost) {
    addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        gained.run();
      }

      @Override
      public void focusLost(FocusEvent e) {
        lost.run();
      }
    });
    return this;
  }

  /**
   * Reports the key code on release, when the document already holds the typed character.
   */
  public MyTextField onKeyPress(Consumer<Integer> handler) {
    addKeyListener(new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        handler.accept(e.getKeyCode());
      }
    });
    return this;
  }

  public MyTextField onEnterPress(Runnable action) {
    addActionListener(e -> action.run());
    return this;
  }

  /**
   * Wraps the field in an overlay that shows the hint at its left edge while the text is empty.
   */
  @Override
  public DefaultOverlayable withHint(String hint) {
    return Swing.hintAtLeft(this, hint, getText().isEmpty());
  }

  /**
   * Paints the hint inside the field itself while the text is empty.
   */
  public MyTextField installHint(String hint) {
    setHint(hint);
    return this;
  }

  public void setHint(String hint) {
    this.hint = hint;
    hintVisible = true;
    repaint();
  }

  public void setOldHint(String hint) {
    setHint(hint);
  }

  public String getHint() {
    return hint == null ? "" : hint;
  }

  /**
   * Hides the hint until the field next loses focus.
   */
  public void hideHint() {
    hintVisible = false;
    repaint();
  }

  public void setHintForeground(Color color) {
    hintForeground = color;
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    if (!hintVisible || hint == null || hint.isEmpty() || getDocument().getLength() > 0)
      return;
    Graphics g2 = g.create();
    try {
      g2.setFont(getFont());
      g2.setColor(hintForeground);
      FontMetrics fm = g2.getFontMetrics();
      Insets in = getInsets();
      int align = getHorizontalAlignment();
      int x = align == SwingConstants.RIGHT || align == SwingConstants.TRAILING
          ? getWidth() - in.right - fm.stringWidth(hint)
          : in.left;
      int y = in.top + (getHeight() - in.top - in.bottom - fm.getHeight()) / 2 + fm.getAscent();
      g2.drawString(hint, x, y);
    } finally {
      g2.dispose();
    }
  }
}
