/*
 * Assembles, for one traveler order, the nested datasource that document templates read. It holds
 * scalar values plus named sub-tables for tourists, package services grouped by kind, costs,
 * payments, invoices, the corporate customer, and tour-operator and guarantee data.
 * getOrderDatasource reads the order row, then passes one RowDatasource through a chain of put and
 * fetch helpers. Later helpers read keys that earlier ones wrote, such as "НациональнаяВалюта",
 * "tour_description" and "ВсеУслуги", so the call order matters. A packageServiceId of 0 selects
 * the whole order and a nonzero id selects one package. The notFreeLicense flag, captured at
 * construction, gates extra columns and per-tourist tables.
 */
package order.output;

import agent.conf.SupportedCountry;
import agent.order.OrderAmountExchange;
import agent.order.OrderCost;
import agent.order.OrderCostFinder;
import agent.order.OrderCosts;
import agent.order.Sex;
import agent.order.TouristPassportType;
import agent.order.payment.OrderCostsLoader;

import bl.Configuration;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import common.base.Currency;
import common.base.StreamUtils;
import common.base.date.DateUtils;
import common.base.util.Option;
import common.base.util.StringUtils;
import common.date.OptDate;
import common.db.Conn;
import common.db.SqlSelect;
import common.util.text.Decline;
import common.util.text.EndsWithOneRange;
import common.base.util.Range;

import core.AppCore;
import core.model.Role;

import customer.corporate.model.CommissionType;

import financial.invoice.Invoice;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import order.CompositeAmount;
import order.OrderProperties;
import order.PackageServiceInfo;
import order.dao.OrderDao;
import order.model.OrderProperty;
import order.model.OrderPropertyScope;
import order.pack.TransferTypes;
import order.service.InsuranceType;
import order.service.OrderServiceType;
import order.service.ServiceState;
import order.service.ServiceType;

import report.model.BasicDatasource;
import report.model.Datasource;
import report.model.RowDatasource;
import report.model.TableDatasource;

import schema.SchemaUtils;

import tourism.model.PersonType;

import util.Curr;
import util.curr.Currencies;
import util.datetime.DateFormat;
import util.datetime.DateUtil;
import util.decliner.Case;
import util.decliner.Decliner;

public class OrderDatasourceLoader {

    /**
     * Run of underscores written as a fill-in line where a printed document has no data: an empty
     * tour-operator address and every field of a missing financial guarantee.
     */
    private static final String BLANK_FIELD = "___________________";

    /**
     * Order that every query filters on, either directly or through a path such as
     * service.traveler_order or package_service.service.traveler_order.
     */
    private final int orderId;
    /**
     * Connection shared by every query here, including the static tourist loader when
     * getOrderDatasource calls it; nothing in this class closes it.
     */
    private final Conn conn;
    /**
     * False unless setUseCurrentFinGuarantee is called before loading; when true, guarantee
     * contracts are matched against today instead of against the tour start date.
     */
    private boolean useCurrentFinGuarantee;
    /**
     * Read once at construction. When it is false, these are left out: working hours, hotel
     * address, insurer, agreement type and validity, the guarantee means column, the tourist
     * sub-tables of each service row, the per-tourist service tables and "ВсеУслуги".
     */
    private final boolean notFreeLicense;

    /**
     * Only stores the order id and connection and reads the flag; no query runs until
     * getOrderDatasource.
     */
    public OrderDatasourceLoader(int orderId, Conn conn) {
        this.orderId = orderId;
        this.conn = conn;
        this.notFreeLicense = AppCore.notFreeLicense();
    }

    /**
     * Loads the order row and builds the full datasource, returning an empty RowDatasource when no
     * order has this id. Tourists and costs are queried before the row is checked. Inside the row
     * branch the order of helper calls is load-bearing: several helpers read keys or lists written
     * by earlier ones. Row numbers are added last so they cover every sub-table attached by any
     * helper.
     */
    public BasicDatasource getOrderDatasource() throws SQLException {
        // Aliased columns become template keys when the row is transferred below. Unaliased ones,
        // such as "customer", "adults" or "manager.default_role", are read back by the code
        // through their column path. Chained as() calls expose one column under more than one key.
        SqlSelect select = new SqlSelect("traveler_order", conn);
        select.select("id");
        select.select("number");
        select.select("date").as("Дата");
        select.select("from_date").as("НачалоТура");
        select.select("until_date").as("КонецТура");
        select.select("input_datetime");
        select.select("deadline");
        select.select("countries").as("Страны");
        select.select("departure_city.name").as("ГородВылета");
        select.select("legal_entity.legal_name").as("Фирма").as("Агентство");
        select.select("legal_entity.federal_register_number");
        select.select("legal_entity.director").as("Директор");
        select.select("legal_entity.director_in_genitive").as("Директора");
        select.select("legal_entity.chief_accountant").as("ГлавныйБухгалтер");
        select.select("legal_entity.legal_address").as("ЮрАдрес");
        select.select("legal_entity.inn").as("ИНН");
        select.select("legal_entity.kpp").as("КПП");
        select.select("legal_entity.ogrn").as("ОГРН");
        select.select("legal_entity.settlement_account").as("РасчетныйСчет");
        select.select("legal_entity.bank").as("Банк");
        select.select("legal_entity.bank_correspondent_account").as("КоррСчет");
        select.select("legal_entity.bik").as("БИК");
        select.select("legal_entity.payer_info").as("ИнформацияОПлательщике");
        select.select("legal_entity.reg_number").as("Рег.Номер");
        select.select("legal_entity.reg_date").as("Рег.Дата");
        select.select("legal_entity.reg_organization").as("Рег.Организация");
        select.select("legal_entity.podpislon_api_key").as("PODPISLON_API_KEY");
        select.select("manager.name").as("Менеджер");
        select.select("manager.name_in_genitive").as("Менеджера");
        // Role id, turned into the role name "Роль" right after the row is read;
        // setDefaultPositions depends on that name.
        select.select("manager.default_role");
        select.select("manager.position").as("Должность");
        select.select("manager.position_in_genitive").as("ДолжностьРП");
        select.select("manager.letter_of_attorney_number").as("Доверенность.Номер");
        select.select("manager.letter_of_attorney_date").as("Доверенность.Дата");
        select.select("manager.phone").as("ТелефонМенеджера").as("Менеджер.Телефон");
        select.select("manager.email").as("Менеджер.Email");
        select.select("manager.office.city.name").as("Город");
        select.select("manager.office.address").as("АдресОфиса");
        select.select("manager.office.phone").as("Телефон");
        select.select("manager.office.email").as("Email");
        select.select("manager.office.fax").as("Факс");
        select.select("manager.office.website").as("Сайт");
        // Selected only when notFreeLicense is set, so on other installations templates find no
        // "РежимРаботы" key at all.
        if(this.notFreeLicense){
            select.select("manager.office.working_hours").as("РежимРаботы");
        }
        // Customer id; a value of 0 is treated as "no customer" by getRestTourists and
        // fetchCustomerIntPassportData.
        select.select("customer");
        select.select("customer.name").as("Клиент");
        select.select("customer.sex");
        select.select("customer.phone").as("Клиент.Телефон");
        select.select("customer.additional_phones").as("Клиент.ДополнительныеТелефоны");
        select.select("customer.address").as("Клиент.Адрес");
        select.select("customer.reg_address").as("Клиент.АдресРег");
        // Both non_resident columns are needed by isNonResident, which uses the corporate one
        // whenever a corporate customer is set.
        select.select("customer.non_resident");
        select.select("customer.email").as("Клиент.Email");
        select.select("customer.date_of_birth").as("Клиент.ДатаРождения");
        select.select("customer.nationality.name").as("Клиент.Гражданство");
        select.select("customer.national_passport_number").as("ПаспортКлиента.Номер");
        select.select("customer.national_passport_issued_by").as("ПаспортКлиента.КемВыдан");
        select.select("customer.national_passport_issue_date").as("ПаспортКлиента.ДатаВыдачи");
        select.select("customer.national_passport_subdivision_number").as("ПаспортКлиента.КодПодразделения");
        select.select("customer.id_number").as("ИдентификационныйНомер");
        select.select("corporate_customer");
        select.select("corporate_customer.non_resident");
        select.select("corporate_customer_contract");
        // When both counts are 0, putTouristInfo recounts adults and children from the tourist
        // rows instead.
        select.select("adults");
        select.select("children");
        select.select("discount");
        select.select("cost");
        select.select("total_cost");
        select.select("curr.name");
        // Adds camp booking columns to this same select, before the condition is set, when the
        // camp feature is on.
        selectCampBookingData(select);
        select.condition("id", orderId);

        // Tourists, the currency exchange and the cost list are built before the order row is
        // read. The same exchange object is later passed to fetchPackageServices for converting
        // prepayments.
        TableDatasource tourists = getTouristDatasource(orderId, conn);
        OrderAmountExchange amountExchange = new OrderAmountExchange(orderId, conn);
        OrderCosts orderCosts = new OrderCostFinder(orderId, 0, conn, amountExchange).getOrderCosts();
        // Filled by fetchPackageServices and read by fetchOrderCosts through orderCosts.getAll, so
        // the package services must be fetched before costs.
        List<PackageServiceInfo> packageServices = Lists.newArrayList();

        RowDatasource datasource = RowDatasource.empty();
        // Only the first returned row is used; with no row the empty datasource created above is
        // what gets returned.
        if (select.next()) {
            int customerId = select.getInt("customer");
            int corporateCustomerId = select.getInt("corporate_customer");
            int corporateCustomerContractId = select.getInt("corporate_customer_contract");
            int adults = select.getInt("adults");
            int children = select.getInt("children");

            // reading the "p" key marks the datasource as used by a pro template
            RowDatasource proTemplate = new RowDatasource() {
                @Override
                public Object getValue(String column) {
                    if (("p").equals(column)) {
                        this.setValue("proTemplate", true);
                    }
                    // The value of "p" itself is returned unchanged; marking "proTemplate" is only
                    // a side effect of reading it.
                    return super.getValue(column);
                }
            };
            // Taken from the raw select before the transfer. The same flag later chooses between
            // bank-style and full currency wording in the cost strings.
            boolean nonResident = isNonResident(select);

            // Copies every selected column into the anonymous subclass, so the "p" tracking
            // applies to the datasource that templates actually receive.
            datasource = RowDatasource.transfer(select, proTemplate);

            // Must precede setDefaultPositions, which derives default position titles from this
            // role name.
            datasource.setValue("Роль", Role.getById(select.getInt("manager.default_role")).name);

            // Genitive forms stored in the database are kept; only empty ones are produced by
            // declension from the nominative name.
            insertGenitiveName("Менеджера", "Менеджер", datasource);
            insertGenitiveName("Директора", "Директор", datasource);

            // Writes "Номер", "НомерЗаявки" and "ДатаЗаявки" from the unprefixed id, number, date
            // and input_datetime columns.
            putOrderNumberAndDate(datasource, select);

            datasource.setValue("Нерезидент", nonResident);
            // Fills only empty position fields, using the role name set above.
            setDefaultPositions(datasource);
            setGender(datasource, select.getInt("customer.sex"));

            // Property rows are read once and split by scope. Order and package values are written
            // now; package-service values are applied to the individual service rows inside
            // fetchPackageServices.
            PropertyValues orderPropertyValues = getOrderProperties();
            putProperties(datasource, orderPropertyValues.orderValues);
            putPackageProperties(datasource, orderPropertyValues.packageValues);
            // Uses the tourist table loaded earlier and the stored adult and child counts; also
            // writes the plain and birth-year name lists.
            putTouristInfo(adults, children, datasource, tourists);
            putObsoletedTags(datasource);
            // Sets "НациональнаяВалюта", which fetchOrderCosts copies into every cost row, so this
            // must run before that call.
            putConfigVars(datasource);

            // The same tourist table object is handed to fetchPackageServices below. With
            // notFreeLicense, that call attaches per-tourist service tables to these rows, so they
            // appear under "Туристы" too.
            datasource.setSub("Туристы", tourists);
            // Tourists other than the order's customer; every tourist when the order has no
            // customer.
            datasource.setSub("ДругиеТуристы", getRestTourists(tourists, customerId));

            // Takes the first tourist in row-id order, preferring its short name and falling back
            // to the full name when the short one is empty.
            Iterator<Datasource> iterator = tourists.iterator();
            if (iterator.hasNext()) {
                Datasource tourist = iterator.next();
                String fullName = tourist.getString("ФамилияИмя");
                if (Strings.isNullOrEmpty(fullName)) {
                    fullName = tourist.getString("ФИО");
                }
                datasource.setValue("ПервыйТурист", fullName);
            }

            // Adds the customer's international passport fields from their newest tourist record;
            // skipped when the customer id is 0.
            fetchCustomerIntPassportData(datasource, select.getInt("customer"));
            // Fills the service tables, "tour_description", "ВсеУслуги" and the packageServices
            // list. fetchOrderCosts reads all of these, so the two calls cannot swap.
            fetchPackageServices(datasource, 0, orderPropertyValues, amountExchange, tourists, orderCosts, packageServices);
            // Sets "СтоимостьИтогоВВалюте" and "Валюта", which calcClientDebt later compares with
            // the advance.
            fetchOrderCosts(datasource, orderCosts, packageServices, 0, nonResident);
            // Tour operator and guarantee data, taken from the order's first non-cancelled package
            // service.
            fetchLanbevioFinancialGuarantee(datasource);
            // Sets "Оплаты", "Оплачено" and the advance keys that calcClientDebt needs.
            fetchClientPayments(datasource);
            fetchInvoices(datasource);
            fetchCorporateCustomer(corporateCustomerId, corporateCustomerContractId, datasource);
            fetchOrderSource(datasource);
            // Runs last among the helpers because it reads totals written by fetchOrderCosts and
            // the advance written by fetchClientPayments.
            calcClientDebt(datasource);
        }

        // Runs even when the order is missing; the empty datasource then has no sub-tables to
        // number.
        setRowNumbers(datasource);

        return datasource;
    }

