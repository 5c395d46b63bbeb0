/*
 * Invoice match key for a supplier. Equality and hash use only supplierId and number, so matches
 * with the same pair but different dates are equal and collapse into one set entry.
 */
package financial.model;

import java.time.LocalDate;
import java.util.Objects;
import java.util.Optional;

public class SupplierInvoiceMatch extends InvoiceMatch
{
  public final int supplierId;

  public SupplierInvoiceMatch(String number, Optional<LocalDate> date, int supplierId)
  {
    super(number, date);
    this.supplierId = supplierId;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(supplierId, number);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof SupplierInvoiceMatch))
      return false;

    SupplierInvoiceMatch other = (SupplierInvoiceMatch)obj;
    return supplierId == other.supplierId && number.equals(other.number);
  }
}
