/*
 * Reads, writes and settles invoices. Each invoice is one row in the invoice table plus its line
 * entries in invoice_entries. Reading builds the header through the nested Base mapper, extends it
 * with customer, order, billing and template columns in model, and then attaches the entries in
 * load. store either inserts a new invoice or diffs it against a freshly loaded copy, then
 * refreshes the order's invoice digest and backfills blank corporate-customer requisites. The
 * payment methods add up negated postings in reg_accounts from bank transactions and manual
 * settlement records, and use that total to record payments and derive the paid state.
 */
package financial.invoice;

import agent.order.Sex;

import base.model.Location;
import base.model.meta.PrintTemplateMeta;

import bl.BL;

import changelog.ChangelogSession;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import common.base.Currency;
import common.base.Money;
import common.base.date.DateUtils;
import common.base.model.Ref;
import common.base.util.Pair;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;
import common.util.StringPair;

import core.AppCore;
import core.model.Role;
import core.model.User;

import customer.corporate.CorporateCustomerDao;
import customer.corporate.model.BankAccount;
import customer.corporate.model.BaseCorporateCustomer;
import customer.corporate.model.BillingInfo;
import customer.corporate.model.CommissionType;
import customer.corporate.model.CorporateCustomer;
import customer.corporate.model.CorporateCustomerContract;
import customer.model.BaseCustomer;
import customer.model.CustomerState;

import dao.Dao;

import financial.RegAccountsTransactions;
import financial.model.InvoiceTemplate;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import order.dao.InvoiceBriefDao;
import order.model.BilledOrder;
import order.tourist.TouristUtils;

import schema.SchemaUtils;

import tourism.bl.financial.FinancialState;
import tourism.conf.numerator.Numerator;
import tourism.model.LegalEntity;
import tourism.model.LegalEntityBase;

import util.Log;
import util.sql.SqlUpdate;

public class InvoiceDao extends Dao<Invoice> {
    /**
     * Header-only mapper that turns an invoice row and its joined author, legal entity, order and
     * currency columns into a BaseInvoice. The full mapper below reuses it for both the column
     * list and the header object.
     */
    public static class Base extends ReadOnly<BaseInvoice> {
        /**
         * The column list grows by appending, so the full select in the outer class can add its
         * own columns after these.
         */
        public SqlSelect select(Conn conn) {
            SqlSelect select = new SqlSelect("invoice", conn);
            select.select("id"); // 0
            select.select("number");
            select.select("date");
            select.select("state");
            select.select("author");
            select.select("author.name");
            select.select("author.guid");
            select.select("author.default_role");
            select.select("author.office"); // 8
            select.select("legal_entity");
            select.select("legal_entity.name");
            select.select("legal_entity.legal_name");
            select.select("legal_entity.federal_register_number"); // 12
            select.select("legal_entity.director");
            select.select("legal_entity.director_in_genitive");
            select.select("legal_entity.chief_accountant");
            select.select("legal_entity.legal_address"); // 16
            select.select("legal_entity.inn");
            select.select("legal_entity.kpp");
            select.select("legal_entity.ogrn");
            select.select("legal_entity.settlement_account"); // 20
            select.select("legal_entity.bank");
            select.select("legal_entity.bank_correspondent_account");
            select.select("legal_entity.bik");
            select.select("legal_entity.payer_info");
            select.select("buyer");
            select.select("order"); // 26
            select.select("order.number");
            select.select("amount");
            select.select("curr");
            select.select("curr.name"); // 30
            select.select("discount");
            select.select("due_date");
            select.select("comment");
            select.select("payment_purpose");
            select.select("num_entries"); // 35
            return select;
        }

        /**
         * Builds the legal entity and author from joined columns rather than separate lookups, so
         * one query gives the whole header.
         */
        public BaseInvoice model(SqlSelect select, int row) throws SQLException {
            LegalEntityBase legalEntityBase =
                    new LegalEntityBase(select.getInt("legal_entity"),
                            select.getString("legal_entity.name"),
                            select.getString("legal_entity.legal_name"));

            LegalEntity legalEntity = new LegalEntity(
                    legalEntityBase,
                    select.getString("legal_entity.federal_register_number"),
                    select.getString("legal_entity.director"),
                    select.getString("legal_entity.director_in_genitive"),
                    select.getString("legal_entity.chief_accountant"),
                    select.getString("legal_entity.legal_address"),
                    select.getString("legal_entity.inn"),
                    select.getString("legal_entity.kpp"),
                    select.getString("legal_entity.ogrn"),
                    select.getString("legal_entity.settlement_account"),
                    select.getString("legal_entity.bank"),
                    select.getString("legal_entity.bank_correspondent_account"),
                    select.getString("legal_entity.bik"),
                    select.getString("legal_entity.payer_info")
            );

            User user = new User(
                    select.getInt("author"),
                    select.getString("author.name"),
                    select.getGuid("author.guid"),
                    Role.getById(select.getInt("author.default_role")),
                    select.getInt("author.office")
            );

            // A row with no date gets today's date instead of failing, so the result always
            // carries a concrete LocalDate.
            return new BaseInvoice(select.getInt("id"),
                    select.getString("number"),
                    select.getLocalDate("date").orElse(LocalDate.now()),
                    user,
                    Invoice.State.getById(select.getInt("state")),
                    legalEntity,
                    select.getString("buyer"),
                    select.getString("order.number"),
                    select.getInt("order"),
                    select.getMoney("amount"),
                    new Currency(select.getInt("curr"), select.getString("curr.name")),
                    select.getMoney("discount"),
                    select.getOptDate("due_date"),
                    select.getString("comment"),
                    select.getString("payment_purpose"),
                    select.getInt("num_entries")
            );
        }
    }

