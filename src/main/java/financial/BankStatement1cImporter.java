/*
 * Reads a bank statement in the 1CClientBankExchange text format and turns it into a
 * BankStatement. importData decodes the file and checks its first line. parseHeader then builds
 * the account, period and balances from the lines up to КонецРасчСчет, and parseDocuments turns
 * each СекцияДокумент…КонецДокумента block into a transaction. Errors travel as the left side of
 * Either, and the first one stops the import. Once parsed, transactions are sorted if needed and
 * each gets the running balance that starts from the header's opening balance.
 */
package financial;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.io.Files;

import common.base.Either;
import common.base.Money;
import common.base.util.Pair;
import common.date.LocalDateInterval;

import financial.model.AccountInfo;
import financial.model.AccountTransaction;
import financial.model.BankStatement;
import financial.model.TransactionType;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
  Загрузка выписки по текстовому формату обмена с "1С - Предприятие/ КлиентБанк"
 */
public class BankStatement1cImporter implements BankStatementImporter {

	/**
	 * Every date, in the header and in the documents, is read as two-digit day, two-digit month
	 * and four-digit year separated by dots.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	@Override
	public Either<ParseError, BankStatement> importData(File file) {
		try {
			String data = Files.toString(file, Charset.forName("Cp1251"));
			if (!data.contains("Windows") && data.contains("DOS")) {
				// Если текст в кодировке Windows (Cp1251)

				// но на самом деле в кодировке DOS (Cp866),
				// то читаем данные заново, уже в этой кодировке.
				data = Files.toString(file, Charset.forName("Cp866"));
			}

			// Splitting on \n and trimming also removes a trailing \r from Windows line ends;
			// blank lines are dropped, so the hallmark check looks at the first non-empty line.
			List<String> lines = Splitter.on("\n").trimResults().omitEmptyStrings().splitToList(data);
			if (lines.isEmpty()) {
				return Either.left(new ParseError(Error.NoData));
			}
			if (!"1CClientBankExchange".equals(lines.get(0))) {
				return Either.left(new ParseError(Error.NoHallmark));
			}

			// parseDocuments runs only when the header parsed, and it gets the full line list,
			// since document blocks are found by their markers and not by position.
			return parseHeader(lines).flatMap(header -> {
				return parseDocuments(header, lines, file);
			});

		} catch (IOException e) {
			return Either.left(new ParseError(Error.ReadFile, e.getMessage()));
		}
	}

	private Either<ParseError, BankStatement> parseDocuments(BankStatement.Header header, List<String> data, File file) {
		return parseDocuments(data, header).flatMap(operations -> {
			BankStatement statement = new BankStatement(header, operations, file);
			return Either.right(statement);
		});
	}

	private Either<ParseError, BankStatement.Header> parseHeader(List<String> lines) {
		// Takes the lines up to and including КонецРасчСчет. Without that marker the whole file
		// goes into the header map, documents included, and later keys overwrite earlier ones.
		List<String> fields = Lists.newArrayList();
		for (String line : lines) {
			fields.add(line);
			if ("КонецРасчСчет".equals(line)) {
				break;
			}
		}
		Map<String, String> headerMap = mapLines(fields);

		// Only these three are required; ДатаКонца and КонечныйОстаток may be absent.
		List<String> missingFields = ImmutableSet.of("ДатаНачала", "РасчСчет", "НачальныйОстаток").stream()
			.filter(field -> !headerMap.containsKey(field))
			.collect(Collectors.toList());
		if (!missingFields.isEmpty()) {
			return Either.left(new ParseError(Error.MissingHeaderFields, Joiner.on(", ").join(missingFields)));
		}

		// A missing version reads as an empty string and is rejected like any other unsupported
		// value.
		String version = val("ВерсияФормата", headerMap);
		if (!("1.03".equals(version) || "1.02".equals(version) || "1.01".equals(version))) {
			return Either.left(new ParseError(Error.UnsupportedExchangeFormatVersion, version));
		}

		try {
			String accountNumber = val("РасчСчет", headerMap);
			LocalDate dateFrom = LocalDate.parse(val("ДатаНачала", headerMap), DATE_FORMAT);
			// ДатаКонца is not a required field, so when it is absent its empty value fails to
			// parse here and yields a ParseDate error.
			LocalDate dateTo = LocalDate.parse(val("ДатаКонца", headerMap), DATE_FORMAT);
			LocalDateInterval period = new LocalDateInterval(dateFrom, dateTo);
			// An empty or missing balance becomes zero; a value that Money rejects with
			// IllegalArgumentException becomes a ParseMoney error.
			Money initialBalance = moneyOf(val("НачальныйОстаток", headerMap));
			Money finalBalance = moneyOf(val("КонечныйОстаток", headerMap));
			BankStatement.Header header = new BankStatement.Header(accountNumber,
				period, initialBalance, finalBalance,
				0);
			return Either.right(header);

		} catch (DateTimeParseException e) {
			return Either.left(new ParseError(Error.ParseDate, e.getMessage()));

		} catch (IllegalArgumentException e) {
			return Either.left(new ParseError(Error.ParseMoney, e.getMessage()));
		}
	}

	private Money moneyOf(String value) {
		return Strings.isNullOrEmpty(value) ? Money.zero() : new Money(value);
	}

	private String val(String key, Map<String, String> map) {
		return map.getOrDefault(key, "");
	}

	private Map<String, String> mapLines(List<String> lines) {
		Map<String, String> map = Maps.newHashMapWithExpectedSize(lines.size());
		for (String line : lines) {
			putKeyValue(line, map);
		}
		return map;
	}

	/**
	 * Splits at the first '=', so the value may itself contain '='. "Сумма=100.00" gives key Сумма
	 * and value 100.00, "Сумма=" gives an empty value, and a line without '=' becomes a key with
	 * an empty value, as the КонецРасчСчет marker does.
	 */
	private Pair<String, String> parseKeyValue(String line) {
		int delimiterIndex = line.indexOf("=");
		String key, value;
		if (delimiterIndex >= 0) {
			key = line.substring(0, delimiterIndex);
			value = delimiterIndex < line.length() ? line.substring(delimiterIndex + 1) : "";
		} else {
			key = line;
			value = "";
		}

		return Pair.of(key, value);
	}

