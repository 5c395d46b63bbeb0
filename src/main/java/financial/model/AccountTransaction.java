/*
 * Immutable bank account transaction with its correspondent and source document, changed only by
 * making copies through the with...() methods. Transactions sort by date and then by document, and
 * payment orders come first among same-day documents. key() reduces a transaction to its document
 * type, document number and correspondent INN, which BankStatement uses to carry stored ids onto
 * parsed transactions. amountsMatch checks the amount against a set of primary documents with a
 * tolerance of less than one Money unit.
 */
package financial.model;

import com.google.common.collect.ComparisonChain;

import common.base.EqChain;
import common.base.Equivalence;
import common.base.HasId;
import common.base.Money;
import common.base.date.DateUtils;

import financial.Dict;
import financial.InvoiceMatcher;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Objects;

public final class AccountTransaction implements Equivalence<AccountTransaction>, HasId, Comparable<AccountTransaction> {
    
    /** Key of a transaction: document type, document number and correspondent INN. */
    public static class Key {
        public final String docType;
        public final String docNumber;
        public final String inn;

        public Key(String docType, String docNumber, String inn) {
            this.docType = docType;
            this.docNumber = docNumber;
            this.inn = inn;
        }

        /**
         * The hash uses the same three fields that equals compares, so equal keys always share a
         * HashMap bucket.
         */
        @Override
        public int hashCode() {
            return Objects.hash(docType, docNumber, inn);
        }

        @Override
        public boolean equals(Object other) {
            if (other == this) {
                return true;
            }
            if (!(other instanceof Key)) {
                return false;
            }
            Key o = (Key) other;
            return EqChain.start()
                    .eq(this.docType, o.docType)
                    .eq(this.docNumber, o.docNumber)
                    .eq(this.inn, o.inn)
                    .result();
        }
    }

    /**
     * Zero marks a transaction that has not been stored; BankStatement splits new and existing
     * transactions on this value.
     */
    public final int id;
    public final AccountInfo accountInfo;
    public final LocalDate date;
    public final TransactionType type;
    public final Correspondent correspondent;
    public final Document document;
    public final Money amount;
    public final String paymentPurpose;
    /**
     * Toggled only through copies made by reconciled() and unreconciled().
     */
    public final boolean reconciled;
    /**
     * Running account balance, replaced through with(Money).
     */
    public final Money balance;

    @Override
    public int compareTo(AccountTransaction o) {
        // Compares transaction dates first; on a tie Document.compareTo decides, so a same-day
        // payment order sorts before other document types.
        int compared = date.compareTo(o.date);
        if (compared == 0) {
            compared = document.compareTo(o.document);
        }
        return compared;
    }

    /** new balance */
    public AccountTransaction with(Money balance) {
        // Each copy method passes every field except the ones it replaces, so a new field has to
        // be added to every one of these constructor calls.
        return new AccountTransaction(id, accountInfo, date, type, document, correspondent, amount, balance, paymentPurpose, reconciled);
    }
    
    public AccountTransaction with(AccountInfo accountInfo) {
        return new AccountTransaction(id, accountInfo, date, type, document, correspondent, amount, balance, paymentPurpose, reconciled);
    }
    
    /**
     * Sets the id and the account in one copy; BankStatement.with uses this when a stored id is
     * found for the transaction's key.
     */
    public AccountTransaction with(int id, AccountInfo accountInfo) {
        return new AccountTransaction(id, accountInfo, date, type, document, correspondent, amount, balance, paymentPurpose, reconciled);
    }

    public AccountTransaction withId(int id) {
        return new AccountTransaction(id, accountInfo, date, type, document, correspondent, amount, balance, paymentPurpose, reconciled);
    }

    public AccountTransaction reconciled() {
        return new AccountTransaction(id, accountInfo, date, type, document, correspondent, amount, balance, paymentPurpose, true);
    }
    
    public AccountTransaction unreconciled() {
        return new AccountTransaction(id, accountInfo, date, type, document, correspondent, amount, balance, paymentPurpose, false);
    }

    public boolean amountsMatch(Collection<PrimaryDoc> docs) {
        // Subtracts the amount from the documents' total via InvoiceMatcher.total and requires an
        // absolute difference strictly below Money.ONE. Example: documents totalling 1000.50
        // against an amount of 1000.00 differ by 0.50 and match, while a difference of exactly
        // 1.00 does not.
        return InvoiceMatcher.total(docs)
                .subtract(amount)
                .abs().compareTo(Money.ONE) < 0;
    }

    public String primaryDocument() {
        // Incoming transactions pair with "invoice" and every other type pairs with
        // "supplier_invoice"; these are the same names that PrimaryDoc.objectName gives for the
        // two invoice types.
        return type == TransactionType.In ? "invoice" : "supplier_invoice";
    }
    
    /**
     * Counterparty bank details of a transaction; equivalence requires all seven fields to match.
     */
    public static class Correspondent implements Equivalence<Correspondent> {