    /**
     * Starts from Base's column list and appends the columns that model reads. Any column model
     * reads must be added here, or the full mapper cannot read it.
     */
    @Override
    public SqlSelect select(Conn conn) {
        SqlSelect select = new Base().select(conn);
        select.select("corporate_customer");
        select.select("corporate_customer.name");
        select.select("corporate_customer.phone");
        select.select("corporate_customer.email");
        select.select("corporate_customer.contact_person");
        select.select("corporate_customer.legal_name");
        select.select("corporate_customer.inn");
        select.select("corporate_customer.kpp");
        select.select("corporate_customer.legal_address");
        select.select("corporate_customer.simplified_taxation");
        select.select("corporate_customer.num_contracts");
        select.select("corporate_customer.non_resident");
        select.select("corporate_customer_contract");
        select.select("corporate_customer_contract.number");
        select.select("corporate_customer_contract.date");
        select.select("corporate_customer_contract.commission");
        select.select("corporate_customer_contract.commission_type");
        select.select("customer");
        select.select("customer.name");
        select.select("customer.date_of_birth");
        select.select("customer.sex");
        select.select("customer.email");
        select.select("customer.phone");
        select.select("customer.non_resident");
        select.select("customer.ctime");
        select.select("customer.mtime");
        select.select("order");
        select.select("order.number");
        select.select("order.date");
        select.select("order.legal_entity");
        select.select("order.legal_entity.name");
        select.select("order.legal_entity.legal_name");
        select.select("order.from_date");
        select.select("order.until_date");
        select.select("order.countries");
        select.select("order.first_traveler.tourist.name");
        select.select("order.view_order_ntourists.ntourists").as("num_tourists");
        select.select("order.adults").as("adults");
        select.select("order.children").as("children");
        select.select("equiv_amount");
        select.select("equiv_curr");
        select.select("equiv_curr.name");
        select.select("inn");
        select.select("kpp");
        select.select("ogrn");
        select.select("address");
        select.select("settlement_account");
        select.select("bank");
        select.select("bik");
        select.select("correspondent_account");
        select.select("description");
        select.select("payment_purpose");
        select.select("quantity");
        select.select("unit");
        select.select("vat");
        select.select("vat_type");
        select.select("template");
        select.select("template.guid");
        select.select("template.name");
        select.select("template.service_template");
        select.select("template.purpose_template");
        select.select("template.print_template");
        select.select("template.print_template.guid");
        select.select("template.print_template.name");

        return select;
    }

    /**
     * Builds the full Invoice from one joined row with an empty entry list. load attaches the
     * entries afterwards with a second query.
     */
    @Override
    public Invoice model(SqlSelect select, int row) throws SQLException {
        BillingInfo billingInfo = new BillingInfo(
                select.getString("inn"),
                select.getString("kpp"),
                select.getString("ogrn"),
                select.getString("address"),
                new BankAccount(
                        select.getString("settlement_account"),
                        select.getString("bank"),
                        select.getString("correspondent_account"),
                        select.getString("bik")
                )
        );

        // An id of 0 in any of these three columns is treated as no link, and the matching
        // Optional stays empty.
        int customerId = select.getInt("customer");
        int corporateCustomerId = select.getInt("corporate_customer");
        int corporateCustomerContractId = select.getInt("corporate_customer_contract");

        Optional<BaseCorporateCustomer> corporateCustomer = Optional.empty();
        Optional<CorporateCustomerContract> corporateCustomerContract = Optional.empty();
        // A corporate customer built from an invoice row gets an undefined location, because that
        // column is not selected here.
        if (corporateCustomerId != 0) {
            corporateCustomer = Optional.of(
                    new BaseCorporateCustomer(
                            corporateCustomerId,
                            select.getString("corporate_customer.name"),
                            select.getString("corporate_customer.phone"),
                            select.getString("corporate_customer.email"),
                            select.getString("corporate_customer.contact_person"),
                            select.getInt("corporate_customer.num_contracts"),
                            select.getBoolean("corporate_customer.non_resident"),
                            Location.undefined()
                    )
            );
        }

        // The contract is read independently of the corporate customer, so a contract id is mapped
        // even when the customer id is 0.
        if (corporateCustomerContractId != 0) {
            corporateCustomerContract = Optional.of(
                    new CorporateCustomerContract(
                            corporateCustomerContractId,
                            select.getString("corporate_customer_contract.number"),
                            select.getIntLocalDate("corporate_customer_contract.date"),
                            select.getMoney("corporate_customer_contract.commission"),
                            CommissionType.getById(select.getInt("corporate_customer_contract.commission_type"))
                    )
            );
        }

        Optional<BaseCustomer> customer = Optional.empty();
        // Only the columns selected above come from the row. The other BaseCustomer fields are
        // filled with fixed placeholders: an empty string, absent states, the current user, false
        // and zeros.
        if (customerId != 0) {
            customer = Optional.of(
                    new BaseCustomer(
                            customerId,
                            select.getString("customer.name"),
                            select.getOptDate("customer.date_of_birth"),
                            Sex.getById(select.getInt("customer.sex")),
                            select.getString("customer.phone"),
                            select.getString("customer.email"),
                            "",
                            CustomerState.absent(),
                            CustomerState.absent(),
                            AppCore.currentUser(),
                            false,
                            false,
                            0,
                            0,
                            select.getBoolean("customer.non_resident"),
                            select.getOptDateTime("customer.ctime"),
                            select.getOptDateTime("customer.mtime")
                    )
            );
        }

        // A blank order number falls back to the order id as text. For example, order 1542 with an
        // empty number is shown as "1542".
        String orderNumber = select.getString("order.number");
        if (orderNumber.isEmpty()) {
            orderNumber = String.valueOf(select.getInt("order"));
        }

        // The tourist count is derived from adults, children and the view's count through
        // TouristUtils, the same call used in loadOrderData.
        int numTourists = TouristUtils.getNumTourists(
                select.getInt("adults"),
                select.getInt("children"),
                select.getInt("num_tourists")
        );

        BilledOrder billedOrder =
                new BilledOrder(
                        select.getInt("order"),
                        orderNumber,
                        select.getOptDate("order.date"),
                        new LegalEntityBase(
                                select.getInt("order.legal_entity"),
                                select.getString("order.legal_entity.name"),
                                select.getString("order.legal_entity.legal_name")
                        ),
                        new BilledOrder.Info(
                                select.getOptDate("order.from_date"),
                                select.getOptDate("order.until_date"),
                                select.getString("order.countries"),
                                select.getString("order.first_traveler.tourist.name"),
                                numTourists,
                                "",
                                OptDate.noDate()
                        )
                );

        // A template id of 0 leaves the template empty. Otherwise the template and its
        // print-template reference are rebuilt from the joined columns.
        Optional<InvoiceTemplate> templateOptional = Optional.empty();
        if (select.getInt("template") != 0) {
            templateOptional = Optional.of(
                    new InvoiceTemplate(
                            select.getInt("template"),
                            select.getGuid("template.guid"),
                            select.getString("template.name"),
                            select.getString("template.service_template"),
                            select.getString("template.purpose_template"),
                            new Ref<>(
                                    select.getInt("template.print_template"),
                                    select.getGuid("template.print_template.guid"),
                                    select.getString("template.print_template.name"),
                                    PrintTemplateMeta.PRINT_TEMPLATE
                            )
                    )
            );
        }

        // The header comes from Base.model on the same row and the extra fields are layered on
        // top. The final argument is the entry list, always empty at this point.
        Invoice invoice = new Invoice(
                new Base().model(select, row),
                corporateCustomer,
                corporateCustomerContract,
                customer,
                billingInfo,
                billedOrder,
                select.getString("description"),
                select.getMoney("equiv_amount"),
                new Currency(select.getInt("equiv_curr"),
                        select.getString("equiv_curr.name")),
                select.getInt("quantity"),
                InvoiceEntry.Unit.getById(select.getInt("unit")),
                select.getMoney("vat"),
                VatType.getById(select.getInt("vat_type")),
                templateOptional,
                Collections.emptyList()
        );
        return invoice;
    }

