package beans.button;

/**
 * допустим вот так можно сигнализировать о том, что одно из действий не выполнено
 */
public class ActionFailed extends Error {

	/**
	 * Thrown by an action to mark it as not done; StatefulAction then keeps the state.
	 */
	public ActionFailed() {
		super();
	}

	public ActionFailed(Exception e) {
		super(e);
	}
}
