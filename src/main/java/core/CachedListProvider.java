/*
 * Maps object metadata to its cached list, if any; contains only checks whether get returns one.
 */
package core;

import common.base.model.ObjectMeta;

import java.util.Optional;

@FunctionalInterface
public interface CachedListProvider {

  Optional<CachedList<?>> get(ObjectMeta<?> meta);

  default boolean contains(ObjectMeta<?> meta) {
    return get(meta).isPresent();
  }

}
