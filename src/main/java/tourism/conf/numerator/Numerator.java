/*
 * Builds document numbers for a database object, either by returning the object's id or by filling
 * a bracketed pattern such as "[ГГ][Счетчик_4]" with values. get reads one row of the numerators
 * table by object name, and getOrId falls back to the shared ID instance when no row exists.
 * generateUsingPattern parses the pattern into tags, then getValues reads the object's own row for
 * codes and dates and finally takes the next counter value. generate(Map) then substitutes those
 * values into the pattern. The stored last counter value is shared between generation and
 * increment, and a period reset is applied before each counter read.
 */
package tourism.conf.numerator;

import changelog.ObjectId;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import common.base.HasId;
import common.base.util.EnumUtils;
import common.base.util.Option;
import common.date.Date;
import common.db.Conn;
import common.db.SqlSelect;
import common.swing.Resources;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import util.Log;
import util.sql.SqlUpdate;

/**
 * Нумератор документов/заявок
 */
public class Numerator {
    public static final int MIN_PADDING = 2;
    public static final int MAX_PADDING = 6;
    /**
     * Shared id-mode instance, returned by get for any row whose mode is Id and by getOrId when no
     * row exists.
     */
    public static final Numerator ID = new Numerator();
    public final Mode mode;
    public final String pattern;
    private final int numeratorId;
    private final String objectName;
    public final CounterReset reset;
    /**
     * Null for the id-mode instance; resetCounterOnNextPeriod returns on CounterReset.No before
     * reading it, so that null is never dereferenced.
     */
    public final Option<Date> counterResetDate;
    public final boolean manual;

    /**
     * Column read for date tags; getFields substitutes it for any "date" code field.
     */
    private String dateField = "date";

    /**
     * Возвращает номератор по умолчанию для объекта
     * @param object Объект
     */
    public static Numerator getDefault(String object) {
        // Only "invoice" has a built-in pattern numerator; any other object name gets a fresh
        // id-mode numerator with id 0.
        switch (object) {
            case "invoice":
                return new Numerator(0, "invoice", Mode.Pattern,
                    "[ГГ][Счетчик_4]", CounterReset.EveryYear, Option.undef(),
                    false
                );
            default:
                return new Numerator();
        }
    }

    /**
     * Создает нумератор по умолчанию – генерация id
     */
    private Numerator() {
        // Id mode with reset No, so the counter and pattern paths are never used by this instance.
        this(0, "", Mode.Id, "", CounterReset.No, null, false);
    }

    /**
     * Создает нумератор заданными параметрами
     * @param numeratorId ID нумератора
     * @param objectName Обект
     * @param mode Режим
     * @param pattern Шаблон
     * @param reset Сброс
     * @param counterResetDate Дата сброса
     * @param manual Возможна ручная установка номера документа
     */
    public Numerator(int numeratorId, String objectName, Mode mode, String pattern, CounterReset reset,
                     Option<Date> counterResetDate, boolean manual) {
        this.numeratorId = numeratorId;
        this.objectName = objectName;
        this.mode = mode;
        this.pattern = Strings.nullToEmpty(pattern);
        this.reset = reset;
        this.counterResetDate = counterResetDate;
        this.manual = manual;
    }

    /**
     * Never returns empty: a missing row maps to ID.
     */
    public static Numerator getOrId(String object, Conn conn) throws SQLException {
        return get(object, conn).orElse(ID);
    }

    public static Optional<Numerator> get(String object, Conn conn) throws SQLException {
        Optional<Numerator> result = Optional.empty();
        SqlSelect sql = new SqlSelect("numerators", conn);
        sql.select("id");
        sql.select("mode");
        sql.select("pattern");
        sql.select("counter_reset");
        sql.select("counter_reset_date");
        sql.select("manual");
        sql.condition("object", object);
        // Only the first matching row is read; with no row the result stays empty.
        if (sql.next()) {
            int id = sql.getInt("id");
            Mode mode = Mode.getById(sql.getInt("mode"));
            String pattern = sql.getString("pattern");
            CounterReset counterReset = CounterReset.
                getById(sql.getInt("counter_reset"));
            Date counterResetDate = sql.getDate("counter_reset_date");
            boolean manual = sql.getBoolean("manual");

            // An Id-mode row discards its stored pattern and reset settings and yields the shared
            // instance.
            if (mode == Mode.Id)
                result = Optional.of(ID);
            else
                result = Optional.of(new Numerator(id, object, mode, pattern, counterReset,
                        Option.of(counterResetDate), manual));
        }
        // Closes the select on both the found and the not-found paths before returning.
        sql.close();
        return result;
    }

