/*
 * Metadata for PrintTemplate: field types, declared sizes, key and mandatory fields, a builder and
 * an undefined reference. Name is the only key field, while Type and Template are the mandatory
 * ones. The builder reads Type with getEnumValue over PrintTemplateType.values(). undefinedRef
 * returns the same Ref on every call.
 */
package base.model.meta;

import base.model.PrintTemplate;
import base.model.PrintTemplateType;

import common.base.Guid;
import common.base.model.FieldMeta;
import common.base.model.FieldType;
import common.base.model.ObjectBuilder;
import common.base.model.ObjectMeta;
import common.base.model.Ref;
import common.base.util.CollectionUtils;

import java.util.List;
import java.util.Optional;

public enum PrintTemplateMeta implements ObjectMeta.Entity<PrintTemplate> {

  PRINT_TEMPLATE;

  public enum Field implements FieldMeta {

    Name, Type, Template, NameTemplate, Hidden, Priority;

    @Override
    public FieldType type() {
      switch (this) {
        case Name: return FieldType.String;
        case Type: return FieldType.Enum;
        case Template: return FieldType.String;
        case NameTemplate: return FieldType.String;
        case Hidden: return FieldType.Boolean;
        case Priority: return FieldType.Short;
        default: return throwNotImplemented();
      }
    }

    /**
     * NameTemplate reports 1023. Every other field reports 255, including Type, Hidden and
     * Priority, whose types are not text.
     */
    @Override
    public int size() {
      switch (this) {
          case NameTemplate: return 1023;
          default: return 255;
      }
    }
  }

  @Override
  public FieldMeta[] fields() {
    return Field.values();
  }

  @Override
  public List<FieldMeta> keyFields() {
    return CollectionUtils.list(Field.Name);
  }

  @Override
  public List<FieldMeta> mandatoryFields() {
      return CollectionUtils.list(Field.Type, Field.Template);
  }

  @Override
  public ObjectBuilder<PrintTemplate, PrintTemplateMeta> builder() {
    // Order is the default argument given to getEnumValue. Argument order must follow the
    // PrintTemplate constructor, so Template comes before NameTemplate.
    return ObjectBuilder.of(PRINT_TEMPLATE, builder -> new PrintTemplate(
        builder.getId(),
        builder.getGuid(),
        builder.getString(Field.Name),
        builder.getEnumValue(Field.Type, PrintTemplateType.values(), PrintTemplateType.Order),
        builder.getString(Field.Template),
        builder.getString(Field.NameTemplate),
        builder.getBoolean(Field.Hidden),
        builder.getShort(Field.Priority)
    ));
  }

  @Override
  public Optional<Ref<PrintTemplateMeta>> undefinedRef() {
    return Optional.of(UNDEFINED_REF);
  }
  /**
   * Declared after the enum constant, so PRINT_TEMPLATE is already initialized when this Ref is
   * built. The Ref has id 0, an empty guid and the name UNDEFINED.
   */
  private static final Ref<PrintTemplateMeta> UNDEFINED_REF
      = new Ref<>(0, Guid.empty(), "UNDEFINED", PRINT_TEMPLATE);
}
