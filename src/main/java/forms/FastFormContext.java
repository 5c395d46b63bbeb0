/*
 * Extends FormContext with three optional models: a base model, a model and an edited model.
 * Static factories fill them in fixed combinations: context sets only the model, editContext puts
 * the same object in model and edited, baseContext sets only the base model, and empty sets none.
 * withModel derives a copy with a replaced model.
 */
package forms;

import java.util.Optional;

public class FastFormContext<B,T> extends FormContext {

  public final Optional<B> baseModel;
  public final Optional<T> model;
  public final Optional<T> edited;

  private FastFormContext(Object caller, Optional<B> baseModel, Optional<T> model, Optional<T> edited) {
    super(caller);
    this.baseModel = baseModel;
    this.model = model;
    this.edited = edited;
  }

  private FastFormContext(Object caller) {
    super(caller);
    this.baseModel = Optional.empty();
    this.model = Optional.empty();
    this.edited = Optional.empty();
  }

  /**
   * Returns a raw-typed context in which all three optionals are empty.
   */
  public static FastFormContext empty(Object caller) {
    return new FastFormContext(caller);
  }

  public static <X,T> FastFormContext<X,T> context(Object caller, T model) {
    return new FastFormContext<>(caller, Optional.empty(), Optional.of(model), Optional.empty());
  }

  public static <X,T> FastFormContext<X,T> context(T model) {
    return new FastFormContext<>(null, Optional.empty(), Optional.of(model), Optional.empty());
  }

  /**
   * The same instance goes into both model and edited, so the form sees an existing object being
   * edited.
   */
  public static <T> FastFormContext<T,T> editContext(Object caller, T model) {
    return new FastFormContext<>(caller, Optional.empty(), Optional.of(model), Optional.of(model));
  }

  public static <B,X> FastFormContext<B,X> baseContext(Object caller, B baseModel) {
    return new FastFormContext<>(caller, Optional.of(baseModel), Optional.empty(), Optional.empty());
  }

  public static <B,X> FastFormContext<B,X> baseContext(B baseModel) {
    return new FastFormContext<>(null, Optional.of(baseModel), Optional.empty(), Optional.empty());
  }

  /**
   * The copy keeps caller, base model and edited model and replaces only the model. The child flag
   * is copied by hand because the constructor does not set it; params, connection and other
   * FormContext state are not carried over.
   */
  public FastFormContext<B,T> withModel(T model) {
    FastFormContext<B,T> ffc = new FastFormContext<>(caller, baseModel, Optional.of(model), edited);
    if (isChild()) {
      ffc.setChild();
    }
    return ffc;
  }

}
