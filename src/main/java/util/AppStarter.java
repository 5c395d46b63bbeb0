/*
 * Opens files in external programs and web addresses in the browser. open(File) maps the file
 * extension to an OfficeApplication and falls back to the desktop's default handler when there is
 * no match. openWith gets the executable from getApplicationFullPath, which prefers a path saved
 * in LocalConfiguration; otherwise it scans the drive roots for known install locations and saves
 * the first hit. open(File, String, Component) then starts the process, using the platform open
 * command on Mac, and shows a dialog when launching fails.
 */
package util;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import common.base.AppParams;
import common.base.util.FileUtils;
import common.base.util.Match;
import common.base.util.SystemUtils;
import common.swing.window.Dialogs;

import config.LocalConfiguration;

import java.awt.Component;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;

public class AppStarter {
	/**
	 * LocalConfiguration keys for the saved spreadsheet and word-processor executable paths;
	 * getApplicationFullPath fills them after a successful search.
	 */
	public static final String XLS_EDITOR_PATH = "xls-editor-path";
	public static final String DOC_EDITOR_PATH = "doc-editor-path";
    public static final String LIBRE_OFFICE_DIRECTORY = "libre-office-directory";

    /**
     * I/O errors from the default handler are only logged, with no message to the user.
     */
    public static void openDefault(File f) {
        try {
            Desktop.getDesktop().open(f);
        } catch (IOException e) {
            common.base.util.Log.write(e);
        }
    }

    /**
     * A file whose extension maps to no OfficeApplication goes straight to the default handler.
     */
    public static void open(File f) {
        Optional<OfficeApplication> oa = detectApplication(f);
        
        Match.match(oa)
            .some(a -> openWith(a, f))
            .none(() -> openDefault(f));
    }

    /**
     * fname is resolved relative to the application data folder.
     */
    public static void openWith(OfficeApplication app, String fname, Component parent) {
        openWith(app, new File(AppParams.dataDir(), fname), parent);
    }

    public static void openWith(OfficeApplication app, File f) {
        openWith(app, f, null);
    }

    public static void openWith(OfficeApplication app, File f, Component parent) {
        open(f, getApplicationFullPath(app, parent), parent);
    }

	/**
	 * When no program path is given, only Mac falls back to the default handler, and other systems
	 * do nothing.
	 */
	public static void open(File f, String app, Component parent) {
		if (app != null) {
			// Явно задан путь к запускаемому ексэ
			try {
				// -W makes the open command wait for the application to quit, and -a names the
				// application to use.
				if (SystemUtils.isMac()) {
					new ProcessBuilder("open", "-W", "-a",
						app, f.getAbsolutePath()).start();
				} else {
					new ProcessBuilder(app, f.getAbsolutePath()).start();
				}
			} catch (IOException e) {
				common.base.util.Log.write(e);
				Dialogs.message("Ошибка при запуске приложения", parent);
			}
		} else {
			// Нет пути к запускаемому ексэ
			if (SystemUtils.isMac()) {
				// В Маке берём приложение по умолчанию
				try {
					Desktop.getDesktop().open(f);
				} catch (IOException e) {
					common.base.util.Log.write(e);
					Dialogs.message("Ошибка при запуске приложения по умолчанию",
                        parent);
				}
			}
		}
	}

	/**
	 * Returns null when nothing is saved and the search finds nothing. Any app other than WORD or
	 * EXCEL skips the saved lookup, is searched with the word-processor list and is saved under
	 * DOC_EDITOR_PATH.
	 */
	public static String getApplicationFullPath(OfficeApplication app, Component parent) {
		String secondPartFilename = null;
		String programName = "";
		String commandTemplate = "";
		boolean excel = (app == OfficeApplication.EXCEL);
		if (app == OfficeApplication.WORD) {
			programName = "winword.exe";
			commandTemplate = "Word";
			String docPath = LocalConfiguration.self.getValue(DOC_EDITOR_PATH);
			// An empty saved value counts as missing and triggers a new search.
			if (docPath != null && !"".equals(docPath)) {
				secondPartFilename = docPath;
			}
		} else if (excel) {
			programName = "excel.exe";
			commandTemplate = "Excel";
			String xlsPath = LocalConfiguration.self.getValue(XLS_EDITOR_PATH);
			if (xlsPath != null && !"".equals(xlsPath)) {
				secondPartFilename = xlsPath;
			}
		}

		if (secondPartFilename == null) {
			secondPartFilename = searchOfficeApp(app);
			if (secondPartFilename != null) {
				// Saving the found path lets later calls skip the disk scan; a saved path is
				// returned without checking that it still exists.
				LocalConfiguration.storeValue(
					(excel ? XLS_EDITOR_PATH : DOC_EDITOR_PATH),
					secondPartFilename
				);
			}
		}
		return secondPartFilename;
	}

