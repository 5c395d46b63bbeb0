package common.swing.component.pathchooser;

import common.swing.component.MyFlatButton;
import common.swing.util.Swing;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Insets;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

/**
 * Text field for a directory path, with a button at its right end that opens a directory dialog.
 */
public class DirectoryChooser extends JTextField {

  private final JButton chooseButton = MyFlatButton.flatButton("...", this::chooseDirectory);

  public DirectoryChooser() {
    setLayout(new BorderLayout());
    // Not focusable, so a click keeps the focus (and focus-lost handlers) on the text.
    chooseButton.setFocusable(false);
    chooseButton.setCursor(Cursor.getDefaultCursor());
    add(chooseButton, BorderLayout.EAST);
    Insets margin = getMargin();
    setMargin(new Insets(margin.top, margin.left, margin.bottom, margin.right + chooseButton.getPreferredSize().width));
  }

  public void onChange(Consumer<String> listener) {
    Swing.installChangeListener(this, listener::accept);
  }

  /**
   * The dialog starts in the current directory when the text names one.
   */
  private void chooseDirectory() {
    JFileChooser chooser = new JFileChooser();
    chooser.setDialogTitle("Выберите папку");
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    File current = new File(getText().trim());
    if (current.isDirectory())
      chooser.setCurrentDirectory(current);
    if (chooser.showDialog(this, "Выбрать") == JFileChooser.APPROVE_OPTION)
      setText(chooser.getSelectedFile().getAbsolutePath());
  }
}
