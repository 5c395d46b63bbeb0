/*
 * Controls the files attached to one or more contexts. It builds the Swing toolbar and the file
 * panel, loads a context's files through the AttachmentManager, and shows their frames and
 * thumbnails through filePanel.fx. Attaching copies each file into the inventory through
 * AttachedFileOps and links it to currentContext, reporting progress so frames appear before
 * thumbnails are made; when sharing is enabled the new files are also published. The volatile
 * files list mirrors what the panel shows and is handed back to the AttachmentManager by
 * filesUpdated after each attach, move or removal. Copy, cut and paste go through the shared
 * static Clipboard, removals push an undo action, and a scheduler checks detached files every
 * three seconds. init must run before buildPanel and buildScene, and dispose stops the scheduler.
 */
package base.files;

import base.Dict;
import base.files.FilePanel.ThumbnailOps;
import base.files.FxTask.PubTask;
import base.files.model.AttachedFile;
import base.files.model.ContextedFiles;
import base.files.model.FileContext;
import base.files.model.FileWithName;
import base.files.model.ThumbnailedFile;

import bl.Configuration;

import com.google.common.collect.ImmutableList;

import common.base.ExceptionalFunction;
import common.base.StreamUtils;
import common.base.util.SystemUtils;
import common.db.Conn;
import common.swing.component.LastDirStore;
import common.swing.component.MyLabel;
import common.swing.component.list.MyList;
import common.swing.form.ComponentBar;
import common.swing.form.FormBuilder;
import common.swing.util.Colors;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;
import common.swing.window.Dialogs;

import config.LastDirInLocalConfiguration;

import core.AppCore;
import core.forms.Form;

import forms.FormContext;
import forms.FormManager;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.image.Image;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import util.Log;
import util.Mail;
import util.Messenger;

import static base.files.FileClipboard.Clipboard;
import static com.google.common.collect.Lists.newArrayList;
import static common.base.util.FileUtils.selectFile;
import static common.base.util.Match.match;
import static common.swing.component.MyFlatButton.flatButton;
import static common.swing.component.MyFlatButton.flatIconButton;
import static common.swing.form.ComponentBar.bar;
import static common.swing.form.FormBuilder.GLUE;
import static common.swing.form.FormBuilder.UNRELATED_GAP;
import static common.swing.form.FormBuilder.centered;
import static common.swing.form.FormBuilder.combineShowingFirst;
import static common.swing.util.Swing.emptyBorder;
import static common.swing.util.Swing.runIn;
import static core.model.TourfxFeature.Files;
import static java.util.Collections.singletonList;
import static util.Messenger.message;

/**
 * Class FileManager is a controller for files attached to a {@link FileContext}.
 * It handles the UI component with file thumbnails, the selection of files and the link between files and their records.
 * Supports copying/cutting files from one context to another with Clipboard, undo of removing and attaching scanned files.
 */
public class FileManager implements AttachedFileActions, Scan.Consumer {
	private static final Form.Icons ICONS = new Form.Icons();
	/**
	 * Opacity for files lowlighted as copied; cut files use the dimmer CUT_OPACITY so the two
	 * clipboard states look different.
	 */
	private static final double COPY_OPACITY = 0.7;
	private static final double CUT_OPACITY = 0.4;
	/**
	 * attach refuses new files once the current list holds this many, and trims an incoming list
	 * to the slots still free.
	 */
	private static final int MAX_FILE_COUNT = 50; /* per one form */
	private FilePanel filePanel;
	/**
	 * The Scan gets this manager as its consumer, so a finished scan arrives in scanCompleted and
	 * is attached like any chosen file.
	 */
	private Scan scan = new Scan(this);
	private Form parent;
	private boolean selectMode;
	private List<FileContext> objectContexts = Collections.emptyList();
	private Optional<FileContext> contextToSelect = Optional.empty();
	private AttachmentManager attachmentManager;
	/**
	 * NONE marks detached mode, which isDetached tests by identity; this field and the files list
	 * are volatile because checkDetachedFiles reads them on the scheduler thread.
	 */
	private volatile FileContext currentContext = FileContext.NONE;
	/* holds the UI and application state */
	private volatile List<AttachedFile> files = Collections.emptyList();
	/**
	 * Static, so every FileManager shares one AttachedFileOps for inventory, publishing, download
	 * and temp-file work.
	 */
	private static AttachedFileOps ops = new AttachedFileOps(); /* application services */
	private final FilePreviewer filePreviewer = new FilePreviewer();
	/**
	 * Remembers the folder of the last file picked in addFile under the "files-dir" key.
	 */
	private final LastDirStore lastDirStore = new LastDirInLocalConfiguration("files-dir");
	/**
	 * Supplies an empty address until init replaces it; sendByEmail reads it only at send time.
	 */
	private Supplier<String> email = () -> "";
	private List<File> filesToAttach = Collections.emptyList();
	/**
	 * LIFO stack: registerUndoAction pushes and undo pops, so the most recent removal is undone
	 * first; only removals register actions.
	 */
	private Deque<UndoAction> undoStack = new LinkedList<>();
	/**
	 * Present only after init has started the detached-file checker; dispose shuts it down and
	 * empties this again.
	 */
	private Optional<ScheduledExecutorService> updateCheck = Optional.empty(); /* service for detached files */

