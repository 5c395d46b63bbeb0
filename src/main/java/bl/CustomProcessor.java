/*
 * Declares a processor bound to one object schema that lists the pointcuts it handles.
 */
package bl;

import common.db.schema.ObjectSchema;

public interface CustomProcessor extends Processor, CustomBLHandler{
    public ObjectSchema getObject();
    public Pointcut[] getPointcuts();
}
