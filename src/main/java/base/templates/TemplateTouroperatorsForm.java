/*
 * Shows a checkbox list of Template.Lanbevio items loaded through OrderTemplateDao, where the form
 * parameter selected-touroperators supplies the items checked on open and receives the checked
 * ones on close. Loading runs through exec and fills the list only on success.
 */
package base.templates;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import common.swing.component.list.MyCheckboxList;
import common.swing.form.FormBuilder;

import core.forms.FireOnClose;
import core.forms.Form;

import java.util.List;

import javax.swing.JComponent;

import order.dao.OrderTemplateDao;

public class TemplateTouroperatorsForm
    extends Form
    implements FireOnClose
{
  MyCheckboxList<Template.Lanbevio> list = MyCheckboxList.create();
  
  @Override
  public int getMinWidth() {
    return 300;
  }
  
  @Override
  public int getMinHeight() {
    return 500;
  }
  
  @Override
  protected JComponent build() {
    FormBuilder builder = FormBuilder.oneColumn();
    builder.panel(list);
    builder.buttons(closeButton());
    return builder.getPanel();
  }
  
  @Override
  protected void init() {
    loadTouroperators((List) formContext.getParam("selected-touroperators"));
  }
  
  private void loadTouroperators(List<Template.Lanbevio> selected) {
    // Items found in selected come first, then all are sorted by toString; a selected B comes
    // before an unselected A. Membership uses the items' equals.
    exec(() -> OrderTemplateDao.loadTouroperators(conn())).onSuccess(loaded -> {
      // selected touroperators first, then by name
      Ordering<Template.Lanbevio> ordering = Ordering.from((t1, t2) -> {
        return ComparisonChain.start()
            .compareTrueFirst(selected.contains(t1), selected.contains(t2))
            .compare(t1.toString(), t2.toString())
            .result();
      });
      
      list.setAll(ordering.sortedCopy(loaded));
      list.selectAll(selected);
    });
  }
  
  @Override
  protected void beforeClose() {
    // Writes the checked items back under the same key, so the opener can read the result after
    // close.
    formContext.setParam("selected-touroperators", list.getChecked());
  }
}