    /**
     * Loads an invoice's entries sorted by their number column. Each entry is built with empty
     * Optionals and an empty list for parts this query does not read.
     */
    private List<InvoiceEntry> loadEntries(int invoiceId, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("invoice_entries", conn);
        select.select("id");            // 0
        select.select("number");
        select.select("name");
        select.select("unit");
        select.select("quantity");      // 4
        select.select("amount");
        select.select("equiv_amount");
        select.select("equiv_curr");    // 7
        select.select("equiv_curr.name");
        select.select("order_cost");    // 9
        // The condition on the invoice id limits the query to this invoice's lines, and ordering
        // by number keeps the list in line order for display and diffing.
        select.condition("invoice", invoiceId);
        select.orderBy("number");
        return select.fetch(
                resultSet -> new InvoiceEntry(
                        resultSet.getInt("id"),
                        resultSet.getInt("number"),
                        Optional.empty(),
                        resultSet.getString("name"),
                        InvoiceEntry.Unit.getById(resultSet.getInt("unit")),
                        resultSet.getInt("quantity"),
                        resultSet.getMoney("amount"),
                        resultSet.getMoney("equiv_amount"),
                        Currency.get(resultSet.getString("equiv_curr.name"), resultSet.getInt("equiv_curr")),
                        Collections.emptyList(),
                        resultSet.getInt("order_cost"),
                        Optional.empty()
                )
        );
    }

    /**
     * The entry query runs even when the invoice row is missing. Its result is used only when the
     * header was found.
     */
    @Override
    public Optional<Invoice> load(int id, Conn conn) throws SQLException {
        Optional<Invoice> invoice = super.load(id, conn);
        List<InvoiceEntry> entries = loadEntries(id, conn);
        // Attaches the entries to the loaded invoice through with, which replaces the empty list
        // that model set.
        return invoice.map(i -> i.with(entries));
    }

    /**
     * An id of 0 means a new invoice and is inserted. Any other id is updated in place. In both
     * cases the id written is returned.
     */
    @Override
    public int store(Invoice invoice, Conn conn) throws SQLException {
        int id;
        if (invoice.id == 0)
            id = insert(invoice, conn);
        else {
            update(invoice, conn);
            id = invoice.id;
        }
        // Runs after the invoice write on the same connection, using the stored invoice's order
        // id.
        InvoiceBriefDao.updateInvoicesDigest(invoice.order.id, conn);
        // Runs last. Its failures are logged rather than thrown, so a problem here never undoes or
        // blocks the invoice save.
        addFieldsToCustomer(invoice, conn);
        return id;
    }

    /**
     * Only invoices linked to a corporate customer trigger backfilling. Invoices for individual
     * customers change nothing here.
     */
    private void addFieldsToCustomer(Invoice invoice, Conn conn) {
        invoice.corporateCustomer.ifPresent(
                corporate -> addFieldsToCorporateCustomer(corporate.id, invoice, conn)
        );
    }

