/*
 * Value kinds an order property can hold: text, integer, date, fixed or editable combobox, and
 * checkbox.
 */
package order.model;

public enum OrderPropertyType {

    TString,
    TInt,
    TDate,
    TCombobox,
    TEditableCombobox,
    TCheckbox;

}//-------------------------------------------------------------------------------------------------
