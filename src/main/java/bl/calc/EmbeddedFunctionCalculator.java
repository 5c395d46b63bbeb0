/*
 * Evaluates the built-in functions of a report expression language: calculate receives a function
 * token with its argument values, lowercases the name and looks it up in tables grouped by arity,
 * running the first entry whose arity matches the number of values. The handlers cover date
 * formatting, money and number formatting, spelling numbers out in words, splitting and declining
 * personal names, gender detection and city-name declension. A few functions need more than plain
 * values: one re-runs the argument's tokens over every row of a datasource through Processor, one
 * reads a configuration row through the connection, and one keeps running counters per
 * ObjectSchema in instance state until resetCounter clears them. Calling useBankFullCurrencyNames
 * changes how currency names are written for the rest of the instance's life.
 */
package bl.calc;

import bl.calc.tokens.FunctionToken;
import bl.calc.tokens.Token;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import common.base.Money;
import common.base.date.DateUtils;
import common.base.date.Datetime;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.schema.DataSchema;
import common.db.schema.ObjectSchema;
import common.db.schema.util.PathUtils;

import config.Schema;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

import report.model.BasicDatasource;
import report.model.Datasource;

import util.Curr;
import util.CurrencyUtils;
import util.curr.CurrInWords;
import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.decliner.Case;
import util.decliner.Decliner;
import util.decliner.FirstNameDetector;
import util.decliner.Gender;
import util.sql.OldSQLSelectBuilder;
import util.sql.QuietSQL;

/**
 * Встроенный калькулятор функций.
 */
public class EmbeddedFunctionCalculator implements FunctionCalculator
{
	/**
	 * Builds the lookup tables once. Every key is lowercased because calculates and calculate
	 * lowercase the incoming name, so a key left with capitals could never match. A name may sit
	 * in more than one table, as the full-name declension names do, and then the argument count
	 * decides which entry runs.
	 */
	public EmbeddedFunctionCalculator()
	{
		noArgFunctions = ImmutableMap.<String, Supplier<Object>>builder()
			.put("сейчас", this::now).put("сегодня", this::today)
			.build();

		oneArgFunctions = oneArgBuilder()
			.put("ЦелаяЧасть".toLowerCase(), this::intPart).put("копейки", this::kopeiki)
			.put("гггг", this::yyyy).put("гг", this::yy)
			.put("ддмм", this::ddmm).put("дммм", this::dmmm)
			.put("год", this::year)
			.put("ДеньНедели".toLowerCase(), EmbeddedFunctionCalculator::dayOfWeek).put("фамилия", EmbeddedFunctionCalculator::lastName)
			.put("ФамилияИмя".toLowerCase(), EmbeddedFunctionCalculator::lastAndFirstName)
			.put("ФамилияИнициалы".toLowerCase(), this::abbrInitials)
			.put("АвиаФормат".toLowerCase(), this::formatAvia)
			.put("МесяцПрописью".toLowerCase(), this::monthAsWord)
			.put("столбцом", this::joinListOnNewLine)
			.put("ПолноеНаименование".toLowerCase(), EmbeddedFunctionCalculator::propertyFullName)

			.put("ПолныхЛет".toLowerCase(), this::age)
			.put("ВГороде".toLowerCase(), this::cityIn).put("ИзГорода".toLowerCase(), this::cityFrom)
			.put("ВГород".toLowerCase(), this::cityTo)

			.put("ИмяРП".toLowerCase(), value -> this.declineFirst(value, Case.Genitive))
			.put("ИмяДП".toLowerCase(), value -> this.declineFirst(value, Case.Dative))
			.put("ИмяВП".toLowerCase(), value -> this.declineFirst(value, Case.Accusative))
			.put("ИмяТП".toLowerCase(), value -> this.declineFirst(value, Case.Instrumental))
			.put("ИмяПП".toLowerCase(), value -> this.declineFirst(value, Case.Prepositional))

			.put("ФамилияРП".toLowerCase(), value -> this.declineLast(value, Case.Genitive))
			.put("ФамилияДП".toLowerCase(), value -> this.declineLast(value, Case.Dative))
			.put("ФамилияВП".toLowerCase(), value -> this.declineLast(value, Case.Accusative))
			.put("ФамилияТП".toLowerCase(), value -> this.declineLast(value, Case.Instrumental))
			.put("ФамилияПП".toLowerCase(), value -> this.declineLast(value, Case.Prepositional))

			.put("ОтчествоРП".toLowerCase(), value -> this.declineMiddle(value, Case.Genitive))
			.put("ОтчествоДП".toLowerCase(), value -> this.declineMiddle(value, Case.Dative))
			.put("ОтчествоВП".toLowerCase(), value -> this.declineMiddle(value, Case.Accusative))
			.put("ОтчествоТП".toLowerCase(), value -> this.declineMiddle(value, Case.Instrumental))
			.put("ОтчествоПП".toLowerCase(), value -> this.declineMiddle(value, Case.Prepositional))

			.put("ФиоРП".toLowerCase(), value -> this.declineFull(value, Case.Genitive))
			.put("ФиоДП".toLowerCase(), value -> this.declineFull(value, Case.Dative))
			.put("ФиоВП".toLowerCase(), value -> this.declineFull(value, Case.Accusative))
			.put("ФиоТП".toLowerCase(), value -> this.declineFull(value, Case.Instrumental))
			.put("ФиоПП".toLowerCase(), value -> this.declineFull(value, Case.Prepositional))

			.put("пол", this::detectGender)
			.put("ПолПоИмени".toLowerCase(), this::detectGenderByFirstName)
			.put("ПолПоФамилии".toLowerCase(), this::detectGenderByLastName)
			.put("заглавными", this::toUpperCase)

			.build();

		twoArgFunctions = twoArgBuilder()
			.put("ФорматСокр".toLowerCase(), this::formatAbbr)
			.put("СуммаПрописью".toLowerCase(), this::inWords)
			.put("СуммаПрописьюСВалютой".toLowerCase(), this::inWordsWithCurr)
			.put("ночи", this::nights).put("дни", this::days)
			.put("содержится", this::substringContained)
			.build();

		// These full-name entries share keys with the one-argument table. Since calculate tries
		// the one-argument table first, a single value goes there, and this gender-aware form is
		// reached with two values, the second being a gender title.
		varArgFunctions = varArgBuilder()
			.put("формат", this::format).put("окр", this::rnd)
			.put("ФиоРП".toLowerCase(), list -> this.declineFull(list, Case.Genitive))
			.put("ФиоДП".toLowerCase(), list -> this.declineFull(list, Case.Dative))
			.put("ФиоВП".toLowerCase(), list -> this.declineFull(list, Case.Accusative))
			.put("ФиоТП".toLowerCase(), list -> this.declineFull(list, Case.Instrumental))
			.put("ФиоПП".toLowerCase(), list -> this.declineFull(list, Case.Prepositional))
			.put("ЧислоПрописью".toLowerCase(), this::numberInWords)
			.build();

		// These names are handled by a branch inside calculate rather than a table, because they
		// need the raw token, the datasource or the connection.
		customFunctions = ImmutableSet.of("сумма", "конфиг", "счетчик");
	}

