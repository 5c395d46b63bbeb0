/*
 * A line-wrapping multi-line text area with a context menu, a language corrector and an optional
 * fixed locale. getInputContext uses the corrector's input context first, then the locale
 * manager's, then the default. getScrollPane creates one scroll pane around the area on first use,
 * and hinted wraps that pane in an overlay. create() sets the national locale.
 */
package beans.field;

import beans.TextComponentContextMenuSupport;

import com.jidesoft.swing.DefaultOverlayable;

import common.base.util.Locales;
import common.swing.component.ScrollableComponent;
import common.swing.component.field.ContextMenuSupport;
import common.swing.component.field.LanguageCorrector;
import common.swing.component.field.LocaleManager;
import common.swing.component.field.LocaleSupporting;
import common.swing.component.field.MyTextControl;
import common.swing.util.Swing;

import java.awt.Insets;
import java.awt.event.MouseListener;
import java.awt.im.InputContext;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

public class TextArea extends JTextArea implements LocaleSupporting, ScrollableComponent, MyTextControl {
    private LocaleManager localeManager;
    private LanguageCorrector corrector;
    /**
     * Fixed padding shared by all instances; getInsets always returns it, whatever border is set.
     */
    private static final Insets insets = new Insets( 2, 3, 2, 3);
    private ContextMenuSupport contextMenuSupport;
    JScrollPane scrollPane;

    public static TextArea create() {
        return new TextArea().ru();
    }

    public DefaultOverlayable hinted( String hint) {
        return Swing.overlayableInCenter( getScrollPane(), hint);
    }

    public TextArea() {
        // Starts two rows high with line wrapping on.
        setRows( 2);
        setLineWrap(true);
        contextMenuSupport = TextComponentContextMenuSupport.install(this);
        corrector = new LanguageCorrector( this);
        putClientProperty( "no-transfer-by-enter", true);
    }

    public TextArea( String text) {
        // Unlike the no-argument constructor, this one installs no context menu support and no
        // corrector, and it turns on word-boundary wrapping.
        setText( text);
        setWrapStyleWord(true);
        setLineWrap(true);
    }

    @Override public Insets getInsets() {
        return insets;
    }

    @Override
    public InputContext getInputContext() {
        // The corrector is null for areas built from text, so those areas go straight to the
        // locale manager or the default.
        if ( corrector != null && corrector.getInputContext() != null) {
            return corrector.getInputContext();
        }
        if ( localeManager != null) {
            return localeManager.getInputContext();
        }
        return super.getInputContext();
    }

    @Override
    public boolean isMyLocaleSet() {
        return localeManager != null;
    }

    public TextArea setMyLocale( Locale locale) {
        localeManager = new LocaleManager( locale);
        return this;
    }

    @Override
    public void setManualKeyboardLayout( boolean b) {
        if (localeManager != null) {
            localeManager.setManualKeyboardLayout( b);
        }
    }

    @Override
    public synchronized void addMouseListener(MouseListener l) {
        super.addMouseListener( l);
    }

    public JPopupMenu getContextMenu() {
        return contextMenuSupport.getContextMenu();
    }

    public JScrollPane getScrollPane() {
        // The pane is created once and cached, so repeated calls return the same pane instead of
        // moving the area into a new one.
        if ( scrollPane == null) {
            scrollPane = new JScrollPane( this);
            scrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        }
        return scrollPane;
    }

    public TextArea ru() {
        setMyLocale( Locales.national);
        return this;
    }

    public String text() {
        // Leading and trailing whitespace is removed; the stored text is unchanged.
        return getText().trim();
    }

    public void onChange(Consumer<String> listener) {
        Swing.installChangeListener( this, listener::accept);
    }

    @Override public void moveCursorToTheEnd() {
        // Puts the caret just after the last character.
        getCaret().setDot( getText().length());
    }
}