	private Either<ParseError, List<AccountTransaction>> parseDocuments(List<String> lines, BankStatement.Header header) {
		List<AccountTransaction> operations = Lists.newArrayList();
		List<AccountTransaction> result = Lists.newArrayList();

		boolean unordered = false;

		for (Map<String, String> document : parseDocumentFields(lines)) {
			Either<ParseError, AccountTransaction> parsedTransaction = parseDocument(document, header);
			if (parsedTransaction.isLeft()) {
				return Either.left(parsedTransaction.getLeft());
			}

			AccountTransaction transaction = parsedTransaction.getRight();
			// Order is checked only against the previous transaction. A single step backwards is
			// enough to sort the whole list with the natural ordering of AccountTransaction;
			// otherwise file order is kept.
			if (operations.size() > 0 && operations.get(operations.size() - 1).date.isAfter(transaction.date)) {
				unordered = true;
			}

			operations.add(transaction);
		}

		if (unordered) {
			operations = Ordering.natural().sortedCopy(operations);
		}

		// Incoming amounts are added and outgoing ones subtracted, and each transaction is copied
		// with the balance after it. For example, an opening balance of 1000, an incoming 200 and
		// an outgoing 50 give 1200 and then 1150.
		Money balance = header.initialBalance;
		for (AccountTransaction operation : operations) {
			balance = balance.add(operation.type == TransactionType.In ? operation.amount : operation.amount.negate());
			result.add(operation.with(balance));
		}
		return Either.right(result);
	}

	/**
	 * СекцияДокумент is always present, because parseDocumentFields opens a document only on that
	 * key.
	 */
	Set<String> requiredTransFields = ImmutableSet.of(
		"СекцияДокумент",
		"Номер", "Дата", "Сумма",
		"ПлательщикСчет",
		"ПолучательСчет");

