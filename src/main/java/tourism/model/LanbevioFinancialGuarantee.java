/*
 * Describes an immutable financial guarantee entity that points at a ServiceSupplierCompany and
 * carries two nested value objects, Contract and Organization. Generic framework code reads it
 * through its descriptor. meta() returns the singleton LanbevioFinancialGuaranteeMeta constant,
 * getValue maps each descriptor field constant to the matching final field, and getInner exposes
 * the two nested objects. Contract and Organization repeat this pattern one level down, each with
 * its own meta and field switch. A field constant with no case here ends in throwNotImplemented,
 * so each new descriptor field needs a matching case.
 */
package tourism.model;

import common.base.Guid;
import common.base.Money;
import common.base.model.Entity;
import common.base.model.InnerObject;
import common.base.model.Obj;
import common.date.OptDate;

import tourism.model.meta.LanbevioFinancialGuaranteeMeta;

public class LanbevioFinancialGuarantee extends Entity.Basic<LanbevioFinancialGuaranteeMeta, LanbevioFinancialGuaranteeMeta.Field, LanbevioFinancialGuaranteeMeta.Inner> {

    /**
     * Contract is stored inside the guarantee rather than as its own entity, and it is exposed
     * through the guarantee's Inner.Contract. It holds a number and three dates kept as OptDate.
     */
    public static class Contract implements InnerObject.Plain<LanbevioFinancialGuaranteeMeta.ContractMeta, LanbevioFinancialGuaranteeMeta.ContractMeta.Field> {
        public final String number;
        public final OptDate date;
        public final OptDate validFrom;
        public final OptDate validTill;

        public Contract(String number, OptDate date, OptDate validFrom, OptDate validTill) {
            this.number = number;
            this.date = date;
            this.validFrom = validFrom;
            this.validTill = validTill;
        }

        @Override
        public LanbevioFinancialGuaranteeMeta.ContractMeta meta() {
            return LanbevioFinancialGuaranteeMeta.ContractMeta.CONTRACT;
        }

        @Override
        public Object getValue(LanbevioFinancialGuaranteeMeta.ContractMeta.Field field) {
            // Each ContractMeta.Field constant returns its own field. The default branch catches
            // constants added to the enum without a case here.
            switch (field) {
                case Number: return number;
                case Date: return date;
                case ValidFrom: return validFrom;
                case ValidTill: return validTill;
                default: return throwNotImplemented(field);
            }
        }
    }

    /**
     * Organization is a nested value object holding a name and two address strings. It is reached
     * through Inner.Organization.
     */
    public static class Organization implements InnerObject.Plain<LanbevioFinancialGuaranteeMeta.OrganizationMeta, LanbevioFinancialGuaranteeMeta.OrganizationMeta.Field> {
        public final String name;
        public final String address;
        public final String legalAddress;

        public Organization(String name, String address, String legalAddress) {
            this.name = name;
            this.address = address;
            this.legalAddress = legalAddress;
        }

        @Override
        public LanbevioFinancialGuaranteeMeta.OrganizationMeta meta() {
            return LanbevioFinancialGuaranteeMeta.OrganizationMeta.ORGANIZATION;
        }

        @Override
        public Object getValue(LanbevioFinancialGuaranteeMeta.OrganizationMeta.Field field) {
            switch (field) {
                case Name: return name;
                case Address: return address;
                case LegalAddress: return legalAddress;
                default: return throwNotImplemented(field);
            }
        }
    }

    /**
     * This is a reference to a separate ServiceSupplierCompany entity, not a nested copy, which is
     * why getInner does not expose it.
     */
    public final ServiceSupplierCompany lanbevio;
    public final String federalRegisterNumber;
    public final String means;
    public final Contract contract;
    public final Organization organization;
    public final Money amount;
    public final String sourceHref;

    /**
     * id and guid go to Entity.Basic. The remaining arguments are stored exactly as passed, with
     * no checks in this constructor.
     */
    public LanbevioFinancialGuarantee(int id, Guid guid, ServiceSupplierCompany lanbevio, String federalRegisterNumber, String means, Contract contract, Organization organization, Money amount, String sourceHref) {
        super(id, guid);
        this.lanbevio = lanbevio;
        this.federalRegisterNumber = federalRegisterNumber;
        this.means = means;
        this.contract = contract;
        this.organization = organization;
        this.amount = amount;
        this.sourceHref = sourceHref;
    }

    @Override
    public LanbevioFinancialGuaranteeMeta meta() {
        return LanbevioFinancialGuaranteeMeta.LANBEVIO_FINANCIAL_GUARANTEE;
    }

    @Override
    public Object getValue(LanbevioFinancialGuaranteeMeta.Field field) {
        // Field.Contract and Field.Organization return the same instances that getInner returns,
        // so both access paths share one object.
        switch (field) {
            case Lanbevio: return lanbevio;
            case FederalRegisterNumber: return federalRegisterNumber;
            case Means: return means;
            case Contract: return contract;
            case Organization: return organization;
            case Amount: return amount;
            case SourceHref: return sourceHref;
            default: return throwNotImplemented(field);
        }
    }

    @Override
    public Obj getInner(LanbevioFinancialGuaranteeMeta.Inner inner) {
        // Only Contract and Organization are inner objects. The cast in the default branch exists
        // only to satisfy the Obj return type.
        switch (inner) {
            case Contract: return contract;
            case Organization: return organization;
            default: return (Obj) throwNotImplemented(inner);
        }
    }
}