	/* components */
	JButton addButton = flatButton(ICONS.add(), Dict.$("add"), this::addFile);
	JButton selectButton = flatButton(loadIcon("hand_pointer"), Dict.$("select"), this::select);
	JButton showFilesButton = flatButton(loadIcon("folder_open"), Dict.$("showFiles"), this::showFiles);
	JButton sendButton = flatIconButton(loadIcon("envelope"), Dict.$("sendByEmail"), this::sendByEmail);
	JButton cutButton = flatIconButton(loadIcon("cut"), Dict.$("cut"), this::cut);
	JButton removeButton = flatIconButton(ICONS.trash(), Dict.$("remove"), this::remove);
	JButton invertSelectionButton = flatIconButton(loadIcon("check_square"), Dict.$("invertFileSelection"), this::invertSelection);
	JButton copyButton = flatIconButton(loadIcon("copy"), Dict.$("copy"), this::copy);
	JButton pasteButton = flatIconButton(loadIcon("paste"), Dict.$("paste"), this::paste);
	/**
	 * Hidden until updateUndoButton finds an entry; its text is then the label of the top undo
	 * action.
	 */
	JButton undoButton = flatButton(ICONS.undo(), "", this::undo).hidden();
	MyLabel messageLabel = MyLabel.label().foreground(Colors.MILD_BLUE_DARKER);
	/**
	 * Takes the panel's cell until sceneCreated hides it and shows filePanel.
	 */
	JPanel initSceneLabel = centered(MyLabel.label(Dict.$("msg.initFilesPanel")).grayed());
	/**
	 * Created only when the object has more than one context and null otherwise, which is why
	 * filesUpdated checks it before repainting.
	 */
	MyList<FileContext> contextList;

	private ImageIcon loadIcon(String file) {
		return Swing.loadIcon(file, FileManagerForm.class);
	}

	/**
	 * Initialize the application state and UI components of FileManager.
	 *
	 * @param objectContexts list of contexts for the current object
	 * @param contextToSelect context to be initially selected
	 * @param attachmentManager entity which control files linking
	 * @param parent parent form of combined form (optionals)
	 * @param selectMode (true if form is invoked with 'select files' button)
	 * @param email reader's email may be provided optionally
	 * @param filesToAttach files attached once the scene is built
	 */
	public void init(List<FileContext> objectContexts, Optional<FileContext> contextToSelect, AttachmentManager attachmentManager, Form parent,
			boolean selectMode, Supplier<String> email, List<File> filesToAttach) {
		this.parent = parent;
		this.selectMode = selectMode;
		this.objectContexts = objectContexts;
		this.contextToSelect = contextToSelect;
		this.attachmentManager = attachmentManager;
		this.email = email;
		this.filesToAttach = filesToAttach;

		// The panel must exist before the context list and buttons below are set up, since later
		// calls such as displayFiles draw on it.
		filePanel = createFilePanel();
		if (objectContexts.size() > 1) { // object has more than one context
			contextList = MyList.create();
			contextList.addAll(objectContexts);
			// Selection is made before onSelect is registered, so it does not load files yet;
			// buildScene displays the chosen context once the panel is built.
			match(contextToSelect).some(context -> contextList.select(context)).none(() -> contextList.selectFirstItem());
			contextList.onSelect(this::displayFiles);
			// The renderer asks the AttachmentManager for the count on each paint, so filesUpdated
			// repaints the list to refresh the counts.
			contextList.setItemRendererHandler((lab, fc) -> {
				int count = attachmentManager.files(fc).size();
				MyList.outputLabelWithCount(fc.toString(), count, lab);
			});
		}

		if (isDetached()) {
			// A single-thread scheduler calls checkDetachedFiles every 3 seconds after a 3-second
			// delay, off the EDT, until dispose calls shutdownNow.
			ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
			service.scheduleAtFixedRate(this::checkDetachedFiles, 3, 3, TimeUnit.SECONDS);
			updateCheck = Optional.of(service);
		}
		// No files are loaded yet, so the file action buttons start hidden.
		updateFileActionButtons(false);
		// Read-only managers cannot add or scan; the file action buttons are disabled separately
		// in updateFileActionButtons.
		if (attachmentManager.isReadOnly()) {
			addButton.setEnabled(false);
			scan.splitButton().setEnabled(false);
		}
	}

