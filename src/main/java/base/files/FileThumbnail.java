/*
 * Renders one attached file as a clickable JavaFX tile: a white 210 by 297 frame with a type
 * glyph, an optional preview image, a title and hover controls. Hovering reveals the controls and,
 * for files that exist, an open overlay that shows images in a popup and hands other files to the
 * desktop. The selectedProperty drives the checkbox glyph, its opacity and the tile's drop shadow.
 * Menu and choose actions are delegated to AttachedFileActions. displayThumbnail and thumbnail
 * rely on the frame staying at child index 0 and a preview image sitting at index 1.
 */
package base.files;

import static base.Dict.$;
import static base.files.FilePanel.fontAwesome;
import static base.files.model.AttachedFile.typeOf;
import static common.swing.util.Colors.GRAY_DARKER;
import static common.swing.util.Colors.MILD_BLUE_DARKER;
import static common.swing.util.Colors.RED;
import static common.swing.util.Colors.toFxColor;
import static javafx.application.Platform.runLater;
import static javafx.beans.binding.Bindings.and;
import static javafx.beans.binding.Bindings.not;
import static javafx.beans.binding.Bindings.or;
import static javafx.beans.binding.Bindings.when;
import static javafx.geometry.Pos.BOTTOM_CENTER;
import static javafx.scene.Cursor.HAND;
import static javafx.scene.Cursor.WAIT;
import static javafx.scene.paint.Color.WHITE;
import static javafx.scene.paint.Color.WHITESMOKE;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.BARS;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.CHECK_SQUARE_ALT;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.ENVELOPE_ALT;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.FILE_EXCEL_ALT;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.FILE_IMAGE_ALT;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.FILE_PDF_ALT;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.FILE_WORD_ALT;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.FILE_ZIP_ALT;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.FOLDER_OPEN_ALT;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.HAND_ALT_UP;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.PENCIL;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.SEARCH;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.SQUARE_ALT;
import static org.controlsfx.glyphfont.FontAwesome.Glyph.TRASH_ALT;

import base.files.model.AttachedFile;
import base.files.model.FileType;

import com.google.common.collect.ImmutableMap;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.Glow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.stage.Popup;
import javafx.stage.Screen;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;

import util.Log;

public class FileThumbnail extends StackPane {

	/**
	 * Only five file types have a glyph here; icon(FileType) falls back to FILE_IMAGE_ALT for any
	 * other type.
	 */
	public static final Map<FileType, FontAwesome.Glyph> ICONS = ImmutableMap.<FileType, FontAwesome.Glyph> builder().put(FileType.Image, FILE_IMAGE_ALT).put(FileType.Pdf, FILE_PDF_ALT).put(FileType.WordDoc, FILE_WORD_ALT)
			.put(FileType.ExcelDoc, FILE_EXCEL_ALT).put(FileType.Archive, FILE_ZIP_ALT).build();

	public static final int THUMBNAIL_WIDTH = 210;
	public static final int THUMBNAIL_HEIGHT = 297;

	/**
	 * A selected checkbox is fully opaque and dims slightly on hover, while other controls sit at
	 * .75 and become more transparent (.65) under the pointer.
	 */
	private static final double SELECTED_OPACITY = 1;
	private static final double SELECTED_HOVER_OPACITY = .9;
	private static final double HOVER_OPACITY = .65;
	private static final double NORMAL_OPACITY = .75;
	private static final Color BACKGROUND = Color.rgb(248, 247, 234);
	private static final Color CONTROL_BACKGROUND = Color.rgb(242, 177, 0);
	/**
	 * The open overlay also becomes more transparent on hover, going from .6 to .5.
	 */
	private static final double OPEN_HOVER_OPACITY = 0.5;
	private static final double OPEN_NORMAL_OPACITY = 0.6;
	private static final Color OPEN_BACKGROUND = Color.rgb(255, 187, 0);
	public static final Color ERRONEOUS_BACKGROUND = toFxColor(RED);
	public static final Color PUBLISHED_COLOR = toFxColor(MILD_BLUE_DARKER);

	public final AttachedFile attachedFile;
	private final AttachedFileActions actionHandler;
	public final boolean detached;
	public final boolean selectMode;
	private final DropShadow normalShadow = new DropShadow(10, FilePanel.BACKGROUND.darker());
	private final DropShadow selectedShadow = new DropShadow(10, OPEN_BACKGROUND);
	/**
	 * Kept as fields because openLinkIcon fills the open pane and openFile later swaps its cursor.
	 */
	private AnchorPane controls = new AnchorPane();
	private StackPane open = new StackPane();
	/**
	 * Selection state shared by the checkbox binding, isSelected, deselect and invertSelection.
	 */
	private SimpleBooleanProperty selectedProperty = new SimpleBooleanProperty();
	private static final Color ICON_COLOR = toFxColor(GRAY_DARKER);
	private static final Color TITLE_COLOR = new Color(.5, .5, .5, 1);
	/**
	 * Shared by title() and markPublished; the constructor's local VBox named title shadows it.
	 */
	Label title = new Label();

