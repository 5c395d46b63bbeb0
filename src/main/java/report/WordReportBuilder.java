/*
 * Fills a Word template with values from a datasource and writes the result as a .docx file.
 * create walks the body elements in order. Bracketed tags are evaluated by the shared Processor,
 * and text between << and >> is output conditionally or once per record. Tables preceded by a
 * "[Таблица" paragraph are expanded row by row from a child datasource. Positions to delete and to
 * split are only collected during the walk, so indexes stay valid; removal happens afterwards in
 * descending order, and split positions are shifted down by the number of removed elements before
 * them. useQRCode must be called before building a template that contains a QRCode tag.
 */
package report;

import bl.calc.Booleanable;
import bl.calc.FragmentDef;
import bl.calc.FragmentType;
import bl.calc.Processor;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import common.base.AppParams;
import common.base.Money;
import common.base.util.FileUtils;
import common.date.OptDate;
import common.db.Conn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.util.Units;
import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;

import report.model.BasicDatasource;
import report.model.CompositeDatasource;
import report.model.Datasource;

import util.AppStarter;
import util.Log;
import util.OfficeApplication;
import util.datetime.DateUtil;

/**
 * Построитель отчета Word.
 */
public class WordReportBuilder implements ReportApi {

    /**
     * Marker run inserted between paragraphs whose runs were merged because a fragment spanned
     * them; splitPars later breaks the output paragraph at every run whose text equals this marker
     * exactly.
     */
    private static final String PAR_DELIMITER = "|par|";
    /**
     * Scale handed to the QR generator when the tag has no closing bracket or its text does not
     * match QR_CODE_SIZE_REGEX.
     */
    private static final int QR_CODE_DEFAULT_SIZE = 2;
    /**
     * Accepts only a size of 1 or 2 in parentheses, with at most one optional space on each side,
     * for example "[QRCode( 2 )]"; any other spelling falls back to the default size.
     */
    private static final Pattern QR_CODE_SIZE_REGEX = Pattern.compile("\\[QRCode\\( ?([12]) ?\\)\\]");

    private final String templatePath;

    private final Datasource mainDatasource;
    /**
     * Single processor used for every evaluation in this builder; it receives the connection in
     * the constructor and may be switched to bank currency names before building.
     */
    private final Processor proc = new Processor();
    private final Conn conn;
    /**
     * Stays null until useQRCode is called; addQRCode invokes it with the size scaler 1 or 2.
     */
    private Function<Integer, BufferedImage> qrCodeGenerator;

    /**
     * Конструктор.
     *
     * @param templatePath путь к файлу-шаблону.
     * @param mainDatasource источник данных для отчета.
     */
    public WordReportBuilder(String templatePath, Datasource mainDatasource, Conn conn) {
        this.templatePath = templatePath;
        this.mainDatasource = mainDatasource;
        this.conn = conn;
        // The processor gets the connection here, before any paragraph or table is evaluated.
        proc.setDB(conn);
    }

    /**
     * Сформировать отчет.
     *
     * @throws IOException если возникла проблема записи файла.
     */
    public void build() throws IOException, SQLException {
        // The GeneratedReport that is returned is discarded; only the side effect of writing the
        // file remains.
        build(Optional.of(getDefaultOutputDir()), Optional.empty());
    }

    @Override
    public GeneratedReport build(Optional<File> outputDir, Optional<String> fileName) throws IOException, SQLException {
        // An empty outputDir falls back to the same default directory used by the no-argument
        // build.
        File dir = outputDir.orElseGet(WordReportBuilder::getDefaultOutputDir);
        File outputFile;
        if (fileName.isPresent()) {
            // An explicit name is passed through FileUtils.safeFilename and always gets a .docx
            // suffix; without a name, ReportUtils picks the file.
            outputFile = new File(dir, FileUtils.safeFilename(fileName.get()) + ".docx");
        } else {
            outputFile = getOutputFile(dir);
        }
        // A template error (ReportException) yields an empty Optional here rather than an
        // exception, while IOException still propagates to the caller.
        Optional built = build(outputFile);

        // The flag is read from the main datasource after the document has been written.
        boolean proTemplate = mainDatasource.getBoolean("proTemplate");

        return new GeneratedReport(built, proTemplate);
    }

    /**
     * Сформировать отчет.
     *
     * @param outputFile файл отчета.
     * @return файл отчета или пустое значение, если не удалось сформировать файл.
     * @throws IOException если возникла проблема записи файла.
     */
    public Optional<File> build(File outputFile) throws IOException {
        try {
            createReport(outputFile);
            return Optional.of(outputFile);
        } catch (ReportException e) {
            // ReportException is logged and absorbed, so callers tell failure only by the empty
            // result.
            Log.write(e);
            return Optional.empty();
        }
    }

    /**
     * Показать файл отчета
     *
     * @param file файл отчета.
     */
    public void show(File file) {
        AppStarter.openWith(OfficeApplication.WORD, file.getAbsolutePath(), null);
    }

    /**
     * Использовать банковские наименования валют.
     *
     * @param bankNames использовать банковские наименования валют.
     * @return Builder.
     */
    public WordReportBuilder useBankCurrencyNames(boolean bankNames) {
        if (bankNames) {
            // Passing false does nothing, so a mode enabled by an earlier call stays enabled.
            proc.useBankCurrencyNames();
        }
        return this;
    }

    /**
     * Генератор картинок QRCode.
     */
    public WordReportBuilder useQRCode(Function<Integer, BufferedImage> qrCodeGenerator) {
        this.qrCodeGenerator = qrCodeGenerator;
        return this;
    }

    private void createReport(File file) throws IOException, ReportException {
        XWPFDocument document = create();
        // Missing parent directories are created before the output stream is opened; the stream is
        // closed by try-with-resources even if write fails.
        Files.createParentDirs(file);
        try (OutputStream out = new FileOutputStream(file)) {
            document.write(out);
        }
    }

