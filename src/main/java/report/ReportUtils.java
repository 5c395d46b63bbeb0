package report;

import bl.calc.Processor;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.util.FileUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;

import core.AppCore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import report.model.Datasource;

/**
 * Paths, template lookup and output file naming for reports.
 */
public class ReportUtils {
    public static final String REPORT_OUTPUT_PATH = "report";
    public static final String RTF_OUTPUT_PATH = "report/rtf";
    public static final String DOC_OUTPUT_PATH = "report/doc";
    public static final String PDF_OUTPUT_PATH = "report/pdf";
    public static final String CUSTOM_TEMPLATE_DIR = "templates";
    public static final String DRAFT_TEMPLATE_DIR = "templates/drafts";

    /**
     * Group 1 is the base name, group 2 a one- or two-digit copy number, group 3 the extension.
     * Since group 1 is greedy, "act123.rtf" gives base "act1" and number 23.
     */
    public static final Pattern cloneTemplatePattern = Pattern.compile("^(.+)(\\d?\\d)\\.(xls|rtf|docx)$");

    /**
     * Path relative to dataDir/templates; the template must lie under that folder.
     */
    public static Path getTemplatePath(File template) {
        return new File(AppParams.dataDir(), CUSTOM_TEMPLATE_DIR).toPath().relativize(template.toPath());
    }

