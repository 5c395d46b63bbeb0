/*
 * Puts a scan button in the UI and drives a scanner through the mmscomputing scanner API. The
 * button can be a split button or a flat icon button with a drop-down, and both share the same
 * menu items. getScanner creates the scanner once and attaches the listener. scan() records
 * whether the device dialog should show, selects the stored device and calls acquire. The listener
 * applies settings when the device negotiates and, for each acquired image, writes a JPEG under
 * the data directory and passes it to the Consumer. The chosen device name and settings are kept
 * in LocalConfiguration under the two keys and restored by the constructor.
 */
package base.files;

import base.Dict;

import bl.Configuration;

import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.jidesoft.swing.JideSplitButton;

import common.base.AppParams;
import common.base.EqChain;
import common.base.json.JsonBuilder;
import common.base.json.JsonObj;
import common.base.util.Match;
import common.swing.component.MyFlatButton;
import common.swing.component.MyLabel;
import common.swing.component.combobox.MyCombobox;
import beans.field.NumberField;
import common.swing.component.list.MyList;
import common.swing.form.FormBuilder;
import common.swing.quickedit.QuickEdit;
import common.swing.util.MySwingWorker;
import common.swing.util.Swing;

import config.LocalConfiguration;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import uk.co.mmscomputing.device.scanner.Scanner;
import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOException;
import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;
import uk.co.mmscomputing.device.scanner.ScannerListener;
import uk.co.mmscomputing.device.twain.TwainImageLayout;
import uk.co.mmscomputing.device.twain.TwainSource;

import util.Log;
import util.Messenger;

public class Scan {

	/**
	 * Resolution is 150 DPI; the other four values are in millimetres (see inches()), giving an
	 * area at the origin of 210 x 297 mm, the A4 size. setScanOptions leaves the device's layout
	 * alone while the layout still equals this one.
	 */
	public static final Settings DEFAULT_SETTINGS = new Settings(150, 0, 0, 210, 297);

	/**
	 * LocalConfiguration keys; the device key holds the device name and the settings key holds
	 * Settings.toJson().
	 */
	public static final String SCANNER_DEVICE = "scanner_device";
	public static final String SCANNER_SETTINGS = "scanner_settings";

	@FunctionalInterface
	public interface Consumer {
		void scanCompleted(File file);
	}

	private final Consumer scanConsumer;
	private JideSplitButton splitButton;
	private JButton iconButton;
	/**
	 * Scans with show=true, so the device's own dialog opens during negotiation.
	 */
	private JMenuItem scanDialogItem = Swing.menuItem(Dict.$("showScanForm"), () -> scan(true));
	private JMenuItem selectScannerDeviceItem = Swing.menuItem(Dict.$("selectDevice"), this::selectDevice);
	private JMenuItem scanSettingsItem = Swing.menuItem(Dict.$("settings"), this::showScanSettings);
	/**
	 * Filled on first use by getScanner and reused afterwards, so the listener is registered only
	 * once.
	 */
	private volatile Scanner scannerInst;
	/**
	 * Written by scan() just before acquire and read by the listener at NEGOTIATE, so each
	 * acquisition uses the flag of the call that started it.
	 */
	private volatile boolean showGui;
	/**
	 * Empty means no device has been chosen, and the scanner's own selection is used.
	 */
	private Optional<String> currentDeviceName;
	/**
	 * Empty means DEFAULT_SETTINGS apply; it is set only when the settings popup is confirmed or
	 * JSON was restored.
	 */
	private Optional<Settings> currentSettings;

	/**
	 * Immutable scan settings: resolution in DPI, and left, top, width and height in millimetres.
	 */
	private static class Settings {
		public final int resolution, left, top, width, height;

		public Settings(int resolution, int left, int top, int width, int height) {
			this.resolution = resolution;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}

		/**
		 * Key names must match those read back in restoreSettingsFromJson, or restored settings
		 * will not match what was stored.
		 */
		public String toJson() {
			JsonBuilder builder = new JsonBuilder();
			builder.field("resolution", resolution);
			builder.field("left", left);
			builder.field("top", top);
			builder.field("width", width);
			builder.field("height", height);
			return builder.toString();
		}

		/**
		 * Compares only the four layout values and ignores resolution, so settings that change
		 * only the DPI still count as the default layout.
		 */
		private boolean equalLayout(Settings o) {
			return EqChain.start()
					.eq(left, o.left)
					.eq(top, o.top)
					.eq(width, o.width)
					.eq(height, o.height)
					.result();
		}

	}

	/**
	 * If the stored JSON does not parse, currentSettings stays empty and defaults are used.
	 */
	public Scan(Consumer scanConsumer) {
		this.scanConsumer = scanConsumer;
		currentSettings = LocalConfiguration.getStringOpt(SCANNER_SETTINGS).flatMap(this::restoreSettingsFromJson);
		currentDeviceName = LocalConfiguration.getStringOpt(SCANNER_DEVICE);
	}

