/*
 * Turns pasted or clipboard text into OrderTourist records, with each non-empty trimmed line as
 * one candidate. Each line is searched for a Latin or Cyrillic name, then for a passport number
 * whose pattern depends on which alphabet matched, then for every date it contains. The dates are
 * assigned to birth and passport expiry by how many there are and where they fall relative to
 * today. parse(String) first runs this per-line pass. When the line count is exactly six times the
 * number of tourists found, it retries with each six-line block joined into one line, and keeps
 * that result only if it yields the same number of tourists.
 */
package order.tourist;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import common.base.date.DateUtils;
import common.base.util.Match;
import common.base.util.StringUtils;
import common.swing.Resources;

import core.forms.AbstractForm;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import util.Log;
import util.Messenger;
import util.datetime.DateUtil;
import util.datetime.DateValue;

public class TouristListParser {
    /**
     * Owner for Messenger dialogs; the mode-only constructor leaves it null.
     */
    private AbstractForm parent;
    private Mode mode;

    /**
     * DEFAULT accepts exactly two Latin name words; PRECISE accepts two to five and also lists the
     * lines that yielded no tourist.
     */
    public enum Mode {
        DEFAULT, PRECISE
    }

    /**
     * Outcome of one per-line pass: the tourists in input order and the raw lines that produced
     * none.
     */
    private static class ParsingResult {
        public final List<OrderTourist> tourists;
        public final List<String> failed;

        public ParsingResult(List<OrderTourist> tourists, List<String> failed) {
            this.tourists = tourists;
            this.failed = failed;
        }

        /**
         * True when any line failed, while hasFailed is true only when no tourist was found at
         * all, so a pass can have failures without having failed.
         */
        public boolean hasFailures() {
            return failed.size() > 0;
        }

        public boolean hasFailed() {
            return tourists.isEmpty();
        }
    }

    public TouristListParser(AbstractForm parent, Mode mode) {
        this.parent = parent;
        this.mode = mode;
    }

    public TouristListParser(Mode mode) {
        this.mode = mode;
    }

    /**
     * An empty or unreadable clipboard shows a message and returns an empty immutable list instead
     * of parsing.
     */
    public List<OrderTourist> fromClipboard() {
        String text = getClipboardContent();
        if (text.isEmpty()) {
            Messenger.message(getText("message.emptyClipboard"), parent);
            return Collections.emptyList();
        } else {
            return parse(text);
        }
    }

    /**
     * Returns an empty immutable list, after showing a message, when no line yields a tourist.
     */
    public List<OrderTourist> parse(String text) {
        List<OrderTourist> result = Collections.emptyList();
        List<String> lines = getLines(text);
        ParsingResult parsingResult = parse(lines);
        if (mode == Mode.PRECISE && parsingResult.hasFailures()) {
            String message = Resources.getText("message.failedInFollowingLines", TouristListParser.class);
            Messenger.message(message, parsingResult.failed.stream().map(s -> "[" + s + "]").collect(Collectors.toList()), "", parent);
        }
        if (parsingResult.hasFailed()) {
            Messenger.message(getText("message.failed"), parent);
        } else {
            // Detects data laid out as one field per line in six-line blocks. For example, three
            // blocks of number, name, birth date, passport, issue date and expiry give 18 lines
            // once blank lines are dropped. Only the name lines match, so 3 tourists are found,
            // and 3 × 6 = 18 triggers the joined retry.
            if (parsingResult.tourists.size() * 6 == lines.size()) {
                ParsingResult separateParsingResult = parseSeparated(lines);
                // The joined result replaces the first only when it finds the same number of
                // tourists, so a regrouping that loses tourists is discarded.
                if (separateParsingResult.tourists.size() == parsingResult.tourists.size()) {
                    parsingResult = separateParsingResult;
                }
            }
            result = parsingResult.tourists;
        }
        return result;
    }

    private String getClipboardContent() {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        try {
            return Strings.nullToEmpty((String) clipboard.getData(DataFlavor.stringFlavor));
        } catch (IOException e) {
            Log.write(e);
            Messenger.error(getText("error.clipboardRead"), parent);
        } catch (UnsupportedFlavorException e) {
            Log.write(e);
            Messenger.error(getText("error.clipboardFormat"), parent);
        }
        return "";
    }

