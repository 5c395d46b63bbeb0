package forms;

/**
 * Sees every form opening after the connection and id are filled in, and may replace the params.
 */
public interface OpenFormInterceptor {
  FormOpenParams handleFormOpenParams(FormOpenParams params);
}
