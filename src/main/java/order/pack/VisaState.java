/*
 * Lists the visa progress states, each with its own stored id. The ids skip 4, so lookups go
 * through of(int) by id rather than by ordinal.
 */
package order.pack;

import common.base.HasId;
import common.base.util.EnumUtils;

public enum VisaState implements HasId {
    
    Undefined(0),
    
    Taken(1),
    
    Delivered(2),
    
    InEmbassy(3),
    
    Issued(5);
    
    public final int id;
    
    VisaState(int id) {
        this.id = id;
    }
    
    @Override
    public int getId() {
        return id;
    }

    public static VisaState of(int id) {
        // Unknown ids fall back to Undefined.
        return EnumUtils.getById(id, values(), Undefined);
    }
    
    public static VisaState of(String val) {
        try {
            // Parses by constant name; an unknown name gives Undefined instead of an exception.
            return VisaState.valueOf(val);
        } catch (IllegalArgumentException e) {
            return Undefined;
        }
    }

    public boolean isChecked() {
        // True only for the two earliest states, before delivery.
        return this == Undefined || this == Taken;
    }
}