	/**
	 * Reports whether any table or the custom set knows the name, ignoring case and argument
	 * count. calculate may still return null when the count fits no entry.
	 */
	@Override
	public boolean calculates(String functioName)
	{
		String str = functioName.toLowerCase();
		return oneArgFunctions.containsKey(str)
			|| twoArgFunctions.containsKey(str)
			|| noArgFunctions.containsKey(str)
			|| varArgFunctions.containsKey(str)
			|| customFunctions.contains(str);
	}

	@Override
	public Object calculate(FunctionToken token, List<Object> values, Datasource ds, Conn conn)
	{
		Object res = null;
		String name = token.getName().toLowerCase();
		// Runs on the shared values list before any handler reads it.
		Processor.extractVarValues(values);

		// Each branch also checks the number of values, so a known name with the wrong count falls
		// through to later tables and, if none fits, the method returns null. Example: a name in
		// the one-argument table called with two values skips it and is tried in the two-argument
		// table.
		if (oneArgFunctions.containsKey(name) && values.size() == 1)
			res = oneArgFunctions.get(name).apply(values.get(0));
		else if (twoArgFunctions.containsKey(name) && values.size() == 2)
			res = twoArgFunctions.get(name).apply(values.get(0), values.get(1));
		else if (noArgFunctions.containsKey(name) && values.isEmpty())
			res = noArgFunctions.get(name).get();
		else if (varArgFunctions.containsKey(name))
			res = varArgFunctions.get(name).apply(values);
		else if (customFunctions.contains(name))
		{
			if ("сумма".equals(name))
			{
				// Uses the unevaluated tokens of the first argument, not its value, so they can be
				// evaluated again for each row of the datasource given as the second value.
				if (values.size() == 2 && values.get(1) instanceof BasicDatasource)
					res = sum(token.getArg(0), (BasicDatasource) values.get(1));
			}
			else if ("конфиг".equals(name))
			{
				if (values.size() == 1)
					res = config(values.get(0), conn);
			}
			else if ("счетчик".equals(name))
			{
				// The counter accepts any number of values and works on this calculator's counter
				// state for the datasource's object schema.
				res = counter(ds, values);
			}
		}

		return res;
	}

	/**
	 * Dispatch tables, filled once in the constructor and keyed by the lowercased function name.
	 */
	private final Map<String, Supplier<Object>> noArgFunctions;
	private final Map<String, Function<Object, Object>> oneArgFunctions;
	private final Map<String, BiFunction<Object, Object, Object>> twoArgFunctions;
	private final Map<String, Function<List<Object>, Object>> varArgFunctions;
	private final Set<String> customFunctions;

	/**
	 * Typed builder factories that let the constructor chain method references without spelling
	 * out the generic parameters each time.
	 */
	public ImmutableMap.Builder<String, Function<Object, Object>> oneArgBuilder()
	{
		return ImmutableMap.builder();
	}

	public ImmutableMap.Builder<String, BiFunction<Object, Object, Object>> twoArgBuilder()
	{
		return ImmutableMap.builder();
	}

	public ImmutableMap.Builder<String, Function<List<Object>, Object>> varArgBuilder()
	{
		return ImmutableMap.builder();
	}

