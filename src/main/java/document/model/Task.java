/*
 * Declares one action with no arguments and no result, run through execute.
 */
package document.model;

public interface Task{
    void execute();
}
