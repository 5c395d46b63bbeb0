/*
 * Settings tab for contract print templates: it fixes the template type for the shared tab base
 * and saves edited templates through the inherited ops.
 */
package base.templates;

import base.model.PrintTemplateType;

import common.db.Conn;

import java.sql.SQLException;
import java.util.function.Supplier;

public class ContractTemplateTab extends TemplateTab implements TemplateSettings {

  public ContractTemplateTab(Supplier<Conn> conn) {
    super(conn);
  }

  @Override
  protected PrintTemplateType templateType() {
    return PrintTemplateType.Contract;
  }

  @Override
  public void saveTemplate(Template template) throws SQLException {
    ops.save(template);
  }

}
