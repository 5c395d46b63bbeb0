/*
 * Immutable records for one registry entry and its financial guarantees. FederalRegister fills
 * them from the detail reply, and insertFinancialGuarantee writes them out. All fields are public
 * and final and are set once in the constructors.
 */
package agent.lanbevio;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class FederalRegisterData {
  /**
   * One financial guarantee. The contract dates come from parseIsoDate and may be null when the
   * source value is missing or not in ISO form.
   */
  public static class FinGuarantee {
    public final String means;
    public final String contractNumber;
    public final Date contractDate;
    public final Date contractFrom;
    public final Date contractUntil;
    /**
     * A whole number, converted from the long the registry returns.
     */
    public final BigDecimal amount;
    public final String organizationName;
    public final String organizationAddress;
    public final String organizationLegalAddress;

    public FinGuarantee(String means, String contractNumber, Date contractDate, Date contractFrom, Date contractUntil,
                        BigDecimal amount, String organizationName, String organizationAddress, String organizationLegalAddress) {
      this.means = means;
      this.contractNumber = contractNumber;
      this.contractDate = contractDate;
      this.contractFrom = contractFrom;
      this.contractUntil = contractUntil;
      this.amount = amount;
      this.organizationName = organizationName;
      this.organizationAddress = organizationAddress;
      this.organizationLegalAddress = organizationLegalAddress;
    }
  }

  public final String number;
  /**
   * The short name with legal forms abbreviated, while legalFullName keeps the full name as
   * received.
   */
  public final String legalName;
  public final String legalFullName;
  /**
   * The extractor passes an empty string here. The registry address goes to legalAddress.
   */
  public final String address;
  public final String legalAddress;
  public final String inn;
  public final String kpp;
  public final String website;
  /**
   * Holds only guarantees with a non-empty contract number.
   */
  public final List<FinGuarantee> guarantees;

  public FederalRegisterData(String number, String legalName, String legalFullName,
                             String address, String legalAddress,
                             String inn, String kpp, String website, List<FinGuarantee> guarantees) {
    this.number = number;
    this.address = address;
    this.legalName = legalName;
    this.legalFullName = legalFullName;
    this.legalAddress = legalAddress;
    this.inn = inn;
    this.kpp = kpp;
    this.website = website;
    this.guarantees = guarantees;
  }
}
