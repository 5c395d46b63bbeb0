/*
 * Imports customers from spreadsheet-like rows into the customers table. getDetectedColumn guesses
 * what each column holds, either from a header cell or by matching cell values against the
 * patterns below. checkColumns insists on a Name column, which doImport needs to find existing
 * customers. doImport then matches each row to a stored customer by name and birth date through
 * findExistent, and inserts, updates or skips the row.
 */
package tourism;

import catalog.CatalogImporter;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multisets;

import common.base.util.Option;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.Resources;

import customer.report.model.Birthday;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import util.sql.SqlUpdate;

/**
 * Importer for customers.
 */
public class CustomerImporter extends CatalogImporter {

    /**
     * Two or three space-separated runs of Cyrillic letters, where the second and third may also
     * contain dots, so a surname followed by dotted initials matches.
     */
    private static final Pattern NAME_REGEX = Pattern.compile("[а-яА-Я]+ +[а-яА-Я.]+( +[а-яА-Я.]+)?");
    /**
     * The separators are unescaped dots, so any single character is accepted between day, month
     * and year, and the year may have two to four digits; doImport and findExistent parse dates
     * with this same pattern.
     */
    private static final Pattern DATE_REGEX = Pattern.compile("(\\d{2}).(\\d{2}).(\\d{2,4})");
    /**
     * Needs at least ten digits grouped 3-3-2-2 after an optional leading digit, with any
     * characters between the groups, so numbers written with brackets, spaces or dashes still
     * match.
     */
    private static final Pattern PHONE_REGEX = Pattern.compile("\\d?.*\\d{3}.*\\d{3}.*\\d{2}.*\\d{2}");
    private static final Pattern PASSPORT_NUMBER = Pattern.compile("\\d{4}\\D+\\d{6}");
    private static final Pattern PASSPORT_ISSUE_DATE = Pattern.compile("\\d{3}-\\d{3}");  // код подразделения
    private static final Pattern EMAIL_REGEX = Pattern.compile(".+@.+\\..{2,3}");
    private static final Pattern ADDRESS = Pattern.compile(".*г\\. ?.+,.*\\d.*");

    /**
     * Each constant pairs the customers table column that doImport writes (name) with the display
     * title returned by toString and optional extra header spellings checked by hasAlias.
     */
    private enum Columns implements Column {
        Name("name", "ФИО"),
        PassportNumber("national_passport_number", "Номер паспорта", "Паспорт №"),
        PassportIssuedBy("national_passport_issued_by", "Кем выдан"),
        PassportIssueDate("national_passport_issue_date", "Дата выдачи"),
        PassportSubdivisionNumber("national_passport_subdivision_number", "Код подразделения", "код подр."),
        Dob("date_of_birth", "Дата рождения"),
        Phone("phone", "Телефон"),
        AdditionalPhones("additional_phones", "Доп. телефоны"),
        Email("email", "E-mail"),
        Address("address", "Адрес"),
        RegAddress("reg_address", "Адрес рег."),
        Comment("comment", "Комментарий");

        private final String name;
        private final String title;
        private final String[] aliases;

        Columns(String name, String title, String... aliases) {
            this.name = name;
            this.title = title;
            this.aliases = aliases;
        }

        @Override public String getName() {
            return name;
        }

        /**
         * Aliases are compared with exact, case-sensitive equality; a constant without aliases
         * never matches.
         */
        @Override public boolean hasAlias(String alias) {
            if (aliases.length == 0) return false;
            for (String a : aliases) {
                if (a.equals(alias)) return true;
            }
            return false;
        }

        @Override public String toString() {
            return title;
        }
    }


    @Override
    public Column[] getColumns() {
        return Columns.values();
    }

    @Override
    public Option<Column> getDetectedColumn(int column, List<List<String>> records) {
        int limit = 50;
        int i = 0;
        HashMultiset<Column> colCounts = HashMultiset.create();
        for (List<String> record : records) {
            if (column >= record.size()) continue;
            String value = Strings.nullToEmpty(record.get(column));
            if (value.isEmpty()) continue;

            if (i == 0) {
                Option<Column> byTitle = findColumnTitle(value);
                if (byTitle.defined()) return byTitle;
            }
            if (i >= limit - 1) return Option.undef();
            i++;

            Optional<Column> opt = detectColumn(value);
            if (opt.isPresent()) {
                colCounts.add(opt.get());
            }
        }

        if (colCounts.isEmpty())
            return Option.undef();

        // copyHighestCountFirst orders by count, so if 10 cells look like phones and 3 like names,
        // Phone is returned.
        return Option.of(Multisets.copyHighestCountFirst(colCounts).iterator().next());
    }

