/*
 * A currency field with a small "%" button at its right edge that fills the field with a share of
 * an amount from a ValueProvider. The button is shown only while the mouse is over the field, the
 * field is enabled and empty, and the provider is not empty. Clicking it applies a fixed percent
 * set by setPercentValue, or, if none is set, opens a menu of percents with their amounts. Typed
 * input such as "12%" is also converted through the provider in evalExpression. initButtons must
 * set percent before createPercentButton, because the button's width is computed from it.
 */
package beans.field;

import com.google.common.collect.ImmutableList;

import common.base.Money;
import common.swing.util.Swing;

import java.awt.Cursor;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import util.CurrencyUtils;

public class PercentableCurrencyField extends CurrencyField {
    private static final int PERCENT_BUTTON_WIDTH = 16;
    private static final Cursor PERCENT_BUTTON_CURSOR = Cursor.getDefaultCursor();
    private JButton percentButton;
    private boolean hasFocus = false;
    /**
     * Empty means a click on the button opens the menu; present means a click applies this percent
     * directly.
     */
    private Optional<Money> percent;
    private ValueProvider valueProvider;
    private Runnable valueSetHandler = () -> {};
    /**
     * The percents offered in the menu, in list order.
     */
    private List<Integer> percents;

    private PercentableCurrencyField( List<Integer> percents) {
        this.percents = percents;
    }

