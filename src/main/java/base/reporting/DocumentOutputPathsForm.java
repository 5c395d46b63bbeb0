/*
 * Settings form with one directory chooser per PrintDocumentType. It loads saved output paths
 * through DocumentOutputPathsDao and writes each path back when its chooser loses focus. build
 * reads the choosers from the map that init fills; with the starting empty map, every lookup
 * returns null. init creates the choosers first, then starts the load, and attaches focus
 * listeners only when the load succeeds.
 */
package base.reporting;

import base.reporting.dao.DocumentOutputPathsDao;
import base.reporting.model.PrintDocumentType;

import common.swing.component.MyLabel;
import common.swing.component.pathchooser.DirectoryChooser;
import common.swing.form.FormBuilder;
import common.swing.util.Swing;

import core.forms.Form;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JComponent;

public class DocumentOutputPathsForm extends Form {

  private Map<PrintDocumentType, DirectoryChooser>
      dirChoosers = Collections.emptyMap();

  @Override
  public int getMinWidth() {
    return 500;
  }

  @Override
  protected JComponent build() {
    FormBuilder builder = FormBuilder.oneFieldColumn();

    for (PrintDocumentType type : PrintDocumentType.values()) {
      builder.field(MyLabel.create(type.label), dirChoosers.get(type));
    }

    builder.gapRow();
    builder.buttons(createCloseButton());

    return builder.getPanel();
  }

  @Override
  protected void init() {
    dirChoosers = createDirChoosers();
    // Listeners are attached only after the loaded paths are written in, so filling the choosers
    // from the database does not trigger sync. If the load does not succeed, no listener is
    // attached.
    load(() -> DocumentOutputPathsDao.getPaths(conn())).onSuccess(list -> {
      // Each saved row is matched to its chooser by type. Types with no saved row keep their
      // chooser's initial text.
      list.forEach(path -> dirChoosers.get(path.type).setText(path.path));
      attachFocusListeners();
    });
  }

  private Map<PrintDocumentType, DirectoryChooser> createDirChoosers() {
    return Stream.of(PrintDocumentType.values())
        .collect(Collectors.toMap(Function.identity(), type -> new DirectoryChooser()));
  }

  private void attachFocusListeners() {
    Stream.of(PrintDocumentType.values())
        .forEach(type -> {
              DirectoryChooser chooser = dirChoosers.get(type);
              Swing.onFocusLost(chooser, () -> sync(chooser, type));
            });
  }

  private void sync(DirectoryChooser chooser, PrintDocumentType type) {
    // Saves the chooser's current text for its type on every focus loss, whether or not the text
    // changed.
    execute(() -> DocumentOutputPathsDao.sync(chooser.getText(), type, conn()));
  }
}
