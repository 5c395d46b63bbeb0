/*
 * Right-aligned money input that also accepts arithmetic expressions. Its document admits only
 * digits, separators and operator characters. A bare Enter, or evalIfExpression when the text
 * holds an operator, evaluates the text with the shared Processor and writes the result back
 * through setValue; a failed evaluation turns the text red. getValue parses the formatted text
 * back to a BigDecimal and falls back to lastValue or defaultValue; lastValue is shared by parsing
 * and evaluation to detect real changes. A clear button drawn inside the right margin appears
 * while the mouse is over a non-empty enabled field, and change listeners are wrapped as document
 * listeners so every text edit notifies them.
 */
package beans.field;

import beans.CurrencyControl;
import beans.TextComponentContextMenuSupport;

import bl.calc.Processor;

import com.google.common.collect.Maps;

import common.base.Money;
import common.swing.component.field.ContextMenuSupport;
import common.swing.component.field.LeftAlignedField;
import common.swing.component.field.LocaleManager;
import common.swing.component.field.LocaleSupporting;
import common.swing.component.field.MyTextField;
import common.swing.util.Colors;
import common.swing.util.FocusTransferByEnter;
import common.swing.util.Swing;

import java.awt.AWTKeyStroke;
import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import util.Curr;
import util.CurrencyUtils;

import validation.ChangeEvent;
import validation.ChangeListener;
import validation.InputValidating;

public class CurrencyField extends MyTextField implements CurrencyControl, FocusTransferByEnter, LeftAlignedField, InputValidating, LocaleSupporting {
	private static final int CLEAR_BUTTON_WIDTH = 16;
	/**
	 * Shared by every instance; evalExpression converts the text with postfix and then runs
	 * process on the result.
	 */
	private static Processor calc = new Processor();
	private static ImageIcon clearIcon = new ImageIcon("images/icons/small-cross.png");
	/**
	 * Returned by getValue when the text is empty; null means empty text reads as undefined.
	 */
	private BigDecimal defaultValue;
	/**
	 * Last value parsed or evaluated. getValue returns it when the text fails to parse, and
	 * evalExpression compares against it to decide whether to rewrite the text.
	 */
	private BigDecimal lastValue = null;
	/**
	 * When set, getValue reports a zero value as null, so isDefined is false for 0.
	 */
	private boolean treatZeroAsUndef;
	private int precision = 2;
	/**
	 * When set, a zero value is shown as "0"; otherwise a formatted "0" becomes empty text.
	 */
	private boolean showZero;
	private boolean transferFocusByEnter;
	JButton clearButton;
	/**
	 * Captured in the constructor before anything changes it, so setClearButtonVisible can restore
	 * the original margin when the button hides.
	 */
	Insets defaultMargin;
	/**
	 * Maps each ChangeListener to its document-listener wrapper so removeChangeListener can detach
	 * that exact wrapper.
	 */
	private Map<ChangeListener, DocumentListener> changeListeners = Maps.newHashMap();
	
	public static CurrencyField create(String name) {
		CurrencyField field = new CurrencyField();
		field.setName(name);
		return field;		
	}
	
	public static CurrencyField create() {
		CurrencyField field = new CurrencyField();
		return field;		
	}
	
