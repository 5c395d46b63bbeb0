/*
 * Extends HasId and redeclares toString; it adds no other members.
 */
package common.base;

public interface HasIdAndLabel extends HasId {
  @Override
  String toString();
}
