/*
 * Single-user or multi-user seat count; it selects the Lite feature list.
 */
package core.model;

public enum LicensedUserCount {
    One, Multi
}
