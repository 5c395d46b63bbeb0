/*
 * Shows insurers in a two-column catalog table: a short brand name derived from the full name, and
 * the full name itself. Clicking column headers does not sort the table. Rows instead keep the
 * order set by postLoadProcessor, which sorts each loaded list by brand name. The table metadata
 * comes from InsurerMeta.INSURER.
 */
package order;

import catalog.ObjectCatalogForm;

import common.db.model.DbMetaProvider;
import common.swing.component.table.model.TableMetaColumn;

import core.forms.ObjectCatalogContext;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import order.model.Insurer;
import order.model.meta.InsurerMeta;

public class InsurerCatalogForm extends ObjectCatalogForm<Insurer, InsurerMeta> {

  public InsurerCatalogForm(DbMetaProvider metaProvider, ObjectCatalogContext catalogContext) {
    super(metaProvider, catalogContext);
    // With header sorting off, the order produced by sortByBrandName stays visible.
    table.disableSorting();
  }

  @Override
  protected InsurerMeta meta() {
    return InsurerMeta.INSURER;
  }

  public enum Columns implements TableMetaColumn<Insurer> {
    ShortName, Name;

    @Override
    public int width() {
      switch (this) {
        case ShortName:
          return 150;
        default:
          return 0;
      }
    }

    @Override
    public String titleKey() {
      switch (this) {
        case ShortName:
          return "name";
        case Name:
          return "fullInsurerName";
        default:
          throw new IllegalArgumentException("Undefined title key for " + this);
      }
    }

    @Override
    public Object getCustomValue(Insurer o) {
      switch (this) {
        case ShortName:
          // This cell is computed rather than stored, so it matches the key that postLoadProcessor
          // sorts by.
          return InsurerUtils.render(o);
        case Name:
          return o.name;
        default:
          return null;
      }
    }

  }

  @Override
  protected TableMetaColumn<Insurer>[] columns() {
    return Columns.values();
  }

  @Override
  protected Optional<Function<List<Insurer>, List<Insurer>>> postLoadProcessor() {
    // The sort runs on every loaded list and returns a new list.
    return Optional.of(InsurerUtils::sortByBrandName);
  }
}
