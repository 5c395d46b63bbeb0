/*
 * Checks a NumberField's integer against an inclusive range, treating 0 as empty and always
 * accepting it. On failure it shows the error and returns the field together with the message.
 */
package common.swing.component.field;

import beans.field.NumberField;

import common.base.dict.Dict;

import java.util.Optional;

public class IntRangeVerifier extends InputVerifier<NumberField> {
  private final int minValue;
  private final int maxValue;
  private NumberField numberField;

  public static IntRangeVerifier intRangeVerifier(int minValue, int maxValue) {
    // The message comes from the dictionary key, with both bounds passed as arguments.
    return new IntRangeVerifier(minValue, maxValue, Dict.$("error.intValueOutOfRange", minValue, maxValue));
  }

  public IntRangeVerifier(int minValue, int maxValue, String message) {
    super(message);
    this.minValue = minValue;
    this.maxValue = maxValue;
  }

  public IntRangeVerifier install(NumberField numberField) {
    this.numberField = numberField;
    return this;
  }

  public NumberField control() {
    return this.numberField;
  }

  public Optional<VerificationFailedField> verify() {
    int value = numberField.getInt();
    // For a range of 5 to 10, the value 7 passes, 0 passes as an empty field, and 3 fails.
    if (value >= minValue && value <= maxValue || value == 0) {
      return Optional.empty();
    }
    showError();
    return Optional.of(new VerificationFailedField(numberField, errorMessage));
  }
}
