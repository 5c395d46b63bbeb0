package report.output;

/**
 * Template row roles; MATRIX rows are scanned by the matrix grouping code.
 */
public enum RowType {
    SIMPLE,
    /**
     * Группа: Начало повторяющейся группы
     */
    BEGIN_TAG,
    /**
     * Группа: Конец повторяющейся группы
     */
    END_TAG,
    /**
     * Функция: Заголовок
     */
    HEADER,
    /**
     * Функция: Контент
     */
    CONTENT,
    /**
     * Функция: Подвал
     */
    FOOTER,
    /**
     * Функция: Матрица
     */
    MATRIX, SERVICE
}
