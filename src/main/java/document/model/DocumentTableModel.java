package document.model;

import beans.tf.TableModel;
import beans.tf.TableViewManager;

/**
 * Простой класс контейнера данных для таблицы (дополнительные методы к стандартной модели).
 */
public class DocumentTableModel extends TableModel {

    public DocumentTableModel(TableViewManager tvm) {
        super(tvm);
    }

    /**
     * Assumes the model's table is a DocumentList.
     */
    public Document getDocument(int row) {
        return ((DocumentList) table).getDocument(row);
    }
}