	public CurrencyField() {
		defaultMargin = getMargin();
		Swing.setWidth(this, 80);
		setHorizontalAlignment(SwingConstants.RIGHT);
		// Replaces the document with a filtering one; wrappers added by addChangeListener are
		// attached to whatever getDocument returns at that time.
		setChangeDocumentListener();
		// focusListener is already set here, because field initializers run before the constructor
		// body.
		turnOnFocusListener(true);
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Only a bare Enter triggers evaluation; Enter with Ctrl, Shift or another
				// modifier passes through untouched.
				if (e.getKeyChar() == '\n' && e.getModifiers() == 0) {
					evalExpression();
					if(transferFocusByEnter) {
						transferFocus();
					}
				}
			}
		});
		
		initButtons();
	}

	@Override
	public CurrencyField width(int width) {
		Swing.setWidth(this, width);
		return this;
	}
	
	/**
	 * The button shows only when the field is enabled, vis is true and the text is non-empty.
	 * While it is shown, the right margin is widened to CLEAR_BUTTON_WIDTH so text does not run
	 * under the button; the default margin comes back when it hides.
	 */
	protected void setClearButtonVisible(boolean vis) {
		boolean visible = isEnabled() && vis && !"".equals(getText());
		clearButton.setVisible(visible);
		if (visible) {
			// Z-order 0 paints the button above the field's own content.
			setComponentZOrder(clearButton, 0);
			clearButton.setBounds(getClearButtonBounds());
			clearButton.setCursor(CLEAR_BUTTON_CURSOR);
		}
		setMargin(visible ? new Insets(defaultMargin.top, defaultMargin.left, defaultMargin.bottom, CLEAR_BUTTON_WIDTH) : defaultMargin);		
	}

	private Rectangle getClearButtonBounds() {
		// Example: a field 80 wide and 24 high gives a button at x=62, y=2, 16 wide and 20 high,
		// leaving a 2-pixel gap at the right, top and bottom.
		return new Rectangle(getWidth() - CLEAR_BUTTON_WIDTH - 2, 2, CLEAR_BUTTON_WIDTH, getHeight() - 4);
	}

	/**
	 * The button must exist before the listener methods reference it.
	 */
	protected void initButtons() {
		validate();
		createClearButton();
		addListenersToClearButton();
		addListenersForButtons();
	}

	protected void addListenersForButtons() {
	    addMouseListener(new MouseAdapter() { 	
	      @Override
	      public void mouseEntered(MouseEvent e) {
	    	  setClearButtonVisible(true);
	      }
	      
	      @Override
	      public void mouseExited(MouseEvent e) {
	    	  // mouseExited also fires when the pointer moves onto the child clear button, so the
	    	  // bounds check hides the button only when the pointer has really left the field.
	    	  if(e.getX() < 0 || e.getX() >= getWidth() || e.getY() < 0 || e.getY() >= getHeight()) {
	    		  setClearButtonVisible(false);
	    	  }
	      }
	    });	    
	    
	    addMouseMotionListener(new MouseMotionAdapter() {
			@Override
	    	public void mouseMoved(final MouseEvent e) {
				// Over the right-hand strip as wide as the clear button, the default arrow cursor
				// is used; elsewhere the text cursor returns. The cursor is set only when it
				// actually has to change.
				if (!"".equals(getText()) && e.getX() > getWidth() - clearButton.getWidth()) {
					if (getCursor() != CLEAR_BUTTON_CURSOR) {
						setCursor(CLEAR_BUTTON_CURSOR);
					}
				} else if (getCursor() == CLEAR_BUTTON_CURSOR){
					setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
				}
			}			
		});
	}
	
	protected void addListenersToClearButton() {
	    clearButton.addActionListener(new ActionListener() {				
			@Override
			public void actionPerformed(ActionEvent e) {
				// readyToClear is true only while clear runs, so code that checks isReadyToClear
				// during that call can tell a button-driven clear apart.
				requestFocus();
				readyToClear = true;
				clear();
				setClearButtonVisible(false);
				readyToClear = false;
			}
		});
	    
	    clearButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				// Hides only when leaving through the top or bottom edge; moving sideways back
				// into the field keeps the button shown.
				if (e.getY() <=0 || e.getY() >= clearButton.getHeight()) {
					setClearButtonVisible(false);
				}
			}
		});
	}
	
	protected void createClearButton() {
	    clearButton = new JButton();
	    // Initial size only; setClearButtonVisible sets the real bounds each time it shows the
	    // button.
	    clearButton.setSize(20, 20);
	    clearButton.setMargin(new Insets(0, 0, 0, 0));
	    clearButton.setIcon(clearIcon);
	    add(clearButton);
	    setComponentZOrder(clearButton, 0);
	    clearButton.setVisible(false);
	    clearButton.setOpaque(false);
	    // Not focusable, so clicking it leaves keyboard focus in the text field.
	    clearButton.setFocusable(false);			
	}
	
	/**
	 * The add path is guarded so repeated calls with true never register the listener twice.
	 */
	private void turnOnFocusListener(boolean on) {
		if (on) {
			if (!Arrays.asList(getFocusListeners()).contains(focusListener)) {
				addFocusListener(focusListener);
			}
		} else {
			removeFocusListener(focusListener);
		}
	}
	
	/**
	 * Text is left-aligned while editing and right-aligned once focus leaves, matching the right
	 * alignment set in the constructor.
	 */
	private FocusAdapter focusListener = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			setHorizontalAlignment(SwingConstants.RIGHT);
			super.focusLost(e);
		}
		
		@Override
		public void focusGained(FocusEvent e) {
			setHorizontalAlignment(SwingConstants.LEFT);
			super.focusGained(e);
		}		
	};
	
	private static final Cursor CLEAR_BUTTON_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
	
	private boolean readyToClear;
	private static final BigDecimal THOUSAND = new BigDecimal(1000);
	
	/**
	 * Empty text is left alone. Otherwise the text is normalized by Curr.normalize, shown as the
	 * tooltip, converted to postfix and evaluated. An Integer result is widened to BigDecimal; any
	 * other result type counts as null and clears the field if lastValue was set. Any exception,
	 * parse errors included, turns the text red and leaves it as typed.
	 */
	protected void evalExpression() {
		if (!"".equals(getText())) {
			BigDecimal res = null;
			String s = Curr.normalize(getText());
			setToolTipText(s);
			try {
				Object o = calc.process(calc.postfix(s));
				if (o instanceof BigDecimal) {
					res = (BigDecimal)o;
				} else if (o instanceof Integer) {
					res = new BigDecimal((Integer)o);
				}
				
				if (valueChanged(res)) {
					lastValue = res;
					this.setValue(res);
					this.setForeground(UIManager.getColor("TextField.foreground"));
				} else if(res != null && res.abs().compareTo(THOUSAND) > 0 && 
										!getText().contains(DecimalFormatSymbols.getInstance().getDecimalSeparator() + "")){
					// Reached when the value is unchanged but its magnitude is above 1000 and the
					// text has no locale decimal separator, so the typed digits are still replaced
					// by the formatted value.
					setValue(res);
				}								
			} catch (Exception e) {
				this.setForeground(Colors.RED);
			}
		}
	}

	/**
	 * True when exactly one side is null, or when both are set and
	 * CurrencyUtils.equalWithPrecision says they differ; two nulls count as unchanged.
	 */
	private boolean valueChanged(BigDecimal res) {
		return	(res == null && lastValue != null) || 
				(res != null && lastValue == null) || 
				(res != null && lastValue != null && 
						(lastValue == null || res == null || !CurrencyUtils.equalWithPrecision(res, lastValue)));
	}
	
	private void setChangeDocumentListener() {
		setDocument(new PlainDocument() {
			  @Override
			  public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
			    if(isCorrectText(str)) {
			    	super.insertString(offs, str, a);
			    }
			  }
			});
	}
	
	private boolean isCorrectText(String str) {
	    // The grouping separator comes from the default locale so that grouped numbers are
	    // accepted.
	    char groupingSeparator = new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator();
	    Pattern pattern = Pattern.compile("([\\d| |" + String.valueOf(groupingSeparator) + "|\\(|\\)|,|.|+|\\-|/|\\*|%])*");		
		return pattern.matcher(str).matches();
	}

	/**
	 * The text is first stripped of formatting by Curr.parseFormattedCurrency. A successful parse
	 * also updates lastValue, and unparsable text such as an unevaluated expression returns
	 * lastValue instead. Empty text yields defaultValue, which may be null, and zero finally
	 * becomes null under treatZeroAsUndef.
	 */
	@Override
	public BigDecimal getValue() {
		BigDecimal value = null; 
		String text = Curr.parseFormattedCurrency(getText());		
		
		if (!"".equals(text)) {
			try {
				value = new BigDecimal(text);
				lastValue = value;
			} catch (NumberFormatException e) {
				value = lastValue;
			}
		}else if(defaultValue != null) {
			value = defaultValue;
		}
		return treatZeroAsUndef && value != null && value.compareTo(BigDecimal.ZERO) == 0 ? null : value;
	}

	/**
	 * With showZero, a zero of any scale shows as "0". Otherwise Curr.format applies precision,
	 * and a result of exactly "0" is blanked, so zero and null both appear as empty text. setText
	 * fires the document listeners and so notifies the change listeners.
	 */
	@Override
	public CurrencyField setValue(BigDecimal value) {
		String formattedText;		
		if (showZero && value != null && value.compareTo(BigDecimal.ZERO) == 0) {
			formattedText = "0";
		}	
		else {
			formattedText = Curr.format(value, precision);
			
			if (!showZero && "0".equals(formattedText)) {
				formattedText = "";
			}
		}
			
		setText(formattedText);
		return this;
	}

	public void setDefaultValue(BigDecimal defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setTreatZeroAsUndef(boolean treatZeroAsUndef) {
		this.treatZeroAsUndef = treatZeroAsUndef;
	}

	@Override
	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public CurrencyField precision(int precision) {
		setPrecision(precision);
		return this;
	}

	public boolean isReadyToClear() {
		return readyToClear ;
	}

	@Override
	public Set<AWTKeyStroke> getFocusTraversalKeys(int id) {
		return Swing.getNoCtrlTraversalKeys(id);
	}

	public boolean isUndefined() {
		return !isDefined();
	}

	public boolean isDefined() {
		// Follows getValue: empty text with a default value counts as defined, and zero counts as
		// undefined under treatZeroAsUndef.
		return getValue() != null;
	}

	public boolean notZero() {
		BigDecimal v = getValue();
		return v != null && BigDecimal.ZERO.compareTo(v) != 0;
	}

	public void clear() {
		// Read-only fields ignore clear, including clicks on the clear button.
		if(!readOnly) {
			setValue((BigDecimal)null);
		}
	}

	public void setShowZero(boolean showZero) {
		this.showZero = showZero;
	}

	@Override
	public void setTransferFocusByEnter(boolean value) {
		transferFocusByEnter = value;		
	}

	@Override
	public void checkRequired() {}

	/**
	 * Any of these characters marks the text as an expression. A leading minus sign also matches,
	 * so a negative number is evaluated as well.
	 */
	private static final Pattern signPattern = Pattern.compile("[+*/%()-]");

	public void evalIfExpression() {
		if (signPattern.matcher(getText()).find()) {
			evalExpression();
		}
	}
	
	private final ContextMenuSupport contextMenuSupport = TextComponentContextMenuSupport.install(this);

	@Override
	public JPopupMenu getContextMenu() {
		return contextMenuSupport.getContextMenu();
	}

	public Money getMoney() {
		BigDecimal v = getValue();
		// An undefined value maps to Money.ZERO, so callers cannot tell empty text from zero here.
		return v == null ? Money.ZERO : Money.valueOf(v);
	}

	public void setValue(Money v) {
		setValue(v.toBigDecimal());
	}
	
	/**
	 * Adapts a ChangeListener so that every insert, remove or attribute change fires one
	 * ChangeEvent sourced from the field.
	 */
	private class MyDocumentListener implements DocumentListener {

		private final ChangeListener listener;

		public MyDocumentListener(ChangeListener listener) {
			this.listener = listener;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {
			fireChanged();
		}

		@Override
		public void removeUpdate(DocumentEvent e) {
			fireChanged();
		}

		@Override
		public void changedUpdate(DocumentEvent e) {
			fireChanged();
		}
		
		private void fireChanged() {
			listener.controlValueChanged(new ChangeEvent(CurrencyField.this));
		}
		
	}

	public CurrencyField onValueChange(Consumer<Money> listener) {
		// Each notification reads the current value through getMoney, so the consumer receives
		// Money.ZERO for empty text.
		addChangeListener(event -> listener.accept(getMoney()));
		return this;
	}

	@Override
	public void addChangeListener(ChangeListener listener) {
		MyDocumentListener dl = new MyDocumentListener(listener);
		getDocument().addDocumentListener(dl);
		changeListeners.put(listener, dl);
	}

	@Override
	public void removeChangeListener(ChangeListener listener) {
		if (changeListeners.containsKey(listener)) {
			getDocument().removeDocumentListener(changeListeners.get(listener));
		}
	}

	@Override
	public boolean isValidated() {
		return true;
	}

	@Override
	public void setManualKeyboardLayout(boolean value) {
		if (localeManager != null) {
			localeManager.setManualKeyboardLayout(value);
		}
	}

	@Override
	public CurrencyField setMyLocale(Locale locale) {
		// Replaces any earlier manager; setManualKeyboardLayout does nothing until this has been
		// called.
		localeManager = new LocaleManager(locale);
		return this;
	}
	
	protected boolean readOnly;

	/**
	 * readOnly mirrors editability so clear can refuse to blank a non-editable field.
	 */
	@Override
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		readOnly = !editable;
	}
	
}
