package util;

import config.LocalConfiguration;

import core.forms.AbstractForm;

import forms.FormManager;

import java.awt.Component;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Optional;

import javax.swing.JFileChooser;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Вспомогательные функции для выбора файлов и директорий, а также для получения информация о них.
 *
 */
public class FileUtil {

	public static Optional<File> selectFile(String title, String propName, AbstractForm form) {
		return selectFile(title, propName, form, null);
	}

	public static Optional<File> selectFile(String title, String propName, AbstractForm form, FileFilter filter) {
		return selectPath(title, propName, comp(form), JFileChooser.FILES_ONLY, filter);
	}

	public static Optional<File> selectFile(String title, String propName, Component parent, FileFilter filter) {
		return selectPath(title, propName, parent, JFileChooser.FILES_ONLY, filter);
	}

	public static Optional<File> selectDir(String title, String propName, AbstractForm form) {
		return selectPath(title, propName, comp(form), JFileChooser.DIRECTORIES_ONLY, null);
	}

	/**
	 * A null form falls back to the application's main form.
	 */
	private static Component comp(AbstractForm form) {
		if (form == null)
			form = FormManager.self.getMainForm();
		return form.getComponent();
	}

	private static Optional<File> selectPath(String title, String propName, Component parentForm, int type, FileFilter filter) {
		Optional<File> file = Optional.empty();

		// This changes the labels globally for the whole Look and Feel, not just this dialog.
		UIManager.getDefaults().put("FileChooser.directoryOpenButtonText", "Открыть");
		UIManager.getDefaults().put("FileChooser.cancelButtonText", "Отмена");

		JFileChooser dialog = new JFileChooser();
		dialog.setDialogTitle(title);
		dialog.setFileSelectionMode(type);
		if (filter != null) {
			dialog.setFileFilter(filter);
		}
		String path = LocalConfiguration.self.getValue(propName);
		if (path == null || "".equals(path))
			dialog.setCurrentDirectory(File.listRoots()[0]);	// C:\ for Windows
		else
			dialog.setCurrentDirectory(new File(path));

		if (dialog.showDialog(parentForm, "Выбрать") == JFileChooser.APPROVE_OPTION) {
			file = Optional.of(dialog.getSelectedFile());

			// The chosen directory, or the parent of the chosen file, is saved under propName so
			// the next dialog opens there.
			File dir = dialog.getSelectedFile().isDirectory() ? dialog.getSelectedFile() : dialog.getSelectedFile().getParentFile();
			if (dir != null)
				LocalConfiguration.storeValue(propName, dir.getPath());
		}

		return  file;
	}

	/**
	 * Empties the directory.
	 *
	 * @param directory directory to cleanDirectory
	 * @exception IllegalArgumentException if {@code directory} is not an existing directory
	 * @throws IOException in case cleaning is unsuccessful
	 */
	public static void cleanDirectory(File directory) throws IOException {
		if (!directory.exists()) {
			String message = directory + " does not exist";
			throw new IllegalArgumentException(message);
		}

		if (!directory.isDirectory()) {
			String message = directory + " is not a directory";
			throw new IllegalArgumentException(message);
		}

		File[] files = directory.listFiles();
		if (files == null) {  // null if security restricted
			throw new IOException("Failed to list contents of " + directory);
		}

		IOException exception = null;
		// Deletion keeps going past failures; only the last IOException is rethrown after the
		// loop.
		for (File file : files) {
			try {
				forceDelete(file);
			} catch (IOException ioe) {
				exception = ioe;
			}
		}

		if (null != exception) {
			throw exception;
		}
	}

	/**
	 * Deletes a file. If file is a directory, delete it and all sub-directories.
	 * <p>
	 * The difference between File.delete() and this method are:
	 * <ul>
	 * <li>A directory to be deleted does not have to be empty.</li>
	 * <li>You get exceptions when a file or directory cannot be deleted.
	 *      (java.io.File methods returns a boolean)</li>
	 * </ul>
	 *
	 * @param file  file or directory to delete
	 * @throws NullPointerException if the file is {@code null}
	 * @throws FileNotFoundException if the file was not found
	 * @throws IOException in case deletion is unsuccessful
	 */
	public static void forceDelete(File file) throws IOException {
		if (file.isDirectory()) {
			deleteDirectory(file);
		} else {
			// Existence is checked before delete so a missing file gives FileNotFoundException
			// instead of a general IOException.
			boolean filePresent = file.exists();
			if (!file.delete()) {
				if (!filePresent){
					throw new FileNotFoundException("File does not exist: " + file);
				}
				String message =
					"Unable to delete file: " + file;
				throw new IOException(message);
			}
		}
	}

	/**
	 * Recursively delete a directory.
	 *
	 * @param directory  directory to delete
	 * @throws IOException in case deletion is unsuccessful
	 */
	public static void deleteDirectory(File directory) throws IOException {
		// A directory that is already missing counts as deleted.
		if (!directory.exists()) {
			return;
		}

			cleanDirectory(directory);
			if (!directory.delete()) {
				String message =
						"Unable to delete directory " + directory + ".";
				throw new IOException(message);
			}
	}

	/**
	 * Lists the files and directories in the specified directory, and returns an array of File objects describing them.
	 * If the specified file does not denote a directory or cannot be listed, an empty array is returned.
	 *
	 * @param source the source directory to be listed.
	 *
	 * @return an array of File objects, never null.
	 */
	public static File[] safeList(File source) {
		File[] children = source.listFiles();
		if (children == null) {
			// source does not exist or could not be accessed
			children = new File[0];
		}

		return children;
	}

}
