/*
 * Keeps the built-in print templates for each PrintTemplateType and locates user-supplied
 * templates under the application data directory. The single SELF instance holds the built-in
 * lists and returns them from standardTemplates. The static helpers map a type to its folder
 * through pathByType and ask ReportUtils to collect files from templates/<folder> inside the data
 * dir. Custom templates for Report gather both the stat and report folders, stat first, just as
 * the built-in report list spans both folders. extractName turns a file name into a readable
 * title.
 */
package base.templates;

import base.model.PrintTemplateType;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import common.base.AppParams;
import common.base.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import report.ReportUtils;

public enum Templates {

    /**
     * Only the built-in lists and standardTemplates need this instance; every other member is
     * static.
     */
    SELF;

    private final List<TemplateFile> orderTemplates = ImmutableList.of(
            new TemplateFile("agent/order/Договор.docx", "Договор", PrintTemplateType.Order),
            new TemplateFile("agent/order/ЗаявкаНаБронирование.xls", "Заявка на бронирование", PrintTemplateType.Order),
            new TemplateFile("agent/order/ГарантийноеПисьмо.docx", "Гарантийное письмо", PrintTemplateType.Order),
            new TemplateFile("agent/order/ОплатаПоQRКоду.docx", "Оплата по QR-коду", PrintTemplateType.Order)
    );

    private final List<TemplateFile> financialTemplates = ImmutableList.of(
            new TemplateFile("agent/financial/ПКО.xls", "ПКО", PrintTemplateType.Financial),
            new TemplateFile("agent/financial/РКО.xls", "РКО", PrintTemplateType.Financial),
            new TemplateFile("agent/financial/АктСверки.xls", "Акт сверки", PrintTemplateType.Financial)
    );

    /**
     * Built-in reports come from two folders, agent/stat and agent/report, in that order.
     */
    private final List<TemplateFile> reportTemplates = ImmutableList.of(
            new TemplateFile("agent/stat/СтатистикаПоРекламе.xls", "Статистика по рекламе", PrintTemplateType.Report),
            new TemplateFile("agent/stat/СтатистикаПоСтранам.xls", "Статистика по странам", PrintTemplateType.Report),
            new TemplateFile("agent/stat/СтатистикаПоТуроператорам.xls", "Статистика по туроператорам", PrintTemplateType.Report),
            new TemplateFile("agent/report/ДниРожденияКлиентов.xls", "Дни рождения клиентов", PrintTemplateType.Report),
            new TemplateFile("agent/report/ОтчетПоВыручке.xls", "Отчет по выручке", PrintTemplateType.Report),
            new TemplateFile("agent/report/ОтчетПоВыручкеОпл.xls", "Отчет по выручке (опл.)", PrintTemplateType.Report),
            new TemplateFile("agent/report/ОтчетПоПроблемнымЗаявкам.xls", "Отчет по проблемным заявкам", PrintTemplateType.Report),
            new TemplateFile("agent/report/ОтчетПоСтране.xls", "Отчет по стране", PrintTemplateType.Report),
            new TemplateFile("agent/report/ОтчетПоТуроператору.xls", "Отчет по туроператору", PrintTemplateType.Report)
    );

    private final List<TemplateFile> invoiceTemplates = Collections.singletonList(
            new TemplateFile("agent/invoice/Счет.docx", "Счет", PrintTemplateType.Invoice)
    );

    /**
     * Returns one of the fixed immutable lists. A type with no case here, such as Contract, gets
     * an empty list, and a null type throws NullPointerException from the switch.
     */
    public List<TemplateFile> standardTemplates(PrintTemplateType type) {
        switch (type) {
            case Order:
                return orderTemplates;
            case Financial:
                return financialTemplates;
            case Report:
                return reportTemplates;
            case Invoice:
                return invoiceTemplates;
        }
        return Collections.emptyList();
    }

    /**
     * Joins the type's folder and the file name, e.g. Invoice and "Счет.docx" give
     * "agent/invoice/Счет.docx".
     */
    public static String customTemplatePath(PrintTemplateType type, String name) {
        return typePathPrefix(type) + "/" + name;
    }

    /**
     * Report is handled apart because its custom templates come from two folders; every other type
     * reads only its own folder.
     */
    public static List<String> customTemplatePaths(PrintTemplateType type) {
        if (type == PrintTemplateType.Report) {
            return getReportCustomTemplates();
        } else {
            String prefix = typePathPrefix(type);
            return getCustomTemplatePaths(prefix);
        }
    }

