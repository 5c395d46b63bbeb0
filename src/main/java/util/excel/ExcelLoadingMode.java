/*
 * Chooses which rows the loader writes: update rows whose keys exist, insert missing ones, or
 * both. toString yields the label.
 */
package util.excel;

public enum ExcelLoadingMode {
    UPDATE("Обновить существующие записи"),
    INSERT("Добавить отсутствующие записи"),
    UPDATE_AND_INSERT("Обновить существующие записи и добавить новые");

    public String label;

    ExcelLoadingMode(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