    /**
     * Copies requisites from the invoice into the corporate customer's record, but only into
     * fields that are blank there, so existing values are never overwritten.
     */
    private void addFieldsToCorporateCustomer(int customerId, Invoice invoice, Conn conn) {
        try {
            Optional<CorporateCustomer> corporateOpt = new CorporateCustomerDao().load(customerId, conn);
            // If the customer no longer loads, nothing is written.
            if (corporateOpt.isPresent()) {
                CorporateCustomer customer = corporateOpt.get();
                // Each putIfEmpty call yields zero or one pair, and flatMap collects them. For
                // example, if the stored inn is "" and the invoice has one, ("inn", value) is
                // kept; if kpp is set on both sides, it is dropped. The legal name comes from the
                // invoice buyer.
                List<StringPair> filledFields = Stream.of(
                        putIfEmpty(
                                "legal_name",
                                customer.legalEntity.legalName,
                                invoice.buyer
                        ),
                        putIfEmpty(
                                "legal_address",
                                customer.legalEntity.address,
                                invoice.billingInfo.address
                        ),
                        putIfEmpty(
                                "inn",
                                customer.legalEntity.inn,
                                invoice.billingInfo.inn
                        ),
                        putIfEmpty(
                                "kpp",
                                customer.legalEntity.kpp,
                                invoice.billingInfo.kpp
                        ),
                        putIfEmpty(
                                "ogrn",
                                customer.legalEntity.ogrn,
                                invoice.billingInfo.ogrn
                        ),
                        putIfEmpty(
                                "settlement_account",
                                customer.legalEntity.bankAccount.number,
                                invoice.billingInfo.bankAccount.number
                        ),
                        putIfEmpty(
                                "bank",
                                customer.legalEntity.bankAccount.bank,
                                invoice.billingInfo.bankAccount.bank
                        ),
                        putIfEmpty(
                                "correspondent_account",
                                customer.legalEntity.bankAccount.correspondentAccount,
                                invoice.billingInfo.bankAccount.correspondentAccount
                        ),
                        putIfEmpty(
                                "bik",
                                customer.legalEntity.bankAccount.bik,
                                invoice.billingInfo.bankAccount.bik
                        )
                )
                        .flatMap(x -> x)
                        .collect(Collectors.toList());
                // A single update sets every collected column at once. When nothing qualifies, no
                // statement is issued.
                if (filledFields.size() > 0) {
                    SqlUpdate update = new SqlUpdate("corporate_customers", conn);
                    filledFields.forEach(field -> update.set(field.v1, field.v2));
                    update.updateWithId(customerId);
                }
            }
        }
        catch (SQLException ex) {
            // SQL errors are only logged, so store still returns the invoice id when backfilling
            // fails.
            Log.write(ex);
        }
    }

    /**
     * Returns a one-pair stream when the stored value is empty and the new one is not, and an
     * empty stream in every other case, including both empty.
     */
    private Stream<StringPair> putIfEmpty(String field, String oldValue, String newValue) {
        if (oldValue.isEmpty() && !newValue.isEmpty()) {
            return Stream.of(new StringPair(field, newValue));
        } else {
            return Stream.empty();
        }
    }

    /**
     * Inserts the header row, then the entries under the generated id. The entries need that id,
     * so the header must go in first.
     */
    private int insert(Invoice invoice, Conn conn) throws SQLException {
        SqlUpdate update = new SqlUpdate("invoice", conn);
        update.setNew("number", invoice.number);
        update.setNew("date", invoice.date);
        update.setNew("state", invoice.state);
        update.setNew("author", invoice.author);
        update.setNew("legal_entity", invoice.legalEntity);
        update.setNew("corporate_customer", invoice.corporateCustomer);
        update.setNew("corporate_customer_contract", invoice.corporateCustomerContract);
        update.setNew("customer", invoice.customer);
        update.setNew("buyer", invoice.buyer);
        update.setNew("inn", invoice.billingInfo.inn);
        update.setNew("kpp", invoice.billingInfo.kpp);
        update.setNew("ogrn", invoice.billingInfo.ogrn);
        update.setNew("address", invoice.billingInfo.address);
        update.setNew("settlement_account", invoice.billingInfo.bankAccount.number);
        update.setNew("bank", invoice.billingInfo.bankAccount.bank);
        update.setNew("bik", invoice.billingInfo.bankAccount.bik);
        update.setNew("correspondent_account", invoice.billingInfo.bankAccount.correspondentAccount);
        update.setNew("order", invoice.order);
        update.setNew("description", invoice.description);
        update.setNew("amount", invoice.amount);
        update.setNew("curr", invoice.curr);
        update.setNew("equiv_amount", invoice.equivAmount);
        update.setNew("equiv_curr", invoice.equivCurr);
        update.setNew("quantity", invoice.quantity);
        update.setNew("unit", invoice.unit);
        update.setNew("vat", invoice.vat);
        update.setNew("vat_type", invoice.vatType);
        update.setNew("template", invoice.template);
        update.set("due_date", invoice.dueDate);
        update.setNew("comment", invoice.comment);
        update.setNew("payment_purpose", invoice.paymentPurpose);
        update.setNew("num_entries", invoice.numEntries);
        // inserted() returns the id of the new invoice row, which is passed to insertEntries as
        // the foreign key.
        int result = update.inserted();

        insertEntries(invoice.entries, result, conn);

        return result;
    }

    /**
     * Advances the "invoice" numerator when one is configured. When none exists, the call does
     * nothing.
     */
    public static void incrementCounter(Conn conn) throws SQLException {
        Optional<Numerator> numerator = Numerator.get("invoice", conn);
        if (numerator.isPresent()) {
            numerator.get().increment(conn);
        }
    }

    /**
     * Re-reads the stored invoice, entries included, so the update can write only changed columns
     * and diff the entries. A missing row is reported as an SQLException.
     */
    private void update(Invoice invoice, Conn conn) throws SQLException {
        Optional<Invoice> row = load(invoice.id, conn);
        if (row.isPresent()) {
            update(invoice, row.get(), conn);
        } else
            throw new SQLException("Row deleted since last read");
    }