    /**
     * Must be called before generation to take effect, since getFields and getValues read it then.
     */
    public void setDateField(String dateField) {
        this.dateField = dateField;
    }

    public boolean isId() {
        return mode == Mode.Id;
    }

    public boolean isPatternBased() {
        return mode == Mode.Pattern;
    }

    public enum Mode implements HasId {
        Id(0),
        Pattern(1);

        public final int id;

        Mode(int id) {
            this.id = id;
        }

        /**
         * Unknown ids fall back to Id, so a bad stored mode value produces id numbering instead of
         * an exception.
         */
        public static Mode getById(int id) {
            return EnumUtils.getById(id, values(), Id);
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return EnumUtils.getLabel(this);
        }
    }

    public enum CounterReset implements HasId {
        No(0),
        EveryYear(1),
        EveryMonth(2);

        public final int id;

        CounterReset(int id) {
            this.id = id;
        }

        public static CounterReset getById(int id) {
            // Unknown ids fall back to No, which disables period resets.
            return EnumUtils.getById(id, values(), No);
        }

        public int getId() {
            return id;
        }

        @Override
        public String toString() {
            return EnumUtils.getLabel(this, Numerator.class);
        }
    }

    /**
     * A number together with the errors that prevented it; when errors exist, the callers here set
     * the number to "".
     */
    public static final class DocumentNumber {
        public final String number;
        public final Collection<DocNumberGenError> errors;

        public DocumentNumber(String number) {
            this.number = number;
            this.errors = Collections.emptyList();
        }

        public DocumentNumber(String number, Collection<DocNumberGenError> errors) {
            this.number = number;
            this.errors = errors;
        }

        /**
         * Success is defined by an empty error list, not by the number text.
         */
        public boolean isGenerated() {
            return errors.isEmpty();
        }
    }

    /**
     * Id mode returns the object id as text, e.g. 42 becomes "42", without touching the database.
     */
    public DocumentNumber generate(int objectId, Conn conn) throws SQLException {
        if (mode == Mode.Id)
            return new DocumentNumber(String.valueOf(objectId));
        else
            return generateUsingPattern(objectId, conn);
    }

    /**
     * Compares the stored reset date with the start of the current period and zeroes the counter
     * once when a new month or year has begun. Example: for EveryMonth on 15 March the boundary is
     * 1 March, so a reset date in February passes the soonerThan check and triggers resetCounter.
     * That call stores today as the new reset date, which keeps later calls in the same month from
     * resetting again.
     */
    private void resetCounterOnNextPeriod(Conn conn) throws SQLException {
        if (reset == CounterReset.No)
            return;
        if (counterResetDate.undefined())
            return;
        Date today = Date.today();
        if (reset == CounterReset.EveryMonth) {
            Date date = Date.of(1, today.month(), today.year());
            if (counterResetDate.value().soonerThan(date))
                resetCounter(numeratorId, conn);
        } else if (reset == CounterReset.EveryYear) {
            Date date = Date.of(1, 1, today.year());
            if (counterResetDate.value().soonerThan(date))
                resetCounter(numeratorId, conn);
        }
    }

    /**
     * Sets the counter to 0 so the next value read is 1, and records today as the reset date.
     */
    private void resetCounter(int id, Conn conn) throws SQLException {
        SqlUpdate sql = new SqlUpdate("numerators", conn);
        sql.set("last_counter_value", 0);
        sql.set("counter_reset_date", Date.today());
        sql.condition("id", id);
        sql.update();
    }

    /**
     * Plain substring check against the counter tag text, so padded forms such as the "_4" suffix
     * also match.
     */
    private boolean counterUsed(String pattern) {
        return pattern.contains(Tag.Counter.tag);
    }

    /**
     * Advances and stores the counter; this is the step that persists a value produced by
     * generateForInvoice, which only reads it.
     */
    public void increment(Conn conn) throws SQLException {
        int newCounterValue = getNextCounterValue(conn);
        setCounterValue(newCounterValue, conn);
    }

