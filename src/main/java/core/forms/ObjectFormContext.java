/*
 * Holds what a form opens with: an optional model to edit, an optional base model to start a new
 * object from, an object reference and an optional parent, on top of FormContext. The static
 * factories build the four usual shapes: empty, reference only, existing model, or base model.
 * getId picks the identity from the base model first, then the model, then the reference.
 * withParam writes into the inherited params map and returns the same instance, so calls can be
 * chained.
 */
package core.forms;

import common.base.HasId;
import common.base.model.IdObj;
import common.base.model.ObjRef;

import forms.FormContext;
import forms.FormParent;

import java.util.Optional;

public class ObjectFormContext<T extends IdObj, B extends IdObj> extends FormContext implements HasId {
    private final Optional<T> model;
    private final Optional<B> baseModel;
    private final ObjRef ref;
    private final Optional<FormParent> parent;

    public static class Context<T extends IdObj> extends ObjectFormContext<T, IdObj> {
        public Context(Optional<T> model, Optional<IdObj> baseModel, Optional<FormParent> parent) {
            // Fixes the base-model type to IdObj and always uses the empty reference, so only the
            // model or base model can supply an id.
            super(model, baseModel, ObjRef.emptyRef(), parent);
        }
    }

    public ObjectFormContext(Optional<T> model, Optional<B> baseModel, ObjRef ref, Optional<FormParent> parent) {
        this.model = model;
        this.baseModel = baseModel;
        this.ref = ref;
        this.parent = parent;
    }

    public static <T extends IdObj> Context<T> emptyContext(FormParent parent){
        // Optional.of rejects a null parent with a NullPointerException; the other factories use
        // ofNullable and accept null.
        return new Context<>(Optional.empty(), Optional.empty(), Optional.of(parent));
    }

    public static <T extends IdObj> ObjectFormContext<T, IdObj> refContext(ObjRef ref, FormParent parent){
        return new ObjectFormContext<>(Optional.empty(), Optional.empty(), ref, Optional.ofNullable(parent));
    }

    public static <T extends IdObj> Context<T> context(T obj, FormParent parent){
        return new Context<>(Optional.of(obj), Optional.empty(), Optional.ofNullable(parent));
    }

    public static <B extends IdObj, O extends IdObj> ObjectFormContext<O, B> baseContext(B obj, FormParent parent){
        return new ObjectFormContext<>(Optional.empty(), Optional.of(obj), ObjRef.emptyRef(), Optional.ofNullable(parent));
    }

    @Override
    public int getId() {
        // Once a base model is present its id wins even if a model is also set; the reference id
        // is used only when neither is present.
        return baseModel.isPresent()
                ? baseModel.map(HasId::getId).orElseGet(ref::getId)
                : model.map(HasId::getId).orElseGet(ref::getId);
    }

    public Optional<T> model() {
        return model;
    }

    public Optional<B> baseModel() {
        return baseModel;
    }

    public ObjRef ref() {
        return ref;
    }

    @Override
    public Object getCaller() {
        // Returns null, not an empty Optional, when the context was built without a parent.
        return parent.orElse(null);
    }

    public ObjectFormContext<T, B> withParam(String key, Object value){
        // Changes the params map of this instance in place rather than returning a copy.
        params().put(key, value);
        return this;
    }

}
