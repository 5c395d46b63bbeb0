/*
 * Writes POI workbooks to disk and opens them with Excel. saveToFile resolves a bare name against
 * the application data directory, creates missing parent directories, writes the workbook and
 * closes the stream even when writing fails. saveAndOpenWithExcel adds a timestamped .xls name and
 * reports IO errors in an error dialog instead of throwing.
 */
package util.excel;

import com.google.common.io.Files;

import common.base.AppParams;
import common.base.util.FileUtils;
import common.swing.window.Dialogs;

import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import util.AppStarter;
import util.OfficeApplication;
import util.datetime.DateUtil;

public class ExcelUtils {
	public static final String EXCEL_OUTPUT_PATH = "report/excel";

	/**
	 * Поток закрывается.
	 * @param filename
	 * @param wb
	 * @throws IOException
	 */
	public static void saveToFile(final String filename, final HSSFWorkbook wb) throws IOException {
		saveToFile(wb, new File(AppParams.dataDir(), filename));
	}

	/**
	 * Поток закрывается.
	 * @param wb
	 * @param file
	 * @throws IOException
	 */
	public static void saveToFile(final HSSFWorkbook wb, final File file) throws IOException {
		Files.createParentDirs(file);
		FileOutputStream fileOut = null;
		try {
			fileOut = new FileOutputStream(file);
			wb.write(fileOut);
		} finally {
			FileUtils.closeQuietly(fileOut);
		}
	}

	public static void saveAndOpenWithExcel(HSSFWorkbook workbook, final String baseFileName, final String path, final Component parent) {
		final String targetFileName = constructFilenameForExcel(baseFileName);
		saveAndOpenWithExcel(workbook, path + '/' + targetFileName, parent);
	}

	public static void saveAndOpenWithExcel(HSSFWorkbook workbook, final String fullPath, final Component parent) {
		try {
			saveToFile(fullPath, workbook);
			AppStarter.openWith(OfficeApplication.EXCEL, fullPath, parent);
		} catch (IOException e) {
			Dialogs.error("Ошибка при сохранении Excel-файла: " + e.getMessage(), parent);
		}
	}

	public static String constructFilenameForExcel(final String baseName) {
		final StringBuilder sb = new StringBuilder();
		// Example: base "ExcelView" gives "ExcelView_", then the current timestamp string, then
		// ".xls".
		sb.append(baseName).append("_").append(DateUtil.getCurrentTimestampString()).append(".xls");
		return sb.toString();
	}

}
