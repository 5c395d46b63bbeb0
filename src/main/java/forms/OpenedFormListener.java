package forms;

/**
 * A caller that wants to know when a form it opened is closed; FormManager notifies the caller of
 * the closed form's context.
 */
public interface OpenedFormListener {
  void openedFormClosed(FormClosedEvent event);
}