    private ParsingResult parse(List<String> lines) {
        List<OrderTourist> tourists = Lists.newArrayList();
        List<String> failedLines = Lists.newArrayList();
        for (String line : lines) {
            Optional<OrderTourist> tourist = parseLine(line);
            Match.match(tourist).some(tourists::add).none(() -> failedLines.add(line));
        }
        return new ParsingResult(tourists, failedLines);
    }

    /**
     * Splits on any CR or LF, so CRLF leaves an empty piece that is dropped; pieces are trimmed,
     * e.g. "a\r\n  b " gives [a, b].
     */
    private List<String> getLines(String text) {
        return Splitter.on(CharMatcher.anyOf("\n\r")).trimResults().omitEmptyStrings().splitToList(text);
    }

    /**
     * Latin name words allow an apostrophe and inner hyphens and are separated by 1–3 whitespace
     * characters or a slash, as in SURNAME/NAME; the Cyrillic pattern takes two or three words. An
     * international passport is two digits, 1–3 arbitrary characters and seven digits, or two
     * letters and six digits; the national one is 2+2+6 digits with optional spaces and №.
     */
    private static final Pattern nameSurnameRegex = Pattern.compile("[a-zA-Z]+'?[a-zA-Z-]+'?(\\s{1,3}|/)[a-zA-Z]+'?[a-zA-Z-]+'?"),
            rusNameRegex = Pattern.compile("[а-яА-Я]+\\s{1,3}[а-яА-Я]+(\\s{1,3}[а-яА-Я]+)?"),
            complexNameRegex = Pattern.compile("[a-zA-Z]+'?[a-zA-Z-]+'?((\\s{1,3}|/)[a-zA-Z-]+'?[a-zA-Z-]+'?){1,4}"),
            intPassportRegex = Pattern.compile("\\d{2}.{1,3}\\d{7}|[a-zA-Z]{2}\\d{6}"),
            nationalPassportRegex = Pattern.compile("\\d{2}\\s?\\d{2}\\s{0,2}№?\\s{0,2}\\d{6}"),
            dateRegex = Pattern.compile("((\\d{2}\\.\\d{2}\\.\\d{2,4})|(\\d{2},\\d{2},\\d{2,4})|(\\d{2}/\\d{2}/\\d{2,4})|(\\d{2}:\\d{2}:\\d{2,4}))"),
            dateRegex2 = Pattern.compile("(\\d{2})(JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC)(\\d{2,4})");