    private void setCounterValue(int counterValue, Conn conn) throws SQLException {
        // Patterns without the counter tag never write the counter.
        if (!counterUsed(pattern)) return;
        SqlUpdate update = new SqlUpdate("numerators", conn);
        update.set("last_counter_value", counterValue);
        update.condition("id", numeratorId);
        update.update();
    }

    /**
     * Applies any period reset first, so the value read already reflects a new month or year.
     */
    private int getNextCounterValue(Conn conn) throws SQLException {
        resetCounterOnNextPeriod(conn);

        SqlSelect sql = new SqlSelect("numerators", conn);
        sql.select("last_counter_value");
        sql.condition("id", numeratorId);

        // Next value is stored value plus one; after a reset to 0 this gives 1.
        return sql.getInt("last_counter_value") + 1;
    }

    /**
     * @return Номер, сгенерированный по шаблону
     */
    public DocumentNumber generateUsingPattern(int objectId, Conn conn) {
        // An empty pattern fails immediately, without parsing or querying.
        if (pattern.isEmpty())
            return new DocumentNumber("", error("error.emptyPattern"));

        Set<Tag> usedTags;
        try {
            // Parsing here validates the brackets, so the later call to generate cannot hit a
            // parse error for this pattern.
            usedTags = getUsedTags();
        } catch (PatternParseException e) {
            return new DocumentNumber("", error("error.wrongPattern"));
        }

        List<DocNumberGenError> errors = Lists.newArrayList();
        Map<String, String> values = getValues(usedTags, errors, objectId, conn);

        // Any error from getValues, including a missing code, date or counter failure, yields an
        // empty number with all collected errors.
        if (errors.isEmpty())
            return generate(values);
        else
            return new DocumentNumber("", errors);
    }

    /**
     * Генерация номера счета с использованием указанной даты счета.
     * Дата счета передается как параметр метода
     * Если даты нет, генерация номера завершается ошибкой
     *
     * @param date Дата счета, по которой будет сгенерирован номер
     * @param conn Доступ к БД
     * @return Сгенерированный номер
     */
    public DocumentNumber generateForInvoice(Optional<Date> date, Conn conn) {
        if (pattern.isEmpty())
            return new DocumentNumber("", error("error.emptyPattern"));

        Set<Tag> usedTags;
        try {
            usedTags = getUsedTags();
        } catch (PatternParseException e) {
            return new DocumentNumber("", error("error.wrongPattern"));
        }

        // Unlike generateUsingPattern, no object row is read here: only date tags and the counter
        // are filled, and any other tag in the pattern renders as nothing.
        Map<String, String> values = Maps.newHashMap();
        List<DocNumberGenError> errors = Lists.newArrayList();

        // Добавление в values пар метка_шаблона, заданная дата
        usedTags.stream().
            filter(Tag::isDateTag).
            forEach(tag -> {
                // A missing date adds one error per date tag in the pattern, so the same message
                // can appear several times.
                if (date.isPresent()) {
                    values.put(tag.tag, tag.format(date.get()));
                } else {
                    // Если дата для номера счета не задана, генерация завершается ошибкой
                    addError("error.dateUndefined", errors);
                }
            });

        // Счетчик - ищется в базе
        usedTags.stream().
            filter(t -> t == Tag.Counter).
            forEach(t -> addCounterValue(values, errors, false, conn));

        // The counter was read with save set to false, so the stored value is unchanged until
        // increment is called.
        return errors.isEmpty() ? generate(values) : new DocumentNumber("", errors);
    }

    /**
     * Walks the pattern, copying literal characters and replacing each tag with its value; a tag
     * without an entry in the map disappears. A parse error stops the walk and keeps the text
     * built so far, which the pattern callers have already ruled out by calling getUsedTags.
     */
    public DocumentNumber generate(Map<String, String> values) {
        final StringBuilder b = new StringBuilder();
        try {
            traversePattern(new PatternHandler() {
                public void tag(String tag) {
                    if (values.containsKey(tag))
                        b.append(values.get(tag));
                }

                public void symbol(char c) {
                    b.append(c);
                }
            });
        } catch (PatternParseException ignored) {
        }
        return new DocumentNumber(b.toString(), Collections.emptyList());
    }