    private XWPFDocument create() throws IOException, ReportException {

        // The template stream is closed once the XWPFDocument has been built from it.
        try (InputStream in = getTemplateInputStream()) {

            // A null stream means the template was not found, which aborts the build as a
            // ReportException.
            if (in == null) {
                throw new ReportException("Failed to load template file from resource");
            }

            // создаем документ
            XWPFDocument document = new XWPFDocument(in);

            // описание текущей таблицы
            Optional<TableSpec> tableSpec = Optional.empty();

            // обрабатываем содержимое параграфов и таблиц
            List<Integer> removePos = Lists.newArrayList();
            // Paragraphs between a table description and its table; removed together with it when
            // the table source has no records.
            List<Integer> tableSpecParPositions = Lists.newArrayList();
            // Empty paragraphs following the previous table; also removed when the next described
            // table gets no rows.
            List<Integer> tableParPositions = Lists.newArrayList();
            // Paragraphs that closed a group of delayed paragraphs; their merged output contains
            // PAR_DELIMITER runs and is split after removal.
            List<Integer> paragraphsWithSeparators = Lists.newArrayList();

            // Becomes true after the first table and stays true; it only controls whether empty
            // paragraphs are collected into tableParPositions.
            boolean afterFirstTableInPar = false;
            // Holds runs of paragraphs in which << still outnumbers >>, carried into the next
            // paragraph until the tags balance.
            Optional<DelayedParaEval> delayedParaEval = Optional.empty();

            // Elements are never removed inside this loop, so every position from
            // getPosOfParagraph refers to the unmodified body list.
            for (IBodyElement bodyElement : document.getBodyElements()) {

                if (bodyElement instanceof XWPFParagraph) {

                    XWPFParagraph paragraph = (XWPFParagraph) bodyElement;

                    int pos = document.getPosOfParagraph(paragraph);
                    // A table description paragraph replaces any pending description and is
                    // deleted itself without being evaluated.
                    Optional<TableSpec> tableSpecInParagraph = getTableSpec(paragraph, document);
                    if (tableSpecInParagraph.isPresent()) {
                        tableSpec = tableSpecInParagraph;
                        removePos.add(pos);
                        continue;
                    }

                    // получаем текст параграфа
                    String text = paragraph.getParagraphText();

                    // A delayed paragraph is deleted because its runs are emitted later by the
                    // paragraph that closes the group; that closing paragraph is remembered so it
                    // can be split back at the delimiter runs.
                    boolean wasDelayed = delayedParaEval.isPresent();
                    ParaEval paraEval = evalParagraph(paragraph, mainDatasource, delayedParaEval, text);
                    boolean shouldDelay = paraEval.result == ParaEvalResult.Delayed;
                    boolean shouldSkip = paraEval.result == ParaEvalResult.Skip || shouldDelay;
                    if (shouldSkip) {
                        removePos.add(pos);
                    } else if (wasDelayed) {
                        paragraphsWithSeparators.add(pos);
                    }
                    if (shouldDelay) {
                        delayedParaEval = Optional.ofNullable(paraEval.delayedParaEval);
                    } else {
                        delayedParaEval = Optional.empty();
                    }

                    // The test uses the template text before evaluation; a non-empty paragraph
                    // with no pending description ends the collection of empty paragraphs after a
                    // table.
                    if (afterFirstTableInPar) {
                        if (text.isEmpty()) {
                            tableParPositions.add(pos);
                        } else if (!tableSpec.isPresent()) {
                            afterFirstTableInPar = false;
                            tableParPositions.clear();
                        }
                    }

                    // Every paragraph after a description, up to the table, is recorded, whether
                    // or not it was removed for its own reasons.
                    if (tableSpec.isPresent()) {
                        tableSpecParPositions.add(pos);
                    }

                } else if (bodyElement instanceof XWPFTable) {

                    XWPFTable table = (XWPFTable) bodyElement;

                    if (tableSpec.isPresent()) {
                        // A described table is expanded from the child source; a table with no
                        // description is only evaluated in place against the main source.
                        outputTable(table, tableSpec.get(), mainDatasource, tableSpecParPositions, tableParPositions,
                                removePos);
                    } else {
                        evalTableCells(table, mainDatasource);
                    }
                    // после таблицы начинаем собирать следующие за ней пустые параграфы
                    tableSpec = Optional.empty();
                    tableSpecParPositions.clear();
                    tableParPositions.clear();
                    afterFirstTableInPar = true;
                }
            }

            // Deletion runs after the walk, from the highest position down.
            removeElements(removePos, document);

            // shiftPars is applied to removePos after removeElements sorted it; only counts are
            // taken, so the order does not matter.
            splitPars(Lists.newArrayList(shiftPars(paragraphsWithSeparators, removePos)), document);

            return document;
        }
    }

    /**
     * Lowers each position by the number of removed positions before it. Example: separators at 5
     * and removed {2, 3, 7} give 5 - 2 = 3. The result is a lazy view, so callers copy it into a
     * new list.
     */
    private Collection<Integer> shiftPars(List<Integer> paragraphsWithSeparators, List<Integer> removePos) {
        return Collections2.transform(paragraphsWithSeparators, pos -> {
            int removed = Iterables.size(Iterables.filter(removePos, p -> p != null && pos != null && p < pos));
            return pos != null ? pos - removed : 0;
        });
    }

    /**
     * Поток файла-шаблона.
     */
    private InputStream getTemplateInputStream() throws FileNotFoundException {
        // ReportUtils decides whether a draft variant of the template is read.
        boolean shouldUseDraft = ReportUtils.shouldUseDraft();
        return ReportUtils.getTemplateInputStream(templatePath, shouldUseDraft);
    }

    private File getOutputFile(File dir) throws IOException, SQLException {
        // ReportUtils picks the output file, using getDefaultOutputFileName as the name source and
        // the main datasource, connection and processor.
        return ReportUtils.getOutputFile(dir, templatePath, this::getDefaultOutputFileName, mainDatasource,
                () -> conn, proc);
    }

    /**
     * Директория файла отчета «по умолчанию».
     */
    public static File getDefaultOutputDir() {
        // Resolves to report/doc under AppParams.dataDir().
        return new File(AppParams.dataDir(), "report/doc");
    }

    private String getDefaultOutputFileName() {
        // Builds the template's extracted file name, an underscore, the current timestamp string
        // and .docx.
        StringBuilder sb = new StringBuilder();
        sb.append(ReportUtils.extractFilename(templatePath));
        sb.append("_");
        sb.append(DateUtil.getCurrentTimestampString());
        sb.append(".docx");
        return sb.toString();
    }

