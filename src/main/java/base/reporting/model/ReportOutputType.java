package base.reporting.model;

/**
 * Тип вывода отчета, с указанием способа его дальнейшего использования.
 */
public enum  ReportOutputType {
  View, // открыть просмотр документа
  WriteFile, // записать файл отчета
  RevealFile, // показать файл отчета в проводнике
  DoNothing;
}