    /**
     * Writes only columns whose value differs from the stored copy. Id-bearing Optionals are
     * compared through setIfChangedIdOpt, so switching or clearing a customer, contract or
     * template is detected.
     */
    private void update(Invoice invoice, Invoice oldInvoice, Conn conn) throws SQLException {
        SqlUpdate update = new SqlUpdate("invoice", conn);
        update.setIfChanged("number", invoice.number, oldInvoice.number);
        update.setIfChanged("date", invoice.date, oldInvoice.date);
        update.setIfChanged("state", invoice.state, oldInvoice.state);
        update.setIfChanged("author", invoice.author, oldInvoice.author);
        update.setIfChanged("legal_entity", invoice.legalEntity, oldInvoice.legalEntity);
        update.setIfChangedIdOpt("corporate_customer", invoice.corporateCustomer, oldInvoice.corporateCustomer);
        update.setIfChangedIdOpt(
                "corporate_customer_contract",
                invoice.corporateCustomerContract,
                oldInvoice.corporateCustomerContract
        );
        update.setIfChangedIdOpt("customer", invoice.customer, oldInvoice.customer);
        update.setIfChanged("buyer", invoice.buyer, oldInvoice.buyer);
        update.setIfChanged("inn", invoice.billingInfo.inn, oldInvoice.billingInfo.inn);
        update.setIfChanged("kpp", invoice.billingInfo.kpp, oldInvoice.billingInfo.kpp);
        update.setIfChanged("ogrn", invoice.billingInfo.ogrn, oldInvoice.billingInfo.ogrn);
        update.setIfChanged(
                "settlement_account",
                invoice.billingInfo.bankAccount.number,
                oldInvoice.billingInfo.bankAccount.number
        );
        update.setIfChanged(
                "bank",
                invoice.billingInfo.bankAccount.bank,
                oldInvoice.billingInfo.bankAccount.bank
        );
        update.setIfChanged("bik", invoice.billingInfo.bankAccount.bik, oldInvoice.billingInfo.bankAccount.bik);
        update.setIfChanged(
                "correspondent_account",
                invoice.billingInfo.bankAccount.correspondentAccount,
                oldInvoice.billingInfo.bankAccount.correspondentAccount
        );
        update.setIfChanged("address", invoice.billingInfo.address, oldInvoice.billingInfo.address);
        update.setIfChanged("order", invoice.order, oldInvoice.order);
        update.setIfChanged("description", invoice.description, oldInvoice.description);
        update.setIfChanged("amount", invoice.amount, oldInvoice.amount);
        update.setIfChanged("curr", invoice.curr, oldInvoice.curr);
        update.setIfChanged("equiv_amount", invoice.equivAmount, oldInvoice.equivAmount);
        update.setIfChanged("equiv_curr", invoice.equivCurr, oldInvoice.equivCurr);
        update.setIfChanged("discount", invoice.discount, oldInvoice.discount);
        update.setIfChanged("quantity", invoice.quantity, oldInvoice.quantity);
        update.setIfChanged("unit", invoice.unit, oldInvoice.unit);
        update.setIfChanged("vat", invoice.vat, oldInvoice.vat);
        update.setIfChanged("vat_type", invoice.vatType, oldInvoice.vatType);
        update.setIfChanged("due_date", invoice.dueDate, oldInvoice.dueDate);
        update.setIfChanged("comment", invoice.comment, oldInvoice.comment);
        update.setIfChanged("payment_purpose", invoice.paymentPurpose, oldInvoice.paymentPurpose);
        update.setIfChangedIdOpt("template", invoice.template, oldInvoice.template);
        update.setIfChanged("num_entries", invoice.numEntries, oldInvoice.numEntries);
        // Updates by the id of the reloaded copy, which is the same id that update(Invoice, Conn)
        // loaded with.
        update.updateWithId(oldInvoice.id);

        // splitToOps sorts the entries into rows to insert, rows to update and rows to delete. The
        // three lists are then applied in that order.
        Dao.Ops<InvoiceEntry> entriesOps = splitToOps(invoice.entries, oldInvoice.entries);
        insertEntries(entriesOps.toInsert, invoice.id, conn);
        updateEntries(entriesOps.toUpdate, oldInvoice.entries, conn);
        // Removed entries are deleted from invoice_entries through the shared Dao delete helper.
        delete(entriesOps.toDelete, "invoice_entries", conn);
    }

    /**
     * Queues one batched row per entry, each tied to the given invoice id, and sends the whole
     * batch with a single insert call.
     */
    private void insertEntries(List<InvoiceEntry> entries, int invoiceId, Conn conn) throws SQLException {
        SqlUpdate update = new SqlUpdate("invoice_entries", conn);
        entries.forEach(
                entry -> {
                    // The invoice id is set again for every row because each batched row carries
                    // its own full set of values.
                    update.set("invoice", invoiceId);
                    update.set("number", entry.number);
                    update.set("name", entry.name);
                    update.set("unit", entry.unit);
                    update.set("quantity", entry.quantity);
                    update.set("amount", entry.amount);
                    update.set("equiv_amount", entry.equivAmount);
                    update.set("equiv_curr", entry.equivCurr);
                    update.set("order_cost", entry.orderCostId);
                    update.addBatch();
                }
        );
        update.insert();
    }

