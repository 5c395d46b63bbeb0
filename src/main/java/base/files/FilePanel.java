/*
 * Swing component that embeds a JavaFX FlowPane of file thumbnails, with a "drop files here" label
 * laid over it. Dropped files and folders are walked recursively, and only supported extensions
 * are passed to the action handler's attach. Callers change the view only through
 * fx(Consumer<ThumbnailOps>), which runs the change on the JavaFX thread. Loading placeholders are
 * shown first and then replaced one by one with thumbnails. build() must run before anything is
 * visible, because the constructor creates no Scene.
 */
package base.files;

import base.Dict;
import base.files.model.AttachedFile;
import base.files.model.ThumbnailedFile;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import common.swing.util.Colors;

import java.awt.im.InputMethodRequests;
import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.DragEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import javax.swing.SwingUtilities;

import org.controlsfx.glyphfont.GlyphFont;
import org.controlsfx.glyphfont.GlyphFontRegistry;

import util.FileUtil;

public class FilePanel extends JFXPanel {

	/**
	 * For each TYPES key s, a file is kept if its lowercased name ends with "." + s. Only the name
	 * is lowercased, so "Scan.PDF" matches the key "pdf" but would not match "PDF".
	 */
	private static final Predicate<File> SUPPORTED_FILES = file ->
			AttachedFile.TYPES.keySet().stream().anyMatch(s -> file.getName().toLowerCase().endsWith("." + s));

	public static final Color BACKGROUND = Color.rgb(236, 233, 216);
	/**
	 * Loaded from the registry on the first fontAwesome() call and reused after that.
	 */
	private static GlyphFont fontAwesome;

	private FlowPane pane;
	private Label msgLabel;
	private AttachedFileActions actionHandler;

	/**
	 * Adapter that exposes the private view mutators. It is handed out only inside fx(Consumer),
	 * so each operation runs on the JavaFX thread.
	 */
	private final ThumbnailOps ops = new ThumbnailOps() {
		@Override
		public void clear() {
			FilePanel.this.clear();
		}

		@Override
		public void deselect() {
			FilePanel.this.deselect();
		}

		@Override
		public void lowlight(List<AttachedFile> files, double opacity) {
			FilePanel.this.lowlight(files, opacity);
		}

		@Override
		public void cancelLowlight() {
			FilePanel.this.cancelLowlight();
		}

		@Override
		public void removeThumbnails(List<AttachedFile> files) {
			FilePanel.this.removeThumbnails(files);
		}

		@Override
		public void showLoadingFrames(int count, boolean prepend) {
			FilePanel.this.showLoadingFrames(count, prepend);
		}

		@Override
		public void showAttachedFrames(List<AttachedFile> files, boolean detached, boolean selectMode) {
			FilePanel.this.showAttachedFrames(files, detached, selectMode);
		}

		@Override
		public void showThumbnails(List<ThumbnailedFile> thumbnails) {
			FilePanel.this.showThumbnails(thumbnails);
		}

		@Override
		public void replace(AttachedFile file) {
			FilePanel.this.replace(file);
		}

		@Override
		public void showDndMessage() {
			// Shows only the label. It is hidden again by showAttachedFrames, and by
			// showLoadingFrames when count > 0.
			msgLabel.setVisible(true);
		}

		@Override
		public void markPublished(List<AttachedFile> files) {
			FilePanel.this.markPublished(files);
		}

		@Override
		public void invertSelection() {
			FilePanel.this.invertSelection();
		}
	};

	public static GlyphFont fontAwesome() {
		if (fontAwesome == null) {
			fontAwesome = GlyphFontRegistry.font("FontAwesome");
		}
		return fontAwesome;
	}

	/**
	 * Builds the flow pane and message label only. The Scene is created later by build().
	 */
	public FilePanel(AttachedFileActions actionHandler) {
		this.actionHandler = actionHandler;
		pane = new FlowPane(Orientation.HORIZONTAL);
		pane.setPadding(new Insets(10));
		pane.setHgap(20);
		pane.setVgap(20);
		pane.setStyle("-fx-background-color: #ece9d8");
		msgLabel = new Label(Dict.$("msg.dropFilesHere"));
		msgLabel.setFont(new Font(14));
		msgLabel.setTextFill(Colors.toFxColor(Colors.GRAY_DARKER));
	}

	@Override
	public InputMethodRequests getInputMethodRequests() {
		try {
			return super.getInputMethodRequests();
		} catch (NullPointerException e) {
			// the superclass can fail here; report no input method support instead
			return null;
		}
	}

	public void build() {
		// The Scene must be created on the JavaFX thread, so scene creation is queued there.
		Platform.runLater(this::createScene);
	}