    private Map<String, String> getValues(Set<Tag> tags, List<DocNumberGenError> errors,
                                          int objectId, Conn conn) {
        // Errors accumulate rather than stopping early; the counter is read and saved only if
        // nothing failed, so a failed generation does not consume a counter value.
        Map<String, String> values = Maps.newHashMap();
        // Unique number
        if (tags.contains(Tag.UniqueNumber)) {
            // The unique-number tag takes the object id itself, padded like the counter; id 0
            // counts as undefined.
            if (objectId != 0)
                addPaddedTagValue(values, Tag.UniqueNumber, objectId);
            else
                addError("error.uniqueNumberUndefined", errors);
        }

        // Reads the object's own row from the table named by objectName, selecting only the
        // columns the used tags need.
        try {
            // Select object data
            SqlSelect sql = new SqlSelect(objectName, conn);
            sql.select(getFields(tags));
            sql.condition("id", objectId);
            if (sql.next()) {
                Set<Tag> selectedTags = Sets.newHashSet();
                // selectedTags collects tags that were found with id 0; it lets a later Office tag
                // with id 0 pass without an error when Author or Manager was among them.
                for (DocumentTags.TagFields tagFields : DocumentTags.get(objectName, tags)) {
                    Tag tag = tagFields.tag;
                    if (Tag.isDateTag(tag)) {
                        // Every date tag formats the same column, dateField, each in its own tag
                        // format.
                        Option<Date> date = sql.getOptionalDate(dateField);
                        if (date.defined())
                            values.put(tag.tag, tag.format(date.value()));
                        else
                            addError("error.dateUndefined", errors);
                    } else if (Tag.isTourStartTag(tag)) {
                        // Tour-start tags always read the from_date column, independent of
                        // dateField.
                        Option<Date> startDate = sql.getOptionalDate("from_date");
                        if (startDate.defined())
                            values.put(tag.tag, tag.format(startDate.value()));
                        else
                            addError("error.tourStartUndefined", errors);
                    } else {
                        // Reference tags need both a nonzero id and a non-empty code; id 0 reports
                        // objectNotSelected, an empty code reports codeUndefined with the
                        // referenced object's id and label.
                        int idValue = sql.getInt(tagFields.idField);
                        String codeValue = sql.getString(tagFields.codeField);
                        if (idValue == 0) {
                            boolean error = true;
                            if (tag == Tag.Office &&
                                    (selectedTags.contains(Tag.Author) || selectedTags.contains(Tag.Manager)))
                                error = false;
                            if (error) addError("error.objectNotSelected", tag, idValue, "", errors);
                            selectedTags.add(tag);
                        } else if (codeValue.isEmpty()) {
                            String labelValue = sql.getString(tagFields.labelField);
                            addError("error.codeUndefined", tag, idValue, labelValue, errors);
                        } else
                            values.put(tag.tag, codeValue);
                    }
                }
            }
        } catch (SQLException e) {
            Log.write(e);
            addError("error.sql", errors);
        }

        // Counter
        if (errors.isEmpty() && tags.contains(Tag.Counter))
            addCounterValue(values, errors, true, conn);

        return values;
    }

    /**
     * Puts the next counter value into values in plain and padded forms; with save true it also
     * writes that value back. SQL failures are logged and turned into a getCounter error.
     */
    private void addCounterValue(Map<String, String> values, List<DocNumberGenError> errors, boolean save, Conn conn) {
        try {
            int counterValue = getNextCounterValue(conn);
            addPaddedTagValue(values, Tag.Counter, counterValue);
            if (save) setCounterValue(counterValue, conn);
        } catch (SQLException e) {
            Log.write(e);
            addError("error.getCounter", errors);
        }
    }

    /**
     * Adds the plain value under the tag text and zero-padded forms under the tag text plus "_2"
     * to "_6". Example: 7 gives "7", then "07" for _2, up to "000007" for _6; 12345 under _2 stays
     * "12345" because %0Nd pads but never truncates.
     */
    public static void addPaddedTagValue(Map<String, String> values, Tag tag, int value) {
        values.put(tag.tag, String.valueOf(value));
        for (int padding = MIN_PADDING; padding <= MAX_PADDING; padding++) {
            String paddedName = tag.tag + "_" + padding;
            String paddedValue = String.format("%0" + padding + "d", value);
            values.put(paddedName, paddedValue);
        }
    }