    /**
     * For each entry, finds the stored entry with the same id by a linear scan, so the cost grows
     * with both list sizes. An entry with no stored match is skipped.
     */
    private void updateEntries(List<InvoiceEntry> entries, List<InvoiceEntry> oldEntries, Conn conn)
            throws SQLException {
        for (InvoiceEntry entry : entries) {
            Optional<InvoiceEntry>
                    oldOpt = oldEntries.stream().filter(e -> e.id() == entry.id).findFirst();
            if (oldOpt.isPresent()) {
                InvoiceEntry oldEntry = oldOpt.get();
                // A fresh SqlUpdate per entry keeps one entry's changed columns out of the next
                // entry's statement.
                SqlUpdate update = new SqlUpdate("invoice_entries", conn);
                update.setIfChanged("number", entry.number, oldEntry.number);
                update.setIfChanged("name", entry.name, oldEntry.name);
                update.setIfChanged("unit", entry.unit, oldEntry.unit);
                update.setIfChanged("quantity", entry.quantity, oldEntry.quantity);
                update.setIfChanged("amount", entry.amount, oldEntry.amount);
                update.setIfChanged("equiv_amount", entry.equivAmount, oldEntry.equivAmount);
                update.setIfChanged("equiv_curr", entry.equivCurr, oldEntry.equivCurr);
                update.setIfChanged("order_cost", entry.orderCostId, oldEntry.orderCostId);
                update.updateWithId(entry.id);
            }
        }
    }

    /**
     * Checks whether another invoice already uses this number. The invoice's own id is excluded,
     * so re-saving an unchanged invoice does not match itself. A new invoice has id 0, which
     * excludes id 0.
     */
    public boolean numberExists(Invoice invoice, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("invoice", conn);
        select.select("id");
        select.condition("number", invoice.number);
        select.not("id", invoice.id);
        return select.notEmpty();
    }

    /**
     * Returns order properties for template filling, keyed by Cyrillic names. When the order row
     * is not found, the map comes back empty.
     */
    public Map<String, Object> loadOrderData(int orderId, Conn conn) throws SQLException {
        Map<String, Object> props = Maps.newHashMap();
        SqlSelect select = new SqlSelect("traveler_order", conn);
        select.select("id");
        select.select("number");
        select.select("date");
        select.select("first_traveler.tourist.name");
        select.select("first_traveler.tourist.full_name");
        select.select("view_order_ntourists.ntourists").as("tourist_count");
        select.select("adults");
        select.select("children");
        select.select("from_date");
        select.select("until_date");
        select.select("countries");
        select.withId(orderId);
        if (select.next()) {
            String number = select.getString("number");
            Optional<common.date.Date> fromDate = select.getDateOpt("from_date");
            Optional<common.date.Date> untilDate = select.getDateOpt("until_date");
            String countries = select.getString("countries");
            String firstTourist = select.getString("first_traveler.tourist.full_name");
            // The tourist's full name is preferred, with the short name as a fallback when it is
            // blank.
            if (firstTourist.isEmpty()) {
                firstTourist = select.getString("first_traveler.tourist.name");
            }
            int numberOfTourists =
                    TouristUtils.getNumTourists(
                            select.getInt("adults"),
                            select.getInt("children"),
                            select.getInt("tourist_count")
                    );

            // A blank order number is replaced by the numeric order id. Date values may be null
            // when the order has none.
            props.put("Номер", number.isEmpty() ? select.getInt("id") : number);
            props.put("Дата", select.getDateOpt("date").orElse(null));
            props.put("НачалоТура", fromDate.orElse(null));
            props.put("КонецТура", untilDate.orElse(null));
            props.put("Страна", countries);
            props.put("Страны", countries);
            props.put("ПервыйТурист", firstTourist);
            props.put("КоличествоТуристов", numberOfTourists);
            props.put("ДатаЗаявки", select.getDateOpt("date").orElse(null));
        }

        // Every key is duplicated under the "Заявка." prefix. The keys are copied first because
        // adding to the map while iterating its live key set would throw
        // ConcurrentModificationException.
        ImmutableList.copyOf(props.keySet()).forEach(
                key -> props.put("Заявка." + key, props.get(key))
        );
        return props;
    }

    /**
     * Records a manual payment against the invoice and posts it to the accounts register, both in
     * one transaction. Returns the new settlement record's id.
     */
    public int createSettlementAccountOn(
            Invoice invoice,
            Conn conn,
            Money amount,
            Money equivAmount,
            LocalDate date
    )
            throws SQLException {
        int settlementAccountOnId;
        // begin switches the connection to a transaction, so the record and its register posting
        // commit together or not at all.
        conn.begin();
        try {
            // A single changelog session is shared by the insert and the register move, so both
            // changes are logged under one session.
            ChangelogSession changelogSession = new ChangelogSession();
            SqlUpdate update = new SqlUpdate("settlement_account_on", conn);
            update.setChangelogSession(changelogSession);
            update.setNew("author", BL.self().getUserId());
            update.set("input_datetime", DateUtils.now());
            update.setNew("date", date);
            update.setNew("payer", payerId(invoice));
            update.setNew("payer_type", payerType(invoice));
            // Uses the invoice's legal entity when it has one (id not 0), and otherwise the
            // order's.
            update.setNew(
                    "legal_entity",
                    invoice.legalEntity.id == 0 ?
                            invoice.order.legalEntity.getId() : invoice.legalEntity.getId()
            );
            update.setNew("analytics", invoice.order.id);
            update.setNew("amount", amount);
            update.setNew("curr", invoice.curr);
            update.setNew("equiv_amount", equivAmount);
            update.setNew("equiv_curr", invoice.equivCurr);
            update.setNew("bill_number", invoice.number);
            update.setNew("bill_date", invoice.date);
            update.setNew("invoice", invoice.id);
            settlementAccountOnId = update.inserted();
            // The register move is posted with negated amounts. For example, a payment of 500 is
            // stored as -500, and the getPaid helpers negate it back to +500.
            RegAccountsTransactions.SELF.move(
                    conn,
                    changelogSession,
                    DateUtils.toJavaDate(date),
                    settlementAccountOnId,
                    "settlement_account_on",
                    invoice.order.legalEntity.getId(),
                    payerId(invoice),
                    payerType(invoice),
                    invoice.order.id,
                    0,
                    0,
                    0,
                    amount.toBigDecimal().negate(),
                    invoice.curr.getId(),
                    equivAmount.toBigDecimal().negate(),
                    invoice.equivCurr.getId()
            );
            conn.commit();
        }
        catch (SQLException ex) {
            // Any SQL failure rolls back both writes before the exception is rethrown to the
            // caller.
            conn.rollback();
            throw ex;
        }
        finally {
            // Autocommit is restored whether the transaction committed or failed, so later work on
            // this connection is unaffected.
            conn.restoreAutoCommit();
        }
        return settlementAccountOnId;
    }