	private Optional<Settings> restoreSettingsFromJson(String json) {
		return JsonObj.parse(json).map(obj -> new Settings(
				obj.getInt("resolution"),
				obj.getInt("left"),
				obj.getInt("top"),
				obj.getInt("width"),
				obj.getInt("height")));
	}

	/**
	 * Loaded from the classpath relative to this class's package.
	 */
	private ImageIcon scannerIcon() {
		return new ImageIcon(Scan.class.getResource("resources/scanner.png"));
	}

	/**
	 * Created lazily and then cached; a click on the main part scans without the device dialog,
	 * and the arrow opens the three menu items.
	 */
	public JideSplitButton splitButton() {
		if (splitButton == null) {
			splitButton = new JideSplitButton(Dict.$("scan"), scannerIcon());
			splitButton.add(scanDialogItem);
			splitButton.addSeparator();
			splitButton.add(selectScannerDeviceItem);
			splitButton.add(scanSettingsItem);
			splitButton.addActionListener(e -> scan(false));
			splitButton.setFocusable(false);
		}
		return splitButton;
	}

	/**
	 * Compact alternative to splitButton(); a click scans directly, and the popup reuses the same
	 * menu items.
	 */
	public JButton iconButton() {
		if (iconButton == null) {
			iconButton = MyFlatButton.flatIconButton(scannerIcon(), Dict.$("scan"), () -> scan(false));
			Swing.attachDropDownMenuToRightButton(
					Swing.popupMenu(scanDialogItem, null, selectScannerDeviceItem, scanSettingsItem),
					iconButton);
		}
		return iconButton;
	}

	/**
	 * The split button wins if splitButton() was ever called; if neither button was created this
	 * returns null. Popups and messages are anchored on the result.
	 */
	private Component button() {
		return splitButton == null ? iconButton : splitButton;
	}

	/**
	 * Fetches device names through MySwingWorker, and any failure goes to displayScannerError. If
	 * there are no devices, a message is shown. Otherwise a popup list opens with the first item
	 * preselected, and confirming it stores the selection.
	 */
	private void selectDevice() {
		MySwingWorker.exec(this::getDeviceList)
				.onFailure(this::displayScannerError)
				.onSuccess(devices -> {
					if (devices.isEmpty()) {
						showNoScannersMessage();
					} else {
						MyList deviceList = MyList.of(devices).selectFirstItem();
						FormBuilder form = new FormBuilder("fill:100dlu:grow");
						form.panel(deviceList);
						QuickEdit.builder(form, button(), () ->
								selectDevice(deviceList.selected())
						)
								.position(popupPosition())
								.show();
					}
				});
	}

	/**
	 * The icon button's popup opens down-left and the split button's opens straight down.
	 */
	private QuickEdit.Position popupPosition() {
		return button() == iconButton ? QuickEdit.Position.DownLeft : QuickEdit.Position.Down;
	}

	private void showNoScannersMessage() {
		Messenger.error(Dict.$("msg.noScannersFound"), SwingUtilities.getWindowAncestor(button()));
	}

	/**
	 * Keeps memory and configuration in step: a name is stored, and an empty selection deletes the
	 * key so the next constructor restores no device.
	 */
	private void selectDevice(Optional<String> deviceNameOpt) {
		currentDeviceName = deviceNameOpt;
		Match.match(deviceNameOpt)
				.some(name -> LocalConfiguration.storeValue(SCANNER_DEVICE, name))
				.none(() -> LocalConfiguration.delete(SCANNER_DEVICE));
	}

	private void displayScannerError(Throwable e) {
		Messenger.error(Dict.$("error.scanner") + "\n\n" + e.getMessage(), button());
	}

	/**
	 * May throw ScannerIOException, which the worker in selectDevice reports through onFailure.
	 */
	private List<String> getDeviceList() throws ScannerIOException {
		return ImmutableList.copyOf(getScanner().getDeviceNames());
	}

	/**
	 * Builds the settings popup and seeds it from the current or default values. The number bounds
	 * are in millimetres. Confirming replaces currentSettings and stores its JSON. The validation
	 * result is empty only when all four number fields pass validateValue.
	 */
	private void showScanSettings() {
		MyCombobox resolutionBox = MyCombobox.of(75, 150, 200, 300, 600, 1200);
		NumberField leftField = NumberField.bounded(-50, 200);
		NumberField topField = NumberField.bounded(-50, 300);
		NumberField widthField = NumberField.bounded(10, 300);
		NumberField heightField = NumberField.bounded(10, 400);

		Settings s = currentSettings.orElse(DEFAULT_SETTINGS);
		resolutionBox.setSelected(s.resolution);
		leftField.setInt(s.left);
		topField.setInt(s.top);
		widthField.setInt(s.width);
		heightField.setInt(s.height);

		FormBuilder form = new FormBuilder("$label, $lcgap, $field");
		form.complexField(MyLabel.label(Dict.$("resolution")), resolutionBox, MyLabel.label("DPI"));
		form.flatSeparator();

		QuickEdit.quickEdit(form, button(), () -> {
			Settings newSettings = new Settings((int) resolutionBox.getSelected(),
					leftField.getInt(), topField.getInt(), widthField.getInt(), heightField.getInt());
			currentSettings = Optional.of(newSettings);
			LocalConfiguration.storeValue(SCANNER_SETTINGS, newSettings.toJson());
		})
				.position(popupPosition())
				.width(180)
				.validation(() -> validate(leftField, topField, widthField, heightField) ?
						Optional.empty() : Optional.of(""))
				.show();
	}

