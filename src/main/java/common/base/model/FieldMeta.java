/*
 * Describes a model field: its FieldType and name, its JSON and title names, its size and its enum
 * values, with defaults for most of these. The shared ID, GUID and OBJ_SELF constants stand for
 * built-in fields. cls maps each type to the Java class its values take.
 */
package common.base.model;

import common.base.Guid;
import common.base.Money;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.date.OptDateTime;
import common.date.OptTime;

public interface FieldMeta {
  FieldType type();
  String name();

  default String title() {
    return StringUtils.uncapitalize(name());
  }

  /**
   * Only fields that use it must override this; calling it on any other field throws.
   */
  default ObjectMeta<?> refObject() {
    throw new IllegalStateException("refObject() should be overriden in " + name() + " for using it");
  }

  /**
   * A size of 255 applies to any field that does not override it.
   */
  default int size() {
    return 255;
  }

  default Enum<?>[] getEnumValues() {
    return new Enum[0];
  }

  default boolean en() {
    return false;
  }

  default String jsonName() {
    return StringUtils.uncapitalize(name());
  }

  FieldMeta ID = new FieldMeta() {
    public FieldType type() { return FieldType.Int; }
    public String name() { return "Id"; }
    @Override
    public String toString() {
      return name();
    }
  };
  FieldMeta GUID = new FieldMeta() {
    @Override
    public FieldType type() {
      return FieldType.Guid;
    }

    @Override
    public String name() {
      return "Guid";
    }

    @Override
    public String toString() {
      return name();
    }
  };

  /**
   * Pseudo-field named "__self__" and typed Enum, returned by objSelf().
   */
  FieldMeta OBJ_SELF = new FieldMeta() {
    @Override
    public FieldType type() {
      return FieldType.Enum;
    }

    @Override
    public String name() {
      return "__self__";
    }
  };

  static FieldMeta id() {
    return ID;
  }

  static FieldMeta guid() { return GUID; }

  static FieldMeta objSelf() {
    return OBJ_SELF;
  }

  default boolean isRef() {
    return type() == FieldType.Ref;
  }

  /**
   * These mixins fix type(), so implementations only need to supply name().
   */
  interface ParentRef extends FieldMeta {
    default FieldType type() {
      return FieldType.Ref;
    }
  }

  interface Str extends FieldMeta {
    default FieldType type() {
      return FieldType.String;
    }
  }

  interface Int extends FieldMeta {
    default FieldType type() {
      return FieldType.Int;
    }
  }

  default <T> T throwNotImplemented() {
    throw new IllegalStateException("Not implemented for field " + this);
  }

  default Class<?> cls() {
    switch (type()) {
      case String:
      case Text:
        return String.class;

      case Date:
        return OptDate.class;

      case DateTime:
        return OptDateTime.class;

      case Time:
        return OptTime.class;

      case Money:
        return Money.class;

      // Byte and Short values are held as Integer, which matches Conversions.toByte and toShort
      // accepting Integer input.
      case Int:
      case Byte:
      case Short:
        return Integer.class;

      case Long:
        return Long.class;

      case Boolean:
        return Boolean.class;

      case Enum:
        return Enum.class;

      case Guid:
        return Guid.class;

      case Ref:
        return Obj.class;

      // EnumSet and Nested break out of the switch and reach throwNotImplemented, which throws
      // IllegalStateException.
      case EnumSet:
      case Nested:
        // TODO: figure out better types
        break;
    }
    return throwNotImplemented();
  }
}