	private void createScene() {
		// This local ScrollPane hides the field of the same name. this.pane is still the FlowPane
		// of thumbnails.
		ScrollPane pane = new ScrollPane(this.pane);
		pane.setFitToWidth(true);
		pane.setFitToHeight(true);
		pane.setStyle("-fx-background-color: #ece9d8; -fx-base: #ece9d8");
		this.pane.setOnScroll(event -> {
			// Example: deltaY 40 gives d = 120. With content 1200 px high, vvalue drops by 0.1 and
			// the view moves toward the top. A taller pane gets a smaller step per wheel notch.
			double d = event.getDeltaY() * 3;
			double height = pane.getContent().getBoundsInLocal().getHeight();
			pane.setVvalue(pane.getVvalue() + -d / height); //deltaY/height to make the scrolling equally fast regardless of the actual height of the child node
		});
		// StackPane draws the message label on top of the scroll pane.
		Scene scene = new Scene(new StackPane(pane, msgLabel));
		scene.setFill(BACKGROUND);
		scene.setOnDragOver(event -> {
			// A drag is accepted only when it carries files. Other drags are consumed without
			// accepting a mode, so they cannot be dropped.
			if (event.getDragboard().hasFiles()) {
				event.acceptTransferModes(TransferMode.ANY);
			} else {
				event.consume();
			}
		});
		scene.setOnDragDropped(event -> {
			if (event.getDragboard().hasFiles()) {
				// If the drop has files but none of them is supported, attach still receives an
				// empty list.
				ImmutableList<File> list = ImmutableList.copyOf(draggedFiles(event).iterator());
				actionHandler.attach(list);
			}
		});
		setScene(scene);
		// Subclass hook, called on the Swing thread after the scene is installed.
		SwingUtilities.invokeLater(this::sceneCreated);
	}

	protected void sceneCreated() {

	}

	/**
	 * The whole batch is added after the existing children. prepend only sets the order inside the
	 * batch, and all frames in it are identical.
	 */
	private void showLoadingFrames(int count, boolean prepend) {
		if (count > 0) {
			msgLabel.setVisible(false);
		}
		List<Node> frames = Lists.newArrayList();
		for (int i = 0; i < count; i++) {
			if (prepend) {
				frames.add(0, new LoadingFrame());
			} else {
				frames.add(new LoadingFrame());
			}
		}
		pane.getChildren().addAll(frames);
	}

	private void removeThumbnails(List<AttachedFile> files) {
		pane.getChildren().removeAll(thumbnails(files));
	}

	public List<FileThumbnail> thumbnails(List<AttachedFile> files) {
		// Matches by guid, so a file object that differs but has the same guid still finds its
		// thumbnail.
		Set<String> guids = files.stream().map(f -> f.guid).collect(Collectors.toSet());
		return thumbnailStream().filter(t -> guids.contains(t.attachedFile.guid))
				.collect(Collectors.toList());
	}

	public Stream<FileThumbnail> thumbnailStream() {
		return pane.getChildren().stream()
				.filter(n -> n instanceof FileThumbnail)
				.map(n -> (FileThumbnail) n);
	}

	private Stream<File> draggedFiles(DragEvent event) {
		List<File> files = event.getDragboard().getFiles();
		List<File> toImport = Lists.newArrayList();
		filterDroppedFiles(files, toImport);
		return toImport.stream();
	}

	/**
	 * Depth first: each directory is expanded in place, so files keep their listing order.
	 * Unsupported files are dropped without notice.
	 */
	private void filterDroppedFiles(List<File> files, List<File> filteredFiles) {
		for (File f : files) {
			if (f.isDirectory()) {
				filterDroppedFiles(ImmutableList.copyOf(FileUtil.safeList(f)), filteredFiles);
			} else {
				if (SUPPORTED_FILES.test(f)) {
					filteredFiles.add(f);
				}
			}
		}
	}

	/**
	 * Each file takes the first loading frame and puts its thumbnail in that slot. Example: [T1,
	 * L, L] with files A and B becomes [T1, A, L], then [T1, A, B]. A file already shown, by guid,
	 * still uses up one loading frame but adds no thumbnail.
	 */
	private void showAttachedFrames(List<AttachedFile> files, boolean detached, boolean selectMode) {
		msgLabel.setVisible(false);
		for (AttachedFile file: files) {
			int index = removeLoadingFrame(detached);
			if (!isDisplayed(file)) {
				FileThumbnail frame = new FileThumbnail(file, actionHandler, detached, selectMode);
				pane.getChildren().add(index, frame);
			}
		}
	}

	private boolean isDisplayed(AttachedFile file) {
		return findFrame(file.guid).isPresent();
	}

	/**
	 * With no loading frame left, detached files go to the front and the others go to the end.
	 */
	private int removeLoadingFrame(boolean detached) {
		int index = findLoadingFrame();
		if (index == -1) {
			index = detached ? 0 : pane.getChildren().size();
		} else {
			pane.getChildren().remove(index);
		}
		return index;
	}

	private void showThumbnails(List<ThumbnailedFile> thumbnails) {
		// Skips files without a thumbnail image and files that have no frame on screen.
		thumbnails.stream().filter(file -> file.thumbnail.isPresent()).forEach(file ->
				findFrame(file.file.guid).ifPresent(f -> f.displayThumbnail(file.thumbnail.get())));
	}