	private boolean validate(NumberField leftField, NumberField topField, NumberField widthField, NumberField heightField) {
		return leftField.validateValue() && topField.validateValue() && widthField.validateValue() && heightField.validateValue();
	}

	private MyLabel mm() {
		return MyLabel.create(Dict.$("mm"));
	}

	/**
	 * showGui is set before acquire because the listener reads it during negotiation. When there
	 * are no device names, the message is shown and nothing is acquired. A ScannerIOException is
	 * only logged, so the user sees no error for it.
	 */
	private void scan(boolean show) {
		showGui = show;
		try {
			Scanner s = getScanner();
			if (s.getDeviceNames().length == 0) {
				showNoScannersMessage();
			} else {
				if (currentDeviceName.isPresent()) {
					s.select(currentDeviceName.get());
				}
				s.acquire();
			}
		} catch (ScannerIOException e) {
			Log.write(e);
		}
	}

	/**
	 * Reacts to scanner events by type. An acquired image is saved and then cleared from the
	 * metadata in the finally block, so the reference is dropped even if saving throws.
	 * Negotiation applies the options. State changes are printed only in dev mode, and exceptions
	 * are logged.
	 */
	private ScannerListener scannerStateListener() {
		return (type, metadata) -> {
			if (type.equals(ScannerIOMetadata.ACQUIRED)) {
				try {
					saveScanImage(metadata.getImage());
				} finally {
					metadata.setImage(null);
				}
			} else if (type.equals(ScannerIOMetadata.NEGOTIATE)) {
				ScannerDevice device = metadata.getDevice();
				setScanOptions(device, showGui);
			} else if (type.equals(ScannerIOMetadata.STATECHANGE)) {
				if (Configuration.dev()) {
					System.err.println(metadata.getStateStr());
					if (metadata.isFinished()) {
						System.out.println("Finished");
					}
				}
			} else if (type.equals(ScannerIOMetadata.EXCEPTION)) {
				Log.write(metadata.getException());
			}
		};
	}

	/**
	 * Applies the resolution and the show-dialog flag, and writes a TWAIN layout only when it
	 * differs from the default. Right and bottom are edges, not sizes. For example, left 10, top
	 * 20, width 190 and height 250 give 0.394, 0.787, 7.874 (200/25.4) and 10.63 (270/25.4)
	 * inches. Any exception, including a failed cast to TwainSource, is logged.
	 */
	private void setScanOptions(ScannerDevice device, boolean showGui) {
		try {
			Settings settings = currentSettings.orElse(DEFAULT_SETTINGS);
			device.setShowUserInterface(showGui);
			device.setShowProgressBar(true);
			device.setResolution(settings.resolution);
			if (!settings.equalLayout(DEFAULT_SETTINGS)) {
				TwainImageLayout layout = new TwainImageLayout((TwainSource) device);
				layout.get(); // reads the current layout values
				layout.setLeft(inches(settings.left));
				layout.setTop(inches(settings.top));
				layout.setRight(inches(settings.left + settings.width));
				layout.setBottom(inches(settings.top + settings.height));
				layout.set(); // writes the layout values
			}
		} catch (Exception e) {
			Log.write(e);
		}
	}

	/**
	 * The name has a resolution of one second, so a second image in the same second gets the same
	 * name and replaces the file. createParentDirs makes the temp directory when it is missing. If
	 * any step throws, the error is logged and the consumer is not called.
	 */
	private void saveScanImage(BufferedImage image) {
		try {
			ZonedDateTime now = ZonedDateTime.now();
			String imgFile = "scan_" + now.format(DateTimeFormatter.ofPattern("yyMMdd_HHmmss")) + ".jpg";
			File scanDir = new File(AppParams.dataDir(), "temp");
			File scanFile = new File(scanDir, imgFile);
			Files.createParentDirs(scanFile);
			ImageIO.write(image, "jpg", scanFile);
			scanConsumer.scanCompleted(scanFile);
		} catch (Exception e) {
			Log.write(e);
		}
	}

	/**
	 * 25.4 mm make one inch; for example, 210 mm gives about 8.27 inches.
	 */
	private double inches(int millimeters) {
		return millimeters / 25.4;
	}

	/**
	 * The listener is added only when the instance is created, so repeated calls never register it
	 * twice.
	 */
	private Scanner getScanner() {
		if (scannerInst == null) {
			scannerInst = Scanner.getDevice();
			scannerInst.addListener(scannerStateListener());
		}
		return scannerInst;
	}

}