    private Optional<OrderTourist> parseLine(String line) {
        Optional<OrderTourist> result = Optional.empty();

        // FULL NAME
        String nameStr = "";
        Pattern namePattern;
        Pattern passportPattern;

        Date passportExpires = null;
        Date dob = null;

        // replaceFirst matches anywhere in the line, so a title after the name, as in
        // "SURNAME/NAME MR 15JAN75", is removed before the complex pattern could take it into the
        // name.
        line = line.replaceFirst("[Mm][Rr]\\s", ""); // Delete first "Mr "
        line = line.replaceFirst("[Mm][Rr]?[Ss]\\s", ""); // Delete first "Mrs " or "Ms "

        namePattern = mode == Mode.DEFAULT ? nameSurnameRegex : complexNameRegex;
        passportPattern = intPassportRegex;

        Matcher m = namePattern.matcher(line);
        if (m.find()) {
            nameStr = normalizeNameSpaces(m.group());
        } else {
            // Cyrillic names are tried only when no Latin name is found, and finding one switches
            // the passport search to the national format.
            m = rusNameRegex.matcher(line);
            if (m.find()) {
                nameStr = normalizeNameSpaces(m.group());
                passportPattern = nationalPassportRegex;
            }
        }
        // A line without a name produces no tourist, even if it holds a passport or dates.
        if (!Strings.isNullOrEmpty(nameStr)) {
            OrderTourist tourist = new OrderTourist();
            tourist.setName(StringUtils.capitalizeFully(nameStr));
            // PASSPORT NUMBER
            m = passportPattern.matcher(line);
            if (m.find()) {
                tourist.setPassport(m.group());
            }
            // DATE
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yy");

            // Find all dates in string
            List<Date> dates = new ArrayList<>();
            // Comma, slash and colon separators are normalised by getDate; matches whose length is
            // neither 8 nor 10 give null and are skipped.
            m = dateRegex.matcher(line);
            try {
                while (m.find()) {
                    Date date = getDate(m.group(), df, df2);
                    if (date != null) {
                        dates.add(date);
                    }
                }
                m = dateRegex2.matcher(line);
                while (m.find()) {
                    // 15JAN75 04DEC2013
                    String dtStr = m.group(1) + "." + MONTH_MAP.get(m.group(2)) + "." + m.group(3);
                    Date date = getDate(dtStr, df, df2);
                    if (date != null) {
                        dates.add(date);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // A single date becomes the birth date when the delta from today to it is positive,
            // and the passport expiry otherwise.
            if (dates.size() == 1) {
                if (DateUtil.delta(DateUtils.javaToday(), dates.get(0)) > 0)
                    dob = dates.get(0);
                else
                    passportExpires = dates.get(0);
            } else if (dates.size() == 2) {
                Date date1 = dates.get(0);
                Date date2 = dates.get(1);
                // With two dates, the first whose delta to today is positive becomes the expiry,
                // checked for date1 before date2. The other becomes the birth date only when its
                // delta from today is positive.
                if (DateUtil.delta(date1, DateUtils.javaToday()) > 0) {
                    passportExpires = date1;
                    if (DateUtil.delta(DateUtils.javaToday(), date2) > 0)
                        dob = date2;
                } else if (DateUtil.delta(date2, DateUtils.javaToday()) > 0) {
                    passportExpires = date2;
                    if (DateUtil.delta(DateUtils.javaToday(), date1) > 0)
                        dob = date1;
                } else {
                    // Neither date counts as an expiry here, so the earlier one by delta is the
                    // birth date. The other is treated as an issue date with expiry five years
                    // later, e.g. 12.02.2013 gives 12.02.2018.
                    if (DateUtil.delta(date2, date1) > 0) {
                        dob = date1;
                        passportExpires = DateUtils.date(DateValue.d(date2), DateValue.m(date2), DateValue.y(date2) + 5);
                    } else {
                        dob = date2;
                        passportExpires = DateUtils.date(DateValue.d(date1), DateValue.m(date1), DateValue.y(date1) + 5);
                    }
                }
            } else if (dates.size() == 3) {
                // Earliest date is the date of birth; the latest is the expiry date if it lies 5 or 10 years after the middle one
                dates.sort(DateUtil::delta);
                dob = dates.get(0);
                Date date2 = dates.get(1);
                Date date3 = dates.get(2);
                // For example, with 01.03.1966, 03.10.2013 and 03.10.2023, the ten-year candidate
                // equals the latest date (diff 0), so that date becomes the expiry. Being more
                // than 2 days from both candidates leaves the expiry unset.
                Date edate1 = DateUtils.date(DateValue.d(date2), DateValue.m(date2), DateValue.y(date2) + 10);
                Date edate2 = DateUtils.date(DateValue.d(date2), DateValue.m(date2), DateValue.y(date2) + 5);
                int diff1 = Math.abs(DateUtil.delta(edate1, date3));
                int diff2 = Math.abs(DateUtil.delta(edate2, date3));
                if (diff1 > 2 && diff2 > 2) {
                    // Похоже, тут даты совпали случайно, а так все номера у нас без срока действия.
                } else {
                    passportExpires = date3;
                }
            }
            // A date is stored only when DateUtil.checkDate accepts it against these year bounds;
            // otherwise the tourist keeps no value for that field.
            if (DateUtil.checkDate(dob, 1920, DateValue.getCurrentYear())) {
                tourist.setDob(dob);
            }
            if (DateUtil.checkDate(passportExpires, 2000, 2200)) {
                tourist.setPassportValidUntil(passportExpires);
            }
            result = Optional.of(tourist);
        }
        return result;
    }

    /**
     * For example, "SURNAME/NAME" becomes "SURNAME NAME", and four spaces become two after the
     * first replace and one after the second.
     */
    private String normalizeNameSpaces(String nameStr) {
        return nameStr.replaceAll("\\t", " ").replace("/", " ").replace("   ", " ").replace("  ", " "); // Tabs and slashes to spaces, collapse runs of 3 and 2 spaces
    }

    /**
     * Length chooses the format: 10 characters use the four-digit year, 8 the two-digit year, and
     * any other length returns null.
     */
    private Date getDate(String dtStr, SimpleDateFormat df, SimpleDateFormat df2) throws ParseException {
        dtStr = dtStr.replaceAll(",", ".");
        dtStr = dtStr.replaceAll("/", ".");
        dtStr = dtStr.replaceAll(":", ".");
        Date result = null;
        int length = dtStr.length();
        if (length == 10) {
            result = df.parse(dtStr);
        } else if (length == 8) {
            result = df2.parse(dtStr);
        }
        return result;
    }

    private String getText(String key) {
        return Resources.getText(key, TouristListParser.class);
    }

    /**
     * Drops the first line of each six-line block and joins the other five with spaces; lines
     * after the last whole block are ignored.
     */
    private ParsingResult parseSeparated(List<String> lines) {
        List<String> newLines = Lists.newArrayList();
        for (int i = 0; i < lines.size() / 6; i++) {
            StringBuilder builder = new StringBuilder();
            for (int j = 1; j < 6; j++) {
                if (j > 1)
                    builder.append(" ");
                builder.append(lines.get(i * 6 + j));
            }
            newLines.add(builder.toString());
        }
        return parse(newLines);
    }

    /**
     * Runs sample lines in DEFAULT mode; only the last call prints its result, and any messages
     * get a null parent.
     */
    public static void main(String[] args) {
        TouristListParser tlp = new TouristListParser(Mode.DEFAULT);
        String str = "ПЕТРОВА АННА\t25.11.1975\tРоссия\t12 34 567890\tДемский РОВД";
        tlp.parse(str);
        str = "ПЕТРОВА ВЕРА\t01.10.1950\tРоссия\t1234 № 567891\tДемский РОВД";
        tlp.parse(str);
        str = "SMITH/JOHN MR        15JAN75    12#3456789 till 02SEP2013";
        tlp.parse(str);
        str = "BROWN/PETER MR     08/02/81    12#3456780 till 24:10:13";
        tlp.parse(str);
        str = "GREEN OLEG /М Родился: 06.10.1986Паспорт: N 12 3456781 07:05:2013";
        tlp.parse(str);

        tlp.parse("1\n" +
                "\n" +
                "IVANOVA MARIA\n" +
                "\n" +
                "07.02.1979\n" +
                "\n" +
                "12 №3456782\n" +
                "\n" +
                "28.04.2012\n" +
                "\n" +
                "28.04.2022\n" +
                "\n" +
                "2\n" +
                "\n" +
                "ORLOVA NINA\n" +
                "\n" +
                "18.02.1972\n" +
                "\n" +
                "12 №3456783\n" +
                "\n" +
                "12.02.2013\n" +
                "\n" +
                "12.02.2023\n" +
                "\n" +
                "3\n" +
                "\n" +
                "SIDOROVA IRINA\n" +
                "\n" +
                "01.03.1966\n" +
                "\n" +
                "12 №3456784\n" +
                "\n" +
                "03.10.2013\n" +
                "\n" +
                "03.10.2023").forEach(System.out::println);
    }

    /**
     * Maps the three-letter month codes matched by dateRegex2 to two-digit month numbers for
     * getDate.
     */
    private static final Map<String, String> MONTH_MAP = ImmutableMap.<String, String>builder()
            .put("JAN", "01")
            .put("FEB", "02")
            .put("MAR", "03")
            .put("APR", "04")
            .put("MAY", "05")
            .put("JUN", "06")
            .put("JUL", "07")
            .put("AUG", "08")
            .put("SEP", "09")
            .put("OCT", "10")
            .put("NOV", "11")
            .put("DEC", "12")
            .build();
}
