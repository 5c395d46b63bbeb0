/*
 * A mutable holder for one lookup's outcome, its data on success, and the error text the search
 * request returned on failure.
 */
package agent.lanbevio;

public class FederalRegisterSearch {
  /**
   * Null until the fetch code sets an outcome.
   */
  private Result result;
  /**
   * Set only when the detail record has a non-empty full name, so it may be null even when the
   * result is OK.
   */
  private FederalRegisterData data;
  @SuppressWarnings("WeakerAccess")
  private String error;

  public void setError(String error) {
    this.error = error;
  }

  @SuppressWarnings("unused")
  public String getError() {
    return error;
  }

  public enum Result { GetFailure, JsonParsingFailed, ActiveNotFound, NumberCheckingError, OK }

  public void setData(FederalRegisterData data) {
    this.data = data;
  }

  public void setResult(Result result) {
    this.result = result;
  }

  public FederalRegisterData getData() {
    return data;
  }

  public Result getResult() {
    return result;
  }
}
