/*
 * Declares no methods, so implementing it only marks a type.
 */
package core.forms;

public interface SaveOnClose {
}