	/**
	 * Turns any of the four supported date kinds into a java.util.Date and formats it with
	 * DateFormat.formatForDocuments. Any other value, including null, is returned unchanged rather
	 * than replaced.
	 */
	private Object monthAsWord(Object arg)
	{
		if (arg instanceof Date || arg instanceof common.date.Date || arg instanceof OptDate || arg instanceof LocalDate)
		{
			Date date;
			if (arg instanceof Date)
				date = (Date) arg;
			else if (arg instanceof OptDate)
				date = ((OptDate) arg).toJavaDate();
			else if (arg instanceof LocalDate)
				date = DateUtils.toJavaDate((LocalDate) arg);
				else
					date = ((common.date.Date) arg).getDate();
			return DateFormat.formatForDocuments(date);
		}

		return arg;
	}

	/**
	 * Casts without a check, so the argument must be a java.util.Date or null; another type throws
	 * ClassCastException.
	 */
	public String formatAvia(Object arg)
	{
		return DateFormat.formatAvia((Date) arg);
	}

	/**
	 * Counts calendar days as nights plus one, so 3 nights give 4 days. A zero result, which also
	 * covers non-Date arguments, stays 0 instead of becoming 1.
	 */
	public int days(Object date1, Object date2)
	{
		int res = nights(date1, date2);
		if (res == 0)
			return res;
		return nights(date1, date2) + 1;
	}

	/**
	 * Keeps only the integer part via intValue, which drops the fraction toward zero: 12.75 gives
	 * 12 and -3.9 gives -3. A value toBigDecimal cannot convert gives BigDecimal.ZERO.
	 */
	public Object intPart(Object arg)
	{
		BigDecimal wrapped = toBigDecimal(arg);
		return wrapped != null ? new BigDecimal(wrapped.intValue()) : BigDecimal.ZERO;
	}

	/**
	 * One value rounds with the CurrencyUtils default precision; two values round to the number of
	 * places given by an Integer second value. Any other count, a non-numeric first value or a
	 * non-Integer second value gives null.
	 */
	public Object rnd(List<Object> args)
	{
		BigDecimal number = null;
		if (args.size() == 1)
		{
			BigDecimal arg = toBigDecimal(args.get(0));
			if (arg != null)
				number = round(arg);
		}
		else if (args.size() == 2)
		{
			BigDecimal arg = toBigDecimal(args.get(0));
			if (arg != null && args.get(1) instanceof Integer)
				number = round(arg, (Integer) args.get(1));
		}

		return number;
	}

	/**
	 * Formats the fractional part as for RUB, whatever currency the value belongs to.
	 */
	public String kopeiki(Object arg)
	{
		return Curr.getFractionalPartString(toBigDecimal(arg), "RUB", false);
	}

	/**
	 * Spells out an Integer. The optional second value picks feminine forms when it equals жен or
	 * женский; anything else, or no second value, keeps masculine. A non-Integer first value gives
	 * an empty string.
	 */
	private String numberInWords(List<Object> args)
	{
		if (args.size() >= 1 && args.get(0) instanceof Integer)
		{
			boolean male = true;
			if (args.size() >= 2)
				male = !"жен".equals(args.get(1)) && !"женский".equals(args.get(1));
			return numberInWords((Integer) args.get(0), male);
		}

		return "";
	}

	public String numberInWords(int number, boolean male)
	{
		return CurrInWords.get(BigDecimal.valueOf(number), male);
	}

	/**
	 * The second value must be a String, which goes to Curr.inWords with both flags false;
	 * otherwise an empty string is returned.
	 */
	public String inWords(Object arg1, Object arg2)
	{
		if (arg2 instanceof String)
			return Curr.inWords(toBigDecimal(arg1), (String) arg2, false, false);
		return "";
	}

	/**
	 * Same as inWords, but passes true as the third flag and the instance's bank-name switch as
	 * the fourth.
	 */
	public String inWordsWithCurr(Object arg1, Object arg2)
	{
		if (arg2 instanceof String)
			return Curr.inWords(toBigDecimal(arg1), (String) arg2, true, useBankFullCurrencyNames);
		return "";
	}

	public String abbrInitials(Object arg1)
	{
		return StringUtils.abbreviateInitials(arg1);
	}

	public Date today()
	{
		return DateUtils.javaToday();
	}

	/**
	 * Converts through DateUtils.objToLocalDate and returns null when the value is not a
	 * recognized date.
	 */
	public Object dmmm(Object arg)
	{
		return DateUtils.objToLocalDate(arg).map(date -> DateUtils.formatDMMM(date.getDayOfMonth(), date.getMonthValue())).orElse(null);
	}

	public Object year(Object arg)
	{
		return DateUtils.objToLocalDate(arg).map(LocalDate::getYear).orElse(null);
	}

	/**
	 * Despite the name, the java.util.Date branch yields day, month and four-digit year. OptDate
	 * and other types fall through to null.
	 */
	public Object yyyy(Object arg)
	{
		String res = null;
		if (arg instanceof Date)
		{
			Date date = (Date) arg;
			res = FastDateFormat.getInstance("dd.MM.yyyy").format(date);
		}
		else if (arg instanceof common.date.Date)
		{
			res = ((common.date.Date) arg).formatYYYY();
		}
		else if (arg instanceof LocalDate)
		{
			res = DateUtils.formatYYYY((LocalDate) arg);
		}
		return res;
	}

