/*
 * Lists three agreement kinds, each with a numeric id and a label from EnumUtils.getLabel that
 * toString returns.
 */
package tourism.contractor;

import common.base.HasId;
import common.base.util.EnumUtils;
import common.swing.Resources;

public enum AgreementType implements HasId {
    Agent(1),
    Resale(2),
    Corporate(3);

    public final int id;
    public final String label;


    AgreementType(int id) {
        this.id = id;
        this.label = EnumUtils.getLabel(this);
    }

    public int getId() {
        return id;
    }

    /**
     * Returns the constant with this id, or null when none matches, e.g. valueOf(4) gives null.
     * getById instead hands the lookup to EnumUtils and passes Agent along.
     */
    public static AgreementType valueOf(int id) {
        AgreementType result = null;
        for (AgreementType type : values()) {
            if (type.id == id) {
                result = type;
            }
        }
        return result;
    }

    /**
     * Builds the resource key from the lower-cased constant name, e.g. Resale reads
     * "label.resaleContract".
     */
    public String getContractLabel() {
        return Resources.getText("label." + name().toLowerCase() + "Contract", AgreementType.class);
    }

    public String toString() {
        return label;
    }

	public static AgreementType getById(int id) {
		return EnumUtils.getById(id, values(), Agent);
    }
}
