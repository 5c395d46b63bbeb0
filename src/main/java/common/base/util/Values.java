/*
 * Named constants; NULL is a unique non-null marker object, distinct from the null held by VOID
 * and NOTHING.
 */
package common.base.util;

public class Values {

    public static final int ZERO = 0;

    public static final boolean NOT = true;

    public static final boolean NEGATIVE = true;

    public static final Object NULL = new Object();

    public static final Void VOID = null;

    public static final Object NOTHING = null;
}