	public JPanel buildPanel() {
		FormBuilder form;
		// With several contexts the context list sits in its own left column and the toolbar and
		// panel share the right one; a single context gets one bordered column.
		if (objectContexts.size() > 1) {
			form = new FormBuilder("fill:160px, $lcgap, fill:200dlu:grow");
			form.panel(contextList, 1, 2);
			form.nextColumn();
			form.field(toolbar());
			form.setRowGap("1px");
			form.setRowSpec("fill:200dlu:grow");
			// The loading label and the file panel share one cell; sceneCreated later hides the
			// label and shows the panel.
			form.panel(combineShowingFirst(initSceneLabel, filePanel), 1, 1);
		} else {
			form = new FormBuilder("fill:200dlu:grow");
			form.setBorder(emptyBorder(10, 2));
			form.panel(toolbar());
			form.setRowGap("3px");
			form.setRowSpec("fill:200dlu:grow");
			form.panel(combineShowingFirst(initSceneLabel, filePanel), 1, 1);
		}
		return form.getPanel();
	}

	private Component toolbar() {
		ComponentBar bar;
		// In select mode the toolbar keeps only the choose button, the message label and undo; the
		// editing buttons are left out.
		if (selectMode) {
			selectButton.setText(Dict.$("chooseSelected"));
			bar = bar(selectButton, UNRELATED_GAP, messageLabel, GLUE, undoButton);
		} else
			bar = bar(addButton, scan.splitButton(), selectButton, 30, showFilesButton,
				sendButton, invertSelectionButton, copyButton, cutButton, pasteButton, 0, removeButton,
				UNRELATED_GAP, messageLabel, GLUE, undoButton);
		return bar.border(emptyBorder(0, 10));
	}

	public void buildScene() {
		filePanel.build();
		// Displays contextToSelect, or the first context if none was given, and only then attaches
		// the files passed to init, so they go to that context; with no contexts nothing is loaded
		// and filesToAttach is ignored.
		if (objectContexts.size() > 0) {
			displayFiles(contextToSelect.orElse(objectContexts.get(0)));
			if (!filesToAttach.isEmpty())
				attach(filesToAttach);
		}
	}

	public void dispose() {
		// Detaches the panel from its container and stops the detached-file checker; shutdownNow
		// also interrupts a check that is running.
		filePanel.getParent().remove(filePanel);
		updateCheck.ifPresent(service -> {
			service.shutdownNow();
			updateCheck = Optional.empty();
		});
	}

	public void clearClipboard() {
		// The Clipboard is static and shared by all managers; clearing it here also hides paste
		// and removes this panel's lowlighting.
		if (Clipboard.notEmpty()) {
			Clipboard.clear();
			pasteButton.setVisible(false);
			filePanel.fx(ThumbnailOps::cancelLowlight);
		}
	}

