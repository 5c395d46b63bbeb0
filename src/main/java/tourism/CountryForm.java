/*
 * Edit form for a country's name, code and passport gap after leaving, where the gap's unit
 * follows its value: 0 to 6 selects months and larger values select days. Opening an unsaved
 * country that already has a name turns saving into adding it to the catalog, which needs a paid
 * license. Saving stops with a message when the gap and the unit disagree or the gap is out of
 * range.
 */
package tourism;

import static tourism.Dict.$;

import com.google.common.collect.ImmutableList;

import common.beans.RequiredField;
import common.swing.component.combobox.MyCombobox;
import common.swing.component.field.MyTextField;
import beans.field.NumberField;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.window.Dialogs;

import core.forms.FastForm;

import dao.Dao;

import java.util.List;

import javax.swing.JComponent;

import tourism.dao.CountryDao;
import tourism.model.Country;

public class CountryForm extends FastForm.Simple<Country> {

  MyTextField name = MyTextField.create().ru();
  MyTextField code = MyTextField.create().en().maxLength(7);
  MyCombobox<PassportGapUnit> unit = MyCombobox.of(PassportGapUnit.values())
      .setSelected(PassportGapUnit.Month)
      .renderText(this::passportGapUnitRenderer)
      .width(90);
  NumberField gap = (NumberField) NumberField.bounded(0, 180).width(40);
  private boolean mayAddToCatalog;

  private String passportGapUnitRenderer(PassportGapUnit unit) {
    // Before gap is assigned, the unit's own text is shown.
    if (gap == null) return unit.toString();
    int v = Math.abs(gap.getInt());
    return $(unit == PassportGapUnit.Day ? "nDays" : "nMonths", v);
  }

  @Override
  public int getMinWidth() {
    return 383;
  }

  @Override
  protected JComponent build() {
    ComponentBar gapPanel = new ComponentBar();
    gapPanel.addFixed(gap);
    gapPanel.addRelatedGap();
    gapPanel.addFixed(unit);
    gapPanel.addGlue();
    FormBuilder form = FormBuilder.oneFieldColumn();
    form.field(label("name"), name);
    form.field(label("code"), code);
    form.gapRow();
    form.fullSpanField(label("passportGapAfterLeaving"));
    form.fullSpanField(gapPanel);
    form.separator();
    form.panel(infoLabel(), FormBuilder.GLUE, saveButton(), cancelButton());
    return form.getPanel();
  }

  @Override
  public void initAfterBuild() {
    if (mayAddToCatalog) {
      setSaveButtonLabel($("addToCatalog"));
    }
    setFocusTraversalSequence(name, code, gap);
    gap.onChange(text -> {
      int v = gap.getInt();
      // Keeps the unit in step with the value, so typing 4 selects months and 30 selects days;
      // repaint refreshes the rendered plural.
      unit.setSelected(v >= 0 && v <= 6 ? PassportGapUnit.Month : PassportGapUnit.Day);
      unit.repaint();
    });
  }

  @Override
  protected List<RequiredField> required() {
    return ImmutableList.of(
        req(name, $("name"))
    );
  }

  @Override
  protected Country getData() {
    return new Country(id(), name.text(), code.text(), gap.getInt());
  }

  @Override
  protected void putData(Country o) {
    name.setText(o.name);
    code.setText(o.code);
    gap.setInt(o.passportValidityGap);
    // Only an unsaved country with a prefilled name, such as a built-in row opened from the
    // catalog with id 0, can be added to the catalog.
    mayAddToCatalog = o.id == 0 && !o.name.isEmpty();
  }

  @Override
  protected Dao<Country> dao() {
    return new CountryDao();
  }

  @Override
  public boolean canSave() {
    if (mayAddToCatalog && !hasPaidLicense()) return false;
    if (!checkGap()) return false;
    return super.canSave();
  }

  /**
   * Values from 1 to 6 need months and values from 7 to 180 need days; values above 180 or below 0
   * are rejected, and zero passes. For example, 10 with months selected fails.
   */
  private boolean checkGap() {
    int value = gap.getInt();
    if (value > 0) {
      if (value <= 6) {
        if (unit.getSelected() != PassportGapUnit.Month) {
          Dialogs.message($("msg.passportDayGapRange"), getComponent());
          return false;
        }
      } else if (value > 180) {
        Dialogs.message($("msg.passportGapRange"), getComponent());
        return false;
      } else if (unit.getSelected() != PassportGapUnit.Day) {
        Dialogs.message($("msg.passportMonthGapRange"), getComponent());
        return false;
      }
    } else if (value < 0) {
      Dialogs.message($("msg.passportGapMustBePositive"), getComponent());
      return false;
    }
    return true;
  }

}
