/*
 * A named refusal reason with a detailRequired flag; equalsTo compares the name and the flag but
 * not the id.
 */
package customer.model;

import common.base.EqChain;
import common.base.Equivalence;

import common.base.IdName;

public class RefusalReason extends IdName<RefusalReason> implements Equivalence<RefusalReason> {

    public final boolean detailRequired;

    public RefusalReason(int id, String name, boolean detailRequired) {
        super(id, name);
        this.detailRequired = detailRequired;
    }

    @Override
    public boolean equalsTo(RefusalReason other) {
        return EqChain.start().eq(name, other.name).eq(detailRequired, other.detailRequired).result();
    }
}
