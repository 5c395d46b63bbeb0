/*
 * Supplies a Swing action for an identifier and accompanying data.
 */
package bl;

public interface ActionProvider {

    javax.swing.Action getAction(String id, Object data);

}