	/**
	 * Gives day, month and two-digit year for java.util.Date; other date kinds use their own
	 * format methods, and unsupported types give null.
	 */
	public Object yy(Object arg)
	{
		String res = null;
		if (arg instanceof Date)
		{
			Date date = (Date) arg;
			res = FastDateFormat.getInstance("dd.MM.yy").format(date);
		}
		else if (arg instanceof common.date.Date)
		{
			res = ((common.date.Date) arg).format();
		}
		else if (arg instanceof LocalDate)
		{
			res = DateUtils.format((LocalDate) arg);
		}
		return res;
	}

	/**
	 * Day and month only, without the year; unsupported types give null.
	 */
	public Object ddmm(Object arg)
	{
		String res = null;
		if (arg instanceof Date)
		{
			Date date = (Date) arg;
			res = FastDateFormat.getInstance("dd.MM").format(date);
		}
		else if (arg instanceof common.date.Date)
		{
			res = ((common.date.Date) arg).formatNoYear();
		}
		else if (arg instanceof LocalDate)
		{
			res = DateUtils.formatDDMM((LocalDate) arg);
		}
		return res;
	}

	/**
	 * Returns the lowercase weekday name, or null when the value cannot be turned into a
	 * LocalDate.
	 */
	public static String dayOfWeek(Object arg)
	{
		Optional<LocalDate> optDate = DateUtils.objToLocalDate(arg);
		if (optDate.isPresent())
		{
			DayOfWeek dayOfWeek = optDate.get().getDayOfWeek();
			switch (dayOfWeek)
			{
				case MONDAY:
					return "понедельник";
				case TUESDAY:
					return "вторник";
				case WEDNESDAY:
					return "среда";
				case THURSDAY:
					return "четверг";
				case FRIDAY:
					return "пятница";
				case SATURDAY:
					return "суббота";
				case SUNDAY:
					return "воскресенье";
			}
		}
		return null;
	}

	/**
	 * Note the argument order: the result is true when the second string contains the first, so
	 * (bc, abcd) is true. Any non-String argument gives false.
	 */
	private boolean substringContained(Object arg1, Object arg2)
	{
		if (arg1 instanceof String && arg2 instanceof String)
			return arg2.toString().contains(arg1.toString());
		return false;
	}

	/**
	 * Null or an undefined OptDate gives null. A java.util.Date is converted in the system default
	 * zone. Types other than the three handled, such as common.date.Date, leave dateOfBirth null
	 * and also give null.
	 */
	private Integer age(Object arg)
	{
		if (arg == null || (arg instanceof OptDate && ((OptDate) arg).isUndefined()))
			return null;

		LocalDate dateOfBirth = null;
		if (arg instanceof Date)
			dateOfBirth = ((Date) arg).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		else if (arg instanceof LocalDate)
			dateOfBirth = (LocalDate) arg;
		else if (arg instanceof OptDate)
			dateOfBirth = ((OptDate) arg).orNull();

		if (dateOfBirth != null)
			return getAge(dateOfBirth);
		else
			return null;
	}

	/**
	 * Counts completed years up to LocalDate.now() in the default zone. If adding those years to
	 * the birth date lands after today, one is taken off, so a birthday still a day away keeps the
	 * previous age.
	 */
	public static int getAge(LocalDate dateOfBirth)
	{
		LocalDate today = LocalDate.now();
		int years = dateOfBirth.until(today).getYears();
		if (dateOfBirth.plusYears(years).isAfter(today))
			years--;
		return years;
	}

	/**
	 * Non-iterables give an empty string. Null elements and elements whose text is empty are
	 * skipped, so [a, null, "", b] becomes a and b on two lines.
	 */
	private String joinListOnNewLine(Object arg)
	{
		if (!(arg instanceof Iterable))
			return "";

		List<String> list = Lists.newArrayList();
		for (Object o : (Iterable) arg)
			if (o != null)
			{
				String str = o.toString();
				if (!str.isEmpty())
					list.add(str);
			}

		return Joiner.on("\n").join(list);
	}

	/**
	 * Date formatting is tried first: with exactly two values, a Datetime or other date kind plus
	 * a String pattern returns at once. Otherwise the first value must be numeric. Alone it gets
	 * two decimals; with a String it becomes a currency amount, using bank-style names when the
	 * switch is on; with an Integer it gets that many decimals. Every other shape returns null.
	 */
	private Object format(List<Object> args)
	{
		String res = null;

		if (args.size() > 0)
		{
			if (args.size() == 2 && args.get(0) instanceof Datetime && args.get(1) instanceof String)
				return formatDateTime((Datetime) args.get(0), (String) args.get(1));
			else if (args.size() == 2 && isDateType(args.get(0)) && args.get(1) instanceof String)
				return formatDate(args.get(0), (String) args.get(1));

			BigDecimal wrapped = toBigDecimal(args.get(0));
			if (wrapped != null)
			{
				if (args.size() == 1)
					res = Curr.format(wrapped, 2, false);
				else if (args.size() == 2)
				{
					Object arg = args.get(1);
					if (arg instanceof String)
					{
						if (useBankFullCurrencyNames)
							res = Curr.formatBankName(wrapped, (String) arg);
						else
							res = Curr.formatFullName(wrapped, (String) arg);
					}
					else if (arg instanceof Integer)
						res = Curr.format(wrapped, (Integer) arg, false);
				}
			}
		}

		return res;
	}