    /**
     * Numbers the rows of every sub-table from 1 under both "ПорядковыйНомер" and "ПН", then
     * recurses into each row's own sub-tables. The walk of a table stops at the first row that
     * already has a number, because the same table object is attached under several keys, e.g.
     * hotels as "Отели" and "Проживание". Example: two hotel rows get 1 and 2 on the first visit;
     * the second visit finds 1 on the first row and breaks, keeping that numbering. Rows that are
     * not BasicDatasource get no number and don't advance the counter.
     */
    protected void setRowNumbers(BasicDatasource datasource) {
        for (Datasource sub : datasource.subs()) {
            int number = 1;
            for (Datasource subds : sub) {
                if (subds instanceof BasicDatasource) {
                    BasicDatasource basicDatasource = (BasicDatasource) subds;
                    if (basicDatasource.getValue("ПорядковыйНомер") != null) break;
                    basicDatasource.setValue("ПорядковыйНомер", number);
                    basicDatasource.setValue("ПН", number);
                    number++;
                    setRowNumbers(basicDatasource);
                }
            }
        }
    }

    /**
     * Keeps tourists whose linked customer differs from the order customer; with no order customer
     * (id 0) every tourist stays. Example: order customer 15 and tourists linked to 15, 0 and 22
     * give two rows, the ones linked to 0 and 22.
     */
    protected Datasource getRestTourists(TableDatasource legalTourists, int orderCustomerId) {
        TableDatasource datasource = new TableDatasource();
        for (Datasource datasource1 : legalTourists) {
            int customerId = datasource1.getInt("tourist.customer");
            if (orderCustomerId == 0 || orderCustomerId != customerId) {
                datasource.addRow(datasource1);
            }
        }
        return datasource;
    }

    /**
     * Adds camp program, shift, travel times, parent contacts and child sizes through the order's
     * camp booking. With the camp feature off, none of these keys exist in the datasource.
     */
    private void selectCampBookingData(SqlSelect select) {
        if(AppCore.featuresCamp()) {
            select.select("camp_program_booking.program_dates.camp_program.camp.name").as("Лагерь");
            select.select("camp_program_booking.program_dates.camp_program.name").as("Лагерь.Программа");
            select.select("camp_program_booking.program_dates.name").as("Лагерь.Смена");
            select.select("camp_program_booking.program_dates.departure_there").as("ВыездТуда");
            select.select("camp_program_booking.program_dates.arrival_there").as("ПриездТуда");
            select.select("camp_program_booking.program_dates.departure_back").as("ВыездОбратно");
            select.select("camp_program_booking.program_dates.arrival_back").as("ПриездОбратно");
            select.select("camp_program_booking.parent_name").as("Родитель");
            select.select("camp_program_booking.phone").as("Родитель.Телефон");
            select.select("camp_program_booking.email").as("Родитель.Email");
            select.select("camp_program_booking.size_height").as("Ребенок.Рост");
            select.select("camp_program_booking.size_chest").as("Ребенок.ОбъемГруди");
            select.select("camp_program_booking.size_waist").as("Ребенок.ОбъемТалии");
            select.select("camp_program_booking.size_foot").as("Ребенок.РазмерНоги");
            select.select("camp_program_booking.player_number").as("Ребенок.НомерНаФорму");
        }
    }

    /**
     * Builds "Оплаты" from the order's national-currency ledger rows. Stored amounts are negated,
     * so only rows that were negative become payments and the rest are skipped. Rows are
     * date-ordered, so the first kept row is the advance. Example: amounts -500, +100 and -300
     * give payments 500 and 300, "Оплачено" 800 and "Аванс" 500. With no payments "Оплачено" is
     * zero and the advance keys are never set.
     */
    protected void fetchClientPayments(RowDatasource datasource) throws SQLException {
        TableDatasource payments = new TableDatasource();
        Currency nationalCurrency = Configuration.getNationalCurrency();
        SqlSelect select = new SqlSelect("reg_accounts", conn);
        select.select("date");
        select.select("amount");
        select.select("equiv_amount");
        select.select("equiv_curr");
        select.select("equiv_curr.name");
        select.condition("analytics", orderId);
        // Restricts the ledger to rows whose analytics value is this order, using the type code
        // SchemaUtils gives for traveler_order in that column. analytics2 must be 0.
        select.condition("analytics_type", SchemaUtils.getOffset("reg_accounts", "analytics", "traveler_order"));
        select.condition("analytics2", 0);
        // Only postings in the national currency are read; "equiv_amount" carries the amount's
        // equivalent in the currency named by equiv_curr.
        select.condition("curr", nationalCurrency);
        select.orderBy("date");
        boolean advance = true;
        BigDecimal totalAmount = BigDecimal.ZERO;
        while (select.next()) {
            BigDecimal amount = select.getCurrency("amount").negate();
            Date date = select.getJavaDate("date");
            if (amount.compareTo(BigDecimal.ZERO) > 0) {
                payments.addRow();
                // The equivalent is negated the same way so its sign matches the payment amount.
                BigDecimal equivAmount = select.getCurrency("equiv_amount").negate();
                if(advance){
                    datasource.setValue("Аванс", amount);
                    datasource.setValue("ДатаАванса", date);
                    datasource.setValue("АвансВВалюте", equivAmount);
                    datasource.setValue("Аванс.Валюта", select.getString("equiv_curr.name"));
                }
                payments.setValue("Дата", date);
                payments.setValue("Сумма", amount);
                payments.setValue("Эквивалент", equivAmount);
                payments.setValue("ВалютаЭквивалента", select.getString("equiv_curr.name"));
                // Cleared after the first kept row, so later payments never replace the advance
                // values.
                advance = false;
                totalAmount = totalAmount.add(amount);
            }
        }
        datasource.setSub("Оплаты", payments);
        datasource.setValue("Оплачено", totalAmount);
    }

    /**
     * Fills "Должность" and "ДолжностьРП" only when the manager record left them empty. Roles
     * "Менеджер" and "Главный менеджер" share one title, "Директор" gets another, and any other
     * role gets an empty string. Needs "Роль" to be set first.
     */
    private void setDefaultPositions(RowDatasource datasource) {
        String role = datasource.getString("Роль");
        if (datasource.getString("Должность").isEmpty()) {
            String position = "";
            if ("Менеджер".equals(role) || "Главный менеджер".equals(role)) {
                position = "менеджер по туризму";
            } else if ("Директор".equals(role)) {
                position = "Генеральный директор";
            }
            datasource.setValue("Должность", position);
        }
        if (datasource.getString("ДолжностьРП").isEmpty()) {
            String positionRP = "";
            if ("Менеджер".equals(role) || "Главный менеджер".equals(role)) {
                positionRP = "менеджера по туризму";
            } else if ("Директор".equals(role)) {
                positionRP = "Генерального директора";
            }
            datasource.setValue("ДолжностьРП", positionRP);
        }
    }

    /**
     * Reads the company country from configuration row 1. It sets that country's currency code,
     * plus the currency's short name, or "" when Currencies has no entry for the code. With no
     * configuration row neither key is set, and cost rows then copy a missing
     * "НациональнаяВалюта".
     */
    private void putConfigVars(RowDatasource datasource) throws SQLException {
        SqlSelect select = new SqlSelect("configuration", conn);
        select.select("company_country");
        select.condition("id", 1);
        if (select.next()) {
            SupportedCountry companyCountry = SupportedCountry.getById(select.getInt("company_country"));
            datasource.setValue("НациональнаяВалютаСокр", Currencies.getByCode(companyCountry.currencyCode).map(x -> x.shortName).orElse(""));
            datasource.setValue("НациональнаяВалюта", companyCountry.currencyCode);
        }
    }

    /**
     * Writes every package's properties into the single "СвойстваПакетовУслуг" sub-datasource, so
     * two packages holding the same property write to the same key. HashBasedTable gives no fixed
     * row order, so which package is written last is not defined.
     */
    private void putPackageProperties(BasicDatasource datasource, Table<Integer, Integer, String> packagePropertyValues) {
        BasicDatasource packagePropsDatasource = new BasicDatasource();
        datasource.setSub("СвойстваПакетовУслуг", packagePropsDatasource);
        for (int packagePropId : packagePropertyValues.rowKeySet()) {
            Map<Integer, String> propsValuesMap = packagePropertyValues.rowMap().get(packagePropId);
            putProperties(packagePropsDatasource, propsValuesMap);
        }
    }

    /**
     * Fills a genitive key only when it is empty, by declining the nominative full name. If the
     * decliner returns an empty string, the nominative text is copied unchanged as a fallback.
     */
    private void insertGenitiveName(String genitiveField, String nominativeField, RowDatasource datasource) {
        if (datasource.getString(genitiveField).isEmpty()) {
            String person = datasource.getString(nominativeField);
            String genitive = Decliner.declineFullName(person, Case.Genitive);
            if (genitive.isEmpty()) {
                genitive = person;
            }
            datasource.setValue(genitiveField, genitive);
        }
    }

    /**
     * Writes the one-letter code and the full gender label for the order customer from the Sex
     * enum id.
     */
    private void setGender(RowDatasource datasource, int sexId) {
        Sex sex = Sex.getById(sexId);
        datasource.setValue("Клиент.П", sex.letter);
        datasource.setValue("Клиент.Пол", sex.label);
    }

    /**
     * Sets "ДоплатаВВалюте" to the main-currency total minus the advance equivalent. This happens
     * only when the main cost's currency code string equals the advance currency name and both
     * amounts exist. Example: total 1200 and advance 500 written under the same currency string
     * give 700. With no payment the advance is absent and the key stays unset.
     */
    private void calcClientDebt(RowDatasource datasource) {
        BigDecimal total = datasource.getCurrency("СтоимостьИтогоВВалюте");
        BigDecimal prepaid = datasource.getCurrency("АвансВВалюте");
        String currencyEqual = datasource.getString("Валюта");
        String currencyPrepayment = datasource.getString("Аванс.Валюта");
        if (currencyEqual.equals(currencyPrepayment) &&
                total != null && prepaid != null) {
            datasource.setValue("ДоплатаВВалюте", total.subtract(prepaid));
        }
    }

    /**
     * Keeps from the order source text only the lines whose part before the first colon exactly
     * equals one of the listed keys, joined back with "\n". Example: "Отель: X\r\nЦена: 100" gives
     * "Отель: X". Keys are compared without trimming, so a line with a leading space is dropped.
     * An empty source leaves "ДанныеЗаказа" unset.
     */
    private void fetchOrderSource(RowDatasource datasource) throws SQLException {
        String source = OrderDao.getOrderSource(orderId, conn);
        if (!source.isEmpty()) {
            Set<String> keys = ImmutableSet.of("Город вылета", "Страна", "Отель",
                    "Вылет", "Питание", "Номер", "Размещение", "Тур");
            List<String> filtered = Lists.newArrayList();
            // Splitting on each of CR and LF and dropping empty pieces handles both CRLF and LF
            // line ends without producing blank lines.
            List<String> lines = Splitter.on(CharMatcher.anyOf("\r\n"))
                    .omitEmptyStrings().splitToList(source);
            for (String line : lines) {
                int pos = line.indexOf(":");
                if (pos != -1) {
                    String key = line.substring(0, pos);
                    if (keys.contains(key)) {
                        filtered.add(line);
                    }
                }
            }
            datasource.setValue("ДанныеЗаказа", Joiner.on("\n").join(filtered));
        }
    }

    /**
     * Lists the order's invoices that are not cancelled, ordered by date, with their number and
     * date under "Счета". With the invoice feature off, the sub-table is not attached at all.
     */
    private void fetchInvoices(RowDatasource datasource) throws SQLException {
        if (AppCore.featuresInvoice()) {
            SqlSelect select = new SqlSelect("invoice", conn);
            select.select("number").as("Номер");
            select.select("date").as("Дата");
            select.condition("order", orderId);
            select.not("state", Invoice.State.Cancelled);
            select.orderBy("date");
            TableDatasource invoices = new TableDatasource();
            while (select.next()) {
                Datasource invoice = RowDatasource.create(select);
                invoices.addRow(invoice);
            }
            datasource.setSub("Счета", invoices);
        }
    }