    private void outputTable(XWPFTable table, TableSpec tableSpec, Datasource dt, List<Integer> tableSpecParPositions,
                             List<Integer> tableParPositions, List<Integer> removePos) throws ReportException {

        // With 5 template rows, header 1 and footer 1: row 0 is the header, rows 1 to 3 are
        // repeated for every record, row 4 is the footer. Body rows are repeated row by row: all
        // records for row 1, then all records for row 2, and so on.
        int rowCount = table.getNumberOfRows();
        int hint = tableSpec.header;
        int fotCount = rowCount - tableSpec.header - tableSpec.footer;

        // подставляем оба источника в текст каждой ячейки
        Datasource tableDt = dt.getDatasource(tableSpec.source);
        int count = 0;
        if (tableDt != null) {
            count = tableDt.getCount();
        }

        // No rows are appended in this case, but the template rows are still deleted below,
        // leaving a table without rows.
        if (tableDt == null || count <= 0) {
            // Удаляем параграфы между описанием и таблицей и пустые параграфы после предыдущей таблицы, если строк нет.
            removePos.addAll(tableSpecParPositions);
            removePos.addAll(tableParPositions);
        } else {
            // Records are numbered before any row is rendered so body cells can refer to the
            // numbers.
            insertNumbers(tableDt);

            if (tableDt.getObjectSchema() != null) {
                // The embedded function calculator's counter for this schema is reset before the
                // table's rows are produced.
                proc.getEmbeddedFunctionCalculator().resetCounter(tableDt.getObjectSchema());
            }

            for (int i = 0; i < rowCount; ++i) {
                XWPFTableRow row = table.getRow(i);
                if (hint > 0) {
                    // Header and footer rows are evaluated once against the main source joined
                    // with the table source; body rows see each record joined with the main
                    // source.
                    Datasource df = dt.join(tableDt);
                    appendRow(table, row, df);
                    --hint;
                } else if (fotCount > 0) {
                    for (Datasource r : tableDt) {
                        appendRow(table, row, r.join(dt));
                    }
                    --fotCount;
                } else {
                    Datasource df = dt.join(tableDt);
                    appendRow(table, row, df);
                }
            }
        }

        // удаляем строки шаблона
        for (int i = (rowCount - 1); i >= 0; --i) {
            table.removeRow(i);
        }
    }

    /**
     * Numbers are 1-based and advance only for BasicDatasource records; other records get no value
     * and do not use up a number. The value is stored under both "ПорядковыйНомер" and "ПН".
     */
    private void insertNumbers(Datasource ds) {
        int number = 1;
        for (Datasource d: ds) {
            if (d instanceof BasicDatasource) {
                ((BasicDatasource)d).setValue("ПорядковыйНомер", number);
                ((BasicDatasource)d).setValue("ПН", number);
                number++;
            }
        }
    }

    /**
     * Sorts the caller's list in place, descending, so deleting one element never shifts an index
     * still waiting to be deleted.
     */
    private void removeElements(List<Integer> removePos, XWPFDocument doc) {
        Collections.sort(removePos);
        Collections.reverse(removePos);
        for (Integer pos : removePos) {
            doc.removeBodyElement(pos);
        }
    }

    /**
     * Runs up to and including the last delimiter are removed; each segment before a delimiter
     * becomes a new paragraph inserted before p, and text after the last delimiter stays in p.
     * Example: runs [A, |par|, B, |par|, C] give paragraphs A, B, then p holding C. Only
     * first-line and left indentation carry over to the new paragraphs.
     */
    private void splitPars(List<Integer> parIndices, XWPFDocument doc) {
        for (int pos : parIndices) {
            XWPFParagraph p = (XWPFParagraph) doc.getBodyElements().get(pos);
            List<Run> runs = getRuns(p);
            List<Integer> separatorIndices = findSeparatorIndices(runs);
            if (separatorIndices.size() > 0) {
                // удаляем все run-ы начиная с последнего разделителя
                for (int i = separatorIndices.get(separatorIndices.size() - 1); i >= 0; --i) {
                    p.removeRun(i);
                }
                int from = 0;
                for (int to : separatorIndices) {
                    XWPFParagraph newP = doc.insertNewParagraph(p.getCTP().newCursor());
                    newP.setIndentationFirstLine(p.getIndentationFirstLine());
                    newP.setIndentationLeft(p.getIndentationLeft());
                    for (int i = from; i < to; ++i) {
                        addRun(runs.get(i), runs.get(i).text, newP);
                    }
                    from = to + 1;
                }
            }
        }
    }

    /**
     * Captures the text and formatting of each run before the paragraph's runs are removed,
     * because splitPars rebuilds them from these copies.
     */
    private List<Run> getRuns(XWPFParagraph p) {
        List<Run> runs = Lists.newArrayList();
        for (XWPFRun run : p.getRuns()) {
            String text = run.toString();
            runs.add(new Run(text, run.isBold(), run.isItalic(), run.getFontFamily(), run.getFontSize(),
                    run.getColor(), isPageBreakRun(run)));
        }
        return runs;
    }

    /**
     * Only runs whose whole text is the delimiter count, which holds for ParRun markers that reach
     * output as separate runs.
     */
    private List<Integer> findSeparatorIndices(List<Run> runs) {
        List<Integer> separatorIndices = Lists.newArrayList();
        int runIndex = 0;
        for (Run run : runs) {
            if (PAR_DELIMITER.equals(run.text)) {
                separatorIndices.add(runIndex);
            }
            ++runIndex;
        }
        return separatorIndices;
    }

    private void appendRow(XWPFTable table, XWPFTableRow row, Datasource ds) throws ReportException {
        // The new row goes after every existing row, including rows appended earlier, so output
        // keeps template order.
        XWPFTableRow newRow = table.insertNewTableRow(table.getNumberOfRows());
        for (XWPFTableCell cell : row.getTableCells()) {
            XWPFTableCell newCell = newRow.createCell();
            // копируем параграфы c форматированием
            copyCellContent(cell, newCell);
            // заменяем плейсхолдеры
            evalCell(newCell, ds);
        }
    }

    /**
     * Копировать содержимое ячейки вместе с форматированием.
     *
     * @param from откуда копировать.
     * @param to   куда копировать.
     */
    private void copyCellContent(XWPFTableCell from, XWPFTableCell to) {
        // устанавливаем выравнивание ячейки
        if (isVerticalAlignmentSet(from)) {
            // Vertical alignment is copied only when the source cell has it set explicitly.
            to.setVerticalAlignment(from.getVerticalAlignment());
        }
        // Existing paragraphs of the new cell are deleted first so the copy does not begin with an
        // extra empty paragraph.
        int parCount = to.getParagraphs().size();
        if (parCount > 0) {
            // удаляем все параграфы
            for (int i = parCount - 1; i >= 0; --i) {
                to.removeParagraph(i);
            }
        }

        to.getCTTc().setTcPr(from.getCTTc().getTcPr());

        // проходим по всем параграфам исходной таблицы
        for (XWPFParagraph ps : from.getParagraphs()) {
            // создаем новый параграф
            XWPFParagraph pd = to.addParagraph();
            // устанавливаем выравнивание
            pd.setAlignment(ps.getAlignment());
            // указываем для абзаца нужное форматирование
            pd.getCTP().setPPr(ps.getCTP().getPPr());
            // заполняем параграф (добавлением нужного числа runs (фрагментов текста))
            for (XWPFRun rs : ps.getRuns()) {
                // Only the run text and the listed formatting are carried over; attributes left
                // unset are not written.
                XWPFRun rd = pd.createRun();
                rd.setText(rs.toString());
                if (!Strings.isNullOrEmpty(rs.getColor())) {
                    rd.setColor(rs.getColor());
                }
                if (!Strings.isNullOrEmpty(rs.getFontFamily())) {
                    rd.setFontFamily(rs.getFontFamily());
                }
                // POI returns -1 from getFontSize when the size is not set, so an unset size is
                // left unset.
                if (rs.getFontSize() != -1) {
                    rd.setFontSize(rs.getFontSize());
                }
                if (rs.isBold()) {
                    rd.setBold(true);
                }
                if (rs.isItalic()) {
                    rd.setItalic(true);
                }
                if (rs.getUnderline() != UnderlinePatterns.NONE) {
                    rd.setUnderline(rs.getUnderline());
                }
            }
        }
    }

