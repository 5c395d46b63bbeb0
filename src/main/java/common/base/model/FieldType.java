/*
 * Field value kinds; FieldMeta.cls maps all except EnumSet and Nested to classes.
 */
package common.base.model;

public enum FieldType {
  String, Enum, Int, Short, Byte, Long, Guid, Money, Date, DateTime, Time, Ref,
  Boolean, Text, EnumSet, Nested
}
