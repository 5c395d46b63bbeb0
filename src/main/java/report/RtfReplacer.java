/*
 * Fills an RTF template by streaming it character by character and replacing each bracketed tag
 * with the data source value for the tag text. build picks the output file, either from the given
 * name or through the name template logic in ReportUtils, and replace then reads the template,
 * custom copy first, and writes the result in Cp1251. Malformed brackets raise ParseException,
 * which build rethrows as IOException; unbalanced braces throw IllegalStateException.
 */
package report;

import bl.calc.Processor;

import common.base.AppParams;
import common.base.util.FileUtils;
import common.db.Conn;
import common.swing.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import report.model.Datasource;

import util.Util;
import util.datetime.DateUtil;

/**
 * Заполнение отчета в RTF.
 * <p>Класс выполняет замену текстовых полей документа на актуальные знечения. Замена происходит посимвольно.</p>
 */
public class RtfReplacer implements ReportApi {

    private final Datasource ds;
    private final String templatePath;
    /**
     * Supplied lazily and only asked for when the output name must be derived from a name
     * template.
     */
    private final Supplier<Conn> conn;

    public RtfReplacer(Datasource ds, String templatePath, Supplier<Conn> conn) {
        this.ds = ds;
        this.templatePath = templatePath;
        this.conn = conn;
    }

    private File defaultOutputFile() {
        return new File(AppParams.dataDir(), ReportUtils.RTF_OUTPUT_PATH);
    }

