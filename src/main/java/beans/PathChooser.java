/*
 * Provides a text field for a file or folder path, with a small "…" button drawn inside its right
 * edge that opens a tree window for picking. The window is created on the first choose call and
 * reports back through pathSelected, which writes the text and notifies the registered
 * PathChooserListener objects. A dropped path also sets the text but notifies no one. The mode
 * drives both the typing hints and the window, while the file filter goes only to the window.
 */
package beans;

import beans.pathchooser.FileTreeWindow;
import beans.pathchooser.PathChooserListener;
import beans.pathchooser.PathChooserMode;
import beans.pathchooser.PathSelectListener;

import com.jidesoft.hints.FileIntelliHints;

import common.dnd.FilePathTransferHandler;
import common.swing.util.Swing;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * Компонент для выбора файла или папки.
 */
public class PathChooser extends JTextField implements PathSelectListener {
	protected JButton selectButton = new JButton("…");
	private FileTreeWindow window;
	private static final int SELECT_BUTTON_WIDTH = 18;
	private static final int SELECT_BUTTON_HEIGHT = 16;
	private String rootDirectory;
	private String initialDirectory;
	private List<PathChooserListener> listeners;
	private FileIntelliHints fileIntelliHints;
	private PathChooserMode mode = PathChooserMode.FILE;
	private FileFilter fileFilter;
	
	public PathChooser() {
		super();
		setComponentZOrder(selectButton, 0);
		selectButton.setSize(SELECT_BUTTON_WIDTH, SELECT_BUTTON_HEIGHT);
		selectButton.setCursor(Cursor.getDefaultCursor());
		// The button is a child of the field itself, so it has to be placed again whenever the
		// field moves or changes size.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				setSelectButtonVisible(isClear());
			}
			
			@Override
			public void componentResized(ComponentEvent e) {
				setSelectButtonVisible(isClear());
			}
		});
		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choose();
			}
		});
		Swing.bold(selectButton);
		setDragEnabled(true);
		// A dropped path only replaces the text; unlike pathSelected, it does not call
		// firePathChanged.
		setTransferHandler(new FilePathTransferHandler() { 
			@Override
			public void setPath(String path) {
				PathChooser.this.setText(path);
			}
		});
		
		fileIntelliHints = new FileIntelliHints(this);
	}
	
	/**
	 * Применяет режим работы к подсказкам ввода.
	 */
	private void applyMode() {
		// FILE lets the hints offer files, while DIR and DIR_AND_ZIP both limit them to folders.
		// Any other mode leaves the hint setting as it was.
		switch (mode) {
		case DIR: // only dir
			fileIntelliHints.setFolderOnly(true);
			break;
		case FILE: 
			fileIntelliHints.setFolderOnly(false);
			break;
		case DIR_AND_ZIP:
			fileIntelliHints.setFolderOnly(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Всегда возвращает true.
	 */
	public boolean isClear() {
		return true;
	}
	
	/**
	 * Вернет файл по имени, если он существует
	 */
	private File getCurrentFile() {
		File result = null;
		// An empty or missing path gives null, which makes choose fall back to the initial
		// directory.
		if (!"".equals(getText())) {
			File f = new File(getText());
			if (f.exists()) {
				result = f; 
			}
		}
		return result; 
	}
	
	public void setPath(String path) { 
		setText(path);
	}
	
	public void firePathChanged(String path) {
		if (listeners != null) {
			for (PathChooserListener l:listeners) { 
				l.pathChanged(path);
			}
		}
	}
	
	/**
	 * The list is created on first use, and a listener added twice is notified twice.
	 */
	public void addListener(PathChooserListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<PathChooserListener>();
		}
		listeners.add(listener);
	}
	
	protected void setSelectButtonVisible(boolean isClear) {
		add(selectButton);
		// Puts the button 2 pixels in from the right and top edges; for example, a field 200 wide
		// places it at x 180.
		selectButton.setLocation(getWidth() - SELECT_BUTTON_WIDTH - 2, 2);
	}

	/**
	 * Установит режим работы компонента 
	 */
	public void setMode(PathChooserMode mode) {
		this.mode = mode;
		applyMode();
	}
	
	/**
	 * Корневая папка.
	 */ 
	public void setRootDirectory(String path) {
		this.rootDirectory = path;
	}
	
	public String getRootDirectory() {
		return rootDirectory;
	}

	/**
	 * Начальная позиция для начала диалога выбора файла
	 */
	public void setInitialDirectory(String absolutePath) {
		this.initialDirectory = absolutePath;
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		selectButton.setEnabled(enabled);
	}
	
	/**
	 * Открыть окно для выбора.
	 */
	public void choose() { 
		// The filter and mode reach the window only when it is created, so set them before the
		// first choose call. Later calls reuse the same window.
		if (window == null) {
			window = new FileTreeWindow(this);  
			window.setListener(this); 
			window.setFileFilter(fileFilter);
			window.setMode(mode);
		}
		File current = getCurrentFile();
		if (current == null) { 
			// With no existing file and no initial directory, the window keeps whatever path it
			// showed before.
			if (initialDirectory != null) {
				window.setSelectedPath(new File(initialDirectory));
			}
		} else { 
			window.setSelectedPath(current); 
		} 
		window.display();  
	}

	@Override
	public void pathSelected(String path) { 
		setPath(path);
		firePathChanged(path);
	}

	/**
	 * Установка фильтра на тип файла. В диалоге останутся только папки и файлы с данным расширением
	 * @param extension расширение файла
	 */
	public void setExtensionFilter(final String extension) {
		// Only the file name is lower-cased, so pass the extension in lower case: "xml" matches
		// Data.XML, but "XML" matches nothing. Folders always pass, so the tree can still be
		// browsed.
		final String s = "." + extension;
		fileFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory() || file.getName().toLowerCase().endsWith(s);
			}
		};
	}
}