	private Either<ParseError, AccountTransaction> parseDocument(Map<String, String> document, BankStatement.Header header) {
		List<String> missingFields = requiredTransFields.stream().filter(f -> !document.containsKey(f)).collect(Collectors.toList());
		if (!missingFields.isEmpty()) {
			return Either.left(new ParseError(Error.MissingTransactionFields, Joiner.on(", ").join(missingFields)));
		}

		// Type and date come from ДатаПоступило when it is non-empty (incoming), else from
		// ДатаСписано (outgoing). When both are empty, the document date is used, and the type is
		// incoming only if the ДатаПоступило key exists at all.
		String writeOffDate = val("ДатаСписано", document);
		String paymentDate = val("ДатаПоступило", document);
		TransactionType type = paymentDate.isEmpty() ? TransactionType.Out : TransactionType.In;

		String localDateString = paymentDate.isEmpty() ? writeOffDate : paymentDate;

		// A malformed date here or below is not caught in this class, so its
		// DateTimeParseException leaves importData instead of becoming a ParseError.
		LocalDate baseDate = LocalDate.parse(val("Дата", document), DATE_FORMAT);
		LocalDate date;
		if (localDateString.isEmpty()) {
			type = document.containsKey("ДатаПоступило") ? TransactionType.In : TransactionType.Out;
			date = baseDate;
		} else {
			date = LocalDate.parse(localDateString, DATE_FORMAT);
		}

		AccountTransaction.Document doc = new AccountTransaction.Document(val("СекцияДокумент", document), val("Номер", document), baseDate);
		String purpose = val("НазначениеПлатежа", document);
		String name, inn, accountNumber, bankName, bik, correspondentAccount, kpp;
		// The correspondent is the other party: the payer for incoming money and the recipient for
		// outgoing money.
		if (type == TransactionType.In) {
			name = val("Плательщик1", document);
			inn = val("ПлательщикИНН", document);
			accountNumber = val("ПлательщикСчет", document);
			bankName = val("ПлательщикБанк1", document);
			bik = val("ПлательщикБИК", document);
			correspondentAccount = val("ПлательщикКорсчет", document);
			kpp = val("ПлательщикКПП", document);
		} else {
			name = val("Получатель1", document);
			inn = val("ПолучательИНН", document);
			accountNumber = val("ПолучательСчет", document);
			bankName = val("ПолучательБанк1", document);
			bik = val("ПолучательБИК", document);
			correspondentAccount = val("ПолучательКорсчет", document);
			kpp = val("ПолучательКПП", document);
		}
		AccountTransaction.Correspondent correspondent = new AccountTransaction.Correspondent(name, inn, accountNumber, bankName, bik, correspondentAccount, kpp);
		Money amount = moneyOf(val("Сумма", document));
		// The balance starts as zero here and is filled in later by parseDocuments through with.
		AccountTransaction operation = new AccountTransaction(0, new AccountInfo(header.accountNumber), date, type, doc, correspondent, amount, Money.ZERO, purpose, false);

		return Either.right(operation);
	}

	/**
	 * A document opens on a СекцияДокумент= line and closes on КонецДокумента. Lines outside a
	 * document are ignored, a new opening line discards an unclosed document, and an unclosed
	 * document at the end of the file is dropped.
	 */
	private List<Map<String, String>> parseDocumentFields(List<String> lines) {
		List<Map<String, String>> rawDocuments = Lists.newArrayList();
		Map<String, String> document = null;

		for (String line : lines) {
			if (line.startsWith("СекцияДокумент=")) {
				document = Maps.newHashMap();
				putKeyValue(line, document);

			} else if ("КонецДокумента".equals(line)) {
				if (document != null) {
					rawDocuments.add(document);
				}
				document = null;

			} else {
				if (document != null) {
					putKeyValue(line, document);
				}
			}
		}
		return rawDocuments;
	}

	private void putKeyValue(String line, Map<String, String> map) {
		Pair<String, String> p = parseKeyValue(line);
		// Duplicate keys keep the last value seen.
		map.put(p.value1, p.value2);
	}
}