	public FileThumbnail(AttachedFile attachedFile, AttachedFileActions actionHandler, boolean detached, boolean selectMode) {
		this.attachedFile = attachedFile;
		this.actionHandler = actionHandler;
		this.detached = detached;
		this.selectMode = selectMode;
		// Created first because it is placed inside the frame and its visibility is also bound
		// further down.
		Node defaultIcon = fileIcon(attachedFile);
		setPrefSize(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
		setEffect(normalShadow);

		Node attachedFileFrame = new AttachedFileFrame(defaultIcon);
		Node openIcon = openLinkIcon(attachedFile);
		VBox title = title(attachedFile);
		// Child order matters: the frame must stay at index 0 because displayThumbnail casts it,
		// and a preview is later inserted at index 1 beneath the title, controls and overlay.
		getChildren().addAll(attachedFileFrame, title, controls(), openIcon);

		// The binding declares no dependencies, so it is never invalidated and keeps the value of
		// attachedFile.exists read on first evaluation.
		BooleanBinding exists = new BooleanBinding() {
			@Override
			protected boolean computeValue() {
				return attachedFile.exists;
			}
		};
		// Hovering an existing file swaps its glyph for the open overlay, while a missing file
		// keeps showing its red glyph. The visibility binding on the glyph here takes effect over
		// the one AttachedFileFrame set, because a property holds only one binding at a time.
		open.visibleProperty().bind(and(hoverProperty(), exists));
		defaultIcon.visibleProperty().bind(not(and(hoverProperty(), exists)));
		// Lets JavaFX reuse a bitmap of the tile when redrawing.
		setCache(true);
	}

	public VBox title(AttachedFile file) {
		// The spaces add padding around the name inside the label.
		title.setText(" " + file.name + " ");
		Color color;
		// An existing file gets a gray title. A missing file that is published gets blue, and a
		// missing file that is not published gets red.
		if (file.exists)
			color = TITLE_COLOR;
		else if (file.published)
			color = PUBLISHED_COLOR;
		else
			color = ERRONEOUS_BACKGROUND;
		title.setTextFill(color);
		title.setFont(new Font(12));
		title.setEffect(new Glow(.5));
		HBox hbox = new HBox();
		hbox.getChildren().addAll(title);
		hbox.setAlignment(BOTTOM_CENTER);
		hbox.setPadding(new Insets(0, 0, 5, 0));
		VBox vbox = new VBox(hbox);
		vbox.setAlignment(BOTTOM_CENTER);
		return vbox;
	}

	private StackPane openLinkIcon(AttachedFile file) {
		FontAwesome.Glyph iconType = SEARCH;
		// Images get a magnifier glyph; any other type uses its ICONS entry.
		if (file.type != FileType.Image)
			iconType = ICONS.get(file.type);
		Rectangle bgRect = createRect(60, 25);
		bgRect.setFill(OPEN_BACKGROUND);
		Glyph openIcon = fontAwesome().create(iconType).size(42).color(WHITE);
		open.getChildren().addAll(bgRect, openIcon);
		// Opens the file returned by invFile(), not whatever the tile shows.
		open.setOnMouseClicked((e) -> openFile(file.invFile()));
		// Only the rectangle and glyph receive clicks, not the empty corners of the pane.
		open.setPickOnBounds(false);
		open.setCursor(HAND);
		open.opacityProperty().bind(when(open.hoverProperty()).then(OPEN_HOVER_OPACITY).otherwise(OPEN_NORMAL_OPACITY));
		return open;
	}

	private void installButtonHoverEffect(Node node) {
		node.opacityProperty().bind(when(node.hoverProperty()).then(HOVER_OPACITY).otherwise(NORMAL_OPACITY));
	}

	private void openFile(File f) {
		// The cursor shows WAIT while the file opens, and each branch's finally block restores
		// HAND even if the open fails.
		open.setCursor(WAIT);

		// The branch depends on the extension of the file name rather than on attachedFile.type.
		if (typeOf(f.getName()) == FileType.Image) {
			try {
				showImage(f);
			} finally {
				open.setCursor(HAND);
			}
		} else {
			try {
				// Uses the AWT Desktop API to open the file in its associated application; an
				// IOException is only logged.
				Desktop.getDesktop().open(f);
			} catch (IOException e) {
				Log.write(e);
			} finally {
				open.setCursor(HAND);
			}
		}
	}

	private void showImage(File f) {
		try (FileInputStream is = new FileInputStream(f)) {
			Image img = new Image(is);
			ImageView view = new ImageView(img);
			view.setPreserveRatio(true);

			double imgWidth = img.getWidth();
			double imgHeight = img.getHeight();

			Rectangle2D screen = Screen.getPrimary().getVisualBounds();
			double screenWidth = screen.getWidth();
			double screenHeight = screen.getHeight();

			// Only the height is constrained, and preserveRatio scales the height to match the
			// width. Example: a 1000 by 3000 image on a 1080-high screen gets a width of
			// 1000*1080/3000 = 360.
			if (imgHeight > screenHeight)
				imgWidth = (imgWidth * screenHeight) / imgHeight;
			view.setFitWidth(imgWidth);

			Popup popup = new Popup();
			popup.setAutoHide(true);
			popup.setHideOnEscape(true);
			ObservableList<Node> children = popup.getContent();
			children.add(view);
			// The x offset centers the possibly reduced width on the primary screen.
			popup.show(this, (screenWidth - imgWidth) / 2, (screenHeight - imgHeight) / 2);
			// The popup closes on click, on Escape, or when it loses focus through auto-hide.
			view.setOnMouseClicked((e) -> popup.hide());
		} catch (IOException e) {
			Log.write(e);
		}
	}

	private AnchorPane controls() {
		// The choose button appears only in select mode, between the checkbox and the options
		// button.
		if (selectMode)
			controls.getChildren().addAll(checkboxButton(), selectButton(), optionsButton());
		else
			controls.getChildren().addAll(checkboxButton(), optionsButton());
		return controls;
	}

	private StackPane checkboxButton() {
		Glyph checkboxIcon = fontAwesome().create(SQUARE_ALT).size(14).color(WHITE);
		// Clicking toggles the selection, and the glyph switches between an empty and a checked
		// square.
		checkboxIcon.setOnMouseClicked((e) -> selectedProperty.set(!selectedProperty.get()));
		checkboxIcon.iconProperty().bind(when(selectedProperty).then(CHECK_SQUARE_ALT).otherwise(SQUARE_ALT));
		StackPane btn = new StackPane();
		Rectangle bgRect = createRect(17, 5);
		btn.getChildren().addAll(bgRect, checkboxIcon);
		// The checkbox stays visible while the tile is selected, even when the pointer leaves the
		// tile.
		btn.visibleProperty().bind(or(hoverProperty(), selectedProperty));
		btn.opacityProperty().bind(when(selectedProperty).then(when(btn.hoverProperty()).then(SELECTED_HOVER_OPACITY).otherwise(SELECTED_OPACITY)).otherwise(when(btn.hoverProperty())
				.then(HOVER_OPACITY).otherwise(NORMAL_OPACITY)));
		AnchorPane.setLeftAnchor(btn, 5d);
		AnchorPane.setTopAnchor(btn, 5d);
		// The tile's effect is bound here, which overrides the constructor's setEffect and blocks
		// direct setEffect calls from then on.
		this.effectProperty().bind(when(selectedProperty).then(selectedShadow).otherwise(normalShadow));
		return btn;
	}

	private StackPane selectButton() {
		Glyph selectIcon = fontAwesome().create(HAND_ALT_UP).size(12.5).color(WHITE);
		StackPane btn = new StackPane(createRect(17, 5), selectIcon);
		btn.visibleProperty().bind(hoverProperty());
		btn.setOnMouseClicked((e) -> choose());
		installButtonHoverEffect(btn);
		// 27 places it right of the checkbox: 5 margin plus a 17-wide button plus a 5 gap.
		AnchorPane.setLeftAnchor(btn, 27d);
		AnchorPane.setTopAnchor(btn, 5d);
		return btn;
	}

	private StackPane optionsButton() {
		Glyph optionsIcon = fontAwesome().create(BARS).size(13).color(WHITE);
		StackPane btn = new StackPane(createRect(17, 5), optionsIcon);
		btn.visibleProperty().bind(hoverProperty());
		btn.setOnMouseClicked((e) -> showOptions(btn));
		installButtonHoverEffect(btn);
		AnchorPane.setRightAnchor(btn, 5d);
		AnchorPane.setTopAnchor(btn, 5d);
		return btn;
	}

	private void showOptions(Node btn) {
		// A new menu is built on each click, so each item's action always targets this tile's
		// file.
		MenuItem renameItem = menuItem($("rename"), PENCIL, () -> actionHandler.rename(attachedFile));
		MenuItem removeItem = menuItem($("remove"), TRASH_ALT, () -> actionHandler.remove(attachedFile));
		MenuItem showFile = menuItem($("showFile"), FOLDER_OPEN_ALT, () -> actionHandler.showFile(attachedFile));
		MenuItem sendByEmail = menuItem($("sendByEmail"), ENVELOPE_ALT, () -> actionHandler.sendByEmail(attachedFile));

		ContextMenu options = new ContextMenu();
		options.getItems().add(showFile);
		options.getItems().add(sendByEmail);
		options.getItems().add(new SeparatorMenuItem());
		options.getItems().add(renameItem);
		options.getItems().add(new SeparatorMenuItem());
		options.getItems().add(removeItem);
		// Anchored on the tile's right side, the negative x offset pulls the menu back to the
		// button's x position, and the y offset places it 21 below the button's top.
		options.show(this, Side.RIGHT, -getWidth() + btn.getLayoutX(), btn.getLayoutY() + 21);
	}

	private MenuItem menuItem(String text, FontAwesome.Glyph icon, Runnable action) {
		Glyph iconAsNode = icon(icon);
		iconAsNode.setPadding(new Insets(0, 5, 0, 0));
		Label l = new Label(text, iconAsNode);
		MenuItem item = new CustomMenuItem(l);
		item.setOnAction((e) -> action.run());
		// The glyph color follows hover on the label, not on the menu item.
		iconAsNode.textFillProperty().bind(when(l.hoverProperty()).then(WHITESMOKE).otherwise(ICON_COLOR));
		return item;
	}

	private static Glyph icon(FontAwesome.Glyph icon) {
		// fileIcon later resizes this glyph to 45.
		return fontAwesome().create(icon).size(18);
	}

	public static FontAwesome.Glyph icon(FileType type) {
		return ICONS.getOrDefault(type, FILE_IMAGE_ALT);
	}

	private Node thumbnailNode(Image img) {
		ImageView view = new ImageView(img);
		view.setFitWidth(THUMBNAIL_WIDTH);
		view.setPreserveRatio(true);
		view.setSmooth(true);
		return view;
	}

	/**
	 * Each call inserts another preview at index 1 above the slightly faded frame. The title,
	 * controls and overlay stay on top.
	 */
	public void displayThumbnail(Image thumbnail) {
		((AttachedFileFrame) getChildren().get(0)).setOpacity(.95f);
		getChildren().add(1, thumbnailNode(thumbnail));
	}

	public Optional<Image> thumbnail() {
		// Index 1 holds the title VBox until a preview is added, so the instanceof check returns
		// empty for tiles without a preview.
		if (getChildren().size() >= 2) {
			Node node = getChildren().get(1);
			if (node instanceof ImageView)
				return Optional.of(((ImageView) node).getImage());
		}
		return Optional.empty();
	}

	public void deselect() {
		// Posts the change to the JavaFX application thread instead of changing the property on
		// the caller's thread.
		runLater(() -> selectedProperty.set(false));
	}

	public void markPublished() {
		// Changes only the title color; the glyph keeps the color it got at construction.
		title.setTextFill(PUBLISHED_COLOR);
	}

	private Glyph fileIcon(AttachedFile file) {
		// An existing file gets the pale tile color, while a missing one is red. The inner shadow
		// uses a darker shade of the same color.
		Color c = file.exists ? BACKGROUND : ERRONEOUS_BACKGROUND;
		Glyph g = icon(icon(file.type)).color(c).size(45);
		g.setEffect(new InnerShadow(3, c.darker()));
		return g;
	}

	/**
	 * Builds a square of side size with rounded corners; every control background uses it.
	 */
	private Rectangle createRect(double size, int arc) {
		Rectangle r = new Rectangle(size, size, CONTROL_BACKGROUND);
		r.setArcWidth(arc);
		r.setArcHeight(arc);
		return r;
	}

	public boolean isSelected() {
		return selectedProperty.get();
	}

	private void choose() {
		actionHandler.choose(attachedFile);
	}

	public void invertSelection() {
		selectedProperty.set(!selectedProperty.get());
	}

	private static class AttachedFileFrame extends StackPane {
		public AttachedFileFrame(Node defaultIcon) {
			Rectangle rect = new Rectangle(THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
			rect.setFill(WHITE);
			getChildren().addAll(rect, defaultIcon);
			defaultIcon.visibleProperty().bind(not(rect.hoverProperty()));
			// The frame only catches clicks on its rectangle and glyph, not on empty areas of the
			// pane.
			setPickOnBounds(false);
		}
	}
}
