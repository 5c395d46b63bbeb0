package beans;

import java.math.BigDecimal;

/** Currency selector control and value container. */
public interface CurrencyControl {
    void setName(String name);
    String getName();
    void setEnabled(boolean enabled);
    BigDecimal getValue();
    CurrencyControl setValue(BigDecimal value);
    /** Number of fraction digits. */
    void setPrecision(int p);
}