    /**
     * Checks each level for null, since cells without properties have no tcPr element.
     */
    private boolean isVerticalAlignmentSet(XWPFTableCell from) {
        return from.getCTTc() != null && from.getCTTc().getTcPr() != null &&
                from.getCTTc().getTcPr().getVAlign() != null;
    }

    private void evalTableCells(XWPFTable table, Datasource ds) throws ReportException {
        for (XWPFTableRow row : table.getRows()) {
            for (XWPFTableCell cell : row.getTableCells()) {
                evalCell(cell, ds);
            }
        }
    }

    /**
     * Mirrors the body walk in create but for one cell, with indexes relative to the cell's own
     * paragraph list.
     */
    private void evalCell(XWPFTableCell cell, Datasource ds) throws ReportException {
        int parIndex = 0;
        Optional<DelayedParaEval> delayedParaEval = Optional.empty();
        List<Integer> removePos = Lists.newArrayList();
        List<Integer> paragraphsWithSeparators = Lists.newArrayList();
        int parCnt = cell.getParagraphs().size();
        for (XWPFParagraph par : cell.getParagraphs()) {
            boolean wasDelayed = delayedParaEval.isPresent();
            ParaEval paraEval = evalParagraph(par, ds, delayedParaEval, par.getParagraphText());
            boolean shouldDelay = paraEval.result == ParaEvalResult.Delayed;
            boolean shouldSkip = paraEval.result == ParaEvalResult.Skip || shouldDelay;
            if (shouldSkip) {
                removePos.add(parIndex);
            } else if (wasDelayed) {
                paragraphsWithSeparators.add(parIndex);
            }
            if (shouldDelay) {
                delayedParaEval = Optional.ofNullable(paraEval.delayedParaEval);
            } else {
                delayedParaEval = Optional.empty();
            }
            ++parIndex;
        }
        removePars(removePos, cell);
        List<Integer> shiftedParagraphsWithSeparators = Lists.newArrayList(shiftPars(paragraphsWithSeparators, removePos));

        // Если все параграфы были удалены, добавляем пустой.
        if (removePos.size() == parCnt) {
            cell.addParagraph();
        }

        splitPars(shiftedParagraphsWithSeparators, cell);
    }

    /**
     * Deletes from the highest index down so the remaining indexes stay valid.
     */
    private void removePars(List<Integer> removePos, XWPFTableCell cell) {
        Collections.sort(removePos);
        Collections.reverse(removePos);
        for (Integer pos : removePos) {
            cell.removeParagraph(pos);
        }
    }

    private void splitPars(List<Integer> parIndices, XWPFTableCell cell) {
        List<XWPFParagraph> parList = cell.getParagraphs();
        for (int pos : parIndices) {
            XWPFParagraph p = parList.get(pos);
            List<Run> runs = getRuns(p);
            List<Integer> separatorIndices = findSeparatorIndices(runs);
            if (separatorIndices.size() > 0) {
                // удаляем все run-ы начиная с последнего разделителя
                for (int i = separatorIndices.get(separatorIndices.size() - 1); i >= 0; --i) {
                    p.removeRun(i);
                }
                int from = 0;
                for (int to : separatorIndices) {
                    XWPFParagraph newP = cell.insertNewParagraph(p.getCTP().newCursor());
                    newP.setIndentationFirstLine(p.getIndentationFirstLine());
                    newP.setIndentationLeft(p.getIndentationLeft());
                    for (int i = from; i < to; ++i) {
                        addRun(runs.get(i), runs.get(i).text, newP);
                    }
                    from = to + 1;
                }
            }
        }
    }

