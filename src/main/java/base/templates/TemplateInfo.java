/*
 * Package-private immutable record of one template's stored settings: id, template string, name,
 * patterns, signature flag, hidden flag and a priority number. toString returns the template
 * string.
 */
package base.templates;

final class TemplateInfo {

  public final int id;
  public final String template;
  public final String name;
  public final String nameTemplate;
  public final String docTitleTemplate;
  public final boolean useDigitalSignature;
  public final boolean hidden;
  public final int priority;

  public TemplateInfo(int id, String template, String name, String nameTemplate, String docTitleTemplate, boolean useDigitalSignature, boolean hidden, int priority) {
    this.id = id;
    this.template = template;
    this.name = name;
    this.nameTemplate = nameTemplate;
    this.docTitleTemplate = docTitleTemplate;
    this.useDigitalSignature = useDigitalSignature;
    this.hidden = hidden;
    this.priority = priority;
  }

  @Override
  public String toString() {
    return template;
  }

}
