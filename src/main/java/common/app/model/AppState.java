/*
 * Empty interface that bounds the state type an App returns from getState.
 */
package common.app.model;

public interface AppState {
}
