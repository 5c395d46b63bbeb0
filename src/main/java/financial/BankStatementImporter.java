/*
 * Defines a contract for turning a statement file into a BankStatement. Failures are reported
 * through ParseError, which pairs an Error category with a message.
 */
package financial;

import common.base.Either;

import financial.model.BankStatement;

import java.io.File;

public interface BankStatementImporter {

    /**
     * Returns Left with a ParseError when the file cannot be read or yields no usable data,
     * otherwise Right with the statement.
     */
    Either<ParseError, BankStatement> importData(File file);

    /**
     * Categories an importer can report; callers branch on these rather than on the message text.
     */
    enum Error {
        ReadFile,
        NoData,
        NoHallmark,
        UnsupportedExchangeFormatVersion,
        MissingHeaderFields,
        MissingTransactionFields,
        ParseDate,
        ParseMoney,
        NoTransactionsWithAccount,
    }

    class ParseError {
        public final Error error;
        public final String message;

        public ParseError(Error error, String message) {
            this.error = error;
            this.message = message;
        }

        /**
         * Used when the category alone is enough; the message is then an empty string.
         */
        public ParseError(Error error) {
            this(error, "");
        }
    }
}
