/*
 * Shows either a select button or a link with the chosen file's name, never both; an empty name
 * means no file. Files come from a chooser dialog or a drop onto the field, and both results go to
 * onSelectHandler as Optional.of(file). setFilename only changes the display. The link's
 * right-click menu can clear the choice, which reports Optional.empty() and brings the button
 * back. lastDirStore holds the chooser's start directory, and clicking the link runs fileOpener.
 */
package common.swing.component;

import com.google.common.collect.ImmutableSet;

import common.base.util.FileUtils;
import common.swing.form.ComponentBar;
import common.swing.util.Colors;
import common.swing.util.FileDrop;
import common.swing.util.Swing;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Поле для задания файла: выбор через диалог или перетаскиванием.
 */
public class FileField extends ComponentBar {
  
  private final Swing.MyPopupMenu popupMenu;
  
  /**
   * Кнопка выбора файла, обрабатывает левый клик мыши.
   * Стоит фиксированно слева, до появления ссылки на выбранный файл.
   */
  private MyButton selectButton = MyButton.create("Выбрать").onClick(this::selectFile);
  /**
   * Название выбранного файла.
   */
  private MyLinkButton selectedFileLink = MyLinkButton.linkButton("File", this::openFile);
  
  private final LastDirStore lastDirStore;
  private final Runnable fileOpener;
  private final List<String> exts;
  private final String filesDescription;
  private final Consumer<Optional<File>> onSelectHandler;
  
  public FileField(
      LastDirStore lastDirStore, Runnable fileOpener, List<String> exts, String filesDescription,
      Consumer<Optional<File>> onSelectHandler) {
    this.lastDirStore = lastDirStore;
    this.fileOpener = fileOpener;
    this.exts = exts;
    this.filesDescription = filesDescription;
    this.onSelectHandler = onSelectHandler;
    
    addFixed(selectButton);
    addFixed(selectedFileLink);
    updateSelectedLink("");
    setBorder(Swing.emptyBorder(1));
    
    // сначала содержит только пункт "выбрать другой файл", insertItem() вставляет другие пункты в начало меню
    popupMenu = Swing.popupMenu(Swing.menuItem("Выбрать другой файл", this::selectOtherFile));
    Swing.attachRightClickMenu(popupMenu, selectedFileLink);
    
    new FileDrop(this, BorderFactory.createLineBorder(Colors.ORANGE_DARKER, 1), ImmutableSet.copyOf(exts), true,
        files -> {
          // Only the first dropped file is used; an empty list does nothing.
          if (files.size() > 0) {
            onSelectHandler.accept(Optional.of(files.get(0)));
            updateSelectedLink(files.get(0).getName());
          }
        }
    );
  }
  
  public void insertSeparator() {
    // Inserts at index 0, so the most recently inserted entry shows first and the built-in "choose
    // other file" item stays at the bottom.
    popupMenu.insert(new JPopupMenu.Separator(), 0);
  }
  
  public void insertItem(JMenuItem item) {
    popupMenu.insert(item, 0);
  }
  
  public void setFilename(String filename) {
    updateSelectedLink(filename);
  }
  
  private void selectOtherFile() {
    updateSelectedLink("");
    onSelectHandler.accept(Optional.empty());
  }
  
  public void updateSelectedLink(String current) {
    // A null name throws here; pass "" to show the select button again.
    boolean displayLink = !current.isEmpty();
    selectedFileLink.setVisible(displayLink);
    selectButton.setVisible(!displayLink);
    
    if (displayLink) {
      selectedFileLink.setText(current);
    }
  }
  
  private void selectFile() {
    FileUtils.selectFile("Выберите файл", this, lastDirStore.lastDir(), exts, filesDescription)
        .ifPresent(file -> {
          onSelectHandler.accept(Optional.of(file));
          updateSelectedLink(file.getName());
          // Stored after the handler and link update; only the dialog path records the directory.
          lastDirStore.storeLastDir(file);
        });
  }
  
  private void openFile() {
    fileOpener.run();
  }
}
