/*
 * Immutable print template entity holding a name, a PrintTemplateType, template text, a name
 * template, a hidden flag and a priority. meta() ties it to PrintTemplateMeta.PRINT_TEMPLATE.
 * getValue returns each field as an Object keyed by PrintTemplateMeta.Field, with hidden and
 * priority autoboxed to Boolean and Short.
 */
package base.model;

import base.model.meta.PrintTemplateMeta;

import common.base.Guid;
import common.base.model.Entity;

public class PrintTemplate extends Entity.Plain<PrintTemplateMeta, PrintTemplateMeta.Field> {

  public final String              name;
  public final PrintTemplateType   type;
  public final String              template;
  public final String              nameTemplate;
  public final boolean             hidden;
  public final short               priority;

  /**
   * Argument order must match the builder in PrintTemplateMeta, which passes Template before
   * NameTemplate.
   */
  public PrintTemplate(int id, Guid guid, String name, PrintTemplateType type,
                       String template, String nameTemplate, boolean hidden,
                       short priority) {
    super(id, guid);
    this.name = name;
    this.type = type;
    this.template = template;
    this.nameTemplate = nameTemplate;
    this.hidden = hidden;
    this.priority = priority;
  }

  @Override
  public PrintTemplateMeta meta() {
    return PrintTemplateMeta.PRINT_TEMPLATE;
  }

  @Override
  public Object getValue(PrintTemplateMeta.Field field) {
    switch (field) {
      case Name:         return name;
      case Type:         return type;
      case Template:     return template;
      case NameTemplate: return nameTemplate;
      case Hidden:       return hidden;
      case Priority:     return priority;
      default:           return throwNotImplemented(field);
    }
  }
}
