/*
 * Immutable holder for a template's use-standard flag together with its last update and publish
 * timestamps.
 */
package base.templates;

import common.base.date.Datetime;

public class TemplateAttrs {

  public final boolean useStandard;
  public final Datetime lastUpdate;
  public final Datetime publishedOn;

  public TemplateAttrs(boolean useStandard, Datetime lastUpdate, Datetime publishedOn) {
    this.useStandard = useStandard;
    this.lastUpdate = lastUpdate;
    this.publishedOn = publishedOn;
  }

}
