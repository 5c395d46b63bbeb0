/*
 * Builds a landscape spreadsheet of traveler orders matching the given filters. One main query
 * supplies the per-order columns. Separate lookups keyed by order id supply tour operator names,
 * operator confirmation numbers, composite costs and payment balances. As each row is written, the
 * value adapter joins these by the row's id, shows costs in USD, EUR and the national currency,
 * and consolidates payments into the national currency through the exchanger taken from the order
 * calculations. Zero amounts are left as empty cells.
 */
package order;

import agent.order.payment.OrderCompositeCosts;
import agent.order.payment.OrderCostsLoader;
import agent.order.payment.Paid;
import agent.order.payment.PaymentBalanceFinder;

import bl.Configuration;

import common.base.Currency;
import common.base.Money;
import common.date.OptDate;
import common.db.Conn;
import common.db.Filter;
import common.db.SqlSelect;

import financial.calc.CurrencyExchanger;
import financial.calc.TravelerOrderCalculations;
import financial.dao.CurrencyDao;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import report.output.ExcelTable;
import report.output.ExcelTableExporter;
import report.output.SqlRow;

import util.excel.style.Align;

public class OrderExtendedExport {
    private final Conn conn;
    /**
     * Applied to the main order query, and re-prefixed so they also apply to the operator and
     * confirmation-number lookups.
     */
    private final List<Filter> filters;

    public OrderExtendedExport(List<Filter> filters, Conn conn) {
        this.filters = filters;
        this.conn = conn;
    }

    /**
     * The aliases here (tour_start, customer, adv, ...) must match the table column ids, because
     * the adapter's default branch reads row values by column id. The "id" column is the key into
     * every lookup map.
     */
    private SqlSelect select() {
        SqlSelect sql = new SqlSelect("traveler_order", conn);
        sql.select("id");
        sql.select("date");
        sql.select("number");
        sql.select("from_date").as("tour_start");
        sql.select("until_date").as("tour_end");
        sql.select("customer.name").as("customer");
        sql.select("customer.date_of_birth").as("dob");
        sql.select("customer.phone").as("phone");
        sql.select("customer.email").as("email");
        sql.select("advertising.name").as("adv");
        sql.select("departure_city.name").as("departure_city");
        sql.select("countries").as("country");
        sql.select("locations").as("resort");
        sql.select("hotels").as("hotel");
        return sql;
    }

