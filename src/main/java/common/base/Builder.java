/*
 * Declares one operation that shows something relative to a parent AWT component and returns a T.
 */
package common.base;

import java.awt.Component;

public interface Builder<T> {

    T show(Component parent);
}