    private ParaEval evalParagraph(XWPFParagraph par, Datasource dt, Optional<DelayedParaEval> delayedParaEval,
                                   String text) throws ReportException {
        // A paragraph with no square brackets and no << or >>, and no pending group, is kept
        // untouched.
        boolean containsTags = (text.contains("[") || text.contains("]"));
        boolean containsFragments = (text.contains("<<") || text.contains(">>"));
        boolean shouldEval = containsTags || containsFragments;
        // нечего вычислять
        if (!shouldEval && !delayedParaEval.isPresent()) {
            return ParaEval.output();
        }

        // Counts add up across delayed paragraphs. Example: a paragraph with one << and no >>
        // gives 1 > 0 and is delayed; a later one with one >> brings the totals to 1 and 1, so
        // evaluation goes on over the earlier runs, a ParRun and this paragraph's runs.
        int fragmentStartCount = countSubstrings("<<", text);
        int fragmentEndCount = countSubstrings(">>", text);
        if (delayedParaEval.isPresent()) {
            fragmentStartCount += delayedParaEval.get().fragmentStarts;
            fragmentEndCount += delayedParaEval.get().fragmentEnds;
        }

        // Merges runs so a bracketed tag split by Word into several runs is evaluated as one
        // piece.
        List<Run> runs = normalizeRuns(par);

        if (fragmentStartCount > fragmentEndCount) {
            List<Run> curRuns = Lists.newArrayList();
            if (delayedParaEval.isPresent()) {
                curRuns.addAll(delayedParaEval.get().runs);
                curRuns.add(new ParRun());
            }
            curRuns.addAll(runs);
            // The paragraph itself is not changed here; the caller deletes it because the result
            // is Delayed.
            return new ParaEval(new DelayedParaEval(curRuns, fragmentStartCount, fragmentEndCount));
        }

        if (delayedParaEval.isPresent()) {
            List<Run> newList = Lists.newArrayList(delayedParaEval.get().runs);
            newList.add(new ParRun());
            newList.addAll(runs);
            runs = newList;
        }

        // разбиваем на фрагменты по тэгам << и >>
        boolean singleFragment = (!text.contains("<<") && !delayedParaEval.isPresent());
        List<Fragment> fragments = splitToFragments(singleFragment, runs);

        // удаляем все run-ы, кроме содержащих картинки
        for (int i = par.getRuns().size() - 1; i >= 0; i--) {
            if (par.getRuns().get(i).getEmbeddedPictures().size() == 0) {
                par.removeRun(i);
            }
        }

        // для каждого фрагмента вычисляем условие и выводим содержимое
        boolean outputSomething = false;
        for (Fragment f : fragments) {
            if (f.def.isPresent()) {
                FragmentDef fragmentDef = f.def.get();
                Object curVal = proc.process(fragmentDef.expr, dt, true);
                // A datasource result, unless the fragment type is Empty, repeats the fragment
                // once per record with that record joined to the current source; a Head fragment
                // stops after the first record.
                if (curVal instanceof Datasource && fragmentDef.type != FragmentType.Empty) {
                    int num = 1;
                    for (Datasource datasource : (Datasource) curVal) {
                        CompositeDatasource d = new CompositeDatasource(datasource, dt);
                        if (datasource instanceof BasicDatasource) {
                            ((BasicDatasource)datasource).setValue("ПорядковыйНомер", num);
                            ((BasicDatasource)datasource).setValue("ПН", num);
                        }
                        // From the second record on, the fragment's separator is written as an
                        // unformatted run before the record's output.
                        if (num > 1) {
                            addRun(new Run(fragmentDef.separator, false, false, "", -1, "", false), par, d);
                        }
                        outputRuns(f, par, d);
                        outputSomething = true;
                        ++num;
                        if (fragmentDef.type == FragmentType.Head) {
                            break;
                        }
                    }
                } else {
                    // Other results are reduced to a truth value per type, and
                    // fragmentDef.isOutputOnce decides. Types not listed leave doOutput false, a
                    // Date always counts as true, and a datasource here (type Empty) is output
                    // only when it has no records.
                    boolean doOutput = false;
                    if ((curVal instanceof Boolean) || curVal == null) {
                        doOutput = fragmentDef.isOutputOnce(curVal != null && (Boolean) curVal);
                    } else if (curVal instanceof Booleanable) {
                        doOutput = fragmentDef.isOutputOnce(((Booleanable)curVal).isTrue());
                    } else if (curVal instanceof Datasource) {
                        doOutput = ((Datasource)curVal).getCount() == 0;
                    } else if (curVal instanceof String) {
                        doOutput = fragmentDef.isOutputOnce(!((String)curVal).trim().isEmpty());
                    } else if (curVal instanceof Integer) {
                        doOutput = fragmentDef.isOutputOnce(((Integer) curVal) != 0);
                    } else if (curVal instanceof BigDecimal) {
                        doOutput = fragmentDef.isOutputOnce(((BigDecimal) curVal).compareTo(BigDecimal.ZERO) != 0);
                    } else if (curVal instanceof Money) {
                        doOutput = fragmentDef.isOutputOnce(!((Money) curVal).isZero());
                    } else if (curVal instanceof OptDate) {
                        doOutput = fragmentDef.isOutputOnce(((OptDate)curVal).isPresent());
                    } else if (curVal instanceof Date) {
                        doOutput = fragmentDef.isOutputOnce(true);
                    }

                    if (doOutput) {
                        outputRuns(f, par, dt);
                        outputSomething = true;
                    }
                }
            } else {
                // Runs outside any << >> fragment are always output.
                outputRuns(f, par, dt);
                outputSomething = true;
            }
        }

        // When nothing was written the caller deletes the paragraph.
        return outputSomething ? ParaEval.output() : ParaEval.skip();
    }

    private void outputRuns(Fragment f, XWPFParagraph par, Datasource dt) {
        for (Run run : f.runs) {
            addRun(run, par, dt);
        }
    }

    private void addRun(Run run, XWPFParagraph par, Datasource dt) {
        // Text before the first QRCode tag is rendered by a recursive call, then the picture is
        // added, then the rest is rendered recursively so later tags are still handled. Example:
        // "A[QRCode(2)]B" gives "A", a size-2 code, then "B". Without a closing bracket the
        // default size is used and the remaining text is dropped.
        if (run.hasTag && run.text.contains("[QRCode")) {
            int foundPos = run.text.indexOf("[QRCode");
            if (foundPos > 0) {
                addRun(run.sub(0, foundPos), par, dt);
            }
            int qrEnd = run.text.indexOf("]", foundPos);
            int size = qrEnd == -1 ? QR_CODE_DEFAULT_SIZE : extractQRCodeSize(run.text.substring(foundPos, qrEnd + 1));
            addQRCode(par, size);
            if (qrEnd != -1 && qrEnd < run.text.length() - 1) {
                addRun(run.sub(qrEnd + 1), par, dt);
            }
        } else {
            String value;
            if (run.hasTag) {
                // Runs with a bracket go through the processor; others are copied verbatim.
                value = proc.evalText(run.text, dt);
            } else {
                value = run.text;
            }
            addRun(run, value, par);
        }
    }

    /**
     * Expects the whole tag including brackets, because matches requires the full string.
     */
    private int extractQRCodeSize(String qrCodeTag) {
        Matcher matcher = QR_CODE_SIZE_REGEX.matcher(qrCodeTag);
        if (matcher.matches()) {
            return Integer.parseInt(matcher.group(1));
        }
        return QR_CODE_DEFAULT_SIZE;
    }

    /**
     * Formatting is applied only when present, the page break is added before the text, and each
     * newline in value becomes a line break inside the same run. Example: "a\nb" puts "a" at text
     * index 0, a break, then "b" at index 1.
     */
    private void addRun(Run run, String value, XWPFParagraph par) {
        XWPFRun r = par.createRun();
        if (run.bold) {
            r.setBold(true);
        }
        if (run.italic) {
            r.setItalic(true);
        }
        if (run.fontFamily != null) {
            r.setFontFamily(run.fontFamily);
        }
        if (run.fontSize > 0) {
            r.setFontSize(run.fontSize);
        }
        if (run.color != null) {
            r.setColor(run.color);
        }
        if (run.pageBreak) {
            r.addBreak(BreakType.PAGE);
        }
        int pos = 0;
        for (String t : Splitter.on("\n").split(value)) {
            if (pos > 0)
                r.addBreak();
            r.setText(t, pos++);
        }
    }

