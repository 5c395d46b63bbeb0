/*
 * Marker interface with no methods.
 */
package bl;

public interface CustomBLHandler {

}
