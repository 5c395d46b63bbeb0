/*
 * Marker interface with no methods; implementing it only tags a field type.
 */
package common.swing.component.field;

public interface LeftAlignedField {
}