    public static PercentableCurrencyField create( String name, Supplier<Money> provider) {
        // The default menu offers 1% to 10%, and the provider never reports empty, so the button
        // can appear.
        PercentableCurrencyField field = new PercentableCurrencyField( ImmutableList.of( 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        field.setName( name);
        field.setValueProvider( new ValueProvider() {
            @Override
            public Money getAmount() {
                return provider.get();
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        });
        return field;
    }

    public static PercentableCurrencyField create( String name, CurrencyField field) {
        // The other field's money is read each time it is needed, not once at creation.
        return create( name, field::getMoney);
    }

    public static PercentableCurrencyField create( String name, List<Integer> percents) {
        PercentableCurrencyField field = new PercentableCurrencyField( percents);
        field.setName( name);
        // This provider always reports empty, so the button stays hidden and no menu opens until
        // setValueProvider replaces it.
        field.setValueProvider(new ValueProvider() {
            @Override
            public Money getAmount() {
                return Money.ZERO;
            }

            @Override
            public boolean isEmpty() {
                return true;
            }
        });
        return field;
    }

    @Override
    @SuppressWarnings( "Convert2Lambda")
    protected void initButtons() {
        percent = Optional.empty();
        validate();

        createClearButton();
        createPercentButton();
        addListenersToClearButton();
        addListenersToPercentButton();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered( MouseEvent e) {
                setButtonsVisibility( true);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // Swing also sends mouseExited when the pointer moves onto a child such as one of
                // the buttons, so the buttons are hidden only when the pointer is really outside
                // the field.
                if ( e.getX() < 0 || e.getX() >= getWidth()
                  || e.getY() < 0 || e.getY() >= getHeight() ) {
                    setButtonsVisibility( false);
                }
            }
        });
    }

    private void setButtonsVisibility( boolean v) {
        setPercentButtonVisible( v);
        setClearButtonVisible( v);
    }

    private void addListenersToPercentButton() {
        percentButton.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseEntered( MouseEvent e) {
                setCursor( Cursor.getDefaultCursor() );
            }

            @Override
            public void mouseExited(MouseEvent e) {
                setCursor( Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR));
                // Leaving the percent button hides only that button; the clear button stays as it
                // was.
                setPercentButtonVisible( false);
            }

            @SuppressWarnings( "Convert2Lambda")
            @Override
            public void mouseClicked( MouseEvent e) {
                if (readOnly) {
                    return;
                }
                if (percent.isPresent()) {
                    // The provider amount is multiplied by the percent and divided by 100; for
                    // example 2000 with a percent of 15 gives 300. valueSetHandler is not run on
                    // this path.
                    setValue( valueProvider.getAmount().multiply( percent.get()).divide( 100));
                    setPercentButtonVisible( false);
                }
                else {
                    showMenu( e);
                }
            }
        });
    }

    private void createPercentButton() {
        percentButton = new JButton();
        percentButton.setSize( 20, 20);
        add( percentButton);
        percentButton.setText("%");
        percentButton.setFont( percentButton.getFont().deriveFont( 9f));
        percentButton.setMargin( new Insets( 0, 0, 0, 0));
        percentButton.setFocusable( false);
        percentButton.setVisible( false);
        percentButton.setOpaque( false);
        // Z-order 0 puts the button in front of the field's other children.
        setComponentZOrder( percentButton, 0);
        percentButton.setBounds( getPercentButtonBounds() );
    }

    private Rectangle getPercentButtonBounds() {
        // The width is 8 px per character of the formatted percent with commas removed, plus 2
        // characters. If the percent formats as "12,5", that is (3 + 2) * 8 = 40 px; with no
        // percent it is 16 px.
        int w = percent.map(m -> PERCENT_BUTTON_WIDTH/2*(m.formatWithLastFractionalZeroCut().replace(",", "").length() + 2))
                .orElse(PERCENT_BUTTON_WIDTH);
        // The button is right-aligned with a 2 px gap on the right, top and bottom.
        return new Rectangle( getWidth() - w - 2,
                2,
                w,
                getHeight() - 4);
    }

    private void showMenu( MouseEvent e) {
        // These are the same conditions that make the button visible, checked again at click time.
        if ( SwingUtilities.isLeftMouseButton( e)
                && isEnabled()
                && !valueProvider.isEmpty()
                && "".equals( getText() ) ) {
            Swing.showMenuUp( createMenu(), e);
        }
    }

    private JPopupMenu createMenu() {
        if ( valueProvider.isEmpty() ) {
            return new JPopupMenu();
        }
        JPopupMenu menu = new JPopupMenu();
        BigDecimal value = valueProvider.getAmount().toBigDecimal();
        for (int percent : percents) {
            JMenuItem menuItem = new JMenuItem();
            // Each amount is computed once, when the menu is built, so provider changes show only
            // in a newly built menu.
            BigDecimal calculated = getPercent( value, percent);
            menuItem.setText( percent + "% = " + CurrencyUtils.compactFormat(calculated));
            menuItem.addActionListener((ActionEvent ae) -> {
                // hasFocus() reports true while the value is being set, and the flag is reset
                // right after.
                hasFocus = true;
                setCalculatedValue(calculated);
                hasFocus = false;
                setPercentButtonVisible(false);
            });
            menu.add(menuItem);
        }
        return menu;
    }

    private void setCalculatedValue(BigDecimal calculated) {
        setValue(calculated);
        // The handler runs only after a menu choice has set the value.
        valueSetHandler.run();
    }

    private void setPercentButtonVisible( boolean b) {
        // The requested state is ANDed with these conditions, so passing true can still hide the
        // button.
        b = isEnabled() && b && "".equals( getText()) && !valueProvider.isEmpty();
        percentButton.setVisible( b);
        if (b) {
            setComponentZOrder( percentButton, 0);
            percentButton.setBounds( getPercentButtonBounds());
            percentButton.setCursor( PERCENT_BUTTON_CURSOR);
        }
        // setMargin() is used to ensure text will be aligned
        setMargin( b ? new Insets( defaultMargin.top, defaultMargin.left, defaultMargin.bottom, PERCENT_BUTTON_WIDTH)
                     : defaultMargin );
    }

    private BigDecimal getPercent( BigDecimal amount, int percent) {
        BigDecimal p100 = new BigDecimal( 100);
        // Scale 2 with HALF_UP: 1234.56 at 7% is 86.4192, which becomes 86.42. Results above 100
        // are then passed through CurrencyUtils.round.
        BigDecimal res = amount.multiply( new BigDecimal( percent)).divide( p100, 2, RoundingMode.HALF_UP);
        if ( res.compareTo( p100) > 0) {
            return CurrencyUtils.round( res);
        }
        return res;
    }

    @Override
    public boolean hasFocus() {
        return hasFocus || super.hasFocus();
    }

    public void setPercentValue( Money val) {
        percent = Optional.of( val);
        // Once percent is present, getPercentButtonBounds widens the button to fit this text.
        percentButton.setText(val.formatWithLastFractionalZeroCut() + "%");
    }

    public void setValueProvider( ValueProvider valueProvider) {
        this.valueProvider = valueProvider;
    }

    public void onValueSet( Runnable handler) {
        this.valueSetHandler = handler;
    }

    @Override
    protected void evalExpression() {
        String text = text();
        // The pattern accepts 1 to 4 digits, an optional comma with 1 or 2 decimals, an optional
        // single space, then "%", for example "15%" or "12,5 %"; any other text is left to the
        // superclass.
        if ( text.matches( "\\d{1,4}(,\\d{1,2})? ?%")) {
            Money percent = Money.parse(text.replace("%", ""), Money.ZERO);
            if ( percent.notZero() ) {
                // The computed amount replaces the typed text; a zero percent falls through to the
                // superclass instead.
                setText(valueProvider.getAmount().percent( percent).formatWithLastFractionalZeroCut() );
            }
            else {
                super.evalExpression();
            }
        }
        else {
            super.evalExpression();
        }
    }

    /**
     * The source of the base amount; when isEmpty is true the percent button and menu stay
     * unavailable.
     */
    public interface ValueProvider {
        Money getAmount();

        boolean isEmpty();
    }
}