    /**
     * Выполнить генерацию из шаблона отчета и данных.
     *
     * @param outputFolder выходной каталог. По-умолчанию - dataDirectory/report/rtf
     * @param fileName     имя файла, к которому добавляется расширение rtf
     * @return файл сгенерированного документа (если сгенерировался) и признак про-версии
     */
    @Override
    public GeneratedReport build(Optional<File> outputFolder, Optional<String> fileName) throws IOException, SQLException {
        try {
            // Without a folder the output goes to report/rtf under the data directory.
            File parentFolder = outputFolder.orElseGet(this::defaultOutputFile);
            File outputFile;
            if (fileName.isPresent()) {
                // A given name is made file-safe and always gets .rtf appended, even if it already
                // ends with it.
                outputFile = new File(parentFolder, FileUtils.safeFilename(fileName.get()) + ".rtf");
            } else {
                outputFile = getOutputFile(parentFolder);
            }
            // This builder never reports a Pro result, so isPro is always false.
            return new GeneratedReport(replace(outputFile), false);
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    private File getOutputFile(File parentFolder) throws IOException, SQLException {
       Processor processor = new Processor(this.conn.get());
       return ReportUtils.getOutputFile(parentFolder, templatePath, this::getDefaultOutputFileName, ds, conn, processor);
    }

    /**
     * Example: template acts/act.rtf gives act_ followed by the current timestamp and .rtf.
     */
    private String getDefaultOutputFileName() {
        StringBuilder sb = new StringBuilder();
        sb.append(ReportUtils.extractFilename(templatePath));
        sb.append("_");
        sb.append(DateUtil.getCurrentTimestampString());
        sb.append(".");
        sb.append("rtf");
        return sb.toString();
    }

    /**
     * Исключение при замене.
     */
    private static class ParseException extends Exception {
        /**
         * Контекст в котором произошла ошибка, например, поле.
         */
        public final String context;

        /**
         * The message is looked up from this class's resources by key; context holds the readable
         * text gathered since the last closed tag.
         */
        public ParseException(String errorTextKey, String context) {
            super(Resources.getText(errorTextKey, RtfReplacer.class));
            this.context = context;
        }
    }

    /**
     * Выполнить замену данных в шаблоне на актуальные.
     *
     * @param outputFile файл для замены.
     * @return заполненный файл.
     * @throws IOException    ошибка замены.
     * @throws ParseException ошибка парсинга шаблона.
     */
    private Optional<File> replace(File outputFile) throws IOException, ParseException {
        char[] buffer = new char[1024];

        int readCount;

        /*
        Тэги в квадратных скобках заменяются значениями из источника данных.
        Внутри тэга escape-последовательности вида \'xx декодируются в Cp1251.
        Остальной текст копируется без изменений.
        */

        int nOpenGroupCount = 0;
        // Tag key built from the characters between brackets, including decoded hex escapes;
        // spaces and control words are left out.
        StringBuilder sbAcc = new StringBuilder();
        // Readable text since the last closed tag, used only as error context: spaces outside
        // control words, the opening bracket, tag characters and decoded Cyrillic letters.
        StringBuilder sbStandardText = new StringBuilder();
        // True only while the previous character was a backslash.
        boolean bBack2 = false;
        // True from a backslash until the control word ends at a space, a brace or a finished hex
        // escape, so its letters are copied out rather than added to a tag.
        boolean bBack = false;
        // True while the two hex digits of a \'xx escape inside a tag are being read.
        boolean bHStarted = false;
        boolean bStarted = false;
        StringBuilder sbESCAddr = new StringBuilder();

        char currentChar;

        // The template is read and the output written with the same charset, so copied characters
        // keep their byte values.
        Charset cs1251 = Charset.forName("Cp1251");

        InputStream templateFile = ReportUtils.getTemplateInputStream(templatePath, false);
        Reader r = new InputStreamReader(templateFile, cs1251);
        OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(outputFile), cs1251);

        Pattern ptnCyr = Pattern.compile("^[а-яА-Я]+$");
        while ((readCount = r.read(buffer)) != -1) {
            for (int i = 0; i < readCount; i++) {
                currentChar = buffer[i];
                // The backslash is held back; it is dropped only when it opens a hex escape inside
                // a tag, otherwise the next character writes it.
                if (currentChar == '\\') {
                    bBack = true;
                    bBack2 = true;
                    continue;
                }

                if (bStarted && currentChar == '\'' && bBack2) {
                    bHStarted = true;
                    sbESCAddr.delete(0, sbESCAddr.length());
                } else if (bHStarted) {
                    sbESCAddr.append(currentChar);
                    // After two digits the byte joins the tag key; example: digits 4 and 1 give
                    // byte 0x41, decoded with Cp1251 and appended. Digits that are not hex
                    // contribute nothing.
                    if (sbESCAddr.length() == 2) {
                        bHStarted = false;
                        bBack = false;
                        try {
                            byte cByte = Integer.valueOf(sbESCAddr.toString(), 16).byteValue();
                            String strValue = cs1251.decode(ByteBuffer.wrap(new byte[]{cByte})).toString();
                            sbAcc.append(strValue);
                            final Matcher tptnCyr = ptnCyr.matcher(strValue);
                            // Only Cyrillic letters go into the error context text.
                            if (tptnCyr.matches()) {
                                sbStandardText.append(strValue);
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                } else {
                    // Writes the backslash held back from the previous character.
                    if (bBack2) {
                        w.write("\\");
                    }
                    if (currentChar == '}') {
                        bBack = false;
                        // A closing brace with no open group means the template is unbalanced.
                        if (nOpenGroupCount == 0) {
                            throw new IllegalStateException("openGroupCount must be more than zero.");
                        }
                        nOpenGroupCount--;
                        w.write(buffer, i, 1);
                    } else if (currentChar == '{') {
                        nOpenGroupCount++;
                        bBack = false;
                        w.write(buffer, i, 1);
                    } else if (Util.in(currentChar, ' ', '\r', '\n')) {
                        // A space that ends a control word belongs to RTF syntax, so it is not
                        // added to the error context.
                        if (!bBack) {
                            sbStandardText.append(currentChar);
                        }
                        bBack = false;
                        w.write(buffer, i, 1);
                    } else if (currentChar == '[') {
                        // Tags cannot nest; a second opening bracket before a closing one is
                        // reported with the gathered text.
                        if (bStarted) {
                            // ошибка - не закрытый тэг.
                            throw new ParseException("error.noClosingBracket", sbStandardText.toString());
                        }
                        if (sbAcc.length() != 0) {
                            throw new IllegalStateException("Tag must be empty.");
                        }
                        bStarted = true;
                        sbStandardText.append(currentChar);
                    } else if (currentChar == ']') {
                        if (!bStarted) {
                            // ошибка - нет открывающей скобки
                            throw new ParseException("error.noOpeningBracket", sbStandardText.toString());
                        }
                        if (sbAcc.length() == 0) {
                            throw new IllegalStateException("Tag must not be empty.");
                        }
                        // The tag, brackets included, is replaced by the data source value for the
                        // gathered key; example: [Name] writes ds.getString("Name").
                        w.write(ds.getString(sbAcc.toString()));
                        sbAcc.delete(0, sbAcc.length());
                        sbStandardText.delete(0, sbStandardText.length());
                        bStarted = false;
                    } else if (!bStarted || bBack) {
                        w.write(buffer, i, 1);
                    } else {
                        sbAcc.append(currentChar);
                        sbStandardText.append(currentChar);
                    }
                }
                // Any character other than a backslash ends the just-after-backslash state.
                bBack2 = false;
            }
        }
        // Checked once the whole template has been read.
        if (nOpenGroupCount != 0) {
            throw new IllegalStateException("openGroupCount must be equals zero.");
        }
        r.close();
        w.close();

        return Optional.of(outputFile);

    }
}