	private FilePanel createFilePanel() {
		return new FilePanel(this) {
			@Override
			public void removeNotify() {
				try {
					// A NullPointerException from the superclass removeNotify is printed rather
					// than thrown, so removing the panel goes on.
					super.removeNotify();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			@Override
			protected void sceneCreated() {
				// Swaps the loading label for the panel once the scene exists.
				initSceneLabel.setVisible(false);
				filePanel.setVisible(true);
			}
		};
	}

	private void addFile() {
		// The chooser is limited to AttachedFile.exts(); the last folder is stored only after a
		// file has actually been chosen and attached.
		selectFile(Dict.$("chooseFile"), filePanel, lastDirStore.lastDir(), ImmutableList.copyOf(AttachedFile.exts()), Dict.$("files"))
			.ifPresent(file -> {
				attach(singletonList(file));
				lastDirStore.storeLastDir(file);
			});
	}

	private <T> FxTask<List<T>> runTask(ExceptionalFunction<PubTask<List<T>>, List<T>> function) {
		// Background task whose failures are only logged; run adds an error dialog.
		return FxTask.call(function).onFailure(Log::write);
	}

	private FxTask<List<AttachedFile>> run(ExceptionalFunction<PubTask<List<AttachedFile>>, List<AttachedFile>> function,
			String msgKey) {
		return FxTask.call(function).onFailure(e -> {
			Log.write(e);
			// The error dialog is posted to the EDT with invokeLater, with the text for msgKey as
			// its title.
			SwingUtilities.invokeLater(() -> { Messenger.error(Dict.$(msgKey), e.getMessage(), filePanel); });
		});
	}

	/**
	 * Attach a list of files to the current context. Show thumbs on GUI immediately
	 * and then update UI and load it lazily. Limit count to {@code MAX_FILE_COUNT}
	 * files in one form. Scanned files should be also added with the method.
	 *
	 * @param fileList files to attach
	 */
	@Override
	public void attach(List<File> fileList) {
		// Free version: with the local limit of 5 a warning appears from 5/2+1 = 3 stored files
		// and attaching stops at 5; with the limit of 10 the warning starts at 6 and attaching
		// stops at 10.
		if (AppCore.isFree()) {
			int fileCount = getFileCount();
			int freeCountLimit = AppCore.local() ? 5 : 10;
			if (fileCount >= (freeCountLimit / 2 + 1)) {
				Swing.ensureEDT(() -> message(Dict.$("msg.maxFilesInFreeVersion", freeCountLimit)));
				if (fileCount >= freeCountLimit)
					return;
			}
		}
		else if (!AppCore.features(Files)) {
			// Outside the free version the Files feature is required, otherwise a pro-only message
			// is shown and nothing is attached.
			Dialogs.message(common.base.dict.Dict.getBase().get("message.proOnly"), null);
			return;
		}

		if (files.size() >= MAX_FILE_COUNT) {
			Swing.ensureEDT(() -> message(Dict.$("msg.maxFileCountReached")));
			return;
		}
		else if (fileList.size() + files.size() > MAX_FILE_COUNT) {
			Swing.ensureEDT(() -> message(Dict.$("msg.fileCountLimited", MAX_FILE_COUNT)));
			// Trims to the free slots: with 45 files shown and 10 offered, only the first 5 are
			// kept.
			fileList = fileList.stream().limit(MAX_FILE_COUNT - files.size()).collect(Collectors.toList());
		}

		int count = fileList.size();
		// Each file keeps its own name here; copyPaste uses the clipboard's file names instead.
		List<FileWithName> wrapped = fileList.stream().map(file -> new FileWithName(file, file.getName())).collect(Collectors.toList());
		// Loading frames for all files appear before any work; each attached file then gets its
		// frame as the task reports it through onIntermediate.
		filePanel.fx(ops -> ops.showLoadingFrames(count, isDetached()));
		run(task -> attach(wrapped, task), "error.fileAttach")
			.onIntermediate(attached -> filePanel.fx(ops -> ops.showAttachedFrames(attached, isDetached(), selectMode)))
			.onSuccess(attached -> {
				filesAttached(attached);
				createThumbnails(attached);
				if (isSharingEnabled())
					run(task -> ops.publish(attached), "error.filePublishing").onSuccessFx(this::filesPublished);
		});
	}

	/**
	 * Copies each file into the inventory and links it to currentContext, publishing every
	 * attached file and progress i of n; with 3 files progress goes 1/3, 2/3, 3/3. An exception
	 * stops the loop, and files attached before it stay attached.
	 */
	private List<AttachedFile> attach(List<FileWithName> files, PubTask<List<AttachedFile>> pt) throws IOException, SQLException {
		int i = 1;
		List<AttachedFile> attached = newArrayList();
		// Sorting by name makes the frames arrive in name order.
		List<FileWithName> sorted = files.stream().sorted((f1,  f2) -> f1.name.compareTo(f2.name)).collect(Collectors.toList());
		for (FileWithName file : sorted) {
			AttachedFile invFile = ops.copyToInventory(file.file, file.name);
			AttachedFile attachedFile = attachmentManager.attach(invFile, currentContext);
			attached.add(attachedFile);
			pt.updateValue(singletonList(attachedFile));
			pt.updateProgress(i++, sorted.size());
		}
		return attached;
	}

	private int getFileCount() {
		// Counts stored files on a fresh connection; on SQLException it logs and returns 0, so the
		// free limit check in attach then lets the files through.
		int count = 0;
		try (Conn conn = Conn.create()) {
			count = AttachedFileDao.getFileCount(conn);
		} catch (SQLException e) {
			Log.write(e);
		}
		return count;
	}

	private boolean isSharingEnabled() {
		// Sharing needs a non-local installation and the "file_db_enabled" setting.
		return !AppCore.local() && Configuration.self().getBoolean("file_db_enabled");
	}

	private void filesPublished(List<AttachedFile> attached) {
		if (attached.isEmpty())
			return;
		// Marks the files as published in the AttachmentManager on a background task, then marks
		// their frames on the panel.
		run(task -> { attachmentManager.filesPublished(attached); return attached; }, "error.markPublished")
			.onSuccess(published -> filePanel.fx(ops -> ops.markPublished(published)));
	}

	private void createThumbnails(List<AttachedFile> attached) {
		if (attached.isEmpty())
			return;
		this.<ThumbnailedFile>runTask(task -> createThumbnails(attached, task))
			.onIntermediate(thumbs -> filePanel.fx(ops -> ops.showThumbnails(thumbs)));
	}

	/* <<< utils */
	private List<ThumbnailedFile> createThumbnails(List<AttachedFile> files, PubTask<List<ThumbnailedFile>> task) {
		List<ThumbnailedFile> result = newArrayList();
		// Files come in the previewer's order; a thumbnail is kept only if the previewer produced
		// one and it can then be read from the file's thumbnail path, so other files are skipped
		// without error.
		for (AttachedFile file : filePreviewer.reorder(files)) {
			Optional<Image> thumbOpt = filePreviewer.createThumbnail(file.invFile()).flatMap(thumbFile -> loadThumbnail(file));
			if (thumbOpt.isPresent()) {
				ThumbnailedFile thumbFile = new ThumbnailedFile(file, thumbOpt);
				result.add(thumbFile);
				task.updateValue(singletonList(thumbFile));
			}
		}
		return result;
	}

	/**
	 * Reads thumbnails that already exist on disk, then asks generateAbsentThumbnails to make the
	 * rest.
	 */
	private void loadThumbnails(List<AttachedFile> files) {
		if (files.isEmpty())
			return;
		this.<ThumbnailedFile>runTask(task -> loadThumbnails(files, task))
			.onIntermediate(thumbs -> filePanel.fx(ops -> ops.showThumbnails(thumbs)))
			.onSuccess(thumbs -> generateAbsentThumbnails(files, thumbs));
	}

	private void generateAbsentThumbnails(List<AttachedFile> files, List<ThumbnailedFile> thumbnailed) {
		// Only files whose guid got no thumbnail and that the previewer can handle are generated;
		// with 5 files and 3 loaded, at most 2 are created.
		if (thumbnailed.size() < files.size()) {
			Set<String> idSet = guids(thumbnailed.stream().map(f -> f.file).collect(Collectors.toList()));
			createThumbnails(files.stream().filter(f -> !idSet.contains(f.guid) && filePreviewer.canGenerateThumbnail(f)).collect(Collectors.toList()));
		}
	}

	/**
	 * Each thumbnail is published as soon as it is read, so the panel fills in one by one.
	 */
	private List<ThumbnailedFile> loadThumbnails(List<AttachedFile> files, PubTask<List<ThumbnailedFile>> task) {
		ArrayList<ThumbnailedFile> loaded = newArrayList();
		files.forEach(file -> {
			loadThumbnail(file).ifPresent(thumb -> {
				ThumbnailedFile tdf = file.withThumbnail(thumb);
				loaded.add(tdf);
				task.updateValue(singletonList(tdf));
			});
		});
		return loaded;
	}
	/* >>> */

	private void withSelected(Consumer<List<AttachedFile>> consumer) {
		// With no files nothing happens; with files but no selection the user is asked to select
		// some.
		if (!files.isEmpty()) {
			if (filePanel.hasSelected())
				consumer.accept(filePanel.selectedFiles());
			else
				showMessage(Dict.$("msg.selectFiles"));
		}
	}

	private void showMessage(String msg) {
		messageLabel.setText(msg);
		messageLabel.setVisible(true);
		// The message hides itself after 3000 ms.
		runIn(3000, () -> messageLabel.setVisible(false));
	}

	private void select() {
		// In select mode the selection is handed to the parent; with files but no selection a
		// prompt appears; with no files the parent form just closes.
		if (selectMode) {
			if (filePanel.hasSelected())
				choose(filePanel.selectedFiles());
			else if (files.size() > 0)
				showMessage(Dict.$("msg.selectFiles"));
			else
				parent.close();
		} else {
			// Outside select mode it opens the "file_manager" form linked to the parent so files
			// can be picked by id.
			FormContext ctx = new FormContext(parent);
			ctx.linkToParent();
			ctx.setSelectedObject("files");
			ctx.setSelectedField("id");
			FormManager.open("file_manager", ctx);
		}
	}

	private void choose(List<AttachedFile> files) {
		// The parent receives the chosen files together with currentContext, then closes.
		parent.getFormContext().setSelectedItem(new ContextedFiles(currentContext, files));
		parent.close();
	}

	private void showFiles() {
		// With a selection only the selected files are opened and the selection is cleared;
		// otherwise all files of the context are.
		if (filePanel.hasSelected()) {
			withSelected(files -> {
				showFiles(files);
				filePanel.fx(ThumbnailOps::deselect);
			});
		}
		else
			showFiles(files);
	}

	private void sendByEmail() {
		// Same rule as showFiles: the selected files, or every file of the context.
		if (filePanel.hasSelected()) {
			withSelected(files -> {
				sendByEmail(files);
				filePanel.fx(ThumbnailOps::deselect);
			});
		}
		else
			sendByEmail(files);
	}

	private void remove() {
		withSelected(files -> {
			remove(files);
		});
	}

	private void copy() {
		// Records the files with their source context and lowlights them; the button refresh keeps
		// paste hidden here because the copied files are already in this context.
		withSelected(files -> {
			Clipboard.setCopied(files, currentContext);
			filePanel.fx(ops -> {
				ops.lowlight(files, COPY_OPACITY);
				ops.deselect();
			});
			updateFileActionButtons(true);
		});
	}

	private void cut() {
		// Read-only managers cannot cut, because the move would change the source context.
		if (attachmentManager.isReadOnly())
			return;
		withSelected(files -> {
			Clipboard.setCutted(files, currentContext);
			filePanel.fx(ops -> {
				ops.lowlight(files, CUT_OPACITY);
				ops.deselect();
			});
		});
	}

	private void paste() {
		// A cut clipboard moves the files between contexts; a copied one attaches new inventory
		// copies.
		if (Clipboard.isEmpty())
			return;
		if (Clipboard.isCut())
			cutPaste();
		else
			copyPaste();
	}

	private void copyPaste() {
		// Each clipboard file is attached again from its inventory file under its stored file
		// name, making a new attachment in the current context.
		List<FileWithName> files = Clipboard.files().stream().map(f -> new FileWithName(f.invFile(), f.filename())).collect(Collectors.toList());
		int filesCount = files.size();
		filePanel.fx(ops -> ops.showLoadingFrames(filesCount, isDetached()));
		run(task -> attach(files, task), "error.copy")
			.onIntermediate(this::displayAttachedFrames)
			.onSuccess(attached -> {
			// The clipboard is cleared only after the whole paste has succeeded.
			clearClipboard();
			filesAttached(attached);
			createThumbnails(attached);
		});
	}

	public void cutPaste() {
		// Moves the clipboard files from the context they were cut in to the one shown here.
		move(Clipboard.files(), Clipboard.context(), currentContext);
	}

	public void move(List<AttachedFile> files, FileContext from, FileContext to) {
		// Changes the files' context on a background task; on success the source context's holders
		// are told, the clipboard is cleared and the files are shown here.
		run(task -> moveFiles(files, from, to), "error.move")
			.onSuccess(moved -> {
				removeFilesFromPreviousContext(files, from);
				clearClipboard();
				displayFileThumbnails(moved);
		});
	}

	private void removeFilesFromPreviousContext(List<AttachedFile> files, FileContext from) {
		attachmentManager.filesRemoved(from, files);
		// Every open FileManagerForm is told through filesMoved, so a manager showing the source
		// context can drop the files.
		FormManager.find(FileManagerForm.class).forEach(fm -> fm.filesMoved(files, from));
	}

	private void displayFiles(FileContext context) {
		// currentContext is set first so every later callback, such as an async load or an attach,
		// uses the new context.
		currentContext = context;
		filePanel.fx(ThumbnailOps::clear);
		List<AttachedFile> ref = attachmentManager.files(context);
		// An empty cached list triggers an async load that calls displayFiles with the list later;
		// a context that really has no files therefore goes this way too.
		if (ref.isEmpty())
			attachmentManager.filesAsync(context, this::displayFiles);
		else
			displayFiles(ref);
	}

	private void displayFiles(List<AttachedFile> files) {
		// Replaces the model list; an empty list shows the drag-and-drop hint instead of frames.
		this.files = files;
		if (files.isEmpty())
			filePanel.fx(ThumbnailOps::showDndMessage);
		else {
			displayAttachedFrames(files);
			lowlightFilesInClipboard(files);
			loadThumbnails(files);
			downloadAbsentFiles(files);
		}
		updateFileActionButtons(!files.isEmpty());
	}

	private void downloadAbsentFiles(List<AttachedFile> files) {
		// Only files that are published but missing locally are downloaded, and only when sharing
		// is enabled; each download replaces its frame, and thumbnails are made once all are done.
		List<AttachedFile> filesToDwn = StreamUtils.filter(files, f -> !f.exists && f.published);
		if (!filesToDwn.isEmpty() && isSharingEnabled())
			run(task -> ops.download(filesToDwn, task), "error.downloadFile")
				.onIntermediate(downloaded -> filePanel.fx(ops -> ops.replace(downloaded.get(0))))
				.onSuccessFx(this::createThumbnails);
	}

	/**
	 * When file is already in {@code Clipboard} then
	 * it is lowlighted in the current context.
	 *
	 * @param files in current context
	 */
	private void lowlightFilesInClipboard(List<AttachedFile> files) {
		if (Clipboard.notEmpty()) {
			// Matching is by guid, because the clipboard's file objects may come from another
			// context.
			Set<String> clipIds = guids(Clipboard.files());
			List<AttachedFile> toLight = StreamUtils.filter(files, f -> clipIds.contains(f.guid));
			if (!toLight.isEmpty())
				filePanel.fx(ops -> ops.lowlight(toLight, Clipboard.isCut() ? CUT_OPACITY : COPY_OPACITY));
		}
	}

	private Set<String> guids(List<AttachedFile> files) {
		return StreamUtils.mapToSet(files, f -> f.guid);
	}

	public void displayAttachedFrames(List<AttachedFile> files) {
		filePanel.fx(ops -> ops.showAttachedFrames(files, isDetached(), selectMode));
	}

	private List<AttachedFile> moveFiles(List<AttachedFile> files, FileContext from, FileContext to) {
		// Returns the files on success; on SQLException it logs and returns an empty list.
		try {
			attachmentManager.changeContext(from, to, files);
			return files;
		} catch (SQLException e) {
			Log.write(e);
			return Collections.emptyList();
		}
	}

	private boolean isDetached() {
		// True while the current context is the NONE marker.
		return currentContext == FileContext.NONE;
	}

	private void filesAttached(List<AttachedFile> attached) {
		// Builds a new immutable list with the attached files appended, then syncs the
		// AttachmentManager and the buttons.
		files = ImmutableList.<AttachedFile>builder().addAll(files).addAll(attached).build();
		filesUpdated();
	}

	/* <<< AttachedFileActions implementation */

	@Override
	public void rename(AttachedFile file) {
		if (attachmentManager.isReadOnly())
			return;

		// The dialog starts with the current name; the rename itself runs in a Swing worker.
		FilePanel.textInput(Dict.$("renameFile"), Dict.$("msg.inputNewFilename") + ":", file.name)
			.ifPresent(name -> {
				MySwingWorker.exec(() -> attachmentManager.rename(file, name, currentContext))
					.onSuccess(updatedFile -> {
						// The updated file replaces every entry equal to it, and the panel swaps
						// its frame.
						files = ImmutableList.copyOf(files.stream().map(f -> f.equals(updatedFile) ? updatedFile : f).collect(Collectors.toList()));
						filePanel.fx(ops -> ops.replace(updatedFile));
					})
					.onFailure(e -> {
						Log.write(e);
						Messenger.error(Dict.$("error.rename") + ": " + e.getMessage(), parent);
					});
			});
	}

	@Override
	public void remove(AttachedFile file) {
		if (attachmentManager.isReadOnly())
			return;

		remove(singletonList(file));
	}

	@Override
	public void showFile(AttachedFile file) {
		showFiles(singletonList(file));
	}

	@Override
	public void sendByEmail(AttachedFile file) {
		sendByEmail(singletonList(file));
	}
	/* >>> */

	public void updateFileActionButtons(boolean on) {
		// select shows in select mode, or when the first context is a real one rather than NONE.
		selectButton.setVisible(selectMode || !objectContexts.isEmpty() && objectContexts.get(0) != FileContext.NONE);
		// Paste shows when the clipboard holds files and its first file is not already here; after
		// a copy in this context the first file is in files, so paste stays hidden.
		pasteButton.setVisible(Clipboard.notEmpty() && files.stream().noneMatch(f -> f.equals(Clipboard.files().get(0))));
		// Shown only when there are files, and disabled for read-only managers even then.
		fileActionButtons().forEach(b -> b.setVisible(on));
		fileActionButtons().forEach(b -> b.setEnabled(!attachmentManager.isReadOnly()));
	}

	public Stream<JButton> fileActionButtons() {
		return Stream.of(invertSelectionButton, copyButton, cutButton, removeButton, showFilesButton, sendButton);
	}

	private void showFiles(List<AttachedFile> files) {
		if (files.isEmpty())
			return;
		try {
			// Prepares copies in a temp folder and opens the file explorer at the first one; an
			// IOException is logged.
			SystemUtils.openExplorer(prepareFilesOut(files).get(0));
		} catch (IOException e) {
			Log.write(e);
		}
	}

	private void sendByEmail(List<AttachedFile> files) {
		try {
			List<File> toSend = prepareFilesOut(files);
			// The subject is the tour-documents title only for TourDocs contexts and empty
			// otherwise; the recipient comes from the email supplier.
			Mail.send(currentContext.context == AttachContext.TourDocs ? Dict.$("tourDocs") : "", email.get(), toSend);
		} catch (IOException e) {
			Log.write(e);
		}
	}

	private List<File> prepareFilesOut(List<AttachedFile> files) throws IOException  {
		// One temp folder per call, with each file prepared in it; an IOException on any file
		// aborts the whole list.
		List<File> result = newArrayList();
		File tempDir = ops.createTempDir();
		for (AttachedFile file : files) {
			File fileOut = ops.prepareViewFile(file, tempDir);
			result.add(fileOut);
		}
		return result;
	}

	private void remove(List<AttachedFile> files) {
		if (files.isEmpty())
			return;
		// Thumbnails disappear at once; the database and inventory removal then runs in the
		// background.
		removeFileThumbnails(files);
		FxTask.exec(() -> removeFiles(files))
			.onSuccess(this::filesRemoved);
	}

	private void removeFileThumbnails(List<AttachedFile> files) {
		if (!files.isEmpty())
			filePanel.fx(ops -> ops.removeThumbnails(files));
	}

	private List<AttachedFile> removeFiles(List<AttachedFile> files) throws SQLException {
		// The database link is removed first; if removing an inventory file then throws
		// IOException, the error is logged, an empty list is returned, and neither the model nor
		// the undo stack changes.
		attachmentManager.detach(files);
		try {
			for (AttachedFile file : files)
				ops.removeFromInventory(file); /* may throw */
			registerUndoAction(createRemoveUndoAction(files));
			return files;
		} catch (IOException e) {
			Log.write(e);
			return Collections.emptyList();
		}
	}

	private void registerUndoAction(UndoAction undoAction) {
		// The new action goes on top, and the undo button shows its label.
		undoStack.push(undoAction);
		updateUndoButton();
	}

	private UndoAction createRemoveUndoAction(List<AttachedFile> files) {
		// The restore puts the files back in the inventory and attaches them to whatever context
		// is current when undo runs, not the one they were removed from.
		Runnable restoreAction = () ->
			MySwingWorker.exec(() -> {
				ops.restoreRemoved(files);
				List<AttachedFile> attached = newArrayList();
				for (AttachedFile file : files)
					attached.add(attachmentManager.attach(file, currentContext));
				return attached;
			}).onFailure(Log::write)
			.onSuccess(this::displayFileThumbnails);
		return new UndoAction(Dict.$("undoRemoving"), restoreAction);
	}

	private void displayFileThumbnails(List<AttachedFile> files) {
		// Shows frames, appends the files to the model and loads their thumbnails; an empty list
		// does nothing.
		if (files.isEmpty())
			return;
		displayAttachedFrames(files);
		filesAttached(files);
		loadThumbnails(files);
	}

	/**
	 * Updates UI and model only in successful case of removing (DB and FS).
	 *
	 * @param removed files that were removed
	 */
	private void filesRemoved(List<AttachedFile> removed) {
		// Files are dropped by equals, giving a new mutable list.
		files = files.stream().filter(f -> !removed.contains(f)).collect(Collectors.toList());
		filesUpdated();
	}

	/**
	 * Passes the current files to the attachment manager and refreshes
	 * the buttons and the context list on the EDT.
	 */
	private void filesUpdated() {
		Swing.ensureEDT(() -> {
			attachmentManager.setFiles(currentContext, files);
			updateFileActionButtons(!files.isEmpty());
			if (contextList != null)
				Swing.repaint(contextList);
		});
	}

	private Optional<Image> loadThumbnail(AttachedFile file) {
		// Returns empty when the thumbnail file is absent or cannot be read, logging read errors.
		File thumb = file.thumbnailFile();
		if (thumb.exists())
			try (InputStream in = new FileInputStream(thumb)) {
				return Optional.of(new Image(in));
			} catch (IOException e) {
				Log.write(e);
			}
		return Optional.empty();
	}

	public void moveFrom(FileContext from, List<AttachedFile> files) {
		// Moves the files from the given context into the one shown here.
		move(files, from, currentContext);
	}

	/**
	 * Check if files moved from given context are here.
	 * If yes then this form should have performed an update of his fields.
	 * @param files moved files
	 * @param from context the files were moved from
	 */
	public void checkMovedFiles(List<AttachedFile> files, FileContext from) {
		// Only a manager showing the source context acts, dropping the files from its model, from
		// the AttachmentManager and from the panel.
		if (from.equals(currentContext)) {
			filesRemoved(files);
			attachmentManager.filesRemoved(from, files);
			removeFileThumbnails(files);
		}
	}

	@Override
	public void choose(AttachedFile file) {
		choose(singletonList(file));
	}

	@Override
	public void scanCompleted(File result) {
		// A finished scan goes through attach, so the same limits and publishing apply.
		attach(singletonList(result));
	}

	/* <<< */
	private static class UndoAction {
		public final String label;
		public final Runnable action;

		public UndoAction(String label, Runnable action) {
			this.label = label;
			this.action = action;
		}
	}

	private void undo() {
		if (undoStack.isEmpty())
			return;
		// Popping before running lets the button already show the next entry, or hide, while the
		// restore runs.
		UndoAction undoAction = undoStack.pop();
		updateUndoButton();
		undoAction.action.run();
	}

	private void updateUndoButton() {
		// Hidden on an empty stack; otherwise labelled with the top entry.
		undoButton.setVisible(!undoStack.isEmpty());
		if (!undoStack.isEmpty())
			undoButton.setText(undoStack.peek().label);
	}

	private void checkDetachedFiles() {
		// Compares guids of the AttachmentManager's detached files with the list shown: with files
		// {a, b} and detached {b, c}, c is added, a is removed, and b is downloaded if it is
		// missing locally.
		List<AttachedFile> detached = attachmentManager.detachedFiles();
		if (!detached.isEmpty()) { /* check if there is something added externally */
			Set<String> ids = guids(files);
			Set<String> detachedIds = guids(detached);
			List<AttachedFile> newFiles = StreamUtils.filter(detached, f -> !ids.contains(f.guid));
			List<AttachedFile> removedFiles = StreamUtils.filter(files, f -> !detachedIds.contains(f.guid));
			List<AttachedFile> filesToDwn = StreamUtils.filter(detached, f -> ids.contains(f.guid) && !f.exists);
			displayFileThumbnails(newFiles);
			removeFileThumbnails(removedFiles);
			downloadAbsentFiles(filesToDwn);
		}
	}

	private void invertSelection() {
		// Inverts which thumbnails are selected.
		filePanel.fx(ThumbnailOps::invertSelection);
	}
	/* >>> */
}
