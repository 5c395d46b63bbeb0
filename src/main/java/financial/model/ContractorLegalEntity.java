/*
 * Contractor legal entity with a legal name, an INN and an optional contract. Identity is the id
 * alone: equals and hashCode ignore every other field.
 */
package financial.model;

import common.base.HasId;

import financial.FinancialUtils;

import java.time.LocalDate;
import java.util.Optional;

public class ContractorLegalEntity implements HasId {

    public final int id;
    public final String legalName;
    public final String inn;
    public final String contractNumber;
    public final Optional<LocalDate> contractDate;

    public ContractorLegalEntity(int id, String legalName, String inn, String contractNumber, Optional<LocalDate> contractDate) {
        this.id = id;
        this.legalName = legalName;
        this.inn = inn;
        this.contractNumber = contractNumber;
        this.contractDate = contractDate;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        // Shows the legal name after passing it through FinancialUtils.abbrOwnershipType.
        return FinancialUtils.abbrOwnershipType(legalName);
    }

    @Override
    public int hashCode() {
        // Hashing on the id alone agrees with equals, which compares only the id.
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof ContractorLegalEntity)) return false;
        return id == ((ContractorLegalEntity) other).id;
    }

}