	private boolean isDateType(Object arg)
	{
		return (arg instanceof Date) || (arg instanceof common.date.Date) || (arg instanceof LocalDate) || (arg instanceof OptDate);
	}

	private String formatDate(Object arg, String format)
	{
		// The pattern goes through handleDateFormatStr before OptDate.format receives it.
		OptDate optDate = DateUtils.objToOptDate(arg);
		return optDate.format(handleDateFormatStr(format));
	}

	private String formatDateTime(Datetime arg, String format)
	{
		// A pattern that FastDateFormat rejects with IllegalArgumentException yields an empty
		// string instead of an error.
		try
		{
			FastDateFormat formatter = FastDateFormat.getInstance(handleDateFormatStr(format));
			return formatter.format(arg);
		}
		catch (IllegalArgumentException e)
		{
			return "";
		}
	}

	/**
	 * Maps Cyrillic pattern letters to Java ones and leaves Latin letters untouched, so дд.ММ.гггг
	 * чч:мм becomes dd.MM.yyyy HH:mm. Replacement is case-sensitive, so upper ММ (month) and lower
	 * мм (minutes) stay distinct, and гггг becomes yyyy through two гг matches.
	 */
	private String handleDateFormatStr(String str)
	{
		return str.replace("дд", "dd").replace("ММ", "MM").replace("гг", "yy")
			.replace("чч", "HH").replace("мм", "mm").replace("сс", "ss");
	}

	/**
	 * Accepts only BigDecimal, Integer and Money. Anything else, including Long and Double,
	 * returns null, which callers treat as not a number.
	 */
	private BigDecimal toBigDecimal(Object arg)
	{
		if (arg instanceof BigDecimal)
			return (BigDecimal) arg;
		else if (arg instanceof Integer)
			return BigDecimal.valueOf((Integer) arg);
		else if (arg instanceof Money)
			return ((Money) arg).toBigDecimal();
		return null;
	}

	/**
	 * Requires an actual BigDecimal, unlike the other money functions, so Integer or Money values
	 * give an empty string.
	 */
	private Object formatAbbr(Object arg1, Object arg2)
	{
		if (arg1 instanceof BigDecimal && arg2 instanceof String)
			return Curr.formatShortName((BigDecimal) arg1, (String) arg2);
		return "";
	}

	private BigDecimal round(BigDecimal num)
	{
		return CurrencyUtils.round(num);
	}

	private BigDecimal round(BigDecimal num, int decimalPoints)
	{
		return CurrencyUtils.round(num, decimalPoints);
	}

	/**
	 * Only two java.util.Date values are compared. The absolute value makes argument order
	 * irrelevant, and a delta of Integer.MAX_VALUE is reported as 0.
	 */
	private int nights(Object date1, Object date2)
	{
		int res = 0;
		if (date1 instanceof Date && date2 instanceof Date)
		{
			res = Math.abs(DateUtil.delta((Date) date1, (Date) date2));
			if (res == Integer.MAX_VALUE)
				res = 0;
		}
		return res;
	}

	/**
	 * Aliases for two configuration paths; any other key is used as a path as it stands.
	 */
	private static final Map<String, String> configMap = ImmutableMap.of(
		"ПолноеНаименованиеФирмы", "main_legal_entity.legal_name",
		"НациональнаяВалютаСокр", "national_currency.short_name");

	/**
	 * The first node of the key's path decides the table. configuration is checked before config,
	 * and a node found in neither gives null. In both cases the single row with id 1 is read.
	 */
	private Object config(Object arg, Conn conn)
	{
		Object res = null;
		if (arg != null)
		{
			String key = arg.toString();
			if (configMap.containsKey(key))
				key = configMap.get(key);

			String rootNode = PathUtils.firstNode(key);
			if (DataSchema.get("configuration").hasFieldByPath(rootNode))
			{
				OldSQLSelectBuilder builder = new OldSQLSelectBuilder("configuration", conn);
				builder.select(key);
				builder.condition("id", 1);
				res = QuietSQL.getObjectQuietly(conn, builder.getStatement(), Logger.getLogger(EmbeddedFunctionCalculator.class));

				if ("".equals(res))
				{
					//возвращаем лэйблы полей, если не смогли получить реальное значение
					if (Schema.view.get("configuration").hasFieldByPath(rootNode))
					{
						String label = Schema.view.get("configuration").getFieldByPath(rootNode).getLabel();
						// An empty label leaves the empty string as the result.
						if (!"".equals(label))
							res = "{" + label + "}";
					}
				}
			}
			else if (DataSchema.get("config").hasFieldByPath(rootNode))
			{
				OldSQLSelectBuilder builder = new OldSQLSelectBuilder("config", conn);
				builder.select(key);
				builder.condition("id", 1);
				// Unlike the configuration branch, the value is read as a string, no logger is
				// passed, and there is no label fallback.
				res = QuietSQL.getStringQuietly(conn, builder.getStatement(), null);
			}
		}
		return res;
	}

	private Object now()
	{
		return new Datetime(System.currentTimeMillis());
	}