    /**
     * Copies international passport fields from one of the order customer's tourist records into
     * the order row. A customer can have several such records; ordering by id descending puts the
     * newest first. Customer id 0 means no customer and skips the query.
     */
    private void fetchCustomerIntPassportData(RowDatasource datasource, int customerId) throws SQLException {
        if (customerId == 0) {
            return;
        }
        SqlSelect select = new SqlSelect("tourists", conn);
        select.select("name").as("ЗагранпаспортКлиента.ФамилияИмя");
        select.select("passport").as("ЗагранпаспортКлиента.Номер");
        select.select("passport_issue_date").as("ЗагранпаспортКлиента.ДатаВыдачи");
        select.select("passport_issued_by").as("ЗагранпаспортКлиента.КемВыдан");
        select.select("passport_valid_until").as("ЗагранпаспортКлиента.ДействителенДо");
        select.condition("customer", customerId);
        select.orderByDesc("id");
        RowDatasource.transferWithNext(select, datasource);
        select.close();
    }

    /**
     * Adds corporate customer details under "Компания." keys when the order has a corporate
     * customer. When a contract is also set, it adds the contract number, date, commission and
     * commission type. Either id being 0 skips its query.
     */
    private void fetchCorporateCustomer(int corporateCustomerId, int corporateCustomerContractId, RowDatasource datasource) throws SQLException {
        if (corporateCustomerId != 0) {
            SqlSelect select = new SqlSelect("corporate_customers", conn);
            select.select("name").as("Компания");
            select.select("phone").as("Компания.Телефон");
            select.select("fax").as("Компания.Факс");
            select.select("email").as("Компания.Email");
            select.select("commission").as("Компания.Комиссия");
            select.select("legal_name").as("Компания.ПолноеНаименование");
            select.select("inn").as("Компания.ИНН");
            select.select("kpp").as("Компания.КПП");
            select.select("ogrn").as("Компания.ОГРН");
            select.select("address").as("Компания.Адрес");
            select.select("legal_address").as("Компания.ЮрАдрес");
            select.select("simplified_taxation").as("Компания.УСНО");
            select.select("settlement_account").as("Компания.РасчетныйСчет");
            select.select("bank").as("Компания.Банк");
            select.select("correspondent_account").as("Компания.КоррСчет");
            select.select("bik").as("Компания.БИК");
            select.select("director").as("Компания.Директор");
            select.select("director_in_genitive").as("Компания.Директора");
            select.select("acting_on_basis").as("Компания.ДействНаОсновании");
            select.condition("id", corporateCustomerId);
            RowDatasource.transferWithNext(select, datasource);

            if (corporateCustomerContractId != 0) {
                select = new SqlSelect("corporate_customer_contracts", conn);
                select.select("number");
                select.select("date");
                select.select("commission");
                select.select("commission_type");
                select.condition("id", corporateCustomerContractId);
                if (select.next()) {
                    datasource.setValue("Компания.НомерДоговора", select.getString("number"));
                    // The stored date is converted with toJavaDate so templates receive a
                    // java.util.Date, like the other dates here.
                    datasource.setValue("Компания.ДатаДоговора", select.getIntLocalDate("date").toJavaDate());
                    datasource.setValue("Компания.РазмерКомиссии", select.getMoney("commission"));
                    datasource.setValue("Компания.ТипКомиссии", CommissionType.getById(select.getInt("commission_type")).toString());
                }
            }
        }
    }

    /**
     * Sets tourist counts and name lists. When the order's stored adult and child counts are both
     * 0, they are recounted from the rows: person type Child counts as a child and every other
     * type as an adult. Example: stored 0/0 with tourists adult, child, adult gives 2 adults and 1
     * child. Names prefer "ФИО" and fall back to "ФамилияИмя". getTouristDatasource has already
     * copied the short name into "ФИО" for tourists whose document is not an international
     * passport.
     */
    private void putTouristInfo(int adults, int children, RowDatasource datasource, TableDatasource tourists) {
        List<String> names = Lists.newArrayList();
        List<String> namesWithBirthDates = Lists.newArrayList();
        boolean countTourists = adults == 0 && children == 0;
        for (Datasource datasource1 : tourists) {
            if (countTourists) {
                PersonType touristType = PersonType.getById(datasource1.getInt("tourist.person_type"));
                if (touristType == PersonType.Child) {
                    children++;
                } else {
                    adults++;
                }
            }
            String name = datasource1.getString("ФИО");
            if (name.isEmpty()) {
                name = datasource1.getString("ФамилияИмя");
            }
            Option<common.date.Date> birthday = datasource1.getDate("ДатаРождения");
            // Year in parentheses is appended only when the birth date is defined; otherwise the
            // name stands alone in the second list.
            String birthdayS = birthday.undefined() ? "" : " (" + birthday.value().formatYYYY() + ")";
            names.add(name);
            namesWithBirthDates.add(name + birthdayS);
        }
        // The total passed to the decliner is adults plus children, whether those came from the
        // order row or from the recount.
        datasource.setValue("КоличествоТуристов", getNumberOfTourists(adults + children));
        datasource.setValue("КоличествоВзрослых", adults);
        datasource.setValue("КоличествоДетей", children);
        datasource.setValue("СписокТуристов", names);
        datasource.setValue("ТуристыСДатамиРождения", namesWithBirthDates);
    }

    /**
     * Copies the client address and phone to two further key names, so templates using either name
     * get the same text.
     */
    private void putObsoletedTags(RowDatasource datasource) {
        cloneTagValue("Клиент.Адрес", "ДомашнийАдресКлиента", datasource);
        cloneTagValue("Клиент.Телефон", "ТелефонКлиента", datasource);
    }

    /**
     * Copies through getString, so the second key receives the string form of the first key's
     * value, as it stands at this point.
     */
    protected void cloneTagValue(String tag1, String tag2, BasicDatasource datasource) {
        datasource.setValue(tag2, datasource.getString(tag1));
    }

    /**
     * Builds the tourist count followed by "турист" and an ending chosen by Decline. The
     * LinkedHashMap keeps EndsWithOneRange ahead of the 2..10000000 range, so Decline receives
     * them in that order.
     */
    public static String getNumberOfTourists(int number) {
        Map<Range, String> map = Maps.newLinkedHashMap();
        map.put(new EndsWithOneRange(), "а");
        map.put(new Range(2, 10000000), "ов");
        Decline decline = new Decline("турист", map);
        return number + " " + decline.decline(number);
    }

    /**
     * Loads the order's tourists in row-id order with document and contact fields. It then adds a
     * gender letter and label, a document label, a birth-certificate series and number split, and
     * "+" marks for tourists covered by an insurance or visa service.
     */
    public static TableDatasource getTouristDatasource(int orderId, Conn conn) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_tourists", conn);
        select.select("id");
        select.select("tourist");
        select.select("tourist.customer");
        select.select("tourist.name").as("ФамилияИмя");
        select.select("tourist.full_name").as("ФИО");
        select.select("tourist.date_of_birth").as("ДатаРождения");
        select.select("tourist.comment").as("Комментарий");
        select.select("tourist.person_type");
        select.select("tourist.person_type.name").as("Категория");
        select.select("tourist.sex");
        select.select("tourist.nationality.name").as("Гражданство");
        select.select("tourist.passport").as("Паспорт").as("Паспорт.Номер");
        select.select("tourist.passport_issue_date").as("Паспорт.ДатаВыдачи");
        select.select("tourist.passport_issued_by").as("Паспорт.КемВыдан");
        select.select("tourist.passport_subdivision_number").as("Паспорт.КодПодразделения");
        // Two aliases let templates read the passport expiry under either key.
        select.select("tourist.passport_valid_until").as("ОкончаниеДействияПаспорта").as("Паспорт.ДействителенДо");
        select.select("tourist.phone").as("Телефон");
        select.select("tourist.address").as("Адрес");
        select.select("tourist.passport_type").as("passport_type");
        select.select("tourist.id_number").as("ИдентификационныйНомер");
        select.condition("traveler_order", orderId);
        select.orderBy("id");
        TableDatasource tourists = TableDatasource.create(select);
        for (Datasource datasource : tourists) {
            BasicDatasource ds = (BasicDatasource) datasource;
            Sex sex = Sex.getById(ds.getInt("tourist.sex"));
            ds.setValue("П", sex.letter);
            ds.setValue("Пол", sex.label);
            TouristPassportType passportType = TouristPassportType.get(ds.getInt("passport_type"));
            // Birth-certificate text is split at "№". Example: "II-АБ № 123456" gives series
            // "II-АБ" and number "123456". When "№" is absent, is the first character or is the
            // last one, the series stays empty and the whole text becomes the number.
            if (passportType == TouristPassportType.BirthCertificate) {
                ds.setValue("Документ", "Свидетельство о рождении");
                String passport = ds.getString("Паспорт.Номер");
                String series = "";
                String number;
                int pos = passport.indexOf("№");
                if (pos > 0 && pos < passport.length() - 1) {
                    series = passport.substring(0, pos).trim();
                    number = passport.substring(pos + 1).trim();
                } else {
                    number = passport;
                }
                ds.setValue("СвидОРождении.Серия", series);
                ds.setValue("СвидОРождении.Номер", number);
            } else if (passportType == TouristPassportType.International) {
                ds.setValue("Документ", "Загранпаспорт");
            } else if (passportType == TouristPassportType.Domestic) {
                ds.setValue("Документ", "Внутренний паспорт");
            }

            // For every document type except the international passport, "ФИО" is overwritten with
            // the short name. The full name from tourist.full_name therefore survives only for
            // international-passport holders.
            if (passportType != TouristPassportType.International) {
                ds.setValue("ФИО", ds.getString("ФамилияИмя"));
            }
        }

        // A second query over every tourist link of the order's package services records which
        // tourists are covered by an insurance or a visa service. Marks are keyed by the tourist
        // id, not by the order-tourist row id.
        Set<Integer> visas = Sets.newHashSetWithExpectedSize(tourists.getCount());
        Set<Integer> insurances = Sets.newHashSetWithExpectedSize(tourists.getCount());
        select = new SqlSelect("traveler_order_package_service_tourists", conn);
        select.select("package_service.type").as("type");
        select.select("order_tourist.tourist");

        select.condition("package_service.service.traveler_order", orderId);