    /**
     * Payer type 1 means an individual customer and 2 means a corporate customer. This method and
     * payerId must agree on which link is used.
     */
    public int payerType(Invoice invoice) {
        return invoice.customer.isPresent() ?
                1 : 2;
    }

    /**
     * Requires either an individual or a corporate customer. If both are empty, Optional.get
     * throws NoSuchElementException.
     */
    public int payerId(Invoice invoice) {
        return invoice.customer.isPresent() ?
                invoice.customer.get().getId() : invoice.corporateCustomer.get().getId();
    }

    /**
     * Compares the paid amount with the invoice amount in invoice currency. For an amount of 1000:
     * paid 0 gives Billed, 400 gives PartiallyPaid, and 1000 or more gives Paid.
     */
    public Invoice.State calculateState(Invoice invoice, Conn conn) throws SQLException {
        Invoice.State state = Invoice.State.Billed;
        Pair<Money, Money> paid = getPaid(invoice.getId(), conn);
        // A zero or negative paid total leaves the state at Billed.
        if (paid.value1.isPositive()) {
            if (paid.value1.compareTo(invoice.amount) >= 0) {
                state = Invoice.State.Paid;
            } else if (paid.value1.compareTo(invoice.amount) < 0) {
                state = Invoice.State.PartiallyPaid;
            }
        }
        return state;
    }

    /**
     * Adds bank-transaction payments and manual settlement payments separately for the amount and
     * the equivalent amount. Returns (amount, equivalent).
     */
    public static Pair<Money, Money> getPaid(int id, Conn conn) throws SQLException {
        Pair<Money, Money> paidFromTransactions = getTotalPaidFromTransactions(id, conn);
        Pair<Money, Money> paidByManualCashlessDeposits = getPaidByManualCashlessTransactions(id, conn);
        Money equivAmount = paidFromTransactions.value2.add(paidByManualCashlessDeposits.value2);
        Money amount = paidFromTransactions.value1.add(paidByManualCashlessDeposits.value1);
        return Pair.of(amount, equivAmount);
    }

    /**
     * Counts only reconciled bank transactions linked to the invoice. It sums their register
     * postings for the invoice's order, with an empty second analytic.
     */
    private static Pair<Money, Money> getTotalPaidFromTransactions(int id, Conn conn) throws SQLException {
        SqlSelect select =
                new SqlSelect("bank_account_transaction_invoices", conn);
        select.select("bank_account_transaction");
        select.condition("invoice", id);
        select.condition("bank_account_transaction.reconciled", true);
        List<Integer> transactions = select.getIntList("bank_account_transaction");

        Money paid = Money.ZERO;
        Money equivPaid = Money.ZERO;
        // With no linked transactions the register is not queried and both totals stay zero.
        if (transactions.size() > 0) {
            int expectedOrderId = getInvoiceOrderId(id, conn);
            SqlSelect bankTransactionSelect = new SqlSelect("reg_accounts", conn);
            bankTransactionSelect.select("amount");
            bankTransactionSelect.select("curr");
            bankTransactionSelect.select("curr.name");
            bankTransactionSelect.select("equiv_amount");
            bankTransactionSelect.select("equiv_curr");
            bankTransactionSelect.select("equiv_curr.name");
            bankTransactionSelect.condition(
                    "document:bank_account_transaction.id",
                    transactions
            );
            // Restricting to the invoice's order and the traveler_order analytics type keeps
            // postings of the same bank transaction for other orders out of the total.
            bankTransactionSelect.condition("analytics", expectedOrderId);
            bankTransactionSelect.condition(
                    "analytics_type",
                    SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order")
            );
            bankTransactionSelect.condition("analytics2", 0);
            while (bankTransactionSelect.next()) {
                // Register postings for incoming payments are negative, so each is negated before
                // summing to give a positive paid amount.
                paid = paid.add(bankTransactionSelect.getMoney("amount").negate());
                equivPaid = equivPaid.add(bankTransactionSelect.getMoney("equiv_amount").negate());
            }
        }
        return Pair.of(paid, equivPaid);
    }

    /**
     * Sums register postings whose source document is a settlement_account_on record for this
     * invoice, such as those written by createSettlementAccountOn. The same order and analytics
     * filters apply.
     */
    private static Pair<Money, Money> getPaidByManualCashlessTransactions(int id, Conn conn) throws SQLException {
        int expectedOrderId = getInvoiceOrderId(id, conn);
        SqlSelect select = new SqlSelect("reg_accounts", conn);
        select.select("amount");
        select.select("curr");
        select.select("curr.name");
        select.select("equiv_amount");
        select.select("equiv_curr");
        select.select("equiv_curr.name");
        select.condition("document:settlement_account_on.invoice", id);
        select.condition("analytics", expectedOrderId);
        select.condition(
                "analytics_type",
                SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order")
        );
        select.condition("analytics2", 0);
        Money paid = Money.ZERO;
        Money equivPaid = Money.ZERO;
        while (select.next()) {
            paid = paid.add(select.getMoney("amount").negate());
            equivPaid = equivPaid.add(select.getMoney("equiv_amount").negate());
        }
        return Pair.of(paid, equivPaid);
    }