    /**
     * Collects the tag names in the pattern, ignoring any text that is not a known tag name. A
     * trailing underscore with one character is removed, so "Счетчик_4" is looked up as "Счетчик";
     * a two-digit suffix such as "_10" is not removed.
     */
    private Set<Tag> getUsedTags() throws PatternParseException {
        final Set<String> result = Sets.newHashSet();
        final Set<String> tagNames = Tag.names();
        traversePattern(new PatternHandler() {
            @SuppressWarnings("ConstantConditions")
            public void tag(String tagString) {
                // Length above 2 keeps a tag like "_4" from being reduced to an empty name.
                String tag = tagString.length() > 2 && tagString.charAt(tagString.length() - 2) == '_' ?
                    tagString.substring(0, tagString.length() - 2) : tagString;
                if (tagNames.contains(tag)) result.add(tag);
            }

            public void symbol(char c) {
            }
        });
        return Tag.get(result);
    }

    /**
     * Single pass over the pattern: text between '[' and ']' goes to handler.tag, everything else
     * to handler.symbol. For "[ГГ][Счетчик_4]" it calls tag("ГГ") and then tag("Счетчик_4"), with
     * no symbol calls.
     */
    private void traversePattern(PatternHandler handler) throws PatternParseException {
        boolean inTag = false;
        final StringBuilder tagBuilder = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '[') {
                inTag = true;
            } else if (c == ']') {
                // A ']' with no open tag, or with nothing between the brackets, stops the walk
                // with an exception.
                if (!inTag) throw new PatternParseException("No opening bracket");
                if (tagBuilder.length() == 0) throw new PatternParseException("Empty tag");
                String tag = tagBuilder.toString();
                tagBuilder.setLength(0);
                handler.tag(tag);
                inTag = false;
            } else {
                if (inTag)
                    tagBuilder.append(c);
                else
                    handler.symbol(c);
            }
        }
        // A '[' never closed by the end of the pattern is also a parse error.
        if (inTag) throw new PatternParseException("No closed tag found");
    }

    private interface PatternHandler {
        void tag(String tag);

        void symbol(char s);
    }

    @SuppressWarnings("serial")
    public final class PatternParseException extends Exception {
        public PatternParseException(String message) {
            super(message);
        }
    }

    /**
     * Column names for the select in getValues: each tag's code field plus its id and label fields
     * when those are non-empty.
     */
    private Set<String> getFields(Set<Tag> tags) {
        Set<String> fields = Sets.newHashSet();
        for (DocumentTags.TagFields tagFields : DocumentTags.get(objectName, tags)) {
            String codeField = tagFields.codeField;
            // Redirects the generic "date" column to the configured dateField so the select
            // matches what getValues later reads.
            if ("date".equals(codeField) && !dateField.equals("date")) codeField = dateField;
            fields.add(codeField);
            if (tagFields.idField.length() > 0)
                fields.add(tagFields.idField);
            if (tagFields.labelField.length() > 0)
                fields.add(tagFields.labelField);
        }
        return fields;
    }

    private void addError(String name, List<DocNumberGenError> errors) {
        errors.add(new DocNumberGenError(Resources.getText(name, Numerator.class)));
    }

    /**
     * The message key is the base name joined with the enum name of the tag; a nonzero id attaches
     * the referenced object and its label to the error.
     */
    private void addError(String name, Tag tag, int idValue, String label, List<DocNumberGenError> errors) {
        String error = Resources.getText(name + tag.name(), Numerator.class);
        DocNumberGenError e;
        if (idValue == 0) e = new DocNumberGenError(error);
        else e = new DocNumberGenError(error, new ObjectId(tag.object, idValue), label);
        errors.add(e);
    }

    /**
     * Builds a one-element error list for failures that end generation at once.
     */
    private List<DocNumberGenError> error(String code) {
        String error = Resources.getText(code, Numerator.class);
        return Collections.singletonList(new DocNumberGenError(error));
    }

    public boolean isManual() {
        return manual;
    }
}
