package common.app.model;

/**
 * Marker interface for backwardly compatible apps.
 */
public interface Compat {
}
