/*
 * Marks a type that exposes a Guid through getGuid.
 */
package common.base;

public interface HasGuid {
  Guid getGuid();
}