    private Optional<Column> detectColumn(String value) {
        // Patterns are tried in a fixed order and the first match decides, so a value that fits
        // the name pattern is classed as Name even if a later pattern would also fit.
        if (NAME_REGEX.matcher(value).matches())
            return Optional.of(Columns.Name);
        else if (PHONE_REGEX.matcher(value).matches())
            return Optional.of(Columns.Phone);
        else if (EMAIL_REGEX.matcher(value).matches())
            return Optional.of(Columns.Email);
        else if (PASSPORT_NUMBER.matcher(value).matches())
            return Optional.of(Columns.PassportNumber);
        else if (PASSPORT_ISSUE_DATE.matcher(value).matches())
            return Optional.of(Columns.PassportIssueDate);
        else if (ADDRESS.matcher(value).matches())
            return Optional.of(Columns.Address);
        else if (DATE_REGEX.matcher(value).matches()) {
            Option<Date> date = Date.parse(value, DATE_REGEX);
            if (date.defined()) {
                // A parsed date later than the first of January 2000 counts as a passport issue
                // date and an earlier one as a birth date, so a year of 1985 gives Dob and a year
                // of 2015 gives PassportIssueDate.
                if (date.value().laterThan(Date.of(1, 1, 2000)))
                    return Optional.of(Columns.PassportIssueDate);
                else
                    return Optional.of(Columns.Dob);
            }
        }
        // A value that fits the date pattern but fails to parse also ends here, with no detection.
        return Optional.empty();
    }

    @Override
    public Option<String> checkColumns(Collection<Column> cols) {
        // doImport depends on this check: without a Name column, nameCol would be -1 and
        // findExistent's record.get(-1) would throw.
        if (!cols.contains(Columns.Name)) {
            return Option.of(Resources.getText("message.nameRequired", CustomerImporter.class));
        }
        return Option.undef();
    }

    /**
     * Cell j of a record is written to the j-th column in the iteration order of columns, so the
     * record cells must line up with that order. A matched customer is updated only when
     * updateExisting is set and is otherwise counted as skipped; a row with no match is inserted.
     */
    @Override public Stat doImport(Collection<Column> columns, List<List<String>> records, boolean updateExisting, Conn conn)
            throws SQLException {

        int newRecords = 0;
        int updatedRecords = 0;
        int skippedRecords = 0;

        int nameCol = getColumnIndex(Columns.Name, columns);
        int dobCol = getColumnIndex(Columns.Dob, columns);

        for (List<String> record : records) {
            // Zero means that no stored customer matched this row.
            int existentId = findExistent(nameCol, dobCol, record, conn);
            if (existentId != 0 && !updateExisting) {
                skippedRecords++;
                continue;
            }
            SqlUpdate su = new SqlUpdate("customers", conn);
            int j = 0;
            for (Column c : columns) {
                String value = record.get(j++);
                if (c == Columns.Dob || c == Columns.PassportIssueDate) {
                    // An unparseable date is stored as null; next_birthday is written only when
                    // the birth date parsed, and is derived from it by Birthday.nextBirthday.
                    Date date = Date.parse(value, DATE_REGEX).getOrNull();
                    su.set(c.getName(), date);
                    if (c == Columns.Dob && date != null) {
                        su.set("next_birthday", Birthday.nextBirthday(date.toLocalDate()));
                    }
                } else {
                    su.set(c.getName(), value);
                }
            }
            if (existentId == 0) {
                su.insert();
                newRecords++;
            } else {
                // The update is limited to the one customer that findExistent matched.
                su.condition("id", existentId);
                su.update();
                updatedRecords++;
            }
        }
        return new Stat(newRecords, updatedRecords, skippedRecords);
    }

    /**
     * Loads every customer with exactly this name and returns the id of the first row whose stored
     * birth date is null or equals the row's parsed birth date. When the import has no birth date
     * column, the first row is taken. Returns 0 when no row qualifies. Example: two stored
     * customers with that name, born in 1980 and 1990, and an imported row born in 1990 give the
     * second customer's id.
     */
    private int findExistent(int nameCol, int dobCol, List<String> record, Conn conn) throws SQLException {
        String name = record.get(nameCol);
        int existentId = 0;
        {
            SqlSelect select = new SqlSelect("customers", conn);
            select.select("id");
            select.select("date_of_birth");
            select.condition("name", name);
            while (select.next()) {
                if (existentId != 0)  // if several customers, choose first
                    continue;

                Option<Date> date = Option.of(select.getDate("date_of_birth"));
                if (!date.defined() || dobCol == -1) {
                    existentId = select.getInt("id");
                    continue;
                }

                Option<Date> parsed = Date.parse(record.get(dobCol), DATE_REGEX);
                if (date.value().equals(parsed.value())) {
                    existentId = select.getInt("id");
                }
            }
        }
        return existentId;
    }

    /**
     * Finds the position by identity, in the same iteration order that doImport uses to index
     * record cells; -1 when the column is absent.
     */
    private int getColumnIndex(Column col, Collection<Column> columns) {
        int i = 0;
        for (Column column : columns) {
            if (column == col)
                return i;
            i++;
        }
        return -1;
    }

}