	/**
	 * Without values, returns 1, 2, 3 on successive calls for the same object schema. With values,
	 * the first is a counter name and the later ones are group values. The number stays the same
	 * while the group value repeats and goes up by one when it changes, so groups A, A, B give 1,
	 * 1, 2.
	 */
	private Object counter(Datasource ds, List<Object> args)
	{
		int value = 1;
		// Any value switches to the grouped form. The first value must then be a String, and at
		// least two values are needed because group1 is read from a later position. Three values
		// count as one group, and the third is ignored.
		boolean samgroup = args.size() > 0;
		// With four values (name, second name, group1, group2), a change in group1 together with a
		// change in group2 restarts at 1, so (A,X), (B,X), (C,Y) give 1, 2, 1. A change in group2
		// alone keeps the number.
		boolean twogroups = args.size() == 4;
		String key1 = null;
		Object group1 = null;
		String key2 = null;
		Object group2 = null;

		ObjectSchema rootObject = ds.getObjectSchema();
		if (samgroup)
		{
			key1 = (String) args.get(0);
			if (twogroups)
			{
				key2 = (String) args.get(1);
				group1 = args.get(2);
				group2 = args.get(3);
			}
			else
			{
				group1 = args.get(1);
			}
		}

		// The maps are created lazily; the last-value map is needed only once a grouped call
		// arrives.
		if (counters == null)
			counters = new HashMap<>();
		if (counterLastValues == null && samgroup)
			counterLastValues = new HashMap<>();

		Map<String, Integer> objectCounters = counters.get(rootObject);
		if (objectCounters == null)
		{
			objectCounters = new HashMap<>();
			counters.put(rootObject, objectCounters);
		}

		if (!samgroup)
		{
			if (objectCounters.containsKey(NO_KEY))
				value = objectCounters.get(NO_KEY) + 1;
			objectCounters.put(NO_KEY, value);
		}
		else
		{
			Map<String, Object> objectLastValues = counterLastValues.get(rootObject);
			if (objectLastValues == null)
			{
				objectLastValues = new HashMap<>();
				counterLastValues.put(rootObject, objectLastValues);
			}

			// The previous group is read before the new one is stored below, so the comparison is
			// against the last call with this counter name.
			Object previousGroup = objectLastValues.get(key1);
			if (!objectCounters.containsKey(key1))
				value = 1;
			else
			{
				value = objectCounters.get(key1);
				if (areDifferent(group1, previousGroup))
				{
					if (!twogroups)
						value++;
					else
					{
						//добавляем 2ую группировку
						if (areDifferent(group2, objectLastValues.get(key2)))
							value = 1;
						else
							value++;
					}
				}
			}

			// Both the count and the group values are saved after the decision, ready for the next
			// call.
			objectCounters.put(key1, value);
			objectLastValues.put(key1, group1);
			if (twogroups)
				objectLastValues.put(key2, group2);
		}

		return value;
	}

	/**
	 * Compares two values with nulls handled: two nulls are equal, null and non-null differ, and
	 * otherwise equals decides.
	 */
	private boolean areDifferent(Object o1, Object o2)
	{
		return o1 != null && !o1.equals(o2) || o1 == null && o2 != null;
	}

	/**
	 * Drops all counters and remembered groups for one object schema, so the next counter call for
	 * it starts again at 1.
	 */
	public void resetCounter(ObjectSchema rootObject)
	{
		if (counters != null && counters.containsKey(rootObject))
			counters.remove(rootObject);
		if (counterLastValues != null && counterLastValues.containsKey(rootObject))
			counterLastValues.remove(rootObject);
	}

	/**
	 * Counter name used by the ungrouped form. It lives in the same per-schema map as named
	 * counters.
	 */
	private static final String NO_KEY = "<NOARG>";

	/**
	 * Counter state is held per instance and keyed by the datasource's ObjectSchema. It persists
	 * across calculate calls until resetCounter is called.
	 */
	private Map<ObjectSchema, Map<String, Integer>> counters;
	private Map<ObjectSchema, Map<String, Object>> counterLastValues;

	/**
	 * The static name helpers split on spaces, drop empty pieces, trim, and treat the first word
	 * as the surname. Empty or non-String input gives an empty string.
	 */
	public static String lastName(Object arg1)
	{
		if (arg1 instanceof String)
		{
			String fio = (String) arg1;
			List<String> parts = Splitter.on(" ").omitEmptyStrings().trimResults().splitToList(fio);
			if (parts.size() > 0)
				return parts.get(0);
		}

		return "";
	}

	/**
	 * Returns the first two words, or the only word when there is one; A B C gives A B.
	 */
	public static String lastAndFirstName(Object arg1)
	{
		if (arg1 instanceof String)
		{
			String fio = (String) arg1;
			List<String> parts = Splitter.on(" ").omitEmptyStrings().trimResults().splitToList(fio);

			if (parts.size() == 1)
			{
				return parts.get(0);
			}
			if (parts.size() >= 2)
			{
				return parts.get(0) + " " + parts.get(1);
			}
		}

		return "";
	}

	/**
	 * Needs at least three words and returns the last two, so A B C D gives C D; fewer words give
	 * an empty string.
	 */
	public static String firstAndMiddleName(Object arg1)
	{
		if (arg1 instanceof String)
		{
			String fio = (String) arg1;
			List<String> parts = Splitter.on(" ").omitEmptyStrings().trimResults().splitToList(fio);

			if (parts.size() > 2)
			{
				return parts.get(parts.size() - 2) + " " + parts.get(parts.size() - 1);
			}
		}

		return "";
	}

