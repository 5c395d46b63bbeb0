package validation;

import com.google.common.base.Joiner;

import common.base.dict.Dict;
import common.db.schema.FieldSchema;
import common.db.schema.ObjectSchema;
import common.swing.util.Colors;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.JTextComponent;

import util.Messenger;

import view.schema.FieldView;
import view.schema.ObjectView;

/**
 * Checks the controls of a document form whose fields are required in the data schema. Controls
 * are matched by their name, the field path, which must be set before addControl.
 */
public class InputValidator {

  public static final Color REQUIRED_FIELD_BACKGROUND_COLOR = Colors.PALE_RED;
  public static final Color REQUIRED_FIELD_FOREGROUND_COLOR = Color.BLACK;

  private final ObjectSchema schema;
  private final ObjectView view;
  /**
   * Required controls, in the order added, with the label used in the message.
   */
  private final Map<Component, String> requiredControls = new LinkedHashMap<>();

  public InputValidator(ObjectSchema schema, ObjectView view) {
    this.schema = schema;
    this.view = view;
  }

  /**
   * Controls of fields that are not required are ignored. A required InputValidating control
   * shows its highlight at once and refreshes it on every change.
   */
  public void addControl(Component control) {
    String name = control.getName();
    FieldSchema field = name == null ? null : schema.getFieldByPath(name);
    if (field == null || !field.isRequired())
      return;
    FieldView fieldView = view == null ? null : view.getFieldByPath(name);
    requiredControls.put(control, fieldView != null ? fieldView.getLabel() : name);
    if (control instanceof InputValidating) {
      InputValidating validating = (InputValidating) control;
      validating.addChangeListener(event -> validating.checkRequired());
      validating.checkRequired();
    }
  }

  /**
   * False when a required control is empty: the first one gets the focus and the user is told
   * which fields are missing.
   */
  public boolean validated() {
    List<String> missing = new ArrayList<>();
    Component first = null;
    for (Map.Entry<Component, String> entry : requiredControls.entrySet()) {
      if (!isFilled(entry.getKey())) {
        if (first == null)
          first = entry.getKey();
        missing.add(entry.getValue());
      }
    }
    if (first == null)
      return true;
    first.requestFocusInWindow();
    Messenger.message(Dict.$(missing.size() > 1 ? "requiredFields" : "requiredField") + " " + Joiner.on(", ").join(missing), first);
    return false;
  }

  private static boolean isFilled(Component control) {
    if (control instanceof InputValidating) {
      InputValidating validating = (InputValidating) control;
      validating.checkRequired();
      return validating.isValidated();
    }
    if (control instanceof JTextComponent)
      return !((JTextComponent) control).getText().trim().isEmpty();
    return true;
  }
}
