package core.forms;

/**
 * Marker for forms that fire the form closed event also when they are closed without editing rights.
 *
 */
public interface FireOnClose {
}
