/*
 * Describes a closed form by object name, mode, id and context, plus either a Document or an Obj
 * model. Each constructor sets the other one to null. All fields are final.
 */
package forms;

import common.base.model.Obj;

import document.model.Document;

public class FormClosedEvent {
  private final String objectName;
  private final FormMode mode;
  private final int id;
  private final Document doc;
  private final FormContext context;
  private final Obj model;

  public FormClosedEvent(String objectName, FormMode mode, int id, Document doc, FormContext context) {
    this.objectName = objectName;
    this.mode = mode;
    this.id = id;
    this.doc = doc;
    this.context = context;
    model = null;
  }

  public FormClosedEvent(String objectName, FormMode mode, int id, FormContext context, Obj model) {
    this.objectName = objectName;
    this.mode = mode;
    this.id = id;
    this.context = context;
    this.model = model;
    doc = null;
  }

  public String getObjectName() {
    return objectName;
  }

  public FormMode getMode() {
    return mode;
  }

  public int getId() {
    return id;
  }

  /**
   * Unchecked cast to whatever subtype the caller expects; a wrong type surfaces as a
   * ClassCastException where the result is used.
   */
  public <C extends FormContext> C getContext() {
    return (C)context;
  }

  public Document getDocument() {
    return doc;
  }

  public <T extends Obj> T model() {
    return (T)model;
  }

  public Object getCaller() {
    if (getContext() != null) {
      return getContext().getCaller();
    }
    return null;
  }

  /**
   * Matches only the identical caller instance (== rather than equals) with the same object name;
   * a null caller or name never matches.
   */
  public boolean isEfficientFor(String objectName, Object caller) {
    return caller != null && caller == getCaller()
        && objectName != null && objectName.equals(this.objectName);
  }

  /**
   * Casts the stored context to FastFormContext; a context of another class throws
   * ClassCastException, while null passes through.
   */
  public <M,T> FastFormContext<M,T> getFastContext() {
    return (FastFormContext)context;
  }
}