	/**
	 * Tries every suffix on one root before moving to the next root, so earlier roots win, and on
	 * a given root earlier list entries win.
	 */
	private static String searchOfficeApp(OfficeApplication app) {
        List<String> suffixes;

		if (app == OfficeApplication.EXCEL) {
			suffixes = ImmutableList.<String>builder()
				.add("\\Program Files\\Microsoft Office\\office11\\excel.exe")
				.add("\\Program Files\\Microsoft Office\\office12\\excel.exe")
				.add("\\Program Files\\Microsoft Office\\office13\\excel.exe")
				.add("\\Program Files\\Microsoft Office\\office14\\excel.exe")
                .add("\\Program Files\\Microsoft Office\\office15\\excel.exe")
                .add("\\Program Files\\Microsoft Office\\office16\\excel.exe")
                .add("\\Program Files\\Microsoft Office\\root\\office16\\excel.exe")
				.add("\\Program Files (x86)\\Microsoft Office\\office11\\excel.exe")
				.add("\\Program Files (x86)\\Microsoft Office\\office12\\excel.exe")
				.add("\\Program Files (x86)\\Microsoft Office\\office13\\excel.exe")
                .add("\\Program Files (x86)\\Microsoft Office\\office14\\excel.exe")
                .add("\\Program Files (x86)\\Microsoft Office\\office15\\excel.exe")
                .add("\\Program Files (x86)\\Microsoft Office\\office16\\excel.exe")
                .add("\\Program Files (x86)\\Microsoft Office\\root\\office16\\excel.exe")
                .add("\\Program Files\\LibreOffice 5\\program\\scalc.exe")
                .add("\\Program Files (x86)\\LibreOffice 5\\program\\scalc.exe")
                .add("\\Program Files\\LibreOffice 4\\program\\scalc.exe")
                .add("\\Program Files (x86)\\LibreOffice 4\\program\\scalc.exe")
                .add("\\Program Files\\LibreOffice 4.0\\program\\scalc.exe")
                .add("\\Program Files (x86)\\LibreOffice 4.0\\program\\scalc.exe")
                .add("\\Program Files\\LibreOffice 3.6\\program\\scalc.exe")
                .add("\\Program Files (x86)\\LibreOffice 3.6\\program\\scalc.exe")
				.build();
		} else {
			suffixes = ImmutableList.<String>builder()
				.add("\\Program Files\\Microsoft Office\\office11\\winword.exe")
				.add("\\Program Files\\Microsoft Office\\office12\\winword.exe")
				.add("\\Program Files\\Microsoft Office\\office13\\winword.exe")
                .add("\\Program Files\\Microsoft Office\\office14\\winword.exe")
                .add("\\Program Files\\Microsoft Office\\office15\\winword.exe")
                .add("\\Program Files\\Microsoft Office\\office16\\winword.exe")
                .add("\\Program Files\\Microsoft Office\\root\\office16\\winword.exe")
				.add("\\Program Files (x86)\\Microsoft Office\\office11\\winword.exe")
				.add("\\Program Files (x86)\\Microsoft Office\\office12\\winword.exe")
                .add("\\Program Files (x86)\\Microsoft Office\\office13\\winword.exe")
                .add("\\Program Files (x86)\\Microsoft Office\\office14\\winword.exe")
                .add("\\Program Files (x86)\\Microsoft Office\\office15\\winword.exe")
                .add("\\Program Files (x86)\\Microsoft Office\\office16\\winword.exe")
                .add("\\Program Files (x86)\\Microsoft Office\\root\\office16\\winword.exe")
                .add("\\Program Files\\LibreOffice 5\\program\\swriter.exe")
                .add("\\Program Files (x86)\\LibreOffice 5\\program\\swriter.exe")
                .add("\\Program Files\\LibreOffice 4\\program\\swriter.exe")
                .add("\\Program Files (x86)\\LibreOffice 4\\program\\swriter.exe")
                .add("\\Program Files\\LibreOffice 4.0\\program\\swriter.exe")
                .add("\\Program Files (x86)\\LibreOffice 4.0\\program\\swriter.exe")
                .add("\\Program Files\\LibreOffice 3.6\\program\\swriter.exe")
                .add("\\Program Files (x86)\\LibreOffice 3.6\\program\\swriter.exe")
				.build();
		}

		for(File f: File.listRoots()) {
			if (f.getAbsolutePath().length() > 1) {
				// Takes the drive prefix of each root, e.g. "C:" from "C:\"; one-character roots
				// such as "/" are skipped, so no path is found there.
				String disk = f.getAbsolutePath().substring(0, 2);
				for(String suffix: suffixes) {
					String fname = disk + suffix;
					if (new File(fname).exists()) {
						return fname;
					}
				}
			}
		}

		return null;
	}

	private static boolean is64bit() {
		// On Windows check for the ProgramFiles(x86) variable, elsewhere the 'os.arch' property
		if (System.getProperty("os.name").contains("Windows")) {
		    return (System.getenv("ProgramFiles(x86)") != null);
		} else {
			return (System.getProperty("os.arch").contains("64"));
		}
	}

	public static void openInBrowser(String url) {
		if (!Strings.isNullOrEmpty(url) && Desktop.isDesktopSupported()) {
			try {
				if (!(url.startsWith("http://") || url.startsWith("https://"))) {
					url = "http://" + url;
				}
				Desktop.getDesktop().browse(new URI(url));
			} catch (IOException | URISyntaxException | UnsupportedOperationException e) {
				common.base.util.Log.write(e);
		  	}
		}
	}

    /**
     * Only the extensions xls, docx and rtf map to an application; others such as xlsx or doc give
     * empty and fall to the default handler.
     */
    private static Optional<OfficeApplication> detectApplication(File file) {
		switch (FileUtils.getExt(file)) {
		case "xls":
			return Optional.of(OfficeApplication.EXCEL);
		case "docx":
        case "rtf":
			return Optional.of(OfficeApplication.WORD);
		default:
			return Optional.empty();
		}
    }
}
