/*
 * Immutable snapshot of a finished task's title, status text, final state and optional result
 * action, shown in the completed tab.
 */
package common.swing.bgtask;

import java.util.Optional;

public class CompletedTaskInfo {
	public final String title;
	public final BackgroundTask.State finalState;
	public final Optional<Runnable> displayResult;
	public final String status;

	public CompletedTaskInfo(String title, String status, BackgroundTask.State finalState, Optional<Runnable> displayResult) {
		this.title = title;
		this.status = status;
		this.finalState = finalState;
		this.displayResult = displayResult;
	}
	
}
