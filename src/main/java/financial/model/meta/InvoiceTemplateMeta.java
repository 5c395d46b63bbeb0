/*
 * Describes the InvoiceTemplate entity to the metadata framework. It lists the four fields with
 * their types and sizes, makes Name the key and the other three mandatory, and provides a builder
 * that reads field values into a new InvoiceTemplate.
 */
package financial.model.meta;

import base.model.meta.PrintTemplateMeta;

import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.model.Ref;
import common.base.util.CollectionUtils;

import financial.model.InvoiceTemplate;

import java.util.List;

public enum InvoiceTemplateMeta implements ObjectMeta.Entity<InvoiceTemplate>
{
  INVOICE_TEMPLATE;

  @Override
  public FieldMeta[] fields()
  {
    return Field.values();
  }

  @Override
  public List<FieldMeta> keyFields()
  {
    return CollectionUtils.single(Field.Name);
  }

  @Override
  public ObjectBuilder<InvoiceTemplate, InvoiceTemplateMeta> builder()
  {
    // Builds the template from id, guid and field values in constructor order; the print template
    // comes back as a reference object and is cast to Ref.
    return ObjectBuilder.of
    (
      INVOICE_TEMPLATE,
      b ->
        new InvoiceTemplate
        (
          b.getId(),
          b.getGuid(),
          b.getString(Field.Name),
          b.getString(Field.ServiceTemplate),
          b.getString(Field.PurposeTemplate),
          (Ref) b.getRefObject(Field.PrintTemplate)
        )
    );
  }

  @Override
  public List<FieldMeta> mandatoryFields()
  {
    return CollectionUtils.list(Field.ServiceTemplate, Field.PurposeTemplate, Field.PrintTemplate);
  }

  public static enum Field implements FieldMeta
  {
    Name,
    ServiceTemplate,
    PurposeTemplate,
    PrintTemplate;

    @Override
    public FieldType type()
    {
      switch (this)
      {
        case Name:
          return FieldType.String;
        case ServiceTemplate:
          return FieldType.String;
        case PurposeTemplate:
          return FieldType.String;
        case PrintTemplate:
          return FieldType.Ref;
        default:
          return throwNotImplemented();
      }
    }

    @Override
    public int size()
    {
      switch (this)
      {
        case ServiceTemplate:
        case PurposeTemplate:
          // The two template text fields allow 4000; Name and PrintTemplate fall to the 255
          // default.
          return 4000;
        default:
          return 255;
      }
    }

    @Override
    public ObjectMeta<?> refObject()
    {
      // Only PrintTemplate is a reference, to the print template entity; asking any other field
      // throws through throwNotImplemented.
      switch (this)
      {
        case PrintTemplate:
          return PrintTemplateMeta.PRINT_TEMPLATE;
        default:
          return throwNotImplemented();
      }
    }
  }
}
