/*
 * Contract for checking whether a named action is accessible.
 */
package access;

public interface MyActionAccessManager {

    boolean accessible(String actionName);

}