	/**
	 * Returns the second word, when there is one.
	 */
	public static String firstName(Object arg1)
	{
		if (arg1 instanceof String)
		{
			String fio = (String) arg1;
			List<String> parts = Splitter.on(" ").omitEmptyStrings().trimResults().splitToList(fio);

			if (parts.size() > 1)
			{
				return parts.get(1);
			}
		}

		return "";
	}

	/**
	 * Returns the last word, but only when there are at least three words.
	 */
	public static String middleName(Object arg1)
	{
		if (arg1 instanceof String)
		{
			String fio = (String) arg1;
			List<String> parts = Splitter.on(" ").omitEmptyStrings().trimResults().splitToList(fio);

			if (parts.size() > 2)
			{
				return parts.get(parts.size() - 1);
			}
		}

		return "";
	}

	/**
	 * Expands each legal-form abbreviation that is followed by a space, anywhere in the string, in
	 * the map's insertion order. An abbreviation such as ООО followed by a space and a name
	 * becomes its full form followed by the same name. A non-String gives null.
	 */
	public static String propertyFullName(Object arg1)
	{
		if (!(arg1 instanceof String))
			return null;
		String orgName = (String) arg1;

		final Map<String, String> replacementMap = ImmutableMap.<String, String>builder()
			.put("ИП", "Индивидуальный предприниматель")
			.put("ПП", "Приватні підприємці")
			.put("ФОП", "Фізична особа-підприємець")
			.put("ООО", "Общество с ограниченной ответственностью")
			.put("ТОВ", "Товариство з обмеженою відповідальністю")
			.put("ТзОВ", "Товариство з обмеженою відповідальністю")
			.put("ЗАО", "Закрытое акционерное общество")
			.put("ОАО", "Открытое акционерное общество")
			.build();
		for (Map.Entry<String, String> entry : replacementMap.entrySet())
			orgName = orgName.replace(entry.getKey() + " ", entry.getValue() + " ");

		return orgName;
	}

	/**
	 * Evaluates the same tokens once per row of the datasource with a new Processor that calls
	 * back into this calculator, so nested functions share its counters and settings. The result
	 * stays an Integer only if no row produced a Money or BigDecimal and the total is not zero.
	 * Rows 2 and 3 give 5, rows 2 and 1.5 give BigDecimal 3.5, and no rows give BigDecimal.ZERO.
	 * Non-numeric row values add nothing.
	 */
	private Object sum(List<Token> tokens, BasicDatasource ds)
	{
		BigDecimal result = BigDecimal.ZERO;
		int resultInt = 0;
		boolean isInt = true;
		Processor processor = new Processor();
		for (Datasource cur : ds)
		{
			Object value = processor.process(tokens, cur, this);
			BigDecimal valueBD = BigDecimal.ZERO;

			if (value instanceof Money)
			{
				valueBD = ((Money) value).toBigDecimal();
				isInt = false;
			}
			else if (value instanceof BigDecimal)
			{
				valueBD = (BigDecimal) value;
				isInt = false;
			}
			else if (value instanceof Integer)
			{
				valueBD = BigDecimal.valueOf((Integer) value);
				resultInt += (Integer) value;
			}

			result = result.add(valueBD);
		}

		if (isInt && resultInt != 0)
			return resultInt;
		else
			return result;
	}

	/**
	 * The city functions pass only Strings to Decliner and turn an empty Optional into null.
	 */
	private String cityIn(Object obj)
	{
		if (obj instanceof String)
			return Decliner.cityIn((String) obj).orElse(null);
		else
			return null;
	}

	private String cityFrom(Object obj)
	{
		if (obj instanceof String)
			return Decliner.cityFrom((String) obj).orElse(null);
		else
			return null;
	}

	private String cityTo(Object obj)
	{
		if (obj instanceof String)
			return Decliner.cityTo((String) obj).orElse(null);
		else
			return null;
	}

	private String declineFirst(Object obj, Case grammaticalCase)
	{
		if (obj instanceof String)
			return Decliner.declineFirstName((String) obj, grammaticalCase).orElse(null);
		else
			return null;
	}

	private String declineLast(Object obj, Case grammaticalCase)
	{
		if (obj instanceof String)
			return Decliner.declineLastName((String) obj, grammaticalCase).orElse(null);
		else
			return null;
	}

	private String declineMiddle(Object obj, Case grammaticalCase)
	{
		if (obj instanceof String)
			return Decliner.declineMiddleName((String) obj, grammaticalCase).orElse(null);
		else
			return null;
	}

	/**
	 * Unlike the other declension helpers, this one returns the Decliner result directly.
	 */
	private String declineFull(Object obj, Case grammaticalCase)
	{
		if (obj instanceof String)
			return Decliner.declineFullName((String) obj, grammaticalCase);
		else
			return null;
	}

