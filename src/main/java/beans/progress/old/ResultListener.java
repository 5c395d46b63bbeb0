/*
 * Callbacks for a successful outcome, a failure with code and description, and completion.
 */
package beans.progress.old;

public interface ResultListener {

	void suceeded();

	void failed(String code, String description);

	void done();

}
