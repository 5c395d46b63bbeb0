/*
 * Parses a fixed-width text bank statement into a BankStatement for one account. The file is read
 * as Cp1251 and split on CRLF, and each line is cut into fields at fixed 1-based positions by
 * substr. A line becomes an incoming transaction when the account is the credit side, an outgoing
 * one when it is the debit side, and is skipped otherwise. Failures come back as a ParseError on
 * the left side of the Either rather than as exceptions.
 */
package financial;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import common.base.Either;
import common.base.Money;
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
import java.util.List;

public class BankStatementIFOBSImporter implements BankStatementImporter {

    /**
     * Two-digit year, month and day with no separators, as used by the date fields below.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyMMdd");
    private final String accountNumber;
    private final int legalEntityId;

    public BankStatementIFOBSImporter(String accountNumber, int legalEntityId) {
        this.accountNumber = accountNumber;
        this.legalEntityId = legalEntityId;
    }

    @Override
    public Either<ParseError, BankStatement> importData(File file) {
        try {
            String str = Files.toString(file, Charset.forName("Cp1251"));

            // Lines must be CRLF-separated; empty lines are dropped.
            List<String> lines = Splitter.on("\r\n")
                    .omitEmptyStrings()
                    .splitToList(str);

            if (lines.isEmpty()) {
                return Either.left(new ParseError(BankStatementImporter.Error.NoData));
            }

            return parse(lines, file);
        } catch (IOException e) {
            return Either.left(new ParseError(BankStatementImporter.Error.ReadFile, e.getMessage()));
        }
    }

    private Either<ParseError, BankStatement> parse(List<String> lines, File file) {
        List<AccountTransaction> transactions = Lists.newArrayList();

        for (String line : lines) {
            String debetAccount = substr(10, 14, line);
            String creditAccount = substr(33, 14, line);
            // The field holds minor units, so a value of 12345 becomes 123.45 after the divide.
            Money amount = Money.parse(substr(48, 16, line), Money.ZERO).divide(100);

            boolean outFlag = accountNumber.equals(debetAccount);
            boolean inFlag = accountNumber.equals(creditAccount);
            String paymentPurpose = substr(189, 160, line);
            LocalDate date = parseDate(substr(609, 6, line));

            TransactionType type;
            String opponentBic;
            String opponentAccountNumber;
            String opponentName;
            String opponentInn;

            // The credit check comes first, so a line with this account on both sides is read as
            // incoming. The opponent fields are taken from the other side's columns.
            if (inFlag) {
                type = TransactionType.In;
                opponentBic = substr(24, 9, line);
                opponentAccountNumber = substr(33, 14, line);
                opponentName = substr(113, 38, line);
                opponentInn = substr(414, 14, line);
            } else if (outFlag) {
                type = TransactionType.Out;
                opponentBic = substr(1, 9, line);
                opponentAccountNumber = substr(10, 14, line);
                opponentName = substr(151, 38, line);
                opponentInn = substr(428, 14, line);
            } else {
                // Lines not involving this account are ignored; if all are ignored,
                // NoTransactionsWithAccount is returned below.
                continue;
            }

            AccountTransaction.Correspondent opponent = new AccountTransaction.Correspondent(
                    opponentName,
                    opponentInn,
                    opponentAccountNumber,
                    "",
                    opponentBic,
                    "",
                    ""
            );

            // The two-character code is mapped to a readable name; unknown codes are kept as they
            // are.
            String documentType = getDocumentType(substr(64, 2, line));
            LocalDate documentDate = parseDate(substr(101, 6, line));
            String documentNumber = substr(66, 22, line);
            AccountTransaction.Document document =
                    new AccountTransaction.Document(documentType, documentNumber, documentDate);

            // Id 0 marks the transaction as not yet stored.
            transactions.add(
                    new AccountTransaction(
                            0,
                            new AccountInfo(accountNumber),
                            date,
                            type,
                            document,
                            opponent,
                            amount,
                            Money.ZERO,
                            paymentPurpose,
                            false
                    )
            );
        }

        if (transactions.isEmpty()) {
            if (lines.isEmpty()) {
                return Either.left(new ParseError(BankStatementImporter.Error.NoData));
            }
            return Either.left(new ParseError(BankStatementImporter.Error.NoTransactionsWithAccount, accountNumber));
        }

        // The statement period is a single day taken from the first parsed transaction.
        LocalDate periodStart = transactions.get(0).date;
        LocalDateInterval period = new LocalDateInterval(periodStart, periodStart);

        // Both zero Money values are placeholders the file does not supply.
        BankStatement.Header header = new BankStatement.Header(
                accountNumber,
                period,
                Money.ZERO,
                Money.ZERO,
                legalEntityId
        );

        return Either.right(new BankStatement(header, transactions, file));
    }

    private LocalDate parseDate(String str) {
        return LocalDate.parse(str, DATE_FORMAT);
    }

    /**
     * Codes listed here map to fixed names; any other code, including an empty one, is returned
     * unchanged.
     */
    private String getDocumentType(String code) {
        switch (code) {
            case "1":
                return "Платежное поручение";
            case "2":
                return "Мемориальный ордер";
            case "3":
                return "Валютный мемориальный ордер";
            case "6":
                return "Входящий документ";
            case "13":
                return "Информационный дебет";
            case "14":
                return "Межбанковский мемориальный ордер";
            case "15":
                return "Валютное платёжное поручение";
            case "30":
                return "Входящий мемордер по СЭП";
            case "33":
                return "Кассовый чек";
            case "63":
                return "Заявление на перевод наличных (грн)";
            case "65":
                return "Заявление на перевод наличных (вал)";
            default:
                return code;
        }
    }

    // Trimmed fixed-width field at a 1-based position; empty if the line is too short.
    private String substr(int start, int len, String line) {
        // Example: start 10 and len 14 give substring(9, 23), the 14 characters from the tenth
        // onward.
        int s = start - 1;
        int e = s + len;

        if (e > line.length()) {
            return "";
        }

        return line.substring(s, e).trim();
    }
}