	/**
	 * With one value the gender is guessed from the name. With two, a gender title given as the
	 * second value wins, falling back to the guessed gender and then to Gender.Androgynous. A name
	 * of zero or more than four words, or any other value shape, gives null.
	 */
	private String declineFull(List<Object> objs, Case grammaticalCase)
	{
		if (objs.size() == 1 && objs.get(0) instanceof String)
		{
			return getFullNameWithGender((String) objs.get(0))
				.flatMap(withName -> Decliner.declineFullName(withName.fullName, withName.gender, grammaticalCase))
				.map(Decliner.FullName::toString)
				.orElse(null);
		}
		else if (objs.size() == 2 && objs.get(0) instanceof String && objs.get(1) instanceof String)
		{
			String name = (String) objs.get(0);
			String genderTitle = (String) objs.get(1);
			Optional<FullNameWithGender> withGender = getFullNameWithGender(name);
			Gender gender = Gender.getByTitle(genderTitle)
				.orElseGet(() -> withGender.map(w -> w.gender).orElse(Gender.Androgynous));
			return withGender
				.flatMap(withName -> Decliner.declineFullName(withName.fullName, gender, grammaticalCase))
				.map(Decliner.FullName::toString)
				.orElse(null);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Pairs a parsed name with the gender inferred for it, so both can travel through one
	 * Optional.
	 */
	private static class FullNameWithGender
	{
		public final Decliner.FullName fullName;
		public final Gender gender;

		public FullNameWithGender(Decliner.FullName fullName, Gender gender)
		{
			this.fullName = fullName;
			this.gender = gender;
		}
	}

	/**
	 * Reads one to four space-separated words as surname, first name and middle name. One word is
	 * a first name alone, two are surname and first name, three add a middle name, and four join
	 * the last two into the middle name. Pieces are not trimmed here, unlike in the static name
	 * helpers. Gender is inferred from whatever parts exist and defaults to Androgynous.
	 */
	private Optional<FullNameWithGender> getFullNameWithGender(String name)
	{
		List<String> parts = Splitter.on(" ").omitEmptyStrings().splitToList(name);
		if (parts.size() >= 1 && parts.size() <= 4)
		{
			final Decliner.FullName fullName;
			final Gender gender;
			if (parts.size() >= 2)
			{
				String lastName = parts.get(0);
				String firstName = parts.get(1);

				String middleName = "";
				if (parts.size() == 3)
				{
					middleName = parts.get(2);
				}
				else if (parts.size() == 4)
				{
					middleName = parts.get(2) + " " + parts.get(3);
				}

				fullName = new Decliner.FullName(lastName, firstName, middleName);
				gender = Gender.byFullName(lastName, firstName, middleName)
					.orElse(Gender.Androgynous);
			}
			else
			{
				fullName = new Decliner.FullName("", parts.get(0), "");
				gender = Gender.byFirstName(parts.get(0))
					.orElse(Gender.Androgynous);
			}
			return Optional.of(new FullNameWithGender(fullName, gender));
		}

		return Optional.empty();
	}

	/**
	 * Empty or non-String input gives null, as does a name of more than three words.
	 */
	private String detectGender(Object obj)
	{
		if (obj instanceof String && !((String) obj).isEmpty())
		{
			List<String> nameParts = Splitter.on(" ").omitEmptyStrings().splitToList((String) obj);
			FirstNameDetector firstNameDetector = new FirstNameDetector();
			if (nameParts.size() == 1)
			{
				return firstNameDetector.detectGender(nameParts.get(0))
					.map(Gender::toString)
					.orElse(null);
			}
			else if (nameParts.size() == 2)
			{
				// Сначала пробуем второе слово как имя, затем первое.
				Optional<Gender> gender1 = firstNameDetector.detectGender(nameParts.get(0));
				Optional<Gender> gender2 = firstNameDetector.detectGender(nameParts.get(1));
				if (gender2.isPresent())
					return gender2.map(Gender::toString).orElse(null);
				else if (gender1.isPresent())
					return gender1.map(Gender::toString).orElse(null);

				// When neither word alone is a recognized first name, both are tried together as
				// surname and first name.
				return Gender.byFullName(nameParts.get(0), nameParts.get(1), "")
					.map(Gender::toString)
					.orElse(null);
			}
			else if (nameParts.size() == 3)
			{
				// Three words are read as surname, first name and middle name.
				return Gender.byFullName(nameParts.get(0), nameParts.get(1), nameParts.get(2))
					.map(Gender::toString)
					.orElse(null);
			}
		}

		return null;
	}

	private String detectGenderByFirstName(Object obj)
	{
		if (obj instanceof String && !((String) obj).isEmpty())
		{
			return Gender.byFirstName((String) obj)
				.map(Gender::toString)
				.orElse(null);
		}

		return null;
	}

	private String detectGenderByLastName(Object obj)
	{
		if (obj instanceof String && !((String) obj).isEmpty())
		{
			return Gender.byLastName((String) obj)
				.map(Gender::toString)
				.orElse(null);
		}

		return null;
	}

	/**
	 * Non-Strings give an empty string rather than null; upper-casing uses the default locale.
	 */
	private String toUpperCase(Object obj)
	{
		if (obj instanceof String)
		{
			return ((String) obj).toUpperCase();
		}
		else
		{
			return "";
		}
	}

	/**
	 * Turns on bank-style currency names for inWordsWithCurr and format; nothing in this class
	 * turns it back off.
	 */
	public void useBankFullCurrencyNames()
	{
		useBankFullCurrencyNames = true;
	}

	/**
	 * False until useBankFullCurrencyNames is called.
	 */
	private boolean useBankFullCurrencyNames;
}
