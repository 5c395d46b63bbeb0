package db;

import java.sql.SQLException;

/**
 * Outcome of a database creation: success, or the key of the stage that failed with the error
 * text ("" when there was no exception).
 */
public class CreateDbResult {
	private final boolean success;
	private final String stageKey;
	private final String exceptionMessage;

	private CreateDbResult(boolean success, String stageKey, String exceptionMessage) {
		this.success = success;
		this.stageKey = stageKey;
		this.exceptionMessage = exceptionMessage;
	}

	public static CreateDbResult success() {
		return new CreateDbResult(true, "", "");
	}

	public static CreateDbResult failure(String stageKey) {
		return new CreateDbResult(false, stageKey, "");
	}

	public static CreateDbResult failure(SQLException e, String stageKey) {
		return new CreateDbResult(false, stageKey, e.getMessage() != null ? e.getMessage() : e.toString());
	}

	public boolean isSuccess() {
		return success;
	}

	public String stageKey() {
		return stageKey;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}
}