    /**
     * Matches a name ending in .xls, .rtf or .docx whose base part ends in a non-digit. Group 1 is
     * the base and group 2 the extension, so "Счет.docx" matches but "Счет2.docx" does not.
     */
    public static final Pattern templatePattern = Pattern.compile("^(.+[^0-9])\\.(xls|rtf|docx)$");

    public static final Set<String> TEMPLATE_EXTS = ImmutableSet.of("docx", "xls");

    public static final String ORDER_PATH = "agent/order";
    public static final String FINANCIAL_PATH = "agent/financial";
    public static final String STAT_PATH = "agent/stat";
    public static final String REPORT_PATH = "agent/report";
    public static final String INVOICE_PATH = "agent/invoice";
    public static final String CONTRACT_PATH = "agent/contract";

    /**
     * Contract has a folder here even though standardTemplates gives it no built-in list; a type
     * with no entry maps to null.
     */
    private static final Map<PrintTemplateType, String> pathByType;
    static {
        pathByType = ImmutableMap.of(
                PrintTemplateType.Order, ORDER_PATH,
                PrintTemplateType.Report, REPORT_PATH,
                PrintTemplateType.Financial, FINANCIAL_PATH,
                PrintTemplateType.Contract, CONTRACT_PATH,
                PrintTemplateType.Invoice, INVOICE_PATH
        );
    }

    public static String typePathPrefix(PrintTemplateType type) {
        return pathByType.get(type);
    }

    public static List<String> getReportCustomTemplates() {
        List<String> list = Lists.newArrayList();
        list.addAll(getCustomTemplatePaths(STAT_PATH));
        list.addAll(getCustomTemplatePaths(REPORT_PATH));
        return list;
    }

    /**
     * Collects whatever ReportUtils.traverseCustomTemplateDir adds for templates/<subPath> under
     * the data dir into a new mutable list, so callers such as getReportCustomTemplates can append
     * to it.
     */
    public static List<String> getCustomTemplatePaths(String subPath) {
        File statDir = new File(AppParams.dataDir(), "templates/" + subPath);
        List<String> result = Lists.newArrayList();
        ReportUtils.traverseCustomTemplateDir(statDir, result);
        return result;
    }

    public static File templateArchiveDir() {
        return new File(AppParams.dataDir(), "templates/archive");
    }

    // Turns a CamelCase file name into a space-separated title
    public static String extractName(String file) {
        String baseName = FileUtils.getFileNameNoExt(file);
        // A name that already holds a space is treated as a finished title and returned unchanged.
        if (baseName.contains(" ")) return baseName;
        if ("old_contract".equals(baseName)) return "Старый договор";

        // Split step: each character equal to its upper-case form (capitals, but also digits and
        // punctuation) starts a new word. Every other character is appended to the last word, or
        // starts the first word when the name begins in lower case.
        Deque<String> words = new LinkedList<>();
        for (char c : baseName.toCharArray()) {
            String ch = String.valueOf(c);
            if (ch.toUpperCase().equals(ch)) {
                words.addLast(ch);
            } else if (words.isEmpty()) {
                words.addLast(ch);
            } else {
                words.addLast(words.removeLast() + ch);
            }
        }
        StringBuilder sb = new StringBuilder();
        // Join step: prevLongWord records whether the last word written had two or more
        // characters. The first word keeps its case, and each later long word is lower-cased after
        // a space, so "ОтчетПоВыручке" becomes "Отчет по выручке".
        boolean prevLongWord = false;
        while (!words.isEmpty()) {
            String word = words.removeFirst();
            // Runs of single letters stay together as an abbreviation: in "ОплатаПоQRКоду" the Q
            // gets a space after "по" and R is glued to it, giving "Оплата по QR коду". A lone
            // capital between two long words is lower-cased, so "ЗаявкаВМесяц" gives "Заявка в
            // месяц".
            if (word.length() == 1) {
                if (prevLongWord) sb.append(" ");
                if (sb.length() > 0 && " ".equals(sb.substring(sb.length() - 1)) && !words.isEmpty() && words.peekFirst().length() > 1) {
                    sb.append(word.toLowerCase());
                } else {
                    sb.append(word);
                }
                prevLongWord = false;
            } else {
                if (sb.length() == 0) {
                    sb.append(word);
                } else {
                    sb.append(" ");
                    sb.append(word.toLowerCase());
                }
                prevLongWord = true;
            }
        }
        return sb.toString();
    }

    /**
     * The stored path is first resolved by ReportUtils and then taken relative to the data dir.
     */
    public static File customTemplateFile(String path) {
        return new File(AppParams.dataDir(), ReportUtils.getCustomTemplatePath(path));
    }

}
