package core;

import common.app.model.Compat;

/**
 * Backward compatibility interface for legacy components
 * to use new model.
 * Holds no state itself.
 */
public interface TourfxAppCompat extends Compat {

}
