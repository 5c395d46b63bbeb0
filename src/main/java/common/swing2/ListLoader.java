/*
 * Runs a list loader that may throw SQLException and fills a combo box with the result. If loading
 * fails, the error is logged and one placeholder item from the supplier is added instead.
 */
package common.swing2;

import common.base.util.Log;
import common.swing.component.combobox.MyCombobox;
import common.swing.util.MySwingWorker;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Supplier;

@FunctionalInterface
public interface ListLoader<T> {
  List<T> load() throws SQLException;

  static <T> void loadCombobox(MyCombobox<T> combo, ListLoader<T> listLoader, Supplier<T> plugSupplier) {
    // Clearing first means a failed load leaves the combo holding just the placeholder.
    combo.clear();
    MySwingWorker.exec(listLoader::load)
        .onSuccess(combo::addAll)
        .onFailure(e -> {
          Log.write(e);
          combo.add(plugSupplier.get());
        });
  }
}