    /**
     * Cuts runs into fragments: text before a << belongs to the fragment then open, the definition
     * from << to the end index reported by FragmentDef opens a fragment, content up to >> belongs
     * to it, and text after >> starts a fragment with no definition.
     */
    private List<Fragment> splitToFragments(boolean singleFragment, List<Run> runs) throws ReportException {
        if (singleFragment) {
            return Collections.singletonList(new Fragment(runs, Optional.empty()));
        }

        List<Fragment> fragments = Lists.newArrayList();

        Optional<FragmentDef> curDef = Optional.empty();
        List<Run> curRuns = Lists.newArrayList();

        // Definitions and closing tags are first moved into runs of their own, then definitions
        // split at their '|' characters are joined, so the loop below sees whole tags.
        runs = arrangeFragmentTags(runs);
        runs = joinSeparatorParts(runs);

        for (Run run : runs) {
            String text = run.text;
            // One run can hold both a definition and its >>, so the definition is parsed from the
            // part before the closing tag.
            if (text.contains(">>")) {
                // закрываем фрагмент
                int pos = getIndexOfFragmentEndTag(text);
                Run curRun = run.sub(0, pos);

                int defStartPos = curRun.text.indexOf("<<");
                if (defStartPos != -1) {
                    // нашли начало нового фрагмента <<...
                    if (curRuns.size() > 0) {
                        // заносим в предыдущий фрагмент
                        flushFragment(curRuns, curDef, fragments);
                        curRuns = Lists.newArrayList();
                    }
                    // читаем новое определение фрагмента
                    int defEndPos = FragmentDef.getFragmentDefEndIndex(curRun.text,
                            curRun.text.indexOf("<<"));
                    curDef = Optional.of(parseFragmentDef(text.substring(defStartPos, defEndPos + 1)));
                    curRun = curRun.sub(defEndPos + 1);
                }

                curRuns.add(curRun);
                flushFragment(curRuns, curDef, fragments);

                curDef = Optional.empty();
                curRuns = Lists.newArrayList();

                // Text after >> starts the next fragment, which has no definition.
                if (pos + ">>".length() < text.length()) {
                    curRuns.add(run.sub(pos + ">>".length()));
                }

            } else if (text.contains("<<")) {
                // начинаем новый фрагмент
                int startPos = text.indexOf("<<");
                int endPos = FragmentDef.getFragmentDefEndIndex(text, text.indexOf("<<"));
                String fragDefn = text.substring(startPos, endPos + 1);
                if (startPos > 0) {
                    curRuns.add(run.sub(0, startPos));
                }
                // заносим в предыдущий фрагмент
                flushFragment(curRuns, curDef, fragments);
                curRuns = Lists.newArrayList();
                if (endPos < text.length() - 1) {
                    curRuns.add(run.sub(endPos + 1));
                }
                curDef = Optional.of(parseFragmentDef(fragDefn));

            } else {
                curRuns.add(run);
            }
        }

        // The last fragment is added only if it has runs, since flushFragment drops empty ones.
        flushFragment(curRuns, curDef, fragments);

        return fragments;
    }

    /**
     * A definition that spans several runs is gathered until the first "}" and joined into one run
     * with the first part's formatting; text around a << or >> is split off into runs of its own.
     */
    private List<Run> arrangeFragmentTags(List<Run> runs) {
        runs = ensureFragmentStartsInDifferentRuns(runs);

        List<Run> newRuns = Lists.newArrayList();
        List<Run> buffer = Lists.newArrayList();
        for (Run run : runs) {
            if (!buffer.isEmpty()) {
                // продолжаем собирать определение фрагмента до закрывающей }
                int closeIdx = run.text.indexOf("}");
                if (closeIdx == -1) {
                    buffer.add(run);
                    continue;
                }
                buffer.add(run.sub(0, closeIdx + 1));
                newRuns.add(Run.join(buffer));
                buffer = Lists.newArrayList();
                if (closeIdx + 1 < run.text.length()) {
                    newRuns.add(run.sub(closeIdx + 1));
                }
                continue;
            }
            int idx = run.text.indexOf("<<");
            if (idx >= 0) {
                if (idx > 0) {
                    newRuns.add(run.sub(0, idx));
                }
                int closeIdx = run.text.indexOf("}", idx);
                if (closeIdx > 0) {
                    newRuns.add(run.sub(idx, closeIdx + 1));
                    if (closeIdx < run.text.length() - 1) {
                        newRuns.add(run.sub(closeIdx + 1));
                    }
                    continue;
                }
                buffer.add(run.sub(idx));
                continue;
            }
            int endIdx = getIndexOfFragmentEndTag(run.text);
            if (endIdx >= 0) {
                if (endIdx > 0) {
                    newRuns.add(run.sub(0, endIdx));
                }
                int pos = endIdx + ">>".length();
                newRuns.add(run.sub(endIdx, pos));
                if (pos < run.text.length() - 1) {
                    newRuns.add(run.sub(pos));
                }
                continue;
            }
            newRuns.add(run);
        }
        return newRuns;
    }

    /**
     * Splits a run at its second << so each piece holds one fragment start, recursing on the
     * remainder; it also splits at << when a "}" before it ends a previous definition in the same
     * run. Example: "<<a}x<<b}" becomes "<<a}x" and "<<b}".
     */
    private List<Run> ensureFragmentStartsInDifferentRuns(List<Run> runs) {
        List<Run> newRuns = Lists.newArrayList();
        for (Run run : runs) {
            boolean processed = false;
            int idx = run.text.indexOf("<<");
            if (idx != -1 && (idx + "<<".length()) < run.text.length() - 1) {
                int lastIdx = run.text.indexOf("<<", idx + 1);
                if (lastIdx != -1) {
                    // в одном run-е несколько тэгов <<
                    Run currRun = run.sub(0, lastIdx);
                    Run newRun = run.sub(lastIdx);
                    newRuns.add(currRun);
                    newRuns.addAll(ensureFragmentStartsInDifferentRuns(Collections.singletonList(newRun)));
                    processed = true;
                } else if (idx > 0) {
                    int idx2 = run.text.indexOf("}");
                    if (idx2 != -1 && idx2 < idx) {
                        // в начале run-а заканчивается предыдущее определение фрагмента
                        Run currRun = run.sub(0, idx);
                        Run newRun = run.sub(idx);
                        newRuns.add(currRun);
                        newRuns.addAll(ensureFragmentStartsInDifferentRuns(Collections.singletonList(newRun)));
                        processed = true;
                    }
                }
            }

            if (!processed) {
                newRuns.add(run);
            }
        }
        return newRuns;
    }

    /**
     * A >> right after a "]" is preferred over an earlier one. Example: "[a>>b]>>" gives 6 instead
     * of 2, so a >> inside a tag is not taken as the closing tag.
     */
    private int getIndexOfFragmentEndTag(String text) {
        // если перед >> стоит ], тэг закрытия начинается после неё
        int pos = text.indexOf("]>>");
        if (pos == -1) {
            pos = text.indexOf(">>");
        } else {
            pos += 1;
        }
        return pos;
    }

