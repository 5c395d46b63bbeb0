/*
 * Action performer that lists the action names BL registers it under.
 */
package bl;

public interface CustomActionPerformer extends ActionPerformer, CustomBLHandler {

	String[] getActions();

}
