/*
 * Edit form for a single insurer. It lays out only the Name field in one column, then the base
 * class's separator and bottom bar, at a minimum width of 350.
 */
package order;

import common.swing.form.NewFormBuilder;

import core.forms.ObjectForm;
import core.forms.ObjectFormParams;

import order.model.Insurer;
import order.model.meta.InsurerMeta;

public class InsurerForm extends ObjectForm.Simple<Insurer, InsurerMeta, InsurerMeta.Field> {

  public InsurerForm(ObjectFormParams<Insurer> params) {
    super(params);
  }

  @Override
  public int getMinWidth() {
    return 350;
  }

  @Override
  protected InsurerMeta meta() {
    return InsurerMeta.INSURER;
  }

  @Override
  protected NewFormBuilder form() {
    NewFormBuilder builder = NewFormBuilder.oneFieldColumn();
    builder.row(field(InsurerMeta.Field.Name));
    // The returned builder already holds the name row, with the separator and bottom bar added
    // after it.
    return appendSeparatorAndBottomBarTo(builder);
  }

}
