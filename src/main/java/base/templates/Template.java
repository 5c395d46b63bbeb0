/*
 * Immutable description of a print template: its file, flags and timestamps, plus the file-name
 * and document title patterns. Changes produce new instances through the update and clone methods
 * instead of mutating fields. Custom and draft copies live under the application data directory,
 * at paths that ReportUtils derives from the template path.
 */
package base.templates;

import base.model.PrintTemplateType;

import common.base.AppParams;
import common.base.HasId;
import common.base.date.DateUtils;
import common.base.date.Datetime;

import java.io.File;

import report.ReportUtils;

public class Template {

  /**
   * Lanbevio is an id-and-name value. Equality and hash use only the id, so two instances with the
   * same id but different names are equal, and toString returns the name.
   */
  public static class Lanbevio implements HasId {

    private final int id;
    private final String name;

    public Lanbevio(int id, String name) {
      this.id = id;
      this.name = name;
    }

    @Override
    public int getId() {
      return id;
    }

    @Override
    public String toString() {
      return name;
    }

    @Override
    public int hashCode() {
      return id;
    }

    @Override
    public boolean equals(Object o) {
      if (o == this) return true;
      if (!(o instanceof Lanbevio)) return false;
      Lanbevio t = (Lanbevio) o;
      return id == t.id;
    }

  }

  public static class Separator extends Template {

    public Separator(int category, PrintTemplateType type) {
      // The category goes into the id slot, all flags are off, timestamps are null and both
      // patterns are empty. This call uses the constructor that checks the disk for a draft file.
      super(category, new TemplateFile("-", "———", type), false, false, false, null, null, "", "", false);
    }

  }

  public final int id;
  public final TemplateFile file;
  public final Datetime lastUpdate;
  public final Datetime publishedOn;
  public final boolean standard;
  public final boolean custom;
  public final boolean hidden;
  public final boolean draft;
  public final String nameTemplate;
  public final String docTitleTemplate;
  public final boolean useDigitalSignature;

  // draft flag is taken from the presence of the draft file on disk
  public Template(int id, TemplateFile file, boolean standard, boolean custom, boolean hidden, Datetime lastUpdated, Datetime publishedOn, String nameTemplate, String docTitleTemplate, boolean useDigitalSignature) {
    // The draft path is resolved against the data directory and checked each time a Template is
    // built through this constructor, so every such construction touches the file system.
    this(id, file, standard, custom, hidden, lastUpdated, publishedOn, nameTemplate, docTitleTemplate, useDigitalSignature, new File(AppParams.dataDir(), ReportUtils.getDraftTemplatePath(file.path)).exists());
  }

  public Template(int id, TemplateFile file, boolean standard, boolean custom, boolean hidden, Datetime lastUpdated, Datetime publishedOn, String nameTemplate, String docTitleTemplate, boolean useDigitalSignature, boolean draft) {
    this.id = id;
    this.file = file;
    this.standard = standard;
    this.custom = custom;
    this.hidden = hidden;
    this.publishedOn = publishedOn;
    this.lastUpdate = lastUpdated;
    this.nameTemplate = nameTemplate;
    this.docTitleTemplate = docTitleTemplate;
    this.useDigitalSignature = useDigitalSignature;
    this.draft = draft;
  }

  /**
   * Only this update carries the current draft flag over. updateHidden and updateNameTemplate use
   * the shorter constructor, so they re-check the draft file on disk.
   */
  public Template updateDsFields(boolean use, String title) {
    return new Template(id, file, standard, custom, hidden, lastUpdate, publishedOn, nameTemplate, title, use, draft);
  }

  public Template updateHidden(boolean hidden) {
    return new Template(id, file, standard, custom, hidden, lastUpdate, publishedOn, nameTemplate, docTitleTemplate, useDigitalSignature);
  }

  public Template updateNameTemplate(String nameTemplate) {
    return new Template(id, file, standard, custom, hidden, lastUpdate, publishedOn, nameTemplate, docTitleTemplate, useDigitalSignature);
  }

  public String getCustomPath() {
    return ReportUtils.getCustomTemplatePath(file.path);
  }

  public String getDraftPath() {
    return ReportUtils.getDraftTemplatePath(file.path);
  }

  public String getPath() {
    return file.path;
  }

  public File customFile() {
    return new File(AppParams.dataDir(), getCustomPath());
  }

  public File draftFile() {
    return new File(AppParams.dataDir(), getDraftPath());
  }

  /**
   * Inserts the suffix before the last dot, so "a/contract.docx" with 2 becomes
   * "a/contract2.docx", and suffix 0 returns the path unchanged. A path without a dot makes
   * lastIndexOf return -1 and substring throw.
   */
  private String getCopyTemplatePath(String path, int suffix) {
    if (suffix == 0) return path;
    int i = path.lastIndexOf(".");
    return path.substring(0, i) + suffix + path.substring(i);
  }

  public boolean existsCustomTemplateFile() {
    File file = new File(AppParams.dataDir(), getCustomPath());
    return file.exists();
  }

  /**
   * The clone has id 0 and is marked custom, not standard and not hidden. Its lastUpdate is now
   * and it has no publish date, while type, obsoleted flag and both patterns are copied.
   */
  public Template createClone(String name, int suffix) {
    return new Template(
     0,
     new TemplateFile(getCopyTemplatePath(file.path, suffix), name, file.type, file.obsoleted),
     false,
     true,
     false,
     DateUtils.now(),
     null,
     nameTemplate,
     docTitleTemplate,
     useDigitalSignature
    );
  }

  /**
   * True only for an obsoleted file that has no last update and is not flagged custom.
   */
  public boolean obsoletedNotUsed() {
    return file.obsoleted && lastUpdate == null && !custom;
  }

  @Override
  public String toString() {
    return file.path;
  }

}