    /**
     * Reads the order id stored on the invoice row. Both payment sums use it to match register
     * analytics.
     */
    private static int getInvoiceOrderId(int id, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("invoice", conn);
        select.select("order");
        select.condition("id", id);
        return select.getInt("order");
    }

    /**
     * Lists the invoice's payments as documents, combining manual settlement records and bank
     * transactions, sorted by date.
     */
    public List<InvoicePaymentDoc> loadPayments(int invoiceId, Conn conn) throws SQLException {
        // Id 0 is an unsaved invoice, which has no payments, so no query is made.
        if (invoiceId == 0) {
            return Collections.emptyList();
        }

        List<InvoicePaymentDoc> payments = Lists.newArrayList();
        SqlSelect manualPaymentsSelect = new SqlSelect("settlement_account_on", conn);
        manualPaymentsSelect.select("id");
        manualPaymentsSelect.select("date");
        manualPaymentsSelect.select("client_payment_order");
        manualPaymentsSelect.select("client_payment_order_date");
        manualPaymentsSelect.select("amount");
        manualPaymentsSelect.condition("invoice", invoiceId);
        // Cancelled manual payment records are left out of the list.
        manualPaymentsSelect.not("state", FinancialState.Cancelled);
        payments.addAll(
                manualPaymentsSelect.fetch(
                        resultSet -> new InvoicePaymentDoc(
                                resultSet.getInt("id"),
                                InvoicePaymentDoc.Type.ManualDepositRecord,
                                resultSet.getString("client_payment_order"),
                                resultSet.getOptDate("client_payment_order_date")
                                        .orElse(resultSet.getOptDate("date")),
                                resultSet.getMoney("amount")
                        )
                )
        );

        SqlSelect bankTransactionInvoicesSelect = new SqlSelect(
                "bank_account_transaction_invoices",
                conn
        );
        bankTransactionInvoicesSelect.select("bank_account_transaction");
        bankTransactionInvoicesSelect.condition("invoice", invoiceId);
        // All bank transactions linked to the invoice are listed here, with no condition on
        // reconciliation.
        List<Integer> transactions = bankTransactionInvoicesSelect.getIntList("bank_account_transaction");
        if (transactions.size() > 0) {
            SqlSelect orderSelect = new SqlSelect("invoice", conn);
            orderSelect.select("order");
            orderSelect.condition("id", invoiceId);
            // As in getTotalPaidFromTransactions, postings are limited to the invoice's order so
            // that only this invoice's share of a bank transaction appears.
            int expectedOrderId = orderSelect.getInt("order");
            SqlSelect bankTransactionSelect = new SqlSelect("reg_accounts", conn);
            bankTransactionSelect.select("amount");
            bankTransactionSelect.select("document:bank_account_transaction.id");
            bankTransactionSelect.select("document:bank_account_transaction.date");
            bankTransactionSelect.select("document:bank_account_transaction.document_number");
            bankTransactionSelect.select("document:bank_account_transaction.document_date");
            bankTransactionSelect.condition("document:bank_account_transaction.id", transactions);
            bankTransactionSelect.condition("analytics", expectedOrderId);
            bankTransactionSelect.condition(
                    "analytics_type",
                    SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order")
            );
            bankTransactionSelect.condition("analytics2", 0);

            payments.addAll(
                    bankTransactionSelect.fetch(
                            resultSet -> new InvoicePaymentDoc(
                                    resultSet.getInt("document:bank_account_transaction.id"),
                                    InvoicePaymentDoc.Type.BankTransaction,
                                    resultSet.getString("document:bank_account_transaction.document_number"),
                                    resultSet.getOptDate("document:bank_account_transaction.document_date")
                                            .orElse(resultSet.getOptDate("document:bank_account_transaction.date")),
                                    resultSet.getMoney("amount").negate()
                            )
                    )
            );

        }
        // Sorted by date into a new list. The sort is stable, so entries with equal dates keep
        // their insertion order, manual records before bank transactions.
        return Ordering.from(Comparator.comparing((InvoicePaymentDoc doc) -> doc.date))
                .sortedCopy(payments);
    }

    /**
     * Reloads the invoice, recomputes its state from payments, and writes that state without
     * comparing it to the stored one. A missing invoice is ignored.
     */
    public void updateState(int invoiceId, Conn conn) throws SQLException {
        Optional<Invoice> invoiceOpt = load(invoiceId, conn);
        if (invoiceOpt.isPresent()) {
            Invoice invoice = invoiceOpt.get();
            Invoice.State newState = calculateState(invoice, conn);
            SqlUpdate update = new SqlUpdate("invoice", conn);
            update.set("state", newState);
            update.updateWithId(invoiceId);
        }
    }

    /**
     * Maps each package service cost id to the tourist ids attached to it, for the services of the
     * given order.
     */
    public Multimap<Integer, Integer> getOrderCostTourists(int orderId, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_package_services", conn);
        select.select("package_service_cost");
        select.select("traveler_order_package_service_tourists:package_service.order_tourist.tourist");
        // Rows with a cost id of 0 or a tourist id of 0 are excluded, so only real cost-to-tourist
        // links enter the multimap.
        select.not("package_service_cost", 0);
        select.not("traveler_order_package_service_tourists:package_service.order_tourist.tourist", 0);
        select.condition("service.traveler_order", orderId);
        return select.getIntToIntMultimap();
    }
}
