/*
 * Form that hosts a FileManager. init reads the form's optional parameters and applies defaults,
 * build supplies the Swing panel, and initAfterBuild then creates the JavaFX scene. When a form
 * opened from this one closes with a file selection, those files are moved into this manager.
 * dispose releases the manager before the Swing window itself.
 */
package base.files;

import base.files.model.AttachedFile;
import base.files.model.ContextedFiles;
import base.files.model.FileContext;

import core.forms.FireOnClose;
import core.forms.Form;

import forms.FormClosedEvent;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javafx.application.Platform;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class FileManagerForm extends Form implements FireOnClose {

	private FileManager fileManager = new FileManager();

	@Override
	public int getMinWidth() {
		return fileManager.contextList == null ? 960 : 900;
	}

	@Override
	public int getMinHeight() {
		return 730;
	}

	@Override
	protected JComponent build() {
		return fileManager.buildPanel();
	}

	@Override
	protected void init() {
		// Keeps the JavaFX runtime alive after its last window closes, so the embedded JavaFX
		// content can still be used when this form is opened again.
		Platform.setImplicitExit(false);
		// Each missing parameter falls back to a default: a single NONE context, no preselected
		// context, a DetachedFileManager on this form's connection, an email supplier returning
		// "", and no files to attach.
		final List<FileContext> objectContexts = formContext.<List<FileContext>>param("object_contexts").orElseGet(() -> Collections.singletonList(FileContext.NONE));
		final Optional<FileContext> contextToSelect = formContext.param("context_to_select");
		final AttachmentManager manager = formContext.<AttachmentManager>param("manager").orElseGet(() -> new DetachedFileManager(this::conn));
		final Supplier<String> email = formContext.<Supplier<String>>param("email").orElseGet(() -> () -> "");
		final List<File> filesToAttach = formContext.<List<File>>param("files_to_attach").orElse(Collections.emptyList());
		fileManager.init(objectContexts, contextToSelect, manager, this, formContext.isFormOpenedForSelecting(), email, filesToAttach);
	}

	@Override
	protected void initAfterBuild() {
		fileManager.buildScene();
	}

	@Override
	public void initKeyboardShortcuts() {
		// Escape empties the file clipboard rather than closing the form.
		installKeyboardShortcut("ESCAPE", () -> fileManager.clearClipboard());
	}

	@Override
	public void dispose() {
		formContext.removeParam("owner");
		fileManager.dispose();
		// The Swing dispose is queued on the event thread and runs after the file manager has been
		// released.
		SwingUtilities.invokeLater(() -> super.dispose());
	}

	@Override
	public void openedFormClosed(FormClosedEvent event) {
		// A child form that closes without a ContextedFiles selection causes no move.
		event.getContext().<ContextedFiles>getSelectedItem().ifPresent(files -> fileManager.moveFrom(files.context, files.files));
	}

	public void filesMoved(List<AttachedFile> files, FileContext context) {
		fileManager.checkMovedFiles(files, context);
	}

}