    /**
     * Collects template paths relative to the templates folder with "/" separators. The md5 folder
     * is skipped, and an unreadable folder is ignored.
     */
    public static void traverseCustomTemplateDir(File customTemplateDir, List<String> templates) {
        File[] files = customTemplateDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (!"md5".equals(file.getName())) {
                    traverseCustomTemplateDir(file, templates);
                }
            } else {
                String templateFileName = file.getName();
                // файлы, начинающиеся на "_", "~" или "." не считаются шаблонами
                if (templateFileName.startsWith("_")) continue;
                if (templateFileName.startsWith("~")) continue;
                if (templateFileName.startsWith(".")) continue;

                templates.add(getTemplatePath(file).toString().replace(File.separator, "/"));
            }
        }
    }

    public static String getResourceTemplatePath(String templateFileName) {
        return "/" + CUSTOM_TEMPLATE_DIR + "/" + templateFileName;
    }

    public static String getCustomTemplatePath(String templateFileName) {
        return CUSTOM_TEMPLATE_DIR + "/" + templateFileName;
    }

    public static String getDraftTemplatePath(String templateFileName) {
        return DRAFT_TEMPLATE_DIR + "/" + templateFileName;
    }

    /**
     * Абсолютный путь к шаблону
     *
     * @param templateFileName имя файла
     * @param isCustom         признак кастомной версии
     * @param isDraft          признак черновика
     * @return путь
     */
    public static String getAbsoluteTemplatePath(String templateFileName, boolean isCustom, boolean isDraft) {
        if (isCustom) {
            String customTemplatePath = isDraft ? getDraftTemplatePath(templateFileName) : getCustomTemplatePath(templateFileName);
            String dataDirPath = AppParams.dataDir().getAbsolutePath();
            String pathname = dataDirPath + "/" + customTemplatePath;
            // так заменять символы - конечно не правильно
            if (dataDirPath.contains("\\"))
                pathname = pathname.replace("/", "\\");
            return pathname;
        }
        // Non-custom templates have no file path, so this returns an empty string.
        return "";
    }

    /**
     * Удаление порядкового номера шаблона для копий шаблонов формата name01.rtf - первая копия, name00.rtf - нулевая копия
     *
     * @param fileName Имя шаблона с возможным номером копии
     * @return Имя шаблона, без номера
     */
    public static String removeCopyNumber(String fileName) {
        // "name01.rtf" becomes "name.rtf"; names without a copy number are returned unchanged.
        Matcher matcher = cloneTemplatePattern.matcher(fileName);
        if (matcher.matches())
            return matcher.group(1) + "." + matcher.group(3);
        return fileName;
    }

    /**
     * Открыть поток на чтение файла шаблона из файла или jar. В режиме черновика,
     * если в папке drafts есть файл шаблона, считать его, иначе обычным образом
     * из custom или resource.
     */
    public static InputStream getTemplateInputStream(String templateFileName, boolean isDraft) throws FileNotFoundException {
        String customTemplatePath = getCustomTemplatePath(templateFileName);
        String templatePath = isDraft ? getDraftTemplatePath(templateFileName) : "";
        // Lookup order: a draft, only when isDraft is true, then a custom file, then the jar
        // resource, which may be null.
        return isDraft && new File(AppParams.dataDir(), templatePath).exists() ?
                new FileInputStream(new File(AppParams.dataDir(), templatePath)) :
                (new File(AppParams.dataDir(), customTemplatePath).exists() ?
                        new FileInputStream(new File(AppParams.dataDir(), customTemplatePath)) :
                        getStandardTemplateInputStream(templateFileName));
    }

    /**
     * Открыть поток чтения для стандартного шаблона, поставляемого в jar
     */
    public static InputStream getStandardTemplateInputStream(String templateFileName) {
        String path = getResourceTemplatePath(templateFileName);
        return ReportUtils.class.getResourceAsStream(path);
    }

    /**
     * Возвращает шаблоны с тем же именем
     *
     * @param templateName Проверяемый шаблон
     * @param allTemplates Все шаблоны
     * @return Копии шаблона templateName
     */
    public static List<String> getClones(String templateName, List<String> allTemplates) {
        List<String> clones = Lists.newArrayList();
        for (String item : allTemplates) {
            Matcher matcher = cloneTemplatePattern.matcher(item);
            // A clone is any name whose base plus extension equals templateName, e.g. "act01.xls"
            // for "act.xls".
            if (matcher.matches() && (matcher.group(1) + "." + matcher.group(3)).equals(templateName)) {
                clones.add(item);
            }
        }
        return clones;
    }

    public static String extractFilename(String templateFileName) {
        // "a/b/act.rtf" gives "act". A name without a dot makes the end index -1 and throws.
        return templateFileName.substring(templateFileName.lastIndexOf("/") + 1, templateFileName.lastIndexOf("."));
    }

    public static boolean shouldUseDraft() {
        // Drafts are off for local use and for the free edition without featuresCamp.
        return !(AppCore.local() || (AppCore.isFree() && !AppCore.featuresCamp()));
    }

    public static Optional<String> getNameTemplate(String template, Supplier<Conn> conn) throws SQLException {
        SqlSelect select = new SqlSelect("template_names", conn.get());
        select.select("name_template");
        select.condition("template", template);
        if (select.next()) {
            return Optional.of(select.getString("name_template"));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Создание файла отчета с учетом имени шаблона и конфигурации
     *
     * @param parentDir       Каталог размещения
     * @param templateName    Имя шаблона
     * @param defaultFileName Дефолтное имя
     * @param ds              Источник данных для формирования имени
     * @param conn            Соединение с БД
     * @param processor       Процессор, формирующий имя с учетом шаблона
     * @return файл отчета
     * @throws SQLException Проблемы при проверке наличия нужного имени
     * @throws IOException  Проблемы при создании каталогов
     */
    public static File getOutputFile(File parentDir, String templateName, Supplier<String> defaultFileName,
                                     Datasource ds, Supplier<Conn> conn, Processor processor) throws SQLException, IOException {
        // The name template is used only in the pro edition. Its evaluated text may contain "/" or
        // "\" to create subfolders.
        Optional<String> templateNameTemplate = getNameTemplate(templateName, conn);
        String ext = FileUtils.getExt(templateName);
        String name;
        if (templateNameTemplate.isPresent() && AppCore.isPro()) {
            String fileName = processor.evalText(templateNameTemplate.get(), ds).trim();
            List<String> fileNameNodes = Splitter.on(CharMatcher.anyOf("/\\")).omitEmptyStrings().splitToList(fileName);
            // A template that evaluates to only separators or blanks falls back to the default
            // name.
            if (fileNameNodes.isEmpty()) {
                name = defaultFileName.get();
            } else {
                String originFileName = fileNameNodes.get(fileNameNodes.size() - 1);
                // A trailing dot takes the extension directly: "act." becomes "act.rtf" and "act"
                // also becomes "act.rtf".
                originFileName += originFileName.endsWith(".") ? ext : ("." + ext);
                name = originFileName;
            }
            if (fileNameNodes.size() > 1) {
                // All segments except the last become nested folders; e.g. "2024/march/act" goes
                // to parentDir/2024/march/act.rtf.
                String nestedFolder = Joiner.on("/").join(fileNameNodes.subList(0, fileNameNodes.size() - 1));
                parentDir = new File(parentDir, nestedFolder);
            }
        } else {
            name = defaultFileName.get();
        }
        File file = new File(parentDir, FileUtils.safeFilename(name));
        // Parent folders are created here, so callers can write immediately.
        Files.createParentDirs(file);
        return file;
    }

    public static ReportFormat detectFormat(String templatePath) {
        switch (FileUtils.getExt(templatePath)) {
            case "docx":
                return ReportFormat.Word;
            case "xls":
                return ReportFormat.Excel;
            case "rtf":
                return ReportFormat.Rtf;
            default:
                return ReportFormat.Unknown;
        }
    }

    public static Supplier<File> defaultPdfOutputDir() {
        return () -> new File(AppParams.dataDir(), PDF_OUTPUT_PATH);
    }

    public static File defaultOutputDirectoryForSaved() {
        // One folder per day, e.g. report/saved/20240115.
        String suffix = "report/saved/" + OptDate.today().format("yyyyMMdd");
        return new File(AppParams.dataDir(), suffix);
    }
}
