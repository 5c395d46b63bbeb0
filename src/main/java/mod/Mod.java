/*
 * Declares an interface with no members, so implementing it adds nothing.
 */
package mod;

public interface Mod {
}