    public void export() throws SQLException {
        // Both maps are loaded before the rows are built so the adapter only needs map lookups
        // while writing cells.
        Map<Integer, String> touroperators = getTouroperators();
        Map<Integer, String> lanbevioOrderNumbers = getLanbevioOrderNumbers();

        SqlSelect sql = select();
        sql.filters(filters);
        // Excludes rows whose customer is 0; this becomes part of sql.getConditions(), so the
        // calculations, payments and costs below cover the same order set as the rows.
        sql.not("customer", 0);
        sql.orderBy("from_date");
        sql.orderBy("until_date");

        List<Currency> currencies = new CurrencyDao().load(conn);
        // A missing USD or EUR currency falls back to Currency.undefined() instead of failing the
        // export.
        Currency usd = currencies.stream().filter(c -> c.code.equals("USD")).findFirst().orElse(Currency.undefined());
        Currency eur = currencies.stream().filter(c -> c.code.equals("EUR")).findFirst().orElse(Currency.undefined());
        Currency nc = Configuration.getNationalCurrency();

        // Only the exchanger from this national-currency calculation is kept; it is used to
        // consolidate payments into the national currency.
        TravelerOrderCalculations calculations = new TravelerOrderCalculations(nc.getId(), sql.getConditions(), conn);
        CurrencyExchanger exchanger = calculations.calculate().getExchanger();

        PaymentBalanceFinder balanceFinder = new PaymentBalanceFinder(sql.getConditions());
        // Payments per order id, selected by the same conditions as the rows.
        Map<Integer, Paid> paid = balanceFinder.getOrderPayments(conn);

        Map<Integer, OrderCompositeCosts> costs = OrderCostsLoader.getOrderCosts(sql.getConditions(), conn);

        // Each column id either has a case in the adapter below or is read straight from the row
        // under the same name.
        ExcelTable table = ExcelTable.<SqlRow>create()
                .fitToWidth()
                .setOrientation(ExcelTable.Orientation.Landscape)
                .column("number", String.class, "Номер", 70, Align.CENTER)
                .column("date", OptDate.class, "Дата", 74)
                .column("tour_start", OptDate.class, "Начало тура", 74)
                .column("tour_end", OptDate.class, "Конец тура", 74)
                .column("nights", Integer.class, "Кол-во ночей", 50, Align.CENTER)
                .column("lanbevio", String.class, "Туроператор", 100)
                .column("lanbevio_order_number", String.class, "Номер заявки у туроператора", 100)

                .column("departure_city", String.class, "Город вылета", 100)
                .column("country", String.class, "Страна", 100)
                .column("resort", String.class, "Курорт", 100)
                .column("hotel", String.class, "Отель", 180)
                .column("adv", String.class, "Источник заявки", 100)

                .column("cost_usd", Money.class, "Стоимость тура для клиента, USD", 80)
                .column("cost_eur", Money.class, "Стоимость тура для клиента, EUR", 80)
                .column("cost_nc", Money.class, "Стоимость тура для клиента, " + nc.code, 80)
                .column("net_cost_usd", Money.class, "Себестоимость тура для клиента, USD", 80)
                .column("net_cost_eur", Money.class, "Себестоимость тура для клиента, EUR", 80)
                .column("net_cost_nc", Money.class, "Себестоимость тура для клиента, " + nc.code, 80)
                .column("paid_by_client", Money.class, "Оплачено клиентом", 80)
                .column("paid_to_lanbevio", Money.class, "Оплачено туроператору", 80)

                .column("customer", String.class, "ФИО заказчика", 140)
                .column("dob", OptDate.class, "Дата рождения", 80)
                .column("phone", String.class, "Телефон", 110)
                .column("email", String.class, "E-mail", 150)

                .valueAdapter((row, id) -> {
                    // Key for all lookups below; a row without an id yields 0.
                    int ordId = row.<Integer>value("id").orElse(0);
                    switch (id) {
                        case "number":
                            // An order without a number shows its id as text, e.g. id 42 gives
                            // "42".
                            return row.value("number").orElse(String.valueOf(ordId));
                        case "nights":
                            OptDate start = row.<OptDate>value("tour_start").orElse(OptDate.noDate());
                            OptDate end = row.<OptDate>value("tour_end").orElse(OptDate.noDate());
                            // Missing tour dates are replaced by OptDate.noDate() before until()
                            // is called.
                            return start.until(end);
                        case "lanbevio":
                            // Orders with no operator row show an empty string rather than null.
                            return touroperators.getOrDefault(ordId, "");
                        case "lanbevio_order_number":
                            return lanbevioOrderNumbers.getOrDefault(ordId, "");

                        case "cost_usd":
                            // Orders without cost data use OrderCompositeCosts.zero(); the total
                            // is read in the column's currency, and a zero result becomes an empty
                            // cell.
                            return zeroToNull(costs.getOrDefault(ordId, OrderCompositeCosts.zero()).getOrderTotalCost().amount(usd));
                        case "cost_eur":
                            return zeroToNull(costs.getOrDefault(ordId, OrderCompositeCosts.zero()).getOrderTotalCost().amount(eur));
                        case "cost_nc":
                            return zeroToNull(costs.getOrDefault(ordId, OrderCompositeCosts.zero()).getOrderTotalCost().amount(nc));

                        case "net_cost_usd":
                            // Same lookup as the cost columns, but reading the net cost.
                            return zeroToNull(costs.getOrDefault(ordId, OrderCompositeCosts.zero()).getOrderNetCost().amount(usd));
                        case "net_cost_eur":
                            return zeroToNull(costs.getOrDefault(ordId, OrderCompositeCosts.zero()).getOrderNetCost().amount(eur));
                        case "net_cost_nc":
                            return zeroToNull(costs.getOrDefault(ordId, OrderCompositeCosts.zero()).getOrderNetCost().amount(nc));

                        case "paid_by_client":
                            // Client payments are consolidated into the national currency; an
                            // empty result becomes null, which zeroToNull passes through
                            // unchanged.
                            return zeroToNull(paid.getOrDefault(ordId, Paid.zero()).client.consolidateTo(nc, exchanger).orElse(null));
                        case "paid_to_lanbevio":
                            // Uses the total paid to suppliers, consolidated the same way as
                            // client payments.
                            return zeroToNull(paid.getOrDefault(ordId, Paid.zero()).supplierTotal().consolidateTo(nc, exchanger).orElse(null));

                        default:
                            // Plain columns come straight from the selected row by column id; a
                            // missing value becomes an empty cell.
                            return row.value(id).orElse(null);
                    }
                })
                .wrapHeaderCells()
                .addRows(sql);

        // Runs only after addRows has filled the table from the main query.
        ExcelTableExporter.export(table);
    }

    /**
     * BigDecimal.equals compares scale too, so 0 becomes null but 0.00 is returned as is; a null
     * input returns null.
     */
    private Object zeroToNull(BigDecimal big) {
        if (BigDecimal.ZERO.equals(big)) {
            return null;
        }
        return big;
    }

    /**
     * Maps order id to supplier name from the order services. The filters are prefixed with
     * traveler_order so that order-level conditions reach the service's order.
     */
    private Map<Integer, String> getTouroperators() throws SQLException {
        SqlSelect sql = new SqlSelect("traveler_order_services", conn);
        sql.select("traveler_order");
        sql.select("supplier.name");
        sql.filters(filters.stream().map(f -> f.prefix("traveler_order")).collect(Collectors.toList()));
        return sql.getIntToString();
    }

    /**
     * Maps order id to the package confirmation number. It reaches the order through
     * service.traveler_order, so the filters get that prefix.
     */
    private Map<Integer, String> getLanbevioOrderNumbers() throws SQLException {
        SqlSelect sql = new SqlSelect("traveler_order_package", conn);
        sql.select("service.traveler_order");
        sql.select("confirmation_number");
        sql.filters(filters.stream().map(f -> f.prefix("service.traveler_order")).collect(Collectors.toList()));
        return sql.getIntToString();
    }
}
