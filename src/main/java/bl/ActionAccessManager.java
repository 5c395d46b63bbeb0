/*
 * Decides whether a given Action is available.
 */
package bl;

public interface ActionAccessManager {

    boolean accessible(Action action);

}
