/*
 * A parsed bank statement: a header with the account, the period, the opening and closing balances
 * and the legal entity, plus the transactions and the file they came from. Transactions with id 0
 * are new, and the rest already exist. with() takes the transactions as they were saved, copies
 * their ids onto transactions with the same key, and sets the account on every transaction and the
 * legal entity on the header.
 */
package financial.model;

import common.base.Money;
import common.base.StreamUtils;
import common.date.LocalDateInterval;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BankStatement {

    public static final class Header {

        public final String accountNumber;
        public final LocalDateInterval interval;
        public final Money initialBalance;
        public final Money finalBalance;
        public final int legalEntityId;

        public Header(String accountNumber, LocalDateInterval interval, Money initialBalance, Money finalBalance, int legalEntityId) {
            this.accountNumber = accountNumber;
            this.interval = interval;
            this.initialBalance = initialBalance;
            this.finalBalance = finalBalance;
            this.legalEntityId = legalEntityId;
        }

        public Header with(int legalEntityId) {
            return new Header(accountNumber, interval, initialBalance, finalBalance, legalEntityId);
        }
    }

    public final Header header;
    public final List<AccountTransaction> transactions;
    public final File sourceFile;

    public BankStatement(Header header, List<AccountTransaction> transactions, File sourceFile) {
        this.header = header;
        this.transactions = transactions;
        this.sourceFile = sourceFile;
    }

    /**
     * Id 0 marks a transaction that has not been stored yet.
     */
    public List<AccountTransaction> newTransactions() {
        return transactions.stream()
                .filter(t -> t.id == 0)
                .collect(Collectors.toList());
    }

    public List<AccountTransaction> transactionsToUpdate() {
        return StreamUtils.filter(transactions, t -> t.id != 0);
    }

    public BankStatement with(List<AccountTransaction> savedAccountTransactions, AccountInfo accountInfo) {
        // Maps each saved key to its id; Collectors.toMap throws IllegalStateException when two
        // saved transactions share a key.
        Map<AccountTransaction.Key, Integer> updatedIds = savedAccountTransactions.stream()
                .collect(Collectors.toMap(AccountTransaction::key, t -> t.id));
        List<AccountTransaction> updatedTransactions = transactions.stream()
            .map(t -> {
                // Example: a saved transaction with id 42 and the same type, number and INN gives
                // the parsed one id 42. A key with no saved match keeps the transaction's own id
                // and only replaces its account.
                int id = updatedIds.getOrDefault(t.key(), 0);
                return id == 0 ? t.with(accountInfo) : t.with(id, accountInfo);
            })
            .collect(Collectors.toList());
        // The header's legal entity id is set from the account, so the header and the transactions
        // agree.
        return new BankStatement(header.with(accountInfo.legalEntityId), updatedTransactions, sourceFile);
    }
}