        while (select.next()) {
            // The link's package service type is compared with OrderServiceType ids; other service
            // types are ignored here.
            if (select.getInt("type") == OrderServiceType.Insurance.id) {
                insurances.add(select.getInt("order_tourist.tourist"));
            } else if (select.getInt("type") == OrderServiceType.Visa.id) {
                visas.add(select.getInt("order_tourist.tourist"));
            }
        }
        // Tourists without coverage get no "Страховка" or "Виза" key at all rather than an empty
        // one.
        for (Datasource datasource : tourists) {
            int tourist = datasource.getInt("tourist");
            if (insurances.contains(tourist)) {
                ((BasicDatasource) datasource).setValue("Страховка", "+");
            }
            if (visas.contains(tourist)) {
                ((BasicDatasource) datasource).setValue("Виза", "+");
            }
        }
        return tourists;
    }

    /**
     * Reads the corporate customer's flag when the order has a corporate customer, else the
     * private customer's flag. The select must contain corporate_customer and both non_resident
     * columns.
     */
    public static boolean isNonResident(SqlSelect select) throws SQLException {
        boolean nonResident;
        if (select.getInt("corporate_customer") != 0) {
            nonResident = select.getBoolean("corporate_customer.non_resident");
        } else {
            nonResident = select.getBoolean("customer.non_resident");
        }
        return nonResident;
    }

    /**
     * Same as the prefixed overload with an empty prefix, reading the order's own columns.
     */
    public static void putOrderNumberAndDate(BasicDatasource datasource, SqlSelect select) throws SQLException {
        putOrderNumberAndDate(datasource, select, "");
    }

    /**
     * The prefix is prepended to each column path, so prefix "x." reads "x.id", "x.number",
     * "x.date" and "x.input_datetime". "Номер" and "НомерЗаявки" receive the same number.
     */
    public static void putOrderNumberAndDate(BasicDatasource datasource, SqlSelect select, String prefix) throws SQLException {
        String number = getDocumentNumber(select, prefix);
        datasource.setValue("Номер", number);
        datasource.setValue("НомерЗаявки", number);
        datasource.setValue("ДатаЗаявки", getOrderDate(select, prefix));
    }

    /**
     * Falls back to the numeric id when the number column is empty. Example: id 4821 with an empty
     * number gives "4821".
     */
    public static String getDocumentNumber(SqlSelect select, String prefix) throws SQLException {
        int id = select.getInt(prefix + "id");
        String number = select.getString(prefix + "number");
        if (number.isEmpty()) {
            number = String.valueOf(id);
        }
        return number;
    }

    /**
     * Uses the order date when it is defined, else the input timestamp; both are formatted by
     * DateFormat.formatForDocuments.
     */
    public static String getOrderDate(SqlSelect select, String prefix) throws SQLException {
        String date;
        if (select.getOptionalDate(prefix + "date").defined()) {
            date = DateFormat.formatForDocuments(select.getOptionalDate(prefix + "date").value());
        } else {
            date = DateFormat.formatForDocuments(select.getJavaDate(prefix + "input_datetime"));
        }
        return date;
    }

    /**
     * Returns this for chaining. The flag is read only by fetchLanbevioFinancialGuarantee, so it
     * must be set before getOrderDatasource is called.
     */
    public OrderDatasourceLoader setUseCurrentFinGuarantee(boolean useCurrentFinGuarantee) {
        this.useCurrentFinGuarantee = useCurrentFinGuarantee;
        return this;
    }

    /**
     * Property values grouped by scope. Order values are keyed by property id, package values by
     * (service id, property id), and package-service values by (package service id, property id).
     */
    protected static class PropertyValues {
        public final Map<Integer, String> orderValues;
        public final Table<Integer, Integer, String> packageValues;
        public final Table<Integer, Integer, String> packageServiceValues;

        private PropertyValues(Map<Integer, String> orderValues, Table<Integer, Integer, String> packageValues, Table<Integer, Integer, String> packageServiceValues) {
            this.orderValues = orderValues;
            this.packageValues = packageValues;
            this.packageServiceValues = packageServiceValues;
        }
    }

    /**
     * Rebuilds property values that are stored in several parts by concatenating the parts in
     * order. Example: parts "abc" then "def" for one property give "abcdef". Rows whose property
     * id OrderProperties doesn't know are skipped, and each known row goes to the map or table
     * matching its scope.
     */
    protected PropertyValues getOrderProperties() throws SQLException {
        Map<Integer, String> orderValues = Maps.newHashMap();
        Table<Integer, Integer, String> packageValues = HashBasedTable.create();
        Table<Integer, Integer, String> packageServicesValue = HashBasedTable.create();
        SqlSelect select = new SqlSelect("traveler_order_properties", conn);
        select.select("property");
        select.select("service");
        select.select("package_service");
        select.select("value");
        select.condition("traveler_order", orderId);
        // Ordering by property and then part puts the parts of one value in sequence, which the
        // concatenation below relies on.
        select.orderBy("property");
        select.orderBy("part");
        while (select.next()) {
            int propertyId = select.getInt("property");
            Optional<OrderProperty> optionalProperty = OrderProperties.get(propertyId);
            if (optionalProperty.isPresent()) {
                OrderProperty property = optionalProperty.get();
                String value = select.getString("value");
                // Empty parts are skipped without breaking the concatenation of the other parts.
                if (!value.isEmpty()) {
                    if (property.scope == OrderPropertyScope.Order) {
                        if (orderValues.containsKey(propertyId)) {
                            value = orderValues.get(propertyId) + value;
                        }
                        orderValues.put(propertyId, value);
                    } else if (property.scope == OrderPropertyScope.Package) {
                        int serviceId = select.getInt("service");
                        if (packageValues.contains(serviceId, propertyId)) {
                            value = packageValues.get(serviceId, propertyId) + value;
                        }
                        packageValues.put(serviceId, propertyId, value);
                    } else if (property.scope == OrderPropertyScope.PackageService) {
                        int serviceId = select.getInt("package_service");
                        if (packageServicesValue.contains(serviceId, propertyId)) {
                            value = packageServicesValue.get(serviceId, propertyId) + value;
                        }
                        packageServicesValue.put(serviceId, propertyId, value);
                    }
                }
            }
        }
        return new PropertyValues(orderValues, packageValues, packageServicesValue);
    }

    /**
     * Writes each known property under its OrderProperties identifier, with the value converted by
     * OrderProperties.value. Ids that OrderProperties does not return are skipped.
     */
    public static void putProperties(BasicDatasource datasource, Map<Integer, String> properties) {
        for (Map.Entry<Integer, String> entry : properties.entrySet()) {
            int propertyId = entry.getKey();
            String value = entry.getValue();
            Optional<OrderProperty> optionalProperty = OrderProperties.get(propertyId);
            if (optionalProperty.isPresent()) {
                datasource.setValue(OrderProperties.identifier(optionalProperty.get()), OrderProperties.value(optionalProperty.get(), value));
            }
        }
    }

    /**
     * Fills the service tables for the whole order (packageServiceId 0) or for one package and
     * attaches them to datasource. With notFreeLicense it also attaches them to each tourist row.
     * It appends one PackageServiceInfo per service row to packageServices for fetchOrderCosts.
     */
    public void fetchPackageServices(BasicDatasource datasource, int packageServiceId, PropertyValues propertyValues, OrderAmountExchange amountExchange,
            TableDatasource orderTourists, OrderCosts orderCosts, List<PackageServiceInfo> packageServices) throws SQLException {

        TableDatasource payByCardFlight = new TableDatasource();
        TableDatasource payBySait = new TableDatasource();
        TableDatasource allFlights = new TableDatasource();
        TableDatasource hotels = new TableDatasource();
        TableDatasource servicesDs = new TableDatasource();
        TableDatasource transfers = new TableDatasource();
        TableDatasource routes = new TableDatasource();
        TableDatasource payByCardTickets = new TableDatasource();
        TableDatasource buses = new TableDatasource();
        TableDatasource visas = new TableDatasource();
        TableDatasource insurances = new TableDatasource();
        TableDatasource dopUslugi = new TableDatasource();
        TableDatasource tours = new TableDatasource();
        TableDatasource allPackageServices = new TableDatasource();

        // Payment, prepayment and confirmation keys come from the package rows themselves, before
        // any service rows are read.
        fetchPackageData(packageServiceId, datasource, amountExchange);

        // Links from package service id to order-tourist ids, loaded with the same whole-order or
        // single-package filter as the services.
        Multimap<Integer, Integer> packageServicesTourists = loadPackageServiceTourists(packageServiceId);
        // The inverse map, from order-tourist id to package service ids, drives the per-tourist
        // filtering below.
        Multimap<Integer, Integer> touristsPackageServices = swap(packageServicesTourists);
        // Seat labels per bus service and tourist, copied onto the tourist rows of bus services.
        Table<Integer, Integer, String> seats = loadSeats(packageServiceId);

        fetchPackageServices(packageServiceId, propertyValues.packageServiceValues, datasource, payByCardFlight, payBySait, allFlights,
                hotels, transfers, servicesDs, routes, payByCardTickets, buses, visas, insurances,
                dopUslugi, tours, allPackageServices, orderCosts, packageServicesTourists, orderTourists, seats, packageServices);

        putServiceDatasources(datasource, payByCardFlight, payBySait, allFlights, hotels, servicesDs, transfers, payByCardTickets,
                buses, visas, insurances, dopUslugi, tours);

        if (notFreeLicense) {
            putServicesToTourists(orderTourists, touristsPackageServices, payByCardFlight, payBySait, allFlights, hotels, servicesDs, transfers,
                    payByCardTickets, buses, visas, insurances, dopUslugi, tours);
            // Without this sub-table putCostFields finds no "ВсеУслуги", and cost rows get no
            // per-type service tables.
            datasource.setSub("ВсеУслуги", allPackageServices);
        }

        datasource.setSub("МаршрутТура", routes);
        // The last count lumps train tickets, visas, insurances, other services and excursion
        // tours together; transfers and the combined services table are not counted. Only flights
        // without detail enter the first count.
        datasource.setValue("tour_description", getTourDescription(payByCardFlight.getCount(), buses.getCount(), hotels.getCount(),
                payByCardTickets.getCount() + visas.getCount() + insurances.getCount() + dopUslugi.getCount() + tours.getCount()));
    }

    /**
     * HashMultimap drops repeated pairs, so a tourist linked twice to one service maps to it once.
     */
    private Multimap<Integer, Integer> swap(Multimap<Integer, Integer> multimap) {
        Multimap<Integer, Integer> swapped = HashMultimap.create();
        for (Map.Entry<Integer, Integer> entry : multimap.entries()) {
            swapped.put(entry.getValue(), entry.getKey());
        }
        return swapped;
    }

    /**
     * Gives each tourist row its own copies of the service tables, filtered to the services linked
     * to that tourist. The key names match the order-level ones set by putServiceDatasources.
     */
    private void putServicesToTourists(TableDatasource tourists, Multimap<Integer, Integer> touristsPackageServices,
            TableDatasource payByCardFlight, TableDatasource payBySait, TableDatasource allFlights, TableDatasource hotels,
            TableDatasource dodatki, TableDatasource transfers, TableDatasource payByCardTickets, TableDatasource buses,
            TableDatasource visas, TableDatasource insurances, TableDatasource dopUslugi, TableDatasource tours) {
        for (Datasource tourist : tourists) {
            if (tourist instanceof BasicDatasource) {
                // The tourist row's "id" is the order-tourist id, the same key stored in
                // traveler_order_package_service_tourists.
                HashSet<Integer> touristServices = Sets.newHashSet(touristsPackageServices.get(tourist.getInt("id")));
                Predicate<Datasource> predicate = datasource -> {
                    int currentServiceId = datasource.getInt("packageServiceId");
                    return touristServices.contains(currentServiceId);
                };

                BasicDatasource touristDatasource = (BasicDatasource) tourist;
                touristDatasource.setSub("Авиаперелеты", payByCardFlight.filter(predicate));
                touristDatasource.setSub("АвиаперелетыСРейсом", payBySait.filter(predicate));
                touristDatasource.setSub("Авиабилеты", allFlights.filter(predicate));
                touristDatasource.setSub("ЖдБилеты", payByCardTickets.filter(predicate));
                touristDatasource.setSub("Отели", hotels.filter(predicate));
                touristDatasource.setSub("Проживание", hotels.filter(predicate));
                touristDatasource.setSub("Визы", visas.filter(predicate));
                touristDatasource.setSub("Страховки", insurances.filter(predicate));
                touristDatasource.setSub("ДопУслуги", dopUslugi.filter(predicate));
                touristDatasource.setSub("ЭкскурсионныеТуры", tours.filter(predicate));
                TableDatasource transfersFiltered = transfers.filter(predicate);

                // The choice depends on the order's total transfer count, not on this tourist's.
                // With one transfer in the order every tourist gets "СтандартныеТрансферы", even
                // one whose filtered table is empty.
                if (transfers.getCount() == 1) {
                    touristDatasource.setSub("СтандартныеТрансферы", transfersFiltered);
                } else {
                    touristDatasource.setSub("ТрансферыПоДням", transfersFiltered);
                }
                touristDatasource.setSub("Трансферы", transfersFiltered);
                touristDatasource.setSub("Услуги", dodatki.filter(predicate));
                touristDatasource.setSub("Автобус", buses.filter(predicate));
            }
        }
    }

    /**
     * Attaches the unfiltered tables. Hotels go under two keys as the same object. Transfers go
     * under "Трансферы" plus either "СтандартныеТрансферы" when there is exactly one or
     * "ТрансферыПоДням" otherwise, including when there are none.
     */
    private void putServiceDatasources(BasicDatasource datasource, TableDatasource payByCardFlight, TableDatasource payBySait, TableDatasource allFlights,
                                       TableDatasource hotels, TableDatasource dodatki, TableDatasource transfers, TableDatasource payByCardTickets,
                                       TableDatasource buses, TableDatasource visas, TableDatasource insurances, TableDatasource dopUslugi, TableDatasource tours) {
        datasource.setSub("Авиаперелеты", payByCardFlight);
        datasource.setSub("АвиаперелетыСРейсом", payBySait);
        datasource.setSub("Авиабилеты", allFlights);
        datasource.setSub("ЖдБилеты", payByCardTickets);
        datasource.setSub("Автобус", buses);
        datasource.setSub("Отели", hotels);
        datasource.setSub("Проживание", hotels);
        datasource.setSub("Визы", visas);
        datasource.setSub("Страховки", insurances);
        datasource.setSub("ДопУслуги", dopUslugi);
        datasource.setSub("ЭкскурсионныеТуры", tours);

        if (transfers.getCount() == 1) {
            datasource.setSub("СтандартныеТрансферы", transfers);
        } else {
            datasource.setSub("ТрансферыПоДням", transfers);
        }
        datasource.setSub("Трансферы", transfers);
        datasource.setSub("Услуги", dodatki);
    }

    /**
     * Picks the service label from row counts. Flights and hotels give "Тур", flights and a visa
     * give "Услуги", and flights alone give "Авиаперелет". Hotels and insurance give "Наземное
     * обслуживание", and hotels alone give "Проживание". Only buses give "Автобус", and nothing at
     * all gives "Услуги". Buses are checked only when there are neither flights nor hotels.
     */
    private String getTourDescription(int payByCardFlight, int buses, int hotels, int others) {
        if (payByCardFlight > 0) {
            if (hotels > 0) return "Тур";
            if (others > 0) return "Услуги";
            return "Авиаперелет";
        }
        if (hotels > 0) {
            if (others > 0) return "Наземное обслуживание";
            return "Проживание";
        } else {
            if (buses > 0) return "Автобус";
            return "Услуги";
        }
    }

    /**
     * Reads the package rows of the order or of one package. It collects payment and prepayment
     * dates, converts each prepayment to the national currency, and records the operator
     * confirmation. With several packages, per-package keys are written again for each row in
     * query order.
     */
    protected void fetchPackageData(int packageServiceId, BasicDatasource datasource, OrderAmountExchange amountExchange) throws SQLException {
        SqlSelect select = new SqlSelect("traveler_order_package", conn);
        select.select("service");
        select.select("detailed_flight");
        select.select("payment_date");
        select.select("prepayment_date");
        select.select("prepayment");
        select.select("prepayment_curr");
        select.select("prepayment_curr.name");
        select.select("spo_number");
        select.select("confirmation_number");
        select.select("confirmation_date");
        if (packageServiceId == 0) {
            select.condition("service.traveler_order", orderId);
        } else {
            select.condition("service", packageServiceId);
        }

        List<Date> paymentDates = Lists.newArrayList();
        List<Date> prepaymentDates = Lists.newArrayList();

        while (select.next()) {
            // The special-offer number is taken only when a single package is loaded; for the
            // whole order it is left unset.
            if (packageServiceId != 0) {
                datasource.setValue("Спецпредложение", select.getString("spo_number"));
            }

            Date paymentDate = select.getJavaDate("payment_date");
            Date prepaymentDate = select.getJavaDate("prepayment_date");
            if (paymentDate != null) {
                paymentDates.add(paymentDate);
            }
            if (prepaymentDate != null) {
                prepaymentDates.add(prepaymentDate);
            }

            BigDecimal prepayment = select.getBigDecimal("prepayment");
            int prepaymentCurrency = select.getInt("prepayment_curr");
            // A prepayment needs both an amount and a currency; otherwise none of the four
            // prepayment keys is written for that row.
            if (prepayment != null && prepaymentCurrency != 0) {
                String currencyName = select.getString("prepayment_curr.name");
                Currency currency = Currency.get(currencyName, prepaymentCurrency);
                // Null when exchangeToNC returns no value, so "Предоплата" can be empty while the
                // in-currency amount is still set.
                BigDecimal nationalPrepayment = amountExchange.exchangeToNC(prepayment, currency, conn).orElse(null);

                // Formatted with two decimals and the currency name inserted by
                // Currency.insertCurrencyName.
                datasource.setValue("СуммаПредоплаты", currency.insertCurrencyName(Curr.format(prepayment, 2)));
                datasource.setValue("Предоплата", nationalPrepayment);
                datasource.setValue("ПредоплатаВВалюте", prepayment);
                datasource.setValue("Предоплата.Валюта", currencyName);
            }

            // Blank or whitespace-only numbers are ignored; the confirmation date is written only
            // together with a number.
            String confirmationNumber = select.getString("confirmation_number").trim();
            if (!confirmationNumber.isEmpty()) {
                datasource.setValue("Туроператор.НомерЗаявки", confirmationNumber);
                datasource.setValue("Туроператор.ДатаЗаявки", select.getJavaDate("confirmation_date"));
            }
        }
        // Null when no package has a date; getMinPaymentDate decides which date is kept.
        datasource.setValue("ДатаОплаты", getMinPaymentDate(paymentDates));
        datasource.setValue("ДатаПредоплаты", getMinPaymentDate(prepaymentDates));
    }

    /**
     * Keeps the first date and replaces it whenever DateUtil.delta(kept, next) is positive. An
     * empty list gives null.
     */
    private Date getMinPaymentDate(List<Date> dates) {
        Date date = null;
        for (Date currentDate : dates) {
            if (date == null) {
                date = currentDate;
            } else {
                if (DateUtil.delta(date, currentDate) > 0) {
                    date = currentDate;
                }
            }
        }
        return date;
    }

    /**
     * Writes cost tables and totals. Every cost becomes a row in mainCosts. The first (main) cost
     * also writes its fields to the order row and fixes the currency; the other costs go to
     * "Доплаты". "СтоимостьИтогоВВалюте" sums cost minus discount for the costs in the main
     * currency. Example: main 1000 EUR with discount 100, extra 200 EUR and extra 50 USD give
     * 1100. Per-service costs fill "ДетализацияСтоимости", and a variant with the discount on its
     * own row is built when costs are not detailed.
     */
    protected void fetchOrderCosts(BasicDatasource datasource, OrderCosts orderCosts, List<PackageServiceInfo> packageServices,
            int packageServiceId, boolean nonResident) throws SQLException {

        TableDatasource mainCosts = new TableDatasource();
        TableDatasource additionalCosts = new TableDatasource();
        TableDatasource allCosts = new TableDatasource();
        boolean hasDiscount = false;
        boolean oneCost = false;
        boolean main = true;
        Currency currency = Currency.undefined();
        BigDecimal total = BigDecimal.ZERO;
        Optional<OrderCost> costWithDiscount = Optional.empty();

        for (OrderCost orderCost : orderCosts) {
            BasicDatasource mainCostDs = mainCosts.addRow();
            putCostFields(orderCost, datasource, mainCostDs, main, nonResident);

            // A null or zero discount counts as no discount; costWithDiscount ends up holding the
            // last discounted cost.
            boolean packageCostHasDiscount = orderCost.discount != null && BigDecimal.ZERO.compareTo(orderCost.discount) != 0;
            if (packageCostHasDiscount) {
                costWithDiscount = Optional.of(orderCost);
            }
            hasDiscount = hasDiscount | packageCostHasDiscount;

            BasicDatasource price;
            if (main) {
                putCostFields(orderCost, datasource);
                currency = orderCost.curr;  // the total in currency only sums costs in the main cost's currency
            } else {
                price = additionalCosts.addRow();
                price.setValue("Описание", orderCost.description);
                price.setValue("Сумма", orderCost.costNC);
                price.setValue("СуммаВВалюте", orderCost.cost);
                price.setValue("Валюта", orderCost.curr.code);
                price.setValue("Курс", orderCost.rate);
                price.setValue("Комиссия", orderCost.commissionNC());
                price.setValue("КомиссияВВалюте", orderCost.commission());
                price.setValue("НациональнаяВалюта", datasource.getValue("НациональнаяВалюта"));
            }
            // Skipped while the currency is still undefined; after the main cost every cost whose
            // currency id matches is added.
            if ((currency != Currency.undefined()) && (orderCost.curr.getId() == currency.getId())) {
                BigDecimal withoutDiscount = orderCost.cost;
                BigDecimal discount = orderCost.discount == null ? BigDecimal.ZERO : orderCost.discount;
                total = total.add(withoutDiscount).subtract(discount);
            }
            // Only the first iterated cost is main; later costs are treated as additional charges.
            main = false;
        }
        // Second: package services details
        for (OrderCost cost : orderCosts.getAll(packageServices)) {
            BasicDatasource allCostDs = allCosts.addRow();
            putCostFields(cost, datasource, allCostDs, false, nonResident);
        }
        TableDatasource discountDetails;
        // When costs are not detailed and a discount exists, works on a copy of the detail rows.
        // Rows that carry a discount have it set to zero, and a single "Скидка" row is appended
        // holding the last discounted cost's discount, with its negated amount as the discounted
        // price.
        if (!orderCosts.isDetailed() && costWithDiscount.isPresent()) {
            discountDetails = allCosts.copy();
            costWithDiscount.ifPresent(costWithDiscount1 -> {
                for (Datasource details : discountDetails) {
                    if (details.getValue("Скидка") != null) {
                        ((BasicDatasource) details).setValue("Скидка", BigDecimal.ZERO);
                        ((BasicDatasource) details).setValue("СкидкаВВалюте", BigDecimal.ZERO);
                    }
                }
                BasicDatasource discount = discountDetails.addRow();
                discount.setValue("Описание", "Скидка");
                discount.setValue("Скидка", costWithDiscount1.discountNC);
                discount.setValue("СкидкаВВалюте", costWithDiscount1.discount);
                discount.setValue("Валюта", costWithDiscount1.curr.code);
                discount.setValue("Курс", costWithDiscount1.rate);
                discount.setValue("Стоимость", BigDecimal.ZERO);
                discount.setValue("СтоимостьВВалюте", BigDecimal.ZERO);
                discount.setValue("СтоимостьСоСкидкой", costWithDiscount1.discountNC.negate());
                discount.setValue("СтоимостьСоСкидкойВВалюте", costWithDiscount1.discount.negate());
                discount.setValue("СтоимостьНетто", BigDecimal.ZERO);
                discount.setValue("СтоимостьНеттоВВалюте", BigDecimal.ZERO);
                discount.setValue("Комиссия", BigDecimal.ZERO);
                discount.setValue("КомиссияВВалюте", BigDecimal.ZERO);
            });
        } else {
            discountDetails = allCosts;
        }
        // "Стоимости" appears only with a discount. Without one, "СтоимостиБезСкидки" is attached
        // unless there is exactly one cost, and then "СтоимостьОднойСуммой" becomes true.
        if (hasDiscount) {
            datasource.setSub("Стоимости", mainCosts);
        } else {
            List<OrderCost> orderCostList = ImmutableList.copyOf(orderCosts.iterator());
            oneCost = orderCostList.size() == 1;
            if (!oneCost) {
                datasource.setSub("СтоимостиБезСкидки", mainCosts);
            }
        }
        datasource.setSub("Доплаты", additionalCosts);
        datasource.setSub("ДетализацияСтоимости", allCosts);
        datasource.setSub("ДетализацияСтоимостиСкидкаОтдельно", discountDetails);

        datasource.setValue("СтоимостьТура", getTotalCostString(orderCosts, nonResident));
        datasource.setValue("СтоимостьОднойСуммой", oneCost);
        datasource.setValue("СтоимостьИтого", orderCosts.getTotalNC());
        datasource.setValue("СтоимостьИтогоВВалюте", total);
        // The composite total in all currencies is added only for the whole order, not for a
        // single package.
        if (packageServiceId == 0) {
            datasource.setValue("СтоимостьИтогоВВалютах", getOrderCost().toString());
        }
        // Uses the same non-resident flag as the cost strings, so both pick the same currency
        // wording.
        datasource.setValue("СтоимостьИтогоСВалютами", orderCosts.getDetailed(nonResident));
    }

    /**
     * Loads the order's composite costs through OrderCostsLoader and returns the order total; its
     * toString becomes "СтоимостьИтогоВВалютах".
     */
    protected CompositeAmount getOrderCost() throws SQLException {
        agent.order.payment.OrderCompositeCosts orderCosts = OrderCostsLoader.getOrderCosts(orderId, conn);
        return orderCosts.getOrderTotalCost();
    }


    /**
     * Fills one cost row: the description, the shared money fields, the copied national currency,
     * and the total formatted with its currency code. When the cost belongs to a service and
     * "ВсеУслуги" exists, the service rows whose costId equals this cost's id are grouped by type.
     * Each group is attached under serviceTableName's key. Every service type present among the
     * matched rows must have a case there, or the method throws.
     */
    private void putCostFields(OrderCost orderCost, BasicDatasource orderDs, BasicDatasource costDs, boolean main, boolean nonResident) {
        costDs.setValue("Описание", getCostDescription(orderCost, orderDs, main));
        putCostFields(orderCost, costDs);
        costDs.setValue("НациональнаяВалюта", orderDs.getValue("НациональнаяВалюта"));
        costDs.setValue("СтоимостьСоСкидкойСВалютой", costFormatFunc(nonResident).apply(orderCost.getTotal(), orderCost.curr.code));
        if (orderCost.service.value != 0 && orderDs.hasSub("ВсеУслуги")) {
            @SuppressWarnings("unchecked")
            Map<Integer, List<Datasource>> collect = StreamUtils.streamOf(
                    (TableDatasource) orderDs.getDatasource("ВсеУслуги")).filter(ds -> ds.getInt("costId") == orderCost.id).collect(Collectors.groupingBy(ds -> ds.getInt("type"), Collectors.toList()));
            for (ServiceType serviceType : ServiceType.values()) {
                if (collect.containsKey(serviceType.id)) {
                    List<Datasource> datasources = collect.get(serviceType.id);
                    costDs.setSub(serviceTableName(serviceType), new TableDatasource(datasources));
                }
            }
        }
    }

    /**
     * Non-residents get the bank-style currency name and residents the full one.
     */
    private BiFunction<BigDecimal, String, String> costFormatFunc(boolean nonResident) {
        return nonResident ? Curr::formatBankName : Curr::formatFullName;
    }

    /**
     * Maps service types to the same table keys used at order level; a type without a case falls
     * through to the exception.
     */
    private String serviceTableName(ServiceType serviceType) {
        switch (serviceType) {
            case Flight:
                return "Авиабилеты";
            case Train:
                return "ЖдБилеты";
            case Bus:
                return "Автобус";
            case Hotel:
                return "Проживание";
            case Transfer:
                return "Трансферы";
            case Visa:
                return "Визы";
            case Insurance:
                return "Страховки";
            case OtherService:
                return "ДопУслуги";
            case ExcursionTour:
                return "ЭкскурсионныеТуры";
        }
        throw new IllegalStateException("Not implemented serviceTableName() for " + serviceType);
    }

    /**
     * Writes the national-currency amounts (the NC fields) and the in-currency amounts side by
     * side, along with rate, net cost, commission and the discounted total.
     */
    private void putCostFields(OrderCost orderCost, BasicDatasource costDs) {
        costDs.setValue("Стоимость", orderCost.costNC);
        costDs.setValue("СтоимостьВВалюте", orderCost.cost);
        costDs.setValue("Скидка", orderCost.discountNC);
        costDs.setValue("СкидкаВВалюте", orderCost.discount);
        costDs.setValue("Валюта", orderCost.curr.code);
        costDs.setValue("Курс", orderCost.rate);
        costDs.setValue("СтоимостьНетто", orderCost.netCostNC);
        costDs.setValue("СтоимостьНеттоВВалюте", orderCost.netCost);
        costDs.setValue("Комиссия", orderCost.commissionNC());
        costDs.setValue("КомиссияВВалюте", orderCost.commission());

        costDs.setValue("СтоимостьСоСкидкой", orderCost.getTotalNC());
        costDs.setValue("СтоимостьСоСкидкойВВалюте", orderCost.getTotal());
    }

    /**
     * Only the main cost uses the fallback; additional costs keep their own description, even an
     * empty one.
     */
    private String getCostDescription(OrderCost orderCost, BasicDatasource datasource, boolean main) {
        return main ? getTourDescription(orderCost.description, datasource) : orderCost.description;
    }

    /**
     * An empty main-cost description is replaced by "tour_description", which fetchPackageServices
     * writes; that is why the service tables must be fetched before costs.
     */
    private String getTourDescription(String description, BasicDatasource datasource) {
        if (description.isEmpty()) {
            return datasource.getString("tour_description");
        } else {
            return description;
        }
    }

    /**
     * Builds the total in words for the contract. The integer part is formatted with no decimals,
     * followed by that amount in words in parentheses, the declined currency name and the
     * fractional-part string. Example: 15300.50 gives price 15300 via intValue, and the .50 is
     * left to getFractionalPartString. A null or zero total prints underscore lines instead of
     * digits and words.
     */
    protected String getTotalCostString(OrderCosts costs, boolean nonResident) {
        BigDecimal amount = costs.getTotalNC();
        String currency = getNationalCurrency();
        BiFunction<BigDecimal, String, String> curr = nonResident ? Curr::declineBankCurrencyName : Curr::declineFullCurrencyName;
        StringBuilder result = new StringBuilder();
        if (amount != null && (BigDecimal.ZERO.compareTo(amount) != 0)) {
            // intValue truncates toward zero, so the fraction never rounds the integer part up.
            BigDecimal price = new BigDecimal(amount.intValue());
            result.append(Curr.format(price, 0)).append(" (");
            result.append(Curr.inWords(price, currency)).append(") ");
        } else {
            result.append("_____________________________________ ______________________________________________________");
        }
        result.append(curr.apply(amount, currency)).append(" ");
        result.append(Curr.getFractionalPartString(amount, currency, nonResident));
        return result.toString();
    }

    /**
     * National currency code from Configuration, also used for the guarantee amounts in words.
     */
    protected static String getNationalCurrency() {
        return Configuration.getNationalCurrencyCode();
    }

    /**
     * Walks the package service rows in type, date, nights and id order. Each row gets its ids,
     * the cost fields, package-service properties, linked tourists and type-specific fields, and
     * is added both to its type table and to allPackageServices. Hotel rows also feed the route
     * list, which becomes "МаршрутТура" and "Города" after the loop.
     */
    private void fetchPackageServices(int packageServiceId, Table<Integer, Integer, String> propertyValues, BasicDatasource datasource, TableDatasource payByCardFlight,
             TableDatasource payBySait,  TableDatasource allFlights,  TableDatasource hotels,  TableDatasource transfers, TableDatasource servicesDs,
             TableDatasource routes,  TableDatasource payByCardTickets,  TableDatasource buses,  TableDatasource visas,  TableDatasource insurances,
             TableDatasource dopUslugi,  TableDatasource tours, TableDatasource allPackageServices, OrderCosts orderCosts, Multimap<Integer, Integer> packageServicesTourists,
             TableDatasource orderTourists, Table<Integer, Integer, String> seats, List<PackageServiceInfo> packageServices) throws SQLException {
        // Ids of packages flagged for detailed flights; each flight row checks its own package
        // (service column) against this set.
        Set<Integer> payBySaitFlights = getDetailedFlightIds(packageServiceId);
        List<ItineraryLocation> itineraryLocations = Lists.newArrayList();
        SqlSelect select = selectPackageServices(packageServiceId);
        while (select.next()) {
            // The end date is the start shifted by the night count. Example: start on the 10th
            // with 7 nights gives the 17th, and "Дни" is 8.
            int nights = select.getInt("nights");
            Date from = select.getJavaDate("date");
            Date until = DateUtils.shift(from, nights);
            int id = select.getInt("id");
            int costId = select.getInt("package_service_cost");
            ServiceType serviceType = ServiceType.getById(select.getInt("type"));
            OptDate dateField = select.getOptDate("date");
            PackageServiceInfo psi = new PackageServiceInfo(serviceType, dateField, nights, id, costId);
            packageServices.add(psi);
            RowDatasource tmpDatasource = new RowDatasource();
            // "packageServiceId", "costId" and "type" are the keys that putServicesToTourists and
            // putCostFields filter and group on.
            tmpDatasource.setValue("packageServiceId", id);
            tmpDatasource.setValue("costId", costId);
            tmpDatasource.setValue("type", select.getInt("type"));
            // The count from the view is stored as the value "Туристы"; with notFreeLicense the
            // linked tourist rows are also attached as a sub-table of the same name.
            tmpDatasource.setValue("Туристы", select.getInt("ntourists"));
            TableDatasource packageTourists = getTourists(serviceType, id, packageServicesTourists, orderTourists, seats);
            if(packageTourists.getCount() > 0) {
                tmpDatasource.setValue("ПервыйТурист", packageTourists.iterator().next().getString("ФамилияИмя"));
            }
            if (notFreeLicense) {
                tmpDatasource.setSub("Туристы", packageTourists);
            }
            if (costId != 0) {
                // Cost fields are written only when the cost id resolves in orderCosts; otherwise
                // the row has no price keys.
                orderCosts.getCostById(costId).ifPresent(orderCost -> putCostFields(orderCost, tmpDatasource));
            }
            // Package-service scoped properties are keyed by this package service id.
            if(propertyValues.containsRow(id)) {

              putProperties(tmpDatasource, propertyValues.row(id));
            }
            if (serviceType == ServiceType.Flight) {
                boolean flew = payBySaitFlights.contains(select.getInt("service"));
                String packageName = select.getString("name");
                // Detailed fields are always written. For flights without detail, fillSimpleFlight
                // runs after it and overwrites "Вылет" with the start date.
                fillDefailedFlight(from, packageName, select, tmpDatasource);
                if (!flew){
                    fillSimpleFlight(from, nights, tmpDatasource);
                }
                tmpDatasource.setValue("Маршрут", packageName);
                tmpDatasource.setValue("Класс", select.getString("flight_class"));
                tmpDatasource.setValue("Авиакомпания", select.getString("airline"));
                // Detailed flights go to "АвиаперелетыСРейсом" and the others to "Авиаперелеты";
                // both kinds also land in "Авиабилеты".
                if (flew) {
                    payBySait.addRow(tmpDatasource);
                } else {
                    payByCardFlight.addRow(tmpDatasource);
                }
                allFlights.addRow(tmpDatasource);
            } else if (serviceType == ServiceType.Bus) {
                fillBus(from,until, select, tmpDatasource);
                buses.addRow(tmpDatasource);
            } else if(serviceType == ServiceType.Train) {
                fillTrain(from,until, select, tmpDatasource);
                payByCardTickets.addRow(tmpDatasource);
            } else if (serviceType == ServiceType.Hotel) {
                String location = select.getString("location");
                String country = select.getString("country");
                fillHotel(from, nights, until, location, country, select, tmpDatasource);
                hotels.addRow(tmpDatasource);
                // Each hotel contributes one route stop with its country, city and stay dates.
                itineraryLocations.add(new ItineraryLocation(country, location, from, until));
            } else if (serviceType == ServiceType.Transfer) {
                String serviceName = select.getString("name");
                int transferType = select.getInt("transfer_type");
                // The transfer type is looked up only for positive ids.
                if(transferType > 0) {
                    tmpDatasource.setValue("type", "Тип", TransferTypes.getById(transferType).toString());
                }
                tmpDatasource.setValue("Дата", from);
                tmpDatasource.setValue("Дата2", until);
                tmpDatasource.setValue("Описание", serviceName);
                transfers.addRow(tmpDatasource);
            }else if (serviceType == ServiceType.ExcursionTour) {
                fillExcursionProgram(from, until, nights, select, tmpDatasource);
                tours.addRow(tmpDatasource);
            } else {
                // An empty name falls back to the service type's label; fillInsurance later
                // compares the name with that label.
                String serviceName = select.getString("name");
                if ("".equals(serviceName)) {
                    serviceName = serviceType.label;
                }
                tmpDatasource.setValue("С", from);
                tmpDatasource.setValue("По", until);
                tmpDatasource.setValue("Ночи", nights);
                tmpDatasource.setValue("Дни", nights + 1);
                tmpDatasource.setValue("Описание", serviceName);
                // Visa, insurance and other-service rows all enter the combined services table and
                // also their own type table.
                servicesDs.addRow(tmpDatasource);
                if (serviceType == ServiceType.Visa) {
                    tmpDatasource.setValue("ДокументыДо", select.getDate("visa_delivery_date"));
                    visas.addRow(tmpDatasource);
                } else if (serviceType == ServiceType.Insurance) {
                    fillInsurance(serviceName, serviceType, select, tmpDatasource, datasource);
                    insurances.addRow(tmpDatasource);
                } else {
                    dopUslugi.addRow(tmpDatasource);
                }
            }
            // Every row, whatever its type, is added here as well, which putCostFields later
            // groups by costId and type.
            allPackageServices.addRow(tmpDatasource);
        }

        // If at least one hotel has a non-empty city, one route row is written per hotel, even for
        // hotels with an empty city, and the non-empty cities are joined with ", ". Example:
        // cities "Рим", "" and "Милан" give three route rows and "Рим, Милан". Otherwise a single
        // route row holds the order countries and tour dates, and "Города" is empty.
        StringBuilder cities = new StringBuilder();
        if (notEmptyItinerary(itineraryLocations)) {
            for (ItineraryLocation location : itineraryLocations) {
                RowDatasource datasource1 = new RowDatasource();
                datasource1.setValue("Страна", location.country);
                datasource1.setValue("Город", location.location);
                datasource1.setValue("С", location.from);
                datasource1.setValue("По", location.until);
                routes.addRow(datasource1);
                if (!location.location.isEmpty()) {
                    if (cities.length() > 0) {
                        cities.append(", ");
                    }
                    cities.append(location.location);
                }
            }
        } else {
            RowDatasource datasource1 = new RowDatasource();
            datasource1.setValue("Страна", datasource.getValue("Страны"));
            datasource1.setValue("С", datasource.getValue("НачалоТура"));
            datasource1.setValue("По", datasource.getValue("КонецТура"));
            routes.addRow(datasource1);
        }
        datasource.setValue("Города", cities.toString());
    }

    /**
     * Excursion tour rows carry the dates, night and day counts, the service name and the program
     * text.
     */
    private void fillExcursionProgram(Date from, Date until, int nights, SqlSelect select, RowDatasource ds) throws SQLException {
        String program = select.getString("excursion_program");
        ds.setValue("С", from);
        ds.setValue("По", until);
        ds.setValue("Ночи", nights);
        ds.setValue("Дни", nights + 1);
        ds.setValue("Название", select.getString("name"));
        ds.setValue("Программа", program);
    }

    /**
     * Typed insurances first reset the row's three flags to false and then set them by type, also
     * raising the matching flags on the order row. Untyped ones are recognised by lower-case
     * phrases in the name and raise only the order flags. Nothing here resets an order flag, so
     * one matching insurance is enough to keep it true.
     */
    private void fillInsurance(String serviceName, ServiceType serviceType, SqlSelect select, RowDatasource ds, BasicDatasource datasource) throws SQLException {
        int type = select.getInt("insurance_type");
        if (type > 0) {
            InsuranceType insuranceType = InsuranceType.getById(type);
            ds.setValue("Тип", insuranceType.label);

            ds.setValue("МедицинскаяСтраховка", false);
            ds.setValue("СтраховкаОтНевыезда", false);
            ds.setValue("ОтменаПоездки", false);

            if (insuranceType == InsuranceType.Medical) {
                datasource.setValue("МедицинскаяСтраховка", true);
                ds.setValue("МедицинскаяСтраховка", true);
            } else if (insuranceType == InsuranceType.RefuseOfJourney) {
                datasource.setValue("СтраховкаОтНевыезда", true);
                datasource.setValue("ОтменаПоездки", true);
                ds.setValue("СтраховкаОтНевыезда", true);
                ds.setValue("ОтменаПоездки", true);
            }

            // When the name is only the fallback type label, the row's description is blanked so
            // templates don't repeat the label shown under "Тип".
            if (serviceType.label.equals(serviceName)) {
                ds.setValue("Описание", "");
            }
        } else {
            String serviceNameLC = serviceName.toLowerCase();
            if (serviceNameLC.contains("мед. страховка") ||
                    serviceNameLC.contains("медицинская страховка") ||
                    serviceNameLC.contains("медицинское страхование")) {
                datasource.setValue("МедицинскаяСтраховка", true);
            }
            if (serviceNameLC.contains("страховка от невыезда") || serviceNameLC.contains("отмена поездки")) {
                datasource.setValue("СтраховкаОтНевыезда", true);
                datasource.setValue("ОтменаПоездки", true);
            }
        }
        // Insurer name is added for any insurance row, typed or not, when notFreeLicense is set.
        if (this.notFreeLicense) {
            ds.setValue("Страховщик", select.getString("insurer"));
        }
    }

    /**
     * Hotel rows hold the full name under "Отель" and "Проживание", and the split name and
     * category from extractHotelParts. They also carry dates, counts, place, accommodation and
     * meal plan, plus the address with notFreeLicense.
     */
    private void fillHotel(Date from, int nights, Date until, String location, String country, SqlSelect select, RowDatasource ds) throws SQLException {
        String name = select.getString("name");
        HotelParts parts = extractHotelParts(name);
        ds.setValue("С", from);
        ds.setValue("По", until);
        ds.setValue("Ночи", nights);
        ds.setValue("Дни", nights + 1);
        ds.setValue("Отель", name);
        ds.setValue("Проживание", name);
        ds.setValue("Название", parts.name);
        ds.setValue("Категория", parts.category);
        ds.setValue("Город", location);
        ds.setValue("Страна", country);
        ds.setValue("Размещение", select.getString("accommodation"));
        if(this.notFreeLicense){
            ds.setValue("Адрес", select.getString("hotel_address"));
        }
        ds.setValue("ТипПитания", select.getString("meal_plan"));
        ds.setValue("ТипПитания.Расшифровка", select.getString("meal_plan_full"));
    }

    /**
     * Bus rows take dates from the service, times from the bus detail row, and origin and
     * destination city, country, station and address, class, operator and number.
     */
    private void fillBus(Date from, Date until, SqlSelect select, RowDatasource ds) throws SQLException {
        ds.setValue("Отправление.Дата", from);
        ds.setValue("Прибытие.Дата", until);
        ds.setValue("Отправление.Время", select.getString("bus_departure"));
        ds.setValue("Прибытие.Время", select.getString("bus_arrival"));
        ds.setValue("Маршрут", select.getString("name"));
        ds.setValue("ГородОтправления", select.getString("bus_origin_city"));
        ds.setValue("СтранаОтправления", select.getString("bus_origin_country"));
        ds.setValue("МестоОтправления", select.getString("bus_origin_station"));
        ds.setValue("МестоОтправления.Адрес", select.getString("bus_origin_station_address"));
        ds.setValue("ГородНазначения", select.getString("bus_destination_city"));
        ds.setValue("СтранаНазначения", select.getString("bus_destination_country"));
        ds.setValue("МестоНазначения", select.getString("bus_destination_station"));
        ds.setValue("МестоНазначения.Адрес", select.getString("bus_destination_station_address"));
        ds.setValue("КлассМест", select.getString("bus_class"));
        ds.setValue("Перевозчик", select.getString("bus_operator"));
        ds.setValue("НомерРейса", select.getString("bus_number"));
    }

    /**
     * Train rows hold departure and arrival dates and times, the route name and the class under
     * "Тип".
     */
    private void fillTrain(Date from, Date until, SqlSelect select, RowDatasource ds) throws SQLException {
        ds.setValue("Отправление.Дата", from);
        ds.setValue("Прибытие.Дата", until);
        ds.setValue("Отправление.Время", select.getString("train_departure"));
        ds.setValue("Прибытие.Время", select.getString("train_arrival"));
        ds.setValue("Маршрут", select.getString("name"));
        ds.setValue("Тип", select.getString("train_class"));
    }

    /**
     * The return date is the start shifted by the night count; "БезДетализации" tells templates
     * the row has no flight details.
     */
    private void fillSimpleFlight(Date from, int nights, RowDatasource ds) {
        ds.setValue("Вылет", from);
        ds.setValue("Возврат", DateUtils.shift(from, nights));
        ds.setValue("БезДетализации", true);
    }

    /**
     * Cities are taken from the service name and airport names and codes from the stored airport
     * strings, all through AirportUtils; times, flight number and terminals are copied as stored.
     */
    private void fillDefailedFlight(Date from, String airportsNames, SqlSelect select, RowDatasource ds) throws SQLException {
        String depAirport = select.getString("departure_airport");
        String arrAirport = select.getString("arrival_airport");

        ds.setValue("Дата", from);
        ds.setValue("Вылет", select.getString("departure"));
        ds.setValue("Прилет", select.getString("arrival"));
        ds.setValue("Рейс", select.getString("flight_number"));
        ds.setValue("Вылет.Город", AirportUtils.extractOriginCity(airportsNames));
        ds.setValue("Вылет.Аэропорт", AirportUtils.getAirportName(depAirport));
        ds.setValue("Вылет.Аэропорт.Код", AirportUtils.getAirportCode(depAirport));
        ds.setValue("Вылет.Терминал", select.getString("departure_terminal"));
        ds.setValue("Прилет.Город", AirportUtils.extractDestinationCity(airportsNames));
        ds.setValue("Прилет.Аэропорт", AirportUtils.getAirportName(arrAirport));
        ds.setValue("Прилет.Аэропорт.Код", AirportUtils.getAirportCode(arrAirport));
        ds.setValue("Прилет.Терминал", select.getString("arrival_terminal"));
    }

    /**
     * Returns the order tourists linked to one service, kept in the order-tourist table's row
     * order. For a bus service with seats, each seated tourist is replaced by copy() of its row
     * with "Место" set, so the seat is not written onto the shared tourist row.
     */
    private TableDatasource getTourists(ServiceType serviceType, int id, Multimap<Integer, Integer> packageServicesTourists,
    TableDatasource orderTourists, Table<Integer, Integer, String> seats) {
        List<Datasource> touristDatasources = Lists.newArrayList();
        for (Datasource orderTouristDs : orderTourists) {
            int orderTouristId = orderTouristDs.getInt("id");
            if(packageServicesTourists.containsEntry(id, orderTouristId)) {
                touristDatasources.add(orderTouristDs);
            }
        }

        if(serviceType == ServiceType.Bus && seats.containsRow(id)) {
            List<Datasource> tmpDatasources = Lists.newArrayList();

            for (Datasource touristDatasource : touristDatasources) {
                int orderTouristId = touristDatasource.getInt("id");

                if (seats.contains(id, orderTouristId)) {
                    BasicDatasource tmpDatasource = ((BasicDatasource) touristDatasource).copy();
                    tmpDatasource.setValue("Место", seats.get(id, orderTouristId));
                    tmpDatasources.add(tmpDatasource);
                }else {
                    tmpDatasources.add(touristDatasource);
                }
            }
            touristDatasources = tmpDatasources;
        }
        return new TableDatasource(touristDatasources);
    }

    /**
     * Seat labels of bus services, keyed by package service id and order-tourist id; empty seats
     * are excluded by the query.
     */
    private Table<Integer, Integer, String> loadSeats(int packageServiceId) throws SQLException {
        Table<Integer, Integer, String> seats = HashBasedTable.create();

        SqlSelect select = new SqlSelect("traveler_order_package_service_tourists", conn);
        select.select("package_service");
        select.select("order_tourist");
        select.select("seat");

        select.condition("package_service.type", OrderServiceType.Bus.getId());
        if (packageServiceId == 0) {
            select.condition("package_service.service.traveler_order", orderId);
        } else {
            select.condition("package_service.service", packageServiceId);
        }
        select.not("seat", "");
        while (select.next()) {
            seats.put(select.getInt("package_service"), select.getInt("order_tourist"),
                    select.getString("seat"));
        }
        return seats;
    }

    /**
     * Links between package services and order tourists. ArrayListMultimap keeps duplicate pairs
     * as separate entries, which containsEntry in getTourists tolerates.
     */
    private Multimap<Integer, Integer> loadPackageServiceTourists(int packageServiceId) throws SQLException {
        SqlSelect select2 = new SqlSelect("traveler_order_package_service_tourists", conn);
        select2.select("package_service");
        select2.select("order_tourist");
        if (packageServiceId == 0) {
            select2.condition("package_service.service.traveler_order", orderId);
        } else {
            select2.condition("package_service.service", packageServiceId);
        }
        Multimap<Integer, Integer> packageServicesTourists = ArrayListMultimap.create();
        while (select2.next()) {
            int packageServiceId2 = select2.getInt("package_service");
            int orderTouristId = select2.getInt("order_tourist");
            packageServicesTourists.put(packageServiceId2, orderTouristId);
        }
        return packageServicesTourists;
    }

    /**
     * Result of extractHotelParts: the name without category, and the category text or an empty
     * string.
     */
    private static final class HotelParts {
        public final String name;
        public final String category;

        private HotelParts(String name, String category) {
            this.name = name;
            this.category = category;
        }
    }

    /**
     * Splits a trailing category of the form 1* to 5* (with anything after it) or HV… from the
     * hotel name, after at least one space. Example: "Grand Palace, 4* Superior" gives name "Grand
     * Palace" (trailing comma removed) and category "4* Superior". A name with a "*" before the
     * category, or with no category, does not match and is returned whole with an empty category.
     */
    private HotelParts extractHotelParts(String name) {
        String hotelName = name;
        String hotelCategory = "";
        Pattern pattern = Pattern.compile("^([^*]+) +([1-5]\\*.*|HV.*)$");
        Matcher matcher = pattern.matcher(name);
        if (matcher.matches()) {
            hotelName = matcher.group(1).trim();
            if (hotelName.endsWith(",")) {
                hotelName = hotelName.substring(0, hotelName.length() - 1).trim();
            }
            hotelCategory = matcher.group(2).trim();
        }
        return new HotelParts(hotelName, hotelCategory);
    }

    /**
     * One route stop per hotel, collected in the service query order.
     */
    private static class ItineraryLocation {
        public final String country;
        public final String location;
        public final Date from, until;

        public ItineraryLocation(String country, String location, Date from, Date until) {
            this.country = country;
            this.location = location;
            this.from = from;
            this.until = until;
        }
    }

    /**
     * True only when at least one stop has a non-empty city; an empty list or a list of stops
     * without cities makes the route fall back to the order's countries.
     */
    private boolean notEmptyItinerary(List<ItineraryLocation> itineraryLocations) {
        if (itineraryLocations.isEmpty()) return false;
        boolean hasLocation = false;
        for (ItineraryLocation location : itineraryLocations) {
            if (StringUtils.notEmpty(location.location)) {
                hasLocation = true;
                break;
            }
        }
        return hasLocation;
    }

    /**
     * Collects the ids of the packages whose detailed_flight flag is set, using the same
     * whole-order or single-package filter as the other package queries.
     */
    protected Set<Integer> getDetailedFlightIds(int packageServiceId) throws SQLException {
        Set<Integer> detailedFlightIds = Sets.newHashSet();
        SqlSelect select = new SqlSelect("traveler_order_package", conn);
        select.select("service");
        select.select("detailed_flight");
        select.select("payment_date");
        select.select("spo_number");
        if (packageServiceId == 0) {
            select.condition("service.traveler_order", orderId);
        } else {
            select.condition("service", packageServiceId);
        }

        while (select.next()) {
            if (select.getBoolean("detailed_flight")) {
                detailedFlightIds.add(select.getInt("service"));
            }
        }
        return detailedFlightIds;
    }

    /**
     * One query over the package services, reading every type's detail columns; each row only uses
     * the columns its type branch reads. The sort by type, date, nights and id fixes the order of
     * rows in every service table and so their row numbers.
     */
    private SqlSelect selectPackageServices(int packageServiceId) {
        SqlSelect select = new SqlSelect("traveler_order_package_services", conn);
        select.select("id");
        select.select("service");
        select.select("type");
        select.select("date");
        select.select("nights");
        select.select("name");
        select.select("quantity");
        select.select("package_service_cost");
        select.select("view_package_service_ntourists.ntourists").as("ntourists");

        select.select("traveler_order_package_transfers.type").as("transfer_type");

        select.select("traveler_order_package_hotels.location.name").as("location");
        select.select("traveler_order_package_hotels.location.country.name").as("country");
        select.select("traveler_order_package_hotels.accommodation").as("accommodation");
        select.select("traveler_order_package_hotels.address").as("hotel_address");
        select.select("traveler_order_package_hotels.meal_plan.name").as("meal_plan");
        select.select("traveler_order_package_hotels.meal_plan.full_name").as("meal_plan_full");

        select.select("traveler_order_package_flights.class.name").as("flight_class");
        select.select("traveler_order_package_flights.airline.name").as("airline");
        select.select("traveler_order_package_flights.departure").as("departure");
        select.select("traveler_order_package_flights.departure_airport").as("departure_airport");
        select.select("traveler_order_package_flights.departure_airport_terminal").as("departure_terminal");
        select.select("traveler_order_package_flights.arrival").as("arrival");
        select.select("traveler_order_package_flights.arrival_airport").as("arrival_airport");
        select.select("traveler_order_package_flights.arrival_airport_terminal").as("arrival_terminal");
        select.select("traveler_order_package_flights.flight_number").as("flight_number");

        select.select("traveler_order_package_trains.class.name").as("train_class");
        select.select("traveler_order_package_trains.departure").as("train_departure");
        select.select("traveler_order_package_trains.arrival").as("train_arrival");

        select.select("traveler_order_package_buses.origin_city.name").as("bus_origin_city");
        select.select("traveler_order_package_buses.origin_station.name").as("bus_origin_station");
        select.select("traveler_order_package_buses.origin_station.address").as("bus_origin_station_address");
        select.select("traveler_order_package_buses.origin_city.country.name").as("bus_origin_country");
        select.select("traveler_order_package_buses.destination_city.name").as("bus_destination_city");
        select.select("traveler_order_package_buses.destination_station.name").as("bus_destination_station");
        select.select("traveler_order_package_buses.destination_station.address").as("bus_destination_station_address");
        select.select("traveler_order_package_buses.destination_city.country.name").as("bus_destination_country");
        select.select("traveler_order_package_buses.class.name").as("bus_class");
        select.select("traveler_order_package_buses.bus_operator.name").as("bus_operator");
        select.select("traveler_order_package_buses.bus_number").as("bus_number");
        select.select("traveler_order_package_buses.departure").as("bus_departure");
        select.select("traveler_order_package_buses.arrival").as("bus_arrival");

        select.select("traveler_order_package_visas.delivery_date").as("visa_delivery_date");

        select.select("traveler_order_package_excursion_tours.program").as("excursion_program");
        select.select("traveler_order_package_insurances.type").as("insurance_type");
        select.select("traveler_order_package_insurances.insurer.name").as("insurer");

        // The whole order is selected through the owning package's order; a nonzero id selects the
        // services of that one package.
        if (packageServiceId == 0) {
            select.condition("service.traveler_order", orderId);
        } else {
            select.condition("service", packageServiceId);
        }
        select.orderBy("type");
        select.orderBy("date");
        select.orderBy("nights");
        select.orderBy("id");
        return select;
    }

    /**
     * Takes the supplier and tour start date from the order's first non-cancelled package service
     * and writes the supplier's register number. When a supplier exists, it adds the supplier's
     * details and its financial guarantees under "ФинОбеспечение". The first guarantee row is also
     * copied to top-level "ФинОбеспечение.*" keys. With no matching guarantee, every selected
     * guarantee column is filled with BLANK_FIELD.
     */
    protected void fetchLanbevioFinancialGuarantee(BasicDatasource datasource) throws SQLException {

        int supplier = 0;
        Option<common.date.Date> fromDate = Option.undef();

        SqlSelect select = new SqlSelect("traveler_order_services", conn);
        select.select("traveler_order.from_date");
        select.select("supplier");
        select.select("supplier.federal_register_number");
        select.condition("type", OrderServiceType.Package);
        select.not("state", ServiceState.CANCELLED);
        select.condition("traveler_order", orderId);
        if (select.next()) {
            supplier = select.getInt("supplier");
            fromDate = select.getOptionalDate("traveler_order.from_date");

            String number = select.getString("supplier.federal_register_number");
            datasource.setValue("РеестровыйНомерТуроператора", number);
            datasource.setValue("Туроператор.РеестровыйНомер", number);
            select.close();
        }

        // Supplier 0 means no package service was found, and then neither operator details nor a
        // guarantee sub-table are added.
        if (supplier != 0) {
            fetchLanbevioData(supplier, datasource);

            select = new SqlSelect("lanbevio_financial_guarantees", conn);
            select.select("federal_register_number").as("РеестровыйНомерТуроператора");
            if(notFreeLicense) {
                select.select("means").as("Способ");
            }
            select.select("contract_number").as("НомерДоговора");
            select.select("contract_date").as("ДатаДоговора");
            select.select("contract_from_date").as("НачалоДействияДоговора");
            select.select("contract_until_date").as("КонецДействияДоговора");
            select.select("amount").as("Размер");
            select.select("organization_name").as("Организация");
            select.select("organization_address").as("АдресОрганизации");
            select.select("organization_legal_address").as("ЮрАдресОрганизации");
            select.condition("contractor", supplier);

            // With a defined tour start, only contracts whose period covers today (when
            // useCurrentFinGuarantee is set) or the tour start are kept. Each range leaves one end
            // open. With no start date, every guarantee of the supplier is listed.
            if (fromDate.defined()) {
                if (useCurrentFinGuarantee) {
                    select.condition("contract_from_date", OptDate.noDate(), OptDate.today());
                    select.condition("contract_until_date", OptDate.today(), OptDate.noDate());
                } else {
                    select.condition("contract_from_date", Option.undef(), fromDate);
                    select.condition("contract_until_date", fromDate, Option.undef());
                }
            }
            TableDatasource guarantees = new TableDatasource();
            // Attached before the rows are read, so an empty table is present even when nothing
            // matches.
            datasource.setSub("ФинОбеспечение", guarantees);

            boolean first = true;
            while (select.next()) {
                BasicDatasource row = guarantees.addRow();
                // Amount in words uses the national currency code regardless of the guarantee's
                // own data.
                row.setValue("РазмерПрописью", Curr.inWords(select.getCurrency("amount"), Configuration.getNationalCurrencyCode()));

                // column 1 is the register number, already set above
                for (int i = 2; i <= select.getColumnCount(); i++) {
                    // Columns are addressed by position, so the optional "means" column shifts the
                    // others without needing changes here.
                    String column = select.getPath(i);

                    Object value = select.getObject(column);
                    // Dates are turned into dd.mm.yyyy text before being stored.
                    if (value instanceof Date) {
                        value = DateFormat.formatDateDDMMYYYY((Date) value);
                    }

                    // The amount is stored under "Размер" formatted with no decimals, or as null
                    // when the value is not a BigDecimal.
                    if ("amount".equals(column)) {
                        row.setValue("Размер", value instanceof BigDecimal ? Curr.format((BigDecimal) value, 0) : null);
                    } else {
                        row.setValue(select.getAlias(column), value);
                    }
                }

                // An empty organisation address falls back to the legal address.
                if ( row.getString("АдресОрганизации").isEmpty()) {
                    row.setValue("АдресОрганизации", row.getString("ЮрАдресОрганизации"));
                }

                // Only the first guarantee row is mirrored to the top-level keys; later rows
                // appear only in the sub-table.
                if (first) {
                    for (String column : row.getKeys()) {
                        datasource.setValue("ФинОбеспечение." + column, row.getValue(column));
                    }
                }
                first = false;
            }
            // Still true here means no guarantee row was read. The placeholder is then written for
            // "ФинОбеспечение.РазмерПрописью" and for each selected column under its path and
            // alias.
            if (first) {
                datasource.setValue("ФинОбеспечение.РазмерПрописью", BLANK_FIELD);
                for (String column : select.getColumns()) {
                    datasource.setValue(column, select.getAlias(column), BLANK_FIELD);
                }
            }
        }
    }

    /**
     * Copies the supplier's legal entity, contacts, fines, agreement and license data into
     * "Туроператор.*" keys. Agreement type and validity are included only with notFreeLicense, and
     * dates come through getLocalDate, with null when there is none.
     */
    private void fetchLanbevioData(int lanbeVio, BasicDatasource datasource) throws SQLException {
        SqlSelect select = new SqlSelect("contractors", conn);
        select.select("legal_entity.name");
        select.select("legal_entity.address");
        select.select("legal_entity.postal_address");
        select.select("legal_entity.inn");
        select.select("legal_entity.kpp");
        select.select("legal_entity.bank_account_number");
        select.select("legal_entity.bank_name");
        select.select("legal_entity.bank_bik");
        select.select("legal_entity.bank_correspondent_account");
        select.select("name");
        select.select("address");
        select.select("www");
        select.select("email");
        select.select("phone");
        select.select("fax");
        select.select("fines");
        select.select("high_season_periods");
        select.select("high_season_fines");
        select.select("agreement_type.name");
        select.select("agreement_type.name_in_genitive");
        select.select("agreement_number");
        select.select("agreement_date");
        select.select("agreement_valid_until");
        select.select("license_issued_by");
        select.select("license_series");
        select.select("license_number");
        select.select("license_valid_from");
        select.select("license_valid_till");
        select.condition("id", lanbeVio);
        if (select.next()) {
            String address = select.getString("address");
            String lanbeVioName = select.getString("legal_entity.name");
            // An empty address is replaced by the fill-in line so the printed document keeps a
            // space for it.
            if ("".equals(address)) {
                address = BLANK_FIELD;
            }
            // Uses the legal entity name when present, else the contractor's short name, which is
            // also stored separately under "Туроператор.КраткоеНаименование".
            datasource.setValue("Туроператор", "tour_operator", StringUtils.isEmpty(lanbeVioName) ? select.getString("name") : lanbeVioName);
            datasource.setValue("Туроператор.КраткоеНаименование", select.getString("name"));
            datasource.setValue("АдресТуроператора", "tour_operator_address", address);
            datasource.setValue("Туроператор.Адрес", address);
            datasource.setValue("Туроператор.ЮридическийАдрес", select.getString("legal_entity.address"));
            datasource.setValue("Туроператор.ПочтовыйАдрес", select.getString("legal_entity.postal_address"));
            datasource.setValue("Туроператор.ИНН", select.getString("legal_entity.inn"));
            datasource.setValue("Туроператор.КПП", select.getString("legal_entity.kpp"));
            datasource.setValue("Туроператор.БанкРек.РасчетныйСчет", select.getString("legal_entity.bank_account_number"));
            datasource.setValue("Туроператор.БанкРек.Банк", select.getString("legal_entity.bank_name"));
            datasource.setValue("Туроператор.БанкРек.БИК", select.getString("legal_entity.bank_bik"));
            datasource.setValue("Туроператор.БанкРек.КоррСчет", select.getString("legal_entity.bank_correspondent_account"));
            datasource.setValue("Туроператор.Сайт", select.getString("www"));
            datasource.setValue("Туроператор.Email", select.getString("email"));
            datasource.setValue("Туроператор.Телефон", select.getString("phone"));
            datasource.setValue("Туроператор.Факс", select.getString("fax"));
            datasource.setValue("Туроператор.Штрафы", select.getString("fines"));
            datasource.setValue("Туроператор.ВысокийСезон", select.getString("high_season_periods"));
            datasource.setValue("Туроператор.ШтрафыВВысокийСезон", select.getString("high_season_fines"));
            if(notFreeLicense) {
                datasource.setValue("Туроператор.Договор.Тип", select.getString("agreement_type.name"));
                datasource.setValue("Туроператор.Договор.Типа", select.getString("agreement_type.name_in_genitive"));
            }
            datasource.setValue("Туроператор.НомерДоговора", select.getString("agreement_number"));
            // The agreement number and date are each written under two keys so templates can use
            // either naming.
            datasource.setValue("Туроператор.Договор.Номер",select.getString("agreement_number"));
            datasource.setValue("Туроператор.ДатаДоговора",select.getLocalDate("agreement_date").orElse(null));
            datasource.setValue("Туроператор.Договор.Дата",select.getLocalDate("agreement_date").orElse(null));
            if(notFreeLicense) {
                datasource.setValue("Туроператор.Договор.ДействителенДо", select.getLocalDate("agreement_valid_until").orElse(null));
            }
            datasource.setValue("Туроператор.Лицензия.КемВыдана", select.getString("license_issued_by"));
            datasource.setValue("Туроператор.Лицензия.Серия", select.getString("license_series"));
            datasource.setValue("Туроператор.Лицензия.Номер", select.getString("license_number"));
            datasource.setValue("Туроператор.Лицензия.Действительна.С", select.getLocalDate("license_valid_from").orElse(null));
            datasource.setValue("Туроператор.Лицензия.Действительна.По", select.getLocalDate("license_valid_till").orElse(null));

        }
        select.close();
    }
}