    /**
     * A run holding << with exactly two '|' characters is kept; otherwise following runs are
     * appended until the combined count is 2 (merged into one run) or 0 (kept as separate runs).
     * Any other count keeps appending, and a buffer left at the end is added as is.
     */
    private List<Run> joinSeparatorParts(List<Run> runs) {
        List<Run> newRuns = Lists.newArrayList();
        Optional<Run> buffer = Optional.empty();
        for (Run run : runs) {
            if (run.isFragmentStart()) {
                if (countSym(run.text) == 2) {
                    newRuns.add(run);
                } else {
                    buffer = Optional.of(run);
                }
                continue;
            }
            if (buffer.isPresent()) {
                int s1 = countSym(buffer.get().text + run.text);
                if (s1 == 0) {
                    newRuns.add(buffer.get());
                    newRuns.add(run);
                    buffer = Optional.empty();
                } else if (s1 == 2) {
                    newRuns.add(buffer.get().append(run));
                    buffer = Optional.empty();
                } else {
                    buffer = Optional.of(buffer.get().append(run));
                }
                continue;
            }
            newRuns.add(run);
        }
        buffer.ifPresent(newRuns::add);
        return newRuns;
    }

    /**
     * Empty run lists produce no fragment.
     */
    private void flushFragment(List<Run> curRuns, Optional<FragmentDef> curDef, List<Fragment> fragments) {
        if (curRuns.size() > 0) {
            fragments.add(new Fragment(curRuns, curDef));
        }
    }

    /**
     * A definition FragmentDef cannot parse aborts the whole report through ReportException.
     */
    private FragmentDef parseFragmentDef(String fragDefn) throws ReportException {
        Optional<FragmentDef> def = FragmentDef.parse(fragDefn);
        if (def.isPresent()) {
            return def.get();
        }
        throw new ReportException("Ошибка в определении фрагмента \"" + fragDefn + "\"");
    }

    /**
     * Buffers runs until the square brackets seen since the last flush balance, or reach exactly
     * two opening or two closing ones, so tags split across runs are joined. Example: "[Na" opens
     * 1, so it is buffered; "me]" makes 1 and 1, giving one run "[Name]". Merged runs take the
     * first run's formatting, and runs with empty text are skipped.
     */
    private List<Run> normalizeRuns(XWPFParagraph par) {

        List<Run> runs = Lists.newArrayList();

        Optional<Run> buffer = Optional.empty();
        List<XWPFRun> xwpfRuns = par.getRuns();

        int openCount = 0;
        int closeCount = 0;

        for (XWPFRun xwpfRun : xwpfRuns) {
            String text = xwpfRun.toString();
            if (text.isEmpty()) {
                continue;
            }

            Run run = new Run(text, xwpfRun.isBold(), xwpfRun.isItalic(), xwpfRun.getFontFamily(),
                    xwpfRun.getFontSize(), xwpfRun.getColor(), isPageBreakRun(xwpfRun));

            int[] counts = countBrackets(text);
            int opens = counts[0];
            int closes = counts[1];
            openCount += opens;
            closeCount += closes;

            if (opens > 0 || closes > 0) {
                if (openCount == closeCount || (openCount == 2 && closeCount == 0) || (openCount == 0 && closeCount == 2)) {
                    if (buffer.isPresent()) {
                        run = buffer.get().append(run);
                    }
                    runs.add(run);
                    openCount = 0;
                    closeCount = 0;
                    buffer = Optional.empty();
                } else {
                    if (buffer.isPresent()) {
                        buffer = Optional.of(buffer.get().append(run));
                    } else {
                        buffer = Optional.of(run);
                    }
                }
            } else {
                if (buffer.isPresent()) {
                    buffer = Optional.of(buffer.get().append(run));
                } else {
                    runs.add(run);
                }
            }
        }
        return runs;
    }

    /**
     * Only the first break element of the run is inspected; its type's integer value is compared
     * with 1. Missing run XML, break list or type leaves the result false.
     */
    private boolean isPageBreakRun(XWPFRun run) {
        boolean pageBreak = false;
        // первый разрыв в run-е является разрывом страницы
        CTR ctr = run.getCTR();
        if (ctr != null) {
            List<CTBr> breakTypeList = ctr.getBrList();
            if (breakTypeList != null && breakTypeList.size() > 0) {
                if (breakTypeList.get(0) != null && breakTypeList.get(0).getType() != null) {
                    pageBreak = (breakTypeList.get(0).getType().intValue() == 1);
                }
            }
        }
        return pageBreak;
    }

    /**
     * Counts non-overlapping matches from left to right. Example: "<<<<" gives 2 and "<<<" gives
     * 1.
     */
    private int countSubstrings(String what, String where) {
        int count = 0;
        int pos = -what.length();
        while ((pos = where.indexOf(what, pos + what.length())) != -1) {
            count++;
        }
        return count;
    }

    /**
     * Returns the number of '[' characters in element 0 and of ']' in element 1.
     */
    private int[] countBrackets(String text) {
        int c1 = '[', c2 = ']';
        int open = 0, close = 0;
        for (int pos = 0; pos < text.length(); ++pos) {
            if (text.charAt(pos) == c1) {
                ++open;
            } else if (text.charAt(pos) == c2) {
                ++close;
            }
        }
        return new int[]{open, close};
    }

    /**
     * Counts '|' characters for joinSeparatorParts.
     */
    private int countSym(String text) {
        int c = '|';
        int count = 0;
        for (int pos = 0; pos < text.length(); ++pos) {
            if (text.charAt(pos) == c) {
                ++count;
            }
        }
        return count;
    }

    private Optional<TableSpec> getTableSpec(XWPFParagraph p, XWPFDocument doc) {
        String text = p.getParagraphText();
        if (Strings.isNullOrEmpty(text)) {
            return Optional.empty();
        }

        // Any paragraph containing "[Таблица" is treated as a table description, even when the
        // pattern below does not match; then the source is empty, the header is 1 and the footer
        // is 0.
        if (!text.contains("[Таблица")) {
            return Optional.empty();
        }

        int hintCount = 1;
        int footCount = 0;
        String source = "";
        // Header and footer are single digits and must appear in this order. Example: "[Таблица
        // источник=А1 заголовок=2 итоги=1]" gives source "А1", header 2, footer 1.
        Pattern p1 = Pattern.compile("\\[Таблица +источник=([а-яА-Я0-9]+) *(заголовок=(\\d))? *(итоги=(\\d))?\\]");
        Matcher m1 = p1.matcher(text);
        if (m1.find()) {
            source = m1.group(1);
            if (m1.group(3) != null) {
                hintCount = Integer.valueOf(m1.group(3));
            }
            if (m1.group(5) != null) {
                footCount = Integer.valueOf(m1.group(5));
            }
        }
        return Optional.of(new TableSpec(hintCount, footCount, source, doc.getPosOfParagraph(p)));
    }

