package financial;

public interface DocumentStateListener {

	/**
	 * Called when the state of a document changes.*/
	void documentStateChanged(DocumentState state);

}