	private int findLoadingFrame() {
		for (int i = 0; i < pane.getChildren().size(); i++) {
			if (pane.getChildren().get(i) instanceof LoadingFrame) {
				return i;
			}
		}
		return -1;
	}

	private Optional<FileThumbnail> findFrame(String guid) {
		return pane.getChildren().stream()
				.filter(n -> n instanceof FileThumbnail && guid.equals(((FileThumbnail) n).attachedFile.guid))
				.map(n -> (FileThumbnail) n)
				.findFirst();
	}

	private List<FileThumbnail> selected() {
		// The list follows the pane's child order, not the order in which items were selected.
		return (List) pane.getChildren().stream()
				.filter(n -> n instanceof FileThumbnail && ((FileThumbnail) n).isSelected())
				.map(n -> (FileThumbnail) n)
				.collect(Collectors.toList());
	}

	public List<AttachedFile> selectedFiles() {
		return (List) pane.getChildren().stream()
				.filter(n -> n instanceof FileThumbnail && ((FileThumbnail) n).isSelected())
				.map(n -> ((FileThumbnail) n).attachedFile)
				.collect(Collectors.toList());
	}

	private void deselect() {
		selected().forEach(FileThumbnail::deselect);
	}

	/**
	 * Runs inline when already on the JavaFX thread, so the change is visible as soon as the call
	 * returns. Otherwise it is queued and runs later.
	 */
	private void fx(Runnable r) {
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}
	}

	private void invertSelection() {
		thumbnailStream().forEach(FileThumbnail::invertSelection);
	}

	private void clear() {
		pane.getChildren().clear();
	}

	public void fx(Consumer<FilePanel.ThumbnailOps> consumer) {
		fx(() -> consumer.accept(ops));
	}

	public boolean hasSelected() {
		return pane.getChildren().stream().anyMatch(n -> n instanceof FileThumbnail && ((FileThumbnail) n).isSelected());
	}

	private void lowlight(List<AttachedFile> files, double opacity) {
		thumbnails(files).forEach(t -> t.opacityProperty().set(opacity));
	}

	private void markPublished(List<AttachedFile> files) {
		thumbnails(files).forEach(FileThumbnail::markPublished);
	}

	private void cancelLowlight() {
		// Resets the opacity of every child, including loading frames, not only the files passed
		// to lowlight.
		pane.getChildren().forEach(f -> f.opacityProperty().set(1.0));
	}

	/**
	 * Blocks in showAndWait until the dialog closes. It returns the entered text, or empty if the
	 * dialog is cancelled. Like every JavaFX dialog, it must be called on the JavaFX thread.
	 */
	public static Optional<String> textInput(String title, String contentText, String defaultValue) {
		TextInputDialog dialog = new TextInputDialog(defaultValue);
		dialog.setTitle(title);
		dialog.setHeaderText(null);
		dialog.setContentText(contentText);
		return dialog.showAndWait();
	}

	private void replace(AttachedFile file) {
		// Unlike the guid lookups, this one uses AttachedFile.equals. If no frame matches, nothing
		// changes.
		int index = frameIndexOf(file);
		if (index != -1) {
			FileThumbnail removedFrame = (FileThumbnail) pane.getChildren().remove(index);
			// The new frame takes the detached and select-mode flags and any thumbnail image from
			// the old one, and goes back at the same position.
			FileThumbnail frame = new FileThumbnail(file, actionHandler, removedFrame.detached, removedFrame.selectMode);
			removedFrame.thumbnail().ifPresent(thumbnail -> frame.displayThumbnail(thumbnail));
			pane.getChildren().add(index, frame);
		}
	}

	private int frameIndexOf(AttachedFile file) {
		int index = -1;
		for (int i = 0; i < pane.getChildren().size(); i++) {
			Node node = pane.getChildren().get(i);
			if (node instanceof FileThumbnail && ((FileThumbnail) node).attachedFile.equals(file)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private static class LoadingFrame extends ThumbnailFrame {

		public LoadingFrame() {
			ProgressIndicator node = new ProgressIndicator();
			node.setPrefSize(70, 70);
			// Shifts the 70 px indicator by half of the space left over, centring it inside the
			// frame.
			node.setTranslateX((ThumbnailFrame.frameWidth(5) - 70) / 2);
			node.setTranslateY((ThumbnailFrame.frameHeight(5) - 70) / 2);
			node.setStyle("-fx-progress-color: #ECE9D8");
			getChildren().addAll(node);
		}
	}

	/**
	 * Mutations of the thumbnail view, meant to be called only through FilePanel.fx.
	 */
	public interface ThumbnailOps {

		void clear();

		void deselect();

		void lowlight(List<AttachedFile> files, double opacity);

		void cancelLowlight();

		void removeThumbnails(List<AttachedFile> files);

		void showLoadingFrames(int count, boolean prepend);

		void showAttachedFrames(List<AttachedFile> files, boolean detached, boolean selectMode);

		void showThumbnails(List<ThumbnailedFile> files);

		void replace(AttachedFile file);

		void showDndMessage();

		void markPublished(List<AttachedFile> files);

		void invertSelection();

	}
}
