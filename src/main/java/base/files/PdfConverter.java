/*
 * Converts rtf, doc, docx, xls and xlsx files to PDF through JODConverter, using one shared
 * LocalOfficeManager that is built and started on the first conversion. The office home comes from
 * the libre-office-directory setting, or from detection when that setting is empty. Detection
 * first searches the usual Windows install folders and otherwise uses the library's default.
 * convertToPdf reuses the manager and restarts it if it has stopped, for example after shutdown.
 * Office failures are wrapped into PdfConvertException, or into LibreOfficeNotFoundException when
 * the cause names officeHome.
 */
package base.files;

import base.files.model.LibreOfficeNotFoundException;
import base.files.model.PdfConvertException;

import com.google.common.collect.ImmutableSet;

import common.base.util.FileUtils;
import common.base.util.Log;

import config.LocalConfiguration;

import java.io.File;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.jodconverter.core.office.OfficeException;
import org.jodconverter.core.office.OfficeUtils;
import org.jodconverter.local.JodConverter;
import org.jodconverter.local.office.LocalOfficeManager;
import org.jodconverter.local.office.LocalOfficeUtils;

public enum PdfConverter {
	INST;

	/**
	 * Extensions are matched exactly against these lowercase entries.
	 */
	private static final Set<String> JOD_EXTENSIONS = ImmutableSet.of("rtf", "docx", "doc", "xls", "xlsx");
	private static final String EXECUTABLE_WINDOWS = "program/soffice.exe";
	/**
	 * Built at most once and reused for every later conversion.
	 */
	private transient LocalOfficeManager officeManager;
	/**
	 * Caches the result of the Windows folder search. A null result is not stored, so the search
	 * runs again on the next attempt.
	 */
	private static File officeHome;

	public static boolean canConvert(File file) {
		final String ext = FileUtils.getExt(file);
		return JOD_EXTENSIONS.contains(ext);
	}

	public static void shutdown() {
		Log.debug(() -> "Shutdown LocalOfficeManager", PdfConverter.class);
		OfficeUtils.stopQuietly(INST.officeManager);
	}

	public static Optional<File> convertToPdf(File file, File targetDir) throws PdfConvertException {
		Log.debug(() -> "Convert " + file.getAbsolutePath() + " to PDF in " + targetDir.getAbsolutePath(), PdfConverter.class);
		return INST.convert(file, targetDir);
	}

	private void ensureOfficeManagerStarted() throws OfficeException, LibreOfficeNotFoundException {
		if (officeManager == null) {
			String officeDir = LocalConfiguration.self.getString("libre-office-directory");
			// An empty setting switches to detection. A non-empty setting is passed to the builder
			// without being checked.
			if (officeDir.isEmpty()) {
				File officeHome = findOfficeHome();
				if (officeHome == null)
					throw new LibreOfficeNotFoundException("Couldn't detect LibreOffice location");
				officeManager = LocalOfficeManager.builder().officeHome(officeHome).install().build();
			} else
				officeManager = LocalOfficeManager.builder().officeHome(officeDir).install().build();
		}
		// Runs on each conversion, so a manager stopped by shutdown is started again.
		if (!officeManager.isRunning()) {
			Log.debug(() -> "Starting LocalOfficeManager", getClass());
			officeManager.start();
		}
	}

	/** Looks in the usual Windows install directories before falling back to LocalOfficeUtils.getDefaultOfficeHome. */
	private File findOfficeHome() {
		if (officeHome != null)
			return officeHome;
		String pFiles = System.getenv("ProgramFiles");
		String pFiles86 = System.getenv("ProgramFiles(x86)");
		// ProgramFiles and ProgramFiles(x86) match and contain " (x86)" when a 32-bit JVM runs on
		// 64-bit Windows. Stripping the suffix then gives the 64-bit folder, e.g. "C:\Program
		// Files (x86)" becomes "C:\Program Files".
		if (pFiles != null && pFiles.equals(pFiles86) && pFiles.contains(" (x86)")) {
			String pFiles64 = pFiles.replace(" (x86)", "");
			// Candidates are tried in the listed order, and the first folder containing
			// program/soffice.exe wins. If none matches, the result is null and the caller throws
			// LibreOfficeNotFoundException.
			officeHome = findOfficeHome("program/soffice.exe",
					pFiles64 + File.separator + "LibreOffice",
					pFiles64 + File.separator + "LibreOffice 5",
					pFiles86 + File.separator + "LibreOffice 5",
					pFiles86 + File.separator + "OpenOffice 4",
					pFiles64 + File.separator + "LibreOffice 4",
					pFiles86 + File.separator + "LibreOffice 4",
					pFiles64 + File.separator + "LibreOffice 3",
					pFiles86 + File.separator + "LibreOffice 3",
					pFiles86 + File.separator + "OpenOffice.org 3");
			return officeHome;
		}
		return LocalOfficeUtils.getDefaultOfficeHome();
	}

	private static File findOfficeHome(String executable, String... locations) {
		// Each location is treated as a folder and kept only if the executable exists beneath it
		// as a regular file.
		return Stream.of(locations)
				.map(File::new)
				.filter(dir -> new File(dir, executable).isFile())
				.findFirst()
				.orElse(null);
	}

	private Optional<File> convert(File file, File targetDir) throws PdfConvertException {
		try {
			ensureOfficeManagerStarted();
			// The PDF keeps the source file's base name and is written into targetDir.
			File targetFile = new File(targetDir, FileUtils.replaceExt(file, "pdf"));
			JodConverter.convert(file).to(targetFile).execute();
			return Optional.of(targetFile);
		} catch (IllegalStateException e) {
			// An IllegalStateException whose message mentions officeHome is reported as missing
			// LibreOffice, and any other one becomes a conversion failure.
			if (e.getMessage() != null && e.getMessage().contains("officeHome"))
				throw new LibreOfficeNotFoundException(e);
			throw new PdfConvertException(e);
		} catch (OfficeException e) {
			throw new PdfConvertException(e);
		}
	}
}