        public final String name;
        public final String inn;
        public final String accountNumber;
        public final String bank;
        public final String bik;
        public final String corresponentAccount;
        public final String kpp;

        public Correspondent(String name, String inn, String accountNumber, String bank, String bik, String corresponentAccount, String kpp) {
            this.name = name;
            this.inn = inn;
            this.accountNumber = accountNumber;
            this.bank = bank;
            this.bik = bik;
            this.corresponentAccount = corresponentAccount;
            this.kpp = kpp;
        }

        @Override
        public boolean equalsTo(Correspondent o) {
            return EqChain.start()
                    .eq(this.name, o.name)
                    .eq(this.inn, o.inn)
                    .eq(this.accountNumber, o.accountNumber)
                    .eq(this.bank, o.bank)
                    .eq(this.bik, o.bik)
                    .eq(this.corresponentAccount, o.corresponentAccount)
                    .eq(this.kpp, o.kpp)
                    .result();
        }
    }

    public static class Document implements Equivalence<Document>, Comparable<Document> {

        public final String type;
        public final String number;
        public final LocalDate date;

        public Document(String type, String number, LocalDate date) {
            this.type = type;
            this.number = number;
            this.date = date;
        }

        @Override
        public boolean equalsTo(Document o) {
            return EqChain.start()
                    .eq(this.type, o.type)
                    .eq(this.number, o.number)
                    .eq(this.date, o.date)
                    .result();
        }

        @Override
        public int compareTo(Document other) {
            // The payment order type string must match exactly. A document of that type sorts
            // before a document of any other type, and pairs of the same kind fall through to
            // number and then date. Numbers compare as strings, so "10" sorts before "9".
            if ("Платежное поручение".equals(type) && !"Платежное поручение".equals(other.type)) {
                return -1;
            }
            if (!"Платежное поручение".equals(type) && "Платежное поручение".equals(other.type)) {
                return 1;
            }
            return ComparisonChain.start()
                    .compare(this.number, other.number)
                    .compare(this.date, other.date)
                    .result();
        }

        @Override
        public String toString() {
            // Short form: the abbreviated type, then " № " and the number when they are present,
            // then the localized "dated" word and the formatted date. With both type and number
            // empty, the text starts with a space.
            StringBuilder sb = new StringBuilder();
            if (!type.isEmpty()) {
                sb.append(abbrType(type));
            }
            if (!number.isEmpty()) {
                sb.append(" № ");
                sb.append(number);
            }
            sb.append(" ");
            sb.append(Dict.$("dated"));
            sb.append(" ");
            sb.append(DateUtils.format(date));
            return sb.toString();
        }

        private String abbrType(String ttype) {
            // Replaces two long type names with their abbreviations wherever they occur in the
            // string; other types pass through unchanged.
            return ttype
                    .replace("Платежное поручение", "П/п")
                    .replace("Банковский ордер", "Б/о");
        }

        public String full() {
            // Same layout as toString but keeps the full type name.
            StringBuilder sb = new StringBuilder();
            if (!type.isEmpty()) {
                sb.append(type);
            }
            if (!number.isEmpty()) {
                sb.append(" № ");
                sb.append(number);
            }
            sb.append(" ");
            sb.append(Dict.$("dated"));
            sb.append(" ");
            sb.append(DateUtils.format(date));
            return sb.toString();
        }

    }

    public AccountTransaction(int id,
                              AccountInfo accountInfo,
                              LocalDate date,
                              TransactionType type,
                              Document document,
                              Correspondent correspondent,
                              Money amount,
                              Money balance,
                              String paymentPurpose,
                              boolean reconciled) {
        this.id = id;
        this.accountInfo = accountInfo;
        this.date = date;
        this.type = type;
        this.document = document;
        this.correspondent = correspondent;
        this.amount = amount;
        this.balance = balance;
        this.paymentPurpose = paymentPurpose;
        this.reconciled = reconciled;
    }

    @Override
    public boolean equalsTo(AccountTransaction o) {
        // Compares the account only by its legal entity id and the type by its id, and leaves out
        // the transaction id, so a freshly parsed transaction can be equivalent to its stored
        // copy.
        return EqChain.start()
                .eq(this.accountInfo.legalEntityId, o.accountInfo.legalEntityId)
                .eq(this.date, o.date)
                .eqId(this.type, o.type)
                .eq(this.document, o.document)
                .eq(this.correspondent, o.correspondent)
                .eq(this.amount, o.amount)
                .eq(this.balance, o.balance)
                .eq(this.paymentPurpose, o.paymentPurpose)
                .eq(this.reconciled, o.reconciled)
                .result();
    }

    @Override
    public int getId() {
        return id;
    }

    public Key key() {
        // Leaves out the document date and the amount, so two transactions with the same type,
        // number and INN have equal keys.
        return new Key(document.type, document.number, correspondent.inn);
    }
}
