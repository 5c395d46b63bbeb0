/*
 * Gives access to an object's key, typed by the parameter K.
 */
package common.base.model;

public interface HasKey<K> {
  K getKey();
}
