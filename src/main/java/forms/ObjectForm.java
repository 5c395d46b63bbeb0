package forms;

import java.sql.SQLException;

public interface ObjectForm {
  /**
   * @param objIntf   класс формы объекта
   * @param rowId     конкретный id формы
   * @throws SQLException
   */
  public void createForm(String objIntf, int rowId) throws SQLException;

  /**
   * Применяет ограничения установленные gui для приложения
   */
  public void applyRestrictions();
}
