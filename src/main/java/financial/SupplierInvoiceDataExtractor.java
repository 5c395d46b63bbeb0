/*
 * Reads an invoice file and recovers its number, issue date, due date and total amount by matching
 * Russian-language text patterns. extract(File) turns a PDF or XLS file into plain text.
 * extract(String) then normalizes that text and looks for the due date and amount independently.
 * Finally it tries three invoice-number patterns in order of decreasing detail. Matching and
 * normalization rely on ignoreCase() and normalize() inherited from TextParser.
 */
package financial;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import common.base.Money;
import common.base.date.DateUtils;
import common.base.util.FileUtils;
import common.base.util.Log;
import common.base.util.TextParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class SupplierInvoiceDataExtractor extends TextParser {

  /**
   * The number is always present when a Result exists. The date, due date and amount may each be
   * missing.
   */
  public static class Result {
    public final String number;
    public final Optional<LocalDate> date;
    public final Optional<LocalDate> dueDate;
    public final Optional<Money> amount;

    public Result(
        String number,
        Optional<LocalDate> date,
        Optional<LocalDate> dueDate,
        Optional<Money> amount) {
      this.number = number;
      this.date = date;
      this.dueDate = dueDate;
      this.amount = amount;
    }
  }

  public Optional<Result> extract(File f) {
    String ext = FileUtils.getExt(f);
    String text = "";

    // Extensions other than "pdf" and "xls" leave the text empty, as does a read failure, which is
    // logged. In both cases the result is empty.
    try (InputStream is = new FileInputStream(f)) {
      switch (ext) {
      case "pdf":
        text = extractTextFromPdf(is);
        break;
      case "xls":
        text = extractTextFromExcel(is);
        break;
      }
    } catch (IOException e) {
      Log.write(e);
    }
    return extract(text);
  }

  private static String extractTextFromExcel(InputStream is)
      throws IOException {
    HSSFWorkbook excelBook = new HSSFWorkbook(is);
    ExcelExtractor xls = new ExcelExtractor(excelBook);
    // Sheet names, formulas, comments, blank cells and headers are left out so that only cell
    // values reach the regex matching. setFormulasNotResults(false) yields computed values.
    xls.setIncludeSheetNames(false);
    xls.setFormulasNotResults(false);
    xls.setIncludeCellComments(false);
    xls.setIncludeBlankCells(false);
    xls.setIncludeHeadersFooters(false);
    return xls.getText();
  }

  private static String extractTextFromPdf(InputStream is)
      throws IOException {
    PdfReader reader = new PdfReader(is);
    int numOfPages = reader.getNumberOfPages();
    StringBuilder text = new StringBuilder();
    PdfTextExtractor extractor = new PdfTextExtractor(reader);

    // PDF pages are numbered from 1. The page texts are concatenated with no separator.
    for (int i = 1; i <= numOfPages; i++) {
      text.append(extractor.getTextFromPage(i));
    }
    return text.toString();
  }

  private Optional<Result> extract(String text) {
    if (text.isEmpty()) {
      return Optional.empty();
    }
    text = normalize(text);

    Optional<LocalDate> dueDate = findDueDate(text);
    Optional<Money> amount = findAmount(text);

    // invoice number: groups 1-2
    String numberRegex = "Сч[её]т .{0,15}№ ?(\\D*(\\d+.)*\\d+)";
    // date with month name: groups 3-5
    String monthRegex = "(\\d{1,2}) (января|февраля|марта|апреля|мая|июня|июля|августа|сентября|октября|ноября|декабря) (\\d{4})";
    // numeric date: groups 3-5
    String dateRegex = "(\\d{2})[./](\\d{2})[./](\\d{4})";

    // The month-name date is tried before the numeric date, and the number alone is tried last.
    // The first pattern that matches anywhere in the text decides the result.
    Pattern datePattern = Pattern
        .compile(numberRegex + " от " + monthRegex,
            ignoreCase());

    Matcher matcher = datePattern.matcher(text);

    if (matcher.find()) {
      return Optional.of(getResultStrDate(matcher, dueDate, amount));
    }
    Pattern datePattern2 = Pattern
        .compile(numberRegex + " от " + dateRegex,
            ignoreCase());

    Matcher matcher2 = datePattern2.matcher(text);

    if (matcher2.find()) {
      return Optional.of(getResultDate(matcher2, dueDate, amount));
    }
    Pattern numbPattern = Pattern
        .compile(numberRegex, ignoreCase());

    Matcher matcher3 = numbPattern.matcher(text);

    if (matcher3.find()) {
      // Only the number matched, so the issue date stays empty. The due date and amount found
      // separately are still kept.
      return Optional.of(
          new Result(
              matcher3.group(1),
              Optional.empty(),
              dueDate,
              amount));
    }
    return Optional.empty();
  }

  private Optional<Money> findAmount(String text) {
    // Prefixes are tried in this order, so the more specific payment totals win over a bare
    // "Итого" when several appear.
    List<String> prefixes = ImmutableList.of(
        "Итого к оплате",
        "Всего к оплате",
        "Итого",
        "на сумму");

    for (String prefix : prefixes) {
      String pat = prefix + " ?:? ?((\\d+[ '`.,-])*\\d+)";

      Pattern amountPattern = Pattern.compile(pat, ignoreCase());
      Matcher m = amountPattern.matcher(text);

      if (m.find()) {
        String str = m.group(1);
        String subscript = "0";

        // A trailing separator followed by exactly two digits is read as the fractional part.
        // Trace for "1 234,56": the subscript is "56" and str becomes "1 234". The words are ["1",
        // "234"], and since the second word has three digits both are kept, giving 1234.56.
        if (str.matches(".*[.,-]\\d{2}")) {
          subscript = str.substring(str.length() - 2);
          str = str.substring(0, str.length() - 3);
        }
        str = CharMatcher.anyOf("`.,-")
            .replaceFrom(str, ' ');
        List<String> words = Splitter.on(' ')
            .splitToList(str);
        // When the second group is not three digits long, the first word is dropped as not
        // belonging to the amount.
        if (words.size() > 1
            && words.get(1).length() != 3) {
          words = words.subList(1, words.size());
        }
        str = CharMatcher.digit().retainFrom(
            Joiner.on("").join(words));

        return Optional.of(new Money(str + "." + subscript));
      }
    }
    return Optional.empty();
  }

  private Optional<LocalDate>
  findDueDate(String text) {
    Pattern duePattern = Pattern
        .compile("Счет действителен.{0,20}до.{0,12}"
            + "(\\d{2})[./](\\d{2})[./](\\d\\d(\\d\\d)?)",
            ignoreCase());

    Matcher mDue = duePattern.matcher(text);

    if (mDue.find()) {
      String d1 = mDue.group(1);
      String d2 = mDue.group(2);
      String d3 = mDue.group(3);
      // A two-digit year gets the prefix "20", so nn becomes 20nn.
      if (d3.length() == 2) {
        d3 = "20" + d3;
      }
      return DateUtils.parseLocalDate(d1, d2, d3);
    }
    return Optional.empty();
  }

  private static Result getResultDate(
      Matcher matcher,
      Optional<LocalDate> dueDate,
      Optional<Money> amount) {

    String num = matcher.group(1);
    // Groups 3 to 5 are day, month and year, because the number pattern uses groups 1 and 2.
    String d = matcher.group(3);
    String m = matcher.group(4);
    String y = matcher.group(5);

    Optional<LocalDate> date = DateUtils.parseLocalDate(d, m, y);

    return new Result(num, date, dueDate, amount);
  }

  private static Result getResultStrDate(
      Matcher matcher,
      Optional<LocalDate> dueDate,
      Optional<Money> amount) {

    String num = matcher.group(1);
    String d = matcher.group(3);
    // The month name is lower-cased because the case-insensitive match may capture it capitalized.
    String m = matcher.group(4).toLowerCase();
    String y = matcher.group(5);

    Optional<LocalDate> date = DateUtils.parseWithMonthName(d, m, y);

    return new Result(num, date, dueDate, amount);
  }

  public static void main(String[] args) {
    SupplierInvoiceDataExtractor e = new SupplierInvoiceDataExtractor();
    // Runs the extractor by hand on "1.xls" in the working directory and prints the fields, with
    // "?" for any that are missing.
    Optional<Result> result = e.extract(new File("1.xls"));

    if (result.isPresent()) {
      System.out.println("Found '" + result.get().number
          + "' on "
          + result.get().date
              .map(DateUtils::formatYYYY)
              .orElse("?")
          + ", amount = "
          + result.get().amount
              .map(Money::format).orElse("?")
          + ", due = "
          + result.get().dueDate
              .map(DateUtils::formatYYYY)
              .orElse("?"));
    } else {
      System.out.println("Failed");
    }
  }

}
