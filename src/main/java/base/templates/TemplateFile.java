/*
 * Immutable identity of a template file: path, display name, print type and obsoleted flag. The
 * three-argument constructor marks the file as not obsoleted.
 */
package base.templates;

import base.model.PrintTemplateType;

public class TemplateFile {

  public final String path;
  public final String name;
  public final boolean obsoleted;
  public final PrintTemplateType type;

  public TemplateFile(String path, String name, PrintTemplateType type) {
    this(path, name, type, false);
  }

  public TemplateFile(String path, String name, PrintTemplateType type, boolean obsoleted) {
    this.path = path;
    this.name = name;
    this.type = type;
    this.obsoleted = obsoleted;
  }

}
