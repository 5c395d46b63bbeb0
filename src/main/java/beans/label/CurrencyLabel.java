/*
 * Bold, right-aligned label that shows a BigDecimal amount as text and notifies registered
 * ChangeListeners after each value set. Text is built once in internalSetValue from the current
 * sign, precision and format options, so changing those options shows only after the next
 * setValue. Without undef support a null value is stored and shown as zero; with it, "?" is shown.
 */
package beans.label;

import beans.CurrencyControl;

import com.google.common.collect.Lists;

import common.swing.util.Colors;
import common.swing.util.Swing;

import java.math.BigDecimal;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import util.Curr;

public class CurrencyLabel extends JLabel implements CurrencyControl {
    private boolean undefSupport;
    private static final String UNDEF_LABEL = "?";

    private List<ChangeListener> listeners = Lists.newArrayList();
    private boolean showSign = true;
    private BigDecimal value;
    
    private int precision = 2;
    private boolean standardFormat;
    
    private boolean outputInvisibleZeroFraction;
    
    public static CurrencyLabel create(String name) {
	final CurrencyLabel label = new CurrencyLabel();
	label.setName(name);
	return label;
    }
    
    public CurrencyLabel() {
        setText(" ");
        Swing.bold(this);
        setHorizontalAlignment(SwingConstants.RIGHT);
    }

    /**
     * Unlike the no-argument constructor, leaves font and alignment unchanged.
     */
    public CurrencyLabel(String text) {
        super(text);
    }

    public BigDecimal getValue() {
        return value;
    }
    
    /**
     * Null, possible only with undef support, reads as zero.
     */
    public BigDecimal getNonNullValue() {
	return getValue() == null? BigDecimal.ZERO: getValue();
    }

    @Override
    public CurrencyLabel setValue(BigDecimal value) {
	internalSetValue(value);
	
	return this;
    }
    
    private void internalSetValue(BigDecimal value) {
        this.value = value;

        // Автоматически вставляем ноль везде, кроме полей, поддерживающих
        // значение undef.
        if (value == null && (!undefSupport)) {
            this.value = BigDecimal.ZERO;
        }

        String text;
        if (this.value == null) {
            text = UNDEF_LABEL;
        } else {
    	    // standardFormat starts false, so this non-standard mode is the default, and only this
    	    // mode gets the fraction padding below.
    	    boolean invertedStandard = !standardFormat;
    	    text = Curr.format(showSign? this.value: this.value.abs(), precision, invertedStandard);
	    if (invertedStandard) {
		// Pads the part after the decimal comma. With no comma, ",00" may be appended in the
		// background colour, so it lines up with amounts that have fractions while staying
		// invisible. With one digit after the comma, a zero is added, e.g. "12,5" becomes "12,50".
		int indexOf = text.indexOf(',');
		if (indexOf == -1) {
		    if (outputInvisibleZeroFraction) {
			text = "<html>" + text + "<font color=\"" + Colors.toHex(getBackground()) + "\">" + ",00";
		    }
		} else if (indexOf == text.length() - 2) {
		    text = text + "0";
		}
	    }
        }
        
        setText(text);

        // Fires on every set, even when the value did not change.
        fireValueChanged();
        
    }

    private void fireValueChanged() {
        for (ChangeListener listener : listeners) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    public CurrencyLabel setUndefSupport(boolean undefSupport) {
	this.undefSupport = undefSupport;
	return this;
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Removes one registration; a listener added twice stays registered once.
     */
    public void removeChangeListener(ChangeListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void setShowSign(boolean showSign) {
        this.showSign = showSign;
    }
    
    public void setPrecision(int precision) {
	this.precision = precision;
    }
    
    public void setStandardFormatting(boolean standardFormat) {
	this.standardFormat = standardFormat;
    }
    
    public void setAccountingFormatting() {
	this.standardFormat = true;
	this.precision = 2;
	this.showSign = true;
    }
    
    public CurrencyLabel outputInvisibleZeroFraction() {
	this.outputInvisibleZeroFraction = true;
	return this;
    }

    public CurrencyLabel enableUndefSupport() {
	return setUndefSupport(true);
    }
    
}
