/*
 * Kinds of right tested by AccessControl.canDo and ObjectAccess.accessible.
 */
package access;

enum AccessTypes {
    VIEW, EDIT, ADD, REMOVE, EXEC_ACTION, EXEC_SOME_ACTION
}
