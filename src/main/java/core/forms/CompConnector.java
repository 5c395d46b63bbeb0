/*
 * Links a field's metadata to the Swing component that edits it and, optionally, to its current
 * value; lookups return Optional so callers can treat a missing component or value as absent.
 */
package core.forms;

import common.base.model.FieldMeta;
import common.base.model.InnerMeta;

import java.util.Optional;
import java.util.function.Function;

import javax.swing.JComponent;

public interface CompConnector<I extends InnerMeta> extends ValueProvider {

  Optional<JComponent> comp (FieldMeta field);

  /**
   * The default null means no nested connectors; implementations for inner fields override it.
   */
  default CompConnector<I> innerConnectors (I field) {
    return null;
  }

  /**
   * Null results from either function become Optional.empty(). The cast to F is unchecked, so
   * callers must pass fields of the type the functions expect.
   */
  static <F extends FieldMeta, I extends InnerMeta> CompConnector<I> of (Function<F, JComponent> comp, Function<F, Object> value) {
    return new CompConnector<I>() {
      @Override
      public Optional<JComponent> comp (FieldMeta field) {
        return Optional.ofNullable(comp.apply((F)field));
      }
      @Override
      public Optional<Object> value (FieldMeta field) {
        return Optional.ofNullable(value.apply((F)field));
      }
    };
  }

  /**
   * For display-only fields: value always returns Optional.empty().
   */
  static <F extends FieldMeta, I extends InnerMeta> CompConnector<I> of (Function<F, JComponent> comp) {
    return new CompConnector<I>() {
      @Override
      public Optional<JComponent> comp (FieldMeta field) {
        return Optional.ofNullable(comp.apply((F)field));
      }
      @Override
      public Optional<Object> value (FieldMeta field) {
        return Optional.empty();
      }
    };
  }

}