    /**
     * Добавить в параграф картинку QRCode.
     *
     * @param par        параграф.
     * @param sizeScaler размер картинки.
     */
    private void addQRCode(XWPFParagraph par, int sizeScaler) {

        // A null image means nothing is added to the paragraph.
        BufferedImage img = qrCodeGenerator.apply(sizeScaler);
        if (img == null) {
            return;
        }

        // toByteArray hands out the internal buffer instead of a copy; the input stream below is
        // limited to size(), so unused buffer capacity is not read.
        ByteArrayOutputStream baos = new ByteArrayOutputStream() {
            @Override
            public synchronized byte[] toByteArray() {
                return buf;
            }
        };

        int w = img.getWidth();
        try {
            ImageIO.write(img, "png", baos);
            byte[] bytes = baos.toByteArray();
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes, 0, baos.size());
            // The image width in pixels, converted to EMU, is used for both width and height, so
            // the picture is drawn square at that width.
            par.createRun().addPicture(bis, XWPFDocument.PICTURE_TYPE_JPEG, "QRCode.png", Units.pixelToEMU(w), Units.pixelToEMU(w));
        } catch (IOException | InvalidFormatException e) {
            Log.write(e);
        }
    }

    /**
     * Manual run that builds a document from a test template with one value and opens it with an
     * external program.
     */
    public static void main(String[] args) throws IOException {
        File output = new File("output.docx");
        String template = "test_libre.docx";

        BasicDatasource datasource = new BasicDatasource();
        datasource.setValue("Тег", "ЗначениеТега");

        WordReportBuilder builder = new WordReportBuilder(template, datasource, Conn.create());
        builder.build(output);

        AppStarter.open(output, "C:\\Program Files (x86)\\LibreOffice 5\\program\\swriter.exe", null);
    }

    /**
     * Сведения о таблице.
     */
    private static class TableSpec {
        /**
         * Сколько строк из начала относим к заголовку.
         */
        public final int header;

        /**
         * Сколько строк из конца относим к итогам.
         */
        public final int footer;

        /**
         * Имя источника
         */
        public final String source;

        /**
         * Позиция дефиниции таблицы.
         */
        public final int definitionPos;

        /**
         * Конструктор.
         */
        private TableSpec(int header, int footer, String source, int definitionPos) {
            this.header = header;
            this.footer = footer;
            this.source = source;
            this.definitionPos = definitionPos;
        }

        @Override
        public String toString() {
            return "Table source=" + source + " header=" + header + " footer=" + footer;
        }
    }

    /**
     * Параметры части параграфа шаблона.
     */
    private static class Run {
        /**
         * Содержимое.
         */
        public final String text;
        /**
         * Жирность шрифта.
         */
        public final boolean bold;
        /**
         * Курсивность шрифта.
         */
        public final boolean italic;
        /**
         * Название шрифта.
         */
        public final String fontFamily;
        /**
         * Размер шрифта.
         */
        public final int fontSize;
        /**
         * Цвет шрифта.
         */
        public final String color;
        /**
         * Содержит ли символ [.
         */
        public final boolean hasTag;
        /**
         * Содержит ли разрыв страницы.
         */
        public final boolean pageBreak;

        private Run(String text, boolean bold, boolean italic, String fontFamily, int fontSize, String color, boolean pageBreak) {
            this.text = text;
            this.bold = bold;
            this.italic = italic;
            this.fontFamily = fontFamily;
            this.fontSize = fontSize;
            this.color = color;
            // hasTag is recomputed from the text, so every piece created by sub or append reflects
            // its own text.
            this.hasTag = text.contains("[");
            this.pageBreak = pageBreak;
        }

        public Run append(Run other) {
            // The result keeps this run's formatting and is a page break if either part was.
            return new Run(text + other.text, bold, italic, fontFamily, fontSize, color, pageBreak || other.pageBreak);
        }

        public Run sub(int start) {
            return sub(start, text.length());
        }

        public Run sub(int start, int end) {
            // The full range returns the same instance; a slice keeps the page break only if it
            // starts at 0, so splitting a run does not repeat its break.
            if (start == 0 && end == text.length()) {
                return this;
            }
            return new Run(text.substring(start, end), bold, italic, fontFamily, fontSize, color, start == 0 && pageBreak);
        }

        public static Run join(List<Run> runs) {
            // Expects a non-empty list; the joined run takes the first run's formatting.
            Run joined = runs.get(0);
            for (int i = 1; i < runs.size(); i++) {
                joined = joined.append(runs.get(i));
            }
            return joined;
        }

        @Override
        public String toString() {
            return text;
        }

        public boolean isFragmentStart() {
            return text.contains("<<");
        }
    }

    private static class ParRun extends Run {
        public ParRun() {
            // The empty font and color, the -1 size and no page break make the marker carry no
            // formatting; splitPars recognizes it by text alone.
            super(PAR_DELIMITER, false, false, "", -1, "", false);
        }
    }

    /**
     * Сведения о фрагменте.
     */
    private static final class Fragment {
        /**
         * Фрагмент.
         */
        public final List<Run> runs;

        /**
         * Определение фрагмента.
         */
        public final Optional<FragmentDef> def;

        /**
         * Конструктор.
         */
        private Fragment(List<Run> runs, Optional<FragmentDef> def) {
            this.runs = runs;
            this.def = def;
        }
    }

    private enum ParaEvalResult {
        /**
         * Output keeps the paragraph, Delayed deletes it and carries its runs forward, and Skip
         * deletes it.
         */
        Output, Delayed, Skip
    }

    private static final class ParaEval {
        public final DelayedParaEval delayedParaEval;
        public final ParaEvalResult result;

        public ParaEval(DelayedParaEval delayedParaEval) {
            this.delayedParaEval = delayedParaEval;
            this.result = ParaEvalResult.Delayed;
        }

        private ParaEval(ParaEvalResult result) {
            this.result = result;
            this.delayedParaEval = null;
        }

        public static ParaEval output() {
            return new ParaEval(ParaEvalResult.Output);
        }

        public static ParaEval skip() {
            return new ParaEval(ParaEvalResult.Skip);
        }
    }

    private static final class DelayedParaEval {
        /**
         * Runs gathered so far, including ParRun markers, with running totals of << and >> across
         * the delayed paragraphs.
         */
        public final List<Run> runs;
        public final int fragmentStarts;
        public final int fragmentEnds;

        private DelayedParaEval(List<Run> runs, int fragmentStarts, int fragmentEnds) {
            this.runs = runs;
            this.fragmentStarts = fragmentStarts;
            this.fragmentEnds = fragmentEnds;
        }
    }
}
